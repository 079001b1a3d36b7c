package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.common.SetupFile;
import com.meldeno.blackbox.core.Manager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Blackbox extends Activity  {

	public static String selectedSsid = null;

    private Preview preview = null;
    private Preview preview2 = null;
    private Preview preview3 = null;
    private Preview preview4 = null;

    private boolean isMirroring = false;

    private int selected = 0;
    private int old_selected = 0;
    private String selectedPwd = null;

    private ImageView mImageView = null;
    private ImageView mImageView2 = null;
    private ImageView mImageView3 = null;
    private ImageView mImageView4 = null;

    private ArrayList<String> deviceList = null;
    private ArrayAdapter<String> deviceAdapter = null;
    private SetupFile.DATA mData = null;
    private SetupFile.DATA mData1 = null;
    private SetupFile.DATA mData2 = null;
    private SetupFile.DATA mData3 = null;
    private SetupFile.DATA mData4 = null;
    private boolean initSpinner = false;

    // connection mode: 100000 device wifi, 100001/100002/100003 hotspot with 1/2/4 channels
    private int cMode = -1;

    private Button mBtnSetups = null;

    private String aaa = null;

    private boolean fullScreen =  false;

    private boolean beforeFullScreen =  false;

    private String err = null;

    private boolean getInfo = false;
    private boolean getInfo2 = false;
    private boolean getInfo3 = false;
    private boolean getInfo4 = false;
    
    private final int IMAGE_VIEW_01 = 0;
    private final int IMAGE_VIEW_02 = 1;
    private final int IMAGE_VIEW_03 = 2;
    private final int IMAGE_VIEW_04 = 4;
    
    private SelectedImage selected_image_view= new SelectedImage(); 
    
    private boolean eachClientReconnecting = false;
    private boolean eachClientReconnecting2 = false;
    private boolean eachClientReconnecting3 = false;
    private boolean eachClientReconnecting4 = false;

    private boolean preview_sucess_1 = false;
    private boolean preview_sucess_2 = false;
    private boolean preview_sucess_3 = false;
    private boolean preview_sucess_4 = false;
    private int preview_sucess_count = 0;
    private boolean isDeviceSetting = false;
    
    private boolean isModeChangeClient = false;
    private boolean isModeChangeHotspot = false;

    private Thread connectModeChange = null;

    private boolean isModeChanging = false;

    private SharedPreferences sharedPreferences = null;

    private LocationManager mLocMan = null;
    private String mProvider = null;
    private String mUrl = null;
    public boolean is_mms = false;
    private boolean return_gps_setting = false;

    /**
     * Errors from a location update are logged and swallowed so they do not propagate out of the
     * callback.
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

    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.file_list:
                    showFilelist();                    
                    break;
                    
                case R.id.preview_capture:
                	// Device Wi-Fi and single-channel hotspot use one preview. With 2 or 4
                	// channels, the action goes to the preview of the selected image view, and
                	// nothing happens if the selection matches none of the four constants.
                	if (cMode == 100000
                			|| cMode == 100001) {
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
                    
                case R.id.full_screen:
                	if (cMode == 100000
                			|| cMode == 100001) {
                		fullScreen(true);
                	} else {
                    	beforeFullScreen(true);                		
                	}
                    break;

                case R.id.preview_fullscreen_back2:
                    fullScreenMulti(false);
                    break;
                    
                case R.id.preview_full_screen2_btn:
                    fullScreenMulti(true);
                    break;

                case R.id.preview_fullscreen_back:
                	if (cMode == 100000
                			|| cMode == 100001) {
                		fullScreen(false);
                	} else {
                        beforeFullScreen(false);                  		
                	}
                    break; 
                    
        	case R.id.mirroring:
        	case R.id.preview_fullscreen_mirroring:
        		if (cMode == 100000
                			|| cMode == 100001) {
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
                    
                // Reconnect picks the connect routine for the current mode; any other cMode, such
                // as -1, does nothing.
                case R.id.device_reconnect_button:
                	if(cMode == 100000) {
                		connect(true);
                	} else if (cMode == 100001) {
                		connectClient(true);
                	} else if (cMode == 100002) {
                		connectClient2(true);
                	} else if (cMode == 100003) {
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

    @Override
    protected void onPause() {
        super.onPause();
        try {
        	Common.log_v("");
            // Main.mBlackbox is cleared only when the network manager exists, the same condition
            // under which onResume sets it.
            if(Manager.mNetworkManager != null) {
            	Main.mBlackbox = null;
            }
            if(mHandler != null) {
                // Pending 1002 messages are dropped so none is handled after the activity has
                // paused.
                mHandler.removeMessages(1002);
            }
            reset(true);
            stopPreview(0);
            
            // The spinner selection is saved only in device Wi-Fi mode, the only mode that fills
            // the spinner.
            if (cMode == 100000) {
                savePreference();
            }
            
            // Preview success state is cleared so the next resume counts channels from zero.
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
        // Mirroring state does not survive the activity being stopped.
        isMirroring = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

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

    @Override
    public void onResume() {
        super.onResume();

        try {
        	Common.log_v("");

        	Main main = (Main) getParent();
            cMode = main.getConnectMode();

            // The device Wi-Fi mode inflates its layout once in onCreate. The hotspot modes
            // rebuild it on every resume, because the layout depends on the current 1, 2 or 4
            // channel count.
            if (cMode != 100000) {
                setupUI();
                // client 모드에서 단일 채널일 때는 선택 이미지 초기화를 하지 않음
                if (cMode != 100001)
                	setResetSelectedImageView();
            } 

            setEntrySetupButtonListener();
            settingChoiceClient(false);
            resetScreen();
                         

            if (Manager.mNetworkManager != null) {
                Main.mBlackbox = this;
            }

            if(cMode == 100000) {
            	if(isExistDevice()) {
                    String msg = getResources().getString(R.string.device_reconnect_msg);
                    startProgress(msg);
                    setSpinner();
                    // Because of short-circuit evaluation, connect(false) runs only when the
                    // stored selection equals the spinner selection; after a change, the spinner
                    // listener is left to connect.
                    if(old_selected != selected || connect(false) == false) {
                    }
            	} else {
                    // No saved device (ssid_count is 0) means there is nothing to reconnect to, so
                    // dialog 301 is shown instead.
                    showAlertDialog(301);
            	}
            } else {
            	if(isOnHotspot()) {
            		if (cMode == 100001) {

                        if (isConnectClient()) {
                        	setSpinnerAP();
                    		connectClient(false);
                        } else {
                            showAlertDialog(503);
                        }

            		} else if (cMode == 100002) {
            			
            			// With 2 channels, one connected client is enough to start; with 4
            			// channels, any one of the four. Otherwise dialog 503 is shown.
            			if (isConnectClient1() || isConnectClient2()) {
                        	setSpinnerAP();
                        	connectClient2(false);
                        } else {
                    		showAlertDialog(503);
                        }
            			            			
            		} else if (cMode == 100003) {

            			if (isConnectClient1() || isConnectClient2() || isConnectClient3() || isConnectClient4()) {
                        	setSpinnerAP();
                        	connectClient3(false);
                        } else {
                    		showAlertDialog(503);
                        }
            		}
            	} else {
            		// The hotspot modes need the hotspot on; otherwise dialog 502 is shown and no
            		// connection is tried.
            		showAlertDialog(502);
            	}
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    private void setupUI() {
        try {
        	if(cMode == 100001) {
        		setContentView(R.layout.blackbox);        
        	} else if(cMode == 100002) {
        		setContentView(R.layout.blackbox_2ch);        		
        	} else if(cMode == 100003) {
        		setContentView(R.layout.blackbox_4ch);        		
        	}
        	
            mImageView = (ImageView)findViewById(R.id.ImageView01);
            // Extra image views are looked up only for 2 and 4 channels; in other modes they keep
            // whatever they held before, null at first.
            if(cMode == 100002) {
            	mImageView2 = (ImageView)findViewById(R.id.ImageView02);            	
            } else if(cMode == 100003) {
            	mImageView2 = (ImageView)findViewById(R.id.ImageView02);         	
            	mImageView3 = (ImageView)findViewById(R.id.ImageView03);            	
            	mImageView4 = (ImageView)findViewById(R.id.ImageView04);            	
            }

            // For the "ko" system language, the full screen button text is set to 11 dip.
            if (Manager.mSystemManager.getSystemLanguage().equals("ko")) {
                Button btn = (Button)findViewById(R.id.full_screen);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            }
            prepareAPVersion();
            setImageViewClickListener();
            
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Main main = (Main) getParent();
            cMode = main.getConnectMode();

            // Only device Wi-Fi mode sets its layout and spinner here; the other modes do this in
            // setupUI from onResume.
            if(cMode == 100000) {
	        	setContentView(R.layout.blackbox);
	            mImageView = (ImageView)findViewById(R.id.ImageView01);
	            prepare();
	
	            if (Manager.mSystemManager.getSystemLanguage().equals("ko")) {
	                Button btn = (Button)findViewById(R.id.full_screen);
	                btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
	            }
            }
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Blackbox.this);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The settings data of each channel is taken once here and kept for the life of the
            // activity.
            mData = Manager.mSettings.mData;
            mData1 = Manager.mSettings1.mData;
            mData2 = Manager.mSettings2.mData;
            mData3 = Manager.mSettings3.mData;
            mData4 = Manager.mSettings4.mData;
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    @Override
    public void onBackPressed() {
    	try {
    		// Back is handled by the parent Main activity; this activity expects to run as its
    		// child.
    		Main parent = (Main) getParent();
    		parent.back();
    	} catch (Throwable e) {
    		Common.printStackTrace(e);
    	}
    }

    private void prepare() {
        try {
            Spinner mSpinner = (Spinner)findViewById(R.id.device_spinner);

            // The adapter is built once on deviceList, so later changes to the list show up
            // through notifyDataSetChanged rather than a new adapter.
            if (deviceList == null) {
            	deviceList = new ArrayList<String>();

                if(deviceAdapter == null) {
                	deviceAdapter = new ArrayAdapter<String>(Blackbox.this, android.R.layout.simple_spinner_item, deviceList);
                	deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                }
            }
            mSpinner.setAdapter(deviceAdapter);
            // old_selected is the saved selection at setup time; onResume compares it with the
            // current selection.
            old_selected = Common.prefInfo.getSelected();
            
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

    private void setSpinner() {
        try {
        	Common.log_v("");
            setButton(false);
            // Requires prepare to have run first, since deviceList is created there. The list is
            // rebuilt from preferences: with a count of 3, names 0 to 2 are added in order.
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
            // Setting the selection can trigger onItemSelected, which connects only after the
            // first selection has been taken.
            mSpinner.setSelection(selected);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Returns true only when the "ssid" preferences hold a nonzero ssid_count; a read error counts
     * as no device.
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

    private void connectWifi() {
        try {
            // Registers this instance as Main.mBlackbox before the Wi-Fi connection starts.
            Main.mBlackbox = this;
            String msg = getResources().getString(R.string.my_wifi_start);
            Main.wifi.connectWifi(Blackbox.this, mHandler, msg);
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
    }
    
    private void connectDevice() {
        try {
        	// The model is reset to -1 before every attempt, so a value from the previously
        	// connected device is not carried over.
        	Manager.BlackBox_Model = -1;
            selectedSsid = Common.prefInfo.getName(selected);
            selectedPwd = Common.prefInfo.getPwd(selected);
            Common.log(selectedSsid);

            if (aaa != null) {
                if (aaa.equals(selectedSsid) == false) {
                    Common.log_i(aaa + " -----> " + selectedSsid);
                    if (Manager.mNetworkManager.isWifiEnabled() && Manager.mNetworkManager.isConnected(aaa)) {
                    	stopPreview(1000);
                        reset(true);
                    	if(preview != null)
                    		preview.logoutDevice(Common.ipAddr);
                        // A different device was chosen while still joined to the previous one
                        // (aaa). Preview is stopped, the old device logged out, its saved network
                        // removed and Wi-Fi switched off, with a 300 ms pause before going on.
                        Manager.mNetworkManager.removeWifiConfiguration(aaa);
                        Manager.mNetworkManager.setWifiEnabled(false);
                        Thread.sleep(300);
                    } 
                }
                // aaa is cleared whether or not the network was switched, so the check above runs
                // at most once per stored value.
                aaa = null;
            }

            // With Wi-Fi off, the device is reached through connectWifi; otherwise it joins the
            // selected SSID directly, or goes straight to preview when already joined to it.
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

    private void showSetup() {
        try {
        	if(mData != null) {
                // Reports the firmware version of the connected SSID before the settings summary
                // is built.
                Main.mMain.showAlarmFwup(selectedSsid, mData.fwver);
                
        		String[] array = getResources().getStringArray(R.array.resolution_short);
        		// resolution and fps are used as indexes into the short label arrays. An index out
        		// of range throws, the exception is caught, and the summary is not updated. A
        		// delete method other than 0 or 1 leaves file_delete null.
        		String resolution = array[mData.resolution];
        		array = getResources().getStringArray(R.array.fps_short);
        		String fps = array[mData.fps];
        		
        		String parking_mode = null;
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
     * Builds the same summary from one channel's settings, without the firmware version check.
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

    private void showInfo() {
        try {
            Common.log("showInfo #####################");
            TextView text = (TextView)findViewById(R.id.current_status);
            if (text != null) {
            	String str = "";

                // errorCode: 0 success, -1 still connecting
                if (Main.manager.mCommClient.info.errorCode != 0) {
                    if (Main.manager.mCommClient.info.errorCode == -1) {
                        str = getResources().getString(R.string.connecting);
                    } else {
                        str = Main.manager.mCommClient.info.errorString;
                    }
                    Common.log_e(str);
                } else {
                	// When stopped, the stopped text alone is shown and the parking, mute and
                	// recording parts are skipped.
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
                        // With neither flag set, the normal status text is used, so the line is
                        // never empty before the recording part.
                        if (str.compareToIgnoreCase("") == 0) {
                            str += getResources().getString(R.string.current_status_normal);
                        }
                        if (Main.manager.mCommClient.info.recording != null) {
                        	str += " : " + Main.manager.mCommClient.info.recording;
                        }
                    }
                    
                    str += "\n";
                    	
                    // With counts 12, 8, 3 and 1, the line reads "<all>:12, <n>:8, <e>:3, <p>:1"
                    // followed directly by the count label.
                    str += getResources().getString(R.string.all_long) + ":" + Main.manager.mCommClient.info.total_file + ", ";                                        
                    str += getResources().getString(R.string.n_file_rate) + ":" + Main.manager.mCommClient.info.normal_file + ", ";
                    str += getResources().getString(R.string.e_file_rate) + ":" + Main.manager.mCommClient.info.event_file + ", ";
                    str += getResources().getString(R.string.p_file_rate) + ":" + Main.manager.mCommClient.info.parking_file;
                    
                    str = str + getResources().getString(R.string.count) + "\n";

                    // The date line appears only when the device date is known. Debug mode shows
                    // seconds and adds the phone date; otherwise minutes only.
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
}
