/*
 * Lets the user change a paired device's Wi-Fi password, or its login id and password, from the
 * settings screen. The flow starts by joining the device's access point through Main.wifi.
 * Connection events come back to mHandler on the UI thread. A completed connection starts a worker
 * thread that makes the change over the device's CGI calls. The worker reports back to mHandler
 * with WHAT codes, and the handler shows a result dialog. Failed connections are retried with a
 * password order tracked in the static Step. Main.mSetDevice marks this screen as waiting on a
 * connection, and the handler checks it before starting the worker.
 */
package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.CommClient;
import com.meldeno.blackbox.core.Manager;

/**
 * Screen state lives in fields read by the UI thread and by the worker in changeThread; the two
 * sides talk only through mHandler messages.
 */
public class SetDevice extends Activity {

	/**
	 * variable
	 */
	private int selected = 0;
	/**
	 * Guards every dialog this screen opens so that at most one is up at a time. Each dialog
	 * button or back key that closes a dialog resets it to false; a path that leaves it true
	 * suppresses all later dialogs.
	 */
	private boolean isShowingDialog = false;
	
	private TextView currentSsid = null;
	private TextView currentLoginId = null;
	private TextView currentLoginPwd = null;

	private EditText newSsid = null;
	private EditText newSsidPwd = null;
	private EditText newLoginId = null;
	private EditText newLoginPwd = null;
	private Spinner channel = null;
	private CheckBox ssidCheck = null;
	private CheckBox loginCheck = null;

	private ProgressDialog progressDialog = null;
	private Thread setThread = null;
	/**
	 * One-based Wi-Fi channel picked in the spinner: spinner position 0 gives channel 1, and
	 * position 5 gives channel 6.
	 */
	private int selected_channel = 1;
	
	/**
	 * Single cached record for the device at index selected; getInfo refills it and returns this
	 * same object.
	 */
	private SsidInfo info = null;
	/**
	 * Static, so it is shared by every SetDevice instance; onCreate resets it to step0.
	 * retryConnection reads it to pick the next password to try: step0 means the stored one, step1
	 * the newly typed one, step2 the product default.
	 */
	private static int Step = 0;
	private final static class STEP_Wifi {
		private final static int step0 = 0;
		private final static int step1 = 1;
		private final static int step2 = 2;
	}
	
	/**
	 * Credentials for one device slot; getInfo fills ssidName and ssidPwd from Common.prefInfo.
	 */
	private class SsidInfo {
		String ssidName = null;
		String ssidPwd = null;
		String loginId = null;
		String loginPwd = null;
	}
	
	/**
	 * Message codes the worker thread and the handler share; they must not collide with the
	 * Common.WIFI codes handled in the same switch.
	 */
	private class WHAT {
		
		private final static int loginTimeout = 113;
		private final static int loginFail = 108;
		private final static int Success = 107;

		private final static int SsidPwdFail = 151;
		private final static int SsidPwdSuccess = 150;

	}
	
	/**
	 * Created while the activity is constructed on the main thread, so the handler runs there.
	 * That lets the worker post results which then touch views and dialogs here. Any Throwable is
	 * logged, so one bad message does not crash the screen.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {

				// wifi enabled
				case Common.WIFI.ON:
					// Wi-Fi was off and has now been switched on by connectWifi, so the device
					// connection proceeds with the stored password.
					Main.wifi.stopProgress();
				{
					String s = getResources().getString(R.string.my_wifi_on);
					Common.toast(s);
				}
				connectDevice();
				break;

				// wifi disabled
				case Common.WIFI.OFF:
					Main.wifi.stopProgress();
				{
					String s = getResources().getString(R.string.my_wifi_off);
					Common.toast(s);
				}
				break;

				// connection state changed; retry unless another network is reported
				case Common.WIFI.AUTHENTICATION:
					if (msg.obj != null) {
						WifiInfo wifi_info = (WifiInfo) msg.obj;
						// A null SSID counts as our own network, so the attempt is retried; events
						// naming another network are ignored. contains also matches an SSID
						// reported inside double quotes.
						if (wifi_info.getSSID() == null || wifi_info.getSSID().contains(info.ssidName)) {
							retryConnection(true);
						}
					}
				break;

				// supplicant connected
				case Common.WIFI.CONNECT:
					if (msg.obj != null) {
						WifiInfo wifi_info = (WifiInfo) msg.obj;
						// Only a supplicant state of COMPLETED on the device's own SSID moves the
						// flow on; events about other networks fall through.
						if (wifi_info != null && wifi_info.getSSID() != null && wifi_info.getSSID().contains(info.ssidName)) {
							SupplicantState state = wifi_info.getSupplicantState();
							if (state == SupplicantState.COMPLETED) {
								// While an IP address is still being obtained, the event is only
								// recorded and nothing is started.
								if (Manager.mNetworkManager.state_OBTAINING_IPADDR) {
									Common.log_e("");
									completedWhileObtainingIp = true;
									break;
								}
								mHandler.removeMessages(Common.WIFI.TIMEOUT);
								Main.wifi.stopProgress();
								// Main.mSetDevice is non-null only while this screen is waiting on
								// a connection. Clearing it here means a repeated COMPLETED event
								// cannot start a second worker.
								if (Main.mSetDevice != null) {
									Main.mSetDevice = null;
									String s = getResources().getString(R.string.device_connected);
									Common.toast(s);
									if (Manager.mNetworkManager.state_OBTAINING_IPADDR) {
										Common.log_e("");
									}
									changeThread();
								}
							}
						}
					}
				break;
				
				// connection attempt failed
				case Common.WIFI.TIMEOUT:
					retryConnection(true);
				break;
				
				// connection cancelled
				case Common.PROGRESS_CANCEL:
					String s = getResources().getString(R.string.device_connect_cancel);
					Common.toast(s);
				break;

				case WHAT.Success:
					// A pending loginTimeout is removed first, so it cannot arrive after success
					// and show a second, contradicting dialog.
					mHandler.removeMessages(WHAT.loginTimeout);
					stopThread();
					if (!isShowingDialog) {
						isShowingDialog = true;
						showAlertDialog(107);
					}
				break;

				case WHAT.loginTimeout:
					stopThread();
					if (!isShowingDialog) {
						isShowingDialog = true;
						showAlertDialog(113);
					}
				break;

				case WHAT.loginFail:
					mHandler.removeMessages(WHAT.loginTimeout);
					stopThread();
					if (msg.obj != null) {
						String txt = (String) msg.obj;
						if (!isShowingDialog) {
							isShowingDialog = true;
							alert(getResources().getString(R.string.alert), txt);
						}
					}
				break;

				case WHAT.SsidPwdFail:
					stopThread();
					// Before reporting a password failure, the next retry step is tried. Only when
					// retryConnection returns false, which happens at step2, is the device's error
					// text shown.
					if (!retryConnection(false)) {
						String txt = (String) msg.obj;
						if (!isShowingDialog) {
							isShowingDialog = true;
							alert(getResources().getString(R.string.alert), txt);
						}
					}
					
				break;

				case WHAT.SsidPwdSuccess:
					stopThread();
					if (!isShowingDialog) {
						isShowingDialog = true;
						showAlertDialog(107);
					}
				break;

				default:
					Common.log_e("programming error");
				break;
				}
			} catch (Throwable e) {
				Common.printStackTrace(e);
			}
		}
	};

	/**
	 * Set when a COMPLETED event arrives during IP acquisition; no step in this screen clears it.
	 */
	boolean completedWhileObtainingIp = false;

	public void onClick(View view) {
		try {
			switch (view.getId()) {
			case R.id.change_ok:
				changeSetDevice();
			break;
			case R.id.change_cancel:
				finishSetDevice(false);
			break;
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.setdevice);
			Common.Layout.topTitle(this, R.string.setdevice);
			prepare();

			// get information
			selected = this.getIntent().getIntExtra("device", 0);
			setView(selected);

			// Resets the retry sequence so every visit starts by trying the stored password.
			isShowingDialog = false;
			selected_channel = 1;
			Step = STEP_Wifi.step0;

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters this screen so it no longer counts as waiting on a connection after it is
		// destroyed.
		Main.mSetDevice = null;
	}

	private void prepare() {
		try {
			currentSsid = (TextView) findViewById(R.id.setdevice_current_ssid);
			currentLoginId = (TextView) findViewById(R.id.setdevice_current_login);
			currentLoginPwd = (TextView) findViewById(R.id.setdevice_current_login_pwd);

			newSsid = (EditText) findViewById(R.id.setdevice_ssid_new_id);
			newSsidPwd = (EditText) findViewById(R.id.setdevice_ssid_new_pwd);
			channel = (Spinner) findViewById(R.id.setdevice_ssid_new_channel);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.wifi_channel, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			channel.setAdapter(adapter);
			channel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selected_channel = position + 1;
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			newLoginId = (EditText) findViewById(R.id.setdevice_new_login_id);
			newLoginPwd = (EditText) findViewById(R.id.setdevice_new_login_pwd);
			ssidCheck = (CheckBox) findViewById(R.id.setdevice_ssid_ck);
			loginCheck = (CheckBox) findViewById(R.id.setdevice_login_ck);

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private void setView(int selected) {
		try {

			// Returns the shared info field, so the values shown here are the same ones
			// connectDevice and the worker use.
			SsidInfo info = getInfo(selected);

			currentSsid.setText(info.ssidName);
			// Product default credentials are not shown. A null value passes this check and is set
			// as-is.
			if (info.loginId == null || !info.loginId.equals(Common.productLoginId)) {
				currentLoginId.setText(info.loginId);
			}
			if (info.loginPwd == null || !info.loginPwd.equals(Common.productLoginPwd)) {
				currentLoginPwd.setText(info.loginPwd);
			}
			if (info.ssidPwd == null || !info.ssidPwd.equals(Common.productPassword)) {
				newSsidPwd.setText(info.ssidPwd);
			}
			// The Wi-Fi section starts checked, with its fields enabled. The login section starts
			// unchecked, so its fields are disabled until the box is ticked.
			ssidCheck.setChecked(true);
			loginCheck.setChecked(false);
			if (!ssidCheck.isChecked()) {
				newSsid.setEnabled(false);
				newSsid.setFocusable(false);
				newSsidPwd.setEnabled(false);
				newSsidPwd.setFocusable(false);
				channel.setEnabled(false);
			}
			newLoginId.setEnabled(false);
			newLoginId.setFocusable(false);
			newLoginPwd.setEnabled(false);
			newLoginPwd.setFocusable(false);
			ssidCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (ssidCheck.isChecked()) {
						newSsid.setEnabled(true);
						newSsid.setFocusable(true);
						newSsid.setFocusableInTouchMode(true);
						newSsidPwd.setEnabled(true);
						newSsidPwd.setFocusable(true);
						newSsidPwd.setFocusableInTouchMode(true);
						channel.setEnabled(true);
					} else {
						newSsid.setFocusable(false);
						newSsid.setEnabled(false);
						newSsidPwd.setFocusable(false);
						newSsidPwd.setEnabled(false);
						channel.setEnabled(false);
					}
				}
			});
			loginCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (loginCheck.isChecked()) {
						newLoginId.setEnabled(true);
						newLoginId.setFocusable(true);
						newLoginId.setFocusableInTouchMode(true);
						newLoginPwd.setEnabled(true);
						newLoginPwd.setFocusable(true);
						newLoginPwd.setFocusableInTouchMode(true);
					} else {
						newLoginId.setFocusable(false);
						newLoginId.setEnabled(false);
						newLoginPwd.setFocusable(false);
						newLoginPwd.setEnabled(false);
					}
				}
			});
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Always returns the same SsidInfo instance, created on first use; i is the device slot from
	 * the "device" intent extra.
	 */
	private SsidInfo getInfo(int i) {
		try {
			if (info == null) {
				info = new SsidInfo();
			}
			info.ssidName = Common.prefInfo.getName(i);
			info.ssidPwd = Common.prefInfo.getPwd(i);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return info;
	}

	private void saveInfo(String loginid, String loginpwd, String ssidpwd) {
		try {
			// Only the ssid name and ssidpwd are written, under slot selected. RESULT_OK tells the
			// calling activity that something changed.
			Common.prefInfo.put(selected, info.ssidName, ssidpwd);
			this.setResult(RESULT_OK);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Always returns true. Which branch runs depends on whether Wi-Fi is on: when it is off, the
	 * connection waits for the WIFI.ON message instead.
	 */
	private boolean connect() {
		try {

			boolean ret = Manager.mNetworkManager.isWifiEnabled();
			if (!ret) {
				connectWifi();
			} else {
				connectDevice();
			}

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

		return true;
	}

	private void connectWifi() {
		try {
			// Marks this screen as waiting before the request, so the handler accepts the reply.
			Main.mSetDevice = this;
			String msg = getResources().getString(R.string.my_wifi_start);
			Main.wifi.connectWifi(this, mHandler, msg);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * First attempt, using the stored password. It leaves Step at step0, so a failure moves on to
	 * the newly typed password.
	 */
	private void connectDevice() {
		try {
			Common.log_i(info.ssidName);
			Main.mSetDevice = this;
			Main.wifi.stopProgress();
			String msg = getResources().getString(R.string.connecting);
			Main.wifi.connectDevice(this, mHandler, msg, info.ssidName, info.ssidPwd);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private void connectDeviceFromNewPwd() {
		try {
			// An existing link to the device is dropped first, so the new attempt authenticates
			// with the new password instead of reusing the old session.
			boolean ret = Manager.mNetworkManager.isConnected(info.ssidName);
			if (ret) {
				Manager.mNetworkManager.mWifiManager.disconnect();
			}
			Step = STEP_Wifi.step1;
			Main.mSetDevice = this;
			Main.wifi.stopProgress();
			String msg = getResources().getString(R.string.connecting);
			// Reads the same field as newSsidPwd; the user typed this before pressing OK.
			EditText ePwd = ((EditText) findViewById(R.id.setdevice_ssid_new_pwd));
			Main.wifi.connectDevice(this, mHandler, msg, info.ssidName, ePwd.getText().toString());
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private void connectDeviceFromInitPwd() {
		try {
			boolean ret = Manager.mNetworkManager.isConnected(info.ssidName);
			if (ret) {
				Manager.mNetworkManager.mWifiManager.disconnect();
			}
			Step = STEP_Wifi.step2;
			Main.mSetDevice = this;
			Main.wifi.stopProgress();
			String msg = getResources().getString(R.string.connecting);
			// Last attempt, with the product default password. With Step now step2, a further
			// failure ends the retries.
			Main.wifi.connectDevice(this, mHandler, msg, info.ssidName, Common.productPassword);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Called from the handler before every result is reported. Clearing Main.mSetDevice makes any
	 * later retryConnection(true) only log instead of reconnecting.
	 */
	private void stopThread() {
		try {
			Main.mSetDevice = null;
			if (setThread != null) {
				// The worker is interrupted and forgotten only while it still runs; a finished
				// thread reference is kept.
				if (setThread.isAlive()) {
					setThread.interrupt();
					setThread = null;
				}
			}
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Runs on the UI thread after the device connection completes. It shows a cancelable progress
	 * dialog and starts the worker; the worker reports only through mHandler messages.
	 */
	private void changeThread() {
		try {
			Main.mSetDevice = null;
			String msg = getResources().getString(R.string.setdevice_progress);
			progressDialog = ProgressDialog.show(this, null, msg, true, true);
			setThread = new Thread(new Runnable() {
				public void run() {
					try {
						Common.log("changeThread");
						// 1. change pwd
						if (loginCheck.isChecked() && !ssidCheck.isChecked()) {
							String new_login_id = newLoginId.getText().toString();
							String new_login_pwd = newLoginPwd.getText().toString();
							int res = Main.manager.mCommClient.mCgi.cgi08_login_modify(Common.ipAddr, info.loginId, info.loginPwd, new_login_id, new_login_pwd);
							Thread.sleep(10L);
							if (res == 0) {
								// The stored Wi-Fi password is passed through unchanged, so only
								// the result flag changes for the Wi-Fi data.
								saveInfo(new_login_id, new_login_pwd, info.ssidPwd);
								mHandler.sendEmptyMessage(WHAT.Success);
							} else {
								String err = Main.manager.mCommClient.mCgi.getErrorString();
								Message msg = mHandler.obtainMessage(WHAT.loginFail, err);
								mHandler.sendMessage(msg);
							}
							return;
						}

						// 2. save ssid pwd
						String new_ssid_pwd = newSsidPwd.getText().toString();
						boolean set = true;
						boolean save = false;
						boolean logout = true;
						try {
							// 2.1 login
							SharedPreferences pref = SetDevice.this.getSharedPreferences("ssid", Context.MODE_PRIVATE);
							// Credentials are keyed by the two-digit slot: for selected 3 the keys
							// are ssid_03_login_id and ssid_03_login_pwd. If a key is absent, null
							// is sent.
							String loginId = pref.getString(String.format("ssid_%02d_login_id", selected), null);
							String loginPwd = pref.getString(String.format("ssid_%02d_login_pwd", selected), null);
							int res = Main.manager.mCommClient.mCgi.cgi08_login(Common.ipAddr, loginId, loginPwd);
							Thread.sleep(10L);
							// 2.2. check success
							if (res != 0) {
								String err = Main.manager.mCommClient.mCgi.getErrorString();
								Message msg = mHandler.obtainMessage(WHAT.SsidPwdFail, err);
								mHandler.sendMessage(msg);
								return;
							}
						} catch (Throwable e) {
							// Without a confirmed login (also when stopThread interrupts it) the
							// worker ends here.
							Common.printStackTrace(e);
							return;
						}
						// skip the change when the device already has the new pwd
						CommClient.SSIDInfo info = Main.manager.mCommClient.mCgi.cgi02_get_ssid(Common.ipAddr);
						if (info != null) {
							if (info.password.equals(new_ssid_pwd)) {
								set = false;
								save = true;
							}
						}
						// 2.3 change ssid pwd
						if (set) {
							// Only a result of 0 counts as success. Any other value sends
							// SsidPwdFail with the CGI error text, and the retry path then runs.
							int res = Main.manager.mCommClient.mCgi.cgi01_ssid_pwd_change(Common.ipAddr, new_ssid_pwd);
							Thread.sleep(10L);
							if (res == 0) {
								save = true;
								// After the access point restarts, no logout is sent, since the
								// old session would not be there to end.
								Main.manager.mCommClient.mCgi.restartAP(Common.ipAddr);
								logout = false;
							} else {
								String err = Main.manager.mCommClient.mCgi.getErrorString();
								Message msg = mHandler.obtainMessage(WHAT.SsidPwdFail, err);
								mHandler.sendMessage(msg);
							}

							// 2.4 logout
							if (logout) {
								Main.manager.mCommClient.mCgi.cgi09_logout(Common.ipAddr);
							}

							// 2.5 remove saved configuration
							{
								Common.log_e("removeWifiConfiguration");
								// Removing the saved network and turning Wi-Fi off means the next
								// connection must use the new password. This runs even when the
								// change failed.
								Manager.mNetworkManager.removeWifiConfiguration(SetDevice.this.info.ssidName);
								Manager.mNetworkManager.setWifiEnabled(false);
							}
						}
						// Reached with save true either after a successful change or when the
						// device already had the requested password. In both cases the new
						// password is stored and success is reported.
						if (save) {
							saveInfo(null, null, new_ssid_pwd);
							mHandler.sendEmptyMessage(WHAT.SsidPwdSuccess);
						}
					} catch (InterruptedException e) {
						// Interrupts sent by stopThread after the login step land here and end the
						// worker quietly.
						Common.log(e.getLocalizedMessage());
					} catch (Throwable e) {
						Common.printStackTrace(e);
					}
				}
			});
			setThread.setDaemon(true);
			setThread.start();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private void changeSetDevice() {
		try {
			// The new Wi-Fi password is checked even in login-only mode, so an invalid entry
			// blocks both kinds of change.
			if (!Common.checkPwd(newSsidPwd.getText().toString())) {
				if (!isShowingDialog) {
					isShowingDialog = true;
					showAlertDialog(2);
				}
			} else {
				connect();
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Closes the screen; any RESULT_OK was already set by saveInfo.
	 */
	private void finishSetDevice(boolean result) {
		try {
			finish();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Called on timeouts, authentication events and password failures. It advances Step: step0
	 * goes to the typed password, step1 to the default, and at step2 it returns false. With log
	 * true and no screen waiting, it only logs and returns true. Only the step2 case with log true
	 * shows the failure dialog here.
	 */
	private boolean retryConnection(boolean log) {
		boolean ret = true;
		try {
			mHandler.removeMessages(Common.WIFI.TIMEOUT);
			Main.wifi.stopProgress();
			if (log && Main.mSetDevice == null) {
				Common.log_e("oops");
			} else {
				Main.mSetDevice = null;
				if (Step == STEP_Wifi.step0) {
					connectDeviceFromNewPwd();
				} else if (Step == STEP_Wifi.step1) {
					connectDeviceFromInitPwd();
				} else if (Step == STEP_Wifi.step2) {
					if (log) {
						if (!isShowingDialog) {
							isShowingDialog = true;
							showAlertDialog(1002);
						}
					}
					ret = false;
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return ret;
	}
	
	/**
	 * private function
	 */
	private void showAlertDialog(int id) {
		// Each id maps to a fixed message: 107 success, 113 timeout and 1002 connect failure all
		// close the screen. 1001 offers to turn on Wi-Fi, 108 offers to rerun changeThread, and 2
		// reports an invalid password and keeps the screen open.
		switch (id) {
		case 107:
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(R.string.setdevice_success).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					isShowingDialog = false;
					dialog.dismiss();
					finishSetDevice(true);
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
						isShowingDialog = false;
						dialog.dismiss();
						finishSetDevice(true);
						ret = true;
					}
					return ret;
				}
			}).show();
		break;
		case 113:
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(R.string.setdevice_timeout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					isShowingDialog = false;
					dialog.dismiss();
					finishSetDevice(false);
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
						isShowingDialog = false;
						dialog.dismiss();
						finishSetDevice(false);
						ret = true;
					}
					return ret;
				}
			}).show();
		break;
		case 1002:
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(R.string.device_connect_fail).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					isShowingDialog = false;
					dialog.dismiss();
					finishSetDevice(false);
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
						isShowingDialog = false;
						dialog.dismiss();
						finishSetDevice(false);
						ret = true;
					}
					return ret;
				}
			}).show();
		break;
		// Yes starts connectWifi and cancel closes the screen. Back only closes the dialog,
		// leaving the screen open.
		case 1001:
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(R.string.blackbox_no_wifi).setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					isShowingDialog = false;
					connectWifi();
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					isShowingDialog = false;
					dialog.dismiss();
					finishSetDevice(false);
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
						isShowingDialog = false;
						dialog.dismiss();
						ret = true;
					}
					return ret;
				}
			}).show();
		break;
		// OK reruns the worker over the connection already in place, without reconnecting.
		case 108:
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(R.string.setdevice_fail).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					isShowingDialog = false;
					dialog.dismiss();
					changeThread();
				}
			}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					isShowingDialog = false;
					dialog.dismiss();
					finishSetDevice(false);
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
						isShowingDialog = false;
						dialog.dismiss();
						finishSetDevice(false);
						ret = true;
					}
					return ret;
				}
			}).show();
		break;
		case 2:
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(R.string.edittext_ssid_pwd_limit).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					isShowingDialog = false;
					dialog.dismiss();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
						isShowingDialog = false;
						dialog.dismiss();
						ret = true;
					}
					return ret;
				}
			}).show();
		break;
		}
	}
	
	/**
	 * Shows free text, such as a device error string, and keeps the screen open. Both OK and back
	 * release the isShowingDialog guard.
	 */
	private void alert(CharSequence title, CharSequence message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(title);
		bld.setIcon(R.drawable.icon);
		bld.setMessage(message);
		bld.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				isShowingDialog = false;
				dialog.dismiss();
			}
		});
		bld.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
					isShowingDialog = false;
					dialog.dismiss();
					ret = true;
				}
				return ret;
			}
		});
		bld.show();
	}
}
