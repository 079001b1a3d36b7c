/*
 * Tracks the phone's service state by registering a listener with TelephonyManager in prepare and
 * unregistering it in release. The latest state code is kept in mServiceState for other code to
 * read. Call-state changes, if delivered, are shown as a toast.
 */
package com.meldeno.blackbox.core;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.meldeno.blackbox.common.Common;

public class PhoneManager {
 
	/**
	 * Static, so once any instance has prepared, prepare on every other instance does nothing
	 * until release clears it.
	 */
	private static Context mContext =null;
	/**
	 * Stays STATE_POWER_OFF until the first service-state callback arrives.
	 */
	public int mServiceState = ServiceState.STATE_POWER_OFF;
	public void prepare(Context context) {
		if(this.mContext == null)
		{
			this.mContext = context;
			if(this.mContext != null)
			{
				this.onResumePhone(mContext);
			}
		}
	}
	
	public void release() {
		if(this.mContext!=null)
		{
			this.onPausePhone(mContext);
			this.mContext = null;
		}	
	}
	 
	protected void onResumePhone(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Asks only for service-state events, which feed onServiceStateChanged.
		telephonyManager.listen(phoneStateListener , PhoneStateListener.LISTEN_SERVICE_STATE);
	}
 
	protected void onPausePhone(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE stops all events for this listener, so no update arrives after release.
		telephonyManager.listen(phoneStateListener , PhoneStateListener.LISTEN_NONE);
	}
 
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		// 전화가 수신되었을 때와 통화가 끊어졌을 때 이벤트
		public void onCallStateChanged(int state, String incomingNumber) {
			String msg = "onCallStateChanged ";
			// Each state is tested separately and appends its own name, followed by the number
			// passed in.
			if(state == TelephonyManager.CALL_STATE_RINGING) {
				msg += "CALL_STATE_RINGING";
			}
			if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
				msg += "CALL_STATE_OFFHOOK";
			}
			if(state == TelephonyManager.CALL_STATE_IDLE) {
				msg += "CALL_STATE_IDLE";
			}
			msg += (" " + incomingNumber);
			Common.toast(msg);
			super.onCallStateChanged(state, incomingNumber);
		}
 
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);
		}

		public void onServiceStateChanged(ServiceState serviceState) {
			// Stores the raw ServiceState code, for example STATE_IN_SERVICE or
			// STATE_OUT_OF_SERVICE.
			mServiceState = serviceState.getState();
			super.onServiceStateChanged(serviceState);
		}
	}; 
}
