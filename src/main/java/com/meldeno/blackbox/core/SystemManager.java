package com.meldeno.blackbox.core;

import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.meldeno.blackbox.common.Common;

public class SystemManager {

	private Context mContext = null;

	public boolean prepare(Context context) {
		boolean bRet = false;
		try {
			mContext = context;
			bRet = true;
		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}

	public boolean release() {
		boolean bRet = false;
		try {
			mContext = null;
			bRet = true;
		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}

	/**
	 * The language code of the current locale, such as "ko" or "en" (Locale.getLanguage form).
	 * Never null: "" when no language can be read.
	 */
	public String getSystemLanguage() {
		String language = null;
		try {
			Locale locale = null;
			if (null != mContext) {
				locale = mContext.getResources().getConfiguration().locale;
			}
			if (null == locale) {
				locale = Locale.getDefault();
			}
			language = locale.getLanguage();
		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return (null == language) ? "" : language;
	}

	/**
	 * Whether the GPS location provider is on. False when it cannot be read.
	 */
	public boolean isGpsEnabled(Context context) {
		boolean bRet = false;
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (null != locationManager) {
				bRet = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}

	/**
	 * An app cannot switch GPS itself, so this opens the location settings for the user. The
	 * result returns to activity.onActivityResult as Common.ActivityResult.LocationSetting. Does
	 * nothing and returns false when GPS is already in the requested state.
	 */
	public boolean setLocationSensor(Activity activity, boolean enable) {
		boolean bRet = false;
		try {
			if (enable != isGpsEnabled(activity)) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				activity.startActivityForResult(intent, Common.ActivityResult.LocationSetting);
				bRet = true;
			}
		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}
}
