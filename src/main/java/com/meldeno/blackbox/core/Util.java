/*
 * Gives the app static UI helpers tied to one Main activity: a single modeless alert, one reused
 * toast, short sounds looked up by resource id, a horizontal progress dialog and a spinning wait
 * dialog. prepare must run first; until then, and again after release, most helpers return without
 * doing anything. release closes the open dialogs while the activity is still set, then frees the
 * sound pool.
 */
package com.meldeno.blackbox.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.widget.Toast;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.smart.Main;
import com.meldeno.blackbox.smart.R;

public class Util {
	private static Main main = null;
	private static Context context = null;
	
	private static AlertDialog.Builder bld = null;
	private static AlertDialog alertDialog = null;

	private static Toast toast = null;
	private static SoundPool pool = null;
	private static int[][] soundIDs = null;
	/**
	 * Size of the sound table; a row with both values 0 marks the end of the loaded sounds.
	 */
	private static int beep_count = 100;
	
	protected static ProgressDialog progressDialog = null;
	
	private static ProgressDialog wheel = null;
	
	/**
	 * init utility
	 */
	public static void prepare(Main _main) {
		// Repeated calls are ignored while a Main is set, so sounds are loaded only once.
		if(false == isInitialized()) {
			main = _main;
			context = _main;
			loadBeeps();
		}
	}
	public static Main getMain() {
		return main;
	}
	public static Context getContext() {
		return context;
	}
	/**
	 * uninit utility
	 */
	public static void release() {
		// The dialogs belong to this Main's window, so they go with it.
		hideAlert();
		EndWaitCursor();
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Cleared only after the dialogs are closed, because hideAlert and EndWaitCursor return at
		// once when isInitialized is false.
		main = null;
		context = null;
		unloadBeeps();
	}
	/**
	 * check utility
	 */
	static boolean isInitialized() {
		if(null == main)
			return false;
		return true;
	}
	
	/**
	 * hide modeless alarm
	 */
	public static void hideAlert() {
		try {
			if(isInitialized() == false) return;
			if(alertDialog != null) {
				if(alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
				alertDialog = null;
			}
		}
		catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	/**
	 * modeless alarm
	 */
	public static void alert(int icon, CharSequence title, CharSequence msg, 
			CharSequence positive, DialogInterface.OnClickListener listener_positive, 
			CharSequence negative, DialogInterface.OnClickListener listener_negative,
			final String[] strItems, final DialogInterface.OnClickListener listener_items){
		try {
			if(isInitialized() == false) return;
			// Only one alert exists at a time: while one is showing, a new request is dropped, not
			// queued.
			if(alertDialog != null) {
				if(alertDialog.isShowing()) {
					return;
				}
				alertDialog = null;
			}
			bld = new AlertDialog.Builder(context);
			bld.setTitle(title);
			// 0 selects the app's own icon.
			if(icon == 0) icon = R.drawable.icon;
			bld.setIcon(icon);
			// A list of items replaces the message text; with no item selected at first (-1),
			// listener_items handles each pick.
			if(strItems != null) {
				bld.setSingleChoiceItems(strItems, -1, listener_items);
			}
			else {
				bld.setMessage(msg);
			}
			// A null or empty label leaves that button out, so an alert with neither label can
			// only be closed with the back key.
			if((positive != null) && (positive.length() != 0)) {
				bld.setPositiveButton(positive, listener_positive);
			}
			if((negative != null) && (negative.length() != 0)) {
				bld.setNegativeButton(negative, listener_negative);
			}
			alertDialog = bld.create();
			alertDialog.show();
		}
		catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	/**
	 * modeless alarm
	 */
	public static void alert(CharSequence title, CharSequence msg) {
		try {
			Resources resources = context.getResources();
			alert(0, title, msg, resources.getString(R.string.alert_dialog_ok), null, null, null, null, null);
		}
		catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	/**
	 * modeless alarm
	 */
	public static void alert(CharSequence title, CharSequence msg, int icon) {
		try {
			Resources resources = context.getResources();
			alert(icon, title, msg, resources.getString(R.string.alert_dialog_ok), null, null, null, null, null);
		}
		catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}	
	/**
	 * toast
	 */	
	public static void toast(String s) {
		if(isInitialized() == false) return;
		// The single Toast is reused, so rapid calls change its text instead of stacking new
		// toasts.
		if(toast != null) {
			toast.setText(s);
		}
		else {
			toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);				
		}
		toast.show();
		Common.log(s);
	}
	/**
	 * load audio
	 */
	private static void loadBeep(int resId, int index) {
		// Each row stores the resource id and the id SoundPool returns for it; resource id 0
		// stores 0 as the pool id, which makes the end marker.
		soundIDs[index][0] = resId;
		if(resId == 0)
			soundIDs[index][1] = 0;
		else
			soundIDs[index][1] = pool.load(context, resId, 1);
	}
	/**
	 * load audios
	 */
	private static void loadBeeps() {
		if(null != pool) return;
		// One stream at a time, so a new beep can cut off a sound that is still playing.
		pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		if(null != pool) {
			soundIDs = new int[beep_count][2];
			if(null != soundIDs) {
				int index = 0;
				loadBeep(R.raw.click, index++);
				loadBeep(R.raw.click2, index++);
				loadBeep(R.raw.ddok, index++);
				loadBeep(R.raw.dingdong, index++);
				loadBeep(R.raw.sound_intro, index++);
				loadBeep(R.raw.sound_ipass, index++);
				
				// Writes the all-zero row that ends the table for beep and unloadBeeps; the
				// remaining rows are zero anyway because new arrays start filled with 0.
				loadBeep(0, index++);
				
			}
		}
	}
	/**
	 * unload audios
	 */
	private static void unloadBeeps() {
		try {
			if(null != pool) {
				for(int i = 0; i < beep_count; i++) {
					// The scan ends at the first all-zero row, so only the six loaded sounds are
					// unloaded before the pool is freed.
					if(soundIDs[i][0] == 0 && soundIDs[i][1] == 0)
						break;
					int soundID = soundIDs[i][1];
					pool.unload(soundID);
				}
				pool.release();
				pool = null;
			}
		}
		catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
	/**
	 * beep specified audio
	 */
	public static void beep(int resId) {
		if(isInitialized() == false) return;
		int soundID = -1;
		// Linear search by resource id; an id that is not in the table leaves soundID at -1, and
		// nothing plays.
		for(int i = 0; i < beep_count; i++) {
			if(soundIDs[i][0] == 0 && soundIDs[i][1] == 0)
				break;
			if(soundIDs[i][0] == resId) {
				soundID = soundIDs[i][1];
				break;
			}
		}
		if(soundID >= 0)
			pool.play(soundID, 1, 1, 0, 0, 1);
	}

	/**
	 * update progress
	 */
	static void progress(int value) {
		if(isInitialized() == false) return;
		{
			if(progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage("Loading...");
				progressDialog.setCancelable(false);
				progressDialog.setMax(100);
			}
			
			// Values 0 to 99 show the dialog at that percentage; any other value, for example 100
			// or -1, dismisses it and resets the bar to 0.
			if(value > -1 && value < 100) {
				progressDialog.show();
				progressDialog.setProgress(value);
			}
			else {
				progressDialog.dismiss();
				progressDialog.setProgress(0);
			}
		}
	}
	
	/**
	 * BeginWaitCursor
	 */
	static void BeginWaitCursor() {
		if(isInitialized() == false) return;
		// Only one wait dialog is created; further calls are ignored until EndWaitCursor clears
		// it.
		if(wheel == null) {
			wheel = ProgressDialog.show(context, "", "처리중...", true);
		}
	}
	
	/**
	 * EndWaitCursor
	 */
	static void EndWaitCursor() {
		if(isInitialized() == false) return;
		if(wheel != null) {
			wheel.dismiss();
			wheel = null;
		}
	}
	
	/**
	 * Sleep
	 */
	static void sleep(long milliseconds) {
		SystemClock.sleep(milliseconds);
	}
}
