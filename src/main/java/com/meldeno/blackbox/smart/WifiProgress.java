/*
 * Shows a cancellable progress dialog while worker threads change the Wi-Fi station or hotspot
 * state through Manager.mNetworkManager, and talks to a caller-supplied Handler. Each operation
 * sets mHandler, arms a delayed TIMEOUT message, then starts one worker thread. Here the Handler
 * only ever receives the timeouts, PROGRESS_CANCEL from the back key and SCAN_RESULT. All fields
 * are static, so every instance shares one dialog, handler, credential pair and set of thread
 * references, and each call overwrites what the previous one stored.
 */
package com.meldeno.blackbox.smart;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.Protocol;
import android.os.Handler;
import android.view.KeyEvent;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.Manager;

public class WifiProgress {

	/**
	 * Target for timeout, cancel and scan messages; every public method dereferences it right
	 * after assigning it, so the handler passed in must be non-null.
	 */
	private static Handler mHandler = null;
	/**
	 * Used by connectDevice and scanClientDevice; wifiThread by connectWifi and the hotspot
	 * methods; disconnectThread only by the client-logout overload, which stopProgress does not
	 * interrupt.
	 */
	private static Thread connectThread = null;
	private static Thread wifiThread = null;
	private static Thread disconnectThread = null;

	private static ProgressDialog progressDialog = null;

	/**
	 * Written by connectDevice and read later on its worker thread, so a second call before that
	 * thread runs changes the credentials it uses.
	 */
	private static String mSsid = null;
	private static String mPwd = null;

	/**
	 * Only turns Wi-Fi on, on a worker thread; joining a network is left to connectDevice.
	 */
	public void connectWifi(Context context, Handler handler, String msg) {

		startProgress(context, handler, msg);

		// Removing first keeps a single pending timeout, so a repeated call restarts the 10000 ms
		// countdown instead of adding a second message.
		mHandler.removeMessages(Common.WIFI.TIMEOUT);
		mHandler.sendEmptyMessageDelayed(Common.WIFI.TIMEOUT, 10000);

		wifiThread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					Manager.mNetworkManager.setWifiEnabled(true);
					// The short sleep is where an interrupt from stopProgress surfaces; it lands
					// in the InterruptedException branch and is only logged.
					Thread.sleep(10);

				} catch(InterruptedException e) {

					Common.log("[wifi connect] thread interrupt ");

				} catch(Throwable e) {

					Common.printStackTrace(e);
				}
			}
		});

		wifiThread.start();
	}

	/**
	 * A null msg skips the dialog, but the 20 s timeout is still armed. The outer try means a
	 * failure while posting or starting the thread is printed, not thrown to the caller.
	 */
	public void connectDevice(Context context, Handler handler, String msg, String ssid, String pwd) {

		try {

			if(null==ssid) {
				// String.valueOf turns the null into the text "null" so the error log call gets a
				// string.
				Common.log_e(String.valueOf(ssid));
			} else {
				Common.log_i(ssid);
			}

			// Assigned here because startProgress, which also sets it, is skipped when msg is
			// null.
			mHandler = handler;

			mSsid = ssid;
			mPwd = pwd;

			if(msg!=null) {
				startProgress(context, handler, msg);
			}

			mHandler.removeMessages(Common.WIFI.TIMEOUT);
			mHandler.sendEmptyMessageDelayed(Common.WIFI.TIMEOUT, 20000);

			connectThread = new Thread(new Runnable(){

				@Override
				public void run() {

					try {

						Common.log("ssid : "+mSsid);

						// Reads the static fields, so the credentials are the ones most recently
						// stored by connectDevice. The configuration is added before connecting by
						// SSID alone.
						Manager.mNetworkManager.addConfiguration(mSsid, mPwd, 1);

						Manager.mNetworkManager.connectWifiConfiguration(mSsid);

						Thread.sleep(10);

					} catch(InterruptedException e) {

						Common.log("[wifi connect] thread interrupt ");

					} catch(Throwable e) {

						Common.printStackTrace(e);
					}
				}
			});

			connectThread.start();

		} catch(Throwable e) {

			Common.printStackTrace(e);
		}

		if(connectThread!=null&&connectThread.isAlive()) {

		}
	}

	/**
	 * Replaces progressDialog with a new indeterminate, cancelable dialog without a title; context
	 * must be able to host a dialog.
	 */
	public void startProgress(Context context, Handler handler, String msg) {

		mHandler = handler;

		progressDialog = ProgressDialog.show(context, null, msg, true, true);

		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// Acting only on ACTION_DOWN runs the cancel once per press. Returning true
				// consumes the back key so the dialog's own cancel handling does not also run;
				// other keys return false and keep default behaviour.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					Common.log("KeyEvent.ACTION_DOWN");

					if (keyCode == KeyEvent.KEYCODE_BACK) {

						Common.log("KeyEvent.KEYCODE_BACK");
						stopProgress();

						mHandler.sendEmptyMessage(Common.PROGRESS_CANCEL);

						return true;
					}
				}

				return false;
			}
		});
	}

	/**
	 * The null checks let this run when nothing was started. A thread reference is cleared only if
	 * it was still alive, and pending TIMEOUT messages are left in the queue.
	 */
	public void stopProgress() {

		if(progressDialog!=null) {
			if(progressDialog.isShowing()) progressDialog.dismiss();
		}

		if(connectThread!=null) {
			if(connectThread.isAlive()) {
				connectThread.interrupt();
				connectThread = null;
			}
		}

		if(wifiThread!=null) {
			if(wifiThread.isAlive()) {
				wifiThread.interrupt();
				wifiThread = null;
			}
		}

	}

	/**
	 * Turns the Wi-Fi station off if it is on, then either writes a first-run hotspot
	 * configuration or calls setWifiApEnabled with a null configuration.
	 */
	public void connectHotspot(Context context, Handler handler, String msg) {

		try {

			startProgress(context, handler, msg);
			mHandler.removeMessages(Common.WIFI_AP.TIMEOUT);
			mHandler.sendEmptyMessageDelayed(Common.WIFI_AP.TIMEOUT, 10000);

			wifiThread = new Thread(new Runnable() {

				@Override
				public void run() {

					try {

						if(Manager.mNetworkManager.isWifiEnabled()) {
							Manager.mNetworkManager.setWifiEnabled(false);
						}

						Thread.sleep(20);

						// The flag is cleared before the configuration is written, so this branch
						// is attempted only once even if a later step throws.
						if(Main.init_default_hotspot&&Manager.mNetworkManager.isSupportHotspot) {

							// First run: switch the hotspot to WPA-PSK with the default SSID and key
							Main.init_default_hotspot = false;
							WifiConfiguration config = Manager.mNetworkManager.getWifiApConfiguration();
							Common.log("current SSID = "+config.SSID);
							// All three flags are read before any is cleared, and WPA_PSK is added
							// only if one of them was set. Example: a config with only NONE set
							// ends with NONE off and WPA_PSK on; a config with only WPA_PSK set
							// keeps its key bits unchanged.
							boolean isKeyMgmt_IEEE8021X = config.allowedKeyManagement.get(KeyMgmt.IEEE8021X);
							boolean isKeyMgmt_NONE = config.allowedKeyManagement.get(KeyMgmt.NONE);
							boolean isKeyMgmt_WPA_EAP = config.allowedKeyManagement.get(KeyMgmt.WPA_EAP);
							if(isKeyMgmt_IEEE8021X) config.allowedKeyManagement.set(KeyMgmt.IEEE8021X, false);
							if(isKeyMgmt_NONE) config.allowedKeyManagement.set(KeyMgmt.NONE, false);
							if(isKeyMgmt_WPA_EAP) config.allowedKeyManagement.set(KeyMgmt.WPA_EAP, false);
							if(isKeyMgmt_IEEE8021X||isKeyMgmt_NONE||isKeyMgmt_WPA_EAP) {
								if(!config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
									config.allowedKeyManagement.set(KeyMgmt.WPA_PSK, true);
								}
							}
							config.allowedProtocols.set(Protocol.WPA);
							config.SSID = "ITB100SPW";
							config.preSharedKey = "0000000000";
							// The preferences are written before setWifiApConfiguration, so they
							// change even when its result b is false.
							Common.prefInfo.putHotspotSsid(config.SSID);
							Common.prefInfo.putHotspotPwd(config.preSharedKey);

							boolean b = Manager.mNetworkManager.setWifiApConfiguration(config,true);
							Common.log("b = "+b);

							Thread.sleep(20);

						} else {

							Manager.mNetworkManager.setWifiApEnabled(null,true);

							Thread.sleep(10);
						}

					} catch(InterruptedException e) {

						Common.log("[wifi AP connect] thread interrupt");

					} catch(Throwable e) {

						Common.printStackTrace(e);
					}
				}
			});

			wifiThread.start();

		} catch(Throwable e) {

			Common.printStackTrace(e);
		}

	}

	/**
	 * Disables the hotspot on wifiThread under a 10 s WIFI_AP timeout, without logging out
	 * clients.
	 */
	public void disconnectHotspot(Context context, Handler handler, String msg) {

		try {

			startProgress(context, handler, msg);
			mHandler.removeMessages(Common.WIFI_AP.TIMEOUT);
			mHandler.sendEmptyMessageDelayed(Common.WIFI_AP.TIMEOUT, 10000);

			wifiThread = new Thread(new Runnable() {

				@Override
				public void run() {

					try {

						Manager.mNetworkManager.setWifiApEnabled(null,false);

						Thread.sleep(10);

					} catch(InterruptedException e) {

						Common.log("[wifi AP disconnect] thread interrupt");

					} catch(Throwable e) {

						Common.printStackTrace(e);
					}
				}
			});

			wifiThread.start();

		} catch(Throwable e) {

			Common.printStackTrace(e);
		}

	}

	/**
	 * Logs out numOfClient clients through cgi09_logout, then disables the hotspot. Counts 1 to 4
	 * map in order to mCommClient..mCommClient4 and ipAddr..ipAddr4; any other count, including 0,
	 * skips logout. Example: 3 logs out clients 1, 2 and 3 with 10 ms pauses, then disables the
	 * hotspot if it is on.
	 */
	public void disconnectHotspot(Context context, Handler handler, String msg, int numOfClient) {

		try {
			startProgress(context, handler, msg);
			mHandler.removeMessages(Common.WIFI_AP.TIMEOUT);
			mHandler.sendEmptyMessageDelayed(Common.WIFI_AP.TIMEOUT, 10000);

			// Copied into a final local so the anonymous Runnable can capture it.
			final int num = numOfClient;

			// Log out each connected client before turning the hotspot off
			disconnectThread = new Thread(new Runnable() {

				@Override
				public void run() {

					try {

						if (num == 1) {
							// A null mCgi skips only this client's logout; the hotspot is still
							// disabled afterwards.
							if (Main.manager.mCommClient.mCgi != null) {
								Main.manager.mCommClient.mCgi.cgi09_logout(Common.ipAddr);
							}

							Thread.sleep(10);

							// Checking first avoids a disable call when the hotspot is already
							// off.
							if (Manager.mNetworkManager.isWifiApEnabled()) {
								Manager.mNetworkManager.setWifiApEnabled(null, false);
							}
						} else if (num == 2) {

							if (Main.manager.mCommClient.mCgi != null) {
								Main.manager.mCommClient.mCgi.cgi09_logout(Common.ipAddr);
							}
							Thread.sleep(10);

							if (Main.manager.mCommClient2.mCgi != null) {
								Main.manager.mCommClient2.mCgi.cgi09_logout(Common.ipAddr2);
							}
							Thread.sleep(10);

							if (Manager.mNetworkManager.isWifiApEnabled()) {
								Manager.mNetworkManager.setWifiApEnabled(null, false);
							}

						} else if (num == 3) {

							if (Main.manager.mCommClient.mCgi != null) {
								Main.manager.mCommClient.mCgi.cgi09_logout(Common.ipAddr);
							}
							Thread.sleep(10);

							if (Main.manager.mCommClient2.mCgi != null) {
								Main.manager.mCommClient2.mCgi.cgi09_logout(Common.ipAddr2);
							}
							Thread.sleep(10);

							if (Main.manager.mCommClient3.mCgi != null) {
								Main.manager.mCommClient3.mCgi.cgi09_logout(Common.ipAddr3);
							}
							Thread.sleep(10);

							if (Manager.mNetworkManager.isWifiApEnabled()) {
								Manager.mNetworkManager.setWifiApEnabled(null, false);
							}
						} else if (num == 4) {

							if (Main.manager.mCommClient.mCgi != null) {
								Main.manager.mCommClient.mCgi.cgi09_logout(Common.ipAddr);
							}
							Thread.sleep(10);

							if (Main.manager.mCommClient2.mCgi != null) {
								Main.manager.mCommClient2.mCgi.cgi09_logout(Common.ipAddr2);
							}
							Thread.sleep(10);

							if (Main.manager.mCommClient3.mCgi != null) {
								Main.manager.mCommClient3.mCgi.cgi09_logout(Common.ipAddr3);
							}
							Thread.sleep(10);

							if (Main.manager.mCommClient4.mCgi != null) {
								Main.manager.mCommClient4.mCgi.cgi09_logout(Common.ipAddr4);
							}
							Thread.sleep(10);

							if (Manager.mNetworkManager.isWifiApEnabled()) {
								Manager.mNetworkManager.setWifiApEnabled(null, false);
							}
						} else {
							if (Manager.mNetworkManager.isWifiApEnabled()) {
								Manager.mNetworkManager.setWifiApEnabled(null, false);
							}
						}

					} catch(InterruptedException e) {

						Common.log("[wifi AP disconnect] thread interrupt");

					} catch(Throwable e) {

						Common.printStackTrace(e);
					}
				}
			});

			disconnectThread.start();

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Starts no scan itself: the worker waits 5000 ms, then sends SCAN_RESULT, and the 20 s
	 * WIFI_AP timeout is the fallback. Since it runs on connectThread, stopProgress can interrupt
	 * it before SCAN_RESULT is sent.
	 */
	public void scanClientDevice(Context context, Handler handler, String msg) {

		try {

			// Set before the msg check because startProgress, which also assigns it, is skipped
			// when msg is null.
			mHandler = handler;

			if(msg!=null) {
				startProgress(context, handler, msg);
			}

			mHandler.removeMessages(Common.WIFI_AP.TIMEOUT);
			mHandler.sendEmptyMessageDelayed(Common.WIFI_AP.TIMEOUT, 20000);

			connectThread = new Thread(new Runnable(){

				@Override
				public void run() {

					try {

						Thread.sleep(5000);

						mHandler.sendEmptyMessage(Common.WIFI_AP.SCAN_RESULT);

						Thread.sleep(10);

					} catch(InterruptedException e) {

						Common.log("[ap scan] thread interrupt");

					} catch(Throwable e) {

						Common.printStackTrace(e);
					}
				}
			});

			connectThread.start();

		} catch(Throwable e) {

			Common.printStackTrace(e);
		}
	}

}
