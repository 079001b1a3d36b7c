/*
 * Drives a remote motor device from the phone and shows a live camera preview. Fling gestures and
 * accelerometer tilts are turned into the arrow view ids and passed to onClick, which maps each id
 * to a direction word sent through the shared CGI client, or to capture or finish. onResume
 * registers the sensor, shows a loading dialog, builds a new Preview and starts a background
 * thread that fetches a frame every half second and hands it to mHandler on the UI thread. onPause
 * stops that thread and the sensor. Five failed fetches in a row end the thread and raise a retry
 * dialog, whose retry runs onPause and then onResume again.
 */
package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.meldeno.blackbox.common.Common;

public class Robot extends Activity implements SensorEventListener 
{
	
	/**
	 * Number of consecutive null frames before the preview thread stops; failCount resets to 0 on
	 * every frame that arrives, so only an unbroken run of 5 failures ends it.
	 */
	private static final int MAX_FAIL_NUM=5;
	
	// fail count for retry
	private static int failCount=0;
	/**
	 * Keeps retry dialogs from stacking; it is set when message 1 shows one and cleared by that
	 * dialog's retry, cancel and back-key handlers.
	 */
	private boolean isShowingDialog=false;
	
	private  GestureDetector mGestures = new GestureDetector( new GestureDetector.SimpleOnGestureListener() 
	{
		@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY)
        {
        	Common.log("x1="+e1.getX()+",y1="+e1.getY()+", "+"x2="+e2.getX()+",y2="+e2.getY()+", "+"vx="+velocityX+",vy="+velocityY);
        	
        	int id=0;
        	
        	// Picks the dominant axis by speed, then the direction by start and end positions:
        	// vx=900, vy=-150 with x going from 100 to 400 gives right. The other listener methods
        	// only log and defer to the defaults.
        	if(Math.abs(velocityX) > Math.abs(velocityY))
        	{
        		if(e1.getX() < e2.getX())
        		{
        			id=R.id.right;
        		}
        		else
        		{
        			id=R.id.left;
            	}
        	}
        	else
        	{
        		if(e1.getY() < e2.getY())
        		{
        			id=R.id.down;
        		}
        		else
        		{
        			id=R.id.up;
        		}
        	}
        	
        	
        	if(id > 0)
	        {
        		// Looks up the arrow view so the fling reuses onClick's id-to-command mapping; if
        		// the layout lacks that id, the event falls through to the default handler.
        		View view= findViewById(id);
        		
				if(view != null)
				{
					onClick(view);
					return true;
				}
	        }
        	
            return super.onFling(e1, e2, velocityX, velocityY); 
        };  
        
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
        	Common.log(e1.getAction() + ", X = " + distanceX + ", Y = " + distanceY);
        	return super.onScroll(e1, e2, distanceX, distanceY);
        }
        
        public boolean onDoubleTap(MotionEvent event)
        {
        	Common.log(event.getAction()+"");
        	return super.onDoubleTap(event);
        }
        
		public boolean onDoubleTapEvent(MotionEvent event)
        {
			Common.log(event.getAction()+"");
			return super.onDoubleTapEvent(event);
		}

		public boolean onDown(MotionEvent event)
        {
			Common.log(event.getAction()+"");
			return super.onDown(event);
		}

		public void onLongPress(MotionEvent event)
        {
			Common.log(event.getAction()+"");
			super.onLongPress(event);
		}

		public void onShowPress(MotionEvent event)
        {
			Common.log(event.getAction()+"");
			super.onShowPress(event);
		}

		public boolean onSingleTapConfirmed(MotionEvent event)
        {
			Common.log(event.getAction() + "");
			return super.onSingleTapConfirmed(event);
		}

		public boolean onSingleTapUp(MotionEvent event) 
		{
			Common.log(event.getAction() + "");
			return super.onSingleTapUp(event);
		}
	});	
	
	private SensorManager sensorManager=null;
	
	/** Called when the activity is first created. */
    
   
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.robot);
        
    	sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
    	mImageView=(ImageView)findViewById(R.id.robot_preview);
    	
    	isShowingDialog=false;
    }
    
    /**
     * Maps an arrow id to the command word for the device (up sends go, down sends back), ok to a
     * frame capture and cancel to closing the activity; any exception is logged so a failed
     * command does not crash the UI.
     */
    public void onClick(View v)
    {
    	try{
	    	switch(v.getId())
	    	{
	    	case R.id.up:
	    		process("go");
	    		break;
	    	case R.id.left:
	    		process("left");
	    		break;
	    	case R.id.stop:
	    		process("stop");
	    		break;
	    	case R.id.right:
	    		process("right");
	    		break;
	    	case R.id.down:
	    		process("back");
	    		break;
	    	case R.id.ok:
	    		capture();
	    		break;
	    	case R.id.cancel:
	    		finish();
	    		break;
	    	}
    	}catch(Throwable e){Common.printStackTrace(e);}
    }
 
    
    private void process(String direction)
    {
    	try{
    		Common.log(direction);
			// Sends the command over the shared CGI client to the address held in Common.ipAddr;
			// errors are logged and the command is not retried.
			Main.manager.mCommClient.mCgi.cgi22_motor(Common.ipAddr, direction);
    	}
    	catch(Throwable e){Common.printStackTrace(e);}
    }
    
    private void capture()
    {
    	// Only raises the capture flag on the current Preview; the success toast comes from the
    	// Common.CAPTURE case of mHandler, which that Preview was given.
    	if(preview != null)
    	{
	    	preview.capture=true;
    	}
    	else
    	{
    		Common.toast(getResources().getString(R.string.capture_fail_not_preview));
    	}
    }
    
    
    @Override
	public boolean onTouchEvent(MotionEvent evt) 
    {
		if(mGestures != null)
		{
			// Every touch goes to the gesture detector first so flings become commands, and the
			// default result is still returned.
			mGestures.onTouchEvent(evt); 
		}
		
		return super.onTouchEvent(evt);
	}
    
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	if(sensorManager != null)
    	{
    		// 2 is SensorManager.SENSOR_DELAY_UI on the FASTEST(0) to NORMAL(3) scale.
    		int delay=2;
    		
    		// FASTEST/GAME/UI/NORMAL
    		boolean ret=sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), delay);
    		
    		if(!ret)
    		{
    			Common.log_w("ACCELEROMETER not found!!!");
    		}
    	}
    	
    	// Reset here because the counter is static and would otherwise keep the value from the
    	// failed run that led to a retry.
    	failCount=0;
    	
    	String msg=this.getResources().getString(R.string.loading);
		progressDialog=ProgressDialog.show(this, null, msg, true, false);
		
		// A new Preview on each resume, so the thread started next and capture() both use this
		// instance.
		preview=new Preview(mHandler,Main.manager.mCommClient.mCgi);
		
		startThread();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	// Stopping the thread also dismisses any loading dialog still showing from onResume.
    	stopThread();
    	
    	if(sensorManager != null)
    	{
    		sensorManager.unregisterListener(this);
    	}
    }

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	public void onSensorChanged(SensorEvent event) {
		
		double x=event.values[SensorManager.DATA_X];
		double y=event.values[SensorManager.DATA_Y];
		double z=event.values[SensorManager.DATA_Z];
		
		int id=0;
		
		// A tilt beyond 5 on the dominant axis picks a direction: x=1, y=7 gives right and x=-6,
		// y=2 gives up. Readings within ±5 on both axes send nothing, and each event past the
		// threshold sends the command again at the rate set in onResume.
		if(Math.abs(y) > Math.abs(x))
		{
			if(y > 5){
				// right
				id=R.id.right;
				
			}
			else if(y < -5){
				// left
				id=R.id.left;
			}
		}
		else
		{
			if(x > 5){
				// down
				id=R.id.down;
			}
			else if(x < -5){
				// up
				id=R.id.up;
			}
		}
		
		if(id > 0)
		{
			View view= findViewById(id);
			if(view != null)
			{
				onClick(view);
			}
		}
		
	}
	
	ImageView mImageView=null;
	ProgressDialog progressDialog=null;
	Thread previewThread=null;
	Preview preview=null;
	
	// flag for busy setting bitmap
	volatile boolean flagBusy=false;
	
	
	/**
	 * Runs on the UI thread: message 0 shows the frame in bm and dismisses the loading dialog, and
	 * 1 reports that the fetch loop gave up. Common.CAPTURE must differ from 0 and 1 for the
	 * switch to compile.
	 */
	Handler mHandler=new Handler(){
		
		public void handleMessage(Message msg)
		{
			try{
				switch(msg.what)
				{
				case 0:
					// show preview image
					flagBusy=true;
					mImageView.setImageBitmap(bm);
					progressDialog.dismiss();
					System.gc();
					break;
				case 1:
					// retry failed
					stopThread();
					
					if(isShowingDialog == false)
					{
						isShowingDialog=true;
						showAlertDialog(0);
					}
					break;
				case Common.CAPTURE:
					// capture success
					Common.toast(getResources().getString(R.string.capture_success));
					break;	
				default:
					Common.log_e("programming error");
					break;
				}
				
			}catch(Throwable e){Common.printStackTrace(e);}
			
			// Clearing flagBusy after any message lets the fetch loop go on; while it is set, the
			// loop only sleeps in 500 ms steps, so bm is not replaced before setImageBitmap has
			// run.
			if(flagBusy)  flagBusy=false;
		}
	};	
        
    Bitmap bm=null;	
        
	private void previewRetry()
	{
		// Restarts the whole preview cycle: the sensor is registered again, and a new loading
		// dialog, a new Preview and a fresh thread start with failCount at 0.
		onPause();
		onResume();
	}
	
    private void startThread()
	{
		previewThread = new Thread(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					// Each pass waits 500 ms, so a working link is polled about twice a second;
					// the current failCount is passed to showPreview along with the address.
					while(true) 
					{
						if(flagBusy) 
						{
							Thread.sleep(500L);
							continue;
						}
						
						Thread.sleep(500L);
						
						bm=preview.showPreview(Common.ipAddr,failCount);
						
						if(bm != null)
						{
							// Set before posting, so no fetch replaces bm until the handler has
							// shown it.
							flagBusy=true;
							mHandler.sendEmptyMessage(0);
							
							failCount=0;
						}
						else
						{
							failCount++;
						}
						
						// Example: null, null, frame, then five nulls; the frame resets the count,
						// and the fifth later null reaches 5, posts message 1 and leaves the loop.
						if(failCount == MAX_FAIL_NUM)
						{
							mHandler.sendEmptyMessage(1);
							break;
						}
					}
				} 
				catch(InterruptedException e) 
				{
					// ignore on purpose
					Common.log("CGI thread interrupt ");
				}
				catch(Throwable e){Common.printStackTrace(e);}
			}
		});
		
		previewThread.start();
	}
	
    void stopThread()
	{
	    if( previewThread != null ){
			if( previewThread.isAlive() ){
				// The interrupt makes the thread's next sleep throw InterruptedException, which
				// ends the loop with only a log line.
				previewThread.interrupt();
			}
		}
	    
	    if(progressDialog != null)
	    {
	    	if(progressDialog.isShowing())
	    		progressDialog.dismiss();
	    }
	}
	
	/**
	 * Only index 0 is handled: a retry dialog whose retry button reruns the preview cycle, while
	 * cancel and back only close it and leave the preview stopped.
	 */
	private void showAlertDialog(final int index){
		switch(index)
		{
		case 0:
			
			new AlertDialog.Builder(Robot.this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.alert)
			.setMessage(R.string.preview_fail)
			.setPositiveButton(R.string.alert_dialog_retry, 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton){
											isShowingDialog=false;
											dialog.dismiss();
											previewRetry();
										}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					isShowingDialog=false;
					dialog.dismiss();
				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener(){

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret=false;
					
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ){
						isShowingDialog=false;
						dialog.dismiss();
						ret=true;
					}
					return ret;
				}})
			.show();
			
			break;
		}
	}
	
}
