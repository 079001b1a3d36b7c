package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.common.SetupFile;

/**
 * Activity showing up to four camera previews. Slot 1 uses the unsuffixed fields and slots 2 to 4
 * use the suffixed ones. Each slot has its own Preview, Bitmap, ImageView, thread, setup data and
 * flags, and all of them are changed only from mHandler.
 */
public class Blackbox extends Activity {

    /**
     * Case 1000 passes this to String.contains, which throws NullPointerException on null. The
     * catch in handleMessage catches that and only logs it.
     */
    public static String selectedSsid = null;

    /**
     * Case 10291 clears this before it forwards 1029 to the parent Main.
     */
    public static boolean isChangeMode = false;

    private Preview preview = null;
    private Preview preview2 = null;
    private Preview preview3 = null;
    private Preview preview4 = null;

    private Bitmap bm = null;
    private Bitmap bm2 = null;
    private Bitmap bm3 = null;
    private Bitmap bm4 = null;

    private boolean flagBusy = false;
    private boolean flagBusy2 = false;
    private boolean flagBusy3 = false;
    private boolean flagBusy4 = false;

    private ImageView mImageView = null;
    private ImageView mImageView2 = null;
    private ImageView mImageView3 = null;
    private ImageView mImageView4 = null;

    private Thread previewThread = null;
    private Thread previewThread2 = null;
    private Thread previewThread3 = null;
    private Thread previewThread4 = null;

    private SetupFile.DATA mData1 = null;
    private SetupFile.DATA mData2 = null;
    private SetupFile.DATA mData3 = null;
    private SetupFile.DATA mData4 = null;

    /**
     * The values 100000 and 100001 mark the single-client modes, where info and setup use the
     * no-argument showInfo and showSetup. Any other value routes by the selected ImageView.
     */
    private int cMode = -1;
    private boolean fullScreen = false;

    /**
     * The unsuffixed flag guards the first frame of the single preview (case 0). The numbered ones
     * guard the first frame of each slot in multi view (514, 504, 509, 511). Each is set once, so
     * the bitmap setup runs only on the first frame.
     */
    private boolean init_view_rate = false;
    private boolean init_view_rate1 = false;
    private boolean init_view_rate2 = false;
    private boolean init_view_rate3 = false;
    private boolean init_view_rate4 = false;

    /**
     * Holds the message text from the last failure so showAlertDialog can display it. It is set
     * only when msg.obj is present.
     */
    private String err = null;

    /**
     * After case 500 in multi view at most one of these is true, the one for the selected slot. In
     * the single-client modes only getInfo is set and the others stay as they were.
     */
    private boolean getInfo = false;
    private boolean getInfo2 = false;
    private boolean getInfo3 = false;
    private boolean getInfo4 = false;

    private SelectedImage selected_image_view;


    /**
     * Created without a Looper, so it runs on the thread that builds the Activity. Message codes
     * come in pairs per slot: 514/513 for slot 1, 504/505 for slot 2, 509/510 for slot 3 and
     * 511/512 for slot 4. Codes 0 and 1 are the single-preview frame and failure.
     */
    public Handler mHandler = new Handler() {
        // Dispatches preview, connection and dialog events on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            // A Throwable from any case (a bad cast of msg.obj, a null view or listener) is logged
            // here instead of ending the UI thread.
            try {
                switch (msg.what) {
                    case 0:
                        // Stays true while the frame is applied and is cleared after the switch.
                        // The return below leaves it set.
                        flagBusy = true;
                        if (!init_view_rate) {
                            init_view_rate = true;
                            setBitmapImage();
                        }
                        mImageView.setImageBitmap(bm);
                        // During a mode change the frame is still drawn, but the progress and
                        // toast are left to the mode-change flow.
                        if(!isModeChanging) {
                            stopProgress();
                            // Cleared before the toast so the mirroring message appears only once
                            // per request.
                            if (preview != null && preview.isMirroringToast) {
                                preview.isMirroringToast = false;
                                Common.toast(getResources().getString(R.string.preview_mirroring_complete));
                            }
                        }
                        else return;
                        break;

                    // The single-preview failure is ignored during a mode change. The dialog
                    // appears only when the sender attached a reason string.
                    case 1:
                        if(!isModeChanging) {
                            stopPreview(1);
                            resetScreen();
                            setButton(false);
                            if (msg.obj != null) {
                                err = (String) msg.obj;
                                showAlertDialog(1);
                            }
                        }
                        else return;
                        break;
                    case 504:
                        // Frames that arrive after this slot's thread has stopped or been
                        // interrupted are dropped, so a cleared slot is not repainted.
                        if(previewThread2==null || previewThread2.isInterrupted() || !previewThread2.isAlive()) return;
                        flagBusy2 = true;
                        if (!init_view_rate2) {
                            init_view_rate2 = true;
                            setBitmapImageEX(bm2, mImageView2, fullScreen ? 1 : 2, 1);
                        }
                        // The first frame of a slot counts once toward setPreiveSuccessCount.
                        // During a reconnect it is not counted; the reconnect branch below marks
                        // success and ends the progress instead.
                        if (!preview_sucess_2 && !eachClientReconnecting2) {
                            preview_sucess_2 = true;
                            // The progress dialog closes only when this returns true.
                            if (setPreiveSuccessCount()) {
                                stopProgress();
                            }
                        }

                        // The selection border is drawn only in split view, and only on the
                        // selected slot.
                        if (selected_image_view.getResId() == mImageView2.getId() && !fullScreen) {
                            setImageViewBorder(mImageView2, R.drawable.image_border_selected);
                        }

                        mImageView2.setImageBitmap(bm2);
                        // A frame arriving while this slot reconnects completes the reconnect.
                        if (eachClientReconnecting2) {
                            eachClientReconnecting2 = false;
                            preview_sucess_2 = true;
                            stopProgress();
                        }
                        if(preview2!=null&&preview2.isMirroringToast){
                            preview2.isMirroringToast = false;
                            Common.toast(getResources().getString(R.string.preview_mirroring_complete));
                        }
                        break;
                    case 505:
                        // The failure order is: stop the thread, clear the slot, and reset the
                        // success flag so the next frame counts again. The checks below then
                        // choose one of three outcomes.
                        Common.log(" handler previewFail2");
                        stopPreview(505);
                        resetScreenEX(505);
                        preview_sucess_2 = false;
                        Common.log("isDeviceSetting2 = " + isDeviceSetting);
                        // A failure while device settings are applied only ends the progress.
                        // There is no dialog, no toast and no change of selection. The flag is
                        // shared by all four slots, so the first failing slot clears it.
                        if (isDeviceSetting) {
                            isDeviceSetting = false;
                            stopProgress();
                            return;
                        }
                        // A failure during a reconnect shows a dialog and keeps the selection. The
                        // toast and replacement below are for the initial connect only.
                        if (eachClientReconnecting2) {
                            eachClientReconnecting2 = false;
                            stopProgress();
                            if (msg.obj != null) {
                                err = (String) msg.obj;
                                showAlertDialog(505);
                            }
                            return;
                        }

                        // An initial failure still counts toward the progress total, so one dead
                        // slot does not keep the dialog open.
                        if (setPreiveSuccessCount()) {
                            stopProgress();
                        }
                        // Moves the selection away from the slot that just failed.
                        replaceSelectedClientForPreviewFail();

                        if (Common.ipAddr2 != null) {
                            // The slot's IP address fills the placeholder in the resource string.
                            // No toast is shown when the address is unknown.
                            final String s = String.format(getResources().getString(R.string.login_preview_fail_toast), Common.ipAddr2);
                            Common.toast(s);
                        }
                        break;
                    case 509:
                        if(previewThread3==null || previewThread3.isInterrupted() || !previewThread3.isAlive()) return;
                        flagBusy3 = true;
                        if (!init_view_rate3) {
                            init_view_rate3 = true;
                            setBitmapImageEX(bm2, mImageView2, fullScreen ? 1 : 2, 1);
                        }
                        if (!preview_sucess_3 && !eachClientReconnecting3) {
                            preview_sucess_3 = true;
                            if (setPreiveSuccessCount()) {
                                stopProgress();
                            }
                        }

                        if (selected_image_view.getResId() == mImageView3.getId() && !fullScreen) {
                            setImageViewBorder(mImageView3, R.drawable.image_border_selected);
                        }

                        mImageView3.setImageBitmap(bm3);
                        if (eachClientReconnecting3) {
                            eachClientReconnecting3 = false;
                            preview_sucess_3 = true;
                            stopProgress();
                        }
                        if(preview3!=null&&preview3.isMirroringToast){
                            preview3.isMirroringToast = false;
                            Common.toast(getResources().getString(R.string.preview_mirroring_complete));
                        }
                        break;
                    case 510:
                        Common.log(" handler previewFail3");
                        stopPreview(510);
                        resetScreenEX(510);
                        preview_sucess_3 = false;
                        Common.log("isDeviceSetting3 = " + isDeviceSetting);
                        if (isDeviceSetting) {
                            isDeviceSetting = false;
                            stopProgress();
                            return;
                        }
                        if (eachClientReconnecting3) {
                            eachClientReconnecting3 = false;
                            stopProgress();
                            if (msg.obj != null) {
                                err = (String) msg.obj;
                                showAlertDialog(505);
                            }
                            return;
                        }

                        if (setPreiveSuccessCount()) {
                            stopProgress();
                        }
                        replaceSelectedClientForPreviewFail();

                        if (Common.ipAddr3 != null) {
                            final String s = String.format(getResources().getString(R.string.login_preview_fail_toast), Common.ipAddr3);
                            Common.toast(s);
                        }
                        break;
                    case 511:
                        if(previewThread4==null|| previewThread4.isInterrupted() || !previewThread4.isAlive()) return;
                        flagBusy4 = true;
                        if (!init_view_rate4) {
                            init_view_rate4 = true;
                            setBitmapImageEX(bm2, mImageView2, fullScreen ? 1 : 2, 1);
                        }
                        if (!preview_sucess_4 && !eachClientReconnecting) {
                            preview_sucess_4 = true;
                            if (setPreiveSuccessCount()) {
                                stopProgress();
                            }
                        }

                        if (selected_image_view.getResId() == mImageView4.getId() && !fullScreen) {
                            setImageViewBorder(mImageView4, R.drawable.image_border_selected);
                        }

                        mImageView4.setImageBitmap(bm4);
                        if (eachClientReconnecting4) {
                            eachClientReconnecting4 = false;
                            preview_sucess_4 = true;
                            stopProgress();
                        }
                        if(preview4!=null&&preview4.isMirroringToast){
                            preview4.isMirroringToast = false;
                            Common.toast(getResources().getString(R.string.preview_mirroring_complete));
                        }
                        break;
                    case 512:
                        Common.log(" handler previewFail4");
                        stopPreview(512);
                        resetScreenEX(512);
                        preview_sucess_4 = false;
                        Common.log("isDeviceSetting4 = " + isDeviceSetting);
                        if (isDeviceSetting) {
                            isDeviceSetting = false;
                            stopProgress();
                            return;
                        }
                        if (eachClientReconnecting4) {
                            eachClientReconnecting4 = false;
                            stopProgress();
                            if (msg.obj != null) {
                                err = (String) msg.obj;
                                showAlertDialog(505);
                            }
                            return;
                        }

                        if (setPreiveSuccessCount()) {
                            stopProgress();
                        }
                        replaceSelectedClientForPreviewFail();

                        if (Common.ipAddr4 != null) {
                            final String s = String.format(getResources().getString(R.string.login_preview_fail_toast), Common.ipAddr4);
                            Common.toast(s);
                        }
                        break;
                    case 513:
                        Common.log(" handler previewFail1");
                        stopPreview(513);
                        resetScreenEX(513);
                        preview_sucess_1 = false;
                        Common.log("isDeviceSetting1 = " + isDeviceSetting);
                        if (isDeviceSetting) {
                            isDeviceSetting = false;
                            stopProgress();
                            return;
                        }
                        if (eachClientReconnecting) {
                            eachClientReconnecting = false;
                            stopProgress();
                            if (msg.obj != null) {
                                err = (String) msg.obj;
                                showAlertDialog(505);
                            }
                            return;
                        }

                        if (setPreiveSuccessCount()) {
                            stopProgress();
                        }
                        replaceSelectedClientForPreviewFail();
                        if (Common.ipAddr1 != null) {
                            final String s = String.format(getResources().getString(R.string.login_preview_fail_toast), Common.ipAddr1);
                            Common.toast(s);
                        }
                        break;

                    case 514:
                        if(previewThread==null || previewThread.isInterrupted() || !previewThread.isAlive()) return;
                        flagBusy = true;
                        if (!init_view_rate1) {
                            init_view_rate1 = true;
                            setBitmapImageEX(bm2, mImageView2, fullScreen ? 1 : 2, 1);
                        }
                        if (!preview_sucess_1 && !eachClientReconnecting) {
                            preview_sucess_1 = true;
                            if (setPreiveSuccessCount()) {
                                stopProgress();
                            }
                        }

                        if (selected_image_view.getResId() == mImageView.getId() && !fullScreen) {
                            setImageViewBorder(mImageView, R.drawable.image_border_selected);
                        }

                        mImageView.setImageBitmap(bm);
                        if (eachClientReconnecting) {
                            eachClientReconnecting = false;
                            preview_sucess_1 = true;
                            stopProgress();
                        }
                        if(preview!=null&&preview.isMirroringToast){
                            preview.isMirroringToast = false;
                            Common.toast(getResources().getString(R.string.preview_mirroring_complete));
                        }
                        break;
                    // The preview is stopped before the dialog so no frames arrive behind it.
                    case 2222:
                        stopPreview(1);
                        showAlertDialog(2222);
                        break;
                    case 3006:
                        sendMMS();
                        break;
                    // Location updates are released before dialog 525 opens.
                    case 3007:
                        releaseLocationManager();
                        showAlertDialog(525);
                        break;
                    case 3030:
                        Common.toast(getResources().getString(R.string.capture_success));
                        break;
                    case 1000:
                        // Only a COMPLETED supplicant state is acted on. Other states and a null
                        // WifiInfo are ignored.
                        WifiInfo wifiInfo = (WifiInfo) msg.obj;
                        if (wifiInfo != null) {
                            SupplicantState networkState = wifiInfo.getSupplicantState();
                            if (networkState == SupplicantState.COMPLETED) { // 접속완료
                                // WifiInfo.getSSID usually returns the name wrapped in double
                                // quotes, so contains is used rather than equals.
                                if (wifiInfo.getSSID() != null && wifiInfo.getSSID().contains(selectedSsid)) { // 컨닉된 SSID가 픽업된 장치인지 결정
                                    Main.mBlackbox = null;
                                    // Cancels the pending timeout so it cannot tear down the
                                    // connection that just succeeded.
                                    mHandler.removeMessages(1002);
                                    reset(true);
                                    Common.toast(getResources().getString(R.string.device_connected));
                                    startPreview();
                                } else {
                                    Common.log_w(wifiInfo.getSSID());
                                    // Joined a different network: tear down, report the timeout,
                                    // then retry the connection.
                                    stopPreview(1000);
                                    reset(true);
                                    timeout();
                                    connect(true);
                                }
                            }
                        }
                        break;
                    // Ends the mode change and hands control to Main through its handler code
                    // 1029.
                    case 10291:
                        isChangeMode = false;
                        Main mainx = (Main) getParent();
                        mainx.mHandler.sendEmptyMessage(1029);
                        break;
                    // Connection timeout. Case 1000 removes this message when the expected network
                    // connects.
                    case 1002:
                        Common.log("timeout");
                        Main.mBlackbox = null;
                        reset(true);
                        timeout();
                        break;
                    // Own Wi-Fi turned on: reset and connect. 1201 resets without reconnecting.
                    case 1200:
                        reset(true);
                        Common.toast(getResources().getString(R.string.my_wifi_on));
                        connectDevice();
                        break;
                    case 1201:
                        reset(false);
                        Common.toast(getResources().getString(R.string.my_wifi_off));
                        break;
                    case 500:
                        if (cMode != 100000 && cMode != 100001) {
                            if (selected_image_view.getResId() == R.id.ImageView01) {
                                getInfo = true;
                                getInfo2 = false;
                                getInfo3 = false;
                                getInfo4 = false;
                            } else if (selected_image_view.getResId() == R.id.ImageView02) {
                                getInfo = false;
                                getInfo2 = true;
                                getInfo3 = false;
                                getInfo4 = false;
                            } else if (selected_image_view.getResId() == R.id.ImageView03) {
                                getInfo = false;
                                getInfo2 = false;
                                getInfo3 = true;
                                getInfo4 = false;
                            } else if (selected_image_view.getResId() == R.id.ImageView04) {
                                getInfo = false;
                                getInfo2 = false;
                                getInfo3 = false;
                                getInfo4 = true;
                            }
                        } else {
                            getInfo = true;
                        }
                        break;
                    case 400:
                        // Opens setup for the selected slot's data. If no known ImageView is
                        // selected, nothing opens.
                        if (cMode != 100000 && cMode != 100001) {
                            if (selected_image_view.getResId() == R.id.ImageView01) {
                                showSetup(mData1);
                            } else if (selected_image_view.getResId() == R.id.ImageView02) {
                                showSetup(mData2);
                            } else if (selected_image_view.getResId() == R.id.ImageView03) {
                                showSetup(mData3);
                            } else if (selected_image_view.getResId() == R.id.ImageView04) {
                                showSetup(mData4);
                            }
                        } else {
                            showSetup();
                        }
                        break;
                    // Has no work in the switch; it only triggers the info refresh below.
                    case 501:
                        break;
                    // Same as case 1 but not skipped during a mode change, and it uses its own
                    // dialog.
                    case 500001:
                        stopPreview(1);
                        resetScreen();
                        setButton(false);
                        if (msg.obj != null) {
                            err = (String) msg.obj;
                            showAlertDialog(500001);
                        }
                        break;
                    case 516:
                        stopProgress();
                        showAlertDialog(516);
                        break;
                    case 517:
                        stopProgress();
                        showAlertDialog(517);
                        break;
                    case 518:
                        stopProgress();
                        showAlertDialog(518);
                        break;
                    case 519:
                        stopProgress();
                        showAlertDialog(519);
                        break;
                    // Cancels pending info polling. A 500 already queued would otherwise switch
                    // the getInfo flags again.
                    case 515:
                        removeMessages(500);
                        removeMessages(501);
                        break;
                    // Unknown codes are only logged. The busy flags below are still cleared.
                    default:
                        Common.log_e("programming error");
                        break;
                }
                // Only the setup and info messages refresh the info view
                if (msg.what == 400 || msg.what == 501) {
                    if (cMode != 100000 && cMode != 100001) {
                        if (selected_image_view.getResId() == R.id.ImageView01) {
                            Common.log("WHAT.showInfo!!!!!!!!!!");
                            showInfo(Main.manager.mCommClient);
                            sendEmptyMessageDelayed(500, 30 * 1000);
                        } else if (selected_image_view.getResId() == R.id.ImageView02) {
                            Common.log("WHAT.showInfo2!!!!!!!!!!");
                            showInfo(Main.manager.mCommClient2);
                            sendEmptyMessageDelayed(500, 30 * 1000);
                        } else if (selected_image_view.getResId() == R.id.ImageView03) {
                            Common.log("WHAT.showInfo3!!!!!!!!!!");
                            showInfo(Main.manager.mCommClient3);
                            sendEmptyMessageDelayed(500, 30 * 1000);
                        } else if (selected_image_view.getResId() == R.id.ImageView04) {
                            Common.log("WHAT.showInfo4!!!!!!!!!!");
                            showInfo(Main.manager.mCommClient4);
                            sendEmptyMessageDelayed(500, 30 * 1000);
                        }
                    } else {
                        Common.log("WHAT.showInfo #####################");
                        showInfo();
                        sendEmptyMessageDelayed(500, 30 * 1000);
                    }
                }
            } catch (Throwable t) {
                Common.printStackTrace(t);
            }
            // Reached only when the switch ends in break. The early returns above leave any flag
            // set by their case.
            if (flagBusy) {
                flagBusy = false;
            }
            if (flagBusy2) {
                flagBusy2 = false;
            }
            if (flagBusy3) {
                flagBusy3 = false;
            }
            if (flagBusy4) {
                flagBusy4 = false;
            }
        }
    };


    /**
     * Per-slot reconnect state; the unsuffixed one is slot 1. A frame or a failure for that slot
     * clears it.
     */
    private boolean eachClientReconnecting = false;
    private boolean eachClientReconnecting2 = false;
    private boolean eachClientReconnecting3 = false;
    private boolean eachClientReconnecting4 = false;

    /**
     * Set by a slot's first frame and cleared by its failure, so setPreiveSuccessCount sees each
     * slot at most once per connect.
     */
    private boolean preview_sucess_1 = false;
    private boolean preview_sucess_2 = false;
    private boolean preview_sucess_3 = false;
    private boolean preview_sucess_4 = false;


    /**
     * Shared by all slots. The first failure that sees it set clears it.
     */
    private boolean isDeviceSetting = false;
    /**
     * While set, cases 0 and 1 return early and leave the progress and dialogs alone.
     */
    private boolean isModeChanging = false;



}
