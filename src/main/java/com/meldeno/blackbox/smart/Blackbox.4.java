package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.Manager;
import com.meldeno.blackbox.core.Util;

/**
 * Activity that shows live previews from the device inside the Main tab host. cMode selects the
 * layout: 100002 uses two preview views and 100003 uses four. Modes 100000 and 100001 use a single
 * preview thread and the settings in Manager.mSettings.
 */
public class Blackbox extends Activity {

	private Bitmap bm = null;
	private int selected = 0;
	private int old_selected = 0;

	private ImageView mImageView = null;
	private ImageView mImageView2 = null;
	private ImageView mImageView3 = null;
	
	private ImageView mImageView4 = null;

	private Thread previewThread = null;
	
	private Thread previewThread2 = null;
	private Thread previewThread3 = null;
	
	private Thread previewThread4 = null;

	private int cMode = -1;

	private boolean fullScreen = false;

	private boolean beforeFullScreen = false;
	
	private boolean init_view_rate = false;
	private boolean init_view_rate1 = false;
	private boolean init_view_rate2 = false;
	private boolean init_view_rate3 = false;
	
	private boolean init_view_rate4 = false;
	
	private SelectedImage selected_image_view;
	
	private boolean eachClientReconnecting = false;
	private boolean eachClientReconnecting2 = false;
	private boolean eachClientReconnecting3 = false;
	
	private boolean eachClientReconnecting4 = false;
	
	/**
	 * Switches between the full-screen layout and the tabbed layout. setContentView discards the
	 * previous view tree, so every ImageView field must be looked up again and its listeners
	 * attached again after each swap. Only modes 100002 and 100003 change layout here; other modes
	 * only change the visibility of the ad area and the tabs.
	 */
	private void beforeFullScreen(boolean full) {
		try {
			Main parent = (Main) this.getParent();
			TabWidget tab = parent.tabHost.getTabWidget();
			View v = parent.findViewById(R.id.ad_bg);
			// The flag is recorded before any layout work, so it reflects the request even if a
			// later step throws.
			beforeFullScreen = full;
			if (full) {
				v.setVisibility(View.GONE);
				tab.setVisibility(View.GONE);
				if( cMode == 100002){
					this.setContentView(R.layout.blackbox_fullscreen_2ch);
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					mImageView = (ImageView) findViewById(R.id.preview_fullscreen);
					mImageView2 = (ImageView) findViewById(R.id.preview_fullscreen2);
					this.resetScreen();
					setImageViewClickListener();
				}			
				else if( cMode == 100003){	
					
					this.setContentView(R.layout.blackbox_fullscreen_4ch);
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					mImageView = (ImageView) findViewById(R.id.preview_fullscreen);
					mImageView2 = (ImageView) findViewById(R.id.preview_fullscreen2);
					mImageView3 = (ImageView) findViewById(R.id.preview_fullscreen3);
					mImageView4 = (ImageView) findViewById(R.id.preview_fullscreen4);					
					this.resetScreen();
					setImageViewClickListener();
					
				}
			} else {
				// Previews are stopped before the old views are dropped. connectClient2 or
				// connectClient3 below starts them again against the new views.
				stopPreview(0);
				v.setVisibility(View.VISIBLE);
				tab.setVisibility(View.VISIBLE);
				
				if(cMode == 100002){
					this.setContentView(R.layout.blackbox_2ch);
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mImageView = (ImageView) findViewById(R.id.ImageView01);
					mImageView2 = (ImageView) findViewById(R.id.ImageView02);
					
					this.resetScreen();
					prepareAPVersion();
					setSpinnerAP();
					
					setImageViewClickListener();
					
					connectClient2(true);
				}
				else if(cMode == 100003){
					this.setContentView(R.layout.blackbox_4ch);
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mImageView = (ImageView) findViewById(R.id.ImageView01);
					mImageView2 = (ImageView) findViewById(R.id.ImageView02);
					mImageView3 = (ImageView) findViewById(R.id.ImageView03);
					mImageView4 = (ImageView) findViewById(R.id.ImageView04);
					
					this.resetScreen();
					prepareAPVersion();
					setSpinnerAP();
					
					setImageViewClickListener();
					
					connectClient3(true);
				}
				setEntrySetupButtonListener();
				
				// 언어설정에 따른 변경(한국어)
				if ( Manager.mSystemManager.getSystemLanguage().equals("ko") ) {
					Button but = (Button)findViewById(R.id.full_screen);
					but.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
				}
			}
			
			// for global variable re-setting!
			init_view_rate = false;
			init_view_rate1 = false;
			init_view_rate2 = false;
			init_view_rate3 = false;
			init_view_rate4 = false;
			
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private void savePreference() {
		try {
			Common.prefInfo.putSelected(selected);
			// old_selected only follows selected after putSelected has returned without throwing.
			old_selected = selected;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
 /**
  * Sizes the main preview view to 16:9, based on the screen size.
  */
 private void setBitmapImage() {
	try {
		int mDisplayWidth = mImageView.getRootView().getWidth();
		int mDisplayHeight = mImageView.getRootView().getHeight();
		
		// The root view measures 0x0 until the first layout pass, so the display size is used
		// instead.
		if( mDisplayWidth == 0 || mDisplayHeight ==0 ){
			WindowManager mWindowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			Display mDisplay = mWindowManager.getDefaultDisplay();
			mDisplayWidth = mDisplay.getWidth();
			mDisplayHeight = mDisplay.getHeight();
		}

		int max = 0;
		// Full screen is forced to landscape, so the longer side is the width; windowed mode is
		// portrait and uses the shorter side. For a 1280x720 display, full screen gives 1280x720
		// and windowed gives 720x405.
		if( fullScreen ){
			max = Math.max(mDisplayHeight, mDisplayWidth);
		}
		else{
			max = Math.min(mDisplayHeight, mDisplayWidth);
		}

		// This size is used when no frame has been decoded yet.
		int width = 736;
		int height = 480;
		if(bm != null){
			width = bm.getWidth();
			height = bm.getHeight();
		}
		int new_width = max;
		
		// This is height per 16 units of width. For 736x480, 480*16/736 gives 10 after truncation.
		// A bitmap with zero width would throw ArithmeticException, which the catch below handles.
		int ratio = height * 16 / width;
		ViewGroup.LayoutParams params = mImageView.getLayoutParams();
		
		int old_w = params.width;
		int old_h = params.height;			
		
		// keep a 16:9 aspect ratio
		int r = new_width * 9 / 16;
		
		params.width = new_width;
		params.height = r;
		// The params object is mutated in place; setting it again is what requests a new layout.
		mImageView.setLayoutParams(params);

		Common.log("full="+fullScreen+","+ratio+","+new_width+","+r+",max="+max);
	} catch (Throwable e) {
		Common.printStackTrace(e);
	}
 }

	/**
	 * The preview is stopped before the format request so it does not compete with the request. If
	 * the request fails, the preview is restarted and the CGI error text is shown.
	 */
	private void formatDevice() {
		try {
			stopPreview(0);
			int ret = Main.manager.mCommClient.mCgi.cgi16_format_sdcard(Common.ipAddr);
			if (ret == 0 || ret == -1) { // -1 is treated as success as well
				showHome(R.string.device_format_complete);
			} else {
				startPreview();
				Util.alert(
						getResources().getString(R.string.alert),
						Main.manager.mCommClient.mCgi
								.getErrorString());
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Same flow as formatDevice. Both 0 and -1 count as success, and success returns home.
	 */
	private void setTimeDevice() {
		try {
			stopPreview(0);
			int ret = Main.manager.mCommClient.mCgi.cgi10_time_set(Common.ipAddr, false);
			if (ret == 0 || ret == -1) { // -1 is treated as success as well
				showHome(R.string.device_timeset_ok);
			} else {
				startPreview();
				Util.alert(
						getResources().getString(R.string.alert),
						Main.manager.mCommClient.mCgi
								.getErrorString());
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.device_option, menu);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return true;
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		try {
			Common.log(item.toString());
			// Reconnect skips the validity check because it is the way out of the invalid state.
			if( item.getItemId() != R.id.device_reconnect ){
				if (cMode == 100000 || cMode == 100001) {
					if (previewThread == null || Manager.mSettings.isValid == false) {
						Util.alert(
								getResources().getString(
										R.string.alert),
								getResources()
										.getString(
												R.string.setup_indentify_device));
						// In modes 100000 and 100001 an invalid connection aborts here. In the
						// multi-view branch below, the alert is shown and the switch still runs.
						return false;
					}
				}
				else{
					// View numbers 0, 1, 2 and 4 are paired with previewThread to previewThread4
					// and mSettings1 to mSettings4. Any other number matches no branch.
					if( selected_image_view.getImageViewNum()==0 ){
						if (previewThread == null || Manager.mSettings1.isValid == false) {
							Util.alert(
									getResources().getString(
											R.string.alert),
									getResources()
											.getString(
													R.string.setup_indentify_device));
						}
					}
					else if( selected_image_view.getImageViewNum()==1 ){
						if (previewThread2 == null || Manager.mSettings2.isValid == false) {
							Util.alert(
									getResources().getString(
											R.string.alert),
									getResources()
											.getString(
													R.string.setup_indentify_device));
						}
					}
					else if( selected_image_view.getImageViewNum()==2 ){
						if (previewThread3 == null || Manager.mSettings3.isValid == false) {
							Util.alert(
									getResources().getString(
											R.string.alert),
									getResources()
											.getString(
													R.string.setup_indentify_device));
						}
					}
					else if( selected_image_view.getImageViewNum()==4 ){
						if (previewThread4 == null || Manager.mSettings4.isValid == false) {
							Util.alert(
									getResources().getString(
											R.string.alert),
									getResources()
											.getString(
													R.string.setup_indentify_device));
						}
					}
				}
			}
			switch (item.getItemId()) {
			case R.id.device_mode_set:
				// The preview is stopped before Setup takes over. The result comes back with
				// request code 2.
				stopPreview(0);
				Intent intent = new Intent(Blackbox.this,
						Setup.class);
				startActivityForResult(intent, 2);
				break;
			case R.id.time_set:
				showAlertDialog(700);
				break;
			case R.id.device_format:
				showAlertDialog(515);
				break;
			case R.id.device_reconnect:
				if (cMode == 100000){
					connect(true);
				}
				else if(cMode == 100001){
					connectClient(true);
				}
				else if(cMode == 100002 || cMode == 100003){
					if( selected_image_view.getImageViewNum()==0 ){
						eachClientReconnecting = true;
						startPreviewEX(true, false,false,false);
					}
					else if( selected_image_view.getImageViewNum()==1 ){
						eachClientReconnecting2 = true;
						startPreviewEX(false, true,false,false);
					}
					else if( selected_image_view.getImageViewNum()==2 ){
						eachClientReconnecting3 = true;
						startPreviewEX(false, false,true,false);
					}
					else if( selected_image_view.getImageViewNum()==4 ){
						eachClientReconnecting4 = true;
						startPreviewEX(false, false,false,true);
					}
						
				}
				break;
			case R.id.image_sharing_menu:
				showAlertDialog(522);
				break;
			case R.id.connect_mode:
				if (cMode == 100000)
					showAlertDialog(521);
				else if(cMode == 100001)
					showAlertDialog(520);
				break;
			default:
				Common.log_e("programming error!");
				break;
			}
			// false is returned even when an item was handled.
			return false;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return false;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Reconnect is always hidden here, though onOptionsItemSelected still handles it.
		menu.findItem(R.id.device_reconnect).setVisible(false); ///// main menu에서 안나오도록 지워..
		// Device items are visible only when the matching preview thread exists and its settings
		// are valid. image_sharing_menu is always hidden. connect_mode is shown only in modes
		// 100000 and 100001. Model 12 currently gets the same visible set as other models.
		if (cMode == 100000 || cMode == 100001) {
			if (previewThread != null && Manager.mSettings.isValid == true) {
				if( Manager.BlackBox_Model == 12){
					menu.findItem(R.id.time_set).setVisible(true);
					menu.findItem(R.id.device_mode_set).setVisible(true);
					menu.findItem(R.id.device_format).setVisible(true);
					
					menu.findItem(R.id.connect_mode).setVisible(true);
					
					menu.findItem(R.id.image_sharing_menu).setVisible(false);
					
				}else{
					menu.findItem(R.id.device_mode_set).setVisible(true);
					menu.findItem(R.id.time_set).setVisible(true);
					menu.findItem(R.id.device_format).setVisible(true);
					menu.findItem(R.id.connect_mode).setVisible(true);
					menu.findItem(R.id.image_sharing_menu).setVisible(false);
				}
			} else {
				menu.findItem(R.id.device_mode_set).setVisible(false);
				menu.findItem(R.id.time_set).setVisible(false);
				menu.findItem(R.id.device_format).setVisible(false);
				menu.findItem(R.id.connect_mode).setVisible(false);
				menu.findItem(R.id.image_sharing_menu).setVisible(false);
			}
		} else {
			// selected_image_view must be set in multi-view modes. This method has no catch, so a
			// null here propagates to the framework.
			if( selected_image_view.getImageViewNum()==0 ){
				if (previewThread != null && Manager.mSettings1.isValid == true) {
					if( Manager.BlackBox_Model == 12){
						menu.findItem(R.id.time_set).setVisible(true);
						menu.findItem(R.id.device_mode_set).setVisible(true);
						menu.findItem(R.id.device_format).setVisible(true);
						
						menu.findItem(R.id.connect_mode).setVisible(false);
						
						menu.findItem(R.id.image_sharing_menu).setVisible(false);
						
					}else{
						menu.findItem(R.id.device_mode_set).setVisible(true);
						menu.findItem(R.id.time_set).setVisible(true);
						menu.findItem(R.id.device_format).setVisible(true);
						menu.findItem(R.id.connect_mode).setVisible(false);
						menu.findItem(R.id.image_sharing_menu).setVisible(false);
					}
				} else {
					menu.findItem(R.id.device_mode_set).setVisible(false);
					menu.findItem(R.id.time_set).setVisible(false);
					menu.findItem(R.id.device_format).setVisible(false);
					menu.findItem(R.id.connect_mode).setVisible(false);
					menu.findItem(R.id.image_sharing_menu).setVisible(false);
				}
			}
			else if( selected_image_view.getImageViewNum()==1 ){
				if (previewThread2 != null && Manager.mSettings2.isValid == true) {
					if( Manager.BlackBox_Model == 12){
						menu.findItem(R.id.time_set).setVisible(true);
						menu.findItem(R.id.device_mode_set).setVisible(true);
						menu.findItem(R.id.device_format).setVisible(true);
						
						menu.findItem(R.id.connect_mode).setVisible(false);
						
						menu.findItem(R.id.image_sharing_menu).setVisible(false);
						
					}else{
						menu.findItem(R.id.device_mode_set).setVisible(true);
						menu.findItem(R.id.time_set).setVisible(true);
						menu.findItem(R.id.device_format).setVisible(true);
						menu.findItem(R.id.connect_mode).setVisible(false);
						menu.findItem(R.id.image_sharing_menu).setVisible(false);
					}
				} else {
					menu.findItem(R.id.device_mode_set).setVisible(false);
					menu.findItem(R.id.time_set).setVisible(false);
					menu.findItem(R.id.device_format).setVisible(false);
					menu.findItem(R.id.connect_mode).setVisible(false);
					menu.findItem(R.id.image_sharing_menu).setVisible(false);
				}
			}
			else if( selected_image_view.getImageViewNum()==2 ){
				if (previewThread3 != null && Manager.mSettings3.isValid == true) {
					if( Manager.BlackBox_Model == 12){
						menu.findItem(R.id.time_set).setVisible(true);
						menu.findItem(R.id.device_mode_set).setVisible(true);
						menu.findItem(R.id.device_format).setVisible(true);
						
						menu.findItem(R.id.connect_mode).setVisible(false);
						
						menu.findItem(R.id.image_sharing_menu).setVisible(false);
						
					}else{
						menu.findItem(R.id.device_mode_set).setVisible(true);
						menu.findItem(R.id.time_set).setVisible(true);
						menu.findItem(R.id.device_format).setVisible(true);
						menu.findItem(R.id.connect_mode).setVisible(false);
						menu.findItem(R.id.image_sharing_menu).setVisible(false);
					}
				} else {
					menu.findItem(R.id.device_mode_set).setVisible(false);
					menu.findItem(R.id.time_set).setVisible(false);
					menu.findItem(R.id.device_format).setVisible(false);
					menu.findItem(R.id.connect_mode).setVisible(false);
					menu.findItem(R.id.image_sharing_menu).setVisible(false);
				}
			}
			else if( selected_image_view.getImageViewNum()==4 ){
				if (previewThread4 != null && Manager.mSettings4.isValid == true) {
					if( Manager.BlackBox_Model == 12){
						menu.findItem(R.id.time_set).setVisible(true);
						menu.findItem(R.id.device_mode_set).setVisible(true);
						menu.findItem(R.id.device_format).setVisible(true);
						
						menu.findItem(R.id.connect_mode).setVisible(false);
						
						menu.findItem(R.id.image_sharing_menu).setVisible(false);
						
					}else{
						menu.findItem(R.id.device_mode_set).setVisible(true);
						menu.findItem(R.id.time_set).setVisible(true);
						menu.findItem(R.id.device_format).setVisible(true);
						menu.findItem(R.id.connect_mode).setVisible(false);
						menu.findItem(R.id.image_sharing_menu).setVisible(false);
					}
				} else {
					menu.findItem(R.id.device_mode_set).setVisible(false);
					menu.findItem(R.id.time_set).setVisible(false);
					menu.findItem(R.id.device_format).setVisible(false);
					menu.findItem(R.id.connect_mode).setVisible(false);
					menu.findItem(R.id.image_sharing_menu).setVisible(false);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * In full screen, id 1 leaves full screen and shows nothing. Otherwise every managed dialog
	 * listed is dismissed first, so only one is open at a time.
	 */
	private void showAlertDialog(int id) {
		try {
			Common.log_i("" + id);
			if (1 == id && fullScreen) {
				fullScreen(false);
				return;
			}
			try {
				// dismissDialog throws IllegalArgumentException for an id that was never shown, so
				// each call is wrapped in its own try.
				dismissDialog(0);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(1);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(301);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(400);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(700);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(502);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(503);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(1002);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(1001);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(2222);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(515);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(601);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(602);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(603);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(604);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(513);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(505);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(510);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(512);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(518);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(519);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(517);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(516);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(522);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(523);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(524);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(525);
			} catch (Throwable ignore) {
			}

			Util.hideAlert();

			// A negative id only closes the open dialogs and the alert.
			if (id > -1) {
				// The progress indicator is cleared before the new dialog is shown.
				stopProgress();
				showDialog(id);
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
}
