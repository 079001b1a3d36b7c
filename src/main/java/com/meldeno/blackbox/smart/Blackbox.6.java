package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.Manager;
import com.meldeno.blackbox.core.Util;
import java.util.ArrayList;

public class Blackbox extends Activity {

    /**
     * Model tags matched as substrings of the selected SSID, each paired with the value it writes
     * into Manager.BlackBox_Model.
     */
    public static class CbbModel {
        public static String str250 = "ITB-250";
        public static String str100SP = "ITB-100";
        public static int ITB_250 = 25;
        public static int ITB_100SP = 12;
    }

    public static String selectedSsid = null;

    private Preview preview = null;
    private Preview preview2 = null;
    private Preview preview3 = null;
    private Preview preview4 = null;

    private Bitmap bm = null;
    private Bitmap bm2 = null;
    private Bitmap bm3 = null;
    private Bitmap bm4 = null;

    private int selected = 0;

    private ImageView mImageView = null;
    private ImageView mImageView2 = null;
    private ImageView mImageView3 = null;
    private ImageView mImageView4 = null;

    private ArrayList<String> deviceList = null;
    private ArrayAdapter<String> deviceAdapter = null;
    private boolean initSpinner = false;
    private int cMode = -1;

    private boolean fullScreen = false;
    private boolean beforeFullScreen = false;

    private boolean init_view_rate = false;
    private boolean init_view_rate1 = false;
    private boolean init_view_rate2 = false;
    private boolean init_view_rate3 = false;
    private boolean init_view_rate4 = false;

    private SelectedImage selected_image_view;

    private boolean preview_sucess_1;
    private boolean preview_sucess_2;
    private boolean preview_sucess_3;
    private boolean preview_sucess_4;

    private int preview_sucess_count;

    /**
     * Short press sets the chosen preview's capture flag. Long press calls
     * prepareLocationManager(true) instead and leaves the flag alone. Any exception is logged and
     * swallowed, including one from a null selected_image_view outside mode 100001.
     */
    private void previewCapture(boolean longPress) {
        try {
            // In mode 100001 the first preview is used whatever image view is selected.
            if (cMode == 100001) {
                if (preview != null) {
                    if(longPress) {
                        this.prepareLocationManager(true);
                    } else{
                        preview.capture = true;
                    }
                } else {
                    Common.toast(getResources().getString(R.string.capture_fail_not_preview));
                }
            } else if(selected_image_view.getImageViewNum()==0){
                if (preview != null){
                    if(longPress) {
                        this.prepareLocationManager(true);
                    } else{
                        preview.capture = true;
                    }
                }
                else  {Common.toast(getResources().getString(R.string.capture_fail_not_preview));}
            } else if(selected_image_view.getImageViewNum()==1){
                if (preview2 != null){
                    if(longPress) {
                        this.prepareLocationManager(true);
                    } else{
                        preview2.capture = true;
                    }
                }
                else  {Common.toast(getResources().getString(R.string.capture_fail_not_preview));}
            } else if(selected_image_view.getImageViewNum()==2){
                if (preview3 != null){
                    if(longPress) {
                        this.prepareLocationManager(true);
                    } else{
                        preview3.capture = true;
                    }
                }
                else  {Common.toast(getResources().getString(R.string.capture_fail_not_preview));}
            }  else if(selected_image_view.getImageViewNum()==4){
                if (preview4 != null){
                    if(longPress) {
                        this.prepareLocationManager(true);
                    } else{
                        preview4.capture = true;
                    }
                }
                else  {Common.toast(getResources().getString(R.string.capture_fail_not_preview));}
            }

        } catch (Throwable e) {
            Common.printStackTrace(e);
        }

    }

    /**
     * Always returns true; failures are only logged. With Wi-Fi off it goes through connectWifi,
     * otherwise straight to connectDevice.
     */
    private boolean connect(boolean restart) {
        try {
            // The old preview session is stopped before a new connection attempt starts.
            if (restart) {
                stopPreview(0);
            }
            if (Manager.mNetworkManager.isWifiEnabled() == false) {
                connectWifi();
            } else {
                connectDevice();
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        return true;
    }

    private void reset(boolean showDisconnectMsg) {
        try {
            stopProgress();
            // Main.wifi may not exist yet, so its progress indicator is stopped only when present.
            if(Main.wifi != null) {
                Main.wifi.stopProgress();
            }
            if (showDisconnectMsg == true) {
                showAlertDialog(-1);
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    private void timeout() {
        try {
            // This logs only while an IP address is still being obtained. Dialog 1002 is shown in
            // either case.
            if (Manager.mNetworkManager.state_OBTAINING_IPADDR == true) {
                Common.log_e("");
            }
            showAlertDialog(1002);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
    
    /**
     * Puts the logo back on every view of the current mode and clears the matching init_view_rate
     * flags. Modes outside 100000 to 100003 only get their text labels cleared.
     */
    private void resetScreen() {
        try {
            Common.log_i("");

            TextView replace = ((TextView)findViewById(R.id.mode_text));
            if(replace!=null) {
                replace.setText(getResources().getString(R.string.disconnect_device));
            }

            if (cMode == 100000) {
                if (mImageView != null) {
                    mImageView.setImageResource(R.drawable.preview_logo);
                    setBitmapImage();
                }

                init_view_rate = false;
            } else if (cMode == 100001) {
                if (mImageView != null) {
                    mImageView.setImageResource(R.drawable.preview_logo);
                    setBitmapImage();
                }

                init_view_rate = false;
            } else if (cMode == 100002) {
                if (mImageView != null) {
                    mImageView.setImageResource(R.drawable.preview_logo);
                    mImageView.setBackgroundResource(R.drawable.image_border);
                    // Grid modes give each view half of the width chosen by setBitmapImageEX (f=2,
                    // s=1).
                    setBitmapImageEX(bm, mImageView, 2, 1);
                }
                init_view_rate1 = false;

                if (mImageView2 != null) {
                    mImageView2.setImageResource(R.drawable.preview_logo);
                    mImageView2.setBackgroundResource(R.drawable.image_border);
                    setBitmapImageEX(bm2, mImageView2, 2, 1);
                }
                init_view_rate2 = false;

            } else if (cMode == 100003) {
                if (mImageView != null) {
                    mImageView.setImageResource(R.drawable.preview_logo);
                    mImageView.setBackgroundResource(R.drawable.image_border);
                    setBitmapImageEX(bm, mImageView, 2, 1);

                }
                init_view_rate1 = false;

                if (mImageView2 != null) {
                    mImageView2.setImageResource(R.drawable.preview_logo);
                    mImageView2.setBackgroundResource(R.drawable.image_border);
                    setBitmapImageEX(bm2, mImageView2, 2, 1);
                }
                init_view_rate2 = false;

                if (mImageView3 != null) {
                    mImageView3.setImageResource(R.drawable.preview_logo);
                    mImageView3.setBackgroundResource(R.drawable.image_border);
                    setBitmapImageEX(bm3, mImageView3, 2, 1);
                }
                init_view_rate3 = false;

                if (mImageView4 != null) {
                    mImageView4.setImageResource(R.drawable.preview_logo);
                    mImageView4.setBackgroundResource(R.drawable.image_border);
                    setBitmapImageEX(bm4, mImageView4, 2, 1);
                }
                init_view_rate4 = false;

            }

            final TextView curStatus = (TextView) findViewById(R.id.current_status);
            if (curStatus != null) {
                curStatus.setText("");
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Resets a single view picked by message code: 513 is the first, 505 the second, 510 the third
     * and 512 the fourth. Any other code changes nothing.
     */
    private void resetScreenEX(int msg) {
        try {
            Common.log_i("");


            if (msg == 513) {
                if (mImageView != null) {
                    mImageView.setImageResource(R.drawable.preview_logo);
                    mImageView.setBackgroundResource(R.drawable.image_border);
                    setBitmapImageEX(bm, mImageView, 2, 1);
                }

                init_view_rate1 = false;

            } else if (msg == 505) {

                if (mImageView2 != null) {
                    mImageView2.setImageResource(R.drawable.preview_logo);
                    mImageView2.setBackgroundResource(R.drawable.image_border);
                    setBitmapImageEX(bm2, mImageView2, 2, 1);
                }
                init_view_rate2 = false;

            } else if (msg == 510) {

                if (mImageView3 != null) {
                    mImageView3.setImageResource(R.drawable.preview_logo);
                    mImageView3.setBackgroundResource(R.drawable.image_border);
                    setBitmapImageEX(bm3, mImageView3, 2, 1);
                }
                init_view_rate3 = false;

            } else if (msg == 512) {

                if (mImageView4 != null) {
                    mImageView4.setImageResource(R.drawable.preview_logo);
                    mImageView4.setBackgroundResource(R.drawable.image_border);
                    setBitmapImageEX(bm4, mImageView4, 2, 1);
                }
                init_view_rate4 = false;
            }

        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    private void stopDevice() {
        try {
            // The preview is stopped for the CGI call and restarted afterwards whether or not the
            // call worked. A result of 0 counts as success.
            stopPreview(0);

            int result = Main.manager.mCommClient.mCgi.stopDevice(Common.ipAddr);
            if (result == 0) {
                Util.alert(getResources().getString(R.string.alert), getResources().getString(R.string.device_stop_msg_ok));
            } else {
                Util.alert(getResources().getString(R.string.alert), getResources().getString(R.string.device_stop_msg_not_ok));
            }
            startPreview();
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    private void playDevice() {
        try {
            // Play is sent only when the device reports itself stopped. Otherwise dialog 604 is
            // shown and the preview keeps running.
            if (Main.manager.mCommClient.info.stopped == false) {
                showAlertDialog(604);
            } else {
                stopPreview(0);

                int result = Main.manager.mCommClient.mCgi.playDevice(Common.ipAddr);
                if (result == 0) {
                    Util.alert(getResources().getString(R.string.alert), getResources().getString(R.string.device_play_msg_ok));
                } else {
                    Util.alert(getResources().getString(R.string.alert), getResources().getString(R.string.device_play_msg_not_ok));
                }
                startPreview();


            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    private void goHome() {
        try {
            // Progress is dismissed without the alert, then stopPreview(1) is used rather than 0
            // before leaving. The parent must be a Main; any other parent throws and the view
            // stays as it is.
            reset(false);
            stopPreview(1);

            Main parentActivity = (Main) getParent();
            parentActivity.changeView(Home.class);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 2 returns home only on RESULT_OK. Request 3, the location settings screen, is
        // only logged.
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    goHome();
                }
                break;
            case 3:
                Common.log("Activity result for Location Setting");
                Common.log("resultCode = " + resultCode);
                break;
            default:
                break;
        }
    }

    /**
     * id is a string resource used as the message. Only the positive button goes home; any other
     * dismissal stays on this screen.
     */
    private void showHome(int id) {
        try {
            Common.log_v("");
            DialogInterface.OnClickListener clickLinstener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        Common.log_v("" + which);

                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            goHome();
                        }
                    } catch (Throwable e) {
                        Common.printStackTrace(e);
                    }
                }
            };
            final String title = getResources().getString(R.string.alert);
            final String message = getResources().getString(id);
            final String positive = getResources().getString(R.string.alert_dialog_ok);
            Util.alert(0, title, message, positive, clickLinstener, null, null, null, null);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    private void previewMirroring() {
        try {
            if(preview != null) {
                // Toggles mirroring and raises isMirroringToast. With no preview, the capture
                // failure toast is reused.
                preview.isMirroring = preview.isMirroring ? false : true;
                preview.isMirroringToast = true;
            } else{
                Common.toast(getResources().getString(R.string.capture_fail_not_preview));
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    private void previewMirroring(Preview p) {
        try {
           if(p != null) {
                p.isMirroring = p.isMirroring ? false : true;
                p.isMirroringToast = true;
            } else{
                Common.toast(getResources().getString(R.string.capture_fail_not_preview));
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    private void getBlackBoxModel() {
        try{

            if (selectedSsid != null) {
                // 100SP is tested first, so an SSID holding both tags counts as the 100 model. An
                // SSID with neither tag, or a null SSID, leaves Manager.BlackBox_Model unchanged.
                if (selectedSsid.contains(CbbModel.str100SP)) {
                    Manager.BlackBox_Model = CbbModel.ITB_100SP;
                } else if (selectedSsid.contains(CbbModel.str250)) {
                    Manager.BlackBox_Model = CbbModel.ITB_250;
                }
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }

    }

    private void prepareAPVersion(){
        try{
            // Only mode 100001 has the device spinner. The list and adapter are created once, and
            // the adapter wraps deviceList itself, so later list changes appear after
            // notifyDataSetChanged.
            if (cMode == 100001) {
                Spinner deviceSpinner = (Spinner) findViewById(R.id.device_spinner);

                if (deviceList == null) {
                    deviceList = new ArrayList<String>();
                    if (deviceAdapter == null) {
                        deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, deviceList);
                        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    }
                }
                deviceSpinner.setAdapter(deviceAdapter);
                deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // the first call comes from setting the adapter, not from the user
                        if (initSpinner == true) {
                            String ip = Common.prefInfo.getClientIp(deviceList.get(position));
                            // Picking the current client does nothing. Picking a new one moves the
                            // client check mark, switches Common.ipAddr and reconnects with the
                            // preview restarted.
                            if (ip.equals(Common.ipAddr) == false) {
                                Common.prefInfo.putClientCheck(ip, true);
                                Common.prefInfo.putClientCheck(Common.ipAddr, false);
                                Common.ipAddr = ip;
                                connectClient(true);
                            }
                        } else {
                            initSpinner = true;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                resetScreen();

            }
        }catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }


    private void setSpinnerAP() {
        try {
            Common.log_v("");
            setButton(false);

            // Multi-view modes show only the current client's name and skip the spinner.
            if (cMode == 100002
                    || cMode == 100003) {

                final TextView selectedClientName = (TextView) findViewById(R.id.selected_client_name);

                String name = Common.prefInfo.getClientId(Common.ipAddr);


                selectedClientName.setText(name);

                return;
            }

            int pos = 0;
            final int size = Main.device_list.size();


            // The list is refilled in place because the adapter holds this same list object.
            // deviceList must already exist from prepareAPVersion; otherwise the exception is
            // logged and the spinner stays as it was.
            if (deviceList.isEmpty() == false) {
                deviceList.clear();
            }

            for (int i = 0; i < size; i++) {
                deviceList.add(Main.device_list.get(i));
            }
            if (deviceAdapter != null) {
                deviceAdapter.notifyDataSetChanged();
            }

            final Spinner deviceSpinner = (Spinner) findViewById(R.id.device_spinner);
            String id = Common.prefInfo.getClientId(Common.ipAddr);
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).equals(id)) {
                    pos = i;
                    break;
                }
            }
            // Falls back to the first entry when the current client's id is not in the list.
            deviceSpinner.setSelection(pos);

        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * True whenever an address is set; reachability is not checked. The numbered variants below
     * check ipAddr1 to ipAddr4 the same way.
     */
    private boolean isConnectClient() {
        boolean result = false;

        try {
            if (Common.ipAddr != null) {
                result = true;

            }


        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        return result;

    }

    private boolean isConnectClient1() {

        boolean result = false;

        try {
            if (Common.ipAddr1 != null) {
                result = true;
            }


        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        return result;


    }

    private boolean isConnectClient2() {

        boolean result = false;

        try {
            if (Common.ipAddr2 != null) {
                result = true;
            }


        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        return result;

    }

    private boolean isConnectClient3() {

        boolean result = false;

        try {
            if (Common.ipAddr3 != null) {
                result = true;
            }


        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        return result;


    }

    private boolean isConnectClient4() {

        boolean result = false;

        try {
            if (Common.ipAddr4 != null) {
                result = true;
            }


        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        return result;


    }

    /**
     * True when this phone's own Wi-Fi hotspot is on, which every connectClient variant requires.
     */
    private boolean isOnHotspot() {
        boolean result = false;
        try {
            if (Manager.mNetworkManager.isWifiApEnabled()) {
                result = true;
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        return result;
    }

    /**
     * Always returns true; failures are only logged.
     */
    private boolean connectClient(boolean restart) {
        try {
            if (restart) {
                stopPreview(0);
            }
            // Needs the hotspot on and a client address. reset(true) shows alert -1 first. Success
            // counters and flags are then cleared before startPreview so earlier results are not
            // counted, and this activity is registered as Main.mBlackbox.
            if (isOnHotspot() && isConnectClient()) {
                reset(true);
                this.preview_sucess_count=0;
                this.preview_sucess_1 = false;
                this.preview_sucess_2 = false;
                this.preview_sucess_3 = false;
                this.preview_sucess_4 = false;
                Main.mBlackbox = this;
                startPreview();
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        return true;
    }

    private boolean connectClient2(boolean restart) {
        try {
            if (restart) {
                stopPreview(0);
            }
            // Two-view start: either of the first two addresses is enough.
            if (isOnHotspot() && (isConnectClient1() || isConnectClient2())) {
                reset(true);
                this.preview_sucess_count=0;
                this.preview_sucess_1 = false;
                this.preview_sucess_2 = false;
                this.preview_sucess_3 = false;
                this.preview_sucess_4 = false;
                Main.mBlackbox = this;
                startPreview2();
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        return true;
    }

    private boolean connectClient3(boolean restart) {
        try {
            if (restart) {
                stopPreview(0);
            }
            // Four-view start: any one of the four addresses is enough, and it also goes through
            // startPreview2.
            if (isOnHotspot() && (isConnectClient1() || isConnectClient2() || isConnectClient3() || isConnectClient4())) {
                reset(true);
                this.preview_sucess_count=0;
                this.preview_sucess_1 = false;
                this.preview_sucess_2 = false;
                this.preview_sucess_3 = false;
                this.preview_sucess_4 = false;
                Main.mBlackbox = this;
                startPreview2();
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }

        return true;
    }

    private void setBitmapImage2() {
        try {
            int rootWidth = mImageView2.getRootView().getWidth();
            int rootHeight = mImageView2.getRootView().getHeight();

            // Before the first layout pass the root view reports 0, so the display size is used
            // instead.
            if (rootWidth == 0 || rootHeight == 0) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                rootWidth = display.getWidth();
                rootHeight = display.getHeight();

            }

            // Full screen sizes to the long side of the root view, otherwise to the short side. A
            // 1080x1920 root gives 1080 normally and 1920 in full screen.
            int max = fullScreen ? Math.max(rootHeight, rootWidth) : Math.min(rootHeight, rootWidth);

            int width = 736;
            int height = 480;
            if (bm2 != null) {
                width = bm2.getWidth();
                height = bm2.getHeight();
            }
            // This only feeds the log line. With the 736x480 default it is 480*16/736 = 10.
            int mRate = (height * 16 / width);
            ViewGroup.LayoutParams params = mImageView2.getLayoutParams();
            int iWidth = params.width;
            int iHeight = params.height;
            iWidth = max;
            // Height is forced to 16:9 of the width whatever the bitmap's shape. A width of 1080
            // gives 1080*9/16 = 607 after integer truncation.
            iHeight = (iWidth * 9 / 16);
            params.width = iWidth;
            params.height = iHeight;
            mImageView2.setLayoutParams(params);
            Common.log("full=" + fullScreen + "," + mRate + "," + iWidth + "," + iHeight + ",max=" + max);

        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Sizes one tile of a multi-view layout to a 16:9 box. The bitmap only affects the logged
     * ratio and may be null.
     */
    private void setBitmapImageEX(Bitmap bitmap, ImageView imageView, int f, int s) {
        try {

            int rootWidth = imageView.getRootView().getWidth();
            int rootHeight = imageView.getRootView().getHeight();

            // Same fallback as setBitmapImage2 when the root view has not been laid out yet.
            if (rootWidth == 0 || rootHeight == 0) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                rootWidth = display.getWidth();
                rootHeight = display.getHeight();
            }

            // This follows beforeFullScreen rather than fullScreen, although the log below prints
            // fullScreen.
            int max = beforeFullScreen ? Math.max(rootHeight, rootWidth) : Math.min(rootHeight, rootWidth);

            int width = 736;
            int height = 480;
            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
            int mRate = (height * 16 / width);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            int iWidth = params.width;
            int iHeight = params.height;
            // f divides the width, s the 16:9 height
            iWidth = max / f;
            // With the grid call (f=2, s=1) and a short side of 1080, the width is 540 and the
            // height 540*9/16 = 303.
            iHeight = (iWidth * 9 / 16) / s;
            params.width = iWidth;
            params.height = iHeight;
            imageView.setLayoutParams(params);
            Common.log("full=" + fullScreen + "," + mRate + "," + iWidth + "," + iHeight + ",max=" + max);

        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
}
