/*
 * Lets the user enter a new hotspot SSID and password, checks them, and sends them to up to four
 * connected clients before applying them to the phone's own access point. Each client with a
 * non-null Common.ipAddrN gets its own daemon thread. That thread calls cgi08_login and then
 * cgi01_hotspot_ssid_pwd_change through its matching mCommClient, and reports Success or Fail to
 * mHandler. The handler runs on the main thread and counts replies in successCount against
 * max_count. When a round is complete it either offers a retry listing the failed clients, or
 * writes the new values into the phone's access point configuration and preferences and shows a
 * success dialog. Failed clients are kept per slot in failAddress1 to failAddress4, and these
 * slots drive the retry round, the failure texts and isAllFail.
 */
package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.Manager;

import java.util.regex.Pattern;

/**
 * Round state lives in instance fields that both the click path and mHandler use. The workers only
 * read hotspotInfo and Common.ipAddrN. Counters are changed only in click, dialog and handler
 * callbacks, all on the main thread.
 */
public class SetHotspot extends Activity {
	private boolean isShowingDialog = false;
	
	private EditText newSsid = null;
	private EditText newPwd = null;
	private CheckBox pwdCheckbox = null;
	
	/**
	 * Spinner shown while a round runs; stopThread dismisses it and clears the reference.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * One worker per client slot for the change round, kept so stopThread can interrupt any that
	 * is still running.
	 */
	private Thread setThread1 = null, setThread2 = null, setThread3 = null, setThread4 = null;
	/**
	 * One worker per client slot for the save round, kept for the same reason.
	 */
	private Thread ackThread1 = null, ackThread2 = null, ackThread3 = null, ackThread4 = null;
	
	/**
	 * Validation results for one OK press; each is true when its check failed.
	 */
	private boolean no_input_ssid = false;
	private boolean no_input_password = false;
	private boolean invalid_password = false;
	private boolean unchanged = false;
	
	/**
	 * Replies received in the current change round. Both Success and Fail messages increment it,
	 * so it counts finished clients, not only successful ones.
	 */
	private int successCount = 0;
	/**
	 * AckSuccess replies in the save round, compared with max_count.
	 */
	private int ackSuccessCount = 0;
	private boolean isFail = false;
	/**
	 * Set by the first AckFail so that later AckFail replies in the same round show no second
	 * dialog.
	 */
	private boolean isAckFail = false;
	/**
	 * Number of replies the handler waits for before it decides a round. onCreate takes it from
	 * Home.selected_client_item, and a retry round recounts it from the failed slots.
	 */
	private int max_count = 0;
	
	private boolean invalid_ssid = false;
	private boolean invalid_password2 = false;
	
	/**
	 * Holds the current values read from the phone and the new values typed by the user; the
	 * worker threads read newSsid and newPwd from here.
	 */
	private HotspotInfo hotspotInfo = new HotspotInfo();
	@SuppressWarnings("unused")
	private int success_count = 0;
	
	private String cgiStr = null;
	
	/**
	 * One slot per client address, ipAddr1 to ipAddr4. A non-null value marks that client as
	 * failed in the last round and holds what Common.prefInfo.getClientId returned for its
	 * address, which then appears in the failure texts.
	 */
	private String failAddress1 = null;
	private String failAddress2 = null;
	private String failAddress3 = null;
	private String failAddress4 = null;
	
	/**
	 * Text of the retry dialog, built by setFailClientStr when a round ends with failures.
	 */
	private String failClientStr = null;
	
	/**
	 * Text of the fail_info dialog, built when the user declines a retry.
	 */
	private String failAddressInfo = null;
	/**
	 * Set when the user picks Yes in the retry dialog. On a later round where every client fails,
	 * it selects the retry dialog, whose No still applies the values, instead of retry_all.
	 */
	private boolean isRetry = false;
	
	/**
	 * Handles the OK and Cancel buttons by view id. OK runs validation and, if it passes, the
	 * change round; Cancel closes the activity; any other id does nothing.
	 */
	public void onClick(View v) {
		try {
			switch(v.getId()) {
				case R.id.hotspot_change_ok:
					changeHotspotSetting();
					break;
					
				case R.id.hotspot_change_cancel:					
					finishSetHotspot(false);
					break;			
			}
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.sethotspot);
			
			Common.Layout.topTitle(this, R.string.sethotspot);
			
			// prepare reads the phone's current access point values into the fields, so it needs
			// the layout set above.
			prepare();
																
			// max_count must be set before a round starts, because the handler compares each reply
			// count with it.
			max_count = Home.selected_client_item;
			Common.log("max_count = " + max_count);
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
		
	/**
	 * Closes the activity; the success argument does not change what it does.
	 */
	@SuppressWarnings("unused")
	private void finishSetHotspot(boolean success) {
		try {
			finish();
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Copies the SSID and pre-shared key of the phone's current access point configuration into
	 * hotspotInfo. If reading throws, for example on a null configuration, both current values
	 * stay null, and the unchanged check in changeHotspotSetting allows for that.
	 */
	private void getCurrentHotspotInfo() {
		try {
			WifiConfiguration config = Manager.mNetworkManager.getWifiApConfiguration();
			
			Common.log("current Hotspot SSID = " + config.SSID);

			hotspotInfo.currentSsid = config.SSID;
			hotspotInfo.currentPwd = config.preSharedKey;
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Writes the new SSID and password into the phone's access point configuration and returns
	 * whether it was accepted. It first tries setWifiApConfiguration(config), and on false it
	 * tries the two-argument form with true. Any exception gives false, which the handler turns
	 * into the PhoneFail dialog.
	 */
	private boolean setNewHotspotInfo() {
		boolean result;
		
		try {
			Common.log("");
			
			// The existing configuration is loaded and only SSID and preSharedKey are replaced, so
			// its other fields go back as they were read.
			WifiConfiguration config = Manager.mNetworkManager.getWifiApConfiguration();
			config.SSID = hotspotInfo.newSsid;
			config.preSharedKey = hotspotInfo.newPwd;
												
			result = Manager.mNetworkManager.setWifiApConfiguration(config);
			Common.log("result = " + result);
			
			if(!result) {
				result = Manager.mNetworkManager.setWifiApConfiguration(config, true);
			}
			
			return result;
		}catch(Throwable e) {
			Common.printStackTrace(e);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Binds the three views, loads the current values and shows them as the starting text, so the
	 * user edits them rather than typing them again.
	 */
	private void prepare() {
		try {
			newSsid = (EditText)findViewById(R.id.sethotspot_new_ssid);
			newPwd = (EditText)findViewById(R.id.sethotspot_new_password);
			pwdCheckbox = (CheckBox)findViewById(R.id.view_password);
		
			getCurrentHotspotInfo();
			
			/**
			0x00000001		TYPE_CLASS_TEXT
			0x00000080		TYPE_TEXT_VARIATION_PASSWORD
			0x00000090		TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
			*/
			
			newSsid.setInputType(0x00000001 | 0x00000090);
			// The SSID field uses the visible-password variation, so its text is never masked; the
			// password field starts masked.
			newPwd.setInputType(0x00000001 | 0x00000080);
										
			// A null current value, left when reading failed, shows as an empty field.
			newSsid.setText(hotspotInfo.currentSsid);
			newPwd.setText(hotspotInfo.currentPwd);
			
			/** CheckBox check change */
			pwdCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				// Checking the box switches the password field to the visible variation;
				// unchecking it masks the text again.
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {						
						newPwd.setInputType(0x00000001 | 0x00000090);
					} else {						
						newPwd.setInputType(0x00000001 | 0x00000080);
					}
				}
	        });
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Checks the typed values and then either shows one alert or starts the change round. All
	 * checks run first, and the if-chain picks the first failing one in this order: empty SSID
	 * only, empty password only, both empty, checkPwdHotspot false, isValidHotspotSSID false,
	 * isAllNumber false, then unchanged values. For example, SSID "Car" with an empty password
	 * sets only no_input_password and shows noInputPassword.
	 */
	private void changeHotspotSetting() {
		try {
			// Stored in hotspotInfo before any round starts, because the worker threads read the
			// new values from there.
			hotspotInfo.newSsid = newSsid.getText().toString();
			hotspotInfo.newPwd = newPwd.getText().toString();
			
			// Reset on every press so that a flag from an earlier attempt cannot block this one.
			no_input_ssid = false;
			no_input_password = false;
			invalid_password = false;
			invalid_ssid = false;
			invalid_password2 = false;
			unchanged = false;
			
			if(hotspotInfo.newSsid == null || hotspotInfo.newSsid.length() <= 0) {
				no_input_ssid = true;
			}
			
			if(hotspotInfo.newPwd == null || hotspotInfo.newPwd.length() <= 0) {
				no_input_password = true;
			}
			
			// The password checks also run on an empty password, but the empty cases come first in
			// the chain below, so in that case only the empty-field dialogs show.
			if(Common.checkPwdHotspot(hotspotInfo.newPwd) == false) {
				invalid_password = true;
			}
			
			if(Common.isAllNumber(hotspotInfo.newPwd) == false) {
				invalid_password2 = true;
			}
			
			if(Common.isValidHotspotSSID(hotspotInfo.newSsid) == false) {
				invalid_ssid = true;
			}
			
			// currentSsid and currentPwd stay null when prepare could not read them. Sending is
			// refused only when both values are unchanged, so changing just one of them is enough.
			if(hotspotInfo.newSsid.equals(hotspotInfo.currentSsid) && hotspotInfo.newPwd.equals(hotspotInfo.currentPwd)) {
				unchanged = true;
			}
			
			// Only one dialog is shown per press; a later check is reported only once the earlier
			// ones pass.
			if(no_input_ssid && !no_input_password) {
				showAlertDialog(WHAT.noInputSsid);
			}else if(no_input_password && !no_input_ssid) {
				showAlertDialog(WHAT.noInputPassword);
			}else if(no_input_password && no_input_ssid) {
				showAlertDialog(WHAT.noInputAll);
			}else if(invalid_password == true) {
				showAlertDialog(WHAT.invalidPassword);
			}else if(invalid_ssid == true) {
				showAlertDialog(WHAT.invalidSsid);
			}else if(invalid_password2 == true) {
				showAlertDialog(WHAT.invalidPassword2);
			}else if(unchanged == true) {
				showAlertDialog(WHAT.SsidPwdEqual);
			}else {
				// All checks passed, so the new values are sent to the clients.
				changeHotspotSettings();
			}
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Starts a second round only for clients that failed last time and still have an address.
	 * max_count is recounted from those slots: with failAddress2 and failAddress4 set and both
	 * addresses present, max_count becomes 2 and only changeThread2 and changeThread4 run. The
	 * fail slots are cleared before the threads start, so the new round records only its own
	 * failures.
	 */
	private void retryChangeHotspotSettings() {
		try {
			String msg = getResources().getString(R.string.set_hotspot_apply_progress);
			// Indeterminate and cancelable; stopThread dismisses it once the round's replies are
			// in.
			progressDialog = ProgressDialog.show(this, null, msg, true, true);
			
			isFail = false;
			successCount = 0;
			max_count = 0;
			// Cleared so the retry dialog text is rebuilt from this round's failures.
			failClientStr = null;
			boolean reset1 = false;
			boolean reset2 = false;
			boolean reset3 = false;
			boolean reset4 = false;
			
			Thread.sleep(100);

			if(failAddress1 != null && Common.ipAddr1 != null) {
				reset1 = true;
				max_count ++;
			}

			if(failAddress2 != null && Common.ipAddr2 != null) {
				reset2 = true;
				max_count ++;
			}

			if(failAddress3 != null && Common.ipAddr3 != null) {
				reset3 = true;
				max_count ++;
			}

			if(failAddress4 != null && Common.ipAddr4 != null) {
				reset4 = true;
				max_count ++;
			}

			failAddress1 = null;
			failAddress2 = null;
			failAddress3 = null;
			failAddress4 = null;
			
			if(reset1 && Common.ipAddr1 != null) {
				changeThread1();
			}
			
			if(reset2 && Common.ipAddr2 != null) {
				changeThread2();
			}
			
			if(reset3 && Common.ipAddr3 != null) {
				changeThread3();
			}
			
			if(reset4 && Common.ipAddr4 != null) {
				changeThread4();
			}
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Starts the first change round. It clears the counter and all fail slots, then starts one
	 * worker for each non-null client address. A worker that is interrupted or throws posts no
	 * message.
	 */
	private void changeHotspotSettings() {
		try {
			String msg = getResources().getString(R.string.set_hotspot_apply_progress);
			progressDialog = ProgressDialog.show(this, null, msg, true, true);
									
			isFail = false;
			successCount = 0;
			failAddress1 = null;
			failAddress2 = null;
			failAddress3 = null;
			failAddress4 = null;
					
			Thread.sleep(100);
			
			// The round ends only when replies reach max_count as set in onCreate, not according
			// to how many of these four addresses are non-null.
			if(Common.ipAddr1 != null) {
				changeThread1();
			}
			
			if(Common.ipAddr2 != null) {
				changeThread2();
			}
			
			if(Common.ipAddr3 != null) {
				changeThread3();
			}
			
			if(Common.ipAddr4 != null) {
				changeThread4();
			}
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Worker for client slot 1, using mCommClient and Common.ipAddr1. It calls cgi08_login with
	 * null arguments; a non-zero result posts Fail with the address and skips the change. On zero
	 * it calls cgi01_hotspot_ssid_pwd_change with the new values and posts Success on 0, or Fail
	 * with the address otherwise.
	 */
	private void changeThread1() {
		try {
			setThread1 = new Thread(new Runnable() {
				public void run() {
					try {
						// Read when the thread runs, from the shared hotspotInfo.
						String new_ssid = hotspotInfo.newSsid;
						String new_pwd =hotspotInfo.newPwd;
						int res;
						
						res = Main.manager.mCommClient.mCgi.cgi08_login(Common.ipAddr1, null, null);
						Common.log("logout1 = " + res);
						
						Thread.sleep(10);
						
						if(res != 0) {
							final String str = Common.ipAddr1;
							
							// The address goes in msg.obj so the handler can map it back to a fail
							// slot in settingFailAddress.
							Message msg = mHandler.obtainMessage(WHAT.Fail, str);
							mHandler.sendMessage(msg);
						}else {							
							res = Main.manager.mCommClient.mCgi.cgi01_hotspot_ssid_pwd_change(Common.ipAddr1, new_ssid, new_pwd);
							Thread.sleep(10);
							
							Common.log("setThread1 res = " + res);
							
							if(res == 0) {
								mHandler.sendEmptyMessage(WHAT.Success);
							}else {
								final String str = Common.ipAddr1;
								
								Message msg = mHandler.obtainMessage(WHAT.Fail, str);
								mHandler.sendMessage(msg);
							}
						}
					}catch(InterruptedException e) {
						// Reached when stopThread interrupts a sleep; it is only logged, and no
						// message is posted.
						Common.log(e.getLocalizedMessage());
					}catch(Throwable e) {
						Common.printStackTrace(e);
					}
				}
			});
			
			// A daemon thread does not keep the virtual machine from exiting.
			setThread1.setDaemon(true);
			setThread1.start();
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Same steps as changeThread1 for slot 2, through mCommClient2 and Common.ipAddr2.
	 */
	private void changeThread2() {
		try {
			setThread2 = new Thread(new Runnable() {
				public void run() {
					try {						
						String new_ssid = hotspotInfo.newSsid;
						String new_pwd =hotspotInfo.newPwd;
						int res;
						
						res = Main.manager.mCommClient2.mCgi.cgi08_login(Common.ipAddr2, null, null);
						Common.log("logout2 = " + res);
						
						Thread.sleep(10);
						
						if(res != 0) {
							String str = Common.ipAddr2;
							
							Message msg = mHandler.obtainMessage(WHAT.Fail, str);
							mHandler.sendMessage(msg);
						}else {
							res = Main.manager.mCommClient2.mCgi.cgi01_hotspot_ssid_pwd_change(Common.ipAddr2, new_ssid, new_pwd);
							Thread.sleep(10);
							
							Common.log("setThread2 res = " + res);
							
							if(res == 0) {
								mHandler.sendEmptyMessage(WHAT.Success);
							}else {
								final String str = Common.ipAddr2;
								
								Message msg = mHandler.obtainMessage(WHAT.Fail, str);
								mHandler.sendMessage(msg);
							}
						}
					}catch(InterruptedException e) {
						Common.log(e.getLocalizedMessage());
					}catch(Throwable e) {
						Common.printStackTrace(e);
					}
				}
			});
				
			setThread2.setDaemon(true);
			setThread2.start();
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Same steps as changeThread1 for slot 3, through mCommClient3 and Common.ipAddr3.
	 */
	private void changeThread3() {
		try {
			setThread3 = new Thread(new Runnable() {
				public void run() {
					try {				
						String new_ssid = hotspotInfo.newSsid;
						String new_pwd =hotspotInfo.newPwd;
						int res;
						
						res = Main.manager.mCommClient3.mCgi.cgi08_login(Common.ipAddr3, null, null);
						Common.log("logout3 = " + res);
						
						Thread.sleep(10);
						
						if(res != 0) {
							String str = Common.ipAddr3;
							
							Message msg = mHandler.obtainMessage(WHAT.Fail, str);
							mHandler.sendMessage(msg);
						}else {
							res = Main.manager.mCommClient3.mCgi.cgi01_hotspot_ssid_pwd_change(Common.ipAddr3, new_ssid, new_pwd);
							Thread.sleep(10);
							
							Common.log("setThread3 res = " + res);
							
							if(res == 0) {
								mHandler.sendEmptyMessage(WHAT.Success);
							}else {
								final String str = Common.ipAddr3;
								
								Message msg = mHandler.obtainMessage(WHAT.Fail, str);
								mHandler.sendMessage(msg);
							}
						}
					}catch(InterruptedException e) {
						Common.log(e.getLocalizedMessage());
					}catch(Throwable e) {
						Common.printStackTrace(e);
					}
				}
			});
				
			setThread3.setDaemon(true);
			setThread3.start();
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Same steps as changeThread1 for slot 4, through mCommClient4 and Common.ipAddr4.
	 */
	private void changeThread4() {
		try {
			setThread4 = new Thread(new Runnable() {
				public void run() {
					try {						
						String new_ssid = hotspotInfo.newSsid;
						String new_pwd =hotspotInfo.newPwd;
						int res;
						
						res = Main.manager.mCommClient4.mCgi.cgi08_login(Common.ipAddr4, null, null);
						Common.log("logout4 = " + res);
						
						Thread.sleep(10);
						
						if(res != 0) {
							String str = Common.ipAddr4;
							
							Message msg = mHandler.obtainMessage(WHAT.Fail, str);
							mHandler.sendMessage(msg);
						}else {
							res = Main.manager.mCommClient4.mCgi.cgi01_hotspot_ssid_pwd_change(Common.ipAddr4, new_ssid, new_pwd);
							Thread.sleep(10);
							
							Common.log("setThread4 res = " + res);
							
							if(res == 0) {
								mHandler.sendEmptyMessage(WHAT.Success);
							}else {
								final String str = Common.ipAddr4;
								
								Message msg = mHandler.obtainMessage(WHAT.Fail, str);
								mHandler.sendMessage(msg);
							}
						}
					}catch(InterruptedException e) {
						Common.log(e.getLocalizedMessage());
					}catch(Throwable e) {
						Common.printStackTrace(e);
					}
				}
			});
			
			setThread4.setDaemon(true);
			setThread4.start();
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Starts the save round. It shows its own progress text, resets the ack counter and the
	 * failure guard, and starts one ack worker per non-null address. The handler ends the round
	 * when AckSuccess replies reach max_count, or on the first AckFail.
	 */
	private void sendAckHotspotSetting() {
		try {
			String msg = getResources().getString(R.string.set_hotspot_apply_progress_phone);
			progressDialog = ProgressDialog.show(this, null, msg, true, true);
			
			ackSuccessCount = 0;
			isAckFail = false;
						
			Thread.sleep(100);
			
			if(Common.ipAddr1 != null) {
				sendAckThread1();
			}
			
			if(Common.ipAddr2 != null) {
				sendAckThread2();
			}
			
			if(Common.ipAddr3 != null) {
				sendAckThread3();
			}
			
			if(Common.ipAddr4 != null) {
				sendAckThread4();
			}
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Calls cgi01_hotspot_ssid_pwd_save for slot 1 and posts AckSuccess on 0 or AckFail otherwise.
	 * Unlike the change workers, it attaches no address.
	 */
	private void sendAckThread1() {
		try {
			Common.log("");
			
			ackThread1 = new Thread(new Runnable() {
				public void run() {
					try {
						Common.log("");
						int res = Main.manager.mCommClient.mCgi.cgi01_hotspot_ssid_pwd_save(Common.ipAddr1);
						Thread.sleep(10);
						
						Common.log("ackThread1 res = " + res);
						
						if(res != 0) {
							mHandler.sendEmptyMessage(WHAT.AckFail);
						}else {
							mHandler.sendEmptyMessage(WHAT.AckSuccess);
						}
					}catch(InterruptedException e) {
						Common.log(e.getLocalizedMessage());
					}catch(Throwable e) {
						Common.printStackTrace(e);
					}
				}
			});
			
			ackThread1.setDaemon(true);
			ackThread1.start();
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Same as sendAckThread1 for slot 2, through mCommClient2 and Common.ipAddr2.
	 */
	private void sendAckThread2() {
		try {
			ackThread2 = new Thread(new Runnable() {
				public void run() {
					try {
						int res = Main.manager.mCommClient2.mCgi.cgi01_hotspot_ssid_pwd_save(Common.ipAddr2);
						Thread.sleep(10);
						
						Common.log("ackThread2 res = " + res);
						
						if(res != 0) {
							mHandler.sendEmptyMessage(WHAT.AckFail);
						}else {
							mHandler.sendEmptyMessage(WHAT.AckSuccess);
						}
					}catch(InterruptedException e) {
						Common.log(e.getLocalizedMessage());
					}catch(Throwable e) {
						Common.printStackTrace(e);
					}
				}
			});
			
			ackThread2.setDaemon(true);
			ackThread2.start();
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Same as sendAckThread1 for slot 3, through mCommClient3 and Common.ipAddr3.
	 */
	private void sendAckThread3() {
		try {
			ackThread3 = new Thread(new Runnable() {
				public void run() {
					try {
						int res = Main.manager.mCommClient3.mCgi.cgi01_hotspot_ssid_pwd_save(Common.ipAddr3);
						Thread.sleep(10);
						
						Common.log("ackThread3 res = " + res);
						
						if(res != 0) {
							mHandler.sendEmptyMessage(WHAT.AckFail);
						}else {
							mHandler.sendEmptyMessage(WHAT.AckSuccess);
						}
					}catch(InterruptedException e) {
						Common.log(e.getLocalizedMessage());
					}catch(Throwable e) {
						Common.printStackTrace(e);
					}
				}
			});
			
			ackThread3.setDaemon(true);
			ackThread3.start();
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Same as sendAckThread1 for slot 4, through mCommClient4 and Common.ipAddr4.
	 */
	private void sendAckThread4() {
		try {
			ackThread4 = new Thread(new Runnable() {
				public void run() {
					try {
						int res = Main.manager.mCommClient4.mCgi.cgi01_hotspot_ssid_pwd_save(Common.ipAddr4);
						Thread.sleep(10);
						
						Common.log("ackThread4 res = " + res);
						
						if(res != 0) {
							mHandler.sendEmptyMessage(WHAT.AckFail);
						}else {
							mHandler.sendEmptyMessage(WHAT.AckSuccess);
						}
					}catch(InterruptedException e) {
						Common.log(e.getLocalizedMessage());
					}catch(Throwable e) {
						Common.printStackTrace(e);
					}
				}
			});
			
			ackThread4.setDaemon(true);
			ackThread4.start();
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Ends the current round: it interrupts every set and ack thread that is still alive, drops
	 * its reference, and dismisses the progress dialog. Threads that have already ended keep their
	 * references until the next start replaces them.
	 */
	private void stopThread() {
		try {
			if(setThread1 != null && setThread1.isAlive()) {
				setThread1.interrupt();
				setThread1 = null;
			}
			
			if(setThread2 != null && setThread2.isAlive()) {
				setThread2.interrupt();
				setThread2 = null;
			}
			
			if(setThread3 != null && setThread3.isAlive()) {
				setThread3.interrupt();
				setThread3 = null;
			}
			
			if(setThread4 != null && setThread4.isAlive()) {
				setThread4.interrupt();
				setThread4 = null;
			}
			
			if(ackThread1 != null && ackThread1.isAlive()) {
				ackThread1.interrupt();
				ackThread1 = null;
			}
			
			if(ackThread2 != null && ackThread2.isAlive()) {
				ackThread2.interrupt();
				ackThread2 = null;
			}
			
			if(ackThread3 != null && ackThread3.isAlive()) {
				ackThread3.interrupt();
				ackThread3 = null;
			}
			
			if(ackThread4 != null && ackThread4.isAlive()) {
				ackThread4.interrupt();
				ackThread4 = null;
			}
			
			// Cleared so that a later call does not dismiss the same dialog again.
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Shows the dialog for a WHAT code. The validation and failure dialogs only dismiss. retry_all
	 * and retry can start retryChangeHotspotSettings. The No and back paths of retry, and the
	 * fail_info dialog, apply the values to the phone anyway, store them, turn the access point
	 * off and close. AckSuccess turns the access point off and closes.
	 */
	private void showAlertDialog(int id) {		
		switch(id) {			
			case WHAT.noInputSsid:
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.no_input_ssid)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							dialog.dismiss();
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						// Returns false, so the key is left unconsumed after the dialog has been
						// dismissed here.
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {            				        					
							if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {								
								isShowingDialog = false;
								dialog.dismiss();
							}
							
							return false;
						}
					})
					.show();
				break;
					
			case WHAT.noInputPassword:
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.no_input_password)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {									
							isShowingDialog = false;
							dialog.dismiss();
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {            				        					
							// Returning true marks the back press as handled once the dialog is
							// dismissed.
							if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {								
								isShowingDialog = false;
								dialog.dismiss();
								return true;
							}
							
							return false;
						}
					})
					.show();
				break;
				
			case WHAT.noInputAll:
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.no_input_all)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {									
							isShowingDialog = false;
							dialog.dismiss();							
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {            				        					
							if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {								
								isShowingDialog = false;
								dialog.dismiss();
								return true;
							}
							
							return false;
						}
					})
					.show();
				break;
				
			case WHAT.invalidPassword:
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.invalid_password)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							dialog.dismiss();
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {            				        					
							if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								isShowingDialog = false;
								dialog.dismiss();
								return true;
							}
							
							return false;
						}
					})
					.show();
				break;
				
			case WHAT.invalidSsid:
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.valid_ssid)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							dialog.dismiss();
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {            				        					
							if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {								
								isShowingDialog = false;
								dialog.dismiss();
								return true;
							}
							
							return false;
						}
					})
					.show();
				break;
				
			// Shown when every client in a first round failed. Yes retries the failed ones; No
			// only closes the dialog and leaves the phone's settings unchanged.
			case WHAT.retry_all:
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.hotspot_info_change_fail_all)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {									
							dialog.dismiss();
							
							retryChangeHotspotSettings();	
						}
					})
					.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {											
							dialog.dismiss();							
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						// Returns false for every key, so back falls through to the dialog's
						// default handling.
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {            				        					
							return false;
						}
					})
					.show();
				break;
				
			// Lists the failed clients from failClientStr. Yes sets isRetry and retries; No
			// applies the new values to the phone even though some clients failed.
			case WHAT.retry:
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(failClientStr)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {									
							isRetry = true;
							dialog.dismiss();
							
							retryChangeHotspotSettings();
						}
					})
					.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {											
							// settingFailAddressInfo always starts with a heading, so it is null
							// only when building it threw. In that case the values are applied at
							// once; otherwise fail_info shows the failed clients first.
							failAddressInfo = settingFailAddressInfo();
							
							if(failAddressInfo == null) {
								isShowingDialog = false;
								
								dialog.dismiss();
								
								// Writes the phone's access point configuration and stores the
								// values in preferences, then turns the access point off and
								// closes.
								setNewHotspotInfo();
								setHotspotInfoPref();
								
								Manager.mNetworkManager.setWifiApEnabled(null, false);
								
								finish();
							}else {								
								dialog.dismiss();
								
								showAlertDialog(WHAT.fail_info);
							}
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {            				        					
							// Back here takes the same apply path as No, but without showing
							// fail_info.
							if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								dialog.dismiss();
								
								setNewHotspotInfo();
								setHotspotInfoPref();
								
								Manager.mNetworkManager.setWifiApEnabled(null, false);
								
								finish();
							}
							
							return false;
						}
					})
					.show();
				break;
				
			// Shown once the phone accepted the new configuration; OK or back turns the access
			// point off and closes.
			case WHAT.AckSuccess:
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.set_hotspot_apply_success)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {									
							isShowingDialog = false;
							isRetry = false;
							
							dialog.dismiss();
							
							Manager.mNetworkManager.setWifiApEnabled(null, false);
							finish();
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {            				        					
							if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {								
								isShowingDialog = false;
								isRetry = false;
								
								dialog.dismiss();
								
								Manager.mNetworkManager.setWifiApEnabled(null, false);
								finish();
								
								return true;
							}
																					
							return false;
						}
					})
					.show();
				break;
				
			// Shown on the first failed save reply.
			case WHAT.Fail:
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.set_hotspot_apply_fail)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {							
							isShowingDialog = false;							
							dialog.dismiss();
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {            				        					
							if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {								
								isShowingDialog = false;
								dialog.dismiss();
								return true;
							}
														
							return false;
						}
					})
					.show();
				break;
				
			case WHAT.SsidPwdEqual:
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.hotspot_info_equals)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {							
							isShowingDialog = false;							
							dialog.dismiss();							
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {            				        					
							if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								isShowingDialog = false;
								dialog.dismiss();
								return true;
							}
						
							return false;
						}
					})
				.show();
				break;
				
			// Shown when setNewHotspotInfo returned false after the clients were updated; it only
			// clears isRetry and leaves the activity open.
			case WHAT.PhoneFail:
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.set_hotspot_apply_phone_fail)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {							
							isShowingDialog = false;
							isRetry = false;
							
							dialog.dismiss();							
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {            				        					
							if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {								
								isShowingDialog = false;
								isRetry = false;
								
								dialog.dismiss();
								return true;
							}
														
							return false;
						}
					})
					.show();
				break;
				
			// Lists the failed clients; OK or back applies the values to the phone regardless and
			// closes.
			case WHAT.fail_info:
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(failAddressInfo)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {									
							isShowingDialog = false;
							dialog.dismiss();							
							
							setNewHotspotInfo();
							setHotspotInfoPref();
							
							Manager.mNetworkManager.setWifiApEnabled(null, false);
							finish();							
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {            				        					
							if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {								
								isShowingDialog = false;
								dialog.dismiss();
								
								setNewHotspotInfo();
								setHotspotInfoPref();
								
								Manager.mNetworkManager.setWifiApEnabled(null, false);
								finish();															
							}
														
							return false;
						}
					})
					.show();
				break;
				
			case WHAT.invalidPassword2:
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.invalid_password2)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							dialog.dismiss();
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {            				        					
							if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								isShowingDialog = false;
								dialog.dismiss();
								return true;
							}
							
							return false;
						}
					})
					.show();
				break;
		}
	}
	
	/**
	 * Built with the no-argument constructor while the activity is created on the main thread, so
	 * every message runs on the main looper. All counter and slot updates happen here, apart from
	 * the workers.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			try {
				switch(msg.what) {
					// A failed reply still counts toward max_count. Example: with max_count 3 and
					// replies Fail(ip1), Success, Fail(ip3), the third reply brings successCount
					// to 3 and slots 1 and 3 are set. isAllFail(3) counts 2 and returns false, so
					// the retry dialog lists those two clients.
					case WHAT.Fail:						
						{
							successCount ++;
							
							// Only change workers attach an address; it is used to look up the
							// slot.
							if(msg.obj != null) {
								String str = (String)msg.obj;
								settingFailAddress(str);
							}
							
							// Runs when the replies received reach max_count, and again for each
							// later reply in the same round.
							if(max_count <= successCount) {
								stopThread();
																							
								Common.log("Fail max_count");
								
								failClientStr = setFailClientStr();
								Common.log("Fail max_count = " + max_count + ", isRetry = " + isRetry);
								boolean isAllfail = isAllFail(max_count);
								Common.log("isAllFail = " + isAllfail);
								
								// When every counted client failed, a first round offers retry_all
								// and a round after a Yes in the retry dialog offers retry; a
								// partial failure always offers retry. From four upward the check
								// uses 4, the number of slots.
								if(max_count == 1) {
									if(isAllFail(1) == true) {
										if(isRetry == true) {
											showAlertDialog(WHAT.retry);
										}else {
											showAlertDialog(WHAT.retry_all);
										}
									}
								}else if(max_count == 2) {
									if(isAllFail(2) == true) {
										if(isRetry == true) {
											showAlertDialog(WHAT.retry);
										}else {
											showAlertDialog(WHAT.retry_all);
										}
									}else {
										showAlertDialog(WHAT.retry);										
									}
								}else if(max_count == 3) {
									if(isAllFail(3) == true) {
										if(isRetry == true) {
											showAlertDialog(WHAT.retry);
										}else {
											showAlertDialog(WHAT.retry_all);
										}
									}else {
										showAlertDialog(WHAT.retry);										
									}
								}else if(max_count >= 4) {
									if(isAllFail(4) == true) {
										if(isRetry == true) {
											showAlertDialog(WHAT.retry);
										}else {
											showAlertDialog(WHAT.retry_all);
										}
									}else {
										showAlertDialog(WHAT.retry);										
									}
								}
							}						
						}
						break;
						
					// When the last reply is a success, the round either offers a retry if any
					// slot holds a failure, choosing the dialog as the Fail branch does, or, with
					// no failures, applies the values to the phone.
					case WHAT.Success:					
						{
							Common.log("Success");
							successCount ++;
							
							if(max_count <= successCount) {
								stopThread();
																																
								Common.log("max count Success");
								
								if(failAddress1 != null 
									|| failAddress2 != null 
									|| failAddress3 != null 
									|| failAddress4 != null) {																												
									failClientStr = setFailClientStr();
									
									if(max_count == 1) {
										if(isAllFail(1) == true) {
											showAlertDialog(WHAT.retry_all);										
										}
									}else if(max_count == 2) {
										if(isAllFail(2) == true) {
											if(isRetry == true) {
												showAlertDialog(WHAT.retry);
											}else {
												showAlertDialog(WHAT.retry_all);
											}
										}else {
											showAlertDialog(WHAT.retry);
										}
									}else if(max_count == 3) {
										if(isAllFail(3) == true) {
											if(isRetry == true) {
												showAlertDialog(WHAT.retry);
											}else {
												showAlertDialog(WHAT.retry_all);
											}
										}else {
											showAlertDialog(WHAT.retry);
										}
									}else if(max_count >= 4) {
										if(isAllFail(4) == true) {
											if(isRetry == true) {
												showAlertDialog(WHAT.retry);
											}else {
												showAlertDialog(WHAT.retry_all);
											}
										}else {
											showAlertDialog(WHAT.retry);
										}
									}									
								}else {
									// All clients were updated, so the phone's own access point is
									// changed. On success the values are also stored in
									// preferences; otherwise PhoneFail is shown.
									boolean res = setNewHotspotInfo();
									if(res == true) {
										setHotspotInfoPref();
										showAlertDialog(WHAT.AckSuccess);
									}else {
										showAlertDialog(WHAT.PhoneFail);
									}									
								}
							}
						}
						break;
						
					// Any failed save ends the round at once; isAckFail keeps later AckFail
					// replies from showing more dialogs.
					case WHAT.AckFail:
						stopThread();
						if(isAckFail == false) {
							isAckFail = true;
							showAlertDialog(WHAT.Fail);
						}
						break;
						
					// When AckSuccess replies reach max_count, the phone's configuration is
					// written and the result dialog is chosen from that result. AckSuccess serves
					// both as the message code and as the dialog id.
					case WHAT.AckSuccess:
						{
							Common.log("Ack Success");
							ackSuccessCount ++;
							
							if(max_count <= ackSuccessCount) {
								Common.log("max count Ack Success");
								
								boolean res = setNewHotspotInfo();
								Common.log("set Phone = " + res);
								stopThread();
								
								if(res == true) {									
									showAlertDialog(WHAT.AckSuccess);
								}else {
									showAlertDialog(WHAT.PhoneFail);
								}
							}
						}
						break;
				};
			}catch(Throwable e) {
				Common.printStackTrace(e);
			}
		}
	};
	
	/**
	 * Rejects a whole insertion unless every character of source is an ASCII letter: returning ""
	 * drops it and null keeps it. It tests all of source rather than start to end, so typing "a"
	 * passes while pasting "ab1" inserts nothing. A deletion passes an empty source, which fails
	 * the pattern, and "" then leaves the deletion as it is.
	 */
	public InputFilter filterAlpha = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile("^[a-zA-Z]+$");
			
			if(!ps.matcher(source).matches()) {
				return "";
			}
			
			return null;
		}
	};
	
	/**
	 * Same as filterAlpha but ASCII digits are allowed as well, so "ab1" is kept and "ab_" is
	 * dropped.
	 */
	public InputFilter filterAlphaNum = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
			
			if(!ps.matcher(source).matches()) {
				return "";
			}
			
			return null;
		}
	};
	
	/**
	 * Integer codes used both as Handler what values and as showAlertDialog ids; Fail and
	 * AckSuccess serve both roles. Values must stay distinct, since duplicates would not compile
	 * as case labels in those switches.
	 */
	private class WHAT {
		private static final int loginFail = 1;
		private static final int noInputSsid = 2;
		private static final int noInputPassword = 3;
		private static final int invalidPassword = 4;
		private static final int noInputAll = 5;
		private static final int Fail = 6;
		private static final int AckSuccess = 7;
		private static final int AckFail = 8;
		private static final int SsidPwdEqual = 9;
		private static final int PhoneFail = 10;
		private static final int invalidSsid = 11;
		private static final int invalidPassword2 = 12;
		private static final int invalidSsid2 = 13;
		private static final int retry = 14;
		private static final int retry_all = 15;
		private static final int fail_info = 16;
		private static final int Success = 0;
	};
	
	/**
	 * Maps a reply address back to its slot by comparing it with Common.ipAddr1 to ipAddr4 in
	 * order, and stores the client id there. An address that matches none is ignored, and if two
	 * addresses are equal the first matching slot wins.
	 */
	private void settingFailAddress(String ip) {
		try {
			String str = Common.prefInfo.getClientId(ip);
			
			if(ip.equals(Common.ipAddr1)) {				
				failAddress1 = str;
			}else if(ip.equals(Common.ipAddr2)) {
				failAddress2 = str;
			}else if(ip.equals(Common.ipAddr3)) {
				failAddress3 = str;
			}else if(ip.equals(Common.ipAddr4)) {
				failAddress4 = str;
			}
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Builds the fail_info text: the hotspot_info_fail_alarm heading, a blank line, then one line
	 * per failed slot in slot order. With slots 2 and 4 set, the result is the heading, a blank
	 * line, failAddress2 and failAddress4, each ending in a newline. Returns null only if building
	 * throws.
	 */
	private String settingFailAddressInfo() {
		String info = null;
		
		try {
			String str = getResources().getString(R.string.hotspot_info_fail_alarm);
							
			info = str + "\n\n";
			
			if(failAddress1 != null) {												
				info += failAddress1 + "\n";
			}
			
			if(failAddress2 != null) {												
				info += failAddress2 + "\n";
			}
			
			if(failAddress3 != null) {												
				info += failAddress3 + "\n";
			}
			
			if(failAddress4 != null) {												
				info += failAddress4 + "\n";
			}		
		}catch(Throwable e) {
			Common.printStackTrace(e);
			info = null;
		}
		
		return info;
	}
	
	/**
	 * Same layout as settingFailAddressInfo, but under the change-failed heading. The result is
	 * stored in failClientStr for the retry dialog.
	 */
	private String setFailClientStr() {
		String s = null;
		
		try {
			String failStr = getResources().getString(R.string.hotspot_info_change_fail);
							
			s = failStr + "\n\n";
			
			if(failAddress1 != null) {												
				s += failAddress1 + "\n";
			}
			
			if(failAddress2 != null) {												
				s += failAddress2 + "\n";
			}
			
			if(failAddress3 != null) {												
				s += failAddress3 + "\n";
			}
			
			if(failAddress4 != null) {												
				s += failAddress4 + "\n";
			}
		}catch(Throwable e) {
			Common.printStackTrace(e);
			s = null;
		}
		
		return s;
	}
	
	/**
	 * Counts the non-null fail slots and reports whether that count equals max exactly. With max 2
	 * and one failed slot it returns false; with max 1 and one failed slot it returns true. Any
	 * exception gives false.
	 */
	private boolean isAllFail(int max) {		
		boolean result = false;
		
		try {
			int count = 0;
			
			if(failAddress1 != null) {				
				count ++;
			}
			
			if(failAddress2 != null) {								
				count ++;
			}
			
			if(failAddress3 != null) {
				count ++;
			}
			
			if(failAddress4 != null) {
				count ++;
			}
			
			if(count == max) {				
				result = true;
			}
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
		
		return result;
	}
	
	/**
	 * Stores the new SSID and password through Common.prefInfo. The dialog apply paths call it
	 * after setNewHotspotInfo whatever that returned; the all-success path calls it only when that
	 * returned true.
	 */
	private void setHotspotInfoPref() {
		try {
			Common.prefInfo.putHotspotSsid(hotspotInfo.newSsid);
			Common.prefInfo.putHotspotPwd(hotspotInfo.newPwd);
		}catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * The current values come from the phone in prepare; the new values come from the fields on
	 * each OK press.
	 */
	private class HotspotInfo {
		public String currentSsid = null;
		public String currentPwd = null;
		public String newSsid = null;
		public String newPwd = null;		
	}
}
