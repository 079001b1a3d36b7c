/*
 * Runs a six-step wizard that finds a nearby device access point by Wi-Fi scan, joins it with a
 * password, logs in to it over CGI, can change its Wi-Fi password, and then saves the AP name and
 * password to Common.prefInfo. The static currentStep indexes the steps; nextStep, prevStep and
 * mHandler change it and then call setStepView, which swaps the visible panel and starts that
 * step's work. Scanning, logging in and changing the password run on daemon threads that report
 * back only by posting messages to mHandler. Each of these jobs is paired with a delayed timeout
 * message that the matching result cancels. stopThread is the shared cleanup for each result: it
 * interrupts the worker, updates isLogin and dismisses the one shared progress dialog.
 */
package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.Manager;

import java.util.ArrayList;
import java.util.List;

public class AddDevice extends Activity 
{
	/********************************************************************************
	 * VARIABLES SUPER .................................................................
	 * 
	 ********************************************************************************/

	//Wizard STEP
	private static final int    step1_start              =   0;
	/**
	 * Step indexes double as positions in stepView, step and step_bridge, so they must stay 0 to 5
	 * in this order. nextStep's increment and prevStep's decrement rely on that order: step2
	 * follows step1, and so on.
	 */
	private static final int    step2_scan_device        =   1;     
	private static final int    step3_input_ssid_pwd     =   2;
	private static final int    step4_connect            =   3;	
	private static final int    step5_change_ssid_pwd    =   4;
	private static final int    step6_finish             =   5;
	/**
	 * Length of the per-step arrays and the bound that nextStep clamps against. From step6_finish
	 * (5), an increment gives 6, which is pulled back to 5.
	 */
	private static final int    step_max                 =   6;
	
	/**
	 * Static, so one value is shared by every AddDevice instance and outlives a finished activity;
	 * onCreate resets it to step1_start. Most paths that change it call setStepView next. The
	 * CONNECT case does not, and leaves the redraw to the login result message.
	 */
	private static int          currentStep              =   0;
	/**
	 * Keeps showAlertDialog to one open alert. It is set true just before each show and cleared
	 * only by that dialog's OK, Yes, No or Back handlers.
	 */
	private boolean             isShowingDialog          =   false;
	/**
	 * SSID of the AP picked in step 2. showScanResults sets it to the first row, row taps change
	 * it, and it becomes null when no matching AP is found. Later steps use it to connect, to
	 * match Wi-Fi state messages by substring, and as the name saved in savePreference.
	 */
	private String              selectedApName           =   null;
	/**
	 * Password used to join the AP and saved at step 6. It starts as Common.productPassword, is
	 * replaced by the typed value in step 3, and is replaced again by the new value after a
	 * successful password change.
	 */
	private String              wifiSSidPwd              =   null;

	/**
	 * Step panels indexed by the step constants. uiPrepare builds them once, and hideAllStepView
	 * plus showStepView show one at a time.
	 */
	private View				stepView[]				 =	null;
	/**
	 * bottomView1 holds Next, Prev and Cancel for steps 1 to 5; bottomView2 holds the Complete
	 * button for step 6.
	 */
	private View				bottomView1				 =	null;
	private View				bottomView2				 =	null;
	private Button				prevBtn					 =	null;
	private Button				nextBtn					 =	null;
	private Button				cancelBtn				 =	null;
	private Button				completeBtn				 =	null;
	
	/**
	 * Step 3 controls: checked means keep the product password, unchecked means use the typed one.
	 */
	private CheckBox			pwdOldCheck				 =  null;
	private EditText			oldSsidPwd 				 =	null;

	/**
	 * Step 5 controls: checked skips the password change, unchecked makes nextStep send the typed
	 * password to the device.
	 */
	private CheckBox			pwdSetCheck				 =  null;
	private EditText			newSsidPwd 				 =	null;
		

	/**
	 * Only one progress dialog exists at a time. showProgressbar creates it only when this is
	 * null, and stopThread dismisses it and sets it back to null.
	 */
	private ProgressDialog 		progressDialog			 =  null;
	/**
	 * Worker threads are kept so that stopThread can interrupt one that is still running when its
	 * result or timeout message arrives.
	 */
	private Thread              apScanThread             =  null;
	private Thread              initLoginThread          =  null;
	private Thread              loginThread              =  null;
	private Thread              ssidPwdThread            =  null;


	/**
	 * apList is the same list object the adapter reads. Clearing and filling it in showScanResults
	 * changes what the list view shows after notifyDataSetChanged or setAdapter.
	 */
	private ArrayList<ApItem>   apList                   =  null;
	private ApListAdapter       apAdapter                =  null;
	private ListView            apListView               =  null;
	/**
	 * Loading animation on the step 4 panel. showConnecting starts it, and showSsidPwd stops it
	 * when the wizard returns to step 3.
	 */
	private AnimationDrawable   mAniProgress             =  null;

	/**
	 * True only after stopThread handles a login success code. finishWizard sends a logout only
	 * while it is true, and a successful password change clears it.
	 */
	private boolean           	isLogin                 =  false;

	/**
	 * Top progress bar: six step markers and five connectors between them. The sixth connector
	 * slot stays null; setTopStep fills both arrays lazily.
	 */
	private TextView            step[]                   =  null;
	private TextView            step_bridge[]            =  null;

	

	/********************************************************************************
	 * HANDLER SUPER .................................................................
	 * 
	 ********************************************************************************/
	
	//what
	private class WHAT 
	{
		/**
		 * Message codes posted by the worker threads and the timeouts. They share one switch in
		 * mHandler with the Common.WIFI codes, so a value equal to one of those would not compile
		 * as a duplicate case label.
		 */
		private final static int initloginSuccess            =  104;
		private final static int initloginFail               =  105;
		private final static int initloginAlready            =  106;
		private final static int loginSuccess                =  107;
		private final static int loginFail                   =  108;
		private final static int ssidChangePwdSuccess        =  109;
		private final static int ssidChangePwdFail           =  110;

		/**
		 * Posted with a 10 s delay by cgiInitLogin. Every login result case removes it first, so a
		 * late timeout cannot override a result that already arrived.
		 */
		private final static int loginTimeout                =  113;
		/**
		 * Posted with a 10 s delay by cgiChangeSsidPwd and removed by both password change
		 * results.
		 */
		private final static int ssidPwdTimeout              =  114;
	}
	
    //handler
	public Handler mHandler = new Handler() 
	{
		// All step changes that follow background work happen here, so the workers never set
		// currentStep themselves. Each result case removes its pending timeout, calls stopThread,
		// then moves currentStep and redraws. Any exception is logged and that message is dropped.
		public void handleMessage(Message msg) 
		{
			try 
			{ 
			    Common.log("what=" + msg.what + ",currentStep=" + currentStep);
			    String err = null;
			    switch(msg.what) {
			    
			        case WHAT.initloginSuccess:
			            {
	                        mHandler.removeMessages(WHAT.loginTimeout);
	                        
			                stopThread(msg.what);
			                
			                // The CONNECT case has already moved currentStep past step4_connect
			                // before starting this login, so this check normally fails and the
			                // wizard only redraws. Example: CONNECT takes index 3 to 4, then
			                // initloginSuccess sees 4, not 3, and setStepView shows panel 4, the
			                // new-password step.
			                if ( currentStep == step4_connect ) {
			                    currentStep++;
			                }
			                
			                setStepView();

			            }
			            break;

			        case WHAT.initloginFail:
			            {
	                        mHandler.removeMessages(WHAT.loginTimeout);
	                        
			                stopThread(msg.what);
			                
			                // The error text comes from the worker: the step4_failed string for
			                // result -1, or the CGI layer's error string for any other failing
			                // code.
			                err = (String)msg.obj;
			                
			                if (!isShowingDialog) {
	                            isShowingDialog = true;
	                            showAlertDialog(4, err);
			                }

			                //move step
			                currentStep = step3_input_ssid_pwd;
			                
			                // A failed first login sends the user back to step 3 to enter the AP
			                // password again. stopThread has already dropped the Wi-Fi link for
			                // this code.
			                setStepView();
                        }
                        break;

			        case WHAT.initloginAlready:
			            {
	                        mHandler.removeMessages(WHAT.loginTimeout);
	                        
			                stopThread(msg.what);
			                
			                // Result 2 from the login is accepted without a dialog or a step
			                // change, only a redraw. stopThread still sets isLogin false for this
			                // code, so finishWizard will not send a logout.
			                setStepView();
			            }
			            break;
			            
                    case WHAT.loginSuccess:
                        {
                            mHandler.removeMessages(WHAT.loginTimeout);
                            
                            stopThread(msg.what);
                            
                            //move step
                            currentStep++;
                            
                            // Advances one step from wherever the wizard currently is.
                            setStepView();
                            

                        }
                        break;

                    case WHAT.loginFail:
                        {
                            mHandler.removeMessages(WHAT.loginTimeout);
                            
                            stopThread(msg.what);
                            
                            // Holds the wizard at step 5 and shows the error over it.
                            currentStep = step5_change_ssid_pwd;

                            setStepView();

                            err = (String)msg.obj;
                            
                            if (!isShowingDialog) {
                                isShowingDialog = true;
                                showAlertDialog(4, err);
                            }

                        }
                        break;
                        
                    case WHAT.ssidChangePwdSuccess:
                        {
                            mHandler.removeMessages(WHAT.ssidPwdTimeout);
                            
                            stopThread(msg.what);
                            
                            // From step 5 this reaches step6_finish. Its setStepView call runs
                            // savePreference with the wifiSSidPwd that the worker stored just
                            // before posting.
                            currentStep++;
                            
                            setStepView();
                        
                        }
                        break;
                        
                    case WHAT.ssidChangePwdFail:
                        {
                            mHandler.removeMessages(WHAT.ssidPwdTimeout);
                            
                            stopThread(msg.what);
                            
                            currentStep = step5_change_ssid_pwd;

                            setStepView();

                            // obj is null when the worker posts no error text; err then stays null
                            // and is passed to the alert as is.
                            if (msg.obj != null) {
                                err = (String)msg.obj;
                            }
                            
                            if (!isShowingDialog) {
                                isShowingDialog = true;
                                showAlertDialog(4, err);
                            }
                        }
                        break;
                        
                    case WHAT.loginTimeout:
                        {  
                            stopThread(msg.what);
                            Common.toast(getResources().getString(R.string.adddevice_loginTimeout));
                            
                            // A login that outlives its 10 s timer lands on step 5, not back at
                            // step 3. stopThread also disconnects from the AP for this code.
                            currentStep = step5_change_ssid_pwd;
                            setStepView();
                        }
                        break;

                    case WHAT.ssidPwdTimeout:
                        {
                            stopThread(msg.what);
                            Common.toast(getResources().getString(R.string.adddevice_ssidPwdTimeout));
                            
                            // A password change that takes longer than 10 s also leaves the wizard
                            // at step 5, where the change can be sent again.
                            currentStep = step5_change_ssid_pwd;
                            setStepView();

                        }
                        break;
                        
					case Common.WIFI.CONNECT: // wifi connection state
					    {
					        // Only acted on during step 4. The reported SSID must contain
					        // selectedApName, and only the COMPLETED supplicant state counts as
					        // joined. Earlier states are ignored, and the wizard keeps waiting for
					        // another CONNECT message or the timeout.
					        if (currentStep == step4_connect) {
					            Object objdata = msg.obj;
					            if (objdata != null) {
					                WifiInfo item = (WifiInfo)objdata;
					                if (item != null) {
					                    Common.log_w("ssid=" + item.getSSID() + ",selectedApName=" + selectedApName);
					                    if (item.getSSID() != null && item.getSSID().contains(selectedApName) ) {
				                            SupplicantState state = item.getSupplicantState();
		                                    Common.log("[WIFI TEST] SSID ------------- " + item.getSSID());
		                                    Common.log("[WIFI TEST] Supplicant------------- " + state.name());
					                        if (SupplicantState.COMPLETED == state) {
					                            mHandler.removeMessages(Common.WIFI.TIMEOUT);
					                            
	                                            // Once joined, the wizard cancels the connect
	                                            // timeout, stops Main.wifi's progress and clears
	                                            // Main.mAddDevice before logging in.
	                                            Main.wifi.stopProgress();
	                                            Main.mAddDevice = null;
	                                            // currentStep moves to step 5 here without a redraw.
	                                            // The step 4 panel stays under the login progress
	                                            // dialog until a login result message calls
	                                            // setStepView.
	                                            currentStep++;
	                                            cgiInitLogin();
					                        }
					                    }
					                }
					            }
					        }
					    }
					    break;
                            
					case Common.WIFI.TIMEOUT: // network timeout
					    {
					        // Dismisses the progress dialog and disconnects from the AP, then asks
					        // whether to retry. Yes calls connectDevice again at the same step; No
					        // goes back to step 3.
					        stopThread(msg.what);
					        
	                        if (!isShowingDialog) {
	                            isShowingDialog = true;
	                            showAlertDialog(1002, null);
	                        }
	                    }
	                    break;
						
					case Common.WIFI.AUTHENTICATION: // authentication
					    {
					        if (msg.obj != null) {
	                            WifiInfo item = (WifiInfo)msg.obj;
	                            Common.log_w("Common.WIFI.AUTHENTICATION ssid=" + item.getSSID());
	                            
	                            // A null or unknown SSID (no network) is treated as a match, and
	                            // contains also matches our SSID inside double quotes. The wizard
	                            // then cancels the connect timeout and steps back from step4 to
	                            // step3 so the password can be entered again.
	                            if (item.getSSID() == null || item.getSSID().equals(WifiManager.UNKNOWN_SSID) || item.getSSID().contains(selectedApName) ) {
	                                mHandler.removeMessages(Common.WIFI.TIMEOUT);
	                                
	                                Main.wifi.stopProgress();
	                                Main.mAddDevice = null;
	                                prevStep();
	                            }
					        }
	                    }
	                    break;
						
					case Common.WIFI.SCANRESULT: // scan result
					    {
					        Common.log_e("Common.WIFI.SCANRESULT");
                            // The scan timeout is removed even when a result arrives outside step
                            // 2. Only at step 2 does the result stop the scan work and fill the
                            // list; at any other step it has no further effect.
                            mHandler.removeMessages(Common.WIFI.SCANTIMEOUT);
                            
					        if (currentStep == step2_scan_device) {
		                        stopThread(msg.what);
		                        showScanResults(msg);
					        }
					    }
					    break;
						
					case Common.WIFI.SCANTIMEOUT: // scan timeout
					    {
					        // Removing this code also drops any extra timeouts queued by repeated
					        // scans. At step 2 the scan is stopped and a toast is shown, and the
					        // list keeps whatever it showed before.
					        mHandler.removeMessages(Common.WIFI.SCANTIMEOUT);

					        if (currentStep == step2_scan_device) {
	                            stopThread(msg.what);
	                            Common.toast(getResources().getString(R.string.adddevice_step2_timeout));
					        }
					    }
						break;
						

		            default:
		            	// Any other code, including Common.WIFI codes not handled above, is only
		            	// logged.
		            	Common.log_e("programming error");
		            	break;
			    }
			} 
			catch (Throwable e) 
			{
				Common.printStackTrace(e);
			} 

		}

	};

	/********************************************************************************
	 * NORMAL APPLICATION FLOW .........................................................
	 * 
	 ********************************************************************************/
	public void onClick(View v) 
	{
		// Dispatches the wizard's buttons by view id; the scan button reruns the AP scan without
		// changing step. Cancel and Complete both end the activity and differ only in whether the
		// AP's Wi-Fi configuration is removed.
		try {
			switch(v.getId())
			{
			case R.id.adddevice_btn_cancel:
				finishWizard(false);	
			    break;
				
			case R.id.adddevice_btn_prev:
				prevStep();
				break;
				
			case R.id.adddevice_btn_next:
				nextStep();
				break;

			case R.id.adddevice_btn_complete:
				finishWizard(true);
				break;

			case R.id.adddevice_btn_scan:
				showDeviceList();
				break;
				
			default:
				break;
			}
			
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}		
	}
	
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	public void onStart() 
	{
		super.onStart();
	}
	
	public void onStop() 
	{
		super.onStop();
	}

	
	public void onResume() 
	{
		super.onResume();
	}


    /**
     * Fills the number, title and remark texts inside the title block titleId. The scan button in
     * that block is shown only when showScan is true, and onCreate passes true only for step 2.
     */
    private void setStepTitle(int titleId, int no, int text, int remarks, boolean showScan)
    {
        try {
            Common.Layout.setText(this, titleId, R.id.adddevice_step_title_no, no);
            Common.Layout.setText(this, titleId, R.id.adddevice_step_title_text, text);
            Common.Layout.setText(this, titleId, R.id.adddevice_step_title_remarks, remarks);

            if (showScan) {
                Common.Layout.setVisibility(this, titleId, R.id.adddevice_btn_scan, View.VISIBLE);
            } else {
                Common.Layout.setVisibility(this, titleId, R.id.adddevice_btn_scan, View.GONE);
            }
            
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
	
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);

	    try {
	        setContentView(R.layout.adddevice);
	        
	        Common.Layout.topTitle(this, R.string.adddevice_top_title);
	        
            // All six title blocks are filled once here and are not touched again as steps change.
            setStepTitle(R.id.adddevice_step1_title, R.string.adddevice_step1_title_no, R.string.adddevice_step1_title_text, R.string.adddevice_step1_title_remarks, false);
            setStepTitle(R.id.adddevice_step2_title, R.string.adddevice_step2_title_no, R.string.adddevice_step2_title_text, R.string.adddevice_step2_title_remarks, true);
            setStepTitle(R.id.adddevice_step3_title, R.string.adddevice_step3_title_no, R.string.adddevice_step3_title_text, R.string.adddevice_step3_title_remarks, false);
            setStepTitle(R.id.adddevice_step4_title, R.string.adddevice_step4_title_no, R.string.adddevice_step4_title_text, R.string.adddevice_step4_title_remarks, false);
            setStepTitle(R.id.adddevice_step5_title, R.string.adddevice_step5_title_no, R.string.adddevice_step5_title_text, R.string.adddevice_step5_title_remarks, false);
            setStepTitle(R.id.adddevice_step6_title, R.string.adddevice_step6_title_no, R.string.adddevice_step6_title_text, R.string.adddevice_step6_title_remarks, false);

            // uiPrepare must run before setStepView, because hideAllStepView and showStepView use
            // the views it looks up.
            uiPrepare();

            // Reset because currentStep is static and may still hold the step of an earlier run.
            currentStep = step1_start;
            // Default AP password, used unless a different one is typed in step 3.
            wifiSSidPwd = Common.productPassword;
            isShowingDialog = false;
            isLogin = false;

            setStepView();
	    } catch (Throwable e) {
	        Common.printStackTrace(e);
	    }
	}
	    
	/**
	 * stepView is built only once, guarded by the null check. The bottom views and buttons are
	 * looked up again on every call.
	 */
	private void uiPrepare() {
	    try {
            if (stepView == null) {
            
                stepView = new View[step_max];
                stepView[step1_start] = findViewById(R.id.adddevice_step1);
                stepView[step2_scan_device] = findViewById(R.id.adddevice_step2);
                stepView[step3_input_ssid_pwd] = findViewById(R.id.adddevice_step3);
                stepView[step4_connect] = findViewById(R.id.adddevice_step4);
                stepView[step5_change_ssid_pwd] = findViewById(R.id.adddevice_step5);
                stepView[step6_finish] = findViewById(R.id.adddevice_step6);
            }

            bottomView1 = findViewById(R.id.adddevice_bottom1);
            bottomView2 = findViewById(R.id.adddevice_bottom2);
            cancelBtn =  (Button) findViewById(R.id.adddevice_btn_cancel);
            prevBtn =  (Button) findViewById(R.id.adddevice_btn_prev);
            nextBtn =  (Button) findViewById(R.id.adddevice_btn_next);
            completeBtn =  (Button) findViewById(R.id.adddevice_btn_complete);
            
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Hides every panel and button so that showStepView only has to make the current ones visible.
     * INVISIBLE keeps their layout space.
     */
    private void hideAllStepView() {
        try {
            for(int i=0; i<step_max; i++) {
                stepView[i].setVisibility(View.INVISIBLE);
            }

            bottomView1.setVisibility(View.INVISIBLE);
            bottomView2.setVisibility(View.INVISIBLE);
            prevBtn.setVisibility(View.INVISIBLE);
            nextBtn.setVisibility(View.INVISIBLE);
            cancelBtn.setVisibility(View.INVISIBLE);
            completeBtn.setVisibility(View.INVISIBLE);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    private void showStepView() {
        try {
            // Steps 1 to 5 (indexes 0 to 4) get bottom bar 1 with Next and Cancel, and Prev is
            // added from index 1 on. Step 6 gets bottom bar 2 with only Complete. Example: at
            // index 0 Prev stays hidden.
            stepView[currentStep].setVisibility(View.VISIBLE);

            if (currentStep < step6_finish) {
                bottomView1.setVisibility(View.VISIBLE);
                nextBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);
                
                if (currentStep > step1_start) {
                    prevBtn.setVisibility(View.VISIBLE);
                }
            } else {
                bottomView2.setVisibility(View.VISIBLE);
                completeBtn.setVisibility(View.VISIBLE);
            }

            setTopStep(currentStep);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

	/**
	 * Resets every marker to normal and every connector to bridge00. It then marks step n as
	 * focused, the connector before it as bridge01 and the one after it as bridge02. Example: n =
	 * 2 sets step[2] to focus, step_bridge[1] to bridge01 and step_bridge[2] to bridge02. n = 0
	 * has no connector before it, and n = 5 has none after.
	 */
	private void setTopStep(int n) {
        try {
            if (step == null) {
                step = new TextView[step_max];
                step[step1_start] = (TextView) findViewById(R.id.adddevice_step_img_1);
                step[step2_scan_device] = (TextView) findViewById(R.id.adddevice_step_img_2);
                step[step3_input_ssid_pwd] = (TextView) findViewById(R.id.adddevice_step_img_3);
                step[step4_connect] = (TextView) findViewById(R.id.adddevice_step_img_4);
                step[step5_change_ssid_pwd] = (TextView) findViewById(R.id.adddevice_step_img_5);
                step[step6_finish] = (TextView) findViewById(R.id.adddevice_step_img_6);
            }
            
            // Only five connectors exist, so index step6_finish stays null and the reset loop
            // below stops at step_max - 1.
            if (step_bridge == null) {
                step_bridge = new TextView[step_max];
                step_bridge[step1_start] = (TextView) findViewById(R.id.adddevice_step_img_1_bridge);
                step_bridge[step2_scan_device] = (TextView) findViewById(R.id.adddevice_step_img_2_bridge);
                step_bridge[step3_input_ssid_pwd] = (TextView) findViewById(R.id.adddevice_step_img_3_bridge);
                step_bridge[step4_connect] = (TextView) findViewById(R.id.adddevice_step_img_4_bridge);
                step_bridge[step5_change_ssid_pwd] = (TextView) findViewById(R.id.adddevice_step_img_5_bridge);
            }
            
            int i;
            for(i=0; i<step_max; i++) {
                step[i].setBackgroundResource(R.drawable.adddevice_step_normal);
            }

            for(i=0; i<step_max-1; i++) {
                step_bridge[i].setBackgroundResource(R.drawable.adddevice_step_bridge00);
            }
            
            step[n].setBackgroundResource(R.drawable.adddevice_step_focus);
            
            switch(n) {
            case step1_start:
                step_bridge[step1_start].setBackgroundResource(R.drawable.adddevice_step_bridge02);
                break;
            case step2_scan_device: 
                step_bridge[step1_start].setBackgroundResource(R.drawable.adddevice_step_bridge01);
                step_bridge[step2_scan_device].setBackgroundResource(R.drawable.adddevice_step_bridge02);
                break;
            case step3_input_ssid_pwd:
                step_bridge[step2_scan_device].setBackgroundResource(R.drawable.adddevice_step_bridge01);
                step_bridge[step3_input_ssid_pwd].setBackgroundResource(R.drawable.adddevice_step_bridge02);
                break;
            case step4_connect:
                step_bridge[step3_input_ssid_pwd].setBackgroundResource(R.drawable.adddevice_step_bridge01);
                step_bridge[step4_connect].setBackgroundResource(R.drawable.adddevice_step_bridge02);
                break;
            case step5_change_ssid_pwd:
                step_bridge[step4_connect].setBackgroundResource(R.drawable.adddevice_step_bridge01);
                step_bridge[step5_change_ssid_pwd].setBackgroundResource(R.drawable.adddevice_step_bridge02);
                break;
            case step6_finish:
                step_bridge[step5_change_ssid_pwd].setBackgroundResource(R.drawable.adddevice_step_bridge01);
                break;
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
	
	/**
	 * The single redraw point: panel and bar first, then the entry action of the step. Entering
	 * step 2 scans, step 3 sets up the password field, step 4 starts connecting, step 5 wires the
	 * new-password checkbox and step 6 saves the result; step 1 has no action. The action runs on
	 * every entry, so going back to step 2 scans again and re-entering step 4 reconnects.
	 */
	private void setStepView() {
	    try {
            Common.log("currentStep="+currentStep);
            hideAllStepView();
            showStepView();
            
            //step change
            switch(currentStep) {
            case step2_scan_device:
                showDeviceList();
                break;
            case step3_input_ssid_pwd:
                showSsidPwd();
                break;
            case step4_connect:
                showConnecting();
                break;
            case step5_change_ssid_pwd:
                showSetSsidNewPwd();
                break;
            case step6_finish:
                savePreference();
                break;
            }
	    } catch (Throwable e) {
	        Common.printStackTrace(e);
	    }
	}
	    
    /**
     * Checks the current step's input before moving on; a failed check shows an alert and returns
     * without changing currentStep. Step 5 with a new password also returns early, because
     * mHandler advances the wizard once the device answers cgiChangeSsidPwd.
     */
    private void nextStep() {
        try {
            Common.log("currentStep="+currentStep);
            
            switch(currentStep) {
                case step2_scan_device:
                    // An AP whose SSID is already among the saved entries cannot be added again,
                    // so the wizard stays at step 2.
                    if (isRegisteredDevice()) {
                        currentStep = step2_scan_device;
                        
                        if (!isShowingDialog) {
                            isShowingDialog = true;
                            showAlertDialog(1, null);
                        }
                        
                        return;
                    }
                    break;
                    
                case step3_input_ssid_pwd:
                    // Unchecked means a password was typed. Common.checkPwd decides whether it is
                    // acceptable, and only an accepted value replaces wifiSSidPwd.
                    if (pwdOldCheck.isChecked() == false) {
                        EditText pwdEditText = (EditText) findViewById(R.id.ssid_old_pwd);
                        if (Common.checkPwd(pwdEditText.getText().toString()) == false) {
                            
                            if (!isShowingDialog) {
                                isShowingDialog = true;
                                showAlertDialog(2, null);
                            }

                            return;
                        }
                        wifiSSidPwd = pwdEditText.getText().toString();
                    }
                    else {
                        wifiSSidPwd = Common.productPassword;
                    }
                    break;
                    
                // Next is hidden during step 4, so this branch only restarts connecting if it is
                // reached anyway.
                case step4_connect:
                    Common.log_e("programming error");
                    showConnecting();
                    break;
                    
                case step5_change_ssid_pwd:
                    // With the checkbox checked, no change is sent; the fall-through below moves
                    // straight to step 6 with the current wifiSSidPwd.
                    if (pwdSetCheck.isChecked() == false) {
                        EditText pwdEditText = (EditText) findViewById(R.id.ssid_new_pwd);
                        if (Common.checkPwd(pwdEditText.getText().toString()) == false) {
                
                            if (!isShowingDialog) {
                                isShowingDialog = true;
                                showAlertDialog(2, null);
                            }

                            return;
                        }

                        cgiChangeSsidPwd();
                        return;
                    }
                    break;

                default:
                    break;
            }
            
            //step change
            currentStep++;
            // Keeps currentStep a valid array index: from step6_finish (5) the increment gives 6,
            // which is set back to 5.
            if (currentStep >= step_max) {
                currentStep = step6_finish;
            }
            
            setStepView();
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
    
    /**
     * Step 5 goes back two steps to step 3 and skips step 4, whose entry action would start
     * connecting again. Every other step goes back one. Example: index 4 becomes 2, index 3
     * becomes 2, and index 0 becomes -1 and is clamped to 0.
     */
    private void prevStep() {
        try {
            Common.log("currentStep="+currentStep);
            
            if (currentStep == step5_change_ssid_pwd ) {
                currentStep = step3_input_ssid_pwd; 
            }
            else {
                currentStep--;
            }

            if (currentStep < step1_start) {
                currentStep = step1_start;
            }
            setStepView();
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    private void finishWizard(boolean completed)
    {
        /*
         * completed
         * true : when the complete button has been clicked
         * false: when the cancel button has been clicked
         * 
         * if false, the wifi configuration of the selected AP is removed.
         */

    	if (isLogin == true) {
    	    // Logs out of the device only after a login success that a password change has not
    	    // since cleared.
    	    isLogin = false;
    	    Main.manager.mCommClient.mCgi.cgi09_logout(Common.ipAddr);
    	}

        if (completed == false && selectedApName != null) {
            Manager.mNetworkManager.removeWifiConfiguration(selectedApName);
        }
    	    
        finish();
    }

	private void showDeviceList() {
	    try {
            getApList();
	    } catch (Throwable e) {
	        Common.printStackTrace(e);
	    }
	}
	    
	/**
	 * The list and adapter are created on the first call and reused after that, so later scans
	 * refill the same list. CHOICE_MODE_SINGLE lets setItemChecked mark a single row as selected.
	 */
	private void getApList() {
	    try {
            if (apList == null) {
                apList = new ArrayList<ApItem>();
                if (apAdapter == null) {
                    apAdapter = new ApListAdapter(this, R.layout.adddevice_row, apList);
                }
            }

            apListView = (ListView) findViewById(R.id.adddevice_listview);
            apListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            apScanning();
	    } catch (Throwable e) {
	        Common.printStackTrace(e);
	    }
	}
	    
	/**
	 * Compares every saved name with selectedApName and returns true if any of them matches. With
	 * no AP selected, equals(null) is false for each name, so the result is false.
	 */
	private boolean isRegisteredDevice() {
        boolean ret = false;
	    try {
            int count = Common.prefInfo.getCount();
            for(int i=0; i<count; i++) {
                String ssidName = Common.prefInfo.getName(i);
                if (ssidName.equals(selectedApName)) {
                    ret = true;
                }
            }
            return ret;
	    } catch (Throwable e) {
	        Common.printStackTrace(e);
	    }
        return ret;
	}
	    
    /**
     * Hides Next so step 4 cannot be skipped; the wizard leaves this step only through mHandler
     * messages. The image background is cast to AnimationDrawable, and an exception there is
     * logged and also skips connectDevice.
     */
    private void showConnecting() {
        try {
            Common.log("");
            
            nextBtn.setVisibility(View.INVISIBLE);
            
            //Loading Animation Starting
            ImageView img = (ImageView) findViewById(R.id.adddevice_loading_progress_animator);
            mAniProgress = (AnimationDrawable) img.getBackground();
            mAniProgress.start();
     
            connectDevice();
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
    
    /**
     * Stops the step 4 animation when the wizard returns to step 3. It also shows the chosen AP
     * name and wires the keep-password checkbox.
     */
    private void showSsidPwd() {
        try {
            Common.log("");

            if (mAniProgress != null) {
                mAniProgress.stop();
            }
            
            TextView apName = (TextView) findViewById(R.id.adddevice_2_select);
            apName.setText(selectedApName);
            
            showSetSsidOldPwd();
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
    
    
    /**
     * Each entry to step 3 sets a new listener that replaces the previous one. Checking the box
     * disables the field and fills it with fixed text, and nextStep then ignores the field and
     * uses Common.productPassword. Unchecking empties the field for typing. The listener reacts
     * only to clicks, so on first show the field's state comes from the layout.
     */
    private void showSetSsidOldPwd() {
        try {
            pwdOldCheck = (CheckBox) findViewById(R.id.adddevice_ssid_pwd_ck_);
            oldSsidPwd = (EditText) findViewById(R.id.ssid_old_pwd);
                
            pwdOldCheck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
    
                    if (pwdOldCheck.isChecked() == false) {
                        oldSsidPwd.setEnabled(true);
                        oldSsidPwd.setFocusable(true);
                        oldSsidPwd.setFocusableInTouchMode(true);
                        oldSsidPwd.setText("");
                    }
                    else {
                        oldSsidPwd.setEnabled(false);
                        oldSsidPwd.setFocusable(false);
						oldSsidPwd.setText("1234567890");
                    }
                }    
            });
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Same checkbox pattern for step 5, except that the field text is kept when toggling.
     * cgiChangeSsidPwd reads the field again on its worker.
     */
    private void showSetSsidNewPwd() {
        try {
            pwdSetCheck = (CheckBox) findViewById(R.id.adddevice_ssid_pwd_ck);
            newSsidPwd = (EditText) findViewById(R.id.ssid_new_pwd);
                
            pwdSetCheck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
    
                    if (pwdSetCheck.isChecked() == false) {
                        newSsidPwd.setEnabled(true);
                        newSsidPwd.setFocusable(true);
                        newSsidPwd.setFocusableInTouchMode(true);
                    }
                    else {
                        newSsidPwd.setEnabled(false);
                        newSsidPwd.setFocusable(false);
                    }
                }    
            });
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
	        
    private void savePreference() {
        try {
            // Called on entering step 6. It stores the AP name with wifiSSidPwd in Common.prefInfo
            // and sets RESULT_OK, so the calling activity receives OK rather than the default
            // cancelled result.
            Common.log_i("selectedApName=" + selectedApName);
            
            //Save & Return Value
            Common.prefInfo.put(-1, selectedApName, wifiSSidPwd);
            setResult(RESULT_OK);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /********************************************************************************
     * COMPONENT VALUES/CONTROL SUPER .................................................
     * 
     ********************************************************************************/

    //Wireless AP Scanning
    private void apScanning() 
    {
        // Shows the progress dialog, queues a 10 s SCANTIMEOUT and registers this activity in
        // Main.mAddDevice; stopThread clears it again on a scan result or timeout. The worker
        // turns Wi-Fi on if it is off, or starts a scan if it is already on. The list is filled
        // only when a SCANRESULT message reaches mHandler.
        String msg = getResources().getString(R.string.adddevice_scanning_device);        
        showProgressbar(msg);

        //Timeout处理
        mHandler.sendEmptyMessageDelayed(Common.WIFI.SCANTIMEOUT, 10000L);
        
        //START WIFI SCANNING
        Main.mAddDevice = this;
        apScanThread = new Thread(new Runnable() 
        {
            public void run() 
            {
                try 
                {
                    
                    if (!Manager.mNetworkManager.isWifiEnabled()) 
                    {
                        Manager.mNetworkManager.setWifiEnabled(true);                       
                        
                    } 
                    else 
                    {
                        Manager.mNetworkManager.startScan(false);
                    }
                    Thread.sleep(10L);
                    
                } 
                catch (InterruptedException e) {
                    Common.log("[getApList].. thread interrupt ");
                } 
                catch (Throwable e) {
                    Common.printStackTrace(e);
                 
                } 
            }
        });
        
        // Daemon, so this worker does not keep the JVM alive on its own.
        apScanThread.setDaemon(true);
        apScanThread.start();
    }
    
    //Wireless AP Connecting
    private void connectDevice() 
    {
        // A live link to the same AP is dropped first, so the connect starts from a disconnected
        // state. mHandler is handed to Main.wifi.connectDevice; its CONNECT, AUTHENTICATION and
        // TIMEOUT cases are where the wizard reacts. The Yes button of the network timeout dialog
        // also calls this method to retry.
        try {
            if (Manager.mNetworkManager.isConnected(selectedApName) == true) {
                Manager.mNetworkManager.mWifiManager.disconnect();
            }
            
            Main.mAddDevice = this;
            Main.wifi.connectDevice(this, mHandler, null, selectedApName, wifiSSidPwd);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    //CGI 연동 SUPER
    private void cgiInitLogin() 
    {    
        // Called from the CONNECT case once the AP is joined. It shows the login progress, queues
        // a 10 s loginTimeout and logs in on a worker with the product login id and password. Each
        // result code becomes one WHAT message for mHandler.
        String msg = getResources().getString(R.string.adddevice_login_device_message);
        showProgressbar(msg);

        //Timeout처리
        mHandler.sendEmptyMessageDelayed(WHAT.loginTimeout, 10000L);

        initLoginThread = new Thread(new Runnable() 
        {
            public void run() 
            {
                try 
                {
                    // Waits 1 s after joining before sending the login request.
                    Thread.sleep(1000);
                    
                    int res = Main.manager.mCommClient.mCgi.cgi08_login(Common.ipAddr, Common.productLoginId, Common.productLoginPwd);
                    Thread.sleep(10L);
                   
                    // Result mapping: 0 is success and 2 is already logged in. -1 fails with the
                    // fixed step 4 message, and any other code fails with the CGI layer's own
                    // error text.
                    if (res == 0) 
                    {
                        Common.log("$$$$$ CgiResult.Success res =" + res);
                        mHandler.sendEmptyMessage(WHAT.initloginSuccess);
                    } 
                    else if (res == 2) 
                    {
                        mHandler.sendEmptyMessage(WHAT.initloginAlready);
                    } 
                    else if (res == -1) 
                    {
                        Common.log("$$$$$ CgiResult.-1 res =" + res);
                        String err = getResources().getString(R.string.adddevice_step4_failed);
                        Message msg = mHandler.obtainMessage(WHAT.initloginFail, err);
                        mHandler.sendMessage(msg);
                    } 
                    else 
                    {
                        Common.log("$$$$$ CgiResult.err res =" + res);
                        String err = Main.manager.mCommClient.mCgi.getErrorString();
                        Message msg = mHandler.obtainMessage(WHAT.initloginFail, err);
                        mHandler.sendMessage(msg);
                    }

                } 
                catch (InterruptedException e) {
                    // An interrupt that lands during a sleep ends the worker without posting any
                    // message.
                    Common.log("[cgiLogin].. thread interrupt ");
                } 
                catch (Throwable e) {
                    Common.printStackTrace(e);
                } 
            }
        });
        initLoginThread.setDaemon(true);
        initLoginThread.start();
    }
    
    //비밀번호 변경중
    private void cgiChangeSsidPwd() 
    {   
        // Reached from nextStep at step 5 once checkPwd accepts the new password. It shows
        // progress, queues a 10 s ssidPwdTimeout and then sends the password on a worker.
        String msg = getResources().getString(R.string.wizard_ssid_pwd_change);
        showProgressbar(msg);
        
        //Timeout처리
        mHandler.sendEmptyMessageDelayed(WHAT.ssidPwdTimeout, 10000L);

        ssidPwdThread = new Thread(new Runnable() 
        {
            public void run() 
            {
                try 
                {
                    // The field is read on the worker thread, after nextStep has already checked
                    // the same field.
                    EditText pwdEditText = (EditText) findViewById(R.id.ssid_new_pwd);
                    String pwd  = pwdEditText.getText().toString();
                        
                    int res = Main.manager.mCommClient.mCgi.cgi01_ssid_pwd_change(Common.ipAddr, pwd);
                    Thread.sleep(10L);

                    if (res == 0)
                    {
                        // Stored before the success message is posted, so that savePreference at
                        // step 6 saves the new password.
                        wifiSSidPwd = pwd;
                    
                        // After the device accepts the change, it is told to restart its AP. The
                        // success message is posted before the phone forgets the AP's
                        // configuration and turns Wi-Fi off, so the UI reaches step 6 while that
                        // cleanup still runs on the worker.
                        Main.manager.mCommClient.mCgi.restartAP(Common.ipAddr);
                        
                        mHandler.sendEmptyMessage(WHAT.ssidChangePwdSuccess);
                        isLogin = false;
                        
                        //restart되었기 때문에 AP 자체를 여기서 삭제해둔다~~!!
                        Manager.mNetworkManager.removeWifiConfiguration(selectedApName);
        
                        Manager.mNetworkManager.setWifiEnabled(false);

                    }
                    else 
                    {
                        String err = Main.manager.mCommClient.mCgi.getErrorString();
                        Message msg = mHandler.obtainMessage(WHAT.ssidChangePwdFail, err);
                        mHandler.sendMessage(msg);
                    }
                    
                } 
                catch (InterruptedException e) {
                    Common.log("[cgiChangeLogin].. thread interrupt ");
                } 
                catch (Throwable e) {
                    Common.printStackTrace(e);
                 
                } 
            }
        });
        ssidPwdThread.setDaemon(true);
        ssidPwdThread.start();
    }    

    /**
     * Creates an indeterminate, non-cancelable dialog only when none exists. While one is up, a
     * second call keeps the first message; for example, a rescan during a leftover dialog does not
     * change its text.
     */
    private void showProgressbar(String msg) {
        try {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(AddDevice.this, null, msg, true, false);
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
    
    /**
     * Cleanup chosen by message code. Login codes interrupt the login workers and set isLogin,
     * password codes interrupt the password worker, and scan codes interrupt the scan worker and
     * clear Main.mAddDevice. For every code, including ones with no case here, the progress dialog
     * is then dismissed.
     */
    private void stopThread(int what) 
    {
        Common.log_w("" + what);
        
        try {

            switch(what) {
                case WHAT.initloginSuccess:
                case WHAT.initloginFail:
                case WHAT.initloginAlready:
                case WHAT.loginSuccess:
                case WHAT.loginFail:
                case WHAT.loginTimeout:
                    mHandler.removeMessages(WHAT.loginTimeout);
                    
                    // A worker that has already ended fails isAlive, so it is not interrupted and
                    // its field keeps the old reference.
                    if (initLoginThread != null && initLoginThread.isAlive()) 
                    {
                        initLoginThread.interrupt();
                        initLoginThread = null;
                    }
                    
                    if (loginThread != null && loginThread.isAlive()) 
                    {
                        loginThread.interrupt();
                        loginThread = null;
                    }
            
                    // Only the two success codes leave isLogin true; initloginAlready, the
                    // failures and the timeout all set it false.
                    if (what == WHAT.initloginSuccess || what == WHAT.loginSuccess) {
                        isLogin = true;
                    } else {
                        isLogin = false;
                    }
            
                    Common.log_e("isLogin=" + isLogin);
                    break;
                    
                case WHAT.ssidChangePwdSuccess:
                case WHAT.ssidChangePwdFail:
                case WHAT.ssidPwdTimeout:
                    if (ssidPwdThread != null && ssidPwdThread.isAlive()) 
                    {
                        ssidPwdThread.interrupt();
                        ssidPwdThread = null;
                    }
                    break;
                    
                case Common.WIFI.SCANRESULT: 
                case Common.WIFI.SCANTIMEOUT:
                    Main.mAddDevice = null;
                    if (apScanThread != null && apScanThread.isAlive()) 
                    {
                        apScanThread.interrupt();
                        apScanThread = null;
                    }
                    
                    break;
                default:
                    break;
            }
            

            // Runs for each code, so every result or timeout closes the shared dialog and lets the
            // next showProgressbar create a fresh one.
            if( progressDialog != null && progressDialog.isShowing() ) 
            {   
                progressDialog.dismiss();
                progressDialog = null;
            }            

            // on network timeout, login timeout or failed login, drop the connection to the AP
            if (what == Common.WIFI.TIMEOUT || what == WHAT.loginTimeout || what == WHAT.initloginFail) 
            {
                if (Manager.mNetworkManager.isConnected(selectedApName) == true) {
                    Manager.mNetworkManager.mWifiManager.disconnect();
                }
            }
            
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        
    }
    
    //show ScanList
    private void showScanResults(Message msg) 
    {
        // Rebuilds the AP list from a scan. Only SSIDs starting with "ITB-" are kept, each
        // labelled with the registered text when its SSID equals a saved name. The first row is
        // checked, becomes selectedApName and shows Next. With no matching AP, the selection is
        // cleared, a toast is shown and Next is hidden, so step 3 cannot be reached.
        try {
            Common.log("");
            
            // Cleared first, so an empty or null result leaves an empty list and takes the
            // no-device branch below. The list view is told, as it may show an earlier scan.
            apList.clear();
            apAdapter.notifyDataSetChanged();
            List<ScanResult> results = (List<ScanResult>) msg.obj;
    
            if (results != null && results.size() > 0) 
            {
                int count = Common.prefInfo.getCount();
                
                for (ScanResult result : results) 
                {
                    if (result != null) 
                    {
                        if (result.SSID.startsWith("ITB-")) 
                        {
                            ApItem item = new ApItem();
                            item.ssid = result.SSID;
                            
                            // For n kept results and m saved entries this makes n·m comparisons. A
                            // match only sets the label; the row is listed either way.
                            for(int i=0; i<count; i++) 
                            {
                                String ssid = Common.prefInfo.getName(i);
                                if (result.SSID.equals(ssid)) {
                                    item.registered = getResources().getString(R.string.registered);
                                }
                            }
                            apList.add(item);
                        }
                    }
                }
    
                apListView.setAdapter(apAdapter);
                apListView.setOnItemClickListener(clickedListener);
    
                // Preselects row 0 so the checked row matches the selectedApName set below.
                apListView.setItemChecked(0, true);
            }
    
            // isEmpty reads apList through the adapter, so a scan with results but no "ITB-" SSID
            // also counts as finding no device.
            if (!apAdapter.isEmpty()) 
            {
                selectedApName = apAdapter.getItem(0).ssid;
               
                Common.log("[ADD DEVICE] selected Ap name : " + selectedApName);
                
                nextBtn.setVisibility(View.VISIBLE);
                
            } else {
                selectedApName = null;
                Common.toast(getResources().getString(R.string.adddevice_step2_no_deivce));
                nextBtn.setVisibility(View.INVISIBLE);
            }

        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        
    }


    /********************************************************************************
     * SUBCLASS SUPER .................................................................
     * 
     ********************************************************************************/
    //AdapterView onItemClickListener
    AdapterView.OnItemClickListener clickedListener = new AdapterView.OnItemClickListener() 
    {
        // Updates the selection when a row is tapped; in single-choice mode the list view itself
        // moves the checked mark.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
            if (!apAdapter.isEmpty()) 
            {
                selectedApName = apAdapter.getItem(position).ssid;

                Common.log("[ADD DEVICE] selected Ap name : " + selectedApName);
            }
        }
    };
    
    //Alert
    private void showAlertDialog(int id, String err) 
    {

        // Builds one alert by id: 1 for an already registered AP, 2 for the password rule, 3 for
        // the login limit, 4 for the given err text, and 1002 for the connect timeout with Yes and
        // No. Every button and the Back key clear isShowingDialog before dismissing.
        switch (id) 
        {
            case 1: //device already registered
                {
                    new AlertDialog.Builder(AddDevice.this)
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.alert)
                        .setMessage(R.string.wizard_already_deivce)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() 
                        {
                            public void onClick(DialogInterface dlg, int sumthin) 
                            {
                                isShowingDialog = false;
                                dlg.dismiss();
                            }
                        })
                       .setOnKeyListener(new DialogInterface.OnKeyListener() 
                       {
                           public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) 
                           {
                               // Only the key-down of Back closes the dialog, and returning true
                               // consumes it; other keys return false and get the default
                               // handling.
                               if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
                               {
                                   isShowingDialog = false;
                                   dlg.dismiss();
                                   return true;
                               }
                               return false;
                           }
                       }).show();                               
                    }
                    break;

            case 2: //ssid password limit
                {
                    new AlertDialog.Builder(AddDevice.this)
                          .setIcon(R.drawable.icon)
                          .setTitle(R.string.alert)
                          .setMessage(R.string.edittext_ssid_pwd_limit)
                          .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() 
                          {
                              public void onClick(DialogInterface dlg, int sumthin) 
                              {
                                  isShowingDialog = false;
                                  dlg.dismiss();
                              }
                          })
                          .setOnKeyListener(new DialogInterface.OnKeyListener() 
                          {
                              public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) 
                              {
                                  if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
                                  {
                                      isShowingDialog = false;
                                      dlg.dismiss();
                                      return true;
                                  }
                                  return false;
                              }
                          }).show();                               
                      }
                      break;

            case 3: //login limit
                {
                      new AlertDialog.Builder(AddDevice.this)
                           .setIcon(R.drawable.icon)
                           .setTitle(R.string.alert)
                           .setMessage(R.string.edittext_login_limit)
                           .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() 
                           {
                               public void onClick(DialogInterface dlg, int sumthin) 
                               {
                                   isShowingDialog = false;
                                   dlg.dismiss();
                               }
                           })
                           .setOnKeyListener(new DialogInterface.OnKeyListener() 
                           {
                               public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) 
                               {
                                   if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
                                   {
                                       isShowingDialog = false;
                                       dlg.dismiss();
                                       return true;
                                   }
                                   return false;
                               }
                           }).show();
                }
                break;
                
            case 4: //common error message
                {
                    new AlertDialog.Builder(AddDevice.this)
                         .setIcon(R.drawable.icon)
                         .setTitle(R.string.alert)
                         .setMessage(err)
                         .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() 
                         {
                             public void onClick(DialogInterface dlg, int sumthin) 
                             {
                                 isShowingDialog = false;
                                 dlg.dismiss();
                             }
                         })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() 
                        {
                            public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) 
                            {
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
                                {
                                    isShowingDialog = false;
                                    dlg.dismiss();
                                    return true;
                                }
                                return false;
                            }
                        }).show();                               
                } 
                break;
                    
            case 1002: //network timeout
                {
                    new AlertDialog.Builder(AddDevice.this)
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.alert)
                        .setMessage(R.string.adddevice_step4_connecting_timeout)
                        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() 
                        {
                            public void onClick(DialogInterface dlg, int sumthin) 
                            {
                                isShowingDialog = false;
                                // Yes retries the connect at the current step with the same SSID
                                // and password, so the connect timeout can fire again.
                                connectDevice();
                                dlg.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() 
                        {
                            public void onClick(DialogInterface dlg, int sumthin) 
                            {
                                isShowingDialog = false;
                                // No returns to step 3, where a different password can be entered.
                                currentStep = step3_input_ssid_pwd;
                                setStepView();
                                dlg.dismiss();
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() 
                        {
                            public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) 
                            {
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
                                {
                                    isShowingDialog = false;
                                    dlg.dismiss();
                                    return true;
                                }
                                return false;
                            }
                        }).show();                               
                }
                break;
        }
    }
    

	//ApItem
	private class ApItem 
	{
		/**
		 * Row data. ssid is always replaced before an item is listed, and registered stays empty
		 * unless the SSID matches a saved entry.
		 */
		private String ssid  		= "SSID";
	    private String registered 	= "";
	}
	        
	//ApListAdapter
	class ApListAdapter extends BaseAdapter 
	{
		/**
		 * Reads the list it was given directly, so changes to apList appear after
		 * notifyDataSetChanged or a new setAdapter.
		 */
		Context mContext                  =  null;
		LayoutInflater Inflater           =  null;
		ArrayList<ApItem> mListData       =  null;
		private final int layout;
	    
	    public ApListAdapter(Context context, int resId, ArrayList<ApItem> apData) 
	    {
	    	mContext = context;
	        Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        mListData = apData;
	        layout = resId;
	    }
	    
	        
	    public int getCount() 
	    {
	        return mListData.size();
	    }
	        
	    public ApItem getItem(int position) 
	    {
	        return mListData.get(position);
	    }
	    
	    public long getItemId(int position) 
	    {
	        // Positions serve as ids, so an id changes when the list is rebuilt.
	        return position;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	// Recycled rows are reused, and both text fields are set on every call, so no text
	    	// from an earlier row remains.
	    	if (convertView  == null) 
	    	{				
	    		convertView  = Inflater.inflate(layout, parent, false);
	    	}
	
	    	TextView ssid = (TextView) convertView.findViewById(R.id.adddevice_ssid);
	    	ssid.setText(mListData.get(position).ssid);
	
	    	TextView registered = (TextView) convertView.findViewById(R.id.adddevice_registered);
	    	registered.setText(mListData.get(position).registered);
	
	    	return convertView;
	    }
	}
}
