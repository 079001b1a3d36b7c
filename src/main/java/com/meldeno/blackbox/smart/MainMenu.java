/*
 * Shows a tabbed list menu whose rows come from a fixed table of menu entries. onCreate reads a
 * package index from the "extra" intent extra and picks one row of arMyMenuList, moved one row
 * down for languages other than "ko". It fills a list adapter with each entry's icon and title. A
 * click looks up the same table row by list position and does one of three things: it opens a
 * standalone activity, embeds a child activity through the parent MainGroup's local activity
 * manager, or, in debug mode, opens the entry's URL as MP4 video. The activity expects to sit
 * inside a MainGroup whose own parent is Main; onCreate and onBackPressed both cast through that
 * chain.
 */
package com.meldeno.blackbox.smart;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.Manager;

import java.util.ArrayList;

public class MainMenu extends ListActivity
{
	/**
	 * Package index taken from the intent; -1 means none was given, so the list stays empty and
	 * clicks are ignored.
	 */
	private int m_nPackage = -1;
	/**
	 * Row of arMyMenuList actually shown and clicked; set in onCreate and read again in
	 * onListItemClick so both use the same row. For example, extra 3 on a device in another
	 * language selects row 4.
	 */
	private int m_tPackage = -1;

	private Main mMain = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.mainmenu);
			// If the hosting chain is not MainGroup inside Main, the cast throws, the outer catch
			// logs it, and no list is set.
			mMain = (Main)((MainGroup)getParent()).getParent();

			m_nPackage = getIntent().getIntExtra("extra", -1);
			if(m_nPackage > -1)
			{
				ArrayList<MyItem> arItem = new ArrayList<MyItem>();

				// Non-Korean locales use the menu set that follows the Korean one
				m_tPackage = m_nPackage;
				if(!Manager.mSystemManager.getSystemLanguage().equals("ko")) ++m_tPackage;

				// A row index of 5 or more is outside the five-row table; the exception is caught
				// below and no adapter is set.
				for(MyMenuList e : arMyMenuList[m_tPackage])
				{
					// Writes the resolved string back into the shared table entry; entries built
					// with a literal title and titleid 0 keep that title.
					if(e.titleid != 0) e.title = getResources().getString(e.titleid);
					MyItem item = new MyItem(e.iconid, e.title);
					arItem.add(item);
				}

				// Adapter positions equal indices in the table row, which onListItemClick relies
				// on to find the clicked entry.
				MyListAdapter adapter = new MyListAdapter(this, R.layout.mainmenu_row, arItem);
				setListAdapter(adapter);

				// Separate try, so a failure setting the title does not undo the adapter that is
				// already set.
				try
				{
					TextView view = (TextView)findViewById(R.id.text_title);
					view.setText(mMain.getPackageTitle(m_nPackage));
				}
				catch(Throwable e)
				{
					Common.printStackTrace(e);
				}
			}
		}
		catch(Throwable e)
		{
			Common.printStackTrace(e);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		try
		{	
			if(m_nPackage >= 0)
			{		
				// One local-activity id per package index, so every embedded launch from this menu
				// reuses the same id together with FLAG_ACTIVITY_CLEAR_TOP.
				String tag = String.format("MainMenu%d", m_nPackage);
				MyMenuList item = arMyMenuList[m_tPackage][position];
				// An entry without a class is treated as a URL stored in extra, and a click only
				// acts on it when Common.debugMode is set.
				if(item.cls == null)
				{
					if(Common.debugMode)
					{
						String url = item.extra;
						Intent it = new Intent(Intent.ACTION_VIEW);
						Uri uri = Uri.parse(url);
						it.setDataAndType(uri, "video/mp4");
						startActivity(it);
					}
				}
				else
				{
					// These classes open as standalone activities outside the tab group; any other
					// class is embedded in the group below.
					if(item.cls == Player.class || item.cls == Filelist.class || item.cls == Setup.class 
							|| item.cls == SetDevice.class || item.cls == AddDevice.class 
							|| item.cls == Robot.class)
					{
						Common.log("full:" + item.cls.toString());

						Intent intent = new Intent(this, item.cls);
						intent.putExtra("extra", item.extra);
						intent.putExtra("extraInt", item.extraInt);
						startActivity(intent);
					}
					else
					{
						Common.log("child:" + item.cls.toString());

						// For these four titles, while Wi-Fi is on and connected to the selected
						// device name, alert dialog 0 is shown instead. A tap while
						// isShowingDialog is already set shows nothing, and neither case opens the
						// activity.
						if(item.titleid == R.string.ipassmall || item.titleid == R.string.faq 
								|| item.titleid == R.string.notification ||  item.titleid == R.string.buy_acc)
						{
							String ssid = Common.prefInfo.getSelectedName();
							boolean enabled = Manager.mNetworkManager.isWifiEnabled();
							if(enabled && Manager.mNetworkManager.isConnected(ssid))
							{
								if(!mMain.isShowingDialog)
								{
									mMain.isShowingDialog = true;
									mMain.showAlertDialog(0);
								}
								return;
							}
						}
						
						Intent intent =	new Intent(this, item.cls);
						intent.putExtra("extra", item.extra);
						intent.putExtra("extraInt", item.extraInt);
						// The local activity manager returns the started activity's Window, and
						// its decor view replaces the group's current view.
						MainGroup parent = ((MainGroup)getParent());
						View view = parent.group.getLocalActivityManager().
								startActivity(tag, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
						parent.group.replaceView(view);
					}
				}
			}
		}
		catch(Throwable e) 
		{
			Common.printStackTrace(e);
		}
	}

	/**
	 * One adapter row: a drawable resource id, where 0 means no icon, and the text to show.
	 */
	private class MyItem
	{
		private int icon = 0;
		private String name = null;
		private MyItem(int icon, String name) 
		{
			this.icon = icon;
			this.name = name;
		}
	}

	private class MyListAdapter extends BaseAdapter 
	{
		private ArrayList<MyItem> arSrc = null;
		private int layout = 0;
		private LayoutInflater inflater = null;

		public MyListAdapter(Context context, int layout, ArrayList<MyItem> arSrc)
		{
			try
			{
				inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.arSrc = arSrc;
				this.layout = layout;
			}
			catch(Throwable e)
			{
				Common.printStackTrace(e);
			}
		}

		public int getCount() 
		{
			return (arSrc == null) ? 0 : arSrc.size();
		}

		public String getItem(int position) 
		{
			return (arSrc == null) ? null : arSrc.get(position).name;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		/**
		 * The text view is looked up as R.id.text and then android.R.id.text1, so the row layout
		 * may use either id; a missing image view is skipped.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			try
			{ 
				if(convertView == null) 
				{
					convertView = inflater.inflate(layout, parent, false);
				}
				ImageView image = (ImageView)convertView.findViewById(R.id.img);
				if(image != null && arSrc.get(position).icon != 0) image.setImageResource(arSrc.get(position).icon);
				TextView text = (TextView)convertView.findViewById(R.id.text);
				if(text == null) text = (TextView)convertView.findViewById(android.R.id.text1); 
				if(text != null) text.setText(arSrc.get(position).name);
			}
			catch(Throwable e)
			{
				Common.printStackTrace(e);
			}
			return convertView;
		}
	}

	/**
	 * One menu entry; a null cls means no activity to launch, and extra and extraInt are passed to
	 * the launched activity under the keys "extra" and "extraInt".
	 */
	private class MyMenuList
	{
		private String title = null;
		private Class<?> cls = null;
		private String extra = null;
		private int iconid = 0;
		private int titleid = 0;
		private int extraInt = 0;
	
		private MyMenuList(int _titleid, Class<?> _cls, String _extra, int _iconid) 
		{
			cls = _cls;
			titleid = _titleid;
			extra = _extra;
			iconid = _iconid;
		}

		private MyMenuList(int _titleid, Class<?> _cls, String _extra, int _iconid, int extraInt)
		{
			cls = _cls;
			titleid = _titleid;
			extra = _extra;
			iconid = _iconid;
			this.extraInt = extraInt;
		}
		
		private MyMenuList(String _title) 
		{
			title = _title;
		}

		private MyMenuList(String _title, int _iconid) 
		{
			title = _title;
			iconid = _iconid;
		}

		private MyMenuList(String _title, Class<?> _cls, String _extra, int _iconid) 
		{
			cls = _cls;
			title = _title;
			extra = _extra;
			iconid = _iconid;
		}
	}

	/**
	 * Outer index is m_tPackage: rows 0 to 2 are empty, row 3 has product information and a
	 * call-center web page, and row 4 has product information only.
	 */
	private MyMenuList[][] arMyMenuList = 
		{
			new MyMenuList[]{},
			new MyMenuList[]{},

			new MyMenuList[]{},

			new MyMenuList[]{
					new MyMenuList(R.string.product_information,   ProductInformation.class,   null,    R.drawable.help_icon_info),
					new MyMenuList(R.string.callcenter,            Web.class,                   "file:///android_asset/web/calls.htm",    R.drawable.help_icon_user, 250),
			},

			new MyMenuList[]{
					new MyMenuList(R.string.product_information,   ProductInformation.class,   null,    R.drawable.help_icon_info),
			},
		};

	@Override
	public void onBackPressed() 
	{
		try
		{
			Common.log("[Main Menu] back key pressed ! ");
			// Back is handled by Main through the same host chain used in onCreate; a failed cast
			// is only logged.
			Main parent = (Main)((MainGroup)getParent()).getParent();
			
			parent.back();
		}
		catch(Throwable e) 
		{
			Common.printStackTrace(e);
		}


	}
}
