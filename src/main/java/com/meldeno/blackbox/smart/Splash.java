/*
 * Shows the splash layout with window animations off, ignores the back key, and stores itself in
 * Main.splash so other code can reach this instance.
 */
package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.os.Bundle;

import com.meldeno.blackbox.common.Common;

public class Splash extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
        	setContentView(R.layout.splash);	
        	 
        	getWindow().setWindowAnimations(0);
        	
        	Main.splash=this;
        	
        } catch(Throwable e){Common.printStackTrace(e);}
    }

    
    
    @Override
	public void onBackPressed() {
		// block back key
		Common.log("");
	}
}
