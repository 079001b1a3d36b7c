/*
 * Runs the home screen as a child activity of Main, in one of two layouts chosen from Main's
 * connect mode. In client mode it shows a spinner of saved camera networks, read by index from
 * Common.prefInfo, with add, modify and delete actions that go through other activities and
 * rewrite the "ssid" preferences. In the AP modes it drives the phone's hotspot through Main.wifi,
 * lists connected clients by IP, and lets the user tick clients in a dialog whose rows are backed
 * by arItem_client_list. Hotspot operations report back through mHandler, which refreshes the list
 * with prepareAPVersion2 and stops the progress indicator. Before preview,
 * setMatchingSelectedToPreview copies the ticked IPs into the Common.ipAddr slots and switches
 * Main's connect mode to match the tick count.
 */
package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.Manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Most methods wrap their body in try/catch(Throwable) and only print the stack trace, so a
 * missing view or null list ends that step quietly instead of closing the activity.
 */
public class Home extends Activity {

	/**
	 * Spinner labels for client mode, kept index-aligned with listDeviceInfo so that one position
	 * names the same saved network in both lists.
	 */
	private ArrayList<String> deviceList;
	private ArrayAdapter<String> deviceAdapter;
	/**
	 * Index of the chosen saved network in client mode. setSpinner loads it from Common.prefInfo,
	 * savePreference stores it, and it is the row used by delete, by the SetDevice extra and by
	 * the SetDevice result.
	 */
	private int selected;
	/**
	 * Name and key of each saved network, in the same order as the prefs slots, so deleteDevice
	 * can rewrite the slots from it.
	 */
	private List<DeviceInfo> listDeviceInfo;
	
	private boolean isApMode = false;
	
	/**
	 * Connect mode read from Main in onCreate, -1 until then. It selects the layout and the
	 * prepare path, and setApModeCH changes it after clients are ticked.
	 */
	private int cMode = -1;
	
	/**
	 * Makes dialog 3 appear once per activity instance in the AP preparation methods, however
	 * often they rerun.
	 */
	private boolean isshownAPmodeAlaramMessage = false;
	
	/**
	 * Guards prepare so the client-mode list is built once. prepare(true) clears it to force a
	 * rebuild.
	 */
	private boolean 		prepared = false;
	
	/**
	 * When true, the next spinner selection callback is treated as caused by code and does not
	 * open the auto-preview prompt.
	 */
	private boolean 		setSpinner = true;
	
	/**
	 * True while the client id edit dialog is open. It is set when that dialog is shown and
	 * cleared by either of its buttons.
	 */
	private boolean 		isValidSelectLoginClientDialog = false;
	
	/**
	 * Guards prepareAPVersion the same way prepared guards prepare. It is also cleared when the
	 * hotspot state differs from what was last shown.
	 */
	private boolean         prepared2 = false;
	/**
	 * One IP list per channel spinner in the multi-spinner AP layout. deviceListAP also feeds the
	 * client tick list in prepareAPVersion2.
	 */
	private ArrayList<String> deviceListAP;
	private ArrayList<String> deviceListAP2;
	private ArrayList<String> deviceListAP3;
	private ArrayList<String> deviceListAP4;
	
	private ArrayAdapter<String> deviceAdapterAP;
	private ArrayAdapter<String> deviceAdapterAP2;
	private ArrayAdapter<String> deviceAdapterAP3;
	private ArrayAdapter<String> deviceAdapterAP4;
	
	/**
	 * Client list from the network manager, replaced on every AP refresh. Rows are read by index
	 * in addClientInfoList.
	 */
	private List<ClientScanResult> listClientDeviceInfo;
	
    /**
     * Same value as WHAT.limitedSelectClient. The row checkbox posts it to mHandler, and the
     * handler passes it on as a dialog id.
     */
    public static final int limitedSelectClient = 7;

	/**
	 * The row checkboxes accept up to MAX_LOGIN_CLIENT + 1 = 4 ticks, one per Common.ipAddr1 to
	 * ipAddr4 slot. setBooleanSelectClient caps at MAX_LOGIN_CLIENT itself.
	 */
	private final int MAX_LOGIN_CLIENT = 3;

	/**
	 * Starts with MAX_LOGIN_CLIENT + 1 entries. setBooleanSelectClient reallocates it to
	 * numOfClientDevice entries on reset.
	 */
	private boolean[] bSelectClient = new boolean[MAX_LOGIN_CLIENT+1];
	
	private int nSelectClient = 0;
	
	private CharSequence[] csSelectClient = null;
	
	// UI
	private boolean isHotspotOn = false;
	/**
	 * Position last picked in any of the four channel spinners. Each spinner listener overwrites
	 * it.
	 */
	private int selectedClient = 0;
	
	/**
	 * Inflated once and reused. A managed dialog is built only on the first showDialog for its id,
	 * so later showings display this same layout object, and fresh contents must be put into it.
	 */
	private LinearLayout clientListDialogLayout = null;
	private LinearLayout clientEditDialogLayout = null;
	
	/**
	 * Id shown when the edit dialog opened. The OK button passes it to modifyClientID as the old
	 * value.
	 */
	private String prev_client_id = null;
	
	/**
	 * Static count of ticked clients, shared by every Home instance. setClientListItem recounts it
	 * from prefs, the row checkbox raises or lowers it, and disconnectHotspot zeroes it. Preview
	 * and manual hotspot setup refuse to run while it is zero.
	 */
	public static int selected_client_item = 0;
	
	/**
	 * These ids serve both as managed-dialog ids and as handler message codes. The client-mode
	 * dialogs use the bare ids 0 to 3, which these values do not reuse.
	 */
	public static final class WHAT {
		public static final int selectLoginClient = 4;
	    public static final int noSelectLoginClient = 5;
	    public static final int modifyClientId = 6;
	    public static final int limitedSelectClient = 7;
	    public static final int noSelectClient = 8;
	    public static final int defaultHotspotSetting = 9;
	    public static final int hotspotInfoDifferent = 10;
	    public static final int hotspotDefaultSettingFail = 11;
	    public static final int hotspotDefaultSettingNotWpa = 12;
	}
	////////////////////////////////////////////////////////////////////////////////
	private ClientListAdapter adapter_client_list = null;
	/**
	 * Row data for the tick list. The adapter keeps this same list object, so setClientListItem's
	 * clear and refill show up after notifyDataSetChanged without a new adapter.
	 */
	private ArrayList<ClientItem> arItem_client_list = null;
	/**
	 * Number of clients found by the last AP refresh. It drives the scan toast and the size of
	 * bSelectClient.
	 */
	private int numOfClientDevice = 0;
	
	/**
	 * Child views of one list row, stored on the row with setTag so a recycled row skips the
	 * findViewById lookups.
	 */
	public class ViewHolder {
        public TextView ip = null;
        public TextView id = null;
        public Button btn = null;
        public CheckBox checkBox = null;
	}
	
	/**
	 * One client row: the display id (an IP until renamed), the IP, and whether it is ticked for
	 * preview.
	 */
	private class ClientItem {
		private String client_id = null;
		private String client_ip = null;
		private boolean isChecked = false;
		
		private ClientItem(String id, String ip, boolean check) {
			client_id = id;
			client_ip = ip;
			isChecked = check;
		}
		
		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}
		
		public boolean getChecked() {
			return isChecked;
		}
	
		public String getId() {
			return client_id;
		}
		
		public String getIp() {
			return client_ip;
		}
		
		/**
		 * Redraws the outer activity's client adapter if one exists. Errors are printed, not
		 * thrown.
		 */
		private void notifyDataSetChanged() {
			try {
				if(adapter_client_list != null) {
					adapter_client_list.notifyDataSetChanged();
				}
			} catch(Throwable e) {
				Common.printStackTrace(e);
			}
		}
	
	}
	
	/**
	 * Adapter over a ClientItem list. It keeps a reference to the caller's list rather than a
	 * copy, so changes to that list appear on the next notifyDataSetChanged.
	 */
	private class ClientListAdapter extends BaseAdapter {
		private LayoutInflater inflator;
		private ArrayList<ClientItem> arSrc;
		private int layout;
		
		/**
		 * layout is the row resource, inflated in getView.
		 */
		public ClientListAdapter(Context context, int layout, ArrayList<ClientItem> arSrc) {
			try {
				inflator = 
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					this.arSrc = arSrc;
					this.layout = layout;
			} catch(Throwable e) {
				Common.printStackTrace(e);
			}
		}
		
		@Override
		public int getCount() {
			// A null source reads as an empty list.
			return arSrc == null ? 0 : arSrc.size();
		}
		
		@Override
		public ClientItem getItem(int position) {
			// Returns null for a null source. An out-of-range position throws from ArrayList.get.
			return arSrc == null ? null : arSrc.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Builds or recycles a row and binds id, IP, edit button and checkbox to the item at
		 * position. Each view is null-checked, so a row layout without one of them still binds the
		 * rest.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				// Final copy for the listeners created below, which read the row's item when
				// clicked.
				final int pos = position;
				if(convertView == null) {
					convertView = inflator.inflate(layout, parent, false);

					holder = new ViewHolder();
					holder.ip = (TextView)convertView.findViewById(R.id.client_ip);
					holder.id = (TextView)convertView.findViewById(R.id.client_id);
					holder.btn = (Button)convertView.findViewById(R.id.modify_id_btn);
					holder.checkBox = (CheckBox)convertView.findViewById(R.id.client_check);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				
				if(holder.id != null) {
					holder.id.setText(arSrc.get(position).client_id);
				}

				if(holder.ip != null) {
					holder.ip.setText(arSrc.get(position).client_ip);
				} 
				
				// The click listener is replaced on every bind, so a recycled row opens the edit
				// dialog for its current item and not for the one it showed before.
				if(holder.btn != null) {
					holder.btn.setOnClickListener(new Button.OnClickListener() {
						@Override
						public void onClick(View v) {
							viewClientEditDialog(R.layout.modify_client_id_edit, arSrc.get(pos).client_id);
						}
					});
				}
				
				if(holder.checkBox != null) {
					
					boolean bCheck = arSrc.get(position).getChecked();
					// The old listener is removed before setChecked. Otherwise binding a recycled
					// row would fire the previous row's listener and change the counter and the
					// stored check for the wrong IP.
					holder.checkBox.setOnCheckedChangeListener(null);
					holder.checkBox.setChecked(bCheck);
                    holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // A tick is refused once the shared counter reaches MAX_LOGIN_CLIENT +
                            // 1 (4). The listener posts limitedSelectClient to mHandler, pins the
                            // counter at 4 and sets the box back to unchecked.
                            if(isChecked && selected_client_item >= MAX_LOGIN_CLIENT+1) {
                                mHandler.sendEmptyMessage(limitedSelectClient);
                                selected_client_item = MAX_LOGIN_CLIENT+1;
                                buttonView.setChecked(false);
                                return;
                            } else {
                                if(isChecked) {
                                    selected_client_item++;
                                } else {
                                    // An untick never takes the counter below zero.
                                    if(selected_client_item == 0) {
                                        selected_client_item = 0;
                                    } else {
                                        selected_client_item--;
                                    }
                                }
                            }
							
							// Stores the tick under the client's IP so setClientListItem restores
							// it on the next refresh. It also mirrors the tick into the item,
							// which setMatchingSelectedToPreview reads.
							Common.prefInfo.putClientCheck(arSrc.get(pos).client_ip, isChecked);
							arSrc.get(pos).setChecked(isChecked);
							
							Common.log("Check Box Position : "+pos + " checked : "+isChecked);
						}
                    }
                    );
					Common.log("bCheck Position :"+position +" checked : "+bCheck+", selected count: "+selected_client_item);
				}
			} catch(Throwable e) {
				Common.printStackTrace(e);
			}
			return convertView;
		}

	}
	
	////////////////////////////////////////////////////////////////////////////////
	
	public void onClick(View v) {
		try {
			switch(v.getId()) {
				case R.id.go_preview:
					// In the AP modes, preview needs at least one ticked client. The ticked IPs
					// and the matching connect mode are applied first, and a device still on the
					// default hotspot gets the defaultHotspotSetting prompt before preview. Client
					// mode goes straight to preview.
					if(cMode != Common.connectMode.client) {
						if(selected_client_item == 0) {
							showAlertDialog(WHAT.noSelectLoginClient);
						} else {
							setMatchingSelectedToPreview();
							if(Manager.mNetworkManager.isSupportHotspot) {
								boolean isDefaultHotspot = Manager.mNetworkManager.isSetDefaultHotspot();
								if(isDefaultHotspot == true) {
									// The defaultHotspotSetting dialog lets the user either
									// change the hotspot now or continue to preview.
									showAlertDialog(WHAT.defaultHotspotSetting);
								} else {
									preview();
								}
							} else {
								preview();
							}							
						}
					} else {
						preview();
					}
					break;

				case R.id.device_add:
					addDevice();
					break;

				case R.id.device_modify:
					setDevice();
					break;

				case R.id.device_delete:
					// Dialog 2 asks for confirmation, and its yes button calls deleteDevice.
					showAlertDialog(2);
					break;
					
				case R.id.hotspoton:
					// isHotspotOn is kept in step with isWifiApEnabled by setEnabled(boolean,
					// boolean) on each AP refresh, so the same button turns the hotspot on or off.
					if(isHotspotOn == false) { 
						connectHotspot();
					} else {
						disconnectHotspot();
					}
					break;
					
				case R.id.hotspotscan:
					scanClientDevice();
					break;
					
				case R.id.hotspotmanual:
					// Manual hotspot setup is offered only once a client is ticked.
					if(selected_client_item == 0) {
						showAlertDialog(WHAT.noSelectClient);
					} else {
						setHotspot();
					}
					break;
				case R.id.selectclient:
					// Opens the tick list with the adapter as it is, without rebuilding the rows.
					viewClientListDialog(R.layout.client_list_parent, adapter_client_list, false);
					break;
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Writes each field and allowed-set bit of a hotspot configuration to the log, masking the
	 * pre-shared key and WEP keys. A null config or a short wepKeys array throws, and the
	 * exception is caught and printed.
	 */
	private void log_WifiConfiguration_TEST(WifiConfiguration config) {
		try {
			Common.log("----------------------------------");
			Common.log("BSSID="+config.BSSID);
			Common.log("SSID="+config.SSID);
			Common.log("hiddenSSID="+config.hiddenSSID);
			Common.log("networkId="+config.networkId);
			Common.log("preSharedKey="+(config.preSharedKey != null ? "****" : null));
			Common.log("priority="+config.priority);
			String status = null;
			// status stays null when the value matches none of the three Status constants.
			switch(config.status) {
			case WifiConfiguration.Status.CURRENT:
				status = "CURRENT";
				break;
			case WifiConfiguration.Status.DISABLED:
				status = "DISABLED";
				break;
			case WifiConfiguration.Status.ENABLED:
				status = "ENABLED";
				break;
			}
			Common.log("status="+status);
			Common.log("wepTxKeyIndex="+config.wepTxKeyIndex);
			
			String[] wepKeys = config.wepKeys;
			
			// key values are masked so they never reach the log
			Common.log("wepKeys[0]="+(wepKeys[0] != null ? "****" : null));
			Common.log("wepKeys[1]="+(wepKeys[1] != null ? "****" : null));
			Common.log("wepKeys[2]="+(wepKeys[2] != null ? "****" : null));
			Common.log("wepKeys[3]="+(wepKeys[3] != null ? "****" : null));
			
			Common.log("allowedAuthAlgorithms.get(AuthAlgorithm.LEAP="+config.allowedAuthAlgorithms.get(AuthAlgorithm.LEAP));
			Common.log("allowedAuthAlgorithms.get(AuthAlgorithm.OPEN="+config.allowedAuthAlgorithms.get(AuthAlgorithm.OPEN));
			Common.log("allowedAuthAlgorithms.get(AuthAlgorithm.SHARED="+config.allowedAuthAlgorithms.get(AuthAlgorithm.SHARED));
			
			Common.log("allowedGroupCiphers.get(GroupCipher.CCMP="+config.allowedGroupCiphers.get(GroupCipher.CCMP));
			Common.log("allowedGroupCiphers.get(GroupCipher.TKIP="+config.allowedGroupCiphers.get(GroupCipher.TKIP));
			Common.log("allowedGroupCiphers.get(GroupCipher.WEP104="+config.allowedGroupCiphers.get(GroupCipher.WEP104));
			Common.log("allowedGroupCiphers.get(GroupCipher.WEP40="+config.allowedGroupCiphers.get(GroupCipher.WEP40));
			
			Common.log("allowedKeyManagement.get(KeyMgmt.IEEE8021X="+config.allowedKeyManagement.get(KeyMgmt.IEEE8021X));
			Common.log("allowedKeyManagement.get(KeyMgmt.NONE="+config.allowedKeyManagement.get(KeyMgmt.NONE));
			Common.log("allowedKeyManagement.get(KeyMgmt.WPA_EAP="+config.allowedKeyManagement.get(KeyMgmt.WPA_EAP));
			Common.log("allowedKeyManagement.get(KeyMgmt.WPA_PSK="+config.allowedKeyManagement.get(KeyMgmt.WPA_PSK));
			
			Common.log("allowedPairwiseCiphers.get(PairwiseCipher.CCMP="+config.allowedPairwiseCiphers.get(PairwiseCipher.CCMP));
			Common.log("allowedPairwiseCiphers.get(PairwiseCipher.NONE="+config.allowedPairwiseCiphers.get(PairwiseCipher.NONE));
			Common.log("allowedPairwiseCiphers.get(PairwiseCipher.TKIP="+config.allowedPairwiseCiphers.get(PairwiseCipher.TKIP));
			
			Common.log("allowedProtocols.get(Protocol.RSN="+config.allowedProtocols.get(Protocol.RSN));
			Common.log("allowedProtocols.get(Protocol.WPA="+config.allowedProtocols.get(Protocol.WPA));
			
			Common.log("----------------------------------");
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	/**
	 * Reads the current hotspot configuration, logs it, overwrites its SSID and pre-shared key
	 * with fixed literals, and writes it back through the network manager.
	 */
	private void getWifiAPConfiguration() {
		try {
			WifiConfiguration config = Manager.mNetworkManager.getWifiApConfiguration();
			log_WifiConfiguration_TEST(config);
			
			config.SSID = "dashcam";
			config.preSharedKey = "1234567890";
			
			Manager.mNetworkManager.setWifiApConfiguration(config, true);
			
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if(Manager.mNetworkManager != null) {
				Main.mHome = null;
			}
			savePreference();
			
			if(cMode != Common.connectMode.client) {
				setMatchingSelectedToPreview();
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(Manager.mNetworkManager != null){
			Main.mHome = this;
		}
		
		if(cMode == Common.connectMode.ap 
			|| cMode == Common.connectMode.ap_2ch
			|| cMode == Common.connectMode.ap_4ch) {
			prepareAPVersion2(false);
		} else {
			prepare(false);
			setSpinner();
		}
		
	}
	
	@Override
	protected void onPostResume(){
		super.onPostResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case Common.ActivityResult.AddDevice:
			if (resultCode == RESULT_OK) {
				// pos is the index of the entry just added. When it is 0, the list held only the
				// "no device" row with its controls disabled, so it is rebuilt in full. Otherwise
				// one entry is appended: adding a third network gives count 3, pos 2,
				// addDeviceInfoList(2).
				int pos = Manager.mConfiguration.getSsidCount() - 1;
				if (pos == 0) {
					prepare(true);
				} else {
					addDeviceInfoList(pos);
					deviceAdapter.notifyDataSetChanged();
				}
			}
			break;
		case Common.ActivityResult.SetDevice:
			// A Modify saved the selected device's new key; a later delete rewrites the list.
			if (resultCode == RESULT_OK) {
				listDeviceInfo.get(selected).ssidPwd = Common.prefInfo.getPwd(selected);
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			Main main = (Main)getParent();
			Common.log(""+main.getConnectMode());
			cMode = main.getConnectMode();
			
			if(cMode == Common.connectMode.ap 
               || cMode == Common.connectMode.ap_2ch
               || cMode == Common.connectMode.ap_4ch){
				setContentView(R.layout.home_ap_new);
			} else {
				setContentView(R.layout.home);
			}
			
			// Outside client mode, devices without hotspot support hide the manual hotspot button.
			// The client layout is not searched for it.
			if(cMode != Common.connectMode.client 
				&& !Manager.mNetworkManager.isSupportHotspot) {
				Button btn = (Button)findViewById(R.id.hotspotmanual);
				btn.setVisibility(View.GONE);
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Builds the client-mode spinner from the saved networks. It runs fully only on the first call
	 * or after reset is true. The list and its adapter are created once and kept, so a rebuild
	 * only clears and refills deviceList.
	 */
	private void prepare(boolean reset) {
		try {
			if (reset == true) {
				prepared = false;
			}
	
			if (prepared == false) {
				prepared = true;
				Spinner deviceSpinner = (Spinner) findViewById(R.id.devicespinner);
	
				if (deviceList == null) {
					deviceList = new ArrayList<String>();
					if (deviceAdapter == null) {
						deviceAdapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, deviceList);
						deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					}
				}
	
				if (listDeviceInfo == null) {
					listDeviceInfo = new LinkedList<DeviceInfo>();
				}
	
				CheckBox autoPreview = (CheckBox)findViewById(R.id.auto_preview);
				if (autoPreview != null) {
					// Each rebuild starts with auto preview unticked.
					autoPreview.setChecked(false);
				}
				
				if(deviceList.isEmpty() == false) {
					deviceList.clear();
				}
				
				// Networks come from Manager.mConfiguration for the count and from Common.prefInfo
				// by index for names and keys.
				int count = Manager.mConfiguration.getSsidCount();
	
				// With no saved networks the spinner, auto preview, modify, delete and preview are
				// disabled, and a placeholder row plus dialog 0 offer to add one.
				setEnabled(count <= 0 ? false : true);
				if (count != 0) {
					listDeviceInfo.clear();
					for (int i = 0; i < count; i++) {
						addDeviceInfoList(i);
					}
	
					deviceSpinner.setAdapter(deviceAdapter);
					deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
										public void onItemSelected(AdapterView<?> parent, View view,
												int position, long id) {
											try {
												Common.log("parent=" + parent + ", view=" + view + ", position=" + position + ", id="
														+ id);
												// Every selection updates selected. Only a user
												// selection made while auto preview is ticked opens
												// dialog 1; the first callback after setSpinner
												// raised the flag is consumed instead.
												selected = position;
												if (setSpinner == true) {
													setSpinner = false;
												} else {
													CheckBox cb = (CheckBox) findViewById(R.id.auto_preview);
													if (cb != null && cb.isChecked()) {
														showAlertDialog(1);
													}
												}
											} catch (Throwable e) {
												Common.printStackTrace(e);
											}
										}
	
										public void onNothingSelected(AdapterView<?> parent) {
										}
									});
					// setSpinner runs after the listener is attached, so its setSelection call
					// reaches the flag handling above.
					setSpinner();
					showAlertDialog(3);
				} else {
					deviceList.add(getResources().getString(R.string.no_device));
					deviceSpinner.setAdapter(deviceAdapter);
					showAlertDialog(0);
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Appends the network stored at index pos to listDeviceInfo and deviceList together, which
	 * keeps the two lists aligned.
	 */
	private void addDeviceInfoList(int pos) {
		try {
			DeviceInfo info = new DeviceInfo();
			info.ssidName = Common.prefInfo.getName(pos);
			info.ssidPwd = Common.prefInfo.getPwd(pos);
			
			if(listDeviceInfo != null) {
				listDeviceInfo.add(info);
			}
			if(deviceList != null) {
				deviceList.add(info.ssidName);
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Name and key of one saved network as read from prefs. Login fields are not held here;
	 * deleteDevice copies those straight from prefs.
	 */
	private class DeviceInfo {
		private String ssidName = null;
		private String ssidPwd = null;
	}
	
	/**
	 * Restores the saved index into the spinner. The flag is raised only when the position
	 * actually changes: a Spinner fires no selection callback for an unchanged position, so a flag
	 * set then would swallow the user's next real pick.
	 */
	private void setSpinner() {
		try {
			Spinner deviceSpinner = (Spinner)findViewById(R.id.devicespinner);
			selected = Common.prefInfo.getSelected();
			
			if(deviceSpinner.getSelectedItemPosition() != selected) {
				setSpinner = true;
				deviceSpinner.setSelection(selected);
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Stores the auto-preview tick under "auto" in the private "home" prefs, committing
	 * synchronously, and stores selected through Common.prefInfo.
	 */
	private void savePreference() {
		try {
			CheckBox autoPreview = (CheckBox)findViewById(R.id.auto_preview);
			if (autoPreview != null) {
				SharedPreferences pref = getSharedPreferences("home", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("auto", autoPreview.isChecked());
				editor.commit();
			}
			
			Common.prefInfo.putSelected(selected);
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Enables or disables the client-mode controls as a group. Only the auto-preview box is
	 * null-checked; a missing button throws, and the buttons after it stay unchanged.
	 */
	private void setEnabled(boolean enabled) {
		try {
			Spinner deviceSpinner = (Spinner)findViewById(R.id.devicespinner);
			deviceSpinner.setEnabled(enabled);
			
			CheckBox autoPreview = (CheckBox) findViewById(R.id.auto_preview);
			if(autoPreview != null) {
				autoPreview.setEnabled(enabled);
			}
			
			Button btnDeviceModify = (Button)findViewById(R.id.device_modify);
			btnDeviceModify.setEnabled(enabled);

			Button btnDeviceDelete = (Button)findViewById(R.id.device_delete);
			btnDeviceDelete.setEnabled(enabled);
			
			Button btnGoPreview = (Button)findViewById(R.id.go_preview);
			btnGoPreview.setEnabled(enabled);
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * The result comes back to onActivityResult under Common.ActivityResult.AddDevice.
	 */
	private void addDevice() {
		Intent intent = new Intent(this, AddDevice.class);
		startActivityForResult(intent, Common.ActivityResult.AddDevice);
	}

	/**
	 * Passes the selected index as the "device" extra.
	 */
	private void setDevice() {
		Intent intent = new Intent(this, SetDevice.class);
		intent.putExtra("device", selected);
		startActivityForResult(intent, Common.ActivityResult.SetDevice);
	}
	
	/**
	 * Asks Main to switch to the Blackbox view, passing Common.ipAddr, the first IP slot.
	 */
	private void preview() {
		Main parent = (Main)getParent();
		parent.changeView(Blackbox.class, "preview", Common.ipAddr);
	}
	
	/**
	 * Removes the selected network from memory and shifts the stored slots after it down by one,
	 * then updates the spinner.
	 */
	private void deleteDevice() {
		try {
			if(listDeviceInfo.isEmpty() == false) {
				listDeviceInfo.remove(selected);
			}
			
			SharedPreferences ssidPref = getSharedPreferences("ssid", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = ssidPref.edit();
			
			try {
				// Keys are two-digit indexed. The old last slot is emptied, since the entries after
				// the selected one move down by one below. For example, three entries empty
				// "ssid_02_*".
				editor.remove(String.format("ssid_%02d_ssid_name", listDeviceInfo.size()));
				editor.remove(String.format("ssid_%02d_ssid_pwd", listDeviceInfo.size()));
				editor.remove(String.format("ssid_%02d_login_id", listDeviceInfo.size()));
				editor.remove(String.format("ssid_%02d_login_pwd", listDeviceInfo.size()));
			} catch (Throwable e) {
				Common.printStackTrace(e);
			}

			// Example with three networks and selected 1: the list shrinks to two and slot 02 is
			// emptied. Slot 0 keeps entry 0 with its own login keys. Slot 1 gets old entry 2's
			// name and key from memory and its login keys from stored slot 2.
			int ssidCount = listDeviceInfo.size();
			editor.putInt("ssid_count", ssidCount);
			for (int i = 0; i < ssidCount; i++) {
				try {
					editor.putString(String.format("ssid_%02d_ssid_name", i), listDeviceInfo.get(i).ssidName);
					editor.putString(String.format("ssid_%02d_ssid_pwd", i), listDeviceInfo.get(i).ssidPwd);
					// The login keys are read from the stored slot, which is i + 1 from the
					// selected one on.
					editor.putString(String.format("ssid_%02d_login_id", i), ssidPref.getString(String.format("ssid_%02d_login_id", i < selected ? i : i + 1), null));
					editor.putString(String.format("ssid_%02d_login_pwd", i), ssidPref.getString(String.format("ssid_%02d_login_pwd", i < selected ? i : i + 1), null));
				} catch (Throwable e) {
					Common.printStackTrace(e);
				}
			}

			// Every read in the loop comes from ssidPref, which still holds the values from before
			// the delete because nothing is committed until here. That is why slot i can take slot
			// i + 1's login values before either is overwritten.
			editor.commit();
			deviceList.remove(selected);
			deviceAdapter.notifyDataSetChanged();
			
			// Removing the last network rebuilds the screen, which shows the placeholder row and
			// dialog 0.
			if(deviceList.isEmpty() == true) {
				prepare(true);
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}		
	}
	
	@Override
	public void onBackPressed() {
		try {
			Main parent = (Main)getParent();
			parent.back();
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Dismisses every managed dialog id this class uses and then shows the requested one, so at
	 * most one of them is visible. dismissDialog throws IllegalArgumentException for an id that
	 * was never shown, and those exceptions are ignored.
	 */
	private void showAlertDialog(int id) {
		try {
			Common.log_w("" + id);
			try {
				dismissDialog(0);
			} catch (Throwable e) {
			}
			try {
				dismissDialog(1);
			} catch (Throwable e) {
			}
			try {
				dismissDialog(2);
			} catch (Throwable e) {
			}
			try {
				dismissDialog(3);
			} catch (Throwable e) {
			}
			try {
				dismissDialog(WHAT.noSelectLoginClient);
			} catch (Throwable e) {
			}
			try {
				dismissDialog(WHAT.modifyClientId);
			} catch (Throwable e) {
			}
			try {
				dismissDialog(WHAT.selectLoginClient);
			} catch (Throwable e) {
			}
			
			try {
				dismissDialog(WHAT.limitedSelectClient);
			} catch (Throwable e) {
			}
			try {
				dismissDialog(WHAT.noSelectClient);
			} catch (Throwable e) {
			}
			try {
				dismissDialog(WHAT.defaultHotspotSetting);
			} catch (Throwable e) {
			}
			try {
				dismissDialog(WHAT.hotspotInfoDifferent);
			} catch (Throwable e) {
			}
			try {
				dismissDialog(WHAT.hotspotDefaultSettingFail);
			} catch (Throwable e) {
			}
			try {
				dismissDialog(WHAT.hotspotDefaultSettingNotWpa);
			} catch (Throwable e) {
			}
			showDialog(id);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			Common.log_w("" + id);
			switch (id) {
			case 0:
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.alert)
						.setMessage(R.string.no_device_msg)
						.setPositiveButton(R.string.alert_dialog_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										addDevice();
									}
								}).setNegativeButton(R.string.alert_dialog_no, null).create();

			case 1:
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.alert)
						.setMessage(R.string.go_preview_msg)
						.setPositiveButton(R.string.alert_dialog_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										preview();
									}
								}).setNegativeButton(R.string.alert_dialog_no, null).create();

			case 2:
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.alert)
						.setMessage(R.string.device_delete_msg)
						.setPositiveButton(R.string.alert_dialog_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										deleteDevice();
									}
								}).setNegativeButton(R.string.alert_dialog_no, null).create();
			case 3:
				return new AlertDialog.Builder(this)
				.setIcon(R.drawable.popup_icon)
				.setTitle(R.string.alert_1_title)
				.setMessage(R.string.alert_1_msg)
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.create();
				
			case WHAT.selectLoginClient:
				// The tick list dialog. OK applies the ticked IPs and connect mode immediately,
				// without waiting for preview.
				return new AlertDialog.Builder(this)
				.setIcon(R.drawable.popup_icon)
				.setTitle(R.string.select_client_check)
				.setView(clientListDialogLayout)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int which) {
                                            	 setMatchingSelectedToPreview();
                                            	 dialog.dismiss();
                                             }})
				.create();
			case WHAT.noSelectLoginClient:
				return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.no_select_client_alarm)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int which) {
                                            	 dialog.dismiss();
                                             }})
				.create();
				
			case WHAT.modifyClientId:
				return new AlertDialog.Builder(this)
					.setTitle(R.string.modify_client_id_title)
					.setView(clientEditDialogLayout)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	                                             // OK saves the edited id for the client that
	                                             // prev_client_id names, then reopens the list with
	                                             // updateItem true so the rows are rebuilt from prefs
	                                             // and show the new id. Cancel reopens it unchanged.
	                                             // Both are needed because opening the edit dialog
	                                             // dismissed the list.
	                                             public void onClick(DialogInterface dialog, int which) {
	                                            	 isValidSelectLoginClientDialog = false;
	                                            	 EditText edit = (EditText)clientEditDialogLayout.findViewById(R.id.modify_id);
	                                            	 if(edit != null) {
	                                            		 String str = edit.getText().toString();
	                                            		 Common.prefInfo.modifyClientID(-1, prev_client_id, null, str);
	                                            	 }
	                                            	 viewClientListDialog(R.layout.client_list_parent, adapter_client_list, true);
	                                            	 dialog.dismiss();
	                                             }})
					.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int which) {
                                            	 isValidSelectLoginClientDialog = false;
                                            	 viewClientListDialog(R.layout.client_list_parent, adapter_client_list, false);
                                            	 dialog.dismiss();
                                             }})
					.create();
				
			// Opening this dialog dismissed the tick list, so OK reopens the list.
			case WHAT.limitedSelectClient:
				return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.limited_select_client_alarm)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int which) {
                                            	 viewClientListDialog(R.layout.client_list_parent, adapter_client_list, false);
                                            	 dialog.dismiss();
                                             }})
				.create();
				
			case WHAT.noSelectClient:
				return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.set_hotspot_apply_client)
					.setPositiveButton(R.string.alert_dialog_ok, new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
				
			case WHAT.defaultHotspotSetting:
				return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.alert_dialog_default_hotspot_msg_caution)
					.setPositiveButton(R.string.alert_dialog_hotspot_modify_now, 
							new DialogInterface.OnClickListener() {
							// Opens the hotspot settings activity instead of previewing.
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								setHotspot();
							}
							})
					.setNegativeButton(R.string.alert_dialog_hotspot_modufy_later, new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int which) {
                                            	 dialog.dismiss();
                                            	 preview();
                                             }})
					.create();
			case WHAT.hotspotInfoDifferent:
				return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.hotspot_info_prev_current_different)
					.setPositiveButton(R.string.alert_dialog_ok, new Dialog.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                    		dialog.dismiss();
                    	}
                	})
					.create();
				
			case WHAT.hotspotDefaultSettingFail:
				return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.hotspot_default_setting_fail)
					.setPositiveButton(R.string.alert_dialog_ok, new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                        }
		            })
					.create();
				
			case WHAT.hotspotDefaultSettingNotWpa:
				return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert)
					.setMessage(R.string.hotspot_default_setting_not_wpa)
					.setPositiveButton(R.string.alert_dialog_ok, new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                        }
		            })
					.create();
				
			}
			Common.log_w("programming error");

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

		return super.onCreateDialog(id);
	}
	

	/**
	 * Multi-spinner variant for the AP layout: channel spinners 2 to 5, one per IP slot, each
	 * given its own copy of the sorted client IP list. It rebuilds when reset is true or when the
	 * hotspot state differs from the one last shown.
	 */
	private void prepareAPVersion(boolean reset) {
		try {
			if (reset == true || isHotspotOn != Manager.mNetworkManager.isWifiApEnabled()) {
				prepared2 = false;
			}
	
			if (prepared2 == false) {
				prepared2 = true;
				Spinner deviceSpinner = (Spinner) findViewById(R.id.devicespinner2);
				Spinner deviceSpinner2 = null;
				Spinner deviceSpinner3 = null;
				Spinner deviceSpinner4 = null;
				// ap_2ch reveals the second channel row; ap_4ch reveals rows two to four.
				if(cMode == Common.connectMode.ap_2ch) {
					LinearLayout layout = (LinearLayout)findViewById(R.id.twoch_layout);
					layout.setVisibility(View.VISIBLE);
					deviceSpinner2 = (Spinner) findViewById(R.id.devicespinner3);
				} else if(cMode == Common.connectMode.ap_4ch) {
					LinearLayout layout = (LinearLayout)findViewById(R.id.twoch_layout);
					layout.setVisibility(View.VISIBLE);
					deviceSpinner2 = (Spinner) findViewById(R.id.devicespinner3);
					
					layout = (LinearLayout)findViewById(R.id.threech_layout);
					layout.setVisibility(View.VISIBLE);
					deviceSpinner3 = (Spinner) findViewById(R.id.devicespinner4);
					
					layout = (LinearLayout)findViewById(R.id.fourch_layout);
					layout.setVisibility(View.VISIBLE);
					deviceSpinner4 = (Spinner) findViewById(R.id.devicespinner5);
				}				
	
				if (deviceListAP == null) {
					deviceListAP = new ArrayList<String>();
					if (deviceAdapterAP == null) {
						deviceAdapterAP = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, deviceListAP);
						deviceAdapterAP.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					}
				}
				if(cMode == Common.connectMode.ap_2ch) {
					if (deviceListAP2 == null) {
						deviceListAP2 = new ArrayList<String>();
						if (deviceAdapterAP2 == null) {
							deviceAdapterAP2 = new ArrayAdapter<String>(this,
									android.R.layout.simple_spinner_item, deviceListAP2);
							deviceAdapterAP2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						}
					}
				} else if(cMode == Common.connectMode.ap_4ch) {
					if (deviceListAP2 == null) {
						deviceListAP2 = new ArrayList<String>();
						if (deviceAdapterAP2 == null) {
							deviceAdapterAP2 = new ArrayAdapter<String>(this,
									android.R.layout.simple_spinner_item, deviceListAP2);
							deviceAdapterAP2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						}
					}
					if (deviceListAP3 == null) {
						deviceListAP3 = new ArrayList<String>();
						if (deviceAdapterAP3 == null) {
							deviceAdapterAP3 = new ArrayAdapter<String>(this,
									android.R.layout.simple_spinner_item, deviceListAP3);
							deviceAdapterAP3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						}
					}
					if (deviceListAP4 == null) {
						deviceListAP4 = new ArrayList<String>();
						if (deviceAdapterAP4 == null) {
							deviceAdapterAP4 = new ArrayAdapter<String>(this,
									android.R.layout.simple_spinner_item, deviceListAP4);
							deviceAdapterAP4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						}
					}
				}
				
				if(deviceListAP != null && deviceListAP.isEmpty() == false) {
					deviceListAP.clear();
				}
				
				if(deviceListAP2 != null && deviceListAP2.isEmpty() == false) {
					deviceListAP2.clear();
				}
				
				if(deviceListAP3 != null && deviceListAP3.isEmpty() == false) {
					deviceListAP3.clear();
				}
				
				if(deviceListAP4 != null && deviceListAP4.isEmpty() == false) {
					deviceListAP4.clear();
				}
				
				boolean isApOn = Manager.mNetworkManager.isWifiApEnabled();
				boolean isConnectedClient = false;
				int count = 0;
				
				// With the hotspot off, count stays 0 and the no-client branch below runs.
				if(isApOn) {
					if(listClientDeviceInfo != null && listClientDeviceInfo.isEmpty() == false) {
						listClientDeviceInfo.clear();
						listClientDeviceInfo = null;
					}
					listClientDeviceInfo = Manager.mNetworkManager.getClientList(false);
					
					count = listClientDeviceInfo.size();
					if(count > 0) isConnectedClient = true;
					numOfClientDevice = count;
				}
				
				setEnabled(isApOn, isConnectedClient);
		
				int i = 0;
				if (count != 0) {
					for (i = 0; i < count; i++) {
						addClientInfoList(deviceListAP, i);
					}
		
					if(deviceListAP != null) {
						Collections.sort(deviceListAP);
					}
					deviceSpinner.setAdapter(deviceAdapterAP);
					
					if(cMode == Common.connectMode.ap_2ch) {
						for (i = 0; i < count; i++) {
							addClientInfoList(deviceListAP2, i);
						}
						
						if(deviceListAP2 != null) {
							Collections.sort(deviceListAP2);
						}
						deviceSpinner2.setAdapter(deviceAdapterAP2);
					} else if(cMode == Common.connectMode.ap_4ch) {
						for (i = 0; i < count; i++) {
							addClientInfoList(deviceListAP2, i);
						}
						
						if(deviceListAP2 != null) {
							Collections.sort(deviceListAP2);
						}
						
						deviceSpinner2.setAdapter(deviceAdapterAP2);
						
						for (i = 0; i < count; i++) {
							addClientInfoList(deviceListAP3, i);
						}
						
						if(deviceListAP3 != null) {
							Collections.sort(deviceListAP3);
						}
						
						deviceSpinner3.setAdapter(deviceAdapterAP3);
						
						for (i = 0; i < count; i++) {
							addClientInfoList(deviceListAP4, i);
						}
						
						if(deviceListAP4 != null) {
							Collections.sort(deviceListAP4);
						}
						
						deviceSpinner4.setAdapter(deviceAdapterAP4);
					}
					
					setSpinnerListener(R.id.devicespinner2);
					
					if(cMode == Common.connectMode.ap_2ch) {
						setSpinnerListener(R.id.devicespinner3);
					} else if(cMode == Common.connectMode.ap_4ch) {
						setSpinnerListener(R.id.devicespinner3);
						setSpinnerListener(R.id.devicespinner4);
						setSpinnerListener(R.id.devicespinner5);
					}
				} else {
					// With no clients each spinner shows a placeholder row, and the IP slots for
					// the active channels are cleared.
					deviceListAP.add(getResources().getString(R.string.no_client));
					deviceSpinner.setAdapter(deviceAdapterAP);
					Common.ipAddr = null;
					Common.ipAddr1 = null;
					
					if(cMode == Common.connectMode.ap_2ch) {
						deviceListAP2.add(getResources().getString(R.string.no_client));
						deviceSpinner2.setAdapter(deviceAdapterAP2);
						Common.ipAddr2 = null;
					} else if(cMode == Common.connectMode.ap_4ch) {
						deviceListAP2.add(getResources().getString(R.string.no_client));
						deviceSpinner2.setAdapter(deviceAdapterAP2);
						Common.ipAddr2 = null;
						
						deviceListAP3.add(getResources().getString(R.string.no_client));
						deviceSpinner3.setAdapter(deviceAdapterAP3);
						Common.ipAddr3 = null;
						
						deviceListAP4.add(getResources().getString(R.string.no_client));
						deviceSpinner4.setAdapter(deviceAdapterAP4);
						Common.ipAddr4 = null;
					}
				}
				
				if(isshownAPmodeAlaramMessage == false) {
					showAlertDialog(3);
					isshownAPmodeAlaramMessage = true;
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Rebuilds the AP screen on every call. It queries hotspot state and connected clients,
	 * updates the buttons, and rebuilds the sorted IP list and the tick list rows with a new
	 * adapter. reset is passed on to getClientList.
	 */
	private void prepareAPVersion2(boolean reset) {
		try {
			if (deviceListAP == null) {
				deviceListAP = new ArrayList<String>();
			}
			
			if(deviceListAP != null && deviceListAP.isEmpty() == false) {
				deviceListAP.clear();
			}

			boolean isApOn = Manager.mNetworkManager.isWifiApEnabled();
			boolean isConnectedClient = false;
			int count = 0;
				
			if(isApOn) {
				if(listClientDeviceInfo != null && listClientDeviceInfo.isEmpty() == false) {
					listClientDeviceInfo.clear();
					listClientDeviceInfo = null;
				}
				listClientDeviceInfo = Manager.mNetworkManager.getClientList(reset);
				
				count = listClientDeviceInfo.size();
				if(count > 0) isConnectedClient = true;
				numOfClientDevice = count;
			}
			
			setEnabled(isApOn, isConnectedClient);
			
			Button btnSelectClient = (Button)findViewById(R.id.selectclient);
			if (count != 0) {
				for (int i = 0; i < count; i++) {
					addClientInfoList(deviceListAP, i);
				}
				
				// Main.device_list is emptied here and refilled with display ids, in the same
				// order, by setClientListItem.
				if(Main.device_list == null) {
					Main.device_list = new ArrayList<String>();
				} else {
					if(Main.device_list.isEmpty() == false) {
						Main.device_list.clear();
					}
				}
				
				if(deviceListAP != null) {
					Collections.sort(deviceListAP);
					setClientListAdapter(deviceListAP, true);
				}
				
				if(btnSelectClient != null) {
					btnSelectClient.setText(getResources().getString(R.string.selectclient));
				}			
			} else {
				// With no clients the select button shows the no-client text, and all five IP
				// slots are cleared, so a later preview has no address.
				if(btnSelectClient != null) {
					btnSelectClient.setText(getResources().getString(R.string.no_client));
				}
				Common.ipAddr = null;
				Common.ipAddr1 = null;
				Common.ipAddr2 = null;
				Common.ipAddr3 = null;
				Common.ipAddr4 = null;
			}
				
			if(isshownAPmodeAlaramMessage == false) {
				showAlertDialog(3);
				isshownAPmodeAlaramMessage = true;
			}			
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Maps the ticked count to a connect mode after saving the old mode on Main: 1 gives ap, 2
	 * gives ap_2ch, 3 or more give ap_4ch. Zero or less leaves the mode unchanged. For example,
	 * three ticked clients select ap_4ch with Common.ipAddr4 left null.
	 */
	private void setApModeCH(int ch) {
		if(ch > 0) {
			try {
				Main main = (Main)getParent();
				
				main.setPrevConnectMode(cMode);
				
				if(ch == 1) {
					cMode = Common.connectMode.ap;
				} else if(ch == 2) {
					cMode = Common.connectMode.ap_2ch;
				} else if(2 < ch) {
					cMode = Common.connectMode.ap_4ch;
				}
				main.setConnectMode(cMode);
				Common.log("Main Connect mode = "+main.getConnectMode());
			} catch(Throwable e) {
				Common.printStackTrace(e);			
			}
		}
	}
	
	/**
	 * AP-layout control state. Scan needs the hotspot on, while preview, client select and manual
	 * setup need a connected client. It also records isHotspotOn, which decides whether the
	 * hotspot button turns the hotspot on or off.
	 */
	private void setEnabled(boolean hsEnabled, boolean isConnected) {
		try {
			Button btnGoPreview = (Button)findViewById(R.id.go_preview);
			btnGoPreview.setEnabled(isConnected);
			
			Button btnHotspotOn = (Button)findViewById(R.id.hotspoton);
			if(hsEnabled) {
				btnHotspotOn.setText(R.string.hotspotoff);
				isHotspotOn = true;
			} else {
				btnHotspotOn.setText(R.string.hotspoton);
				isHotspotOn = false;
			}

			Button btnScan = (Button)findViewById(R.id.hotspotscan);
			btnScan.setEnabled(hsEnabled);
			
			Button btnSelect = (Button)findViewById(R.id.selectclient);
			btnSelect.setEnabled(isConnected);
			
			Button btnModify = (Button)findViewById(R.id.hotspotmanual);
			btnModify.setEnabled(isConnected);
			
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Appends the IP of client pos to list. It does nothing when either list is null, and an
	 * out-of-range pos is caught.
	 */
	private void addClientInfoList(ArrayList<String> list, int pos) {
		try {
			if(listClientDeviceInfo == null || list == null) {
				return;
			}
			
			list.add(listClientDeviceInfo.get(pos).getIpAddr());
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Registers this instance as Main.mHome and asks Main.wifi to start the hotspot, passing
	 * mHandler, whose WIFI_AP cases handle the outcome.
	 */
	private void connectHotspot() {
		try {
			Main.mHome = this;
			
			String msg = getResources().getString(R.string.my_hotspot_start);
			Main.wifi.connectHotspot(this, mHandler, msg);
			
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Passes the current tick count to Main.wifi before zeroing it.
	 */
	private void disconnectHotspot() {
		try {
			Main.mHome = this;
			
			String msg = getResources().getString(R.string.my_hotspot_end);
			Main.wifi.disconnectHotspot(this, mHandler, msg, selected_client_item);
			
			selected_client_item = 0;
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * The result arrives in mHandler as WIFI_AP.SCAN_RESULT, or as TIMEOUT.
	 */
	private void scanClientDevice() {
		try {
			String msg = getResources().getString(R.string.scan_client);
			Main.wifi.scanClientDevice(this, mHandler, msg);
			
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Handles results from Main.wifi operations and limit notices from the row checkboxes. The
	 * four WIFI_AP cases each end with reset(true) to stop the progress indicator, and an
	 * exception in any case also resets.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch(msg.what) {
					case Common.WIFI_AP.TIMEOUT:
						reset(true);
						break;
					case Common.WIFI_AP.ON:
						// SSID, PWD값의 변동을 체크
						if(Manager.mSystemManager.getSystemLanguage().equals("ko")) {
							if(Manager.mNetworkManager.isSupportHotspot) {
								WifiConfiguration config = Manager.mNetworkManager.getWifiApConfiguration();
								Manager.mNetworkManager.debug_WifiConfiguration(config);
								
								String ssid = Common.prefInfo.getHotspotSsid();
								String pwd = Common.prefInfo.getHotspotPwd();
								if(ssid != null && pwd != null) {
									if(!(ssid.equals(config.SSID) && pwd.equals(config.preSharedKey))) {
										showAlertDialog(WHAT.hotspotInfoDifferent);
									}
								}
								// 최신 SSID, PWD 값 저장
								Common.prefInfo.putHotspotSsid(config.SSID);
								Common.prefInfo.putHotspotPwd(config.preSharedKey);
							}
						}
						
						prepareAPVersion2(false);
						reset(true);
						Common.toast(getResources().getString(R.string.my_hotspot_on));
						break;
					case Common.WIFI_AP.OFF:
						prepareAPVersion2(false);
						reset(true);
						Common.toast(getResources().getString(R.string.my_hotspot_off));
						break;
					case Common.WIFI_AP.SCAN_RESULT:
						// A TIMEOUT still queued for this scan is removed, so it cannot fire after
						// the result has been handled.
						mHandler.removeMessages(Common.WIFI_AP.TIMEOUT);
						prepareAPVersion2(false);
						
						// numOfClientDevice was just refreshed by prepareAPVersion2.
						if(numOfClientDevice > 0) {
							String str = getResources().getString(R.string.count_client);
							Common.toast(String.format(str, numOfClientDevice));
							viewClientListDialog(R.layout.client_list_parent, adapter_client_list, false);
						} else {
							Common.toast(getResources().getString(R.string.zero_count_client));
						}
						
						reset(true);
						break;
					// Posted by a row checkbox when the tick cap is hit.
					case limitedSelectClient:
						showAlertDialog(limitedSelectClient);
				}
			} catch(Throwable e) {
				reset(true);
			}
		}
	};
	
	/**
	 * Stops Main.wifi's progress indicator, if Main.wifi exists. The flag is not read.
	 */
	private void reset(boolean flag) {
		try {
			if(Main.wifi != null) {
				Main.wifi.stopProgress();
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Binds each channel spinner to its IP slot: devicespinner2 sets ipAddr and ipAddr1,
	 * devicespinner3 sets ipAddr2, devicespinner4 sets ipAddr3, devicespinner5 sets ipAddr4. A
	 * position beyond the current list size leaves the slot unchanged.
	 */
	private void setSpinnerListener(int resId) {
		try {
			Common.log("setSpiinerAPListener");
			Spinner view = (Spinner) findViewById(resId);
			
			if(resId == R.id.devicespinner2) {
				view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
							try {
								if(deviceListAP != null) {
									if(deviceListAP.size() > position) {
										Common.ipAddr = deviceListAP.get(position);
										Common.ipAddr1 = Common.ipAddr;
										selectedClient = position;
									}
								}
								Common.log("Common.ipAddr = "+ Common.ipAddr);
								Common.log("Common.ipAddr1 = "+ Common.ipAddr1);
							} catch(Throwable e) {
								Common.printStackTrace(e);
							}
						}
		
						public void onNothingSelected(AdapterView<?> parent) {}
					}
				);
			} else if(resId == R.id.devicespinner3) {
				view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					 public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
						 try {
							if(deviceListAP2 != null) {
								if(deviceListAP2.size() > position) {
									Common.ipAddr2 = deviceListAP2.get(position);
									selectedClient = position;
								}
							}
							Common.log("Common.ipAddr2 = "+ Common.ipAddr2);
						} catch(Throwable e) {
							Common.printStackTrace(e);
						}
					}
			 
					 public void onNothingSelected(AdapterView<?> parent) {}
				 }
				);
			} else if(resId == R.id.devicespinner4) {
				view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					 public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
						 try {
							if(deviceListAP3 != null) {
								if(deviceListAP3.size() > position) {
									Common.ipAddr3 = deviceListAP3.get(position);
									selectedClient = position;
								}
							}
							Common.log("Common.ipAddr3 = "+ Common.ipAddr3);
						} catch(Throwable e) {
							Common.printStackTrace(e);
						}
					}
			 
					 public void onNothingSelected(AdapterView<?> parent) {}
				 }
				);
			} else if(resId == R.id.devicespinner5) {
				view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					 public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
						 try {
							if(deviceListAP4 != null) {
								if(deviceListAP4.size() > position) {
									Common.ipAddr4 = deviceListAP4.get(position);
									selectedClient = position;
								}
							}
							Common.log("Common.ipAddr4 = "+ Common.ipAddr4);
						} catch(Throwable e) {
							Common.printStackTrace(e);
						}
					}
			 
					 public void onNothingSelected(AdapterView<?> parent) {}
				 }
				);
			}
			
			
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Fills the shared edit layout with the client's current id, records it as prev_client_id, and
	 * shows the modify dialog. Showing that dialog dismisses the tick list.
	 */
	private void viewClientEditDialog(int layout, String id) {
		try {
			if(clientEditDialogLayout == null) {
				clientEditDialogLayout = (LinearLayout)View.inflate(this, layout, null);
			}

			EditText edit = (EditText)clientEditDialogLayout.findViewById(R.id.modify_id);
			edit.setText(id);

			prev_client_id = id;
			isValidSelectLoginClientDialog = true;
			showAlertDialog(WHAT.modifyClientId);
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * With updateItem true, rebuilds the rows from deviceListAP and keeps the existing adapter, so
	 * only the row data changes. The adapter is attached only when non-null.
	 */
	private void viewClientListDialog(int layout, ClientListAdapter adapter, boolean updateItem) {
		try {
			if(clientListDialogLayout == null) {
				clientListDialogLayout = (LinearLayout)View.inflate(this, layout, null);
			}
			
			ListView view = (ListView)clientListDialogLayout.findViewById(R.id.client_list_view);
			if(updateItem) {
				setClientListAdapter(deviceListAP, false);
			}
			
			if(adapter != null) {
				view.setAdapter(adapter);
			}
			
			showAlertDialog(WHAT.selectLoginClient);
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private String getClientID(String ip) {
		try {
			int index = -1;
			index = Common.prefInfo.isExistClient(ip);
			if(index > 0) {
				ip = Common.prefInfo.getClientId(index);
			} else {
				Common.prefInfo.putClient(-1, ip, ip);
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
		return ip;
	}
	
	/**
	 * Rebuilds the tick rows from the IP list and recounts selected_client_item from the stored
	 * checks. That count overrides any change the checkboxes made since the last refresh. An empty
	 * or null list leaves the rows and the counter untouched.
	 */
	private void setClientListItem(ArrayList<String> list) {
		try {
			if(list != null && list.size() > 0) {
				if(arItem_client_list == null) {
					arItem_client_list = new ArrayList<ClientItem>();
				} else {
					arItem_client_list.clear();
				}
				
				selected_client_item = 0;
				if(Main.device_list == null) {
					Main.device_list = new ArrayList<String>();
				} else {
					if(Main.device_list.isEmpty() == false) {
						Main.device_list.clear();
					}
				}
				for(int i = 0; i < list.size(); i++) {
					String str = getClientID(list.get(i));
					Main.device_list.add(str);
					// The stored tick is looked up by the client's index in prefs, not by IP.
					// putClientCheck stores it keyed by IP.
					boolean bCheck = Common.prefInfo.getClientCheck(Common.prefInfo.isExistClient(list.get(i)));
					if(bCheck) {
						selected_client_item++;
					}
					ClientItem item = new ClientItem(str, list.get(i), bCheck);
					arItem_client_list.add(item);						
				}
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * resetAdapter true always creates a new adapter. False keeps an existing one, which already
	 * holds arItem_client_list and so shows the refilled rows after the notify below.
	 */
	private void setClientListAdapter(ArrayList<String> list, boolean resetAdapter) {
		try {
			if(list != null && list.size() > 0) {
				setClientListItem(list);
				
				if(resetAdapter) {
					if(adapter_client_list != null) {
						adapter_client_list = null;
					}
					
					adapter_client_list = new ClientListAdapter(this, R.layout.client_list_new, arItem_client_list);
				} else {
					if(adapter_client_list == null) {
						adapter_client_list = new ClientListAdapter(this, R.layout.client_list_new, arItem_client_list);
					}
				}
				notifyDataSetChanged();
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	private void notifyDataSetChanged() {
		try {
			if(adapter_client_list != null) {
				adapter_client_list.notifyDataSetChanged();
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Clears all five IP slots, then fills them from ticked rows in list order: the first fills
	 * both ipAddr and ipAddr1, the next three fill ipAddr2 to ipAddr4, and any further ticks are
	 * ignored. With rows 2 and 5 of 6 ticked, ipAddr2 gets row 5's IP and ipAddr3 and ipAddr4 stay
	 * null. The mode then follows selected_client_item, not the number of rows copied.
	 */
	private void setMatchingSelectedToPreview() {
		try {
			int count = 0;
			Common.ipAddr = null;
			Common.ipAddr1 = null;
			Common.ipAddr2 = null;
			Common.ipAddr3 = null;
			Common.ipAddr4 = null;
			// With no row list the slots stay cleared and the connect mode is unchanged.
			if(arItem_client_list != null) {
				for(ClientItem e : arItem_client_list) {
					if(e.getChecked()) {
						if(count == 0) {
							Common.ipAddr = e.getIp();
							Common.ipAddr1 = e.getIp();
						} else if(count == 1) {
							Common.ipAddr2 = e.getIp();
						} else if(count == 2) {
							Common.ipAddr3 = e.getIp();
						} else if(count == 3) {
							Common.ipAddr4 = e.getIp();
						}
						count++;
					}
				}
				Common.log("selected_client_item = "+ selected_client_item);
				setApModeCH(selected_client_item);
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Starts the hotspot settings activity without asking for a result.
	 */
	private void setHotspot() {
		Intent intent = new Intent(this, SetHotspot.class);
		startActivity(intent);
	}

    /**
     * Keeps a separate tick array capped at MAX_LOGIN_CLIENT. Reset reallocates it for
     * numOfClientDevice clients and ticks the first min(3, count): with 5 clients, entries 0 to 2
     * become true and nSelectClient is 3. Otherwise a tick is refused when the count is already 3,
     * and each accepted change adjusts the count by one.
     */
    private void setBooleanSelectClient(int index, boolean isChecked, boolean reset) {
		try {
			if(numOfClientDevice > 0) {
				if(bSelectClient == null || reset) {
					bSelectClient = new boolean[numOfClientDevice];
				}
				
				if(reset) {
					nSelectClient = 0;
					if(MAX_LOGIN_CLIENT < numOfClientDevice) {	
						for(int i = 0; i < MAX_LOGIN_CLIENT; i++) {
							bSelectClient[i] = true;
						}
						nSelectClient = MAX_LOGIN_CLIENT;
					} else {
						for(int i = 0; i < numOfClientDevice; i++) {
							bSelectClient[i] = true;
						}
						nSelectClient = numOfClientDevice;
					}
					return;
				}
				
				// With three ticked, a further tick returns early and leaves both the array and
				// the count unchanged.
				if(isChecked && nSelectClient == MAX_LOGIN_CLIENT) return;
				
				bSelectClient[index] = isChecked;
				nSelectClient += isChecked ? 1 : -1;
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
}
