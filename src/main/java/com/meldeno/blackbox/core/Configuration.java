/*
 * Holds the login and guest settings in memory and copies them to and from a private
 * SharedPreferences store. prepare must run first: it opens the store, sets defaults with reset,
 * then overwrites them with any stored values through load. save writes all five fields back, and
 * release drops the store so later load and save calls return false. getSsidCount reads a second,
 * separate preferences store.
 */
package com.meldeno.blackbox.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldeno.blackbox.common.Common;

public class Configuration {
	/**
	 * Keys for the separate preferences store read by getSsidCount, not for the "Configuration"
	 * store.
	 */
	public class NAME {
		public static final String ssid = "ssid";
		public static final String ssid_count = "ssid_count";
	}

	private Context context = null;
	private SharedPreferences sharedPreferences = null;

	protected boolean mRequireLogin;
	protected String mUID;
	protected String mPWD;
	protected boolean mApprovalGuest;
	protected String mGuestUID;

	public boolean prepare(Context ctx) {
		boolean bRet = false;
		try {
			context = ctx;
			// Only the first call opens the store and loads; a later call finds sharedPreferences
			// set and returns false without reloading.
			if (null == sharedPreferences) {
				sharedPreferences = context.getSharedPreferences("Configuration",
						Context.MODE_PRIVATE);
				// reset must come before load because load passes the current field values as
				// defaults, so any key missing from the store keeps its reset value.
				reset();
				bRet = load();
			}
		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}

	public boolean release() {
		boolean bRet = false;
		try {
			sharedPreferences = null;
			bRet = true;
		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}

	public void reset() {
		try {
			// Login is off by default in debug builds and on otherwise; a stored value still
			// overrides this.
			mRequireLogin = Common.debugMode ? false : true;
			mUID = "";
			mPWD = "";
			mApprovalGuest = true;
			mGuestUID = "guest";
		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	public boolean load() {
		boolean bRet = false;
		try {
			// Each getter falls back to the field's current value, so a call on an empty store
			// leaves the fields unchanged but still returns true.
			if (null != sharedPreferences) {
				SharedPreferences sharedPreferences = this.sharedPreferences;
				mRequireLogin = sharedPreferences.getBoolean("mRequireLogin", mRequireLogin);
				mUID = sharedPreferences.getString("mUID", mUID);
				mPWD = sharedPreferences.getString("mPWD", mPWD);
				mApprovalGuest = sharedPreferences.getBoolean("mApprovalGuest", mApprovalGuest);
				mGuestUID = sharedPreferences.getString("mGuestUID", mGuestUID);
				bRet = true;
			}
		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}

	public boolean save() {
		boolean bRet = false;
		try {
			if (null != sharedPreferences) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (null != editor) {
					editor.putBoolean("mRequireLogin", mRequireLogin);
					editor.putString("mUID", mUID);
					editor.putString("mPWD", mPWD);
					editor.putBoolean("mApprovalGuest", mApprovalGuest);
					editor.putString("mGuestUID", mGuestUID);
					// commit writes synchronously; its result is ignored, so true only means the
					// edits were queued without an exception.
					editor.commit();
					bRet = true;
				}
			}
		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}

	public int getSsidCount() {
		int ret = 0;
		try {
			// Uses the context kept by prepare, which release does not clear; before prepare the
			// null context throws, the catch logs it, and 0 is returned.
			SharedPreferences pref = context.getSharedPreferences(NAME.ssid, Context.MODE_PRIVATE);
			ret = pref.getInt(NAME.ssid_count, 0);
		}
		catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return ret;
	}
}
