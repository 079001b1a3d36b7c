/*
 * Wraps Android's WifiManager for the app's screens. One broadcast receiver is registered by
 * prepare and unregistered by release, and it turns Wi-Fi, supplicant, connectivity, scan and
 * hotspot broadcasts into handler messages for whichever screens Main currently holds in its
 * static fields. Station-side methods add, look up, enable and remove saved network
 * configurations, and record each SSID they add in arSSIDs so that release and
 * setWifiEnabled(false) can delete those networks again. Hotspot methods reach WifiManager's AP
 * calls through reflection, and getClientList reads /proc/net/arp to list attached devices. The
 * authentication flags that on_DetailedState maintains decide whether a connectivity change is
 * reported as CONNECT or AUTHENTICATION.
 */
package com.meldeno.blackbox.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.smart.Blackbox;
import com.meldeno.blackbox.smart.ClientScanResult;
import com.meldeno.blackbox.smart.Main;
import com.meldeno.blackbox.smart.R;
import com.meldeno.blackbox.smart.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkManager {

	/**
	 * Security modes passed as the Mode/capabilites int to addWifiConfiguration and
	 * addConfiguration; any value other than WPA gets key management NONE, and only WEP gets a WEP
	 * key.
	 */
	public static final class Capabilites{
		public static final int Open = 0;
		public static final int WEP = 1;
		public static final int WPA = 2;
	}
	
	/**
	 * Four flags that isConnectedClient() sets to true when a hotspot client holds Common.ipAddr1
	 * to ipAddr4; nothing in this class sets them back to false.
	 */
	public class ConnectValidClient {
		private boolean isConnectedClient1 = false;
		private boolean isConnectedClient2 = false;
		private boolean isConnectedClient3 = false;
		private boolean isConnectedClient4 = false;
		
		public void setIsConnectClient1(boolean isConnect) {
			isConnectedClient1 = isConnect;
		}
		public void setIsConnectClient2(boolean isConnect) {
			isConnectedClient2 = isConnect;
		}
		public void setIsConnectClient3(boolean isConnect) {
			isConnectedClient3 = isConnect;
		}
		
		public void setIsConnectClient4(boolean isConnect) {
			isConnectedClient4 = isConnect;
		}
		
		public boolean getIsConnectClient1(){
			return isConnectedClient1;
		}
		public boolean getIsConnectClient2(){
			return isConnectedClient2;
		}
		public boolean getIsConnectClient3(){
			return isConnectedClient3;
		}
		public boolean getIsConnectClient4(){
			return isConnectedClient4;
		}
	}
	
	/**
	 * Ordinal order matters: getWifiApState indexes getEnumConstants() with the platform's
	 * integer, so positions 0 to 4 must line up with the reported states after the offset is
	 * removed.
	 */
	public enum WIFI_AP_STATE {
		WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
	};

	private static final String double_quotation_mark = "\"";

	/**
	 * Set by connectWifiConfiguration(WifiConfiguration) and cleared by the next
	 * CONNECTIVITY_ACTION broadcast.
	 */
	private boolean mReconnect = false;
	
	/**
	 * Together with authentication_fail, tracks an AUTHENTICATING state followed by DISCONNECTED;
	 * the failure flag stays set until connectWifiConfiguration(String) resets both, so until then
	 * every connectivity broadcast is reported to the screens as AUTHENTICATION.
	 */
	private boolean state_authenticating = false;
	private boolean authentication_fail = false;
	
	/**
	 * True only while the last detailed state passed to on_DetailedState was OBTAINING_IPADDR; any
	 * other state, null included, clears it.
	 */
	public boolean state_OBTAINING_IPADDR = false;
	private Context mContext = null;
	
	public Main mMain = null;
	public WifiManager mWifiManager = null;
	/**
	 * Dispatches on the intent action, and every action is first echoed through
	 * Common.setInformationText; the whole body sits in one try so a failure in any screen's
	 * handler is logged instead of escaping onReceive.
	 */
	BroadcastReceiver mBRNetwork = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			try {
				Common.setInformationText(action);

				// Scan results go to the AddDevice screen whenever it exists; the main screen gets
				// them only when there is no AddDevice screen and a main scan is pending, and
				// clearing the flag makes one pending scan yield one delivery.
				if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					List<ScanResult> results = mWifiManager.getScanResults();
					
					if(Main.mAddDevice != null)
						on_AddDeviceScanResults(results);

					if(Main.mAddDevice == null &&
							Main.finishingWifiScanning == true){
						Common.log("Main Scan");
						Main.finishingWifiScanning = false;
						on_MainScanResults(results);
					}
				} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
					// A missing extra yields -200, far below any real reading, so
					// calculateSignalLevel reports the lowest level and the low-signal toast path
					// is taken.
					int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200);
					on_rssi(rssi, true);
				} else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {

				} else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
					// getDetailedStateOf maps the supplicant state onto a DetailedState, so the
					// AUTHENTICATING and DISCONNECTED tracking also sees supplicant transitions,
					// not only connectivity broadcasts.
					SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
					on_SupplicantState(state);
					on_DetailedState(WifiInfo.getDetailedStateOf(state));
				} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

				} else if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)) {

				} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					// The -1 default matches no WIFI_STATE_* constant, so each screen only has its
					// pending TIMEOUT removed and gets neither ON nor OFF.
					int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
					on_WifiState(state);

					if (Main.mBlackbox != null) {									
						// The pending TIMEOUT is removed on every Wi-Fi state change, including
						// ENABLING and DISABLING, which send nothing else.
						Main.mBlackbox.mHandler.removeMessages(Common.WIFI.TIMEOUT);
						if (state == WifiManager.WIFI_STATE_ENABLED) {
							Main.mBlackbox.mHandler.sendEmptyMessage(Common.WIFI.ON);
						} else if (state == WifiManager.WIFI_STATE_DISABLED) {
							Main.mBlackbox.mHandler.sendEmptyMessage(Common.WIFI.OFF);
						}
					}

					if (Main.mSetDevice != null) {
						Main.mSetDevice.mHandler
								.removeMessages(Common.WIFI.TIMEOUT);
						if (state == WifiManager.WIFI_STATE_ENABLED) {
							Main.mSetDevice.mHandler
									.sendEmptyMessage(Common.WIFI.ON);
						} else if (state == WifiManager.WIFI_STATE_DISABLED) {
							Main.mSetDevice.mHandler
									.sendEmptyMessage(Common.WIFI.OFF);
						}
					}
					
					if (Main.mSettings != null) {
						Main.mSettings.mHandler2
								.removeMessages(Common.WIFI.TIMEOUT);
						if (state == WifiManager.WIFI_STATE_ENABLED) {
							Main.mSettings.mHandler2
									.sendEmptyMessage(Common.WIFI.ON);
						} else if (state == WifiManager.WIFI_STATE_DISABLED) {
							Main.mSettings.mHandler2
									.sendEmptyMessage(Common.WIFI.OFF);
						}
					}
				    
				    // If Wi-Fi comes up while a main-screen scan is pending, the scan thread is
				    // stopped and started again so the scan runs on the enabled radio.
				    if(Main.finishingWifiScanning == true){
				    	if(state == WifiManager.WIFI_STATE_ENABLED){
					    	Main.stopScanThread();
					    	Main.wifiScanning();
				    	}						
					}			
					
					
				} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					// on_WifiInfo and on_NetworkInfo both feed on_DetailedState, so the
					// authentication flags are updated before the CONNECT or AUTHENTICATION choice
					// further down.
					WifiInfo info = mWifiManager.getConnectionInfo();
					on_WifiInfo(info);

					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					on_NetworkInfo(mWifi);
					
					if(mMain != null){
						Common.log("getState=" + mWifi.getState().toString());
						// The state is compared by name; DISCONNECTED sends DISCONNECT to the main
						// screen, and Blackbox gets CONNECT only when the Wi-Fi network is
						// CONNECTED.
						if(mWifi.getState().toString().equals(NetworkInfo.State.DISCONNECTED.name())){
							Common.log("Main Disconnect");							
							mMain.mHandler.sendEmptyMessage(Common.WHAT.DISCONNECT);
						}

						if(Main.mBlackbox != null){
							if(mWifi.getState() == NetworkInfo.State.CONNECTED){
								try{
									Common.log_i("Main.mBlackbox != null");
									// The WifiInfo read above travels as msg.obj, so the handler
									// can inspect SSID and address.
									Message msg = Main.mBlackbox.mHandler.obtainMessage(Common.WIFI.CONNECT, info);
									Main.mBlackbox.mHandler.sendMessage(msg);
								}
								catch(Throwable e){
									Common.printStackTrace(e);
								}
							}
						}
					}
					
					// AddDevice, SetDevice and Settings each get CONNECT or AUTHENTICATION on
					// every connectivity broadcast, whether or not Wi-Fi is connected, so their
					// handlers have to check the WifiInfo or state themselves.
					if (Main.mAddDevice != null) {
						Message msg = null;
						if (authentication_fail == false) {
							Common.log("authentication success");
							msg = Main.mAddDevice.mHandler.obtainMessage(Common.WIFI.CONNECT, info);
						} else {
							Common.log("authentication fail");
							msg = Main.mAddDevice.mHandler.obtainMessage(Common.WIFI.AUTHENTICATION, info);
						}
						Main.mAddDevice.mHandler.sendMessage(msg);
					}

					if (Main.mSetDevice != null) {
						Message msg = null;
						if (authentication_fail == false) {
							msg = Main.mSetDevice.mHandler.obtainMessage(Common.WIFI.CONNECT, info);
						} 
						else {
							Common.log_e("authentication fail");
							msg = Main.mSetDevice.mHandler.obtainMessage(Common.WIFI.AUTHENTICATION, info);
						}
						Main.mSetDevice.mHandler.sendMessage(msg);
					}
					
					
					if (Main.mSettings != null) {
						Message msg = null;
						if (authentication_fail == false) {
							msg = Main.mSettings.mHandler2.obtainMessage(Common.WIFI.CONNECT, info);
						} 
						else {
							Common.log_e("authentication fail");
							msg = Main.mSettings.mHandler2.obtainMessage(Common.WIFI.AUTHENTICATION, info);
						}
						Main.mSettings.mHandler2.sendMessage(msg);
					}
					
					if (mReconnect) {
						mReconnect = false;
					}
						
					
				} else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
					// The hotspot broadcast is handled through its literal action string, and the
					// state is read back through getWifiApState rather than from an intent extra.
					String str = getWifiApStateString();
					Common.log(action + ":" + str);

					WIFI_AP_STATE state = getWifiApState();
					
					if (Main.mHome != null) {
						// The Home screen treats FAILED the same as DISABLED and gets OFF for
						// both; ENABLING and DISABLING only clear its pending TIMEOUT.
						Main.mHome.mHandler.removeMessages(Common.WIFI_AP.TIMEOUT);
						if (state == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
							Main.mHome.mHandler.sendEmptyMessage(Common.WIFI_AP.ON);
						} else if (state == WIFI_AP_STATE.WIFI_AP_STATE_DISABLED
								|| state == WIFI_AP_STATE.WIFI_AP_STATE_FAILED) {
							Main.mHome.mHandler.sendEmptyMessage(Common.WIFI_AP.OFF);
						}
					}

					// Blackbox and Settings receive message 10291 only when the AP went down or
					// failed while their own isChangeMode flag is set; otherwise their pending
					// TIMEOUT is simply dropped.
					if (Main.mBlackbox != null) {
						Main.mBlackbox.mHandler.removeMessages(Common.WIFI_AP.TIMEOUT);
						if (state == WIFI_AP_STATE.WIFI_AP_STATE_DISABLED
								|| state == WIFI_AP_STATE.WIFI_AP_STATE_FAILED) {
							if(Blackbox.isChangeMode == true){
								Main.mBlackbox.mHandler.sendEmptyMessage(10291);
							}														
						}
					}

					if (Main.mSettings != null) {
						Main.mSettings.mHandler2
								.removeMessages(Common.WIFI_AP.TIMEOUT);
						if (state == WIFI_AP_STATE.WIFI_AP_STATE_DISABLED
								|| state == WIFI_AP_STATE.WIFI_AP_STATE_FAILED
								) {
							if(Settings.isChangeMode == true){
								Main.mSettings.mHandler2.sendEmptyMessage(10291);
							}							
						}
					}
											
				} 
				else if (action.equals("android.net.conn.TETHER_STATE_CHANGED")) {
					String str = getWifiApStateString();
					Common.log(action + ":" + str);
				} 
				else {
					// Actions with no branch above land here, and throwing sends them to the catch
					// below, which logs the action name with a stack trace.
					throw new Exception("OOPS! out of memory");
				}
			} catch (Throwable e) {
				// The action is read again because the catch block cannot see the local declared
				// inside the try scope ordering; this keeps the logged action matching the intent.
				action = intent.getAction();
				Common.log_e(action);
				Common.printStackTrace(e);
			}
		}
	};

	/**
	 * Latch so the low-signal toast appears once per drop to level 1 or below; a reading of level
	 * 2 or 3 re-arms it.
	 */
	private boolean isShowLowRSSIToast = false;

	/**
	 * SSIDs this class added, in the quoted form stored in WifiConfiguration.SSID, kept without
	 * duplicates; removeAllConfigurations deletes every saved network whose SSID is listed here.
	 */
	private ArrayList<String> arSSIDs = new ArrayList<String>();

	public ConnectValidClient validClinet = new ConnectValidClient();
	
	public boolean isSupportHotspot = true;
	
	public String current_ssid = null;
	public String current_pwd = null;

	/**
	 * Only the first call with a non-null context takes effect; later calls do nothing until
	 * release clears mContext, which keeps the receiver from being registered twice.
	 */
	public void prepare(Main context) {
		try {
			if (mContext == null) {
				if (context != null) {
					mContext = context;
					mMain = context;
					mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					onResumeNetwork(context);
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Order matters here: the receiver is unregistered first, then the added networks are removed
	 * while mWifiManager is still set, and only then are the references cleared. Returns true also
	 * when there was nothing to release, and false only if a step threw.
	 */
	public boolean release() {
		boolean bRet = false;
		try {

			if (mContext != null) {
				onPauseNetwork(mContext);
				removeAllConfigurations();
				mWifiManager = null;
				mMain = null;
				mContext = null;
			}

			bRet = true;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}

	/**
	 * Every action added here needs a matching branch in mBRNetwork; an action registered without
	 * one reaches the throwing else branch and is logged as an error.
	 */
	private void onResumeNetwork(Context context) {

		IntentFilter filter = new IntentFilter();

		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);

		filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		// -- tethering
		filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		filter.addAction("android.net.conn.TETHER_STATE_CHANGED");

		context.registerReceiver(mBRNetwork, filter);
	}

	/**
	 * unregisterReceiver throws if the receiver is not registered; release only calls this when
	 * mContext is set, which happens only after prepare has registered it.
	 */
	private void onPauseNetwork(Context context) {
		context.unregisterReceiver(mBRNetwork);
	}

	private void on_AddDeviceScanResults(List<ScanResult> results) {
		try {
			Message msg = Main.mAddDevice.mHandler.obtainMessage(Common.WIFI.SCANRESULT, results);
			Main.mAddDevice.mHandler.sendMessage(msg);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private static int strength = 0;
	
	/**
	 * Converts rssi to a level from 0 to 3, stores it in strength and sends it to the player as
	 * message 1000 with the level in arg1. Only RSSI_CHANGED broadcasts pass bToast true;
	 * on_WifiInfo passes false, so connectivity changes update the player without touching the
	 * toast latch.
	 */
	private void on_rssi(int rssi, boolean bToast) {
		try {

			int level = WifiManager.calculateSignalLevel(rssi, 4); // 0 ~ 3
			strength = level;

			if (Main.mPlayer != null && Main.mPlayer.mHandler != null) {
				Message msg = Main.mPlayer.mHandler.obtainMessage(1000, level, 0);
				Main.mPlayer.mHandler.sendMessage(msg);
			}

			if (bToast) {
				if (level <= 1) {
					if (mMain != null) {
						if (isShowLowRSSIToast == false) {
							// The toast needs mContext, so it is shown only while prepare has set
							// mMain and mContext.
							String strToast = mContext.getResources().getString(R.string.isShowLowRSSIToast);
							Common.toast(strToast);
							isShowLowRSSIToast = true;
						}
					}
				} else if (isShowLowRSSIToast) {
					isShowLowRSSIToast = false;
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private void on_SupplicantState(SupplicantState state) {
		try {
			// A null state is logged as an empty string.
			String str = (state != null ? state.name() : "");
			Common.log_v(str);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Reached from supplicant, WifiInfo and NetworkInfo events, so the same transition can arrive
	 * more than once; a null state leaves the authentication flags unchanged and clears
	 * state_OBTAINING_IPADDR.
	 */
	private void on_DetailedState(NetworkInfo.DetailedState state) {
		try {
			String str = (state != null ? state.name() : "");
			Common.log_v(str);
			if (state == NetworkInfo.DetailedState.AUTHENTICATING) {
				state_authenticating = true;
			}
			// state_authenticating stays true through the states after AUTHENTICATING until a
			// DISCONNECTED arrives. For example, AUTHENTICATING followed by DISCONNECTED sets
			// authentication_fail, while AUTHENTICATING followed by CONNECTED leaves the failure
			// flag false but still armed for the next DISCONNECTED.
			if (state_authenticating && state ==  NetworkInfo.DetailedState.DISCONNECTED) {
				authentication_fail = true;
				state_authenticating = false;
				Common.log("TEST ---------------- authentication_fail=" + authentication_fail);
			}
			
			if(state == NetworkInfo.DetailedState.OBTAINING_IPADDR){
				state_OBTAINING_IPADDR = true;
				Common.log("state_OBTAINING_IPADDR=" + state_OBTAINING_IPADDR);
			}
			else{
				if(state_OBTAINING_IPADDR){
					state_OBTAINING_IPADDR = false;
				}
			}
			
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Returns null for values outside the five platform constants, such as the -1 default from the
	 * receiver, and that null is what gets logged.
	 */
	private String getWifiStateString(int state) {
		try {
			switch (state) {
			case WifiManager.WIFI_STATE_DISABLING:
				return "WIFI_STATE_DISABLING";
			case WifiManager.WIFI_STATE_DISABLED:
				return "WIFI_STATE_DISABLED";
			case WifiManager.WIFI_STATE_ENABLING:
				return "WIFI_STATE_ENABLING";
			case WifiManager.WIFI_STATE_ENABLED:
				return "WIFI_STATE_ENABLED";
			case WifiManager.WIFI_STATE_UNKNOWN:
				return "WIFI_STATE_UNKNOWN";
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return null;
	}

	private void on_WifiState(int state) {
		try {
			String str = getWifiStateString(state);
			Common.log_v(str);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private void on_isAvailable(boolean isAvailable) {

	}

	private void on_isConnected(boolean isConnected) {

	}

	private void on_isConnectedOrConnecting(boolean isConnectedOrConnecting) {

	}

	private void on_isFailover(boolean isFailover) {

	}

	private void on_isRoaming(boolean isRoaming) {

	}

	/**
	 * A null info still calls every hook: on_DetailedState gets null and the boolean hooks all get
	 * false.
	 */
	private void on_NetworkInfo(NetworkInfo info) {
		try {
			String str = "" + info;
			Common.log_v(str);
			{
				NetworkInfo.DetailedState detailedState = null;
				{
					boolean isAvailable = false;
					boolean isConnected = false;
					boolean isConnectedOrConnecting = false;
					boolean isFailover = false;
					boolean isRoaming = false;
					if (info != null) {
						detailedState = info.getDetailedState();
						isAvailable = info.isAvailable();
						isConnected = info.isConnected();
						isConnectedOrConnecting = info.isConnectedOrConnecting();
						isFailover = info.isFailover();
						isRoaming = info.isRoaming();

						{
							String extraInfo = info.getExtraInfo();
							String reason = info.getReason();
							String name = info.getState().name();
							String subtypeName = info.getSubtypeName();
							String typeName = info.getTypeName();
						}
					}
					on_DetailedState(detailedState);
					on_isAvailable(isAvailable);
					on_isConnected(isConnected);
					on_isConnectedOrConnecting(isConnectedOrConnecting);
					on_isFailover(isFailover);
					on_isRoaming(isRoaming);
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * When info is null, the defaults DISCONNECTED, INVALID and -200 are passed on, so a missing
	 * connection counts as a disconnect for the authentication tracking and as the lowest signal
	 * level for the player.
	 */
	private void on_WifiInfo(WifiInfo info) {
		try {
			String str = "" + info;
			Common.log_i(str);
			{
				NetworkInfo.DetailedState detailedState = NetworkInfo.DetailedState.DISCONNECTED;
				SupplicantState supplicantState = SupplicantState.INVALID;
				int rssi = -200;
				if (info != null) {
					String BSSID = info.getBSSID();
					boolean hiddenSSID = info.getHiddenSSID();
					int ipAddress = info.getIpAddress();
					String ipAddr = Formatter
							.formatIpAddress(ipAddress);
					int linkSpeed = info.getLinkSpeed();
					String macAddress = info.getMacAddress();
					int networkId = info.getNetworkId();
					rssi = info.getRssi();
					String SSID = info.getSSID();
					supplicantState = info.getSupplicantState();
					detailedState = WifiInfo
							.getDetailedStateOf(supplicantState);
				}
				on_SupplicantState(supplicantState);
				on_DetailedState(detailedState);
				on_rssi(rssi, false);
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}
	
	/**
	 * Turning Wi-Fi off first deletes the networks this class added. If the radio is already in
	 * the requested state, nothing is toggled and no WIFI_STATE_CHANGED broadcast follows: a null
	 * connection info triggers reassociate, otherwise the info is replayed through on_WifiInfo and
	 * true is returned. Only a real toggle returns the platform's result.
	 */
	public boolean setWifiEnabled(boolean enabled) {
        boolean ret = false;
        boolean toggled = false;
        try {
        	Common.log_e("" + enabled);
	        if (!enabled) {
	            // Clear all wifi configurations and associated networks
	        	removeAllConfigurations();
	        }
	        boolean wifienabled = mWifiManager.isWifiEnabled();
	        if (((enabled) && (wifienabled)) || ((!enabled) && (!wifienabled))) {
	        	WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
	            if (wifiinfo == null) {
	        		ret = mWifiManager.reassociate();
	        	}
	            else {
	            	Common.log("setWifiApEnabled ------------------------------- TEST ");
	            	on_WifiInfo(wifiinfo);
	            	ret = true;
	            }
	        } else {
	            toggled = mWifiManager.setWifiEnabled(enabled);
	            String str = "ret="+toggled;
	            Common.log(str);
	        	ret = toggled;
	        }
        } catch (Throwable ex) {
        	Common.printStackTrace(ex);
        }
        return ret;
    }

	private void log_WifiConfigurations() {
		try {
			Common.log("");
			List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
			Iterator<WifiConfiguration> iterator = list.iterator();
			while (iterator.hasNext()) {
				WifiConfiguration wifiConfiguration = iterator.next();
				log_WifiConfiguration(wifiConfiguration);
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	public void debug_WifiConfiguration(WifiConfiguration info) {
		try {
			log_WifiConfiguration(info);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Keys and passphrases are logged only as "****" or null. The fixed indexes 0 to 3 follow the
	 * four-slot wepKeys array of WifiConfiguration.
	 */
	private void log_WifiConfiguration(WifiConfiguration info) {
		try {
			Common.log("----------------------------------");
			{
				String temp = null;

				temp = info.BSSID;
				Common.log("BSSID=" + temp);

				temp = info.SSID;
				Common.log("SSID=" + temp);

				{
					boolean _temp = info.hiddenSSID;
					Common.log("hiddenSSID=" + _temp);
				}

				{
					int _temp = info.networkId;
					Common.log("networkId=" + _temp);
				}

				temp = info.preSharedKey;
				Common.log("preSharedKey=" + (temp != null ? "****" : null));

				{
					int _temp = info.priority;
					Common.log("priority=" + _temp);
				}

				{
					int _temp = info.status;
					String strTemp = null;
					switch (_temp) {
					case WifiConfiguration.Status.CURRENT:
						strTemp = "CURRENT";
						break;
					case WifiConfiguration.Status.DISABLED:
						strTemp = "DISABLED";
						break;
					case WifiConfiguration.Status.ENABLED:
						strTemp = "ENABLED";
						break;
					default:
						strTemp = null;
						break;
					}
					Common.log("status=" + strTemp);
				}

				{
					int _temp = info.wepTxKeyIndex;
					Common.log("wepTxKeyIndex=" + _temp);
				}

				{
					String[] _temps = info.wepKeys;
					{
						String _temp = _temps[0];
						Common.log("wepKeys[0]=" + (_temp != null ? "****" : null));
					}
					{
						String _temp = _temps[1];
						Common.log("wepKeys[1]=" + (_temp != null ? "****" : null));
					}
					{
						String _temp = _temps[2];
						Common.log("wepKeys[2]=" + (_temp != null ? "****" : null));
					}
					{
						String _temp = _temps[3];
						Common.log("wepKeys[3]=" + (_temp != null ? "****" : null));
					}
				}

				{
					{
						boolean __temp = info.allowedAuthAlgorithms
								.get(WifiConfiguration.AuthAlgorithm.LEAP);
						Common.log("allowedAuthAlgorithms.get(AuthAlgorithm.LEAP="
								+ __temp);
					}
					{
						boolean __temp = info.allowedAuthAlgorithms
								.get(WifiConfiguration.AuthAlgorithm.OPEN);
						Common.log("allowedAuthAlgorithms.get(AuthAlgorithm.OPEN="
								+ __temp);
					}
					{
						boolean __temp = info.allowedAuthAlgorithms
								.get(WifiConfiguration.AuthAlgorithm.SHARED);
						Common.log("allowedAuthAlgorithms.get(AuthAlgorithm.SHARED="
								+ __temp);
					}
				}

				{
					{
						boolean __temp = info.allowedGroupCiphers
								.get(WifiConfiguration.GroupCipher.CCMP);
						Common.log("allowedGroupCiphers.get(GroupCipher.CCMP="
								+ __temp);
					}
					{
						boolean __temp = info.allowedGroupCiphers
								.get(WifiConfiguration.GroupCipher.TKIP);
						Common.log("allowedGroupCiphers.get(GroupCipher.TKIP="
								+ __temp);
					}
					{
						boolean __temp = info.allowedGroupCiphers
								.get(WifiConfiguration.GroupCipher.WEP104);
						Common.log("allowedGroupCiphers.get(GroupCipher.WEP104="
								+ __temp);
					}
					{
						boolean __temp = info.allowedGroupCiphers
								.get(WifiConfiguration.GroupCipher.WEP40);
						Common.log("allowedGroupCiphers.get(GroupCipher.WEP40="
								+ __temp);
					}
				}

				{
					{
						boolean __temp = info.allowedKeyManagement
								.get(WifiConfiguration.KeyMgmt.IEEE8021X);
						Common.log("allowedKeyManagement.get(KeyMgmt.IEEE8021X="
								+ __temp);
					}
					{
						boolean __temp = info.allowedKeyManagement
								.get(WifiConfiguration.KeyMgmt.NONE);
						Common.log("allowedKeyManagement.get(KeyMgmt.NONE="
								+ __temp);
					}
					{
						boolean __temp = info.allowedKeyManagement
								.get(WifiConfiguration.KeyMgmt.WPA_EAP);
						Common.log("allowedKeyManagement.get(KeyMgmt.WPA_EAP="
								+ __temp);
					}
					{
						boolean __temp = info.allowedKeyManagement
								.get(WifiConfiguration.KeyMgmt.WPA_PSK);
						Common.log("allowedKeyManagement.get(KeyMgmt.WPA_PSK="
								+ __temp);
					}
				}

				{
					{
						boolean __temp = info.allowedPairwiseCiphers
								.get(WifiConfiguration.PairwiseCipher.CCMP);
						Common.log("allowedPairwiseCiphers.get(PairwiseCipher.CCMP="
								+ __temp);
					}
					{
						boolean __temp = info.allowedPairwiseCiphers
								.get(WifiConfiguration.PairwiseCipher.NONE);
						Common.log("allowedPairwiseCiphers.get(PairwiseCipher.NONE="
								+ __temp);
					}
					{
						boolean __temp = info.allowedPairwiseCiphers
								.get(WifiConfiguration.PairwiseCipher.TKIP);
						Common.log("allowedPairwiseCiphers.get(PairwiseCipher.TKIP="
								+ __temp);
					}
				}

				{
					{
						boolean __temp = info.allowedProtocols
								.get(WifiConfiguration.Protocol.RSN);
						Common.log("allowedProtocols.get(Protocol.RSN="
								+ __temp);
					}
					{
						boolean __temp = info.allowedProtocols
								.get(WifiConfiguration.Protocol.WPA);
						Common.log("allowedProtocols.get(Protocol.WPA="
								+ __temp);
					}
				}
			}
			Common.log("----------------------------------");
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * The SSID is recorded in arSSIDs before the add, even if the add then fails. A known
	 * networkId is tried with updateNetwork, and a -1 result from that falls back to addNetwork.
	 * The network is enabled without disabling others, and the return value is enableNetwork's
	 * result, or false when both paths give -1.
	 */
	private boolean addWifiConfiguration(WifiConfiguration info) {
		boolean bRet = false;
		try {

			{
				String SSID = info.SSID;
				addArrayList(SSID);
			}

			int netId = -1;
			{
				int _netId = info.networkId;
				if (_netId != -1) {
					netId = mWifiManager.updateNetwork(info);
					Common.log_v("updateNetwork netId=" + netId);
				}
			}

			{
				if (netId == -1) {
					netId = mWifiManager.addNetwork(info);
					Common.log_v("addNetwork netId=" + netId);
				}
			}

			if (netId == -1) {
				Common.log_w("failed!!!!");
			} else {
				bRet = mWifiManager.enableNetwork(netId, false);
				Common.log_v("enableNetwork ret=" + bRet);
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}

	/**
	 * The SSID is dropped from arSSIDs even when removeNetwork returns false, so release will no
	 * longer try to delete that network.
	 */
	private boolean removeConfiguration(WifiConfiguration WifiConf) {
		try {

			if (WifiConf != null) {
				Common.log_e(WifiConf.SSID);
				int netId = WifiConf.networkId;
				boolean bRet = mWifiManager.removeNetwork(netId);
				Common.log_i("removeNetwork(" + WifiConf.SSID + ","
						+ WifiConf.networkId + ") ret=" + bRet);
				removeArrayList(WifiConf.SSID);
				return bRet;
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

		return false;
	}

	/**
	 * disableOthers true makes the platform try this network alone; a null config, such as a
	 * failed SSID lookup, returns false without touching Wi-Fi.
	 */
	public boolean connectWifiConfiguration(WifiConfiguration config) {
		boolean bRet = false;
		try {
			if (config != null) {
				mWifiManager.pingSupplicant();
				mReconnect = true;
				boolean disableOthers = true;
				bRet = mWifiManager.enableNetwork(config.networkId,
						disableOthers);
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}

	public boolean connectWifiConfiguration(String SSID) {
		boolean bRet = false;
		try {

			Common.log_e(SSID);
			// Resetting both flags before each attempt keeps an earlier failure from turning this
			// attempt's connectivity broadcasts into AUTHENTICATION.
			authentication_fail = false;
			state_authenticating = false;
			
			WifiConfiguration config = getWifiConfiguration(SSID, false);
			bRet = connectWifiConfiguration(config);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}

	/**
	 * Looks up the SSID with duplicate removal, so at most one stored entry remains to update;
	 * otherwise it builds a new configuration, fills the security fields for Mode and saves it
	 * through addWifiConfiguration(WifiConfiguration).
	 */
	protected boolean addWifiConfiguration(String SSID, String Password,
			int Mode) {
		boolean bRet = false;
		try {

			Common.log_e(SSID + ", " + (Password != null ? "****" : null) + ", " + (Mode == Capabilites.WPA ? "WPA" : "WEP"));

			boolean bExist = true;
			WifiConfiguration info = getWifiConfiguration(SSID, true);
			if (info == null) {
				bExist = false;
				info = new WifiConfiguration();
			}

			// An existing entry keeps its SSID, networkId, priority and status, and only the
			// security fields below are rewritten. The key management is cleared first, but the
			// other BitSets are only ever set, so their bits from an earlier mode stay set; only
			// Open clears allowedAuthAlgorithms.
			if (bExist == false) {
				info.BSSID = null;
				info.SSID = getValidSSIDString(SSID);
				info.networkId = -1;
				// Priority 40 and status DISABLED are set only on new entries; existing ones keep
				// their values.
				info.priority = 40;
				info.status = WifiConfiguration.Status.DISABLED;
			}
			info.hiddenSSID = false;
			// The WPA passphrase is wrapped in double quotes, the platform's form for an ASCII
			// passphrase; the WEP key below is stored exactly as given, so its quoting is left to
			// the caller.
			info.preSharedKey = (Mode == Capabilites.WPA ? ("\"" + Password + "\"")
					: null);
			info.wepTxKeyIndex = 0;
			info.wepKeys[0] = (Mode == Capabilites.WEP ? Password : null);
			info.wepKeys[1] = (null);
			info.wepKeys[2] = (null);
			info.wepKeys[3] = (null);
			if (Mode == Capabilites.WEP)
				info.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
			if (Mode == Capabilites.WEP)
				info.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.SHARED);
			if (Mode == Capabilites.Open)
				info.allowedAuthAlgorithms.clear();
			if (Mode == Capabilites.WPA) {
				info.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.CCMP);
				info.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.TKIP);
			}
			// The WEP104 and WEP40 group ciphers are set in every mode, WPA included.
			info.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			info.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			// Key management is rebuilt from empty: WPA ends with WPA_PSK only, while WEP and Open
			// end with NONE only.
			info.allowedKeyManagement.clear();
			if (Mode != Capabilites.WPA)
				info.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			if (Mode == Capabilites.WPA)
				info.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			if (Mode == Capabilites.WPA)
				info.allowedPairwiseCiphers
						.set(WifiConfiguration.PairwiseCipher.CCMP);
			if (Mode == Capabilites.WPA)
				info.allowedPairwiseCiphers
						.set(WifiConfiguration.PairwiseCipher.TKIP);
			if (Mode == Capabilites.WPA)
				info.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			if (Mode == Capabilites.WPA)
				info.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			bRet = addWifiConfiguration(info);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}

	/**
	 * Re-enables every saved network without disabling the others.
	 */
	private void enableAllWifiConfigurations() {
		try {
			List<WifiConfiguration> localList = mWifiManager.getConfiguredNetworks();
			for (WifiConfiguration wifiConf : localList) {
				if (wifiConf != null) {
					mWifiManager.enableNetwork(wifiConf.networkId, false);
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Finds the stored configuration for the SSID; with isRemoveEx, duplicates
	 * beyond the first match are removed.
	 */
	public WifiConfiguration getWifiConfiguration(String SSID, boolean isRemoveEx) {
		WifiConfiguration wifiConfig = null;
		try {
			// The lookup key is normalised with getValidSSIDString, so MyCam and the quoted
			// "MyCam" find the same stored entry.
			String ssid = getValidSSIDString(SSID);
			List<WifiConfiguration> localList = mWifiManager
					.getConfiguredNetworks();
			for (WifiConfiguration conf : localList) {
				if (conf != null) {
					if (conf.SSID != null) {
						if (conf.SSID.equals(ssid)) {
							// With isRemoveEx the loop keeps going after the first match and
							// removes each later one; without it the first match is returned at
							// once. An exception during the walk is logged, and whatever match was
							// found so far is returned.
							if (isRemoveEx) {
								if (wifiConfig == null) {
									wifiConfig = conf;
								} else {
									removeConfiguration(conf);
								}
							} else {
								return conf;
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return wifiConfig;
	}

	/**
	 * Removes every saved network whose SSID equals the quoted form and counts only the removals
	 * the platform confirmed, so two duplicates that both go away give 2.
	 */
	public int removeWifiConfiguration(String SSID) {
		int count = 0;
		try {
			String ssid = getValidSSIDString(SSID);
			List<WifiConfiguration> localList = mWifiManager
					.getConfiguredNetworks();
			for (WifiConfiguration conf : localList) {
				if (conf != null) {
					if (conf.SSID != null) {
						if (conf.SSID.equals(ssid)) {
							if (removeConfiguration(conf)) {
								count++;
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		Common.log("" + count);
		return count;
	}

	/**
	 * Public entry for saving a network; the boolean result of the add is not passed on to the
	 * caller.
	 */
	public void addConfiguration(String ssid, String password, int capabilites) {
		try {
			Common.log(ssid + ", " + (password != null ? "****" : null) + ", "
					+ (capabilites == Capabilites.WPA ? "WPA" : "WEP"));
			addWifiConfiguration(ssid, password, capabilites);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Only requests a scan; the results arrive later as SCAN_RESULTS_AVAILABLE_ACTION in
	 * mBRNetwork, which routes them to AddDevice or the main screen.
	 */
	public void startScan(boolean isFore) {
		try {
			mWifiManager.startScan();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Substring match against the reported SSID, which may carry surrounding quotes, so the name
	 * "Cam" matches "\"MyCam\""; false whenever Wi-Fi is off.
	 */
	public boolean isConnected(String name) {
		boolean bRet = false;

		try {
			boolean bWifiEnabled = mWifiManager.isWifiEnabled();
			if (bWifiEnabled) {
				WifiInfo info = mWifiManager.getConnectionInfo();
				if (info != null) {
					if (info.getSSID() != null) {
						if (info.getSSID().contains(name)) {
							bRet = true;
						}
					}
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}

	/**
	 * Null when Wi-Fi is off or the lookup throws; otherwise the SSID exactly as the platform
	 * reports it, quotes included.
	 */
	public String getConnectedSSID() {
		String strRet = null;

		try {
			boolean bWifiEnabled = mWifiManager.isWifiEnabled();
			if (bWifiEnabled) {
				WifiInfo info = mWifiManager.getConnectionInfo();
				strRet = info.getSSID();
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return strRet;
	}

	/**
	 * Returns false and adds nothing when an equal SSID is already listed, which keeps arSSIDs
	 * free of duplicates.
	 */
	private boolean addArrayList(String SSID) {
		boolean bRet = false;

		try {

			Common.log_e(SSID);

			Iterator<String> it = arSSIDs.iterator();
			while (it.hasNext()) {
				String str = it.next();
				if (str.equals(SSID)) {
					return bRet;
				}
			}
			bRet = arSSIDs.add(SSID);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

		return bRet;
	}

	/**
	 * Because addArrayList keeps entries unique, removing the first equal entry clears the SSID
	 * completely.
	 */
	private boolean removeArrayList(String SSID) {
		boolean bRet = false;

		try {
			Common.log_e(SSID);
			Iterator<String> it = arSSIDs.iterator();
			while (it.hasNext()) {
				String str = it.next();
				if (str.equals(SSID)) {
					bRet = arSSIDs.remove(SSID);
					return bRet;
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

		return bRet;
	}

	/**
	 * Walks a copy because each removeWifiConfiguration call reaches removeArrayList, which
	 * deletes from arSSIDs; walking the live list would throw ConcurrentModificationException. The
	 * result is false in every case.
	 */
	private boolean removeAllConfigurations() {
		try {
			Common.log_e("");
			ArrayList<String> list = (ArrayList<String>) arSSIDs.clone();
			Iterator<String> it2 = list.iterator();
			while (it2.hasNext()) {
				String str = it2.next();
				removeWifiConfiguration(str);
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return false;
	}

	/**
	 * Adds quotes only when the string has no double quote anywhere: MyCam becomes "MyCam", an
	 * already quoted name stays the same, and a name with a quote inside is also left unchanged. A
	 * null SSID throws inside the try and comes back as null.
	 */
	private String getValidSSIDString(String SSID) {
		try {
			int quoteIndex = SSID.indexOf("\"");
			if (quoteIndex < 0) {
				SSID = "\"" + SSID + "\"";
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return SSID;
	}

	/**
	 * A plain toggle of the station radio, with none of the configuration removal or state checks
	 * done by setWifiEnabled.
	 */
	public boolean setWifiEnabledAPMode(boolean enabled) {
		boolean bRet;
		try {
			bRet = mWifiManager.setWifiEnabled(enabled);
		} catch (Throwable e) {
			Common.printStackTrace(e);
			bRet = false;
		}
		return bRet;
	}
	
	public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
		boolean bRet;
		try {
			// Enabling the hotspot first switches station Wi-Fi off; disabling the hotspot leaves
			// station Wi-Fi as it is.
			if (enabled) { // disable WiFi in any case
				mWifiManager.setWifiEnabled(false);
			}

			// The AP call is looked up by reflection at run time; if the method is absent or
			// refuses, the exception is logged and false returned.
			Method method = mWifiManager.getClass().getMethod(
					"setWifiApEnabled", WifiConfiguration.class, boolean.class);
			bRet = (Boolean) method.invoke(mWifiManager, wifiConfig, enabled);
		} catch (Throwable e) {
			Log.e(this.getClass().toString(), "", e);
			Common.printStackTrace(e);
			bRet = false;
		}
		return bRet;
	}

	public WIFI_AP_STATE getWifiApState() {
		WIFI_AP_STATE state = WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
		try {
			Method method;
			method = mWifiManager.getClass().getMethod("getWifiApState");
			int apState = (Integer) method.invoke(mWifiManager);
			Common.log("!!!!!!!!!!!!!!!!" + apState);
			// Map states reported with an offset of 10 onto the enum
			if (apState >= 10) {
				apState = apState - 10;
			}
			// An index past the last constant throws here and is caught, so the state falls back
			// to WIFI_AP_STATE_FAILED.
			state = WIFI_AP_STATE.class.getEnumConstants()[apState];
		} catch (Throwable e) {
			Log.e(this.getClass().toString(), "", e);
			Common.printStackTrace(e);
			state = WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
		}
		return state;
	}

	public boolean isWifiApEnabled() {
		return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
	}

	/**
	 * Returns null whenever the reflective call fails; getHotspotSsid and getHotspotPwd then rely
	 * on their own catch blocks.
	 */
	public WifiConfiguration getWifiApConfiguration() {
		try {
			Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
			return (WifiConfiguration) method.invoke(mWifiManager);
		} catch (Throwable e) {
			Log.e(this.getClass().toString(), "", e);
			Common.printStackTrace(e);
			return null;
		}
	}

	/**
	 * Writes the stored hotspot configuration through reflection; false when the method is absent
	 * or the call fails.
	 */
	public boolean setWifiApConfiguration(WifiConfiguration wifiConfig) {
		boolean bRet = false;
		try {
			Method method = mWifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
			bRet = (Boolean)method.invoke(mWifiManager, wifiConfig);
		} catch (Throwable e) {
			Log.e(this.getClass().toString(), "", e);
			Common.printStackTrace(e);
		}
		return bRet;
	}

	/**
	 * This overload calls setWifiApEnabled, not setWifiApConfiguration, so it passes the
	 * configuration while switching the hotspot on or off according to isSet.
	 */
	public boolean setWifiApConfiguration(WifiConfiguration wifiConfig, boolean isSet) {
		boolean bRet = false;
		try {
			Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			bRet = (Boolean)method.invoke(mWifiManager, wifiConfig, isSet);
		} catch (Throwable e) {
			Log.e(this.getClass().toString(), "", e);
			Common.printStackTrace(e);
		}
		return bRet;
	}

	public ArrayList<ClientScanResult> getClientList(boolean onlyReachables) {
		// Uses a reachability timeout of 300 ms for each ARP entry.
		return getClientList(onlyReachables, 300);
	}

	/**
	 * Reads the kernel ARP table and keeps entries whose fourth column looks like a MAC,
	 * optionally only those that answer isReachable. Each matching entry costs one reachability
	 * probe, so the run time grows with the number of entries. On failure, the entries gathered so
	 * far are returned.
	 */
	public ArrayList<ClientScanResult> getClientList(boolean onlyReachables, int reachableTimeout) {
		BufferedReader br = null;
		ArrayList<ClientScanResult> result = null;
		try {

			result = new ArrayList<ClientScanResult>();

			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while ((line = br.readLine()) != null) {
				Common.log("line = " + line);
				// Splitting on runs of spaces turns the header "IP address HW type Flags HW
				// address Mask Device" into fields where index 3 is "type", which fails the MAC
				// pattern, so the header is skipped; data rows give IP at 0, MAC at 3 and device
				// at 5.
				String[] splitted = line.split(" +");
				if ((splitted != null) && (splitted.length >= 6)) {
					// Basic sanity check

					// Bruteforce MAC checking

					String mac = splitted[3];

					// The pattern only checks shape, so an all-zero MAC of an incomplete entry
					// also passes and is then probed like any other.
					if (mac.matches("..:..:..:..:..:..")) {
						boolean isReachable = InetAddress.getByName(splitted[0]).isReachable(reachableTimeout);
						Common.log("isReachable = " + isReachable);
						if (!onlyReachables || isReachable) {							
							result.add(new ClientScanResult(splitted[0],
									splitted[3], splitted[5], isReachable));
						}
					}
				}
			}
			Common.log("client count = " + result.size());
		} catch (Throwable e) {
			Log.e(this.getClass().toString(), e.getMessage());
			Common.printStackTrace(e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				Log.e(this.getClass().toString(), e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Turns getWifiApState into its constant name; when the state cannot be read, that already
	 * shows up as FAILED.
	 */
	public String getWifiApStateString() {
		String strRet = null;

		try {
			WIFI_AP_STATE newState = this.getWifiApState();

			if (newState == WIFI_AP_STATE.WIFI_AP_STATE_DISABLING) {
				strRet = "WIFI_AP_STATE_DISABLING";
			} else if (newState == WIFI_AP_STATE.WIFI_AP_STATE_DISABLED) {
				strRet = "WIFI_AP_STATE_DISABLED";
			} else if (newState == WIFI_AP_STATE.WIFI_AP_STATE_ENABLING) {
				strRet = "WIFI_AP_STATE_ENABLING";
			} else if (newState == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
				strRet = "WIFI_AP_STATE_ENABLED";
			} else if (newState == WIFI_AP_STATE.WIFI_AP_STATE_FAILED) {
				strRet = "WIFI_AP_STATE_FAILED";
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

		return strRet;
	}

	/**
	 * Returns false when the hotspot is off. Otherwise it checks every ARP entry, reachable or
	 * not, against the four known addresses and sets the matching flag; flags are only ever set to
	 * true here.
	 */
	public boolean isConnectedClient () {
		boolean bRet = false; 
		try {
			if (this.isWifiApEnabled()) {
				ArrayList<ClientScanResult> clients = getClientList(false);
		        for (ClientScanResult clientScanResult : clients) {
		    		if (clientScanResult.getIpAddr().equals(Common.ipAddr1)) {
		    			bRet = true;
		    			validClinet.setIsConnectClient1(bRet);
		    		}
		    		else if (clientScanResult.getIpAddr().equals(Common.ipAddr2)) {
		    			bRet = true;
		    			validClinet.setIsConnectClient2(bRet);
		    		}
		    		else if (clientScanResult.getIpAddr().equals(Common.ipAddr3)) {
		    			bRet = true;
		    			validClinet.setIsConnectClient3(bRet);
		    		}
		    		else if (clientScanResult.getIpAddr().equals(Common.ipAddr4)) {
		    			bRet = true;
		    			validClinet.setIsConnectClient4(bRet);
		    		}
		    		
				}		
			}
		} catch (Throwable e) {	
			Common.printStackTrace(e);			
		}			
			
		return bRet;
	}
	
	
	/**
	 * Same check for one address, stopping at the first match; stale ARP entries count as
	 * connected because reachability is not required.
	 */
	public boolean isConnectedClient (String ip) {
		boolean bRet = false; 
		try {
			if (this.isWifiApEnabled()) {
				ArrayList<ClientScanResult> clients = getClientList(false);
		        for (ClientScanResult clientScanResult : clients) {
		    		if (clientScanResult.getIpAddr().equals(ip)) {
		    			bRet = true;		    			
		    			break;
		    		}	    		
		    		
				}		
			}
		} catch (Throwable e) {	
			Common.printStackTrace(e);			
		}				
		return bRet;
	}
	
	/**
	 * Null when the AP configuration cannot be read, because the null config throws inside the
	 * try.
	 */
	public String getHotspotSsid() {
		String strRet = null;
		try {
			WifiConfiguration wifiConfig = getWifiApConfiguration();
			strRet = wifiConfig.SSID;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return strRet;
	}

	public String getHotspotPwd() {
		String strRet = null;
		try {
			WifiConfiguration wifiConfig = getWifiApConfiguration();		
			strRet = wifiConfig.preSharedKey;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return strRet;
	}
	
	/**
	 * True only when both the SSID and the password equal the fixed defaults; a null from either
	 * getter throws inside the try and gives false.
	 */
	public boolean isSetDefaultHotspot() {
		try {
			if (getHotspotSsid().equals("ITB100SPW") && 
					getHotspotPwd().equals(Common.defaultHotspotPwd))
				return true;		
		} catch (Throwable e) {
			Common.printStackTrace(e);			
		}	
		return false;
	}
	
	/**
	 * Probes whether the hotspot settings can be written by writing the current configuration
	 * back. If that fails, it tries the setWifiApEnabled route with false, which also switches the
	 * hotspot off; a null configuration gives false.
	 */
	public boolean isSupportHotspotModify() {
		boolean bRet = false;
		try {
			boolean isSet = false;
			WifiConfiguration config = getWifiApConfiguration();
			if (config == null) {
				bRet = false;
			}
			else {
				bRet = setWifiApConfiguration(config);
				Common.log("res = "+ bRet);				
				if (bRet == false) {
					bRet = setWifiApConfiguration(config, isSet);
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}			
		return bRet;
	}
	
	
	/**
	 * Resolves the address, runs one ping and blocks in waitFor until it ends; reachability comes
	 * from ping's exit code rather than from InetAddress.isReachable.
	 */
	public boolean resultForPingToClient(String address) {
		boolean isReachable = false;
		try {
			InetAddress inetAddrFromIPAddr = InetAddress.getByName(address);
			
			Runtime runtime = Runtime.getRuntime();            
            Process proc = runtime.exec("ping -c 1 " + inetAddrFromIPAddr.getHostAddress());
            
            int mExitValue = proc.waitFor();
            proc.destroy();
            // Exit code 0 means a reply came back; any other code, or an exception while resolving
            // or running the ping, leaves the result false.
            isReachable = !(mExitValue != 0);
			
			// The logged value is the raw exit code, not the boolean result.
			Common.log("address = " + address + ", isReachable = " + mExitValue);
			
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return isReachable;
	}

	
	/**
	 * Called only from the scan branch of mBRNetwork when no AddDevice screen is open; a null
	 * Main.mMain throws here and is logged.
	 */
	private void on_MainScanResults(List<ScanResult> results) {
		try {
			Message msg = Main.mMain.mHandler.obtainMessage(Common.WIFI.WIFI_SCAN_RESULT, results);
			Main.mMain.mHandler.sendMessage(msg);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Returns 0 when the key management is NONE or IEEE8021X. Otherwise it returns 1 only when the
	 * SSID and preSharedKey equal the fixed defaults. Any other case gives -1, including a null
	 * field or a failed read: for example, a WPA_PSK configuration with a different SSID returns
	 * -1.
	 */
	public int isSuccesDefaultHotpsotSetting (WifiConfiguration wc) {
		int res = -1;
		try {
			String ssid = wc.SSID;
			String pwd = wc.preSharedKey;
			
			boolean isOpen = wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
			boolean isWPA = wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK);
			boolean isWEP = wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X);
						
			if (isOpen ||  isWEP) {
				res = 0;
			}
			else {
				if (ssid != null && pwd != null) {
					if (ssid.equals("ITB100SPW") && 
							pwd.equals(Common.defaultHotspotPwd)) {
						res = 1;
					}
					else {
						res = -1;
					}
				}
				else {
					res = -1;
				}
			}
			
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}	
		return res;
	} 
	
}
