/*
 * Shows live preview frames from dashcam devices, either one device joined over Wi-Fi or up to
 * four clients reached while the phone's hotspot is on. The parent Main supplies the connection
 * mode on create and resume. Each channel gets a daemon thread that logs in, reads settings and
 * status, then polls frames and posts success or failure codes to mHandler. On the UI thread,
 * mHandler draws the bitmaps, counts channel results, refreshes status text every 30 seconds and
 * raises dialogs. Shared state lives in static fields of Common, Main and Manager, and the
 * selected-channel tracker points those fields at one client. stopPreview ends threads by
 * interrupting them, clearing their references and setting abort flags that the polling loops
 * check.
 */
package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.common.SetupFile;
import com.meldeno.blackbox.core.CommClient;
import com.meldeno.blackbox.core.FileManager;
import com.meldeno.blackbox.core.Manager;
import com.meldeno.blackbox.core.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;


/**
 * Runs as a child activity of Main; getParent() is cast to Main throughout. Main supplies the
 * connection mode, tab bar, ad view and back handling, and receives message 1029 after a mode
 * change.
 */
public class Blackbox extends Activity {

    /**
     * Static, so it outlives this activity. connectDevice sets it to the saved name at index
     * `selected`. WIFI.CONNECT tests the joined network's SSID against it with contains(), and
     * getBlackBoxModel matches model substrings in it.
     */
    public static String selectedSsid = null;

    /**
     * Set by disconnectHotspot when a switch to client mode begins. Cleared by message 10291 just
     * before that message forwards 1029 to Main.
     */
    public static boolean isChangeMode = false;

    /**
     * One Preview per channel. Each is created lazily by its own polling thread with the matching
     * CommClient's Cgi, then reused across restarts; a reused one is logged out before it logs in
     * again.
     */
    private Preview preview = null;
    private Preview preview2 = null;
    private Preview preview3 = null;
    private Preview preview4 = null;

    /**
     * Latest frame for each channel. The polling thread writes it and mHandler reads it when
     * drawing, so the handler always shows whatever frame the thread stored last.
     */
    private Bitmap bm = null;
    private Bitmap bm2 = null;
    private Bitmap bm3 = null;
    private Bitmap bm4 = null;

    /**
     * mHandler sets a flag while it draws a frame and clears all four at the end of handleMessage.
     * The polling loops sleep 150 ms instead of fetching while flagBusy is set.
     */
    private boolean flagBusy = false;
    private boolean flagBusy2 = false;
    private boolean flagBusy3 = false;
    private boolean flagBusy4 = false;

    /**
     * Targets for the four channels. The full-screen methods point these fields at the views of
     * whichever full-screen layout is inflated, so a thread's frames follow the layout change.
     */
    private ImageView mImageView = null;
    private ImageView mImageView2 = null;
    private ImageView mImageView3 = null;
    private ImageView mImageView4 = null;

    /**
     * Polling threads for channels one to four. Channel one also serves the single-device modes
     * through startPreview. stopPreview sets a field to null after interrupting its thread, and a
     * handler case drops success messages once its thread is null or dead.
     */
    private Thread previewThread = null;
    private Thread previewThread2 = null;
    private Thread previewThread3 = null;
    private Thread previewThread4 = null;

    /**
     * Settings holders for channels one to four, read from Manager.mSettings1..4 in onCreate.
     * getData renders the holder of the selected channel into the mode text.
     */
    private SetupFile.DATA mData1 = null;
    private SetupFile.DATA mData2 = null;
    private SetupFile.DATA mData3 = null;
    private SetupFile.DATA mData4 = null;

    /**
     * The values 100000 and 100001 mark the single-client modes, where info and setup use the
     * no-argument showInfo and showSetup. Any other value routes by the selected ImageView.
     */
    // connection mode: 100000 device wifi, 100001/100002/100003 hotspot with 1/2/4 channels
    private int cMode = -1;
    /**
     * True while blackbox_fullscreen or blackbox_fullscreen_multi shows a single channel. While it
     * is set, SelectedImage.getResId returns the full-screen id, setBitmapImage sizes to the long
     * side of the screen, and setButton does nothing.
     */
    private boolean fullScreen = false;

    /**
     * Each flag records that its channel's view has been sized for the current layout. The first
     * frame after a reset calls the sizing method and sets the flag. resetScreen, resetScreenEX
     * and the full-screen methods clear the flags, so the next frame resizes the view.
     */
    private boolean init_view_rate = false;
    private boolean init_view_rate1 = false;
    private boolean init_view_rate2 = false;
    private boolean init_view_rate3 = false;
    private boolean init_view_rate4 = false;

    /**
     * Message text for the dialogs built from err; callers set it just before showAlertDialog.
     * Activity.showDialog calls onCreateDialog only the first time an id is shown, so a dialog
     * keeps the err it was built with.
     */
    private String err = null;

    /**
     * Requests for a status refresh, one per channel. The WHAT.getInfo message sets the flag of
     * the selected channel, or getInfo in single-client modes. The polling thread checks it
     * between frames, clears it, calls info() and posts WHAT.showInfo.
     */
    private boolean getInfo = false;
    private boolean getInfo2 = false;
    private boolean getInfo3 = false;
    private boolean getInfo4 = false;


    /**
     * Created during field initialisation, which runs on the main thread, so the no-argument
     * Handler uses the main looper. Polling threads, the location timeout and the Wi-Fi helper
     * post here, and every view change happens inside handleMessage.
     */
    public Handler mHandler = new Handler() {
        // Dispatches preview, connection and dialog events on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            // One try covers every case, so an exception in any case is logged and the busy-flag
            // reset below still runs.
            try {
                switch (msg.what) {
                    // Frame from startPreview in a single-client mode. The first frame after a
                    // reset sizes the view from the real bitmap. While a connection-mode change is
                    // under way, the progress dialog is left open and the method returns.
                    case WHAT.previewSuccess:
                        flagBusy = true;
                        if (!init_view_rate) {
                            init_view_rate = true;
                            setBitmapImage();
                        }
                        mImageView.setImageBitmap(bm);
                        // isModeChanging is set by changeHotspotMode and changeClientMode.
                        // Returning here keeps their progress dialog on screen until the switch
                        // result arrives.
                        if(!isModeChanging) {
                            stopProgress();
                            // previewMirroring sets isMirroringToast. The first frame drawn after
                            // the toggle shows the confirmation toast once and clears the flag.
                            if (preview != null && preview.isMirroringToast) {
                                preview.isMirroringToast = false;
                                Common.toast(getResources().getString(R.string.preview_mirroring_complete));
                            }
                        }
                        else return;
                        break;

                    // Single-client failure: stops thread one, puts back the logo and disables the
                    // action buttons. A dialog appears only when msg.obj carries text; the
                    // catch-all path in the thread posts this code without text.
                    case WHAT.previewFail:
                        if(!isModeChanging) {
                            stopPreview(1);
                            resetScreen();
                            setButton(false);
                            if (msg.obj != null) {
                                err = (String) msg.obj;
                                showAlertDialog(WHAT.previewFail);
                            }
                        }
                        else return;
                        break;
                    // Channel two frame. The thread check drops messages that arrive after
                    // stopPreview nulled or interrupted the thread, so a stopped channel is not
                    // redrawn.
                    case WHAT.previewSuccess2:
                        if(previewThread2==null || previewThread2.isInterrupted() || !previewThread2.isAlive()) return;
                        flagBusy2 = true;
                        // The first frame sizes the view: one full screen width when fullScreen is
                        // set, otherwise half of it (f is 2).
                        if (!init_view_rate2) {
                            init_view_rate2 = true;
                            setBitmapImageEX(bm2, mImageView2, fullScreen ? 1 : 2, 1);
                        }
                        // The first success of a channel counts once toward setPreiveSuccessCount,
                        // and the progress dialog closes when every expected channel has reported.
                        // A single-channel reconnect is excluded here and handled by its own
                        // branch below.
                        if (!preview_sucess_2 && !eachClientReconnecting2) {
                            preview_sucess_2 = true;
                            if (setPreiveSuccessCount()) {
                                stopProgress();
                            }
                        }

                        // resetScreenEX gives a failed view the plain border, so the selected
                        // border is drawn again when that channel starts sending frames.
                        // Full-screen layouts skip this.
                        if (selected_image_view.getResId() == mImageView2.getId() && !fullScreen) {
                            setImageViewBorder(mImageView2, R.drawable.image_border_selected);
                        }

                        mImageView2.setImageBitmap(bm2);
                        // A reconnect started by the menu or the retry dialog ends at its first
                        // frame: the flag is cleared, the channel is marked working and the
                        // progress dialog closes.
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
                    // Channel two failure. 505 is both WHAT.previewFail2 and the
                    // stopPreview/resetScreenEX code for channel two; 510, 512 and 513 pair the
                    // same way with channels three, four and one.
                    case WHAT.previewFail2:
                        Common.log(" handler previewFail2");
                        stopPreview(505);
                        resetScreenEX(505);
                        preview_sucess_2 = false;
                        Common.log("isDeviceSetting2 = " + isDeviceSetting);
                        // setTimeDeviceAP and formatDeviceAP post this code themselves to stop the
                        // channel while their command runs. That failure is absorbed here: the
                        // flag is cleared, the progress dialog closes and no dialog or toast
                        // follows.
                        if (isDeviceSetting) {
                            isDeviceSetting = false;
                            stopProgress();
                            return;
                        }
                        // A failed single-channel reconnect shows the channel's retry dialog
                        // instead of moving the selection.
                        if (eachClientReconnecting2) {
                            eachClientReconnecting2 = false;
                            stopProgress();
                            if (msg.obj != null) {
                                err = (String) msg.obj;
                                showAlertDialog(WHAT.previewFail2);
                            }
                            return;
                        }

                        // A failed channel still counts as reported, so the loading dialog closes
                        // once every channel has answered. If the selected channel is the one that
                        // failed, the selection then moves to a working one.
                        if (setPreiveSuccessCount()) {
                            stopProgress();
                        }
                        replaceSelectedClientForPreviewFail();

                        // The toast names the failed client by IP, formatted into the
                        // login_preview_fail_toast string.
                        if (Common.ipAddr2 != null) {
                            Common.toast(String.format(getResources().getString(R.string.login_preview_fail_toast), Common.ipAddr2));
                        }
                        break;
                    // Channel three frame; same steps as channel two, using thread three, bm3,
                    // init_view_rate3 and preview_sucess_3.
                    case WHAT.previewSuccess3:
                        if(previewThread3==null || previewThread3.isInterrupted() || !previewThread3.isAlive()) return;
                        flagBusy3 = true;
                        if (!init_view_rate3) {
                            init_view_rate3 = true;
                            setBitmapImageEX(bm3, mImageView3, fullScreen ? 1 : 2, 1);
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
                    // Channel three failure; same handling as channel two with code 510 and
                    // Common.ipAddr3.
                    case WHAT.previewFail3:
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
                                showAlertDialog(WHAT.previewFail3);
                            }
                            return;
                        }

                        if (setPreiveSuccessCount()) {
                            stopProgress();
                        }
                        replaceSelectedClientForPreviewFail();

                        if (Common.ipAddr3 != null) {
                            Common.toast(String.format(getResources().getString(R.string.login_preview_fail_toast), Common.ipAddr3));
                        }
                        break;
                    // Channel four frame; same steps as channel two, using thread four and bm4.
                    case WHAT.previewSuccess4:
                        if(previewThread4==null|| previewThread4.isInterrupted() || !previewThread4.isAlive()) return;
                        flagBusy4 = true;
                        if (!init_view_rate4) {
                            init_view_rate4 = true;
                            setBitmapImageEX(bm4, mImageView4, fullScreen ? 1 : 2, 1);
                        }
                        if (!preview_sucess_4 && !eachClientReconnecting4) {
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
                    // Channel four failure; same handling as channel two with code 512 and
                    // Common.ipAddr4.
                    case WHAT.previewFail4:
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
                                showAlertDialog(WHAT.previewFail4);
                            }
                            return;
                        }

                        if (setPreiveSuccessCount()) {
                            stopProgress();
                        }
                        replaceSelectedClientForPreviewFail();

                        if (Common.ipAddr4 != null) {
                            Common.toast(String.format(getResources().getString(R.string.login_preview_fail_toast), Common.ipAddr4));
                        }
                        break;
                    // Channel one failure in the multi-channel modes, posted by start_preview_1.
                    // WHAT.previewFail is the single-client code instead.
                    case WHAT.previewFail1:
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
                                showAlertDialog(WHAT.previewFail1);
                            }
                            return;
                        }

                        if (setPreiveSuccessCount()) {
                            stopProgress();
                        }
                        replaceSelectedClientForPreviewFail();
                        if (Common.ipAddr1 != null) {
                            Common.toast(String.format(getResources().getString(R.string.login_preview_fail_toast), Common.ipAddr1));
                        }
                        break;

                    // Channel one frame in the multi-channel modes. It shares flagBusy and bm with
                    // the single-client path but tracks sizing with init_view_rate1, not
                    // init_view_rate.
                    case WHAT.previewSuccess1:
                        if(previewThread==null || previewThread.isInterrupted() || !previewThread.isAlive()) return;
                        flagBusy = true;
                        if (!init_view_rate1) {
                            init_view_rate1 = true;
                            setBitmapImageEX(bm, mImageView, fullScreen ? 1 : 2, 1);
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
                    // startProgress's back-key handler posts this after dismissing the loading
                    // dialog. Thread one stops, then a dialog asks whether to leave for the home
                    // screen.
                    case Common.PROGRESS_CANCEL:
                        stopPreview(1);
                        showAlertDialog(Common.PROGRESS_CANCEL);
                        break;
                    // sendMMS acts only when a share is pending, a captured file path is known,
                    // the hotspot is on and a map link exists.
                    case Common.SEND_MMS.SEND:
                        sendMMS();
                        break;
                    // Posted 20 seconds after prepareLocationManager. If it arrives, the share
                    // gave up waiting: location updates and sharing state are released and the
                    // failure dialog is shown.
                    case Common.SEND_MMS.SEND_TIMEOUT:
                        releaseLocationManager();
                        showAlertDialog(WHAT.Fail_SEND_MMS);
                        break;
                    // Confirms a finished capture with a toast.
                    case Common.CAPTURE:
                        Common.toast(getResources().getString(R.string.capture_success));
                        break;
                    // A Wi-Fi state report with WifiInfo in msg.obj. Only
                    // SupplicantState.COMPLETED is acted on. contains() is used because getSSID
                    // can return the name wrapped in quotes.
                    case Common.WIFI.CONNECT:
                        WifiInfo wifiInfo = (WifiInfo) msg.obj;
                        if (wifiInfo != null) {
                            SupplicantState networkState = wifiInfo.getSupplicantState();
                            if (networkState == SupplicantState.COMPLETED) { // 접속완료
                                if (wifiInfo.getSSID() != null && wifiInfo.getSSID().contains(selectedSsid)) { // 컨닉된 SSID가 픽업된 장치인지 결정
                                    // The selected device's network is joined: the pending Wi-Fi
                                    // timeout is cancelled, dialogs are cleared and preview
                                    // starts.
                                    Main.mBlackbox = null;
                                    mHandler.removeMessages(Common.WIFI.TIMEOUT);
                                    reset(true);
                                    Common.toast(getResources().getString(R.string.device_connected));
                                    startPreview();
                                } else {
                                    // A different network was joined. Preview stops, the timeout
                                    // dialog opens and a new connection attempt starts behind it.
                                    Common.log_w(wifiInfo.getSSID());
                                    stopPreview(1000);
                                    reset(true);
                                    timeout();
                                    connect(true);
                                }
                            }
                        }
                        break;
                    // Clears isChangeMode and passes 1029 on to Main's handler.
                    case 10291:
                        isChangeMode = false;
                        Main mainx = (Main) getParent();
                        mainx.mHandler.sendEmptyMessage(1029);
                        break;
                    // The Wi-Fi connection attempt ran out of time. This activity leaves
                    // Main.mBlackbox, progress is cleared and the retry dialog is shown.
                    case Common.WIFI.TIMEOUT:
                        Common.log("timeout");
                        Main.mBlackbox = null;
                        reset(true);
                        timeout();
                        break;
                    // Wi-Fi came on after connectWifi, so the join to the selected device's
                    // network starts.
                    case Common.WIFI.ON:
                        reset(true);
                        Common.toast(getResources().getString(R.string.my_wifi_on));
                        connectDevice();
                        break;
                    case Common.WIFI.OFF:
                        reset(false);
                        Common.toast(getResources().getString(R.string.my_wifi_off));
                        break;
                    // Runs 30 seconds after each status refresh. In the multi-channel modes only
                    // the selected channel's flag is set, so only that thread queries its device.
                    // In the single-client modes getInfo drives thread one.
                    case WHAT.getInfo:
                        if (cMode != Common.connectMode.client && cMode != Common.connectMode.ap) {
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
                    // Fills the mode text from the selected channel's settings, or from mData in
                    // the single-client modes. The shared block below then shows status and
                    // schedules the next refresh.
                    case WHAT.getData:
                        if (cMode != Common.connectMode.client && cMode != Common.connectMode.ap) {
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
                    // Does nothing here; the block after the switch draws the status.
                    case WHAT.showInfo:
                        break;
                    // A login failure reported with text. It resets the screen like previewFail,
                    // but its dialog only offers to go home.
                    case Common.WHAT.blackbox_login_failed:
                        stopPreview(1);
                        resetScreen();
                        setButton(false);
                        if (msg.obj != null) {
                            err = (String) msg.obj;
                            showAlertDialog(Common.WHAT.blackbox_login_failed);
                        }
                        break;
                    // Results of the connection-mode threads: each closes the progress dialog and
                    // shows the matching dialog.
                    case WHAT.HotspotSuccess:
                        stopProgress();
                        showAlertDialog(WHAT.HotspotSuccess);
                        break;
                    case WHAT.HotspotFail:
                        stopProgress();
                        showAlertDialog(WHAT.HotspotFail);
                        break;
                    case WHAT.ClientSuccess:
                        stopProgress();
                        showAlertDialog(WHAT.ClientSuccess);
                        break;
                    case WHAT.ClientFail:
                        stopProgress();
                        showAlertDialog(WHAT.ClientFail);
                        break;
                    // Posted by setChangeSelectImageInfo when another channel is selected. It
                    // drops queued refresh and draw messages so the old channel's status cycle
                    // stops before getData starts one for the new channel.
                    case WHAT.stopViewInfo:
                        removeMessages(WHAT.getInfo);
                        removeMessages(WHAT.showInfo);
                        break;
                    default:
                        Common.log_e("programming error");
                        break;
                }
                // Only the setup and info messages refresh the info view
                if (msg.what == WHAT.getData || msg.what == WHAT.showInfo) {
                    // Draws the status of the selected channel's CommClient and schedules
                    // WHAT.getInfo 30 seconds later. The cycle runs getData or showInfo, then a
                    // draw, a 30-second wait, the flag, the thread query and showInfo again.
                    if (cMode != Common.connectMode.client && cMode != Common.connectMode.ap) {
                        if (selected_image_view.getResId() == R.id.ImageView01) {
                            Common.log("WHAT.showInfo!!!!!!!!!!");
                            showInfo(Main.manager.mCommClient);
                            sendEmptyMessageDelayed(WHAT.getInfo, 30 * 1000);
                        } else if (selected_image_view.getResId() == R.id.ImageView02) {
                            Common.log("WHAT.showInfo2!!!!!!!!!!");
                            showInfo(Main.manager.mCommClient2);
                            sendEmptyMessageDelayed(WHAT.getInfo, 30 * 1000);
                        } else if (selected_image_view.getResId() == R.id.ImageView03) {
                            Common.log("WHAT.showInfo3!!!!!!!!!!");
                            showInfo(Main.manager.mCommClient3);
                            sendEmptyMessageDelayed(WHAT.getInfo, 30 * 1000);
                        } else if (selected_image_view.getResId() == R.id.ImageView04) {
                            Common.log("WHAT.showInfo4!!!!!!!!!!");
                            showInfo(Main.manager.mCommClient4);
                            sendEmptyMessageDelayed(WHAT.getInfo, 30 * 1000);
                        }
                    } else {
                        Common.log("WHAT.showInfo #####################");
                        showInfo();
                        sendEmptyMessageDelayed(WHAT.getInfo, 30 * 1000);
                    }
                }
            } catch (Throwable t) {
                Common.printStackTrace(t);
            }
            // Runs after every message that reaches this point, including ones whose case threw.
            // Cases that return early, such as a stale success message or a frame during a mode
            // change, leave the flags as they were.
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
     * Set before a single channel is restarted through startPreviewEX. The handler then treats
     * that channel's next success or failure as the reconnect result rather than as part of the
     * initial count.
     */
    private boolean eachClientReconnecting = false;
    private boolean eachClientReconnecting2 = false;
    private boolean eachClientReconnecting3 = false;
    private boolean eachClientReconnecting4 = false;

    /**
     * True once a channel has drawn a frame since it last started. Tapping a view is allowed only
     * while its flag is set, and replaceSelectedClientForPreviewFail uses these flags to choose a
     * channel. stopPreview clears them.
     */
    private boolean preview_sucess_1 = false;
    private boolean preview_sucess_2 = false;
    private boolean preview_sucess_3 = false;
    private boolean preview_sucess_4 = false;


    /**
     * True while a time-set or format command runs on one channel in the multi-channel modes. It
     * suppresses the failure handling and the no-preview alert caused by stopping that channel on
     * purpose.
     */
    private boolean isDeviceSetting = false;
    /**
     * True from the start of a connection-mode change until its failure dialog is answered. It
     * keeps frame and failure messages from closing the progress dialog or resetting the screen
     * during the switch.
     */
    private boolean isModeChanging = false;




    private boolean isMirroring = false;

    /**
     * Index into the saved device list in Common.prefInfo. It also picks the stored login keys:
     * index 3 reads "ssid_03_login_id" and "ssid_03_login_pwd" from the "ssid" preferences.
     */
    private int selected = 0;
    /**
     * Last selection saved through savePreference, first read in prepare. onResume connects
     * automatically only while it equals `selected`.
     */
    private int old_selected = 0;
    private String selectedPwd = null;

    /**
     * Backing list for whichever spinner is inflated. The adapter wraps this list, so clearing and
     * refilling it and calling notifyDataSetChanged updates the spinner.
     */
    private ArrayList<String> deviceList = null;
    private ArrayAdapter<String> deviceAdapter = null;
    /**
     * Settings of the single connected device, captured from Manager.mSettings in onCreate and
     * read by showSetup().
     */
    private SetupFile.DATA mData = null;
    /**
     * Swallows the first onItemSelected call, which comes from setting up the spinner. Only later
     * calls are treated as the user's choice and trigger a reconnect.
     */
    private boolean initSpinner = false;

    private Button mBtnSetups = null;

    /**
     * SSID of the last successful login, set by the preview thread. connectDevice uses it to log
     * out, forget and switch off the old network when a different device is picked.
     */
    private String previousSsid = null;

    /**
     * True while the 2-channel or 4-channel grid is shown in its landscape full-screen layout.
     * SelectedImage returns full-screen view ids, setBitmapImageEX sizes from the long side of the
     * screen, and setButton does nothing.
     */
    private boolean beforeFullScreen =  false;
    
    /**
     * Channel numbers stored in SelectedImage. In this class they are only compared for equality,
     * never used as indices.
     */
    private final int IMAGE_VIEW_01 = 0;
    private final int IMAGE_VIEW_02 = 1;
    private final int IMAGE_VIEW_03 = 2;
    private final int IMAGE_VIEW_04 = 4;
    
    /**
     * Tracks the selected channel. Building it at field initialisation runs its constructor, which
     * copies Common.ipAddr into Main.selectedClient.
     */
    private SelectedImage selected_image_view= new SelectedImage(); 
    /**
     * Number of channels that have reported a first success or a failure since the last start.
     * setPreiveSuccessCount compares it with the expected channel count.
     */
    private int preview_sucess_count = 0;
    
    private boolean isModeChangeClient = false;
    private boolean isModeChangeHotspot = false;

    /**
     * Thread running the current connection-mode change request.
     */
    private Thread connectModeChange = null;

    /**
     * Default shared preferences, set in onCreate. The mode-change success dialogs write the
     * "Connectmode" key here.
     */
    private SharedPreferences sharedPreferences = null;
    /**
     * Map link built from a location fix and added to the shared message; null when no fix was
     * obtained.
     */
    private String mUrl = null;
    /**
     * True once a share has its location step done. setSharingLocationAndPreview acts only while
     * it is false, so repeated location callbacks start one capture.
     */
    public boolean is_mms = false;
    private boolean return_gps_setting = false;

    /**
     * Receives updates requested every 1000 ms by prepareLocationManager. Each update goes to
     * setSharingLocationAndPreview, which uses only the first one while a share is pending.
     */
    private LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            try {
                setSharingLocationAndPreview(location);
            } catch (Throwable e) {
                Common.printStackTrace(e);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Button handler for the preview screen. In the client and ap modes actions apply to
     * `preview`; in the multi-channel modes they apply to the Preview of the channel SelectedImage
     * reports.
     */
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.file_list:
                    showFilelist();                    
                    break;
                    
                // Capture sets the capture flag on the chosen Preview; a toast reports when that
                // channel has no Preview yet.
                case R.id.preview_capture:
                	if (cMode == Common.connectMode.client
                			|| cMode == Common.connectMode.ap) {
                		previewCapture();
                	} else {
	                    if(selected_image_view.getImageViewNum() == IMAGE_VIEW_01)
	                    	previewCapture(preview);
	                    else if(selected_image_view.getImageViewNum() == IMAGE_VIEW_02)
	                    	previewCapture(preview2);
	                    else if(selected_image_view.getImageViewNum() == IMAGE_VIEW_03)
	                    	previewCapture(preview3);
	                    else if(selected_image_view.getImageViewNum() == IMAGE_VIEW_04)
	                    	previewCapture(preview4);                		
                	}
                    break;
                    
                // The single-client modes switch to the one-view full-screen layout. The
                // multi-channel modes switch to the full-screen grid first.
                case R.id.full_screen:
                	if (cMode == Common.connectMode.client
                			|| cMode == Common.connectMode.ap) {
                		fullScreen(true);
                	} else {
                    	beforeFullScreen(true);                		
                	}
                    break;

                // From one channel in full screen back to the full-screen grid; the next case goes
                // from the grid to one channel.
                case R.id.preview_fullscreen_back2:
                    fullScreenMulti(false);
                    break;
                    
                case R.id.preview_full_screen2_btn:
                    fullScreenMulti(true);
                    break;

                case R.id.preview_fullscreen_back:
                	if (cMode == Common.connectMode.client
                			|| cMode == Common.connectMode.ap) {
                		fullScreen(false);
                	} else {
                        beforeFullScreen(false);                  		
                	}
                    break; 
                    
        	// Both mirroring buttons toggle the isMirroring flag of the relevant Preview.
        	case R.id.mirroring:
        	case R.id.preview_fullscreen_mirroring:
        		if (cMode == Common.connectMode.client
                			|| cMode == Common.connectMode.ap) {
        			previewMirroring();
        		} else {
                    if(selected_image_view.getImageViewNum() == IMAGE_VIEW_01)
                    	previewMirroring(preview);
                    else if(selected_image_view.getImageViewNum() == IMAGE_VIEW_02)
                    	previewMirroring(preview2);
                    else if(selected_image_view.getImageViewNum() == IMAGE_VIEW_03)
                    	previewMirroring(preview3);
                    else if(selected_image_view.getImageViewNum() == IMAGE_VIEW_04)
                    	previewMirroring(preview4);                	
        		}
        		break;
                    
                // Reconnect by mode: the client mode repeats the Wi-Fi join, ap uses
                // connectClient, ap_2ch connectClient2 and ap_4ch connectClient3. In the
                // multi-channel modes every channel restarts.
                case R.id.device_reconnect_button:
                	if(cMode == Common.connectMode.client) {
                		connect(true);
                	} else if (cMode == Common.connectMode.ap) {
                		connectClient(true);
                	} else if (cMode == Common.connectMode.ap_2ch) {
                		connectClient2(true);
                	} else if (cMode == Common.connectMode.ap_4ch) {
                		connectClient3(true);
                	}
                	break;
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Leaving the screen stops all preview threads, cancels a pending Wi-Fi timeout and closes
     * every known dialog. It also clears the success tracking so the next resume counts channels
     * from zero.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
        	Common.log_v("");
            // Main.mBlackbox is set and cleared only when a network manager exists, matching
            // onResume.
            if(Manager.mNetworkManager != null) {
            	Main.mBlackbox = null;
            }
            if(mHandler != null) {
                mHandler.removeMessages(Common.WIFI.TIMEOUT);
            }
            // reset(true) passes -1 to showAlertDialog, which dismisses every known dialog and
            // opens none.
            reset(true);
            stopPreview(0);
            
            // In client mode the current spinner choice is saved, so the next resume can compare
            // it with `selected`.
            if (cMode == Common.connectMode.client) {
                savePreference();
            }
            
            preview_sucess_count = 0;
            preview_sucess_1 = false;
            preview_sucess_2 = false;
            preview_sucess_3 = false;
            preview_sucess_4 = false;
            if(preview != null)
            	preview.isMirroring = false;        
            
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the mirroring field when the activity is no longer visible.
        isMirroring = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Makes the setups button open the options menu. It is rerun after every setContentView
     * because each layout brings its own button instance.
     */
    public void setEntrySetupButtonListener() {
        try {
            mBtnSetups = (Button)findViewById(R.id.btn_setups);
            if (mBtnSetups != null) {
            	mBtnSetups.setOnClickListener(new View.OnClickListener() {
            		public void onClick(View v) {
            			openOptionsMenu();
            		}
            	});
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * The mode is read again on every resume because Main can change it between visits. AP layouts
     * are built here, while the client layout is built once in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
        	Common.log_v("");

        	Main main = (Main) getParent();
            cMode = main.getConnectMode();

            // In the multi-channel modes the selection is restored from Main.selectedClient; the
            // single-client ap mode keeps its current selection.
            if (cMode != Common.connectMode.client) {
                setupUI();
                // client 모드에서 단일 채널일 때는 선택 이미지 초기화를 하지 않음
                if (cMode != Common.connectMode.ap)
                	setResetSelectedImageView();
            } 

            // settingChoiceClient(false) leaves the selection unchanged, and resetScreen shows the
            // logo and the disconnected text until frames arrive.
            setEntrySetupButtonListener();
            settingChoiceClient(false);
            resetScreen();
                         

            // Registers this activity in Main.mBlackbox only when a network manager exists.
            if (Manager.mNetworkManager != null) {
                Main.mBlackbox = this;
            }

            // Client mode needs at least one saved SSID, otherwise the no-device dialog sends the
            // user home. Because || stops at its first true operand, connect(false) runs only when
            // the current selection equals the saved one.
            if(cMode == Common.connectMode.client) {
            	if(isExistDevice()) {
                    String msg = getResources().getString(R.string.device_reconnect_msg);
                    startProgress(msg);
                    setSpinner();
                    if(old_selected != selected || connect(false) == false) {
                    }
            	} else {
                    showAlertDialog(WHAT.noDevice);
            	}
            } else {
            	// AP modes need the hotspot on and at least one client IP; 2-channel mode accepts
            	// either of the first two IPs and 4-channel mode any of four.
            	if(isOnHotspot()) {
            		if (cMode == Common.connectMode.ap) {

                        if (isConnectClient()) {
                        	setSpinnerAP();
                    		connectClient(false);
                        } else {
                            showAlertDialog(WHAT.invalidClient);
                        }

            		} else if (cMode == Common.connectMode.ap_2ch) {
            			
            			if (isConnectClient1() || isConnectClient2()) {
                        	setSpinnerAP();
                        	connectClient2(false);
                        } else {
                    		showAlertDialog(WHAT.invalidClient);
                        }
            			            			
            		} else if (cMode == Common.connectMode.ap_4ch) {

            			if (isConnectClient1() || isConnectClient2() || isConnectClient3() || isConnectClient4()) {
                        	setSpinnerAP();
                        	connectClient3(false);
                        } else {
                    		showAlertDialog(WHAT.invalidClient);
                        }
            		}
            	} else {
            		showAlertDialog(WHAT.hotspotOff);
            	}
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Inflates the layout for the AP mode and binds the channel views it contains. The click
     * listeners have to be attached after the views are bound.
     */
    private void setupUI() {
        try {
        	if(cMode == Common.connectMode.ap) {
        		setContentView(R.layout.blackbox);        
        	} else if(cMode == Common.connectMode.ap_2ch) {
        		setContentView(R.layout.blackbox_2ch);        		
        	} else if(cMode == Common.connectMode.ap_4ch) {
        		setContentView(R.layout.blackbox_4ch);        		
        	}
        	
            // The 2-channel layout binds two views and the 4-channel layout four. Other view
            // fields keep whatever they held before.
            mImageView = (ImageView)findViewById(R.id.ImageView01);
            if(cMode == Common.connectMode.ap_2ch) {
            	mImageView2 = (ImageView)findViewById(R.id.ImageView02);            	
            } else if(cMode == Common.connectMode.ap_4ch) {
            	mImageView2 = (ImageView)findViewById(R.id.ImageView02);         	
            	mImageView3 = (ImageView)findViewById(R.id.ImageView03);            	
            	mImageView4 = (ImageView)findViewById(R.id.ImageView04);            	
            }

            // With a Korean system language the full-screen button text is set to 11 dip.
            if (Manager.mSystemManager.getSystemLanguage().equals("ko")) {
                Button btn = (Button)findViewById(R.id.full_screen);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            }
            // prepareAPVersion acts only in the single-client ap mode; setImageViewClickListener
            // acts only in the 2-channel and 4-channel modes.
            prepareAPVersion();
            setImageViewClickListener();
            
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Client mode builds its layout and spinner once here; AP modes wait for onResume. The
     * settings holders are read here as references from Manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Main main = (Main) getParent();
            cMode = main.getConnectMode();

            if(cMode == Common.connectMode.client) {
	        	setContentView(R.layout.blackbox);
	            mImageView = (ImageView)findViewById(R.id.ImageView01);
	            prepare();
	
	            if (Manager.mSystemManager.getSystemLanguage().equals("ko")) {
	                Button btn = (Button)findViewById(R.id.full_screen);
	                btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
	            }
            }
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Blackbox.this);
            // Keeps the screen on while this window is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mData = Manager.mSettings.mData;
            mData1 = Manager.mSettings1.mData;
            mData2 = Manager.mSettings2.mData;
            mData3 = Manager.mSettings3.mData;
            mData4 = Manager.mSettings4.mData;
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Back is handed to Main.back().
     */
    @Override
    public void onBackPressed() {
    	try {
    		Main parent = (Main) getParent();
    		parent.back();
    	} catch (Throwable e) {
    		Common.printStackTrace(e);
    	}
    }

    /**
     * Sets up the device spinner for client mode. The adapter and list are created once and
     * rebound to each new spinner. old_selected takes the saved index before any connection is
     * made.
     */
    private void prepare() {
        try {
            Spinner mSpinner = (Spinner)findViewById(R.id.device_spinner);

            if (deviceList == null) {
            	deviceList = new ArrayList<String>();

                if(deviceAdapter == null) {
                	deviceAdapter = new ArrayAdapter<String>(Blackbox.this, android.R.layout.simple_spinner_item, deviceList);
                	deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                }
            }
            mSpinner.setAdapter(deviceAdapter);
            old_selected = Common.prefInfo.getSelected();
            
            // After the first call, picking another device records its index and reconnects with a
            // restart.
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                	selected = position;
                	
                	// the first selection comes from setting up the spinner
                	if(initSpinner == false) {
                		initSpinner = true;
                	} else { 
                		connect(true);
                	}
                }
                
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            resetScreen();
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Fills the client spinner from prefInfo and selects the saved index; for example, a count of
     * 3 lists names 0 to 2. Buttons stay disabled until a preview starts.
     */
    private void setSpinner() {
        try {
        	Common.log_v("");
            setButton(false);
            int count = Common.prefInfo.getCount();
            selected = Common.prefInfo.getSelected();
            if(deviceList.isEmpty() == false) {
            	deviceList.clear();
            }
            for(int i = 0; i < count; i++) {
            	deviceList.add(Common.prefInfo.getName(i));
            }
            if(deviceAdapter != null) {
            	deviceAdapter.notifyDataSetChanged();
            }
            Spinner mSpinner = (Spinner)findViewById(R.id.device_spinner);
            mSpinner.setSelection(selected);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Reads "ssid_count" from the private "ssid" preferences. A missing key reads as 0, so the
     * method returns false.
     */
    private boolean isExistDevice() {
    	boolean res = false;
        try {
            SharedPreferences sf = getSharedPreferences("ssid", Activity.MODE_PRIVATE);
            int count = sf.getInt("ssid_count", 0);
            if(count != 0) res = true;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
    	return res;
    }

    /**
     * Registers this activity and asks Main.wifi to turn Wi-Fi on, giving it mHandler for its
     * reports. WIFI.ON later continues to connectDevice.
     */
    private void connectWifi() {
        try {
            Main.mBlackbox = this;
            String msg = getResources().getString(R.string.my_wifi_start);
            Main.wifi.connectWifi(Blackbox.this, mHandler, msg);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
    
    /**
     * The model number is reset to -1 so it is detected again after login. Name and password come
     * from prefInfo at `selected`.
     */
    private void connectDevice() {
        try {
        	Manager.BlackBox_Model = -1;
            selectedSsid = Common.prefInfo.getName(selected);
            selectedPwd = Common.prefInfo.getPwd(selected);
            Common.log(selectedSsid);

            // previousSsid is non-null only after a successful login.
            if (previousSsid != null) {
                if (previousSsid.equals(selectedSsid) == false) {
                    Common.log_i(previousSsid + " -----> " + selectedSsid);
                    if (Manager.mNetworkManager.isWifiEnabled() && Manager.mNetworkManager.isConnected(previousSsid)) {
                    	stopPreview(1000);
                        reset(true);
                    	if(preview != null)
                    		preview.logoutDevice(Common.ipAddr);
                        // A different device was chosen while still joined to the previous one
                        // (previousSsid). Preview is stopped, the old device logged out, its saved network
                        // removed and Wi-Fi switched off, with a 300 ms pause before going on.
                        Manager.mNetworkManager.removeWifiConfiguration(previousSsid);
                        Manager.mNetworkManager.setWifiEnabled(false);
                        Thread.sleep(300);
                    } 
                }
                // previousSsid is cleared whether or not the network was switched, so the check above runs
                // at most once per stored value.
                previousSsid = null;
            }

            // Wi-Fi off turns Wi-Fi on first. Wi-Fi on but the device network not joined starts a
            // join through Main.wifi. Already joined starts the preview at once.
            if (Manager.mNetworkManager.isWifiEnabled() == false) {
                Common.log("$$$$ Wifi Disable $$$$");
                connectWifi();
            } else if (Manager.mNetworkManager.isConnected(selectedSsid) == false) {
                Common.log("$$$$ device disconnect $$$$");
                reset(true);
                Main.mBlackbox = this;
                String msg = getResources().getString(R.string.connecting);
                Main.wifi.connectDevice(Blackbox.this, mHandler, msg, selectedSsid, selectedPwd);
            } else {
                Common.log("$$$$ device connect $$$$");
                startPreview();
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Mode line for the single-client modes. It first asks Main to check the firmware version,
     * then writes resolution and fps labels looked up by index. For example, resolution 1 and fps
     * 0 give array[1] + "  " + array[0]. An index outside an array throws, and the exception is
     * logged.
     */
    private void showSetup() {
        try {
        	if(mData != null) {
                Main.mMain.showAlarmFwup(selectedSsid, mData.fwver);
                
        		String[] array = getResources().getStringArray(R.array.resolution_short);
        		String resolution = array[mData.resolution];
        		array = getResources().getStringArray(R.array.fps_short);
        		String fps = array[mData.fps];
        		
        		String parking_mode = null;
        		// Parking mode 0 shows OFF and any other value ON. Delete methods 0 and 1 pick
        		// their own label strings.
        		if(mData.parking_mode_on == 0) {
        			parking_mode = "OFF";
        		} else {
        			parking_mode = "ON";
        		}
        		String file_delete = null;
        		if(mData.efile_del_method == 0) {
        			file_delete = getResources().getString(R.string.SETUP_FILE_DELETE_1);
        		} else if(mData.efile_del_method == 1) {
        			file_delete = getResources().getString(R.string.SETUP_FILE_DELETE_2);
        		}
        		
        		TextView tvMode = (TextView) findViewById(R.id.mode_text);
        		
        		if(tvMode != null)
        			tvMode.setText(resolution + "  " + fps + ", " + getResources().getString(R.string.parking_mode_on) + " " + parking_mode + ", " + file_delete);
        	}
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
    
    /**
     * Same mode line for one channel in the multi-channel modes, without the firmware check; a
     * null holder leaves the text unchanged.
     */
    private void showSetup(SetupFile.DATA dataSettings) {
        try {
        	if(dataSettings != null) {
        		
        		String[] array = getResources().getStringArray(R.array.resolution_short);
        		String resolution = array[dataSettings.resolution];
        		
        		array = getResources().getStringArray(R.array.fps_short);
        		String fps = array[dataSettings.fps];
        		
        		String parking_mode = null;
        		if(dataSettings.parking_mode_on == 0) {
        			parking_mode = "OFF";
        		} else {
        			parking_mode = "ON";
        		}
        		String file_delete = null;
        		if(dataSettings.efile_del_method == 0) {
        			file_delete = getResources().getString(R.string.SETUP_FILE_DELETE_1);
        		} else if(dataSettings.efile_del_method == 1) {
        			file_delete = getResources().getString(R.string.SETUP_FILE_DELETE_2);
        		}
        		
        		TextView tvMode = (TextView) findViewById(R.id.mode_text);
        		
        		if(tvMode != null)
        			tvMode.setText(resolution + "  " + fps + ", " + getResources().getString(R.string.parking_mode_on) + " " + parking_mode + ", " + file_delete);
        	}
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Status for the single-client modes, read from Main.manager.mCommClient.info.
     */
    private void showInfo() {
        try {
            Common.log("showInfo #####################");
            TextView text = (TextView)findViewById(R.id.current_status);
            if (text != null) {
            	String str = "";

                // errorCode: 0 success, -1 still connecting
                if (Main.manager.mCommClient.info.errorCode != 0) {
                    // Any nonzero errorCode replaces the whole status with the connecting text or
                    // the device's error string.
                    if (Main.manager.mCommClient.info.errorCode == -1) {
                        str = getResources().getString(R.string.connecting);
                    } else {
                        str = Main.manager.mCommClient.info.errorString;
                    }
                    Common.log_e(str);
                } else {
                	// A stopped device shows only the stopped label. Otherwise parking and mute
                	// flags are joined with ", "; the normal label appears when neither is set,
                	// and the recording text follows after " : ".
                	if (Main.manager.mCommClient.info.stopped) {
                        str += getResources().getString(R.string.current_status_stopped);
                    } else {
                    	if (Main.manager.mCommClient.info.parking_flag) {
                    		str += getResources().getString(R.string.current_status_parking_flag);
                    	}
                        if (Main.manager.mCommClient.info.mute_flag) {
                            if(str.compareToIgnoreCase("") != 0) {
                                str += ", ";
                            }
                            str += getResources().getString(R.string.current_status_mute_flag);
                        }
                        if (str.compareToIgnoreCase("") == 0) {
                            str += getResources().getString(R.string.current_status_normal);
                        }
                        if (Main.manager.mCommClient.info.recording != null) {
                        	str += " : " + Main.manager.mCommClient.info.recording;
                        }
                    }
                    
                    // The second line lists total, normal, event and parking file counts, followed
                    // by the count label.
                    str += "\n";
                    	
                    str += getResources().getString(R.string.all_long) + ":" + Main.manager.mCommClient.info.total_file + ", ";                                        
                    str += getResources().getString(R.string.n_file_rate) + ":" + Main.manager.mCommClient.info.normal_file + ", ";
                    str += getResources().getString(R.string.e_file_rate) + ":" + Main.manager.mCommClient.info.event_file + ", ";
                    str += getResources().getString(R.string.p_file_rate) + ":" + Main.manager.mCommClient.info.parking_file;
                    
                    str = str + getResources().getString(R.string.count) + "\n";

                    // Debug mode shows the device and phone dates with seconds; otherwise only the
                    // device date to the minute.
                    if (Main.manager.mCommClient.info.dateDevice != null) {
                        if (Common.debugMode) {
                        	String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Main.manager.mCommClient.info.dateDevice);
                            str += getResources().getString(R.string.current_status_date) + " : " + strDate + "\n";

                            strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Main.manager.mCommClient.info.datePhone);
                            str += getResources().getString(R.string.current_status_date2) + " : " + strDate + "\n";
                        } else {
                            String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Main.manager.mCommClient.info.dateDevice);
                            str += getResources().getString(R.string.current_status_date) + " : " + strDate + "\n";
                        }
                    }
                }
                text.setText(str);
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }	
    /**
     * Consecutive empty frames for the single-client thread and start_preview_1. Static, so it is
     * shared by every instance; five in a row end the thread with a failure message.
     */
    private static int failCount = 0;
    /**
     * The loading dialog. startProgress replaces this reference on each call, so stopProgress
     * closes only the dialog opened last.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Set by stopPreview. Each loop checks its flag at the top, clears it and exits, which ends
     * threads that missed the interrupt.
     */
    private boolean previewThreadAbort = false;
    private boolean previewThreadAbort2 = false;
    private boolean previewThreadAbort3 = false;
    private boolean previewThreadAbort4 = false;
    /**
     * While true, every successful login also calls cgi10_time_set(ip, true) for that device.
     */
    private boolean isFirst = true;

    /**
     * Same layout as showInfo() for one channel's CommClient, except the parking count is followed
     * by ", " before the count label. Returns early when the layout has no status view.
     */
    private void showInfo(CommClient client) {
        try {
            final TextView text = (TextView)findViewById(R.id.current_status);
            if (text == null) {
                return;
            }

            String info = "";
            if (client.info.errorCode != 0) {
                if (client.info.errorCode == -1) { // connecting
                    info = getResources().getString(R.string.connecting);
                } else {
                    info = client.info.errorString;
                }

                Common.log_e(info);
            } else {
                if (client.info.stopped) {
                    info += getResources().getString(R.string.current_status_stopped);                      
                } else {
                    if (client.info.parking_flag) {
                        info += getResources().getString(R.string.current_status_parking_flag);
                    }

                    if (client.info.mute_flag) {
                        if (info.compareToIgnoreCase("") != 0) {
                            info += ", ";
                        }

                        info += getResources().getString(R.string.current_status_mute_flag);
                    }
                    
                    if (info.compareToIgnoreCase("") == 0) { // 정상
                        info += getResources().getString(R.string.current_status_normal);
                    }

                    if (client.info.recording != null) {
                        info += " : " + client.info.recording;
                    }
                }
                
                info += "\n";
                info += getResources().getString(R.string.all_long) + ":" + client.info.total_file + ", ";             
                info += getResources().getString(R.string.n_file_rate) + ":" + client.info.normal_file + ", ";   
                info += getResources().getString(R.string.e_file_rate) + ":" + client.info.event_file + ", ";   
                info += getResources().getString(R.string.p_file_rate) + ":" + client.info.parking_file + ", "; 
                info += getResources().getString(R.string.count) + "\n";   
                
                String date = null;
                
                if (client.info.dateDevice != null) {
                    if (Common.debugMode) {
                        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(client.info.dateDevice);
                        info += getResources().getString(R.string.current_status_date) + " : " + date + "\n";

                        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(client.info.datePhone);
                        info += getResources().getString(R.string.current_status_date2) + " : " + date + "\n";
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(client.info.dateDevice);
                        info += getResources().getString(R.string.current_status_date) + " : " + date + "\n";
                    }
                }                          
            }

            text.setText(info);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Opens a cancelable loading dialog. Pressing back dismisses it and posts PROGRESS_CANCEL,
     * which stops thread one and asks whether to leave.
     */
    private void startProgress(String msg) {
        try {
            progressDialog = ProgressDialog.show(Blackbox.this, null, msg, true, true);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            progressDialog.dismiss();
                            mHandler.sendEmptyMessage(Common.PROGRESS_CANCEL);

                            ret = true;
                        }
                    }
                    return ret;
                }
            });

        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    private void stopProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Enables or disables the full-screen, capture and mirroring buttons. Skipped while either
     * full-screen flag is set.
     */
    private void setButton(boolean visible) {
        try {
            if (!fullScreen && !beforeFullScreen) {
                final Button btnFullscreen = (Button)findViewById(R.id.full_screen);
                btnFullscreen.setEnabled(visible);

                final Button btnCapture = (Button)findViewById(R.id.preview_capture);
                btnCapture.setEnabled(visible);

                final Button btnMirroring = (Button)findViewById(R.id.mirroring);
                btnMirroring.setEnabled(visible);                
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Single-client preview (client and ap modes). All threads are stopped first, then the Wi-Fi
     * timeout is cancelled, the buttons enabled, the loading dialog opened and a daemon polling
     * thread started.
     */
    private void startPreview() {
        try {
            stopPreview(0);
            mHandler.removeMessages(Common.WIFI.TIMEOUT);
            
            Common.log_e("");

            setButton(true);

            startProgress(getResources().getString(R.string.loading));

            previewThreadAbort = false;

            previewThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {                        
                        // The pauses around logoutDevice separate the old session from the new
                        // login, and the previous session is ended only when a Preview already
                        // exists.
                        Thread.sleep(500);
                        if (preview != null) {
                            preview.logoutDevice(Common.ipAddr);
                        }

                        Thread.sleep(100);
                        if (preview == null) {
                            preview = new Preview(mHandler, Main.manager.mCommClient.mCgi);
                        }

                        // Login name and password come from the "ssid" preferences keyed by
                        // `selected`; missing keys give null.
                        SharedPreferences pref = getSharedPreferences("ssid", 0);
                        String id = pref.getString(String.format("ssid_%02d_login_id", selected), null);
                        String passwd = pref.getString(String.format("ssid_%02d_login_pwd", selected), null);

                        int res = preview.loginDevice(Common.ipAddr, id, passwd);
                        Thread.sleep(10);

                        // 0 is success; any other value sends previewFail with the Cgi error text.
                        if (res == 0) {
                        	
                            previousSsid = selectedSsid;
                            Common.log(previousSsid);
                            
                            // Client mode derives the model from the SSID. ap mode takes it from
                            // the fetched settings once they are non-null.
                            if (cMode == Common.connectMode.client) {
                                getBlackBoxModel();
                            }
            
                            Common.log("Manager.BlackBox_Model = " + Manager.BlackBox_Model);

                            // Status and settings are read once before polling; getData is posted
                            // only when settings arrived, so the mode text stays on the
                            // disconnected message otherwise.
                            Main.manager.mCommClient.mCgi.info(Common.ipAddr);
                         
                            byte[] data = Main.manager.mCommClient.mCgi.cgi18_getSetup(Common.ipAddr);
                            Manager.mSettings.setData(data);
                            
                            if (data != null) {
                                if (cMode == Common.connectMode.ap) {
                                    Manager.BlackBox_Model = Manager.mSettings.mData.model;
                                }
            
                                Common.log("Manager.BlackBox_Model = " + Manager.BlackBox_Model);
                            }
                            
                            if (data != null) {
                                mHandler.sendEmptyMessage(WHAT.getData);
                                Thread.sleep(10);
                            }

                            if (isFirst) {
                                Main.manager.mCommClient.mCgi.cgi10_time_set(Common.ipAddr, true);                              
                            }

                            // A new session starts with no failures, and the first frame resizes
                            // the view.
                            failCount = 0;    
                            init_view_rate = false;
                            
                            // Thread.interrupted() clears the interrupt flag as it tests it. The
                            // second test reads the field, so a replaced thread also ends here.
                            while (!Thread.interrupted() && !previewThread.isInterrupted()) {
                                if (previewThread == null) {
                                    Common.log_e("previewThread == null");
                                    return;
                                }

                                if (previewThreadAbort) {
                                    Common.log_e("previewThreadAbort");
                                    previewThreadAbort = false;
                                    return;
                                }

                                // While the handler is drawing, the loop waits 150 ms and tries
                                // again without fetching.
                                if (flagBusy) {
                                    Thread.sleep(150);
                                    continue;
                                }
                               
                                // Fetches one frame, passing the current failure count to
                                // showPreview. A frame resets the count; for example null, null,
                                // frame gives 1, 2, then 0.
                                Thread.sleep(150);
                                bm = preview.showPreview(Common.ipAddr, failCount);
                                if (bm != null) {
                                    mHandler.sendEmptyMessage(WHAT.previewSuccess);
                                    failCount = 0;
                                }
                                else {
                                    failCount++;
                                }

                                // Five empty frames in a row post previewFail with the
                                // preview_fail text and end the thread.
                                if (failCount >= 5) {
                                    Common.log("preview fail count = MAX");

                                    if (previewThread == null) {
                                        Common.log_e("previewThread == null");
                                        return;
                                    }

                                    String err = getResources().getString(R.string.preview_fail);                                   
                                    final Message msg = mHandler.obtainMessage(WHAT.previewFail, err);
                                    mHandler.sendMessage(msg);                       
                                    return;
                                }

                                // Consumes a status request between frames and posts the draw.
                                if (getInfo) {
                                    getInfo = false;
                                    Main.manager.mCommClient.mCgi.info(Common.ipAddr);
                                    mHandler.sendEmptyMessage(WHAT.showInfo);
                                }
                            }
                        } else { 
                            String err = Main.manager.mCommClient.mCgi.getErrorString();
                            final Message msg = mHandler.obtainMessage(WHAT.previewFail, err); 
                            mHandler.sendMessage(msg);
                        }
                    } catch (InterruptedException e) {
                        Common.log("[preview] thread interrupt");
                    } catch (Throwable e) {
                        Common.printStackTrace(e);
                        mHandler.sendEmptyMessage(WHAT.previewFail); 
                    }
                }
            });

            // Daemon, so a blocked network call cannot keep the process alive.
            previewThread.setDaemon(true);
            previewThread.start();
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }       
    }

    /**
     * Codes: 0 stops every channel, 1 and 513 channel one, 505 channel two, 510 three and 512
     * four; other values (such as 1000) only close the loading dialog. Each stop interrupts a live
     * thread, nulls the field and sets the abort flag.
     */
    private void stopPreview(int mode) {
        try {
            switch (mode) {
                case 0: {
                    if (previewThread != null) {
                        Common.log_e("");                
                        if (previewThread.isAlive()) {
                            previewThread.interrupt();
                        }
                        previewThread = null;
                        previewThreadAbort = true;
                    }
                    
                    if (previewThread2 != null) {
                        Common.log_e("");
                        if (previewThread2.isAlive()) {
                            previewThread2.interrupt();
                        }

                        previewThread2 = null;
                        previewThreadAbort2 = true;                      
                    }
                    
                    if (previewThread3 != null) {
                        Common.log_e("");
                        if (previewThread3.isAlive()) {
                            previewThread3.interrupt();
                        }
    
                        previewThread3 = null;
                        previewThreadAbort3 = true;                      
                    }

                    if (previewThread4 != null) {
                        Common.log_e("");
                        if (previewThread4.isAlive()) {
                            previewThread4.interrupt();
                        }

                        previewThread4 = null;
                        previewThreadAbort4 = true;
                    }

                    // Stopping everything also clears the channel success count and flags.
                    preview_sucess_count = 0;
                    preview_sucess_1 = false;
                    preview_sucess_2 = false;
                    preview_sucess_3 = false;
                    preview_sucess_4 = false;
                    
                    // Code 0 waits 100 ms once after all interrupts; the single-channel codes wait
                    // 100 ms after each interrupt. Called on the UI thread, so the UI pauses that
                    // long.
                    Thread.sleep(100);
                } break;

                case 1: {
                    if (previewThread != null) {
                        Common.log_e("");
                        if (previewThread.isAlive()) {
                            previewThread.interrupt();
                            Thread.sleep(100);
                        }

                        previewThread = null;
                        previewThreadAbort = true;
                    }

                    preview_sucess_1 = false; // reset imageView success flag
                } break;

                case 513: {
                    if (previewThread != null) {
                        Common.log_e("");
                        if (previewThread.isAlive()) {
                            previewThread.interrupt();
                            Thread.sleep(100);
                        }

                        previewThread = null;
                        previewThreadAbort = true;
                    }

                    preview_sucess_1 = false; // reset imageView success flag
                } break;

                case 505: {
                    if (previewThread2 != null) {
                        Common.log_e("");
                        if (previewThread2.isAlive()) {
                            previewThread2.interrupt();
                            Thread.sleep(100);
                        }

                        previewThread2 = null;
                        previewThreadAbort2 = true;
                    }

                    preview_sucess_2 = false; // reset imageView success flag
                } break;

                case 510: {
                    if (previewThread3 != null) {
                        Common.log_e("");
                        if (previewThread3.isAlive()) {
                            previewThread3.interrupt();
                            Thread.sleep(100);
                        }

                        previewThread3 = null;
                        previewThreadAbort3 = true;
                    }

                    preview_sucess_3 = false; // reset imageView success flag
                } break;
                
                case 512: {
                    if (previewThread4 != null) {
                        Common.log_e("");
                        if (previewThread4.isAlive()) {
                            previewThread4.interrupt();
                            Thread.sleep(100);
                        }

                        previewThread4 = null;
                        previewThreadAbort4 = true;
                    }

                    preview_sucess_4 = false; // reset imageView success flag
                } break;
                
                default:
                    break;
            }

            stopProgress();
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Opens the Filelist activity.
     */
    private void showFilelist() {
        try {          
            Intent intent = new Intent(this, Filelist.class);
            startActivity(intent);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Single-client capture: sets the capture flag on `preview`, or shows a toast when there is
     * none.
     */
    private void previewCapture() {
        try {
            if (preview != null) {
                preview.capture = true;
            } else {
                Common.toast(getResources().getString(R.string.capture_fail_not_preview));
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Same for the given channel's Preview.
     */
    private void previewCapture(Preview preview) {
        try {
            if (preview != null) {
                preview.capture = true;
            } else {
                Common.toast(getResources().getString(R.string.capture_fail_not_preview));
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Enters or leaves the one-view full-screen layout. Entering hides Main's ad area and tab bar
     * and switches to landscape. In the multi-channel modes the other channels stop, and only the
     * selected one keeps drawing into the full-screen view.
     */
    private void fullScreen(boolean fullScreen) {
        try {
            final Main parent = (Main)this.getParent();
            final TabWidget tab = parent.tabHost.getTabWidget();
            final View view = parent.findViewById(R.id.ad_bg);

            this.fullScreen = fullScreen;

            if (fullScreen) {
                view.setVisibility(View.GONE);
                tab.setVisibility(View.GONE);

                setContentView(R.layout.blackbox_fullscreen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                if (cMode == Common.connectMode.client || cMode == Common.connectMode.ap) { // Mode 1ch or 1ch ap ver
                    mImageView = (ImageView)findViewById(R.id.preview_fullscreen);
                } else { // Mode 2ch or 4ch
                    if (selected_image_view.getImageViewNum() == IMAGE_VIEW_01) { // ImageView Number
                        stopPreview(505);
                        stopPreview(510);
                        stopPreview(512);
                        mImageView = (ImageView)findViewById(R.id.preview_fullscreen);
                    } else if (selected_image_view.getImageViewNum() == IMAGE_VIEW_02) {
                        stopPreview(513);
                        stopPreview(510);
                        stopPreview(512);
                        mImageView2 = (ImageView)findViewById(R.id.preview_fullscreen);
                    } else if (selected_image_view.getImageViewNum() == IMAGE_VIEW_03) {
                        stopPreview(513);
                        stopPreview(505);
                        stopPreview(512);
                        mImageView3 = (ImageView)findViewById(R.id.preview_fullscreen);
                    } else if (selected_image_view.getImageViewNum() == IMAGE_VIEW_04) {
                        stopPreview(513);
                        stopPreview(505);
                        stopPreview(510);
                        mImageView4 = (ImageView)findViewById(R.id.preview_fullscreen);
                    }
                } // Mode 1ch or 1ch ap ver END.
            } else {
                stopPreview(0);

                view.setVisibility(View.VISIBLE);
                tab.setVisibility(View.VISIBLE);
                
                if (cMode == Common.connectMode.client) { // 1ch
                    setContentView(R.layout.blackbox);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mImageView = (ImageView)findViewById(R.id.ImageView01);  
                    
                    prepare();
                    setSpinner();
                } else if (cMode == Common.connectMode.ap) { // 1ch ap ver
                    setContentView(R.layout.blackbox);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mImageView = (ImageView)findViewById(R.id.ImageView01);   
                    
                    prepareAPVersion();
                    setSpinnerAP();
                    connectClient(true);                                                            
                } else if (cMode == Common.connectMode.ap_2ch) { // 2ch ap ver
                    setContentView(R.layout.blackbox_2ch);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mImageView = (ImageView)findViewById(R.id.ImageView01);
                    mImageView2 = (ImageView)findViewById(R.id.ImageView02);

                    resetScreen();
                    prepareAPVersion();
                    setSpinnerAP();
                    
                    setImageViewClickListener();
                    connectClient2(true);                                            
                } else if (cMode == Common.connectMode.ap_4ch) { // 4ch ap ver                	                	
                    setContentView(R.layout.blackbox_4ch);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mImageView = (ImageView)findViewById(R.id.ImageView01);
                    mImageView2 = (ImageView)findViewById(R.id.ImageView02);
                    mImageView3 = (ImageView)findViewById(R.id.ImageView03);
                    mImageView4 = (ImageView)findViewById(R.id.ImageView04);

                    resetScreen();
                    prepareAPVersion();
                    setSpinnerAP();

                    setImageViewClickListener();
                    connectClient3(true);                                    
                }

                setEntrySetupButtonListener();

                if(Manager.mSystemManager.getSystemLanguage().equals(Locale.KOREAN.getLanguage())) {
                    final Button fullscreen = (Button)findViewById(R.id.full_screen);
                    fullscreen.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                }             	
            }
            
            // All sizing flags are cleared so the next frame of each channel fits the new layout.
            init_view_rate = false;
            init_view_rate1 = false;
            init_view_rate2 = false;
            init_view_rate3 = false;
            init_view_rate4 = false;
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }   

    /**
     * Moves between the full-screen grid and one channel in full screen. true stops the other
     * channels and repoints the selected view; false stops all channels, rebuilds the grid and
     * restarts them. Tab and ad visibility is not changed here.
     */
    private void fullScreenMulti(boolean fullScreen) {
        try {
            this.fullScreen = fullScreen;
            
            if (fullScreen) { // full screen 상태
                setContentView(R.layout.blackbox_fullscreen_multi);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                
                if (selected_image_view.getImageViewNum() == IMAGE_VIEW_01) { // ImageView Number  
                    stopPreview(505);
                    stopPreview(510);
                    stopPreview(512);
                    mImageView = (ImageView)findViewById(R.id.preview_fullscreen);
                } else if (selected_image_view.getImageViewNum() == IMAGE_VIEW_02) {
                    stopPreview(513);
                    stopPreview(510);
                    stopPreview(512);
                    mImageView2 = (ImageView)findViewById(R.id.preview_fullscreen);
                } else if (selected_image_view.getImageViewNum() == IMAGE_VIEW_03) {
                    stopPreview(513);
                    stopPreview(505);
                    stopPreview(512);
                    mImageView3 = (ImageView)findViewById(R.id.preview_fullscreen);
                } else if (selected_image_view.getImageViewNum() == IMAGE_VIEW_04) {
                    stopPreview(513);
                    stopPreview(505);
                    stopPreview(510);
                    mImageView4 = (ImageView)findViewById(R.id.preview_fullscreen);
                }
            } else { // standard 상태
                stopPreview(0);

                if (cMode == Common.connectMode.ap_2ch) { // 2ch ap ver
                    setContentView(R.layout.blackbox_fullscreen_2ch);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mImageView = (ImageView)findViewById(R.id.preview_fullscreen);
                    mImageView2 = (ImageView)findViewById(R.id.preview_fullscreen2);

                    resetScreen();
                    
                    setImageViewClickListener();
                    connectClient2(true);                       
                } else if (cMode == Common.connectMode.ap_4ch) { // 4ch ap ver
                    setContentView(R.layout.blackbox_fullscreen_4ch);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mImageView = (ImageView)findViewById(R.id.preview_fullscreen);
                    mImageView2 = (ImageView)findViewById(R.id.preview_fullscreen2);
                    mImageView3 = (ImageView)findViewById(R.id.preview_fullscreen3);
                    mImageView4 = (ImageView)findViewById(R.id.preview_fullscreen4);
                    
                    resetScreen();
                    
                    setImageViewClickListener();
                    connectClient3(true);                                
                }
            }         
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
	
	/**
	 * Enters or leaves the full-screen grid for the multi-channel modes. Entering hides the tabs
	 * and repoints the views without restarting threads. Leaving stops every channel, restores the
	 * portrait grid, refills the label and reconnects.
	 */
	private void beforeFullScreen(boolean full) {
		try {
			Main parent = (Main) this.getParent();
			TabWidget tab = parent.tabHost.getTabWidget();
			View v = parent.findViewById(R.id.ad_bg);
			beforeFullScreen = full;
			if (full) {
				v.setVisibility(View.GONE);
				tab.setVisibility(View.GONE);
				if( cMode == Common.connectMode.ap_2ch){
					this.setContentView(R.layout.blackbox_fullscreen_2ch);
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					mImageView = (ImageView) findViewById(R.id.preview_fullscreen);
					mImageView2 = (ImageView) findViewById(R.id.preview_fullscreen2);
					this.resetScreen();
					setImageViewClickListener();
				}			
				else if( cMode == Common.connectMode.ap_4ch){	
					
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
				stopPreview(0);
				v.setVisibility(View.VISIBLE);
				tab.setVisibility(View.VISIBLE);
				
				if(cMode == Common.connectMode.ap_2ch){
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
				else if(cMode == Common.connectMode.ap_4ch){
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

	/**
	 * Stores the current spinner index in prefInfo and marks it as saved.
	 */
	private void savePreference() {
		try {
			Common.prefInfo.putSelected(selected);
			old_selected = selected;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
 /**
  * Sizes mImageView to 16:9 using the root view size, or the display size before layout, when the
  * root reports 0. Full screen uses the long side, otherwise the short side: 1080x1920 gives
  * 1080x607, and 1920 in full screen gives 1920x1080.
  */
 private void setBitmapImage() {
	try {
		int mDisplayWidth = mImageView.getRootView().getWidth();
		int mDisplayHeight = mImageView.getRootView().getHeight();
		
		if( mDisplayWidth == 0 || mDisplayHeight ==0 ){
			WindowManager mWindowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			Display mDisplay = mWindowManager.getDefaultDisplay();
			mDisplayWidth = mDisplay.getWidth();
			mDisplayHeight = mDisplay.getHeight();
		}

		int max = 0;
		if( fullScreen ){
			max = Math.max(mDisplayHeight, mDisplayWidth);
		}
		else{
			max = Math.min(mDisplayHeight, mDisplayWidth);
		}

		int width = 736;
		int height = 480;
		if(bm != null){
			width = bm.getWidth();
			height = bm.getHeight();
		}
		int new_width = max;
		
		// Only logged; for the default 736x480, 480 * 16 / 736 = 10.
		int ratio = height * 16 / width;
		ViewGroup.LayoutParams params = mImageView.getLayoutParams();
		
		int old_w = params.width;
		int old_h = params.height;			
		
		// keep a 16:9 aspect ratio
		int r = new_width * 9 / 16;
		
		params.width = new_width;
		params.height = r;
		mImageView.setLayoutParams(params);

		Common.log("full="+fullScreen+","+ratio+","+new_width+","+r+",max="+max);
	} catch (Throwable e) {
		Common.printStackTrace(e);
	}
 }

	/**
	 * Stops every preview, then formats the single device's card. Results 0 and -1 show the
	 * completion dialog that leads home. Any other result restarts preview and shows the Cgi
	 * error.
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
	 * Same flow for setting the device time with cgi10_time_set(ip, false).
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

	/**
	 * Inflates device_option; visibility is decided in onPrepareOptionsMenu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.device_option, menu);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return true;
	}

	/**
	 * Every item except reconnect needs a running preview and valid settings for the current
	 * channel. The single-client modes alert and stop. The multi-channel modes alert and still
	 * carry on to the action below.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		try {
			Common.log(item.toString());
			if( item.getItemId() != R.id.device_reconnect ){
				if (cMode == Common.connectMode.client || cMode == Common.connectMode.ap) {
					if (previewThread == null || Manager.mSettings.isValid == false) {
						Util.alert(
								getResources().getString(
										R.string.alert),
								getResources()
										.getString(
												R.string.setup_indentify_device));
						return false;
					}
				}
				else{
					if( selected_image_view.getImageViewNum()==IMAGE_VIEW_01 ){
						if (previewThread == null || Manager.mSettings1.isValid == false) {
							Util.alert(
									getResources().getString(
											R.string.alert),
									getResources()
											.getString(
													R.string.setup_indentify_device));
						}
					}
					else if( selected_image_view.getImageViewNum()==IMAGE_VIEW_02 ){
						if (previewThread2 == null || Manager.mSettings2.isValid == false) {
							Util.alert(
									getResources().getString(
											R.string.alert),
									getResources()
											.getString(
													R.string.setup_indentify_device));
						}
					}
					else if( selected_image_view.getImageViewNum()==IMAGE_VIEW_03 ){
						if (previewThread3 == null || Manager.mSettings3.isValid == false) {
							Util.alert(
									getResources().getString(
											R.string.alert),
									getResources()
											.getString(
													R.string.setup_indentify_device));
						}
					}
					else if( selected_image_view.getImageViewNum()==IMAGE_VIEW_04 ){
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
			// Previews stop before Setup opens; a RESULT_OK from it goes home in onActivityResult.
			case R.id.device_mode_set:
				stopPreview(0);
				Intent intent = new Intent(Blackbox.this,
						Setup.class);
				startActivityForResult(intent, Common.ActivityResult.Setup);
				break;
			// 700 and 515 are dialog ids, which form a separate range from the message codes in
			// WHAT; the format dialog happens to share 515 with stopViewInfo.
			case R.id.time_set:
				showAlertDialog(700);
				break;
			case R.id.device_format:
				showAlertDialog(515);
				break;
			// The multi-channel modes restart only the selected channel, flagged as a reconnect so
			// the handler closes the progress on its first frame or failure.
			case R.id.device_reconnect:
				if (cMode == Common.connectMode.client){
					connect(true);
				}
				else if(cMode == Common.connectMode.ap){
					connectClient(true);
				}
				else if(cMode == Common.connectMode.ap_2ch || cMode == Common.connectMode.ap_4ch){
					if( selected_image_view.getImageViewNum()==IMAGE_VIEW_01 ){
						eachClientReconnecting = true;
						startPreviewEX(true, false,false,false);
					}
					else if( selected_image_view.getImageViewNum()==IMAGE_VIEW_02 ){
						eachClientReconnecting2 = true;
						startPreviewEX(false, true,false,false);
					}
					else if( selected_image_view.getImageViewNum()==IMAGE_VIEW_03 ){
						eachClientReconnecting3 = true;
						startPreviewEX(false, false,true,false);
					}
					else if( selected_image_view.getImageViewNum()==IMAGE_VIEW_04 ){
						eachClientReconnecting4 = true;
						startPreviewEX(false, false,false,true);
					}
						
				}
				break;
			case R.id.image_sharing_menu:
				showAlertDialog(WHAT.Image_sharing);
				break;
			// Client mode asks about switching to hotspot, ap mode about switching to client;
			// other modes do nothing.
			case R.id.connect_mode:
				if (cMode == Common.connectMode.client)
					showAlertDialog(WHAT.ChangeHotspot);
				else if(cMode == Common.connectMode.ap)
					showAlertDialog(WHAT.ChangeClient);
				break;
			default:
				Common.log_e("programming error!");
				break;
			}
			return false;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return false;
	}

	/**
	 * Reconnect is always hidden. Device items show only while the current channel's thread exists
	 * and its settings are valid; model 12 and other models get the same items. connect_mode
	 * appears only in the single-client modes.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.device_reconnect).setVisible(false); ///// main menu에서 안나오도록 지워..
		if (cMode == Common.connectMode.client || cMode == Common.connectMode.ap) {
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
			if( selected_image_view.getImageViewNum()==IMAGE_VIEW_01 ){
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
			else if( selected_image_view.getImageViewNum()==IMAGE_VIEW_02 ){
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
			else if( selected_image_view.getImageViewNum()==IMAGE_VIEW_03 ){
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
			else if( selected_image_view.getImageViewNum()==IMAGE_VIEW_04 ){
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
	 * Closes every dialog this class may have shown, then opens `id`; -1 only closes.
	 * dismissDialog throws for an id never shown, so each call has its own empty catch. A
	 * single-client previewFail in full screen leaves full screen instead, which reconnects.
	 */
	private void showAlertDialog(int id) {
		try {
			Common.log_i("" + id);
			if (WHAT.previewFail == id && fullScreen) {
				fullScreen(false);
				return;
			}
			try {
				dismissDialog(0);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(WHAT.previewFail);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(WHAT.noDevice);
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
				dismissDialog(WHAT.hotspotOff);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(WHAT.invalidClient);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(Common.WIFI.TIMEOUT);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(1001);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(Common.PROGRESS_CANCEL);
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
				dismissDialog(WHAT.previewFail1);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(WHAT.previewFail2);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(WHAT.previewFail3);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(WHAT.previewFail4);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(WHAT.ClientSuccess);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(WHAT.ClientFail);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(WHAT.HotspotFail);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(WHAT.HotspotSuccess);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(WHAT.Image_sharing);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(WHAT.Gps_off);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(524);
			} catch (Throwable ignore) {
			}

			try {
				dismissDialog(WHAT.Fail_SEND_MMS);
			} catch (Throwable ignore) {
			}

			// Util.hideAlert also closes alerts raised through Util.alert.
			Util.hideAlert();

			// The loading dialog is closed before any new dialog appears.
			if (id > -1) {
				stopProgress();
				showDialog(id);
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Builds each dialog the first time its id is shown. Unknown ids and exceptions fall through
	 * to super.onCreateDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		try {

			Common.log_v(id + "");

			switch (id) {
			// Retry runs the connection routine of the current mode without restarting. Cancel
			// drops a pending timeout and closes dialogs.
			case Common.WIFI.TIMEOUT:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.wizard_connecting_fail)
				.setPositiveButton(R.string.alert_dialog_retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// retry with the connection routine of the current mode
						if(cMode ==Common.connectMode.client)
						{
							connect(false);
						}else if(cMode == Common.connectMode.ap)
						{
							connectClient(false);
						}else if(cMode == Common.connectMode.ap_2ch)
						{
							connectClient2(false);	
						}else if(cMode == Common.connectMode.ap_4ch)
						{
							connectClient3(false);	
						}
						}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mHandler != null) {
							mHandler.removeMessages(Common.WIFI.TIMEOUT);
						}
						reset(true);
					}
				})
				.create();
			// Retry for a single-client failure; the message is the err text held when this dialog
			// was first built.
			case WHAT.previewFail:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(err)
				.setPositiveButton(R.string.alert_dialog_retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(cMode ==Common.connectMode.client)
						{
							connect(false);
						}else if(cMode == Common.connectMode.ap)
						{
							connectClient(false);
						}else if(cMode == Common.connectMode.ap_2ch)
						{
							connectClient2(false);	
						}else if(cMode == Common.connectMode.ap_4ch)
						{
							connectClient3(false);	
						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.create();
			// Offers to switch Wi-Fi on through connectWifi.
			case 1001:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.blackbox_no_wifi)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						connectWifi();
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.create();
			// No saved device: OK returns to Home.
			case WHAT.noDevice:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.blackbox_no_device)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Main parent = (Main) Blackbox.this.getParent();
						parent.changeView(Home.class);
					}
				})
				.create();
			// Yes leaves for home after stopping preview; No keeps the screen, whose preview was
			// already stopped.
			case Common.PROGRESS_CANCEL:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.preview_cancel)
				.setPositiveButton(R.string.alert_dialog_yes,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						goHome();
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, null)
				.create();
			// OK goes home.
			case Common.WHAT.blackbox_login_failed:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(err)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								goHome();
							}
						})
						.create();
			// Single-client modes format through formatDevice; the multi-channel modes format the
			// selected channel through formatDeviceAP.
			case 515:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.do_format_device)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (cMode == Common.connectMode.client || cMode == Common.connectMode.ap) {
							formatDevice();
						} else {
							formatDeviceAP();
						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, null)
				.create();
			// Same split for setting the time.
			case 700:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.device_timeset)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (cMode == Common.connectMode.client || cMode == Common.connectMode.ap) {
							setTimeDevice();
						} else {
							setTimeDeviceAP();
						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, null)
				.create();
			// Any key press closes this dialog.
			case WHAT.Fail_SEND_MMS:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.fail_send_mms)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
				
					 }

				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						dialog.dismiss();
						return false;
					}
				})
				.create();
			// With GPS on, sharing starts by listening for a location; otherwise the GPS dialog
			// opens first.
			case WHAT.Image_sharing:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.image_sharing_alert)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(Manager.mSystemManager.isGpsEnabled(Blackbox.this))
						{
							previewCapture(true);
						}
						else
						{
							showAlertDialog(WHAT.Gps_off);
						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							return false;
						}
				})
				.create();
			// Retry restarts only channel two, flagged as a reconnect.
			case WHAT.previewFail2:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(err)
				.setPositiveButton(R.string.alert_dialog_retry, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 eachClientReconnecting2 = true;
						 startPreviewEX(false, true, false,false);
					 }
				 })
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
					 }
				 })
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							dialog.dismiss();
							return false;
				        }
				 })
				.create();
			// Retry restarts only channel three.
			case WHAT.previewFail3:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(err)
				.setPositiveButton(R.string.alert_dialog_retry, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 eachClientReconnecting3 = true;
						 startPreviewEX(false, false, true,false);
					 }
				 })
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
					 }
				 })
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							dialog.dismiss();
							return false;
					    }
				 })
				.create();
			// Retry restarts only channel four.
			case WHAT.previewFail4:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(err)
				.setPositiveButton(R.string.alert_dialog_retry, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 eachClientReconnecting4 = true;
						 startPreviewEX(false, false, false,true);
					 }
				 })
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
					 }
				 })
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							dialog.dismiss();
							return false;
					    }
				 })
				.create();
			// Retry restarts only channel one.
			case WHAT.previewFail1:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(err)
				.setPositiveButton(R.string.alert_dialog_retry, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 eachClientReconnecting = true;
						 startPreviewEX(true, false, false,false);
					 }
				 })
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
					 }
				 })
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							dialog.dismiss();
							return false;
				        }
				 })
				.create();
			// Yes stops recording on the device through stopDevice.
			case 601:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.device_stop_msg)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stopDevice();
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, null)
				.create();
			// 602 and 604 only inform, with an OK button.
			case 602:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.device_stop_msg_ignore)
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.create();
			case 604:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.device_play_msg_ignore)
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.create();
			// Hotspot off: OK or back returns to Home.
			case WHAT.hotspotOff:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.hotspotoff_alarm)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						goHome();
				     }
				 })
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK
								&&event.getAction() == KeyEvent.ACTION_DOWN) {
							
							goHome();
						}
						return false;
					}
				})
				.create();
				// No client IP is known: OK or back returns to Home.
				case WHAT.invalidClient:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.invalidclient_alarm)
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							goHome();
					     }
					 })
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK
									&&event.getAction() == KeyEvent.ACTION_DOWN) {
								
								goHome();
							}
							return false;
						}
					})
					.create();
				// Both OK and Back store mode "100001" and notify Main with 1029.
				case WHAT.HotspotSuccess:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.connectmode_hotspot_change_success)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 // OK and Back both store mode "100001". `commit` writes synchronously,
						 // so the value is saved before `Main` receives 1029.
						 SharedPreferences.Editor editor = sharedPreferences.edit();
						 editor.putString("Connectmode", "100001");
						 editor.commit();
						 Main parent = (Main) getParent();
						 parent.mHandler.sendEmptyMessage(1029);
						 }
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN) {
									 SharedPreferences.Editor editor = sharedPreferences.edit();
									 editor.putString("Connectmode", "100001");
									 editor.commit();
									 Main parent = (Main) getParent();
									 parent.mHandler.sendEmptyMessage(1029);
								}
								return false;
							}
					})
					.create();
				// Yes retries the switch. No, or any key, clears isModeChanging so frames and
				// failures are handled again.
				case WHAT.HotspotFail:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.connectmode_hotspot_change_fail)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							changeHotspotMode();
					     }
					 })
					 .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 isModeChanging = false;
							 dialog.dismiss();
						 }
					 })
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
							isModeChanging = false;
							return false;
						}
					})
					.create();
				// Yes starts the switch to hotspot mode.
				case WHAT.ChangeHotspot:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.apmode_alarm)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							changeHotspotMode();
					     }
					 })
					 .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
							 
						 }
					 })
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
							return false;
						}
					})
					.create();
				// Yes starts the switch to client mode.
				case WHAT.ChangeClient:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.clientmode_alarm)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							changeClientMode();
					     }
					 })
					 .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
					   	 }
				     })
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
							return false;
						}
					})
					.create();
				// OK or back stores "100000" and then ends the hotspot through disconnectHotspot.
				case WHAT.ClientSuccess:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.connectmode_client_change_success)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 SharedPreferences.Editor editor = sharedPreferences.edit();
						 editor.putString("Connectmode", "100000");
						 editor.commit();
					     disconnectHotspot();
						 }
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN) {
									 SharedPreferences.Editor editor = sharedPreferences.edit();
									 editor.putString("Connectmode", "100000");
									 editor.commit();
									 disconnectHotspot();
								}
								return false;
							}
					})
					.create();
				// Yes retries; No or any key clears isModeChanging.
				case WHAT.ClientFail:
					return new AlertDialog.Builder(Blackbox.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.connectmode_client_change_fail)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							changeClientMode();
					     }
					 })
					 .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 isModeChanging = false;
							 dialog.dismiss();
						 }
					 })
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
							isModeChanging = false;
							return false;
						}
					})
					.create();
			// Yes opens the location settings through the system manager. No shares anyway by
			// starting the location listener.
			case WHAT.Gps_off:
				return new AlertDialog.Builder(Blackbox.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.gps_off_alarm_1)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 Manager.mSystemManager.setLocationSensor(Blackbox.this, true);
						 }
				 })
				 .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 previewCapture(true);
						 }
				 })
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
							return false;
						}
				})
				.create();
			default:
				break;
			}

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return super.onCreateDialog(id);
	}
	
	
	

    /**
     * SSID substrings and their model numbers; getBlackBoxModel writes the number into
     * Manager.BlackBox_Model, and 12 is the value onPrepareOptionsMenu tests.
     */
    public static class CbbModel {
        public static String str250 = "ITB-250";
        public static String str100SP = "ITB-100";
        public static int ITB_250 = 25;
        public static int ITB_100SP = 12;
    }

    /**
     * longPress true starts the location step of image sharing. false sets the capture flag on the
     * relevant Preview. ap mode uses `preview`; other modes follow the selected channel, so client
     * mode lands on channel one.
     */
    private void previewCapture(boolean longPress) {
        try {
            if (cMode == Common.connectMode.ap) {
                if (preview != null) {
                    if(longPress) {
                        this.prepareLocationManager(true);
                    } else{
                        preview.capture = true;
                    }
                } else {
                    Common.toast(getResources().getString(R.string.capture_fail_not_preview));
                }
            } else if(selected_image_view.getImageViewNum()==IMAGE_VIEW_01){
                if (preview != null){
                    if(longPress) {
                        this.prepareLocationManager(true);
                    } else{
                        preview.capture = true;
                    }
                }
                else  {Common.toast(getResources().getString(R.string.capture_fail_not_preview));}
            } else if(selected_image_view.getImageViewNum()==IMAGE_VIEW_02){
                if (preview2 != null){
                    if(longPress) {
                        this.prepareLocationManager(true);
                    } else{
                        preview2.capture = true;
                    }
                }
                else  {Common.toast(getResources().getString(R.string.capture_fail_not_preview));}
            } else if(selected_image_view.getImageViewNum()==IMAGE_VIEW_03){
                if (preview3 != null){
                    if(longPress) {
                        this.prepareLocationManager(true);
                    } else{
                        preview3.capture = true;
                    }
                }
                else  {Common.toast(getResources().getString(R.string.capture_fail_not_preview));}
            }  else if(selected_image_view.getImageViewNum()==IMAGE_VIEW_04){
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
     * Stops all previews when restart is set, then turns Wi-Fi on or joins the device network.
     * Always returns true.
     */
    private boolean connect(boolean restart) {
        try {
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

    /**
     * Closes this activity's loading dialog and the Wi-Fi helper's. When asked, it also closes
     * every dialog through showAlertDialog(-1).
     */
    private void reset(boolean showDisconnectMsg) {
        try {
            stopProgress();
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

    /**
     * Logs when the failure happened while an IP address was being obtained, then shows the
     * timeout dialog.
     */
    private void timeout() {
        try {
            if (Manager.mNetworkManager.state_OBTAINING_IPADDR == true) {
                Common.log_e("");
            }
            showAlertDialog(Common.WIFI.TIMEOUT);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
    
    /**
     * Shows the disconnected text, puts the logo in every view of the mode, sizes each view and
     * clears the status line. The multi-channel modes also restore the plain border and use
     * half-width sizing.
     */
    private void resetScreen() {
        try {
            Common.log_i("");

            TextView replace = ((TextView)findViewById(R.id.mode_text));
            if(replace!=null) {
                replace.setText(getResources().getString(R.string.disconnect_device));
            }

            if (cMode == Common.connectMode.client) {
                if (mImageView != null) {
                    mImageView.setImageResource(R.drawable.preview_logo);
                    setBitmapImage();
                }

                init_view_rate = false;
            } else if (cMode == Common.connectMode.ap) {
                if (mImageView != null) {
                    mImageView.setImageResource(R.drawable.preview_logo);
                    setBitmapImage();
                }

                init_view_rate = false;
            } else if (cMode == Common.connectMode.ap_2ch) {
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

            } else if (cMode == Common.connectMode.ap_4ch) {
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
     * Same reset for one channel, chosen by its stop code: 513, 505, 510 or 512.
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

    /**
     * Stops preview, sends the stop command, reports the result and restarts preview whatever the
     * result.
     */
    private void stopDevice() {
        try {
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

    /**
     * Only a stopped device is started; otherwise dialog 604 says there is nothing to do. The
     * preview restarts after the command.
     */
    private void playDevice() {
        try {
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

    /**
     * Closes progress without closing dialogs, stops thread one and switches Main to Home.
     */
    private void goHome() {
        try {
            reset(false);
            stopPreview(1);

            Main parentActivity = (Main) getParent();
            parentActivity.changeView(Home.class);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Setup returning RESULT_OK goes home; the location-settings result is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Common.ActivityResult.Setup:
                if (resultCode == Activity.RESULT_OK) {
                    goHome();
                }
                break;
            case Common.ActivityResult.LocationSetting:
                Common.log("Activity result for Location Setting");
                Common.log("resultCode = " + resultCode);
                break;
            default:
                break;
        }
    }

    /**
     * Shows an alert with only a positive button; pressing it goes home.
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

    /**
     * Toggles mirroring on `preview` and asks for a toast on the next frame.
     */
    private void previewMirroring() {
        try {
            if(preview != null) {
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

    /**
     * Sets the model from the selected SSID, checking the second CbbModel name first. With no
     * match, the model keeps the -1 set by connectDevice.
     */
    private void getBlackBoxModel() {
        try{

            if (selectedSsid != null) {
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

    /**
     * ap mode only. The spinner lists client names; a real pick looks up that client's IP, moves
     * the client check mark to it, makes it Common.ipAddr and reconnects.
     */
    private void prepareAPVersion(){
        try{
            if (cMode == Common.connectMode.ap) {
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
                            // Picking the client already in use does nothing.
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


    /**
     * Multi-channel modes only label the selected client's id. ap mode fills the spinner from
     * Main.device_list and selects the entry equal to the current client's id, or entry 0 when
     * none matches.
     */
    private void setSpinnerAP() {
        try {
            Common.log_v("");
            setButton(false);

            if (cMode == Common.connectMode.ap_2ch
                    || cMode == Common.connectMode.ap_4ch) {

                final TextView selectedClientName = (TextView) findViewById(R.id.selected_client_name);

                String name = Common.prefInfo.getClientId(Common.ipAddr);


                selectedClientName.setText(name);

                return;
            }

            int pos = 0;
            final int size = Main.device_list.size();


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
            deviceSpinner.setSelection(pos);

        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * True when Common.ipAddr is set.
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

    /**
     * The next four checks do the same for Common.ipAddr1 to ipAddr4.
     */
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
     * True when the phone's Wi-Fi hotspot is on.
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
     * ap mode: only with the hotspot on and a client IP does it close dialogs, clear the success
     * tracking, register with Main and start the single preview. Always returns true.
     */
    private boolean connectClient(boolean restart) {
        try {
            if (restart) {
                stopPreview(0);
            }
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

    /**
     * 2-channel mode: needs either of the first two IPs and starts the multi-channel previews.
     */
    private boolean connectClient2(boolean restart) {
        try {
            if (restart) {
                stopPreview(0);
            }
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

    /**
     * 4-channel mode: needs any of the four IPs; startPreview2 decides which channels start.
     */
    private boolean connectClient3(boolean restart) {
        try {
            if (restart) {
                stopPreview(0);
            }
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

    /**
     * Same 16:9 sizing as setBitmapImage, for mImageView2 and bm2.
     */
    private void setBitmapImage2() {
        try {
            int rootWidth = mImageView2.getRootView().getWidth();
            int rootHeight = mImageView2.getRootView().getHeight();

            if (rootWidth == 0 || rootHeight == 0) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                rootWidth = display.getWidth();
                rootHeight = display.getHeight();

            }

            int max = fullScreen ? Math.max(rootHeight, rootWidth) : Math.min(rootHeight, rootWidth);

            int width = 736;
            int height = 480;
            if (bm2 != null) {
                width = bm2.getWidth();
                height = bm2.getHeight();
            }
            int mRate = (height * 16 / width);
            ViewGroup.LayoutParams params = mImageView2.getLayoutParams();
            int iWidth = params.width;
            int iHeight = params.height;
            iWidth = max;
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
     * Sizes a view to 16:9 of the screen side chosen by beforeFullScreen. For a 1080x1920 screen
     * with f 2 and s 1 the result is 540x303; in the full-screen grid it is 960x540. The bitmap
     * only feeds the logged ratio.
     */
    private void setBitmapImageEX(Bitmap bitmap, ImageView imageView, int f, int s) {
        try {

            int rootWidth = imageView.getRootView().getWidth();
            int rootHeight = imageView.getRootView().getHeight();

            if (rootWidth == 0 || rootHeight == 0) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                rootWidth = display.getWidth();
                rootHeight = display.getHeight();
            }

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
            iHeight = (iWidth * 9 / 16) / s;
            params.width = iWidth;
            params.height = iHeight;
            imageView.setLayoutParams(params);
            Common.log("full=" + fullScreen + "," + mRate + "," + iWidth + "," + iHeight + ",max=" + max);

        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
	/**
	 * Static consecutive-failure counters for channels two to four, reset at each login and after
	 * each good frame.
	 */
	private static int failCount2 = 0;
	private static int failCount3 = 0;
	private static int failCount4 = 0;
	/**
	 * A channel's loop fetches frames only while its flag is false.
	 */
	private boolean isWaitingPreview1 = false;
	private boolean isWaitingPreview2 = false;
	private boolean isWaitingPreview3 = false;
	private boolean isWaitingPreview4 = false;
	
	/**
	 * Polling thread for channel one in the multi-channel modes. It logs in to Common.ipAddr1
	 * through mCommClient, stores settings in mSettings1 and posts previewSuccess1 or
	 * previewFail1. It breaks out of the loop where startPreview returns.
	 */
	private void start_preview_1()
	{
		try
		{
			previewThreadAbort = false;
		
			previewThread = new Thread(new Runnable(){
				@Override
				public void run()
				{
					try
					{		
						Thread.sleep(500);
						
						if (preview != null){ preview.logoutDevice(Common.ipAddr1); }
						
						Thread.sleep(200);
						
						if (preview == null){
							preview = new Preview(mHandler, Main.manager.mCommClient.mCgi);
						}
						
						// Every channel reads the login keys of the same `selected` index.
						SharedPreferences pref = getSharedPreferences("ssid", 0);
						
						String loginId = pref.getString(String.format("ssid_%02d_login_id", selected), null);
						String loginPwd = pref.getString(String.format("ssid_%02d_login_pwd", selected), null);
						
						int res = preview.loginDevice(Common.ipAddr1, loginId, loginPwd);
						
						Thread.sleep(10);
						
						if (res == 0)
						{
							Main.manager.mCommClient.mCgi.info(Common.ipAddr1);
							
							byte[] data = Main.manager.mCommClient.mCgi.cgi18_getSetup(Common.ipAddr1);
							Manager.mSettings1.setData(data);
							
							// The mode text is refreshed only when channel one is the selected
							// channel.
							if(data != null && selected_image_view.getResId() == R.id.ImageView01) {
								mHandler.sendEmptyMessage(WHAT.getData);
								Thread.sleep(10);
							}
							
							if (isFirst){
								Main.manager.mCommClient.mCgi.cgi10_time_set(Common.ipAddr1, true);								
							}
												
							// Uses the same static counter as the single-client thread.
							failCount = 0;
							init_view_rate1 = false;
							
							while (!Thread.interrupted() && !previewThread.isInterrupted())
							{
								if (previewThread == null){
									Common.log_e("previewThread == null");
									break;
								}
								if (previewThreadAbort){
									Common.log_e("previewThreadAbort");
									previewThreadAbort = false;
									break;
								}
								
								if (flagBusy){
									Thread.sleep (150);
									continue;
								}
								
								if(!isWaitingPreview1)
								{
									
									Thread.sleep(150);
									bm = preview.showPreview(Common.ipAddr1, failCount);
									if (bm != null)
									{
										mHandler.sendEmptyMessage(WHAT.previewSuccess1);
										failCount = 0;
									}
									else
									{
										failCount++;
									}

									if(failCount >= 5)
									{
										Common.log("preview fail count = MAX");
										
										if (previewThread == null){
											Common.log_e("previewThread == null");
											break;
										}
							
										String err = getResources().getString(R.string.preview_fail);
										Message msg = mHandler.obtainMessage(WHAT.previewFail1, err);
										mHandler.sendMessage(msg);
										
										break;
									}
									
									// Status queries run only for the selected channel.
									if(getInfo && selected_image_view.getResId() == R.id.ImageView01 )	{
										getInfo = false;
										Main.manager.mCommClient.mCgi.info(Common.ipAddr1);
										mHandler.sendEmptyMessage(WHAT.showInfo);
									}
								}	
								
								
							}
						}					
						else
						{
							Common.log("login FAIL !!!!!");
							
							String err = Main.manager.mCommClient.mCgi.getErrorString();
							Message msg = mHandler.obtainMessage(WHAT.previewFail1,err);
							mHandler.sendMessage(msg);
						}
					}
					catch(InterruptedException ex){
						Common.log("[preview] thread interrupt");
					}
					catch(Throwable e){
						Common.printStackTrace(e);
						mHandler.sendEmptyMessage(WHAT.previewFail1);
					}
				}					
			});			
			previewThread.setDaemon(true);
			previewThread.start();	
		}
		catch(Throwable e){
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * 미리보기 스레드 2
	 */
	private void start_preview_2()
	{
		try
		{
			// Channel two's polling thread mirrors channel one with mCommClient2, ipAddr2,
			// mSettings2, failCount2 and the previewSuccess2/previewFail2 codes. Like channel one,
			// it waits while flagBusy is set.
			previewThreadAbort2 = false;
			
			previewThread2 = new Thread(new Runnable(){
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(500);
						
						if (preview2 != null){ preview2.logoutDevice(Common.ipAddr2); }
						
						Thread.sleep(200);
						
						if (preview2 == null){
							preview2 = new Preview(mHandler, Main.manager.mCommClient2.mCgi);
						}
						
						SharedPreferences pref = getSharedPreferences("ssid", 0);
						
						String loginId = pref.getString(String.format("ssid_%02d_login_id", selected), null);
						String loginPwd = pref.getString(String.format("ssid_%02d_login_pwd", selected), null);
						
						int res = preview2.loginDevice(Common.ipAddr2, loginId, loginPwd);
						Thread.sleep(10);
						
						if (res == 0)
						{
							Main.manager.mCommClient2.mCgi.info(Common.ipAddr2);
							
							byte[] data = Main.manager.mCommClient2.mCgi.cgi18_getSetup(Common.ipAddr2);
							Manager.mSettings2.setData(data);
													
							if(data != null && selected_image_view.getResId() == R.id.ImageView02 ) {
								mHandler.sendEmptyMessage(WHAT.getData);
								Thread.sleep(10);
							}
						
							if (isFirst){
								Main.manager.mCommClient2.mCgi.cgi10_time_set(Common.ipAddr2, true);							
							}
												
							failCount2 = 0;
							init_view_rate2 = false;
							
							while (!Thread.interrupted() && !previewThread2.isInterrupted())
							{
								if (previewThread2 == null){
									Common.log_e("previewThread2 == null");
									break;
								}
								if (previewThreadAbort2){
									Common.log_e("previewThreadAbort2");
									previewThreadAbort2 = false;
									break;
								}
								
								if (flagBusy){
									Thread.sleep (150);
									continue;
								}
								
								if(!isWaitingPreview2)
								{	
									Thread.sleep(150);
									bm2 = preview2.showPreview(Common.ipAddr2,failCount2);
																		
									if (bm2 != null) {										
										mHandler.sendEmptyMessage(WHAT.previewSuccess2);										
										failCount2 = 0;
									}
									else
									{
										failCount2++;
									}

									if(failCount2 >= 5)
									{
										Common.log("preview2 fail count = MAX");
										
										if (previewThread2 == null){
											Common.log_e("previewThread2 == null");
											break;
										}
										String err = getResources().getString(R.string.preview_fail);
										Message msg = mHandler.obtainMessage(WHAT.previewFail2, err);
										mHandler.sendMessage(msg);
										
										break;
									}
									
									if(getInfo2 && selected_image_view.getResId() == R.id.ImageView02 )
									{
										getInfo2 = false;
										Main.manager.mCommClient2.mCgi.info(Common.ipAddr2);
										mHandler.sendEmptyMessage(WHAT.showInfo);
									}	
								}
								
							}
							
						}
						else
						{
							Common.log("login FAIL !!!!!");
							
							String err = Main.manager.mCommClient2.mCgi.getErrorString();
							Message msg = mHandler.obtainMessage(WHAT.previewFail2,err);
							mHandler.sendMessage(msg);
						}
					}
					catch(InterruptedException ex){
						Common.log("[preview] thread interrupt");
					}
					catch(Throwable e){
						Common.printStackTrace(e);
						mHandler.sendEmptyMessage(WHAT.previewFail2);
					}
				}					
			});				
			previewThread2.setDaemon(true);
			previewThread2.start();		
		}
		catch(Throwable e){
			Common.printStackTrace(e);	
		}
	}
	
	/**
	 * 미리보기 스레드 3
	 */
	private void start_preview_3()
	{
		try
		{
			// Channel three follows the same steps with mCommClient3, ipAddr3, mSettings3 and
			// failCount3.
			previewThreadAbort3 = false;
			
			previewThread3 = new Thread(new Runnable(){
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(500);
						
						if (preview3 != null){ preview3.logoutDevice(Common.ipAddr3); }
						
						Thread.sleep(200);
						
						if (preview3 == null){
							preview3 = new Preview(mHandler, Main.manager.mCommClient3.mCgi);
						}
						
						SharedPreferences pref = getSharedPreferences("ssid", 0);
						
						String loginId = pref.getString(String.format("ssid_%02d_login_id", selected), null);
						String loginPwd = pref.getString(String.format("ssid_%02d_login_pwd", selected), null);
						
						int res = preview3.loginDevice(Common.ipAddr3, loginId, loginPwd);
						Thread.sleep(10);
						
						if (res == 0)
						{
							Main.manager.mCommClient3.mCgi.info(Common.ipAddr3);
							
							byte[] data = Main.manager.mCommClient3.mCgi.cgi18_getSetup(Common.ipAddr3);
							Manager.mSettings3.setData(data);
													
							if(data != null && selected_image_view.getResId() == R.id.ImageView03) {
								mHandler.sendEmptyMessage(WHAT.getData);
								Thread.sleep(10);
							}
							
							if (isFirst){
								Main.manager.mCommClient3.mCgi.cgi10_time_set(Common.ipAddr3, true);								
							}
												
							failCount3 = 0;
							init_view_rate3 = false;
							
							while (!Thread.interrupted() && !previewThread3.isInterrupted())
							{
								if (previewThread3 == null){
									Common.log_e("previewThread3 == null");
									break;
								}
								if (previewThreadAbort3){
									Common.log_e("previewThreadAbort3");
									previewThreadAbort3 = false;
									break;
								}
								
								if (flagBusy){																		
									Thread.sleep (150);
									continue;
								}
								
								if(!isWaitingPreview3)
								{	
									Thread.sleep(150);
									bm3 = preview3.showPreview(Common.ipAddr3,failCount3);
									
									if (bm3 != null) {										
										mHandler.sendEmptyMessage(WHAT.previewSuccess3);									
										failCount3 = 0;
									}
									else
									{
										failCount3++;
									}

									if(failCount3 >= 5)
									{
										Common.log("preview3 fail count = MAX");
										
										if (previewThread3 == null){
											Common.log_e("previewThread3 == null");
											break;
										}
							
										String err = getResources().getString(R.string.preview_fail);
										Message msg = mHandler.obtainMessage(WHAT.previewFail3, err);
										mHandler.sendMessage(msg);
										
										break;
									}
									
									if(getInfo3 && selected_image_view.getResId() == R.id.ImageView03) {
										getInfo3 = false;
										Main.manager.mCommClient3.mCgi.info(Common.ipAddr3);
										mHandler.sendEmptyMessage(WHAT.showInfo);
									}	
								}
								
							}
							
						}
						else
						{
							Common.log("login FAIL !!!!!");
							
							String err = Main.manager.mCommClient3.mCgi.getErrorString();
							Message msg = mHandler.obtainMessage(WHAT.previewFail3,err);
							mHandler.sendMessage(msg);
						}
					}
					catch(InterruptedException ex){
						Common.log("[preview] thread interrupt");
					}
					catch(Throwable e){
						Common.printStackTrace(e);
						mHandler.sendEmptyMessage(WHAT.previewFail3);
					}
				}					
			});				
			previewThread3.setDaemon(true);
			previewThread3.start();		
		}
		catch(Throwable e){
			Common.printStackTrace(e);	
		}
	}
	
	/**
	 * 미리보기 스레드 4
	 */
	private void start_preview_4()
	{
		try
		{
			// Channel four follows the same steps with mCommClient4, ipAddr4, mSettings4 and
			// failCount4.
			previewThreadAbort4 = false;
			
			previewThread4 = new Thread(new Runnable(){
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(500);
						
						if (preview4 != null){ preview4.logoutDevice(Common.ipAddr4); }
						
						Thread.sleep(200);
						
						if (preview4 == null){
							preview4 = new Preview(mHandler, Main.manager.mCommClient4.mCgi);
						}
						
						SharedPreferences pref = getSharedPreferences("ssid", 0);
						
						String loginId = pref.getString(String.format("ssid_%02d_login_id", selected), null);
						String loginPwd = pref.getString(String.format("ssid_%02d_login_pwd", selected), null);
						
						int res = preview4.loginDevice(Common.ipAddr4, loginId, loginPwd);
						Thread.sleep(10);
						
						if (res == 0)
						{
							Main.manager.mCommClient4.mCgi.info(Common.ipAddr4);
							
							byte[] data = Main.manager.mCommClient4.mCgi.cgi18_getSetup(Common.ipAddr4);
							Manager.mSettings4.setData(data);
													
							if(data != null && selected_image_view.getResId() == R.id.ImageView04 )	{
								mHandler.sendEmptyMessage(WHAT.getData);
								Thread.sleep(10);
							}
							
							if (isFirst){
								Main.manager.mCommClient4.mCgi.cgi10_time_set(Common.ipAddr4, true);								
							}
												
							failCount4 = 0;
							init_view_rate4 = false;
							
							while (!Thread.interrupted() && !previewThread4.isInterrupted())
							{
								if (previewThread4 == null){
									Common.log_e("previewThread4 == null");
									break;
								}
								if (previewThreadAbort4){
									Common.log_e("previewThreadAbort4");
									previewThreadAbort4 = false;
									break;
								}
								
								if (flagBusy){																		
									Thread.sleep (150);
									continue;
								}
								
								if(!isWaitingPreview4)
								{	
									Thread.sleep(150);
									bm4 = preview4.showPreview(Common.ipAddr4,failCount4);
									
									if (bm4 != null) {										
										mHandler.sendEmptyMessage(WHAT.previewSuccess4);
										failCount4 = 0;
									}
									else
									{
										failCount4++;
									}

									if(failCount4 >= 5)
									{
										Common.log("preview4 fail count = MAX");
										
										if (previewThread4 == null){
											Common.log_e("previewThread4 == null");
											break;
										}
										String err = getResources().getString(R.string.preview_fail);
										Message msg = mHandler.obtainMessage(WHAT.previewFail4, err);
										mHandler.sendMessage(msg);
										
										break;
									}
									
									if(getInfo4 && selected_image_view.getResId() == R.id.ImageView04 ) {
										getInfo4 = false;
										Main.manager.mCommClient4.mCgi.info(Common.ipAddr4);
										mHandler.sendEmptyMessage(WHAT.showInfo);
									}	
								}
								
							}
							
						}
						else
						{
							Common.log("login FAIL !!!!!");
							String err = Main.manager.mCommClient4.mCgi.getErrorString();
							Message msg = mHandler.obtainMessage(WHAT.previewFail4, err);
							mHandler.sendMessage(msg );
						}
					}
					catch(InterruptedException ex){
						Common.log("[preview] thread interrupt");
					}
					catch(Throwable e){
						Common.printStackTrace(e);
						mHandler.sendEmptyMessage(WHAT.previewFail4);
					}
				}					
			});				
			previewThread4.setDaemon(true);
			previewThread4.start();		
		}
		catch(Throwable e){
			Common.printStackTrace(e);	
		}
	}
	
	private void startPreview2()
	{
		try
		{
			// Stops every channel, cancels the Wi-Fi timeout, enables buttons and opens the
			// loading dialog. It then starts channels one and two; 4-channel mode adds three, and
			// four only when ipAddr4 is set.
			stopPreview(0);
			
			mHandler.removeMessages(Common.WIFI.TIMEOUT);
			
			Common.log_e("");
			
			setButton(true);
			
			startProgress(getResources().getString(R.string.loading));
			
			Common.log("preview Progress!!!!!!!!!!!!!!");
			
			start_preview_1();
			start_preview_2();
			
			// This matches setPreiveSuccessCount, which waits for 3 reports without ipAddr4 and 4
			// with it.
			if (cMode == Common.connectMode.ap_4ch)
			{
				start_preview_3();
				
				if (Common.ipAddr4 != null){
					start_preview_4();
				}

			}	
		}
		catch(Throwable e){
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Restarts only the flagged channels, stopping each with its own code first. The success count
	 * is left alone; the handler's reconnect branch closes the loading dialog opened here.
	 */
	private void startPreviewEX(boolean restart1, boolean restart2, boolean restart3, boolean restart4)
	{
		try
		{			
			if (restart1){ stopPreview(513); }
			if (restart2){ stopPreview(505); }
			if (restart3){ stopPreview(510); }
			if (restart4){ stopPreview(512); }
			
			mHandler.removeMessages(Common.WIFI.TIMEOUT);
			
			Common.log_e("");
			
			startProgress(getResources().getString(R.string.loading));
			
			if (restart1){ start_preview_1(); }
			if (restart2){ start_preview_2(); }
			if (restart3){ start_preview_3(); }
			if (restart4){ start_preview_4(); }
			
		}
		catch(Throwable e){
			Common.printStackTrace(e);
		}
	}
	
	
	/**
	 * Sets a border drawable on a view; a null view is ignored.
	 */
	private void setImageViewBorder(ImageView image, int resId){
		if (image != null){
			try{
				image.setBackgroundResource(resId);
			}
			catch(Throwable e){
				Common.printStackTrace(e);
			}
		}
	}
	
	/**
	 * Selects the channel whose IP equals Main.selectedClient and copies that IP into
	 * Common.ipAddr. With no match, channel one is used.
	 */
	private void setResetSelectedImageView()
	{
		try
		{
			if (Main.selectedClient.equals(Common.ipAddr1))
			{
				Common.ipAddr = Common.ipAddr1;
				selected_image_view.putResIdAndViewNum(R.id.ImageView01);
			}
			else if (Main.selectedClient.equals(Common.ipAddr2))
			{
				Common.ipAddr = Common.ipAddr2;
				selected_image_view.putResIdAndViewNum(R.id.ImageView02);
			}
			else if (Main.selectedClient.equals(Common.ipAddr3))
			{
				Common.ipAddr = Common.ipAddr3;
				selected_image_view.putResIdAndViewNum(R.id.ImageView03);
			}
			else if (Main.selectedClient.equals(Common.ipAddr4))
			{
				Common.ipAddr = Common.ipAddr4;
				selected_image_view.putResIdAndViewNum(R.id.ImageView04);
			}
			else
			{
				Common.ipAddr = Common.ipAddr1;
				selected_image_view.putResIdAndViewNum(R.id.ImageView01);
			}	
		}
		catch(Throwable e){
			Common.printStackTrace(e);
		}
	}
	
	// When the selected client has no working preview, switch to the first client whose preview works.
	private void replaceSelectedClientForPreviewFail() {
		try {

			// Acts only when the selected channel has no working preview. Channels one to four are
			// tried in order, and the first working one becomes selected along with its settings
			// and model.
			if ((selected_image_view.getImageViewNum() == IMAGE_VIEW_01 && !preview_sucess_1)
					|| (selected_image_view.getImageViewNum() == IMAGE_VIEW_02 && !preview_sucess_2)
					|| (selected_image_view.getImageViewNum() == IMAGE_VIEW_03 && !preview_sucess_3)
					|| (selected_image_view.getImageViewNum() == IMAGE_VIEW_04 && !preview_sucess_4)) {

				int resId = -1;
				int model = -1;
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
					// When no preview works, the selection and model stay as they are, and the
					// alert is held back while a device setting is in progress.
					if(!isDeviceSetting){
						err = getResources().getString(R.string.preview_fail);
						showAlertDialog(WHAT.previewFail);	
					}
					return;
				}
				
				// The border moves and the selection is recorded. Queued status messages restart
				// for the new channel, Common.ipAddr and Manager.mSettings follow it, and its
				// model is applied.
				setSelectedImageViewBorder(resId, R.drawable.image_border_selected);
				setChangeSelectImageInfo(R.id.ImageView01);
				settingChoiceClient(true);
				Manager.BlackBox_Model = model;
				
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Multi-channel time set. The selected channel is stopped and its failure posted, and the
	 * handler handles that message after this method returns. That is why the replace call at the
	 * end still sees isDeviceSetting true and shows no alert. The command goes to Common.ipAddr
	 * through that channel's CommClient.
	 */
	private void setTimeDeviceAP() {
		try {
			isDeviceSetting = true;
			int res = 0;
			if(selected_image_view.getImageViewNum() == IMAGE_VIEW_01){
				stopPreview(513);
				mHandler.sendEmptyMessage(WHAT.previewFail1);
				res = Main.manager.mCommClient.mCgi.cgi10_time_set(Common.ipAddr, false);			
				
				// 0 and -1 count as success and show a toast with the client id. Other results
				// restart the channel as a reconnect and alert with the Cgi error.
				if (res == 0 || res == -1){
					String id = Common.prefInfo.getClientId(Common.ipAddr);
					String str = String.format(getResources().getString(R.string.client_time_setting), id);
					Common.toast(str);
				}else{
					eachClientReconnecting = true;
					startPreviewEX(true, false, false, false);
					Util.alert(getResources().getString(R.string.alert),
							Main.manager.mCommClient.mCgi.getErrorString());
				}
			}else if(selected_image_view.getImageViewNum() == IMAGE_VIEW_02){
				stopPreview(505);
				mHandler.sendEmptyMessage(WHAT.previewFail2);				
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
			}else if(selected_image_view.getImageViewNum() == IMAGE_VIEW_03){
				stopPreview(510);
				mHandler.sendEmptyMessage(WHAT.previewFail3);				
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
			}else if(selected_image_view.getImageViewNum() == IMAGE_VIEW_04){
				stopPreview(512);
				mHandler.sendEmptyMessage(WHAT.previewFail4);				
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
			replaceSelectedClientForPreviewFail();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Multi-channel card format, with the same stop, command, reconnect and reselect steps as
	 * setTimeDeviceAP.
	 */
	private void formatDeviceAP() {
		try {
			isDeviceSetting = true;
			int res = 0;
			if(selected_image_view.getImageViewNum() == IMAGE_VIEW_01){
				stopPreview(513);
				mHandler.sendEmptyMessage(WHAT.previewFail1);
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
			}else if(selected_image_view.getImageViewNum() == IMAGE_VIEW_02){
				stopPreview(505);
				mHandler.sendEmptyMessage(WHAT.previewFail2);				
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
			}else if(selected_image_view.getImageViewNum() == IMAGE_VIEW_03){
				stopPreview(510);
				mHandler.sendEmptyMessage(WHAT.previewFail3);				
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
			}else if(selected_image_view.getImageViewNum() == IMAGE_VIEW_04){
				stopPreview(512);
				mHandler.sendEmptyMessage(WHAT.previewFail4);				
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
	
	/**
	 * Marks a mode change in progress so preview messages leave the progress open, then starts the
	 * switch thread.
	 */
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
	
	/**
	 * Logs in with null credentials and asks the device to move from client to hotspot mode. A
	 * failed login posts HotspotFail, and the switch request is still sent; its result 0 posts
	 * success.
	 */
	private void changeHotspotThread() {
		try {
			connectModeChange = new Thread(new Runnable() {
				public void run() {
					try {
						int result;
						int res = Main.manager.mCommClient.mCgi.cgi08_login(Common.ipAddr, null, null);
						Thread.sleep(10);
						if(res != 0){
							mHandler.sendEmptyMessage(WHAT.HotspotFail);
						}
						result = Main.manager.mCommClient.mCgi.cgi01_client_to_hotspot(Common.ipAddr);
						Thread.sleep(10);
						Common.log("changeHotspotThread res = " + result);

						if(result == 0){
							mHandler.sendEmptyMessage(WHAT.HotspotSuccess);
						}else{
							mHandler.sendEmptyMessage(WHAT.HotspotFail);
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
	
	/**
	 * Same steps for the switch from hotspot to client mode.
	 */
	private void changeClientThread() {
		try {
			connectModeChange = new Thread(new Runnable() {
				public void run() {
					try {
						int result;
						int res = Main.manager.mCommClient.mCgi.cgi08_login(Common.ipAddr, null, null);
						Thread.sleep(10);
						if(res != 0){
							mHandler.sendEmptyMessage(WHAT.ClientFail);
						}
						result = Main.manager.mCommClient.mCgi.cgi01_hotspot_to_client(Common.ipAddr);
						Thread.sleep(10);
						Common.log("changeClientThread res = " + result);

						if(result == 0){
							mHandler.sendEmptyMessage(WHAT.ClientSuccess);
						}else{
							mHandler.sendEmptyMessage(WHAT.ClientFail);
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
	
	/**
	 * Sets isChangeMode, asks Main.wifi to end the hotspot for Home's selected client item, then
	 * resets that item to 0.
	 */
	private void disconnectHotspot() {
		try {
			Main.mBlackbox = this;
			isChangeMode = true;
			String msg = getResources().getString(R.string.my_hotspot_end);
			Main.wifi.disconnectHotspot(this, mHandler, msg, Home.selected_client_item);
			Home.selected_client_item = 0;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		
	}

	/**
	 * Does nothing when the view is already selected. Otherwise it gives the current view the
	 * plain border and the new one resId. The ids come from getResId, so full-screen layouts use
	 * their own view ids.
	 */
	private void setSelectedImageViewBorder(int selectedId,int resId){
		
		try {
			if(selected_image_view.getResId() == selectedId)
				return;
			
			ImageView image;
			
			image = (ImageView) findViewById(selected_image_view.getResId());
			setImageViewBorder(image, R.drawable.image_border);
			
			image = (ImageView) findViewById(selectedId);
			setImageViewBorder(image, resId);
			
			selected_image_view.putResIdAndViewNum(selectedId);
			
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Queues stopViewInfo and then getData. The 10 ms sleep runs on the caller's thread, and any
	 * exception here is dropped.
	 */
	private void setChangeSelectImageInfo(int resId){
		try {	
			mHandler.sendEmptyMessage(WHAT.stopViewInfo);
			Thread.sleep(10);
			mHandler.sendEmptyMessage(WHAT.getData);
			
		} catch (Throwable e) {
			
		}
	}
	
	/**
	 * Tapping a channel with no frame yet opens its retry dialog. Tapping a working channel
	 * enables the buttons and, if it is not the current one, selects it and points the shared IP,
	 * settings and model at it.
	 */
	private void setImageViewClickListener() {
		try {
			if (cMode == Common.connectMode.ap_2ch) {
				if (mImageView != null)
					mImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Common.log("mImageView01 touch Event!!!");
							if(!preview_sucess_1){
								err = getResources().getString(R.string.preview_fail);
								showAlertDialog(WHAT.previewFail1);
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
								showAlertDialog(WHAT.previewFail2);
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
			} else if (cMode == Common.connectMode.ap_4ch) {
				if (mImageView != null)
					mImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Common.log("mImageView01 touch Event!!!");
							if(!preview_sucess_1){
								err = getResources().getString(R.string.preview_fail);
								showAlertDialog(WHAT.previewFail1);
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
								showAlertDialog(WHAT.previewFail2);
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
								showAlertDialog(WHAT.previewFail3);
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
							// A channel four tap with no frame opens its dialog only when ipAddr4
							// is set.
							if(!preview_sucess_4){
								if(Common.ipAddr4 != null) {
									err = getResources().getString(R.string.preview_fail);
									showAlertDialog(WHAT.previewFail4);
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
		
	/**
	 * Multi-channel modes with isSetting true only. The selected channel's IP and settings become
	 * Common.ipAddr and Manager.mSettings, Main.selectedClient is updated, and the label shows the
	 * client id.
	 */
	private void settingChoiceClient(boolean isSetting) {

		try {

			if ((cMode == Common.connectMode.ap_2ch || cMode == Common.connectMode.ap_4ch) && isSetting) {
				
				if (selected_image_view.getImageViewNum() == IMAGE_VIEW_01) {
					Common.ipAddr = Common.ipAddr1;
					Manager.mSettings = Manager.mSettings1;
				} else if (selected_image_view.getImageViewNum() == IMAGE_VIEW_02) {
					Common.ipAddr = Common.ipAddr2;
					Manager.mSettings = Manager.mSettings2;
				} else if (selected_image_view.getImageViewNum() == IMAGE_VIEW_03) {
					Common.ipAddr = Common.ipAddr3;
					Manager.mSettings = Manager.mSettings3;
				} else if (selected_image_view.getImageViewNum() == IMAGE_VIEW_04) {
					Common.ipAddr = Common.ipAddr4;
					Manager.mSettings = Manager.mSettings4;
				}		
				
				Main.selectedClient = Common.ipAddr;
				
				if (cMode == Common.connectMode.ap_2ch || cMode == Common.connectMode.ap_4ch) {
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
	 * Counts a channel report and returns true on the last expected one: 2 in 2-channel mode, 3 or
	 * 4 in 4-channel mode depending on ipAddr4. It then resets the count and moves the selection
	 * if the selected channel failed.
	 */
	private boolean setPreiveSuccessCount() {

		try {

			if (cMode == Common.connectMode.ap_2ch) {
				preview_sucess_count++;
				if (preview_sucess_count == 2) {
					preview_sucess_count = 0;
					replaceSelectedClientForPreviewFail();
					return true;
				}
			} else if (cMode == Common.connectMode.ap_4ch) {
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
	/**
	 * Progress dialog used only while image sharing waits for location.
	 */
	private ProgressDialog progressDialog2 = null;

	private LocationManager mLocMan; // Location Manager
	private String mProvider; // Name of best Location Provider

	private void sendMMS() {
		try {
			if (is_mms && FileManager.mediaScannerConnectionPath != null
					&& Manager.mNetworkManager.isWifiApEnabled() && mUrl != null) {
				Common.log("send MMS");

				String TitleBody = getResources().getString(
						R.string.image_sharing_title);
				String baseBody = getResources().getString(
						R.string.image_sharing_body);
				String smsBody = baseBody + "\n" + mUrl + " ";
				Common.log(smsBody);

				Uri uri = Uri.parse("file://"
						+ FileManager.mediaScannerConnectionPath);

				Intent it = new Intent(Intent.ACTION_SEND);
				it.putExtra(Intent.EXTRA_SUBJECT, TitleBody);
				it.putExtra(Intent.EXTRA_TEXT, smsBody);
				it.putExtra(Intent.EXTRA_TITLE, TitleBody);
				it.putExtra("subject", TitleBody);
				it.putExtra("sms_body", smsBody);
				it.putExtra(Intent.EXTRA_STREAM, uri);
				it.setType("image/jpeg");
				startActivity(it);

				releaseLocationManager();
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Starts the sharing wait: one 20-second SEND_TIMEOUT and a progress dialog. With isListener
	 * it requests updates from the best enabled provider every 1000 ms at any distance; otherwise
	 * it builds the map link from the last known fix.
	 */
	private void prepareLocationManager(boolean isListener) {
		try {
			Common.log("");

			// Removing first keeps at most one timeout pending.
			mHandler.removeMessages(Common.SEND_MMS.SEND_TIMEOUT);
			mHandler.sendEmptyMessageDelayed(Common.SEND_MMS.SEND_TIMEOUT, 20000);
			startProgress2(getResources().getString(R.string.image_sharing));

			if (isListener) {
				// The manager and the best enabled provider are looked up until a provider is
				// enabled, then reused; releasing does not clear them.
				if (mLocMan == null || mProvider == null) {
					mLocMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					Criteria crit = new Criteria();
					mProvider = mLocMan.getBestProvider(crit, true);
					Common.log(mProvider);
				}

				if (mLocMan != null) {
					mLocMan.requestLocationUpdates(mProvider, // provider
							1000, // minTime (ms)
							0, // minDistance (meters)
							mListener);
				}
			} else {
				// Marks the share as pending and clears any earlier file path before the link is
				// built.
				is_mms = true;
				FileManager.mediaScannerConnectionPath = null;

				Location loc = getLocationData();
				if (loc != null) {
					mUrl = "http://map.naver.com/?lat=" + loc.getLatitude()
							+ "&lng=" + loc.getLongitude();
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
			releaseLocationManager();
		}
	}

	/**
	 * Cancels the timeout and location updates, clears the share state, file path and link, and
	 * closes the sharing progress.
	 */
	private void releaseLocationManager() {
		try {
			Common.log("");

			mHandler.removeMessages(Common.SEND_MMS.SEND_TIMEOUT);

			if (mLocMan != null) {
				mLocMan.removeUpdates(mListener);
			}
			Thread.sleep(10);

			is_mms = false;
			FileManager.mediaScannerConnectionPath = null;
			mUrl = null;

			stopProgress2();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Only the first fix of a share is used: it marks the share pending, clears the file path,
	 * builds the link when a location is present and requests a capture on the current Preview.
	 */
	private void setSharingLocationAndPreview(Location loc) {
		try {
			if (!is_mms) {
				is_mms = true;
				FileManager.mediaScannerConnectionPath = null;

				if (loc != null) {
					mUrl = "http://map.naver.com/?lat=" + loc.getLatitude()
							+ "&lng=" + loc.getLongitude();
				}
				previewCapture(false);
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Returns the last known fix of the best enabled provider; null when no provider is enabled,
	 * no fix exists or the lookup throws.
	 */
	private Location getLocationData() {
		Location loc = null;
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			String provider = locationManager.getBestProvider(crit, true);
			Common.log("provider = " + provider);
			if (provider == null) {
				return null;
			}
			loc = locationManager.getLastKnownLocation(provider);
			if (loc != null) {
				double lon = loc.getLongitude();
				double lat = loc.getLatitude();
				Common.log("latitude = " + lat + ", longitude = " + lon);
			} else {
				Common.log("location is NULL");
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
			loc = null;
		}
		return loc;
	}

	/**
	 * Back closes this dialog only; location updates and the 20-second timeout keep running.
	 */
	private void startProgress2(String message) {
		try {
			progressDialog2 = ProgressDialog.show(this, null, message, true,
					true);
			progressDialog2
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							if ((event.getAction() == KeyEvent.ACTION_DOWN)
									&& (keyCode == KeyEvent.KEYCODE_BACK)) {
								progressDialog2.dismiss();
								return true;
							}
							return false;
						}
					});
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private void stopProgress2() {
		try {
			if ((progressDialog2 != null) && (progressDialog2.isShowing())) {
				progressDialog2.dismiss();
			}

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Keeps the selected channel as its grid view id, its full-screen view ids and its channel
	 * number, all set together by putResIdAndViewNum.
	 */
	class SelectedImage {
		int resId = R.id.ImageView01;
		int fullScreenResId = R.id.preview_fullscreen;
		int beforeFullScreenResId = R.id.preview_fullscreen;
		int imageViewNum = IMAGE_VIEW_01;

		SelectedImage() {
			Main.selectedClient = Common.ipAddr;
		}

		/**
		 * fullScreen takes precedence over beforeFullScreen, so one-channel full screen and the
		 * full-screen grid both resolve to that channel's full-screen view id.
		 */
		int getResId() {
			if (fullScreen) {
				return fullScreenResId;
			} else if (beforeFullScreen) {
				return beforeFullScreenResId;
			} else {
				return resId;
			}
		}

		int getImageViewNum() {
			return imageViewNum;
		}

		/**
		 * Accepts the grid id or full-screen id of a channel and sets all four fields to that
		 * channel; for example preview_fullscreen3 gives ImageView03 and IMAGE_VIEW_03. Any other
		 * id changes nothing.
		 */
		void putResIdAndViewNum(int id) {
			switch (id) {
			case R.id.ImageView01:
			case R.id.preview_fullscreen:
				resId = R.id.ImageView01;
				fullScreenResId = R.id.preview_fullscreen;
				beforeFullScreenResId = R.id.preview_fullscreen;
				imageViewNum = IMAGE_VIEW_01;
				break;
			case R.id.ImageView02:
			case R.id.preview_fullscreen2:
				resId = R.id.ImageView02;
				fullScreenResId = R.id.preview_fullscreen2;
				beforeFullScreenResId = R.id.preview_fullscreen2;
				imageViewNum = IMAGE_VIEW_02;
				break;
			case R.id.ImageView03:
			case R.id.preview_fullscreen3:
				resId = R.id.ImageView03;
				fullScreenResId = R.id.preview_fullscreen3;
				beforeFullScreenResId = R.id.preview_fullscreen3;
				imageViewNum = IMAGE_VIEW_03;
				break;
			case R.id.ImageView04:
			case R.id.preview_fullscreen4:
				resId = R.id.ImageView04;
				fullScreenResId = R.id.preview_fullscreen4;
				beforeFullScreenResId = R.id.preview_fullscreen4;
				imageViewNum = IMAGE_VIEW_04;
				break;
			}
		}

		/**
		 * Changes only the channel number, leaving the view ids as they were.
		 */
		void putImageViewNum(int num) {
			imageViewNum = num;
		}
	}

	/**
	 * Message codes for mHandler, also used as dialog ids. Four of them (505, 510, 512 and 513)
	 * double as stopPreview and resetScreenEX channel codes.
	 */
	private class WHAT {
		private static final int previewSuccess = 0;
		private static final int previewFail = 1;
		private static final int noDevice = 301;
		private static final int getInfo = 500;
		private static final int showInfo = 501;
		private static final int hotspotOff = 502;
		private static final int invalidClient = 503;
		private static final int previewSuccess2 = 504;
		private static final int previewFail2 = 505;
		private static final int getData2 = 506;
		private static final int getInfo2 = 507;
		private static final int showInfo2 = 508;
		private static final int previewSuccess3 = 509;
		private static final int previewFail3 = 510;
		private static final int previewSuccess4 = 511;
		private static final int previewFail4 = 512;
		private static final int previewFail1 = 513;
		private static final int previewSuccess1 = 514;
		private static final int stopViewInfo = 515;
		private static final int HotspotSuccess = 516;
		private static final int HotspotFail = 517;
		private static final int ClientSuccess = 518;
		private static final int ClientFail = 519;
		private static final int ChangeClient = 520;
		private static final int ChangeHotspot = 521;
		private static final int Image_sharing = 522;
		private static final int Gps_off = 523;
		private static final int Diff_ssid_pwd = 524;
		private static final int Fail_SEND_MMS = 525;
		private static final int getData = 400;
	}

}
