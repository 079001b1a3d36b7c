package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.os.Handler;

/**
 * The in-app player (Filelist starts it; NetworkManager sends it message 1000 with the Wi-Fi
 * signal level in arg1 through Main.mPlayer.mHandler). Only what its callers need for now.
 */
public class Player extends Activity {
	public Handler mHandler = null;
}
