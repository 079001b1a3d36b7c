/*
 * Hosts the app's four tabs, brings up the network layer, and runs the notice and update checks.
 * onCreate shows the splash screen and posts message 1004, so prepare runs shortly after; prepare
 * starts the Manager, writes first-run preference defaults, builds the tabs, closes the splash and
 * starts the alarm thread. Background threads never touch the UI directly: they post to mHandler,
 * which runs the disconnect, restart, banner rotation and update-dialog steps on the main thread.
 * Exiting goes through back(), a disconnect thread, a DISCONNECT message, then finish and
 * System.exit. Static fields hold this activity, the other screens and the shared Manager so other
 * classes can reach them.
 */
package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.Manager;
import com.meldeno.blackbox.core.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * main 화면이다.
 */
public class Main extends TabActivity {
	/**
	 * Key for the tab index extra given to MainGroup tabs; prepare passes the same value as the
	 * literal "extra".
	 */
	static final String EXTRA				= "extra";
	static final String EXTRA_INT			= "extraInt";

	/**
	 * Static so the other screens share it; prepare creates it only when null, and release() shuts
	 * it down and nulls it.
	 */
	public static Manager manager 			= null;	/** network manager */
	/**
	 * Both are created lazily in prepare; file also drives the download progress dialog in
	 * mHandlerVersion.
	 */
	public static WifiProgress wifi		 	= null;	/** wifi 전달을 위한 object */
	public static FileProgress file			= null;	/** file 전달을 위한 object */
	public static String selectedClient	 	= null;	/** client 정보  */

	public static Splash splash				= null;	/** splash */
	public static Player mPlayer			= null;	/** player */
	public static AddDevice mAddDevice		= null;	/** add device */
	public static SetDevice mSetDevice		= null; /** set device */
	public static Blackbox mBlackbox		= null;	/** blackbox */
	public static Filelist mFilelist		= null;	/** filelist */
	public static Home mHome				= null; /** home */
	public static Main mMain				= null; /** main */
	public static Settings mSettings		= null; /** settings */

	/**
	 * Set to true each time wifiScanning starts a scan thread.
	 */
	public static boolean finishingWifiScanning		= false;
	/**
	 * Most recent scan thread, kept so stopScanThread can interrupt it.
	 */
	private static Thread wifiScanThread			= null;

	/** device list to showing dialog **/
	public static ArrayList<String> device_list		= null;

	// default hotspot 초기화를 위한 flag: 초기 실행 시에만
	public static boolean init_default_hotspot  	= false;	/* default hotspot init flag */

	/** package list */
	private MyPackageList arMyPackageList[] =
	{
			new MyPackageList("Home", Home.class, R.drawable.menu_home),
			new MyPackageList("Settings", Settings.class, R.drawable.menu_settings),
			new MyPackageList("Blackbox", Blackbox.class, R.drawable.menu_blackbox),
			new MyPackageList("Help", MainGroup.class, R.drawable.menu_help)
	};
	/* main 화면 메시지 처리 handler */
	public Handler mHandler = new Handler()
	{
		// Runs on the main thread; every case sits inside one catch of Throwable, so a failing
		// case is logged and the next message is still handled.
		public void handleMessage(Message msg)
		{
			try
			{
				switch (msg.what)
				{
					case Common.WHAT.INFORMATION:			break;

					case Common.WHAT.TOAST:			Util.toast(Common.getToastText());break;

					// Assumes a disconnect method has already shown progressDialog; if it is still
					// null, the call throws and the catch below logs it.
					case Common.WHAT.LOGOUT :
						String idsConnectedMsg = getResources().getString(
								R.string.device_disconnect);
						progressDialog.setMessage(idsConnectedMsg);
						break;

					// Posted by both disconnect threads when they finish, even after an interrupt
					// or error, so the progress dialog is always dismissed here.
					case Common.WHAT.DISCONNECT :
						stopThread();
						if (exit)
						{
							finish();
							// Calling onDestroy directly runs release() now, because
							// System.exit(0) ends the process before the framework would call it.
							onDestroy();
							System.exit(0);
						}
						else
						{
							// dialogCount alternates between 1 and 0: from 0 it becomes 1; from 1
							// it becomes 2, which is even, so it resets to 0.
							dialogCount++;

							if ((dialogCount% 2) == 0) {
								dialogCount = 0;
							}
						}
						break;

					// msg.obj carries the scan result list that isITB250 examines; after the
					// toast, resultForApScan builds the tabs and sets endScan.
					case Common.WIFI.WIFI_SCAN_RESULT:
						Common.log("main result for ap scan");

						isItb250 = isITB250(msg);
						Common.log("isITB250 = " + isItb250);

						if(isItb250)
							Util.toast("ITB-250");
						else
							Util.toast("Not ITB-250");
						resultForApScan();
						// Converts milliseconds to seconds, so a 2500 ms gap logs 2.5.
						Common.log("scan delay = " + (endScan - startScan) / 1000.0);

						break;
					// Posted by onCreate after 500 ms, so prepare runs after onCreate has returned
					// and sharedPreferences is already set.
					case 1004:	prepare();	break;

					// Turns the hotspot off, schedules a relaunch of Main two seconds later
					// through restartApp, then ends the process; the relaunch must be scheduled
					// before System.exit.
					case 1029:
						Common.log("Main Handler  1029!!!!");

						if(Manager.mNetworkManager.isWifiApEnabled())
						{
							Manager.mNetworkManager.setWifiApEnabled(null, false);
						}

						// Blocks the main thread for 10 ms after the hotspot call.
						Thread.sleep(10);
						Intent intent = new Intent(Main.this, Main.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						restartApp(Main.this, intent);
						finish();
						onDestroy();
						System.exit(0);
						break;

					// ALARM re-runs the alarm thread after its period, ALARM_NOTIFY rotates the
					// banner, ALARM_VERSION opens the update dialog, and ALARM_FWUP is ignored.
					case Common.WHAT.ALARM:	startAlarmThread ();	break;
					case Common.WHAT.ALARM_NOTIFY:	alarmNotify ();			break;
					case Common.WHAT.ALARM_VERSION:	showAlarmVersion ();	break;
					case Common.WHAT.ALARM_FWUP:	break;

					default:	Common.log_e("programming error");	break;
				}
			}
			catch(Throwable e)	{	Common.printStackTrace(e);}
		}
	};
	/* tab host */
	public TabHost tabHost 					= null;
	/**
	 * Wi-Fi state and SSID captured in prepare when the Manager is first created; both disconnect
	 * threads use them to restore that state on exit.
	 */
	private boolean isWifiEnabled 			= false;
	private String mSsid 					= null;
	/**
	 * Read from the "Connectmode" preference in prepare and -1 until then; back() compares it with
	 * client, ap, ap_2ch and ap_4ch.
	 */
	private int connectMode 				= -1;
	private int prev_connectMode			= -1;

	/**
	 * Shared by disconnectDevice, disconnectClientDevice and stopThread: each disconnect replaces
	 * both references, and stopThread ends the thread and closes the dialog.
	 */
	private Thread disconnectThread			= null;
	private ProgressDialog progressDialog	= null;
	/**
	 * Set only by the yes button of the back() dialog; the DISCONNECT case reads it to decide
	 * whether to end the process.
	 */
	private boolean exit 					= false;
	private int dialogCount 				= 0;
	protected boolean isShowingDialog 		= false;

	private SharedPreferences sharedPreferences	= null;
	/**
	 * Gates startAlarmThread. alarmThread_first stays true until the first run of the alarm thread
	 * reaches its version step, and then limits the version check to that run.
	 */
	private boolean alarmThread_support 		= false;
	private boolean alarmThread_first 			= true;
	private Thread alarmThread 					= null;

	/**
	 * Base address for notify.txt, fwup.txt, version.txt and history.txt, and for the default APK
	 * download.
	 */
	private static final String ALARM_URL	= "http://www.blackbox-service.example/_android/IpassBlackboxSmart/";
	/**
	 * Filled by loadVersionFile, with the info text possibly supplied by loadHistoryFile; read by
	 * showAlarmVersion and by the 513 progress case.
	 */
	private String alarmVersion_version 	= null;
	private int alarmVersion_size 			= 0;
	private String alarmVersion_url 		= null;
	private String alarmVersion_info 		= null;
	/**
	 * Parallel lists in which one index is one notice; addAlarmNotify appends to all three so they
	 * keep the same length.
	 */
	private List<String> alarmNotify_title 	= new ArrayList<String>();
	private List<String> alarmNotify_url 	= new ArrayList<String>();
	private List<String> alarmNotify_text 	= new ArrayList<String>();
	/**
	 * alarmNotify_all is the combined text shown when the banner is clicked. alarmNotify_index is
	 * the notice in the banner, -1 before the first rotation.
	 */
	private String alarmNotify_all 			= null;
	private int alarmNotify_index 			= -1;
	/**
	 * Taken from fwup.txt. The device list records SSIDs already prompted, so showAlarmFwup
	 * prompts each device once for as long as this activity lives.
	 */
	private String alarmFwup_version 		= null;
	private String alarmFwup_info 			= null;
	private List<String> alarmFwup_device_list = new ArrayList<String>();

	/**
	 * Name of the file fetched from the server when version.txt gives no download line, and the
	 * name the download is saved under.
	 */
	private static final String APK_SOURCE_FILENAME 	= "IpassBlackboxSmart.pcx";
	private static final String APK_DEST_FILENAME 		= "IpassBlackboxSmart.apk";

	/**
	 * Receives progress from file.downloadAndInstallApk: 510 opens the package installer for the
	 * path in obj, 511 reports failure, 512 passes the path to downloadFileCancel, 513 updates
	 * progress with arg1 bytes against alarmVersion_size, and 514 only closes the dialog.
	 */
	public Handler mHandlerVersion = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try {
				Common.log("" + msg.what);
				switch (msg.what) {
					case 510:
						file.stopTransferDialog();
						String dest = (String)msg.obj;
						Common.toast (getResources().getString(R.string.alarm_version_download_success));
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(dest)), "application/vnd.android.package-archive");
						startActivity(intent);
						break;

					case 511:
						file.stopTransferDialog();
						Common.toast (getResources().getString(R.string.alarm_version_download_fail));
						break;

					case 512:
						file.stopTransferDialog();
						dest = (String)msg.obj;
						file.downloadFileCancel(dest);
						Common.toast (getResources().getString(R.string.alarm_version_download_cancel));
						break;

					case 513:
						int current = msg.arg1;
						file.setTransferDialog(current, alarmVersion_size);
						break;

					case 514:
						file.stopTransferDialog();
						break;

					default:
						Common.log_e("programming error");
						break;
				}
			}
			catch(Throwable e)	{	Common.printStackTrace(e);}
		}
	};

	/**
	 * Result of the last SSID prefix check and the millisecond timestamps used for the scan-delay
	 * log.
	 */
	private boolean isItb250 = false;
	private long startScan = 0;
	private long endScan = 0;

	/**
	 * onStart 이벤트 수신시 동작한다.
	 */
	@Override
	protected void onStart()
	{
	    super.onStart();
	    Common.log_v("");
	    try
		{
	    	// Publishes this activity to the network manager only between onStart and onStop,
	    	// while it is visible.
	    	if(Manager.mNetworkManager != null)
	    	{
	    		Manager.mNetworkManager.mMain = this;
	    	}
		}
	    catch(Throwable e)	{	Common.printStackTrace(e);	}
	}

	/**
	 * onStop 이벤트 수신시 동작한다.
	 */
	@Override
	protected void onStop()
	{
	    super.onStop();
	    Common.log_v("");
	    try
	    {
	    	if(Manager.mNetworkManager != null)
	    	{
	    		Manager.mNetworkManager.mMain = null;
	    	}
	    }
	    catch(Throwable e)	{	Common.printStackTrace(e);}
	}

	/**
	 * onResume 이벤트 수신시 동작한다.
	 */
	@Override
	protected void onResume ()
	{
		super.onResume();
		Common.log_v("");
		try
		{
			if (mHandler != null)
			{
				// Rotation restarts after 5 s only when there is more than one notice; a single
				// notice stays fixed. onPause removes the pending rotation.
				if (alarmNotify_title != null && alarmNotify_title.size() > 1) {
					mHandler.sendEmptyMessageDelayed(Common.WHAT.ALARM_NOTIFY, 5000);
				}
			}
		}
		catch(Throwable e)	{	Common.printStackTrace(e);}
	}

	/**
	 * onPause 이벤트 수신시 동작한다.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		Common.log_v("");
		try
		{
			if (mHandler != null)
			{
				mHandler.removeMessages(Common.WHAT.ALARM_NOTIFY);
			}
		}
		catch(Throwable e)	{	Common.printStackTrace(e);}
	}

	/**
	 * onDestroy 이벤트 수신시 동작한다.
	 */
	@Override
	protected void onDestroy()
	{
	    Common.log_v("");
	    // release() runs before mMain is cleared, while the static references are still in place.
	    release();
	    mMain = null;
	    super.onDestroy();
	}

	/**
	 * onCreate 이벤트 수신시 동작한다.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first so the other screens can reach this activity during startup.
		mMain = this;
		getWindow().setWindowAnimations(0);
		// Gives Common this activity, mHandler and a log file path before anything else logs.
		Common.prepare(this, mHandler, "/mnt/sdcard/DCIM/logfile.txt");

		// The splash opens at once; prepare or resultForApScan closes it once the tabs exist.
		Intent intent = new Intent(this, Splash.class);
		startActivity(intent);
		mHandler.sendEmptyMessageDelayed(1004, 500);
		Common.log("Main onCreate");

		// Read later by the alarm thread for NotiPeriod, Notification and Firmup.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * onChildTitleChanged 이벤트 수신시 동작한다.
	 * @param childActivity
	 * @param title
	 */
	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title)
	{
		super.onChildTitleChanged(childActivity, title);
	}

	/**
	 * scan 결과에 따른 화면을 보여준다.
	 */
	private void resultForApScan()
	{
		try
		{
			// Builds the same tabs as prepare. i counts every entry, so the MainGroup extra is its
			// array position, 3 for Help.
			tabHost = getTabHost();

			int i = -1;
			for (MyPackageList e : arMyPackageList) {
				i++;
				if (e.cls != null)
				{
					int id = 0;
					// An iconid of 0 means the tab gets a null icon.
					if (e.iconid != 0) {
						id = e.iconid;
					}


					Drawable icon = null;
					if (id != 0) {
						icon = getResources().getDrawable(id);
					}

					TabHost.TabSpec tabspec = tabHost.newTabSpec(e.title);

					View view = new MainTab(this, e.title, icon);
					tabspec.setIndicator(view);

					Intent intent = new Intent(this, e.cls);
					if (e.cls == MainGroup.class)
					{
						intent.putExtra(EXTRA, i);
					}
					tabspec.setContent(intent);

					tabHost.addTab(tabspec);
				}
			}

			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
			{
				public void onTabChanged(String tabId)
				{

				}
			});

			tabHost.setCurrentTab(0);

			// Closes the splash only if it is still open, then drops the static reference.
			if (splash != null && !splash.isFinishing())
			{
				splash.finish();
				splash = null;
			}

			// Marks the end of the scan for the delay log; setAD(null) shows the app name and
			// version until notices arrive.
			endScan = System.currentTimeMillis();
			setAD(null);
			startAlarmThread ();

		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * return the current connect mode.
	 */
	public int getConnectMode()
	{
		return connectMode;
	}
	
	/*
	 * set the current connect mode
	 */
	public void setConnectMode (int mode)
	{
		connectMode = mode;
	}
	
	/**
	 * return the previous connect mode.
	 */
	public int getPrevConnectMode()
	{
		return prev_connectMode;
	}
	
	/*
	 * set the previous connect mode
	 */
	public void setPrevConnectMode (int mode)
	{
		prev_connectMode = mode;
	}

	/**
	 * prepare 함수이다.
	 */
	private void prepare()
	{
		try
		{
			Common.log("");
			// Util is prepared before the Manager is created.
			Util.prepare(this);

			// Created once per process because the field is static.
			if(manager == null)
			{
				manager = new Manager();
				manager.prepare(this);
				manager.start();
				isWifiEnabled = Manager.mNetworkManager.isWifiEnabled();
				mSsid = Manager.mNetworkManager.getConnectedSSID();
			}

			if(wifi == null)		wifi		 = new WifiProgress();
			if(file == null) 		file		 = new FileProgress();

			// The "storage" file holds one-time flags: is_init_storage for the defaults and
			// is_init_hotspot for the hotspot.
			SharedPreferences pref 	= getSharedPreferences("storage", 0);
            boolean init 			= pref.getBoolean("is_init_storage", false);

            /*
			connectMode 초기화:
				처음 WifiStation 모드로 동작시키려면
				100000 과 같이 설정해서 사용하고,
				WifiHotspot 모드로 처음 설정시킬 때는
				100001 과 같이 설정해서 사용: 기본 모드를 설정하게 됨.
			 */
			if (!init)
			{
				SharedPreferences default_pref = PreferenceManager.getDefaultSharedPreferences(this);

                SharedPreferences.Editor default_editor = default_pref.edit();
                default_editor.putString("Playmode", 	Integer.toString(Common.playerMode.internal));
                default_editor.putString("Connectmode", Integer.toString(Common.connectMode.ap));
                default_editor.commit();

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("is_init_storage", true);
                editor.commit();
            }
            SharedPreferences connectPref = PreferenceManager.getDefaultSharedPreferences(this);
            String cModeStr = connectPref.getString("Connectmode", null);
            // A missing Connectmode falls back to client and is saved. A non-numeric value makes
            // parseInt throw, and the outer catch logs it and skips the rest of prepare, including
            // the tabs.
            if(cModeStr == null)
            {
            	connectMode = Common.connectMode.client;
				SharedPreferences.Editor default_editor = connectPref.edit();
				default_editor.putString("Connectmode", 	Integer.toString(Common.connectMode.client));
				default_editor.commit();
            }
            else
            {
            	connectMode = Integer.parseInt(cModeStr);
            }

			/* default hotspot init: 첫 초기 실행 시에만 flag 를 설정한다. */

			boolean init_default = pref.getBoolean("is_init_hotspot", false);

			// True only on the first run where the mode is not client and the hotspot is off; the
			// flag is committed at once, so later runs take the false branch.
			if(!init_default && connectMode != Common.connectMode.client && !Manager.mNetworkManager.isWifiApEnabled())
			{
				SharedPreferences.Editor editor = pref.edit();

				// 설정 정보 기록과 함께 init_default flag 를 true 로 전환
				editor.putBoolean("is_init_hotspot", true);
				editor.commit();

				// default hotspot 설정을 하기 위해
				init_default_hotspot = true;
				Common.log ("init_default_hotspot = true");
			}
			else
			{
				init_default_hotspot = false;
				Common.log ("init_default_hotspot = false");
			}

			/* hotspot이 가능한지 flag 설정 */
			Manager.mNetworkManager.isSupportHotspot = Manager.mNetworkManager.isSupportHotspotModify();
			Common.log ("isSupportHotspot = " + Manager.mNetworkManager.isSupportHotspot);

			// The layout must be set before getTabHost, which looks up the tab host in it.
			setContentView (R.layout.main);

			tabHost = getTabHost();

			// Every entry has a non-null cls, so the array position equals the tab index;
			// changeView relies on this.
			int i = -1;
			for (MyPackageList e : arMyPackageList)
			{
				i++;
				if (e.cls != null)
				{
					int id = 0;
					if (e.iconid != 0)
					{
						id = e.iconid;
					}

					Drawable icon = null;
					if (id != 0)
					{
						icon = getResources().getDrawable(id);
					}

					TabHost.TabSpec tabspec = tabHost.newTabSpec(e.title);

					View view = new MainTab(this, e.title, icon);
					tabspec.setIndicator(view);

					Intent intent = new Intent(this, e.cls);
					if (e.cls == MainGroup.class)
					{
						intent.putExtra("extra", i);
					}
					tabspec.setContent(intent);

					tabHost.addTab(tabspec);
				}
			}

			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabId) {

				}
			});

			tabHost.setCurrentTab(0);

			if (splash != null && !splash.isFinishing()) {
				splash.finish();
				splash = null;
			}

			// Shows the app name and version, then starts the notice and update checks.
			setAD(null);
			startAlarmThread();

		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Shuts down and clears manager and drops wifi; file is kept. Util and Common are released
	 * last.
	 */
	private void release()
	{
		try
		{
			Common.log("");
			if(manager != null)		{	manager.release();	manager = null;		}
			if(wifi != null)		wifi = null;

			Util.release();

			Common.release();
		}
		catch(Throwable e)	{	Common.printStackTrace(e);}
	}

	/**
	 * finishing 이벤트 수신시 동작한다.
	 */
	@Override
	public void finish()
	{
		super.finish();
		Common.log_v("");
	}

	/**
	 * onLowMemory 이벤트 수신시 동작한다.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		Common.log_v("");
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		Common.log_v("");
	}

	/**
	 * 백버튼에 대해 눌렀을 때 해당 내용을 처리한다.
	 */
	public void back()
	{
		try
		{
			// One listener serves all three buttons. A non-negative which comes from a list item
			// and just dismisses. BUTTON1 is the positive button, -1 like BUTTON_POSITIVE.
			DialogInterface.OnClickListener clickLinstener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Common.log_v(String.format("selected the '%d'", which));

					if(which == DialogInterface.BUTTON_NEGATIVE) //no
					{
						dialog.dismiss();	//do-nothing
					}

					if (which >= 0)			{	dialog.dismiss();	}

					//yes
					if(which == DialogInterface.BUTTON1)
					{
						// Setting exit before disconnecting makes the DISCONNECT case end the
						// process once the thread finishes.
						exit = true;
						// Client mode and any unrecognized mode use disconnectDevice; the three
						// hotspot modes use disconnectClientDevice.
						if (getConnectMode() == Common.connectMode.client)
						{
							disconnectDevice();
						}
						else if (getConnectMode() == Common.connectMode.ap ||
								getConnectMode() == Common.connectMode.ap_2ch ||
								getConnectMode() == Common.connectMode.ap_4ch)
						{
							disconnectClientDevice();
						}
						else
						{
							disconnectDevice();
						}
					}
				}
			};

			String title = getResources().getString(R.string.app_name);
			String msg = getResources().getString(R.string.exit_msg);
			String yes = getResources().getString(R.string.alert_dialog_yes);
			String no = getResources().getString(R.string.alert_dialog_no);
			// The null third label means only yes and no are offered.
			Util.alert(0, title, msg, yes, clickLinstener, no, clickLinstener, null, clickLinstener);
		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}



	/**
	 * change view
	 * @param subClass
	 * @param arg
	 * @param value
	 */
	public void changeView(Class<?> subClass, String arg, String value)
	{
		// Switches to the tab whose class matches; the extra goes on Main's own intent, not on the
		// tab's content intent. Nothing changes if no entry matches.
		TabHost tabHost = getTabHost();

		int i = 0;
		for (MyPackageList e : arMyPackageList)
		{
			if (e.cls == subClass)
			{
				Intent intent = getIntent();
				intent.putExtra(arg, value);
				tabHost.setCurrentTab(i);
				break;
			}
			i++;
		}
	}

	/**
	 * change view
	 * @param subClass
	 */
	public void changeView(Class<?> subClass)
	{
		TabHost tabHost = getTabHost();

		int i = 0;
		for (MyPackageList e : arMyPackageList)
		{
			if (e.cls == subClass)
			{
				tabHost.setCurrentTab(i);
				break;
			}
			i++;
		}
	}

	/**
	 * 쓰레드를 멈춘다.
	 */
	private void stopThread()
	{
		// Interrupts only a running disconnect thread. From DISCONNECT the thread has usually
		// already ended, so the real effect is closing the dialog.
		if (disconnectThread != null && disconnectThread.isAlive())
		{
			disconnectThread.interrupt();
		}

		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	/**
	 * 접속을 종료한다.
	 */
	protected void disconnectDevice()
	{

		// Shows a non-cancelable progress dialog, then logs out and restores Wi-Fi on a background
		// thread. The thread always posts DISCONNECT, even after an interrupt or error, so the
		// dialog is closed.
		String msg = getResources().getString(R.string.logout);
		progressDialog = ProgressDialog.show(this, null, msg, true, false);

		disconnectThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					String ssid = Common.prefInfo.getSelectedName();
					// Acts only when a device SSID is selected and Wi-Fi is currently connected to
					// it; otherwise it just logs.
					if(ssid != null && Manager.mNetworkManager.isWifiEnabled() &&
							Manager.mNetworkManager.isConnected(ssid))
					{
						if (manager.mCommClient.mCgi != null)
						{
							manager.mCommClient.mCgi.cgi09_logout(Common.ipAddr);
						}
						Thread.sleep(10);

						// After the device logout, the device's saved network is removed before
						// the earlier network is restored.
						Manager.mNetworkManager.removeWifiConfiguration(ssid);

						// Nested try, so a failure while reconnecting still reaches the check that
						// turns Wi-Fi back off.
						try
						{
							// Rejoins the SSID the phone used before the app started; if that was
							// the device itself or unknown, Wi-Fi is cycled off and on when it was
							// on at start.
							if(mSsid != null && !mSsid.equals(ssid))
							{
								Manager.mNetworkManager.connectWifiConfiguration(mSsid);
							}
							else
							{
								if(isWifiEnabled)
								{
									Manager.mNetworkManager.setWifiEnabled(false);
									Thread.sleep(100);
									Manager.mNetworkManager.setWifiEnabled(true);
									Thread.sleep(100);
								}
							}
						}
						catch (Throwable e) {	Common.printStackTrace(e);	}

						// Leaves Wi-Fi off if it was off when prepare ran.
						if(!isWifiEnabled && Manager.mNetworkManager.isWifiEnabled())
							Manager.mNetworkManager.setWifiEnabled(false);

						Common.log("wifi connect -> disconnect!");
					}
					else
					{
						Common.log("wifi is not connected ");
					}
				}
				catch(InterruptedException e)
				{
					Common.log("[disconnect Thread].. thread interrupt ");
				}
				catch (Throwable e)
				{
					Common.printStackTrace(e);
				}
				try
				{
					mHandler.sendEmptyMessage(Common.WHAT.DISCONNECT);
				}
				catch (Throwable e) {
					Common.printStackTrace(e);
				}
			}
		});

		// Daemon thread, so it does not keep the process alive.
		disconnectThread.setDaemon(true);
		disconnectThread.start();
	}


	/**
	 * init alert dialog
	 * @param id
	 */
    public void showAlertDialog(int id)
    {

        // Only id 0 is handled. Yes, no and the back key each clear isShowingDialog; only yes
        // disconnects.
        switch (id)
        {
        case 0:
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.device_ap_use_msg)
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int whichButton)
								{

									isShowingDialog = false;
									disconnectDevice();
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton)
								{

									isShowingDialog = false;
									dialog.dismiss();
								}
							})

					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event)
						{

							// Consumes the back key only on ACTION_DOWN, so the matching key-up is
							// not handled twice.
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& event.getAction() == KeyEvent.ACTION_DOWN)
							{
								isShowingDialog = false;
								dialog.dismiss();
								return true;

							}
							return false;
						}
					}).show();

            break;
        }

    }

	/**
	 * package title 정보를 읽어온다.
	 * @param i
	 * @return
	 */
	protected String getPackageTitle(int i)
	{
		String title = null;

		try
		{
			// An index outside the array throws and is caught, so getPackageTitle(0) gives "Home"
			// and getPackageTitle(4) gives null.
			title = arMyPackageList[i].title;
		}
		catch(Throwable e)	{	Common.printStackTrace(e);}
		return title;
	}

	/* alarm notify에 필요한 변수를 초기화한다. */
	private void clearAlarmNotify ()
	{
		try
		{
			alarmNotify_title.clear();
			alarmNotify_url.clear();
			alarmNotify_text.clear();
			// An index of -1 makes the next alarmNotify call show entry 0.
			alarmNotify_index = -1;
			alarmNotify_all = null;
		}
		catch(Throwable e)	{	Common.printStackTrace(e);}
	}

	/* alarm notify에 필요한 변수를 설정한다. */
	private void addAlarmNotify (String title, String url, String text)
	{
		try
		{
			// Version and firmware notices pass null url and text, so the banner click shows only
			// their titles.
			alarmNotify_title.add(title);
			alarmNotify_url.add(url);
			alarmNotify_text.add(text);
		}
		catch(Throwable e)	{	Common.printStackTrace(e);}
	}

	/**
	 * fwup 을 위한 파일을 서버에서 읽는다.
	 * @return
	 */
	private boolean loadFwupFile ()
	{
		try
		{
				String url = ALARM_URL + "fwup.txt";

				Common.log_v ("");
				// Returns null or throws when the download fails; UnknownHostException, as when
				// there is no network, is logged by message only.
				InputStream inputStream = manager.mCommClient.mCgi.download(url, null, 10000, 5000);
				Common.log_v ("");
				if (inputStream != null)
				{
					// Server text files are decoded as EUC-KR.
					BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "EUC-KR"));

					alarmFwup_version = null;
					alarmFwup_info = null;
					String info = "";

					// Every line goes into info, joined by newlines. The first line starting with
					// "v" gives the version: "v1.4 beta" splits to "v1.4", and removing every 'v'
					// leaves "1.4".
					while (true)
					{
						String line = br.readLine();
						if (line == null) break;
						line.trim();

						if (!info.equals(""))
						{
							info += "\n";
						}
						info += line;

						// version line: "v<version> ..."
						if (alarmFwup_version == null && line.startsWith("v"))
						{
							alarmFwup_version = line.split(" ")[0].replace("v", "");

							String format = getResources().getString(R.string.alarm_fwup_notify);
							String msg = String.format(format, alarmFwup_version);
							// Appended after the notify.txt entries, because the alarm thread
							// loads notify.txt first and only that file clears the list.
							addAlarmNotify (msg, null, null);
						}
					}

					alarmFwup_info = info;
					br.close();
					return true;
				}
		}
		catch (UnknownHostException e)
		{
			Common.log (e.getMessage());
		}

		catch(Throwable e)	{	Common.printStackTrace(e);}

		return false;
	}

	/**
	 * notify 를 위한 파일을 서버에서 읽는다.
	 * @return
	 */
	private boolean loadNotifyFile ()
	{
		try
		{
			String url = ALARM_URL + "notify.txt";

			Common.log_v ("");
			InputStream inputStream = manager.mCommClient.mCgi.download(url, null, 10000, 5000);
			Common.log_v ("");
			if (inputStream != null)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "EUC-KR"));

				// The list is cleared only after the download succeeds, so a failed download keeps
				// the previous notices.
				clearAlarmNotify ();

				// Reads groups of three lines: title, link, text. An incomplete last group is
				// dropped, so 7 lines give 2 notices.
				while (true)
				{
					String line = br.readLine();
					if (line == null) break;
					line.trim();
					String title = line;

					line = br.readLine();
					if (line == null) break;
					line.trim();
					String linkUrl = line;

					line = br.readLine();
					if (line == null) break;
					line.trim();
					String text = line;

					addAlarmNotify (title, linkUrl, text);
				}
				br.close();
				return true;
			}
		}
		catch (UnknownHostException e)
		{
			Common.log (e.getMessage());
		}
		catch(Throwable e) {
			Common.printStackTrace(e);
		}

		return false;
	}

	/**
	 * history 를 위한 파일을 서버에서 읽는다.
	 * @return
	 */
	private boolean loadHistoryFile ()
	{
		// Finds the "v" line matching alarmVersion_version, gathers the following "- " lines, and
		// stores them at the next blank line. For example, "v1.3", "- fix A", "- fix B", "" gives
		// "- fix A\n- fix B". Needs alarmVersion_version to be non-null.
		boolean result = false;
		try
		{

			String url = ALARM_URL + "history.txt";

			Common.log_v("");
			InputStream inputStream = manager.mCommClient.mCgi.download(url, null, 10000, 5000);
			Common.log_v("");
			if (inputStream != null)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "EUC-KR"));

				String info = null;

				while (true)
				{
					String line = br.readLine();
					if (line == null)
					{
						break;
					}

					line.trim();
					if (!line.equalsIgnoreCase(""))
					{
						// version line: "v<version> ..."
						if (line.startsWith("v"))
						{
							line = line.split(" ")[0].replace("v", "");
							if(alarmVersion_version.equals(line))
							{
								info = "";
							}
						}
						else if (info != null && line.startsWith("- "))
						{
							if (!info.equals(""))
							{
								info += "\n";
							}
							info += line;
						}
					}
					else
					{
						// A blank line before the matching version, or with nothing gathered, is
						// skipped; the text is stored only at a blank line that follows gathered
						// lines.
						if (info != null && info.length() > 0)
						{
							alarmVersion_info = info;
							break;
						}
					}
				}

				br.close();
				return true;
			}
		}
		catch (UnknownHostException e)
		{
			Common.log (e.getMessage());
		}
		catch(Throwable e)
		{
			Common.printStackTrace(e);
		}

		return result;
	}

	/**
	 * version 을 위한 파일을 서버에서 읽는다.
	 * @return
	 */
	private boolean loadVersionFile ()
	{
		try
		{
			String url = ALARM_URL + "version.txt";

			Common.log_v ("");
			InputStream inputStream = manager.mCommClient.mCgi.download(url, null, 10000, 5000);
			Common.log_v ("");
			if (inputStream != null)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "EUC-KR"));
				// Reads at most four lines: version, size, download link, info. The first line
				// counts as an update only when it differs and its dot-free digits are numerically
				// greater, so app 1.0.5 against v1.0.6 compares 105 with 106.
				for (int i = 0; i < 4; i++)
				{
					String line = br.readLine();
					if (line == null)
						break;
					line.trim();

					if (i == 0)
					{
						// version
						String result = line.replace("v", "");
						String versionDigits = result.replace(".", "");
						String appVersionDigits = Manager.mSettings.app.versionApplication.replace(".", "");
						if (!result.equals(Manager.mSettings.app.versionApplication) && Double.parseDouble(versionDigits) > Double.parseDouble(appVersionDigits))
						{
							// These fields are reset only for a newer version, but lines two to
							// four below overwrite size, link and info either way.
							alarmVersion_version = result;
							alarmVersion_size = 0;
							alarmVersion_url = null;
							alarmVersion_info = null;

							String format = getResources().getString(R.string.alarm_version_notify);
							String msg = String.format(format, alarmVersion_version);
							addAlarmNotify (msg, null, null);
						}
					}
					else if (i == 1)
					{
						// file size (comma separated)
						alarmVersion_size = Integer.parseInt(line.replace(",", ""));
					}
					else if (i == 2)
					{
						// download url
						alarmVersion_url = line;
					}
					else if (i == 3)
					{
						// info
						alarmVersion_info = line;
					}
				}
				br.close();

				// With an update pending, a missing link falls back to the base address plus the
				// source file name, and missing info is looked up in history.txt.
				if (alarmVersion_version != null)
				{
					if (alarmVersion_url == null)
					{
						alarmVersion_url = ALARM_URL + APK_SOURCE_FILENAME;
					}
					if (alarmVersion_info == null)
					{
						loadHistoryFile();
					}
				}
				return true;
			}
		}
		catch (UnknownHostException e)
		{
			Common.log (e.getMessage());
		}
		catch(Throwable e)
		{
			Common.printStackTrace(e);
		}

		return false;
	}

	/* alarm 발생을 위한 thread를 기동시킨다. */
	private void startAlarmThread ()
	{
		// stopAlarmThread runs first and removes pending alarm messages and interrupts the
		// previous thread, so only the newest thread keeps scheduling.
		Common.log_v("");

		stopAlarmThread ();

		if (alarmThread_support)
		{
			alarmThread = new Thread(new Runnable()
			{
				public void run()
				{
					int period = 0;

					try
					{
						// NotiPeriod is in minutes, for example "30" gives 1800 s. Empty or
						// missing leaves 0, which means no repeat.
						String strNotifyPeriod = sharedPreferences.getString("NotiPeriod", "");
						if (strNotifyPeriod != null && !strNotifyPeriod.equals(""))
						{
							period = Integer.parseInt(strNotifyPeriod);
							period *= 60;
						}
					}
					catch(Throwable e)
					{
						Common.printStackTrace(e);
					}

					try
					{
						// 주기가 없으면 최초 실행 시에만 파일을 읽는다.
						if (period != 0 || alarmThread_first)
						{
							boolean notify = sharedPreferences.getBoolean("Notification", false);
							boolean firmwareUpgrade = sharedPreferences.getBoolean("Firmup", false);

							Common.log_v("period=" + period + ",notify=" + notify + ",firmwareUpgrade=" + firmwareUpgrade + "alarmThread_first,=" + alarmThread_first);

							// Each step checks the thread reference and the interrupt flag so
							// stopAlarmThread can stop it between downloads; Thread.interrupted
							// also clears the flag.
							if (alarmThread != null && !Thread.interrupted())
							{
								if (notify || alarmThread_first)
								{
									// A failed notify download returns at once, skipping the
									// reschedule and the banner text.
									if (!loadNotifyFile()) return;
								}

								if (alarmThread != null && !Thread.interrupted())
								{
									if (firmwareUpgrade || alarmThread_first)
									{
										loadFwupFile();
									}

									if (alarmThread != null && !Thread.interrupted())
									{
										if (alarmThread_first)
										{
											loadVersionFile();
										}

										// The version dialog is requested only on the first run
										// and only when a newer version was found.
										if (alarmThread_first)
										{
											if (alarmVersion_version != null)
											{
												mHandler.sendEmptyMessageDelayed(Common.WHAT.ALARM_VERSION, 100);
											}
										}

										if (alarmThread_first)
										{
											alarmThread_first = false;
										}
									}
								}
							}
						}
					}
					catch (Throwable e)
					{
						Common.log (e.getMessage());
					}

					if (period != 0)
					{
						// Schedules ALARM on the main thread, whose handler calls startAlarmThread
						// again; 1800 s becomes 1,800,000 ms.
						mHandler.sendEmptyMessageDelayed(Common.WHAT.ALARM, period * 1000);
					}

					if (alarmNotify_title.size() > 0)
					{

						// Each notice is "- title" plus its text line if present, with a blank
						// line between notices. Title A with text x and title B with no text give
						// "- A\nx\n\n- B\n".
						String notifyAll = "";

						for (int i = 0; i < alarmNotify_title.size(); i++)
						{
							if (i != 0)
							{
								notifyAll += "\n";
							}
							notifyAll += "- " + alarmNotify_title.get(i) + "\n";
							String text = alarmNotify_text.get(i);
							if (text != null && !text.equals(""))
							{
								notifyAll += text + "\n";
							}
						}

						alarmNotify_all = notifyAll;

						mHandler.sendEmptyMessageDelayed(Common.WHAT.ALARM_NOTIFY, 100);
					}
				}
			});

			alarmThread.setDaemon(true);
			alarmThread.start();
		}
	}

	/* alarm 발생을 멈춘다. */
	private void stopAlarmThread ()
	{
		try
		{
			Common.log_v("");

			// Removing ALARM_NOTIFY also pauses banner rotation until the new thread posts again.
			mHandler.removeMessages(Common.WHAT.ALARM);
			mHandler.removeMessages(Common.WHAT.ALARM_NOTIFY);
			mHandler.removeMessages(Common.WHAT.ALARM_VERSION);
			mHandler.removeMessages(Common.WHAT.ALARM_FWUP);

			if (alarmThread != null)
			{
				if (alarmThread.isAlive())
				{
					alarmThread.interrupt();
				}
				alarmThread = null;
			}
		}
		catch(Throwable e)	{	Common.printStackTrace(e);}
	}

	/**
	 * A null text shows the app name and version, for example "<app name> v1.0.5", with "(Debug)"
	 * appended in debug mode. The call does nothing when the layout has no banner view.
	 */
	private void setAD(String text)
	{

		try
		{
			TextView view = (TextView)findViewById(R.id.ad);
			if (view != null)
			{
				if (text == null)
				{
					// app name + version (debug mode 표시)
					text = String.format("%s v%s", getResources().getString(R.string.app_name), Manager.mSettings.app.versionApplication);
					if (Common.debugMode)
					{
						text += "(Debug)";
					}
				}
				view.setText(text);
			}
		}
		catch(Throwable e)	{	Common.printStackTrace(e);}
	}

	private void alarmNotify ()
	{
		Common.log_v("");

		try
		{
			mHandler.removeMessages(Common.WHAT.ALARM_NOTIFY);

			if (alarmNotify_title != null)
			{
				// Advances through the notices and wraps around; with three notices the index goes
				// -1, 0, 1, 2, 0. An empty list makes get(0) throw, and the catch logs it.
				alarmNotify_index += 1;
				if (alarmNotify_index >= alarmNotify_title.size())
				{
					alarmNotify_index = 0;
				}
				String text = alarmNotify_title.get(alarmNotify_index);
				setAD(text);

				// Only more than one notice keeps the 5 s rotation going.
				if (alarmNotify_title.size() > 1)
				{
					mHandler.sendEmptyMessageDelayed(Common.WHAT.ALARM_NOTIFY, 5000);
				}
			}
		}
		catch(Throwable e)	{	Common.printStackTrace(e);}
	}

	private void showAlarmVersion()
	{
		try
		{
			Common.log_v("");

			DialogInterface.OnClickListener clickLinstener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.dismiss();
						Common.log_v("" + which);
						if ( which == DialogInterface.BUTTON1) //yes
						{
							// On yes, downloads the new APK to the destination name;
							// mHandlerVersion receives the progress and result codes.
							file.downloadAndInstallApk(mMain, mHandlerVersion, alarmVersion_url, APK_DEST_FILENAME, alarmVersion_size);
						}
					}
					catch (Throwable e)
					{
						Common.printStackTrace(e);
					}
				}
			};

			String title = getResources().getString(R.string.alarm_version_title);
			String format = getResources().getString(R.string.alarm_version_msg);
			String yes = getResources().getString(R.string.alert_dialog_yes);
			String no = getResources().getString(R.string.alert_dialog_no);

			// The message format receives the current version, the new version and the info or
			// history text, in that order.
			String msg = String.format(format,
					Manager.mSettings.app.versionApplication,
					alarmVersion_version,
					alarmVersion_info);

			Util.alert(0, title, msg, yes, clickLinstener, no, clickLinstener, null, clickLinstener);
		}
		catch (Throwable e)
		{
			Common.printStackTrace(e);
		}
	}

	/**
	 * Prompts when the server firmware version differs from fwver and is numerically greater, for
	 * example 1.5 against 1.4. Each SSID is prompted once. Returns true only when the alert was
	 * shown; an unparsable version makes parseDouble throw and the method returns false.
	 */
	public boolean showAlarmFwup(String ssid, String fwver)
	{
		try
		{
			boolean result = false;
			Common.log_v("ssid=" + ssid + "fwver=" + fwver);

			if (alarmFwup_version != null && alarmFwup_version.equals(fwver) == false)
			{
				if (!(Double.parseDouble(alarmFwup_version) <= Double.parseDouble(fwver)))
				{
					for (int i = 0; i < alarmFwup_device_list.size(); i++)
					{
						String device = alarmFwup_device_list.get(i);
						if (device.equals(ssid))
						{
							return false;
						}
					}
					alarmFwup_device_list.add(ssid);

					String title = getResources().getString(R.string.alarm_fwup_title);
					String format = getResources().getString(R.string.alarm_fwup_msg);
					String msg = String.format(format, fwver, alarmFwup_version, alarmFwup_info);

					Util.alert(title, msg);

					result = true;
				}
			}
			return result;
		}
		catch (Throwable e)
		{
			Common.printStackTrace(e);
			return false;
		}
	}

	/**
	 * click 이벤트 수신시 동작한다.
	 * @param v
	 */
	public void onClick(View v)
	{
		try
		{
			switch (v.getId())
			{
				case R.id.ad_img:
				case R.id.ad:

					// Acts only after the banner has shown a notice. It pauses rotation, shows all
					// notices in one alert, and resumes rotation when there is more than one.
					if (alarmNotify_index >= 0 && alarmNotify_index < alarmNotify_title.size())
					{
						mHandler.removeMessages(Common.WHAT.ALARM_NOTIFY);
						String url = alarmNotify_url.get(alarmNotify_index);

						String title = getResources().getString(R.string.alarm_notify_title);
						Util.alert(title, alarmNotify_all);

						if (alarmNotify_title.size() > 1)
						{
							mHandler.sendEmptyMessageDelayed(Common.WHAT.ALARM_NOTIFY, 5000);
						}
					}
					break;
			}
		}
		catch (Throwable e)
		{
			Common.printStackTrace(e);
		}
	}


	/**
	 * Client 접속을 종료한다.
	 */
	protected void disconnectClientDevice()
	{

		// Hotspot-mode exit. In ap mode it logs out the single client. In ap_2ch it logs out
		// connected clients 1 and 2, and ap_4ch also does 3 and 4, each through its own comm
		// client and address. Then it turns the hotspot off and restores station Wi-Fi like
		// disconnectDevice.
		String msg = getResources().getString(R.string.logout);
		progressDialog = ProgressDialog.show(this, null, msg, true, false);

		disconnectThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{

					if (getConnectMode() == Common.connectMode.ap)
					{
						if (Manager.mNetworkManager.isConnectedClient(Common.ipAddr))
						{
							// cgi logout
							if (manager.mCommClient.mCgi != null)
							{
								manager.mCommClient.mCgi.cgi09_logout(Common.ipAddr);
							}
							Thread.sleep(10);

							// wifi hotspot disabled
							if (Manager.mNetworkManager.isWifiApEnabled())
								Manager.mNetworkManager.setWifiApEnabled(null, false);

						}
						else	// Not Connected Client
						{
							// wifi hotspot disabled
							if (Manager.mNetworkManager.isWifiApEnabled())
							{
								Manager.mNetworkManager.setWifiApEnabled(null, false);
								Thread.sleep(100);
							}
							else	// Not Connected AP & Client
							{
								Common.log("wifiAP is not connected & Client is not connected ");
							}

						}
					}
					else if (getConnectMode() == Common.connectMode.ap_2ch || getConnectMode() == Common.connectMode.ap_4ch)
					{
						if (Manager.mNetworkManager.isConnectedClient())
						{
							// cgi logout
							if (manager.mCommClient.mCgi != null && Manager.mNetworkManager.validClinet.getIsConnectClient1())
							{
								manager.mCommClient.mCgi.cgi09_logout(Common.ipAddr1);
							}
							Thread.sleep(10);

							// Clients 2 to 4 are logged out only when their comm client exists and
							// validClinet reports them connected.
							if (manager.mCommClient2 != null && Manager.mNetworkManager.validClinet.getIsConnectClient2())
							{
								manager.mCommClient2.mCgi.cgi09_logout(Common.ipAddr2);
							}
							Thread.sleep(10);

							if (getConnectMode() == Common.connectMode.ap_4ch)
							{
								if (manager.mCommClient3 != null && Manager.mNetworkManager.validClinet.getIsConnectClient3())
								{
									manager.mCommClient3.mCgi.cgi09_logout(Common.ipAddr3);
								}
								Thread.sleep(10);

								if (manager.mCommClient4 != null && Manager.mNetworkManager.validClinet.getIsConnectClient4())
								{
									manager.mCommClient4.mCgi.cgi09_logout(Common.ipAddr4);
								}
							}
							Thread.sleep(10);

							// wifi hotspot disabled
							if (Manager.mNetworkManager.isWifiApEnabled())
								Manager.mNetworkManager.setWifiApEnabled(null, false);

							Thread.sleep(100);

						}
						else	// Not Connected Client
						{
							// wifi hotspot disabled
							if (Manager.mNetworkManager.isWifiApEnabled())
							{
								Manager.mNetworkManager.setWifiApEnabled(null, false);
								Thread.sleep(100);
							}
							else	// Not Connected AP & Client
							{
								Common.log("wifiAP is not connected & Client is not connected ");
							}

						}
					}

					String ssid = Common.prefInfo.getSelectedName();
					try {
						if(mSsid != null && !mSsid.equals(ssid))
						{
							// Wi-Fi must be on before rejoining the SSID saved at startup, because
							// the hotspot was just turned off.
							if (!Manager.mNetworkManager.isWifiEnabled())
							{
								Manager.mNetworkManager.setWifiEnabled(true);
							}
							Thread.sleep(100);
							Manager.mNetworkManager.connectWifiConfiguration(mSsid);
						}
						else
						{
							if(isWifiEnabled)
							{
								Manager.mNetworkManager.setWifiEnabled(false);
								Thread.sleep(100);
								Manager.mNetworkManager.setWifiEnabled(true);
								Thread.sleep(100);
							}
						}
					}
					catch (Throwable e) {	Common.printStackTrace(e);	}

					if(!isWifiEnabled && Manager.mNetworkManager.isWifiEnabled())
						Manager.mNetworkManager.setWifiEnabled(false);

				}
				catch(InterruptedException e)
				{
					Common.log("[disconnect Thread].. thread interrupt ");
				}
				catch (Throwable e)
				{
					Common.printStackTrace(e);
				}
				try
				{
					// Always posted, even after an interrupt or error, so the progress dialog
					// closes and the exit can finish.
					mHandler.sendEmptyMessage(Common.WHAT.DISCONNECT);
				}
				catch (Throwable e) {
					Common.printStackTrace(e);
				}
			}
		});

		disconnectThread.setDaemon(true);
		disconnectThread.start();
	}

	private void restartApp (Context context, Intent intent)
	{
		// FLAG_CANCEL_CURRENT with this fixed request code replaces any earlier pending relaunch.
		// The RTC alarm fires 2000 ms after now, without waking the device.
		int mPendingIntentId = 123456;
		try{

			PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);
		}
		catch (Throwable e)
		{
			Common.printStackTrace(e);
		}
	}

	public static void stopScanThread ()
	{
		try
		{
			if (wifiScanThread != null)
			{
				// Interrupts and forgets only a running thread; a finished one stays referenced
				// until the next scan.
				if (wifiScanThread.isAlive())
				{
					wifiScanThread.interrupt();
					wifiScanThread = null;
				}
			}
		}
		catch (Throwable e)
		{
			Common.printStackTrace(e);
		}
	}


	/**
	 * Scanning runs on a daemon thread that either turns Wi-Fi on or starts a scan on the running
	 * Wi-Fi; it does not wait for results.
	 */
	public static void wifiScanning()
	{
		try
		{
			// scan thread
			finishingWifiScanning = true;
			wifiScanThread = new Thread(new Runnable() {
				public void run()
				{

					try
					{
						// wifi on
						if(!Manager.mNetworkManager.isWifiEnabled())
						{
							Manager.mNetworkManager.setWifiEnabled(true);
						}
						else	// on인 상태에서 scan
						{
							Manager.mNetworkManager.startScan(false);
						}
						Thread.sleep(10);
					}
					catch(InterruptedException e)
					{
						Common.log("[first Ap Scanning]... thread Interrupt");
					}
					catch (Throwable e)
					{
						Common.printStackTrace(e);
					}
				}
			});
			wifiScanThread.setDaemon(true);
			wifiScanThread.start();

		}
		catch (Throwable e)
		{
			Common.printStackTrace(e);
		}
	}


	/**
	 * scan 결과를 통해서 ITB-250 mode 인지 아닌지를 파악한다.
	 *
	 * @return
	 */
	private boolean isITB250 (Message msg)
	{
		// msg.obj is cast to the scan result list. A null or empty list gives false, an object of
		// another type throws and is caught as false, and the first SSID with the fixed prefix
		// gives true.
		boolean result = false;
		try
		{
			Common.log("");

			@SuppressWarnings("unchecked")
			List<ScanResult> results = (List<ScanResult>)msg.obj;

			if (results != null && results.size() > 0)
			{
				for (ScanResult scanResult : results)
				{
					if (scanResult != null)
					{

						if (scanResult.SSID.startsWith("ITB-250"))
						{
							result = true;
							break;
						}

					}
				}
			}
		}
		catch(Throwable e)	{	Common.printStackTrace(e);}

		return result;
	}

	/**
	 * One tab entry. title is both the tab tag and its label, cls is the activity the tab hosts,
	 * and an iconid of 0 means no icon.
	 */
	private class MyPackageList
	{
		String title 		= null;
		Class<?> cls 		= null;
		int iconid 			= 0;

		MyPackageList (String title, Class<?> cls, int iconid)
		{
			this.cls = cls;
			this.title = title;
			this.iconid = iconid;
		}
	}
}
