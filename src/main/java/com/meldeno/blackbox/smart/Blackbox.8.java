package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.common.SetupFile;
import com.meldeno.blackbox.core.Manager;
import com.meldeno.blackbox.core.Util;

/**
 * Activity showing up to four client previews. The selected preview decides Common.ipAddr,
 * Main.selectedClient and Manager.mSettings for every later command.
 */
public class Blackbox extends Activity {

	private ImageView mImageView = null;
	private ImageView mImageView2 = null;
	private ImageView mImageView3 = null;
	private ImageView mImageView4 = null;
	
	private SetupFile.DATA mData = null;
	private int cMode = -1;
	private String err = null;

	private SelectedImage selected_image_view;
	
	public static boolean isChangeMode = false;
	
	private boolean isModeChanging;
	
	private boolean eachClientReconnecting;
	private boolean eachClientReconnecting2;
	private boolean eachClientReconnecting3;
	private boolean eachClientReconnecting4;

	private boolean preview_sucess_1;
	private boolean preview_sucess_2;
	private boolean preview_sucess_3;
	private boolean preview_sucess_4;
	private int preview_sucess_count;
	
	private boolean isDeviceSetting;
	
	private Thread connectModeChange;
	
	// When the selected client has no working preview, switch to the first client whose preview works.
	private void replaceSelectedClientForPreviewFail() {
		try {

			// View numbers checked here and elsewhere are 0, 1, 2 and 4, matching clients 1 to 4
			// in that order.
			if ((selected_image_view.getImageViewNum() == 0 && !preview_sucess_1)
					|| (selected_image_view.getImageViewNum() == 1 && !preview_sucess_2)
					|| (selected_image_view.getImageViewNum() == 2 && !preview_sucess_3)
					|| (selected_image_view.getImageViewNum() == 4 && !preview_sucess_4)) {

				int resId = -1;
				int model = -1;
				// The first working client wins, in order 1, 2, 3, 4. Manager.mSettings and the
				// model are taken from the same client so they stay paired.
				if(preview_sucess_1){
					resId = R.id.ImageView01;
					model = Manager.mSettings1.mData.model;
					Manager.mSettings = Manager.mSettings1;
				}else if(preview_sucess_2){
					resId = R.id.ImageView02;
					model = Manager.mSettings2.mData.model;
					Manager.mSettings = Manager.mSettings2;
				}else if(preview_sucess_3){
					resId = R.id.ImageView03;
					model = Manager.mSettings3.mData.model;
					Manager.mSettings = Manager.mSettings3;
				}else if(preview_sucess_4){
					resId = R.id.ImageView04;
					model = Manager.mSettings4.mData.model;
					Manager.mSettings = Manager.mSettings4;
				}else{
					// When no preview works, the alert is held back while a device setting is in
					// progress.
					if(!isDeviceSetting){
						err = getResources().getString(R.string.preview_fail);
						showAlertDialog(1);	
					}
				}
				
				setSelectedImageViewBorder(resId, R.drawable.image_border_selected);
				setChangeSelectImageInfo(R.id.ImageView01);
				settingChoiceClient(true);
				// Set after settingChoiceClient so the model matches the settings it just chose.
				Manager.BlackBox_Model = model;
				
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Sends a time-set command to the selected client. Its preview is stopped first and restarted
	 * only if the command fails.
	 */
	private void setTimeDeviceAP() {
		try {
			isDeviceSetting = true;
			int res = 0;
			if(selected_image_view.getImageViewNum() == 0){
				// Each client has its own code, passed to both stopPreview and mHandler: 513, 505,
				// 510 and 512 for clients 1 to 4.
				stopPreview(513);
				mHandler.sendEmptyMessage(513);
				res = Main.manager.mCommClient.mCgi.cgi10_time_set(Common.ipAddr, false);			
				
				// Results 0 and -1 both count as applied: only a toast is shown and the preview is
				// not restarted here.
				if (res == 0 || res == -1){
					String id = Common.prefInfo.getClientId(Common.ipAddr);
					String str = String.format(getResources().getString(R.string.client_time_setting), id);
					Common.toast(str);
				}else{
					// The reconnect flag is set before startPreviewEX, so the restart is seen as a
					// reconnect.
					eachClientReconnecting = true;
					startPreviewEX(true, false, false, false);
					Util.alert(getResources().getString(R.string.alert),
							Main.manager.mCommClient.mCgi.getErrorString());
				}
			}else if(selected_image_view.getImageViewNum() == 1){
				stopPreview(505);
				mHandler.sendEmptyMessage(505);				
				res = Main.manager.mCommClient2.mCgi.cgi10_time_set(Common.ipAddr, false);			
				
				if (res == 0 || res == -1){
					String id = Common.prefInfo.getClientId(Common.ipAddr);
					String str = String.format(getResources().getString(R.string.client_time_setting), id);
					Common.toast(str);
				}else{
					eachClientReconnecting2 = true;
					startPreviewEX(false, true, false, false);
					Util.alert(getResources().getString(R.string.alert),
							Main.manager.mCommClient2.mCgi.getErrorString());
				}
			}else if(selected_image_view.getImageViewNum() == 2){
				stopPreview(510);
				mHandler.sendEmptyMessage(510);				
				res = Main.manager.mCommClient3.mCgi.cgi10_time_set(Common.ipAddr, false);			
				
				if (res == 0 || res == -1){
					String id = Common.prefInfo.getClientId(Common.ipAddr);
					String str = String.format(getResources().getString(R.string.client_time_setting), id);
					Common.toast(str);
				}else{
					eachClientReconnecting3 = true;
					startPreviewEX(false, false, true, false);
					Util.alert(getResources().getString(R.string.alert),
							Main.manager.mCommClient3.mCgi.getErrorString());
				}
			}else if(selected_image_view.getImageViewNum() == 4){
				stopPreview(512);
				mHandler.sendEmptyMessage(512);				
				res = Main.manager.mCommClient4.mCgi.cgi10_time_set(Common.ipAddr, false);			
				
				if (res == 0 || res == -1){
					String id = Common.prefInfo.getClientId(Common.ipAddr);
					String str = String.format(getResources().getString(R.string.client_time_setting), id);
					Common.toast(str);
				}else{
					eachClientReconnecting4 = true;
					startPreviewEX(false, false, false, true);
					Util.alert(getResources().getString(R.string.alert),
							Main.manager.mCommClient4.mCgi.getErrorString());
				}
			}
			// Runs after every branch, so a client whose preview was not restarted gets replaced.
			replaceSelectedClientForPreviewFail();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Same flow as setTimeDeviceAP, but it formats the selected client's SD card.
	 */
	private void formatDeviceAP() {
		try {
			isDeviceSetting = true;
			int res = 0;
			if(selected_image_view.getImageViewNum() == 0){
				stopPreview(513);
				mHandler.sendEmptyMessage(513);
				res = Main.manager.mCommClient.mCgi.cgi16_format_sdcard(Common.ipAddr);
				
				if (res == 0 || res == -1){
					String id = Common.prefInfo.getClientId(Common.ipAddr);
					String str = String.format(getResources().getString(R.string.client_format_apply), id);
					Common.toast(str); 
				}else{
					eachClientReconnecting = true;
					startPreviewEX(true, false, false, false);
					Util.alert(getResources().getString(R.string.alert),
							Main.manager.mCommClient.mCgi.getErrorString());
				}
			}else if(selected_image_view.getImageViewNum() == 1){
				stopPreview(505);
				mHandler.sendEmptyMessage(505);				
				res = Main.manager.mCommClient2.mCgi.cgi16_format_sdcard(Common.ipAddr);		
				
				if (res == 0 || res == -1){
					String id = Common.prefInfo.getClientId(Common.ipAddr);
					String str = String.format(getResources().getString(R.string.client_format_apply), id);
					Common.toast(str); 
				}else{
					eachClientReconnecting2 = true;
					startPreviewEX(false, true, false, false);
					Util.alert(getResources().getString(R.string.alert),
							Main.manager.mCommClient2.mCgi.getErrorString());
				}
			}else if(selected_image_view.getImageViewNum() == 2){
				stopPreview(510);
				mHandler.sendEmptyMessage(510);				
				res = Main.manager.mCommClient3.mCgi.cgi16_format_sdcard(Common.ipAddr);			
				
				if (res == 0 || res == -1){
					String id = Common.prefInfo.getClientId(Common.ipAddr);
					String str = String.format(getResources().getString(R.string.client_format_apply), id);
					Common.toast(str);
				}else{
					eachClientReconnecting3 = true;
					startPreviewEX(false, false, true, false);
					Util.alert(getResources().getString(R.string.alert),
							Main.manager.mCommClient3.mCgi.getErrorString());
				}
			}else if(selected_image_view.getImageViewNum() == 4){
				stopPreview(512);
				mHandler.sendEmptyMessage(512);				
				res = Main.manager.mCommClient4.mCgi.cgi16_format_sdcard(Common.ipAddr);			
				
				if (res == 0 || res == -1){
					String id = Common.prefInfo.getClientId(Common.ipAddr);
					String str = String.format(getResources().getString(R.string.client_format_apply), id);
					Common.toast(str);
				}else{
					eachClientReconnecting4 = true;
					startPreviewEX(false, false, false, true);
					Util.alert(getResources().getString(R.string.alert),
							Main.manager.mCommClient4.mCgi.getErrorString());
				}
			}
			replaceSelectedClientForPreviewFail();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	private void changeHotspotMode(){
		try {
			isModeChanging = true;
			startProgress(getResources().getString(R.string.connectmode_hotspot_change));
			changeHotspotThread();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	private void changeClientMode(){
		try {
			isModeChanging = true;
			startProgress(getResources().getString(R.string.connectmode_client_change));
			changeClientThread();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	private void changeHotspotThread() {
		try {
			connectModeChange = new Thread(new Runnable() {
				public void run() {
					try {
						int result;
						// A failed login posts 517 but the switch is still tried. The handler can
						// then get 517 followed by 516 or 517.
						int res = Main.manager.mCommClient.mCgi.cgi08_login(Common.ipAddr, null, null);
						Thread.sleep(10);
						if(res != 0){
							mHandler.sendEmptyMessage(517);
						}
						result = Main.manager.mCommClient.mCgi.cgi01_client_to_hotspot(Common.ipAddr);
						Thread.sleep(10);
						Common.log("changeHotspotThread res = " + result);

						if(result == 0){
							mHandler.sendEmptyMessage(516);
						}else{
							mHandler.sendEmptyMessage(517);
						}
					} catch (InterruptedException e) {
						Common.log(e.getLocalizedMessage());
					} catch (Throwable e) {
						Common.printStackTrace(e);
					}
				}
			});
			// Daemon, so a pending mode change never keeps the process alive. The field holds only
			// the latest thread.
			connectModeChange.setDaemon(true);
			connectModeChange.start();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	private void changeClientThread() {
		try {
			connectModeChange = new Thread(new Runnable() {
				public void run() {
					try {
						int result;
						// Same pattern as changeHotspotThread, with 518 for success and 519 for
						// failure.
						int res = Main.manager.mCommClient.mCgi.cgi08_login(Common.ipAddr, null, null);
						Thread.sleep(10);
						if(res != 0){
							mHandler.sendEmptyMessage(519);
						}
						result = Main.manager.mCommClient.mCgi.cgi01_hotspot_to_client(Common.ipAddr);
						Thread.sleep(10);
						Common.log("changeClientThread res = " + result);

						if(result == 0){
							mHandler.sendEmptyMessage(518);
						}else{
							mHandler.sendEmptyMessage(519);
						}
					} catch (InterruptedException e) {
						Common.log(e.getLocalizedMessage());
					} catch (Throwable e) {
						Common.printStackTrace(e);
					}
				}
			});
			connectModeChange.setDaemon(true);
			connectModeChange.start();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	private void disconnectHotspot() {
		try {
			Main.mBlackbox = this;
			// Static flag, set before the disconnect starts.
			isChangeMode = true;
			String msg = getResources().getString(R.string.my_hotspot_end);
			// The current Home.selected_client_item is passed in before it is reset to 0.
			Main.wifi.disconnectHotspot(this, mHandler, msg, Home.selected_client_item);
			Home.selected_client_item = 0;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		
	}

	private void setSelectedImageViewBorder(int selectedId,int resId){
		
		try {
			// Reselecting the current view does nothing, not even redrawing the border.
			if(selected_image_view.getResId() == selectedId)
				return;
			
			ImageView image;
			
			// The old view's border is cleared before the new one is drawn, so only one view looks
			// selected.
			image = (ImageView) findViewById(selected_image_view.getResId());
			setImageViewBorder(image, R.drawable.image_border);
			
			image = (ImageView) findViewById(selectedId);
			setImageViewBorder(image, resId);
			
			// Called last, so both lookups above still use the previous selection.
			selected_image_view.putResIdAndViewNum(selectedId);
			
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	private void setChangeSelectImageInfo(int resId){
		try {	
			// Posts 515, then 400 after 10 ms. The sleep blocks the calling thread, which is the
			// UI thread when called from a click. Any exception is ignored silently.
			mHandler.sendEmptyMessage(515);
			Thread.sleep(10);
			mHandler.sendEmptyMessage(400);
			
		} catch (Throwable e) {
			
		}
	}
	
	private void setImageViewClickListener() {
		try {
			// Mode 100002 wires two previews and 100003 wires four. In any other mode the views
			// get no click listeners.
			if (cMode == 100002) {
				if (mImageView != null)
					mImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Common.log("mImageView01 touch Event!!!");
							if(!preview_sucess_1){
								err = getResources().getString(R.string.preview_fail);
								showAlertDialog(513);
							}else{
								setButton(true);
								// Tapping the view that is already selected only calls setButton.
								if(selected_image_view.getResId() != R.id.ImageView01){
									setSelectedImageViewBorder(mImageView.getId(), R.drawable.image_border_selected);
									setChangeSelectImageInfo(mImageView.getId());
									settingChoiceClient(true);
									Manager.BlackBox_Model = Manager.mSettings1.mData.model;
									Manager.mSettings = Manager.mSettings1;
								}
							}
						}
					});

				if (mImageView2 != null)
					mImageView2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Common.log("mImageView02 touch Event!!!");
							if(!preview_sucess_2){
								err = getResources().getString(R.string.preview_fail);
								showAlertDialog(505);
							}else{
								setButton(true);
								if(selected_image_view.getResId() != R.id.ImageView02){
									setSelectedImageViewBorder(mImageView2.getId(), R.drawable.image_border_selected);
									setChangeSelectImageInfo(mImageView2.getId());
									settingChoiceClient(true);
									Manager.BlackBox_Model = Manager.mSettings2.mData.model;
									Manager.mSettings = Manager.mSettings2;
								}
							}
						}
					});
			} else if (cMode == 100003) {
				if (mImageView != null)
					mImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Common.log("mImageView01 touch Event!!!");
							if(!preview_sucess_1){
								err = getResources().getString(R.string.preview_fail);
								showAlertDialog(513);
							}else{
								setButton(true);
								if(selected_image_view.getResId() != R.id.ImageView01){
									setSelectedImageViewBorder(mImageView.getId(), R.drawable.image_border_selected);
									setChangeSelectImageInfo(mImageView.getId());
									settingChoiceClient(true);
									Manager.BlackBox_Model = Manager.mSettings1.mData.model;
									Manager.mSettings = Manager.mSettings1;
								}
							}
						}
					});

				if (mImageView2 != null)
					mImageView2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Common.log("mImageView02 touch Event!!!");
							if(!preview_sucess_2){
								err = getResources().getString(R.string.preview_fail);
								showAlertDialog(505);
							}else{
								setButton(true);
								if(selected_image_view.getResId() != R.id.ImageView02){
									setSelectedImageViewBorder(mImageView2.getId(), R.drawable.image_border_selected);
									setChangeSelectImageInfo(mImageView2.getId());
									settingChoiceClient(true);
									Manager.BlackBox_Model = Manager.mSettings2.mData.model;
									Manager.mSettings = Manager.mSettings2;
								}
							}
						}
					});
				if (mImageView3 != null)
					mImageView3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Common.log("mImageView03 touch Event!!!");
							if(!preview_sucess_3){
								err = getResources().getString(R.string.preview_fail);
								showAlertDialog(510);
							}else{
								setButton(true);
								if(selected_image_view.getResId() != R.id.ImageView03){
									setSelectedImageViewBorder(mImageView3.getId(), R.drawable.image_border_selected);
									setChangeSelectImageInfo(mImageView3.getId());
									settingChoiceClient(true);
									Manager.BlackBox_Model = Manager.mSettings3.mData.model;
									Manager.mSettings = Manager.mSettings3;
								}
							}
						}
					});
				if (mImageView4 != null)
					mImageView4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Common.log("mImageView04 touch Event!!!");
							if(!preview_sucess_4){
								// With no fourth client address, tapping a failed fourth preview
								// shows nothing.
								if(Common.ipAddr4 != null) {
									err = getResources().getString(R.string.preview_fail);
									showAlertDialog(512);
								}
							}else {
								setButton(true);
								if(selected_image_view.getResId() != R.id.ImageView04){
									setSelectedImageViewBorder(mImageView4.getId(), R.drawable.image_border_selected);
									setChangeSelectImageInfo(mImageView4.getId());
									settingChoiceClient(true);
									Manager.BlackBox_Model = Manager.mSettings4.mData.model;
									Manager.mSettings = Manager.mSettings4;
								}
							}

						}
					});
			}
			
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
		
	private void settingChoiceClient(boolean isSetting) {

		try {

			// Does nothing unless the mode is 100002 or 100003 and isSetting is true. Any other
			// view number leaves Common.ipAddr as it was.
			if ((cMode == 100002 || cMode == 100003) && isSetting) {
				
				if (selected_image_view.getImageViewNum() == 0) {
					Common.ipAddr = Common.ipAddr1;
					Manager.mSettings = Manager.mSettings1;
				} else if (selected_image_view.getImageViewNum() == 1) {
					Common.ipAddr = Common.ipAddr2;
					Manager.mSettings = Manager.mSettings2;
				} else if (selected_image_view.getImageViewNum() == 2) {
					Common.ipAddr = Common.ipAddr3;
					Manager.mSettings = Manager.mSettings3;
				} else if (selected_image_view.getImageViewNum() == 4) {
					Common.ipAddr = Common.ipAddr4;
					Manager.mSettings = Manager.mSettings4;
				}		
				
				// Main.selectedClient always mirrors Common.ipAddr after a selection.
				Main.selectedClient = Common.ipAddr;
				
				if (cMode == 100002 || cMode == 100003) {
					TextView idV = (TextView) findViewById(R.id.selected_client_name);
					if (idV != null) {
						String str = Common.prefInfo.getClientId(Common.ipAddr);
						idV.setText(str);
					}
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	
	/**
	 * Counts preview reports until every expected client has reported. 100002 expects 2. 100003
	 * expects 3, or 4 when Common.ipAddr4 is set. On the last report it resets to 0, checks the
	 * selection once and returns true. Example: in 100003 with ipAddr4 set, calls 1 to 3 return
	 * false and call 4 returns true. Other modes never count and always return false.
	 */
	private boolean setPreiveSuccessCount() {

		try {

			if (cMode == 100002) {
				preview_sucess_count++;
				if (preview_sucess_count == 2) {
					preview_sucess_count = 0;
					replaceSelectedClientForPreviewFail();
					return true;
				}
			} else if (cMode == 100003) {
				preview_sucess_count++;
				if(Common.ipAddr4 == null){
					if (preview_sucess_count == 3) {
						preview_sucess_count = 0;
						replaceSelectedClientForPreviewFail();
						return true;
					}
				}else{
					if (preview_sucess_count == 4) {
						preview_sucess_count = 0;
						replaceSelectedClientForPreviewFail();
						return true;
					}
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

		return false;
	}
}
