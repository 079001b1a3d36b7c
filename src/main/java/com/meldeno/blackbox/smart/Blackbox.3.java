package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.common.SetupFile;
import com.meldeno.blackbox.core.CommClient;
import com.meldeno.blackbox.core.Manager;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Live preview screen for the device at Common.ipAddr. Up to four preview threads exist, one per
 * ImageView, each with its own abort flag and success flag, and stopPreview modes pick which ones
 * to end.
 */
public class Blackbox extends Activity {
    
    private Preview preview = null;
    private Bitmap bm = null;                                                                                                                                                                               
    private boolean flagBusy = false;
    private int selected = 0;
    private ImageView mImageView = null;
    private ImageView mImageView2 = null;
    private ImageView mImageView3 = null;
    private ImageView mImageView4 = null;
    /**
     * Static, so the count is shared by every instance. It counts consecutive null frames and goes
     * back to 0 after login and after each good frame.
     */
    private static int failCount = 0;
    private ProgressDialog progressDialog = null;
    private Thread previewThread = null;
    private boolean previewThreadAbort = false;
    private Thread previewThread2 = null;
    private boolean previewThreadAbort2 = false;
    private Thread previewThread3 = null;
    private boolean previewThreadAbort3 = false;
    private Thread previewThread4 = null;
    private boolean previewThreadAbort4 = false;
    private SetupFile.DATA mData = null;
    private int cMode = -1;
    private String aaa = null;
    private boolean isFirst = true;
    private boolean fullScreen = false;
    private boolean beforeFullScreen = false;
    private boolean init_view_rate = false;
    private boolean init_view_rate1 = false;
    private boolean init_view_rate2 = false;
    private boolean init_view_rate3 = false;
    private boolean init_view_rate4 = false;
    public static String selectedSsid = null;

    private String err = null;
    private boolean getInfo = false;
   
    private SelectedImage selected_image_view;

    private boolean preview_sucess_1;
    private boolean preview_sucess_2;
    private boolean preview_sucess_3;
    private boolean preview_sucess_4;
    private int preview_sucess_count;

    /**
     * Any nonzero errorCode shows only the error text (-1 maps to the connecting string), with no
     * file counts or dates. Otherwise the text is the state, then the counts line, then the dates.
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
                        // The separator is added only when the parking text is already there, so
                        // mute alone has no leading ", ".
                        if (info.compareToIgnoreCase("") != 0) {
                            info += ", ";
                        }

                        info += getResources().getString(R.string.current_status_mute_flag);
                    }
                    
                    // Still empty here means neither flag was set.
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
                // Gives a line like "all:10, normal:7, event:2, parking:1, count", with the count
                // label last after the trailing ", ".
                info += getResources().getString(R.string.count) + "\n";   
                
                String date = null;
                
                // Dates appear only when dateDevice is set. Debug mode adds seconds and the phone
                // date; otherwise only the device date is shown, to the minute.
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
     * Cancelable dialog. A back-key ACTION_DOWN dismisses the dialog now stored in progressDialog,
     * posts 2222 and consumes the key. Other keys and actions fall through to default handling.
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
                            mHandler.sendEmptyMessage(2222);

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

    /**
     * Does nothing when no dialog was shown or it is already dismissed.
     */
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
     * Button state changes only in the standard layout. While full screen, or while
     * beforeFullScreen is set, this call does nothing.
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
     * Order matters here. stopPreview(0) ends with stopProgress(), so it must run before
     * startProgress(), or it would dismiss the new loading dialog.
     */
    private void startPreview() {
        try {
            stopPreview(0);
            mHandler.removeMessages(1002);
            
            Common.log_e("");

            setButton(true);

            startProgress(getResources().getString(R.string.loading));

            // stopPreview(0) just set this to true, so clear it or the new thread would leave on
            // its first loop check.
            previewThreadAbort = false;

            previewThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {                        
                        // Wait before talking to the device. A Preview left from an earlier run
                        // logs out first, and the same instance is reused below.
                        Thread.sleep(500);
                        if (preview != null) {
                            preview.logoutDevice(Common.ipAddr);
                        }

                        Thread.sleep(100);
                        if (preview == null) {
                            // Preview is created once, on first use, and kept across restarts.
                            preview = new Preview(mHandler, Main.manager.mCommClient.mCgi);
                        }

                        SharedPreferences pref = getSharedPreferences("ssid", 0);
                        // Credentials are keyed by the selected index in two digits, e.g. selected
                        // = 3 gives "ssid_03_login_id". A missing key passes null to loginDevice.
                        String id = pref.getString(String.format("ssid_%02d_login_id", selected), null);
                        String passwd = pref.getString(String.format("ssid_%02d_login_pwd", selected), null);

                        int res = preview.loginDevice(Common.ipAddr, id, passwd);
                        Thread.sleep(10);

                        // Only a result of 0 enters the preview loop. Any other value posts
                        // message 1 with the CGI error string, and the thread ends.
                        if (res == 0) {
                        	
                            aaa = selectedSsid;
                            Common.log(aaa);
                            
                            // The model is found two ways. For 100000 it comes from
                            // getBlackBoxModel() before setup is read. For 100001 it comes from
                            // the setup data, and only if cgi18 returned any.
                            if (cMode == 100000) {
                                getBlackBoxModel();
                            }
            
                            Common.log("Manager.BlackBox_Model = " + Manager.BlackBox_Model);

                            Main.manager.mCommClient.mCgi.info(Common.ipAddr);
                         
                            byte[] data = Main.manager.mCommClient.mCgi.cgi18_getSetup(Common.ipAddr);
                            // setData receives the result even when it is null. Message 400 is
                            // posted only for non-null data.
                            Manager.mSettings.setData(data);
                            
                            if (data != null) {
                                if (cMode == 100001) {
                                    Manager.BlackBox_Model = Manager.mSettings.mData.model;
                                }
            
                                Common.log("Manager.BlackBox_Model = " + Manager.BlackBox_Model);
                            }
                            
                            if (data != null) {
                                mHandler.sendEmptyMessage(400);
                                Thread.sleep(10);
                            }

                            // The device time is set only while isFirst is true, and this code
                            // never clears it.
                            if (isFirst) {
                                Main.manager.mCommClient.mCgi.cgi10_time_set(Common.ipAddr, true);                              
                            }

                            // Start the new session with no failures counted and the view rate
                            // flag cleared.
                            failCount = 0;    
                            init_view_rate = false;
                            
                            // The loop ends on an interrupt, when stopPreview clears
                            // previewThread, when the abort flag is set, after 5 straight failed
                            // frames, or when an exception is thrown.
                            while (!Thread.interrupted() && !previewThread.isInterrupted()) {
                                if (previewThread == null) {
                                    Common.log_e("previewThread == null");
                                    return;
                                }

                                if (previewThreadAbort) {
                                    Common.log_e("previewThreadAbort");
                                    // Cleared as the thread exits, so the flag does not stay set
                                    // afterwards.
                                    previewThreadAbort = false;
                                    return;
                                }

                                // While flagBusy is set, no frame is fetched and failCount stays
                                // as it is. The loop keeps polling every 150 ms.
                                if (flagBusy) {
                                    Thread.sleep(150);
                                    continue;
                                }
                               
                                // A 150 ms pause before each fetch caps the rate near 6.7 frames
                                // per second (1000 / 150), before counting the fetch's own time.
                                Thread.sleep(150);
                                // The frame is stored in the bm field before message 0 is posted.
                                // A failed fetch overwrites bm with null and posts nothing.
                                bm = preview.showPreview(Common.ipAddr, failCount);
                                if (bm != null) {
                                    mHandler.sendEmptyMessage(0);
                                    failCount = 0;
                                }
                                else {
                                    failCount++;
                                }

                                // Five consecutive null frames end the session, about 5 × 150 ms
                                // plus fetch time. Message 1 then carries the preview_fail text
                                // and the thread returns.
                                if (failCount >= 5) {
                                    Common.log("preview fail count = MAX");

                                    if (previewThread == null) {
                                        Common.log_e("previewThread == null");
                                        return;
                                    }

                                    String err = getResources().getString(R.string.preview_fail);                                   
                                    final Message msg = mHandler.obtainMessage(1, err);
                                    mHandler.sendMessage(msg);                       
                                    return;
                                }

                                // getInfo asks for a single info refresh. It is cleared before the
                                // call, so a request made while the call runs is kept for the next
                                // pass.
                                if (getInfo) {
                                    getInfo = false;
                                    Main.manager.mCommClient.mCgi.info(Common.ipAddr);
                                    mHandler.sendEmptyMessage(501);
                                }
                            }
                        } else { 
                            String err = Main.manager.mCommClient.mCgi.getErrorString();
                            final Message msg = mHandler.obtainMessage(1, err); 
                            mHandler.sendMessage(msg);
                        }
                    } catch (InterruptedException e) {
                        Common.log("[preview] thread interrupt");
                    } catch (Throwable e) {
                        Common.printStackTrace(e);
                        mHandler.sendEmptyMessage(1); 
                    }
                }
            });

            // Daemon, so a preview thread left running does not keep the process alive.
            previewThread.setDaemon(true);
            previewThread.start();
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }       
    }

    /**
     * Mode 0 stops all four threads and clears every success flag and the count. 1 and 513 stop
     * thread 1; 505, 510 and 512 stop threads 2, 3 and 4. Any other value only dismisses the
     * progress dialog. Every mode ends with stopProgress().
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
                        // Null the field and set the abort flag after interrupting, so a running
                        // loop exits through whichever check it reaches first.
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

                    preview_sucess_count = 0;
                    preview_sucess_1 = false;
                    preview_sucess_2 = false;
                    preview_sucess_3 = false;
                    preview_sucess_4 = false;
                    
                    // Mode 0 sleeps once after stopping everything. The single-thread modes sleep
                    // only when their thread was still alive. Either way the caller's thread
                    // blocks.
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

    private void showFilelist() {
        try {          
            Intent intent = new Intent(this, Filelist.class);
            startActivity(intent);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * This only sets the capture flag on the current Preview; the capture itself is left to
     * Preview. With no Preview yet, the user gets a toast.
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
     * Same as above, for a given Preview instance instead of the field.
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
     * Requires the parent to be Main, whose tab widget and ad_bg view are hidden in full screen
     * and shown again on exit. On exit every preview thread is stopped and the layout is rebuilt
     * for cMode.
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

                // Multi-view modes stop every thread except the selected view's, then point that
                // view's field at preview_fullscreen.
                if (cMode == 100000 || cMode == 100001) { // Mode 1ch or 1ch ap ver
                    mImageView = (ImageView)findViewById(R.id.preview_fullscreen);
                } else { // Mode 2ch or 4ch
                    if (selected_image_view.getImageViewNum() == 0) { // ImageView Number
                        stopPreview(505);
                        stopPreview(510);
                        stopPreview(512);
                        mImageView = (ImageView)findViewById(R.id.preview_fullscreen);
                    } else if (selected_image_view.getImageViewNum() == 1) {
                        stopPreview(513);
                        stopPreview(510);
                        stopPreview(512);
                        mImageView2 = (ImageView)findViewById(R.id.preview_fullscreen);
                    } else if (selected_image_view.getImageViewNum() == 2) {
                        stopPreview(513);
                        stopPreview(505);
                        stopPreview(512);
                        mImageView3 = (ImageView)findViewById(R.id.preview_fullscreen);
                    } else if (selected_image_view.getImageViewNum() == 4) {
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
                
                if (cMode == 100000) { // 1ch
                    setContentView(R.layout.blackbox);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mImageView = (ImageView)findViewById(R.id.ImageView01);  
                    
                    // Only 100000 skips a connectClient call when returning to the standard
                    // layout.
                    prepare();
                    setSpinner();
                } else if (cMode == 100001) { // 1ch ap ver
                    setContentView(R.layout.blackbox);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mImageView = (ImageView)findViewById(R.id.ImageView01);   
                    
                    prepareAPVersion();
                    setSpinnerAP();
                    connectClient(true);                                                            
                } else if (cMode == 100002) { // 2ch ap ver
                    setContentView(R.layout.blackbox_2ch);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mImageView = (ImageView)findViewById(R.id.ImageView01);
                    mImageView2 = (ImageView)findViewById(R.id.ImageView02);

                    resetScreen();
                    prepareAPVersion();
                    setSpinnerAP();
                    
                    setImageViewClickListener();
                    connectClient2(true);                                            
                } else if (cMode == 100003) { // 4ch ap ver                	                	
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

                // Runs after setContentView, because the button is looked up in the layout just
                // set.
                if(Manager.mSystemManager.getSystemLanguage().equals(Locale.KOREAN.getLanguage())) {
                    final Button fullscreen = (Button)findViewById(R.id.full_screen);
                    fullscreen.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                }             	
            }
            
            // All view rate flags are cleared after every switch, whichever branch ran.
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
     * Unlike fullScreen(), this never touches the parent's tab or ad views. Both branches use
     * landscape, and the standard state uses the 2ch/4ch fullscreen layouts.
     */
    private void fullScreenMulti(boolean fullScreen) {
        try {
            this.fullScreen = fullScreen;
            
            // Enter single-view full screen: only the selected view's thread keeps running.
            if (fullScreen) { // full screen 상태
                setContentView(R.layout.blackbox_fullscreen_multi);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                
                if (selected_image_view.getImageViewNum() == 0) { // ImageView Number  
                    stopPreview(505);
                    stopPreview(510);
                    stopPreview(512);
                    mImageView = (ImageView)findViewById(R.id.preview_fullscreen);
                } else if (selected_image_view.getImageViewNum() == 1) {
                    stopPreview(513);
                    stopPreview(510);
                    stopPreview(512);
                    mImageView2 = (ImageView)findViewById(R.id.preview_fullscreen);
                } else if (selected_image_view.getImageViewNum() == 2) {
                    stopPreview(513);
                    stopPreview(505);
                    stopPreview(512);
                    mImageView3 = (ImageView)findViewById(R.id.preview_fullscreen);
                } else if (selected_image_view.getImageViewNum() == 4) {
                    stopPreview(513);
                    stopPreview(505);
                    stopPreview(510);
                    mImageView4 = (ImageView)findViewById(R.id.preview_fullscreen);
                }
            } else { // standard 상태
                // Leave it: stop every thread, then rebuild all views for cMode and reconnect.
                stopPreview(0);

                if (cMode == 100002) { // 2ch ap ver
                    setContentView(R.layout.blackbox_fullscreen_2ch);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mImageView = (ImageView)findViewById(R.id.preview_fullscreen);
                    mImageView2 = (ImageView)findViewById(R.id.preview_fullscreen2);

                    resetScreen();
                    
                    setImageViewClickListener();
                    connectClient2(true);                       
                } else if (cMode == 100003) { // 4ch ap ver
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
}
