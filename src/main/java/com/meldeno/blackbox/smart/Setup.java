/*
 * Shows and edits a device's settings, held as a byte array in Manager.mSettings. getData either
 * uses the cached settings or fetches them on a daemon thread through cgi18_getSetup. Results come
 * back through mHandler, so dataToScreen fills the spinners, checkboxes and range seek bar on the
 * UI thread. On save, readData copies the array and overwrites fixed byte offsets with widget
 * positions; after the user confirms, setData sends the copy with cgi19_putSetup. dataToScreen
 * must run before readData, because it sets BlackBox_Type, isNotSupportedWideMode and the seek bar
 * fields that readData depends on.
 */
package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.common.SetupFile;
import com.meldeno.blackbox.core.Manager;
import com.meldeno.blackbox.smart.RangeSeekBar.OnRangeSeekBarChangeListener;

import java.util.Arrays;

public class Setup extends Activity {
	
	
	/**
	 * Pairs a device model number with the string resource that getModelName returns for it.
	 */
	private static class Model {
		int model = 0;
		int resid = 0;
		
		Model(int model, int resid) {
			this.model = model;
			this.resid = resid;
		}
	}
	
	/**
	 * Only these three model numbers have a display name; for any other model, dataToScreen shows
	 * the firmware version alone.
	 */
	private static Model[] models = { 
		new Model(25, R.string.setup_model_25),
		new Model(20, R.string.setup_model_20),
		new Model(12, R.string.setup_model_12)
		};
	
	/**
	 * The in-flight load or save: each getData or setData call overwrites both fields, and
	 * stopThread interrupts the thread and dismisses the dialog.
	 */
	private ProgressDialog progressDialog = null;
	private Thread dataThread = null;
	
	/**
	 * Seek bar handle positions on the 1..9 scale, in tenths of storage; applyRangeSeekBarText
	 * multiplies them by 10 to get percentages.
	 */
	private int selectedMinValue = 0;
	private int selectedMaxValue = 0;
	
	// Not supported mode forward wide
	private boolean isNotSupportedWideMode = true;
	
	/**
	 * False until the first onItemSelected call for that spinner, which reports the initial
	 * selection. That first call keeps the stored seek bar values, and only later user changes
	 * reset them to defaults.
	 */
	private boolean reset_gsensor_trg_lvl = false;
	private boolean reset_parking_mode_on = false;
	
	
	/**
	 * Handles the save and cancel buttons by view id. readData returns null when nothing changed
	 * or when it fails, so dialog 7 is shown; otherwise dialog 2 asks for confirmation before
	 * setData runs.
	 */
	public void onClick(View v) {
		try {
			switch(v.getId()) {
				case R.id.setup_save:
					byte[] data = readData();
					showAlertDialog(data == null ? 7 : 2);
					break;
					
				case R.id.setup_cancel:
					cancelSetup();
					break;
			}
		}
		catch(Throwable e) { Common.printStackTrace(e); }
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.setup);
			getData();
		}
		catch(Throwable e) { Common.printStackTrace(e); }
    }
	
	/**
	 * Interrupts any running load or save; showAlertDialog(-1) only dismisses open dialogs and
	 * shows none.
	 */
	@Override
    protected void onDestroy() {
		super.onDestroy();
		stopThread();
		showAlertDialog(-1);
	}
	
	private void cancelSetup() {
		try {
			finish();
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
	/**
	 * Reached from dialog 0 after a successful write, so only a completed save returns RESULT_OK;
	 * cancelSetup finishes without setting a result.
	 */
	private void okSetup() {
		try {
			setResult(RESULT_OK);
			finish();
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
	/**
	 * Picks the seek bar listener and handle values from the g-sensor and parking spinners
	 * (position 0 means off). With reset, event-only or parking-only starts at (0,5), giving 50%
	 * normal and 50% for the other; with both on it starts at (4,7), giving normal 40%, event 30%,
	 * parking 30%. With both off, the delete method is forced to position 1, which hides the seek
	 * bar.
	 */
	private void setSeekBarListener(boolean reset) {
		try {
			boolean isEvent = readSpinner(R.id.gsensor_trg_lvl) != 0 ? true : false;
			boolean isParking = readSpinner(R.id.parking_mode_on) != 0 ? true : false;
			
			Common.log(isEvent+","+isParking);
			
			int minValue = selectedMinValue;
			int maxValue = selectedMaxValue;
			
			if(isEvent && !isParking) {
				if(reset) setSeekBarValues(0, 5);
				else setSeekBarValues(0, minValue);
				seekBar.setOnRangeSeekBarChangeListener(eventOnlyListener);
			}
			else if(!isEvent && isParking) {
				if(reset) setSeekBarValues(0, 5);
				else setSeekBarValues(0, minValue);
				seekBar.setOnRangeSeekBarChangeListener(parkingOnlyListener);
			}
			else if(isEvent && isParking) {
				if(reset) setSeekBarValues(4, 7);
				else setSeekBarValues(minValue, maxValue);
				seekBar.setOnRangeSeekBarChangeListener(eventAndParkingListener);
			}
			else if(!isEvent && !isParking) {
				((Spinner)findViewById(R.id.efile_del_method)).setSelection(1);
			}
			else {
				Common.log_e("programming error!");
			}
			
			// The delete-method spinner is enabled only while at least one of event or parking
			// recording is on.
			Spinner view = (Spinner)findViewById(R.id.efile_del_method);
			view.setEnabled(isEvent || isParking);
		}
		catch(Throwable e) { Common.printStackTrace(e); }
		
		applyRangeSeekBarText();
	}
	
	/**
	 * Attaches a listener matched to the given spinner id; each dataTo*Spinner call passes its own
	 * id, and ids with no branch get no listener.
	 */
	private void setSpinnerListener(int resId) {
		try {
			Spinner view = (Spinner)findViewById(resId);

			if(resId == R.id.resolution) view.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(isNotSupportedWideMode) position += 1;
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			});// onItemSelected resolution
			
			if(resId == R.id.gsensor_trg_lvl) view.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					// Position 0 of the g-sensor level disables the event buzzer checkbox; any
					// other position enables it.
					CheckBox chkbox = (CheckBox)findViewById(R.id.event_buzer);
					if(position == 0) chkbox.setEnabled(false);
					else chkbox.setEnabled(true);
					
					// Skips the initial selection report so the stored rates are kept; later
					// changes call setSeekBarListener(true) to apply default splits.
					if(!reset_gsensor_trg_lvl) reset_gsensor_trg_lvl = true;
					else setSeekBarListener(true);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
		
				}
			}); // onItemSelected gsensor_trg_lvl
			
			if(resId == R.id.parking_mode_on) view.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					if(!reset_parking_mode_on) reset_parking_mode_on = true;
					else setSeekBarListener(true);
					
					// Runs on every selection, including the first, so the dependent parking
					// spinners always match the current mode.
					apply_park_mode();
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
		
				}
			}); // onItemSelected parking_mode_on
			
			if(resId == R.id.efile_del_method) view.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					selectFileDeleteMethod(R.id.range_seek_bar_layout, position);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
		
				}
			}); // onItemSelected efile_del_method
			
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
	/**
	 * Enables park_lvl and park_chk_lvl for any nonzero parking position. motion_lvl needs
	 * position 2 or higher, so position 1 enables the first two but not motion_lvl.
	 */
	private void apply_park_mode() {
		try {
			boolean isParking = false;
			if(readSpinner(R.id.parking_mode_on) != 0) isParking = true;
			Common.log(""+isParking);
			Spinner view = null;
			
			view = (Spinner)findViewById(R.id.park_lvl);
			view.setEnabled(isParking);
			
			view = (Spinner)findViewById(R.id.park_chk_lvl);
			view.setEnabled(isParking);
			
			view = (Spinner)findViewById(R.id.motion_lvl);
			view.setEnabled(readSpinner(R.id.parking_mode_on) > 1);
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
	/**
	 * Lets the first selectFileDeleteMethod call, from the initial selection, skip the scroll;
	 * later calls scroll to the bottom.
	 */
	private boolean firstCall = true;
	
	private void selectFileDeleteMethod(int id, int position) {
		try {
			View view = findViewById(R.id.range_seek_bar_layout);
			// Position 0 shows the range bar only when event or parking recording is on. Otherwise
			// dialog 6 appears and the spinner is set to 1, which calls this listener again and
			// hides the bar.
			if(position == 0) {
				
				if(readSpinner(R.id.gsensor_trg_lvl) == 0 && readSpinner(R.id.parking_mode_on) == 0) {
					view.setVisibility(View.GONE);
					showAlertDialog(6);
					
					((Spinner)findViewById(R.id.efile_del_method)).setSelection(1);
				}
				else view.setVisibility(View.VISIBLE);
			}
			else view.setVisibility(View.GONE);
			
			if(!firstCall) {
				final ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
				
				// post defers the scroll until after the visibility change has been laid out, so
				// FOCUS_DOWN reaches the new bottom.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						try {
							((ScrollView)findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_DOWN);
						}
						catch(Throwable e) { Common.printStackTrace(e); }
					}
				});
			}
			else firstCall = false;
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
	/**
	 * Position 0 swaps the target spinner to the fps_2 list, selects its first entry and disables
	 * it; any other position restores the fps list and keeps the previous index.
	 */
	private void selectFrame(int id, int position) {
		try {
			Common.log(id+","+position);
			
			Spinner view = (Spinner)findViewById(id);
			int pos = view.getSelectedItemPosition();
			String[] fps = getResources().getStringArray(R.array.fps);
			
			if(position == 0) {
				fps = getResources().getStringArray(R.array.fps_2);
				pos = 0;
			}
			view.setEnabled(position == 0 ? false : true);
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fps);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			view.setAdapter(adapter);
			view.setSelection(pos, true);
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
	/**
	 * Stays -1 until dataToScreen copies the device model into it; readData branches on 12 and 25.
	 */
	private int BlackBox_Type = -1;
	/**
	 * Runs on message 2 after the settings are valid: fills every widget from mData, attaches
	 * listeners through the dataTo* helpers, builds the seek bar, and reveals rows that only model
	 * 12 uses.
	 */
	private void dataToScreen() {
		try {
			SetupFile.DATA mData = Manager.mSettings.mData;
			
			BlackBox_Type = mData.model;
			
			if(mData.model == 12) {
				isNotSupportedWideMode = false;
			}
			else {
				isNotSupportedWideMode = true;
			}
			
			Common.log("isNotSupportedWideMode="+isNotSupportedWideMode);
			
			// For example, a listed model produces its name, a space and the firmware version,
			// while an unlisted model shows only the version.
			String model = getModelName(mData.model);
			if(model == null) model = mData.fwver;
			else model = model+" "+mData.fwver;
			setText(R.id.fwver, model);
			
			// Model 12 uses its own resolution list with no offset. Other models show stored value
			// 1 at position 0, and readData adds the 1 back when saving.
			if(mData.model == 12) dataToSpinnerEX(R.id.resolution, mData.resolution + (isNotSupportedWideMode ? -1 : 0), 0, getResources().getStringArray(R.array.resolution_12));
			else dataToSpinner(R.id.resolution, mData.resolution + (isNotSupportedWideMode ? -1 : 0), 0);
			
			dataToSpinner(R.id.fps, mData.fps, 0);
			dataToSpinner(R.id.gain, mData.gain, 0);
			dataToSpinner(R.id.gsensor_trg_lvl, mData.gsensor_trg_lvl, 0);
			dataToSpinner(R.id.parking_mode_on, mData.parking_mode_on, 0);
			dataToSpinner(R.id.park_lvl, mData.park_lvl, 0);
			
			if(mData.model == 12) dataToSpinnerEX(R.id.motion_lvl, mData.motion_lvl, 0, getResources().getStringArray(R.array.motion_lvl_12));
			else dataToSpinner(R.id.motion_lvl, mData.motion_lvl, 0);
			
			dataToCheckBox(R.id.event_buzer, mData.event_buzer, 0);
			CheckBox chkbox = (CheckBox)findViewById(R.id.event_buzer);
			// Sets the initial enabled state the same way the g-sensor listener does, because that
			// listener skips its first call.
			if(mData.gsensor_trg_lvl == 0) chkbox.setEnabled(false);
			else chkbox.setEnabled(true);
			
			dataToSpinner(R.id.efile_del_method, mData.efile_del_method, 0);

			{
				// setSeekBarListener(false) keeps the stored rates that initRangeSeekBar has just
				// loaded instead of applying defaults.
				initRangeSeekBar(this, R.id.range_seek_bar);
				setSeekBarListener(false);
			}
			
			apply_park_mode();
			
			if(mData.model == 12) {
				((LinearLayout)findViewById(R.id.gps_speed_display_layout)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.buzer_flag_layout)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.spk_volume_layout)).setVisibility(View.VISIBLE);
				// Stored inverted: a byte of 0x01 leaves the box unchecked, and readData writes
				// 0x00 when the box is checked. buzer_flag below uses the same inversion.
				dataToCheckBox(R.id.gps_speed_display, mData.gps_speed_display == 0x01 ? 0 : 1, 0);
				dataToCheckBox(R.id.buzer_flag, mData.buzer_flag != 0x01 ? 1 : 0, 0);
				dataToSpinner(R.id.spk_volume, mData.spk_volume, 0);
				CheckBox buzer_flag = (CheckBox)findViewById(R.id.buzer_flag);
				Spinner spk_volume = (Spinner)findViewById(R.id.spk_volume);
				// Dependent spinners get their initial enabled state here, because
				// setCheckBoxListener is attached after setChecked and does not fire for the
				// loaded state.
				spk_volume.setEnabled(buzer_flag.isChecked());
				
				((LinearLayout)findViewById(R.id.gmt_layout)).setVisibility(View.VISIBLE);
				dataToCustomSpinner(R.id.gmt, mData.gmt, 0, R.array.gmt, R.layout.my_spinner_style);
				
				if(1 <= SetupFile.fwVersion) {
					((LinearLayout)findViewById(R.id.front_led_spinner_layout)).setVisibility(View.VISIBLE);
				}
				else {
					((LinearLayout)findViewById(R.id.front_led_checkbox_layout)).setVisibility(View.VISIBLE);
				}
				
				((LinearLayout)findViewById(R.id.language_voice_layout)).setVisibility(View.VISIBLE);
				dataToSpinner(R.id.language_voice, mData.language, 0);
				
				if(1 <= SetupFile.fwVersion) {
					// A front_led byte of 0 selects position 0; otherwise the spinner shows the
					// separately stored led_option value.
					if(mData.front_led == 0x00) dataToSpinner(R.id.front_led_spinner, mData.front_led, 0);
					else dataToSpinner(R.id.front_led_spinner, mData.led_option, 0);
				}
				else {
					dataToCheckBox(R.id.front_led_checkbox, mData.front_led, 0);
				}
				Spinner language_voice = (Spinner)findViewById(R.id.language_voice);
				language_voice.setEnabled(buzer_flag.isChecked());
				
				((LinearLayout)findViewById(R.id.speed_unit_layout)).setVisibility(View.VISIBLE);
				dataToSpinner(R.id.speed_unit, mData.speed_unit, 0);
				Spinner speed_unit = (Spinner)findViewById(R.id.speed_unit);
				CheckBox gps_speed_display = (CheckBox)findViewById(R.id.gps_speed_display);
				speed_unit.setEnabled(gps_speed_display.isChecked());
				
			}
			
			// Shows the park check level row for model 25 with firmware 4 or later, or model 12
			// with firmware 1 or later. readData uses the same test to decide whether to write
			// those bytes.
			if((BlackBox_Type == 25 && 4 <= SetupFile.fwVersion) || (BlackBox_Type == 12 && 1 <= SetupFile.fwVersion)) {
				((LinearLayout)findViewById(R.id.park_chk_lnl_layout)).setVisibility(View.VISIBLE);
				dataToSpinner(R.id.park_chk_lvl, mData.park_chk_lvl, 0);
			}
			
			setText(R.id.wifi_ssid, mData.wifi_id);
			setText(R.id.wifi_pwd, mData.wifi_pwd);
			
			setText(R.id.ftp_id, mData.ftp_id);
			setText(R.id.ftp_pwd, mData.ftp_pwd);
			dataToCheckBox(R.id.ftp, mData.ftp, 0);
			
		}
		catch(Throwable e) { Common.printStackTrace(e); }
		
	}
	
	/**
	 * The listener is attached before setSelection, so the spinner reports the initial selection
	 * to it; this is why the reset flags skip their first call.
	 */
	private void dataToSpinner(int resId, int value, int textId) {
		try {
			Spinner view = (Spinner)findViewById(resId);
			
			setSpinnerListener(resId);
			view.setSelection(value);
			
			if(textId > 0) {
				TextView text = (TextView)findViewById(textId);
				text.setText(view.getAdapter().getItem(value).toString());
			}
		}
		catch(Throwable e) { Common.printStackTrace(e); }
		
	}
	
	/**
	 * Any nonzero value checks the box. The listener is attached after the state is set.
	 */
	private void dataToCheckBox(int resId, int value, int textId) {
		try {
			CheckBox view = (CheckBox)findViewById(resId);
			view.setChecked(false);
			
			if(value != 0) {
				view.setChecked(true);
			}
			
			setCheckBoxListener(resId);
			
			if(textId > 0) {
				String msg = null;
				
				if(view.isChecked()) {
					msg = getResources().getString(R.string.turn_on);
				}
				else {
					msg = getResources().getString(R.string.turn_off);
				}
				
				TextView text = (TextView)findViewById(textId);
				text.setText(msg);
			}
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	} 
	
	/**
	 * Builds the byte array to send from the current widget positions, writing each setting at a
	 * fixed offset. It is called both from onClick on the UI thread and from setData's worker
	 * thread, and returns null on any exception.
	 */
	private byte[] readData() {
		try {
			Common.log("isNotSupportedWideMode="+isNotSupportedWideMode);
			
			byte[] data_old	= Manager.mSettings.data;
			// Works on a clone so Manager.mSettings.data stays unchanged until the device accepts
			// the write, and so the comparison at the end has the old values to check against.
			byte[] data = Manager.mSettings.data.clone();
			
			data[ 2] = (byte)readSpinner(R.id.fps); 
			
			if(BlackBox_Type == 12) data[ 3] = (byte)readSpinner(R.id.gmt); 
			
			data[ 5] = (byte)readSpinner(R.id.gsensor_trg_lvl);
			data[ 6] = (byte)readSpinner(R.id.parking_mode_on);
			// Reverses the -1 display offset applied in dataToScreen when wide mode is not
			// supported.
			data[ 7] = (byte)(readSpinner(R.id.resolution) + (isNotSupportedWideMode ? 1 : 0));
			
			data[ 8] = (byte)readSpinner(R.id.park_lvl); 
			data[ 9] = (byte)readSpinner(R.id.gain); 
			data[11] = (byte)readSpinner(R.id.motion_lvl); 
			data[12] = (byte)readCheckBox(R.id.event_buzer); 
			data[13] = (byte)readSpinner(R.id.efile_del_method); 
			
			// Writes the rate bytes unless the delete method is position 1. normal, event and
			// parking hold whatever the last applyRangeSeekBarText call computed, for example 40,
			// 30 and 30.
			if(data[13] != 0x01) {
				Common.log(normal+","+event+","+parking);
				
				data[14] = (byte)normal;
				data[15] = (byte)event;
				data[16] = (byte)parking;
			}
			
			if(BlackBox_Type == 12) data[17] = (byte)(readCheckBox(R.id.gps_speed_display) == 0x01 ? 0x00 : 0x01); 
			
			if(data.length >= 26) {
				// Model 12 keeps its extra settings at bytes 27 to 31, with the buzzer flag stored
				// inverted like gps_speed_display.
				if(BlackBox_Type == 12) {
					data[27] = (byte)(readCheckBox(R.id.buzer_flag) == 0x01 ? 0x00 : 0x01);
					data[28] = (byte)readSpinner(R.id.spk_volume);
					data[29] = (byte)readSpinner(R.id.language_voice);
					if(1 <= SetupFile.fwVersion) {
						byte byteData = (byte)readSpinner(R.id.front_led_spinner);
						// The LED byte is 0 for spinner position 0 and 0x01 for any other
						// position; the chosen option itself goes into the four bytes after the
						// park check level.
						if(byteData == 0) {
							data[30] = byteData;
						}
						else {
							data[30] = 0x01;
						}
					}
					else {
						data[30] = (byte)readCheckBox(R.id.front_led_checkbox);
					}
					data[31] = (byte)readSpinner(R.id.speed_unit);
				}
				
				if((BlackBox_Type == 25 && 4 <= SetupFile.fwVersion) || (BlackBox_Type == 12 && 1 <= SetupFile.fwVersion)) {
					// The park check level is written as four bytes, at offset 32 for model 12 and
					// at offset 28 for model 25. The model 12 LED option follows at 36.
					byte[] parkChkBytes = Common.int2ByteArray(readSpinner(R.id.park_chk_lvl));
					
					int index = (BlackBox_Type == 12) ? 32 : 28;
					if(parkChkBytes != null && parkChkBytes.length == 4) {
						for(int i=0; i<4; i++) data[index + i] = parkChkBytes[i];
					}
					
					if((BlackBox_Type == 12) && (data[30] == 0x01)) {
						byte[] ledOptionBytes = Common.int2ByteArray(readSpinner(R.id.front_led_spinner));
						
						for(int i=0; i<4; i++) data[index + 4 + i] = ledOptionBytes[i];
					}
				}
				int index = 27;
				if((BlackBox_Type == 25 && 4 <= SetupFile.fwVersion) || (BlackBox_Type == 12 && 1 <= SetupFile.fwVersion)) {
					index = (BlackBox_Type == 12) ? 40 : 32;
				}
				else index = (BlackBox_Type == 12) ? 32 : 27;
				
			}

			// Returning null when nothing changed makes onClick and setData show dialog 7 instead
			// of sending the data.
			if(Arrays.equals(data, data_old)) return null; // no change
			return data;
		}
		catch(Throwable e) { Common.printStackTrace(e); }
		
		return null;
	}
	
	/**
	 * Returns the selected position, which is the value stored in the byte array; AdapterView
	 * gives -1 when nothing is selected.
	 */
	private int readSpinner(int resId) {
		Spinner view = (Spinner)findViewById(resId);
		return view.getSelectedItemPosition();
	}
	
	private int readCheckBox(int resId) {
		int res = 0;
		CheckBox view = (CheckBox)findViewById(resId);
		if(view.isChecked()) res = 0x01;
		return res;
	}
	
	/**
	 * Uses cached settings when they are valid. Otherwise it fetches them on a daemon thread,
	 * which reports message 2 on success or 3 on failure; the handler was created on the main
	 * thread, so dataToScreen runs there.
	 */
	private void getData() {
		if(Manager.mSettings.isValid) {
			mHandler.sendEmptyMessage(2);
		}
		else {
			String msg = getResources().getString(R.string.get_device_data);
			progressDialog = ProgressDialog.show(Setup.this, null, msg, true, true);
			
			dataThread = new Thread(new Runnable() {
				public void run() {
					try {
						byte[] data = Main.manager.mCommClient.mCgi.cgi18_getSetup(Common.ipAddr);
						Thread.sleep(10);
						
						Common.log("data = "+data);
						
						if(data != null) {
							Manager.mSettings.setData(data);
							mHandler.sendEmptyMessage(2); 
						}
						else mHandler.sendEmptyMessage(3); 
					}
					catch(InterruptedException e) { Common.log("[setup getData].. thread interrupt "); }
					catch(Throwable e) { Common.printStackTrace(e); }
				}
			});
			// A daemon thread does not keep the process alive if the activity goes away during the
			// request.
			dataThread.setDaemon(true);
			dataThread.start();
		}
	}
	
	/**
	 * Runs after the user confirms dialog 2. An unchanged form leads to message 7; a completed
	 * send leads to message 0, dialog 0 and okSetup. If cgi19_putSetup throws, no message is sent
	 * and the cancelable progress dialog stays open.
	 */
	private void setData() {
		String msg = getResources().getString(R.string.setdevice_data);
		progressDialog = ProgressDialog.show(Setup.this, null, msg, true, true);
		
		dataThread = new Thread(new Runnable() {
			public void run() {
				try {
					byte[] data = readData();
					if(data == null) {
						
						Thread.sleep(10);
						mHandler.sendEmptyMessage(7); 
						return;
					}
					
					Main.manager.mCommClient.mCgi.cgi19_putSetup(Common.ipAddr, data);
					
					Thread.sleep(10);
					mHandler.sendEmptyMessage(0);
				}
				catch(InterruptedException e) { Common.log("[cgiChangeLogin].. thread interrupt "); }
				catch(Throwable e) { Common.printStackTrace(e); }
			}
		});
		dataThread.setDaemon(true);
		dataThread.start();
	}
	
	private void stopThread() {
		if(dataThread != null && dataThread.isAlive()) dataThread.interrupt();
		if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}
	
	/**
	 * Every handled case first calls stopThread so the progress dialog closes. Codes 0, 3 and 7
	 * map directly to dialog ids, and 2 fills the screen.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch(msg.what) {
					case 0: 
						stopThread();
						showAlertDialog(msg.what);
						break;
					
					case 2: 
						stopThread();
						dataToScreen();
						break;
						
					case 3: 
						stopThread();
						showAlertDialog(msg.what);
						break;
						
					case 7: 
						stopThread();
						showAlertDialog(msg.what);
						break;
					
					default:
						Common.log_e("programming error");
						break;
				}
			}
			catch(Throwable e) { Common.printStackTrace(e); }
			
		}
	};
	
	@Override
	public void onBackPressed() {
		cancelSetup();
	}
	
	/**
	 * Dismisses dialogs 0 and 2 to 6 before showing a new one; dismissDialog throws for ids never
	 * shown, so each call is wrapped separately. Dialog 7 is not in the list.
	 */
	private void showAlertDialog(int id) {
		try {
			Common.log_w(""+id);
			
			try { dismissDialog(0); } catch(Throwable e) {}
			try { dismissDialog(2); } catch(Throwable e) {}
			try { dismissDialog(3); } catch(Throwable e) {}
			try { dismissDialog(4); } catch(Throwable e) {}
			try { dismissDialog(5); } catch(Throwable e) {}
			try { dismissDialog(6); } catch(Throwable e) {}
			
			if(id > -1) showDialog(id);
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
	/**
	 * The Activity caches each managed dialog by id after the first creation. OK on 0 finishes
	 * with RESULT_OK, yes on 2 starts setData, OK on 3 to 5 closes the screen, and 6 and 7 only
	 * inform.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			Common.log_w(""+id);
			switch (id) {
				case 0: 
					return new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.alert_title_1)
						.setMessage(R.string.setup_msg_1)
						.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									okSetup();
								}
							})
						.create();
						
				case 2: 
					return new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.alert_title_1)
						.setMessage(R.string.setup_msg_2)
						.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									setData();
								}
							})
						.setNegativeButton(R.string.alert_dialog_no, null)
						.create();
				
				case 3: 
					return new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.alert)
						.setMessage(R.string.get_device_data_fail)
						.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									cancelSetup();
								}
							})
						.create();
						
				case 4: 
					return new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.alert)
						.setMessage(R.string.setup_indentify_device)
						.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									cancelSetup();
								}
							})
						.create();
						
				case 5: 
					return new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.alert)
						.setMessage(R.string.setup_indentify_wifi)
						.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									cancelSetup();
								}
							})
						.create();
					
				case 6:
					return new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.alert)
						.setMessage(R.string.setup_not_filedel_method)
						.setPositiveButton(R.string.dialog_ok, null)
						.create();
					
				case 7: 
					return new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.alert)
						.setMessage(R.string.setup_msg_3)
						.setPositiveButton(R.string.dialog_ok, null)
						.create();
					
				default:
					Common.log_e("programming error");
					break;
			}
		}
		catch(Throwable e) { Common.printStackTrace(e); }
		return super.onCreateDialog(id);
	}
	
	// ----------------------------------------------------------------------------
	private RangeSeekBar<Integer> seekBar = null;
	/**
	 * Converts the stored percentages to the 1..9 scale, for example n_file_rate 40 and
	 * e_file_rate 30 give handles 4 and 7. The bar is created only once, but it is added to the
	 * layout on every call.
	 */
	private void initRangeSeekBar(Context context, int id) {
		try {
			SetupFile.DATA mData = Manager.mSettings.mData;
			int minValue = mData.n_file_rate / 10;
			int maxValue = (mData.n_file_rate + mData.e_file_rate) / 10;
			
			if(seekBar == null) {
				seekBar = new RangeSeekBar<Integer>(1, 9, context);
				seekBar.setOnRangeSeekBarChangeListener(eventAndParkingListener);
			}
			
			setSeekBarValues(minValue, maxValue);
			seekBar.DEFAULT_COLOR = Color.GRAY;
			ViewGroup layout = (ViewGroup) findViewById(id);
			layout.addView(seekBar);
			
			applyRangeSeekBarText();
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
	/**
	 * A minimum of 0 or less sets isNotUsedMinValue, which is the single-mode case where
	 * eventOnlyListener and parkingOnlyListener pin the minimum to 0.
	 */
	private void setSeekBarValues(int minValue, int maxValue) {
		try {
			seekBar.isNotUsedMinValue = (minValue <= 0);
			selectedMinValue = minValue;
			selectedMaxValue = maxValue;
			
			Common.log_w("isNotUsedMinValue="+seekBar.isNotUsedMinValue+",min="+selectedMinValue+",max="+selectedMaxValue);
			
			seekBar.setSelectedMinValue(selectedMinValue);
			seekBar.setSelectedMaxValue(selectedMaxValue);
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
	/**
	 * When both handles meet, the previous values are restored, so each of the three categories
	 * keeps at least one step, which is 10%.
	 */
	private OnRangeSeekBarChangeListener<Integer> eventAndParkingListener = new OnRangeSeekBarChangeListener<Integer>() {
		@Override
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
			try {
				if(minValue.intValue() == maxValue.intValue()) {
					minValue = selectedMinValue;
					maxValue = selectedMaxValue;
				}
				setSeekBarValues(minValue, maxValue);
				
				applyRangeSeekBarText();
			}
			catch(Throwable e) { Common.printStackTrace(e); }
		}
	};
	
	/**
	 * In event-only mode, only the maximum handle matters; the minimum is always forced to 0.
	 */
	private OnRangeSeekBarChangeListener<Integer> eventOnlyListener = new OnRangeSeekBarChangeListener<Integer>() {
		@Override
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
			try {
				setSeekBarValues(0, maxValue);
				
				applyRangeSeekBarText();
			}
			catch(Throwable e) { Common.printStackTrace(e); }
		}
	};
	
	/**
	 * In parking-only mode, the minimum handle is pinned to 0 in the same way.
	 */
	private OnRangeSeekBarChangeListener<Integer> parkingOnlyListener = new OnRangeSeekBarChangeListener<Integer>() {
		@Override
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
			try {
				setSeekBarValues(0, maxValue);
				
				applyRangeSeekBarText();
			}
			catch(Throwable e) { Common.printStackTrace(e); }
		}
	};
	
	/**
	 * Percentages from the last applyRangeSeekBarText call, which readData copies into bytes 14 to
	 * 16.
	 */
	private int normal = 0;
	private int event = 0;
	private int parking = 0;
	
	/**
	 * Converts handles to percentages and shows them. Event-only with max 5 gives event 100-50=50
	 * and normal 50; both modes with (4,7) give normal 40, event 30 and parking 30. Parts equal to
	 * 0 are left out of the text, and with both modes off it shows OFF.
	 */
	private void applyRangeSeekBarText() {
		try {
			boolean isEvent = readSpinner(R.id.gsensor_trg_lvl) != 0 ? true : false;
			boolean isParking = readSpinner(R.id.parking_mode_on) != 0 ? true : false;
			
			Common.log("isEvent="+isEvent+", isParking="+isParking);
			
			String[] file_rate = getResources().getStringArray(R.array.file_rate);
			String msg = null;
			
			normal = 0;
			event = 0;
			parking = 0;
			
			
			if(isEvent && !isParking) {
				event = 100 - selectedMaxValue * 10;
				normal = 100 - event;
			}
			else if(!isEvent && isParking) {
				parking = 100 - selectedMaxValue * 10;
				normal = 100 - parking;
			}
			else if(isEvent && isParking) {

				normal = selectedMinValue * 10;
				event = (selectedMaxValue - selectedMinValue) * 10;
				parking = 100 - selectedMaxValue * 10;
			}
			else {
				Common.log("parking mode OFF, gsensor OFF");
				msg = "OFF";
			}
			
			if(msg == null) {
				msg = "";
				msg += (normal != 0 ? file_rate[0] + ":" + normal + "% " : "");
				msg += (event != 0 ? file_rate[1] + ":" + event + "% " : "");
				msg += (parking != 0 ? file_rate[2] + ":" + parking + "%" : "");
			}
			
			TextView view = (TextView)findViewById(R.id.range_seek_bar_value);
			view.setText(msg);
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
	/**
	 * Linear search over models; returns null for unknown numbers or when the resource lookup
	 * fails.
	 */
	private String getModelName(int model) {
		try {
			for(Model e : models) {
				if(e.model == model) {
					return getResources().getString(e.resid);
				}
			}
		}
		catch(Throwable e) { Common.printStackTrace(e); }
		
		return null;
	}
	
	private void setText(int resid, String text) {
		try {
			TextView view = (TextView)findViewById(resid);
			view.setText(text);
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
	/**
	 * Replaces the spinner's adapter with the given array before selecting, so value indexes into
	 * that array rather than the layout's default entries.
	 */
	private void dataToSpinnerEX(int resId, int value, int textId, String[] resArray) {
		try {
			Spinner view = (Spinner)findViewById(resId);
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, resArray);;
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			view.setAdapter(adapter);

			setSpinnerListener(resId);
			view.setSelection(value);
			
			if(textId > 0) {
				TextView text = (TextView)findViewById(textId);
				text.setText(view.getAdapter().getItem(value).toString());
			}
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
	/**
	 * Like dataToSpinnerEX, but builds the adapter from an array resource with a custom item
	 * layout and a multiline dropdown layout.
	 */
	private void dataToCustomSpinner(int resId, int value, int textId, int resArray, int resXml) {
		try {
			Spinner view = (Spinner)findViewById(resId);
			
			ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this, resArray, resXml);
			adapter.setDropDownViewResource(R.layout.my_spinner_style_multiline);
			view.setAdapter(adapter);

			setSpinnerListener(resId);
			view.setSelection(value);
			
			if(textId > 0) {
				TextView text = (TextView)findViewById(textId);
				text.setText(view.getAdapter().getItem(value).toString());
			}
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
	/**
	 * Links the buzzer checkbox to the volume and voice spinners, and the speed display checkbox
	 * to the speed unit spinner, on every later user change.
	 */
	private void setCheckBoxListener(int resId) {
		try {
			CheckBox view = (CheckBox)findViewById(resId);
			
			if(resId == R.id.buzer_flag) view.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Spinner spk_volume = (Spinner)findViewById(R.id.spk_volume);
					spk_volume.setEnabled(isChecked);
					Spinner language_voice = (Spinner)findViewById(R.id.language_voice);
					language_voice.setEnabled(isChecked);
				}
			});// onCheckedChanged buzer_flag
			
			if(resId == R.id.gps_speed_display) view.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Spinner speed_unit = (Spinner)findViewById(R.id.speed_unit);
					speed_unit.setEnabled(isChecked);
				}
			});// onCheckedChanged gps_speed_display
			
		}
		catch(Throwable e) { Common.printStackTrace(e); }
	}
	
}
