package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.Manager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ProductInformation extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.product_information);
			Common.Layout.topTitle(this, R.string.product_information);

			ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			String info = String.format("version : %s\n%s", Manager.mSettings.app.versionApplication, getResources().getString(R.string.app_copyright));
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("item1", "Application");
			map.put("item2", info);
			list.add(map);

			info = String.format("version : %s\n%s", Manager.mSettings.app.versionPlatform, Manager.mSettings.app.versionInformation);
			map = new HashMap<String, String>();
			map.put("item1", "Platform");
			map.put("item2", info);       
			list.add(map);
			Common.log_e(info);

			// Language "ko" reads history.txt; any other language reads history_en.txt.
			if(Manager.mSystemManager.getSystemLanguage().equals("ko"))		
			{
			    info = getStringFromAssets("history.txt");
			}
			else
			{
			    info = getStringFromAssets("history_en.txt");
			}
			
			map = new HashMap<String, String>();
			map.put("item1", "Update History");
			map.put("item2", info);       
			list.add(map);

			// The two key and id arrays pair by position: item1 goes to the heading text1 and
			// item2 to the body text2.
			SimpleAdapter 	adapter = new SimpleAdapter(this, list, R.layout.simple_list_item_2, 
					new String[] {"item1", "item2"}, new int[] {android.R.id.text1, android.R.id.text2});
			ListView listView = (ListView)findViewById(R.id.listview);
			listView.setAdapter(adapter);
		}
		catch(Throwable e)
		{
			Common.printStackTrace(e);
		}
	}

	/**
	 * Returns null if the asset cannot be opened or read; the exception is only logged.
	 */
	public String getStringFromAssets(String fileName)
	{
		String textString = null;
		try
		{
			InputStream inputStream = getResources().getAssets().open(fileName);
			textString = Common.getTextString(inputStream);
		}
		catch(Throwable e)
		{
			Common.printStackTrace(e);
		}
		return textString;
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			Common.log("");
			// Passes back to the hosting activity; if there is no parent, the exception is caught
			// and the key press has no effect.
			getParent().onBackPressed();
		}
		catch(Throwable e)
		{
			Common.printStackTrace(e);
		}
	}
}
