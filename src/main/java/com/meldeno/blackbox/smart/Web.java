/*
 * Shows a web page whose URL arrives in the intent extra "extra", with JavaScript, zoom and wide
 * viewport turned on and an optional initial scale worked out from the "extraInt" width.
 * MyWebClient keeps navigation inside the view and hands tel: links to the dialer. Back walks the
 * page history and, once it is empty, asks the parent MainGroup to go back.
 */
package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldeno.blackbox.common.Common;

public class Web extends Activity{
    /** Called when the activity is first created. */	
	WebView web=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
        	Common.log("Web!!!!!!!!!!!!!!!!!!!!!!!!!");
        	setContentView(R.layout.web);	
        	
        	web=(WebView)findViewById(R.id.web);
        	
        	if(web != null)
        	{
        		web.setWebViewClient(new MyWebClient());
        		
        		try
        		{
                	// scale page so its width fits the screen
        			int scale=getIntent().getIntExtra("extraInt", 0);
                	// A missing or non-positive width leaves the WebView's default scale.
                	if(scale > 0)
                		web.setInitialScale(getScale(scale));
                	
                }catch(Throwable e){Common.printStackTrace(e);}
        		
        		try
        		{
                	// enable zoom
        			WebSettings set=web.getSettings();
        			set.setJavaScriptEnabled(true);
        			set.setBuiltInZoomControls(true);
        			set.setSupportZoom(true);
        			set.setUseWideViewPort(true);
                }catch(Throwable e){Common.printStackTrace(e);}
        		
        		String url=getIntent().getStringExtra("extra");
        		
        		// Nothing is loaded for a null or empty URL.
        		if(url != null && url.length()>0)
        			web.loadUrl(url);
        	}
        } catch(Throwable e){Common.printStackTrace(e);}
    }
    
    class MyWebClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			try
			{
				Common.log("shouldOverrideUrlLoading");
				
				if( url.startsWith( "tel:" ) ) {
					Intent i=new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(i);
				}
				else
				{
					view.loadUrl(url);
				}
			}
			catch(Throwable e){Common.printStackTrace(e);}
			
			// Returning true tells the WebView that this method handled the link, because the load
			// was already started here or sent to the dialer.
			return true;
		}
	}
    
    @Override
	public void onBackPressed() {
		try{
			Common.log("[WEB VIEW] back key pressed ! ");
			if( web != null && web.canGoBack() ) {			
				Common.log("[WEB VIEW] web go Back ! ");
				web.goBack();
				
			} else {
				Common.log("[WEB VIEW] go Main Menu ! ");
				// Assumes this activity is hosted in a MainGroup; any other parent makes the cast
				// throw, and the exception is only logged.
				MainGroup parent = (MainGroup)getParent();
				parent.back();
			}
		}catch(Throwable e){Common.printStackTrace(e);}
	}
    
    private int getScale(final int PIC_WIDTH)
	{
		// If the display lookup fails, this 100 percent default is returned.
		int scale=100;

		try{
			Common.log("" + PIC_WIDTH);
			
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth();

			// Double division keeps the fraction: a 480-pixel screen and width 960 give 0.5, so
			// the scale is 50 percent, where integer division would give 0.
			Double val = new Double(width) / new Double(PIC_WIDTH);

			val=val * 100d;
			scale= val.intValue();
			
		}catch(Throwable e){Common.printStackTrace(e);}
		
		return scale;
	}
}
