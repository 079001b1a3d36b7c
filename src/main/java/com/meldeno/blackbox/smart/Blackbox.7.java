package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Message;
import android.widget.ImageView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.Manager;

public class Blackbox extends Activity  {
	private static int failCount = 0;
	private static int failCount2 = 0;
	private static int failCount3 = 0;
	private static int failCount4 = 0;
	

	private Preview preview = null;
	private Preview preview2 = null;
	private Preview preview3 = null;
	private Preview preview4 = null;
	private boolean isWaitingPreview1 = false;
	private boolean isWaitingPreview2 = false;
	private boolean isWaitingPreview3 = false;
	private boolean isWaitingPreview4 = false;
	
	private Bitmap bm = null;
	private Bitmap bm2 = null;
	private Bitmap bm3 = null;
	private Bitmap bm4 = null;
	
	private boolean flagBusy = false;
	
	private int selected = 0;
	
	private Thread previewThread = null;
	private boolean previewThreadAbort = false;
	
	private Thread previewThread2 = null;
	private boolean previewThreadAbort2 = false;
	
	private Thread previewThread3 = null;
	private boolean previewThreadAbort3 = false;
	
	private Thread previewThread4 = null;
	private boolean previewThreadAbort4 = false;
	
	
	private int cMode = -1;
	private boolean isFirst = true;
	
	private boolean init_view_rate1 = false;
	private boolean init_view_rate2 = false;
	private boolean init_view_rate3 = false;
	private boolean init_view_rate4 = false;;
	
	private String err = null;
	
	private SelectedImage selected_image_view;
	
	private boolean getInfo = false;
	private boolean getInfo2 = false;
	private boolean getInfo3 = false;
	private boolean getInfo4 = false;
	
	/**
	 * Starts the preview thread for Common.ipAddr1. It logs in, loads the setup into
	 * Manager.mSettings1 and polls frames, posting 514 for each frame and 513 on failure.
	 */
	private void start_preview_1()
	{
		try
		{
			previewThreadAbort = false;
		
			previewThread = new Thread(new Runnable(){
				@Override
				public void run()
				{
					try
					{		
						// The preview object survives restarts, so a previous session on this
						// address is logged out before logging in again.
						Thread.sleep(500);
						
						if (preview != null){ preview.logoutDevice(Common.ipAddr1); }
						
						Thread.sleep(200);
						
						// The Preview is created only once and reused on every later restart of
						// this thread.
						if (preview == null){
							preview = new Preview(mHandler, Main.manager.mCommClient.mCgi);
						}
						
						SharedPreferences pref = getSharedPreferences("ssid", 0);
						
						// Credentials are keyed by the selected slot as a two-digit index, e.g.
						// selected = 3 reads "ssid_03_login_id". Missing keys give null, which is
						// passed to loginDevice as is.
						String loginId = pref.getString(String.format("ssid_%02d_login_id", selected), null);
						String loginPwd = pref.getString(String.format("ssid_%02d_login_pwd", selected), null);
						
						int res = preview.loginDevice(Common.ipAddr1, loginId, loginPwd);
						
						Thread.sleep(10);
						
						if (res == 0)
						{
							Main.manager.mCommClient.mCgi.info(Common.ipAddr1);
							
							byte[] data = Main.manager.mCommClient.mCgi.cgi18_getSetup(Common.ipAddr1);
							// The setup is stored even when it is null. Only a non-null setup for
							// the selected view posts 400.
							Manager.mSettings1.setData(data);
							
							if(data != null && selected_image_view.getResId() == R.id.ImageView01) {
								mHandler.sendEmptyMessage(400);
								Thread.sleep(10);
							}
							
							// The device time is set only while isFirst is true.
							if (isFirst){
								Main.manager.mCommClient.mCgi.cgi10_time_set(Common.ipAddr1, true);								
							}
												
							// The counter is static, so it is shared by every instance of this
							// activity. It is zeroed here before the first frame.
							failCount = 0;
							init_view_rate1 = false;
							
							// The loop runs until interrupt, abort, busy-free failure or a null
							// thread field. Each pass waits at least 150 ms, so a healthy stream
							// polls about six or seven times a second.
							while (!Thread.interrupted() && !previewThread.isInterrupted())
							{
								if (previewThread == null){
									Common.log_e("previewThread == null");
									break;
								}
								// The abort flag is consumed when seen, and it is also cleared at
								// start, so one request stops exactly one run.
								if (previewThreadAbort){
									Common.log_e("previewThreadAbort");
									previewThreadAbort = false;
									break;
								}
								
								// While flagBusy is set, all four threads idle in 150 ms steps.
								// These idle passes never touch the fail counters.
								if (flagBusy){
									Thread.sleep (150);
									continue;
								}
								
								if(!isWaitingPreview1)
								{
									
									Thread.sleep(150);
									// The current failCount is passed in, so showPreview sees how
									// many frames in a row have already failed.
									bm = preview.showPreview(Common.ipAddr1, failCount);
									if (bm != null)
									{
										mHandler.sendEmptyMessage(514);
										failCount = 0;
									}
									else
									{
										failCount++;
									}

									// Five null frames in a row end the loop. Any good frame
									// resets the count, so null, null, frame, null leaves
									// failCount at 1, not 3.
									if(failCount >= 5)
									{
										Common.log("preview fail count = MAX");
										
										if (previewThread == null){
											Common.log_e("previewThread == null");
											break;
										}
							
										String err = getResources().getString(R.string.preview_fail);
										Message msg = mHandler.obtainMessage(513, err);
										mHandler.sendMessage(msg);
										
										break;
									}
									
									// getInfo is a one-shot request. It is cleared before the
									// refresh, and it is served only while ImageView01 is the
									// selected view.
									if(getInfo && selected_image_view.getResId() == R.id.ImageView01 )	{
										getInfo = false;
										Main.manager.mCommClient.mCgi.info(Common.ipAddr1);
										mHandler.sendEmptyMessage(501);
									}
								}	
								
								
							}
						}					
						else
						{
							Common.log("login FAIL !!!!!");
							
							String err = Main.manager.mCommClient.mCgi.getErrorString();
							Message msg = mHandler.obtainMessage(513,err);
							mHandler.sendMessage(msg);
						}
					}
					catch(InterruptedException ex){
						Common.log("[preview] thread interrupt");
					}
					catch(Throwable e){
						Common.printStackTrace(e);
						mHandler.sendEmptyMessage(513);
					}
				}					
			});			
			// As a daemon, this thread does not keep the process alive on its own.
			previewThread.setDaemon(true);
			previewThread.start();	
		}
		catch(Throwable e){
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * 미리보기 스레드 2
	 */
	private void start_preview_2()
	{
		try
		{
			// This mirrors start_preview_1 for Common.ipAddr2 and Manager.mSettings2. It posts 504
			// per frame and 505 on login or fail-count failure.
			previewThreadAbort2 = false;
			
			previewThread2 = new Thread(new Runnable(){
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(500);
						
						if (preview2 != null){ preview2.logoutDevice(Common.ipAddr2); }
						
						Thread.sleep(200);
						
						if (preview2 == null){
							preview2 = new Preview(mHandler, Main.manager.mCommClient2.mCgi);
						}
						
						SharedPreferences pref = getSharedPreferences("ssid", 0);
						
						String loginId = pref.getString(String.format("ssid_%02d_login_id", selected), null);
						String loginPwd = pref.getString(String.format("ssid_%02d_login_pwd", selected), null);
						
						int res = preview2.loginDevice(Common.ipAddr2, loginId, loginPwd);
						Thread.sleep(10);
						
						if (res == 0)
						{
							Main.manager.mCommClient2.mCgi.info(Common.ipAddr2);
							
							byte[] data = Main.manager.mCommClient2.mCgi.cgi18_getSetup(Common.ipAddr2);
							Manager.mSettings2.setData(data);
													
							if(data != null && selected_image_view.getResId() == R.id.ImageView02 ) {
								mHandler.sendEmptyMessage(400);
								Thread.sleep(10);
							}
						
							if (isFirst){
								Main.manager.mCommClient2.mCgi.cgi10_time_set(Common.ipAddr2, true);							
							}
												
							failCount2 = 0;
							init_view_rate2 = false;
							
							while (!Thread.interrupted() && !previewThread2.isInterrupted())
							{
								if (previewThread2 == null){
									Common.log_e("previewThread2 == null");
									break;
								}
								if (previewThreadAbort2){
									Common.log_e("previewThreadAbort2");
									previewThreadAbort2 = false;
									break;
								}
								
								if (flagBusy){
									Thread.sleep (150);
									continue;
								}
								
								if(!isWaitingPreview2)
								{	
									Thread.sleep(150);
									bm2 = preview2.showPreview(Common.ipAddr2,failCount2);
																		
									if (bm2 != null) {										
										mHandler.sendEmptyMessage(504);										
										failCount2 = 0;
									}
									else
									{
										failCount2++;
									}

									if(failCount2 >= 5)
									{
										Common.log("preview2 fail count = MAX");
										
										if (previewThread2 == null){
											Common.log_e("previewThread2 == null");
											break;
										}
										String err = getResources().getString(R.string.preview_fail);
										Message msg = mHandler.obtainMessage(505, err);
										mHandler.sendMessage(msg);
										
										break;
									}
									
									if(getInfo2 && selected_image_view.getResId() == R.id.ImageView02 )
									{
										getInfo2 = false;
										Main.manager.mCommClient2.mCgi.info(Common.ipAddr2);
										mHandler.sendEmptyMessage(501);
									}	
								}
								
							}
							
						}
						else
						{
							Common.log("login FAIL !!!!!");
							
							String err = Main.manager.mCommClient2.mCgi.getErrorString();
							Message msg = mHandler.obtainMessage(505,err);
							mHandler.sendMessage(msg);
						}
					}
					catch(InterruptedException ex){
						Common.log("[preview] thread interrupt");
					}
					catch(Throwable e){
						Common.printStackTrace(e);
						mHandler.sendEmptyMessage(1);
					}
				}					
			});				
			previewThread2.setDaemon(true);
			previewThread2.start();		
		}
		catch(Throwable e){
			Common.printStackTrace(e);	
		}
	}
	
	/**
	 * 미리보기 스레드 3
	 */
	private void start_preview_3()
	{
		try
		{
			// This mirrors start_preview_1 for Common.ipAddr3 and Manager.mSettings3, with 509 per
			// frame and 510 on failure.
			previewThreadAbort3 = false;
			
			previewThread3 = new Thread(new Runnable(){
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(500);
						
						if (preview3 != null){ preview3.logoutDevice(Common.ipAddr3); }
						
						Thread.sleep(200);
						
						if (preview3 == null){
							preview3 = new Preview(mHandler, Main.manager.mCommClient3.mCgi);
						}
						
						SharedPreferences pref = getSharedPreferences("ssid", 0);
						
						String loginId = pref.getString(String.format("ssid_%02d_login_id", selected), null);
						String loginPwd = pref.getString(String.format("ssid_%02d_login_pwd", selected), null);
						
						int res = preview3.loginDevice(Common.ipAddr3, loginId, loginPwd);
						Thread.sleep(10);
						
						if (res == 0)
						{
							Main.manager.mCommClient3.mCgi.info(Common.ipAddr3);
							
							byte[] data = Main.manager.mCommClient3.mCgi.cgi18_getSetup(Common.ipAddr3);
							Manager.mSettings3.setData(data);
													
							if(data != null && selected_image_view.getResId() == R.id.ImageView03) {
								mHandler.sendEmptyMessage(400);
								Thread.sleep(10);
							}
							
							if (isFirst){
								Main.manager.mCommClient3.mCgi.cgi10_time_set(Common.ipAddr3, true);								
							}
												
							failCount3 = 0;
							init_view_rate3 = false;
							
							while (!Thread.interrupted() && !previewThread3.isInterrupted())
							{
								if (previewThread3 == null){
									Common.log_e("previewThread3 == null");
									break;
								}
								if (previewThreadAbort3){
									Common.log_e("previewThreadAbort3");
									previewThreadAbort3 = false;
									break;
								}
								
								if (flagBusy){																		
									Thread.sleep (150);
									continue;
								}
								
								if(!isWaitingPreview3)
								{	
									Thread.sleep(150);
									bm3 = preview3.showPreview(Common.ipAddr3,failCount3);
									
									if (bm3 != null) {										
										mHandler.sendEmptyMessage(509);									
										failCount3 = 0;
									}
									else
									{
										failCount3++;
									}

									if(failCount3 >= 5)
									{
										Common.log("preview3 fail count = MAX");
										
										if (previewThread3 == null){
											Common.log_e("previewThread3 == null");
											break;
										}
							
										String err = getResources().getString(R.string.preview_fail);
										Message msg = mHandler.obtainMessage(510, err);
										mHandler.sendMessage(msg);
										
										break;
									}
									
									if(getInfo3 && selected_image_view.getResId() == R.id.ImageView03) {
										getInfo3 = false;
										Main.manager.mCommClient3.mCgi.info(Common.ipAddr3);
										mHandler.sendEmptyMessage(501);
									}	
								}
								
							}
							
						}
						else
						{
							Common.log("login FAIL !!!!!");
							
							String err = Main.manager.mCommClient3.mCgi.getErrorString();
							Message msg = mHandler.obtainMessage(510,err);
							mHandler.sendMessage(msg);
						}
					}
					catch(InterruptedException ex){
						Common.log("[preview] thread interrupt");
					}
					catch(Throwable e){
						Common.printStackTrace(e);
						mHandler.sendEmptyMessage(510);
					}
				}					
			});				
			previewThread3.setDaemon(true);
			previewThread3.start();		
		}
		catch(Throwable e){
			Common.printStackTrace(e);	
		}
	}
	
	/**
	 * 미리보기 스레드 4
	 */
	private void start_preview_4()
	{
		try
		{
			// This mirrors start_preview_1 for Common.ipAddr4 and Manager.mSettings4, with 511 per
			// frame and 512 on failure.
			previewThreadAbort4 = false;
			
			previewThread4 = new Thread(new Runnable(){
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(500);
						
						if (preview4 != null){ preview4.logoutDevice(Common.ipAddr4); }
						
						Thread.sleep(200);
						
						if (preview4 == null){
							preview4 = new Preview(mHandler, Main.manager.mCommClient4.mCgi);
						}
						
						SharedPreferences pref = getSharedPreferences("ssid", 0);
						
						String loginId = pref.getString(String.format("ssid_%02d_login_id", selected), null);
						String loginPwd = pref.getString(String.format("ssid_%02d_login_pwd", selected), null);
						
						int res = preview4.loginDevice(Common.ipAddr4, loginId, loginPwd);
						Thread.sleep(10);
						
						if (res == 0)
						{
							Main.manager.mCommClient4.mCgi.info(Common.ipAddr4);
							
							byte[] data = Main.manager.mCommClient4.mCgi.cgi18_getSetup(Common.ipAddr4);
							Manager.mSettings4.setData(data);
													
							if(data != null && selected_image_view.getResId() == R.id.ImageView04 )	{
								mHandler.sendEmptyMessage(400);
								Thread.sleep(10);
							}
							
							if (isFirst){
								Main.manager.mCommClient4.mCgi.cgi10_time_set(Common.ipAddr4, true);								
							}
												
							failCount4 = 0;
							init_view_rate4 = false;
							
							while (!Thread.interrupted() && !previewThread4.isInterrupted())
							{
								if (previewThread4 == null){
									Common.log_e("previewThread4 == null");
									break;
								}
								if (previewThreadAbort4){
									Common.log_e("previewThreadAbort4");
									previewThreadAbort4 = false;
									break;
								}
								
								if (flagBusy){																		
									Thread.sleep (150);
									continue;
								}
								
								if(!isWaitingPreview4)
								{	
									Thread.sleep(150);
									bm4 = preview4.showPreview(Common.ipAddr4,failCount4);
									
									if (bm4 != null) {										
										mHandler.sendEmptyMessage(511);
										failCount4 = 0;
									}
									else
									{
										failCount4++;
									}

									if(failCount4 >= 5)
									{
										Common.log("preview4 fail count = MAX");
										
										if (previewThread4 == null){
											Common.log_e("previewThread4 == null");
											break;
										}
										String err = getResources().getString(R.string.preview_fail);
										Message msg = mHandler.obtainMessage(512, err);
										mHandler.sendMessage(msg);
										
										break;
									}
									
									if(getInfo4 && selected_image_view.getResId() == R.id.ImageView04 ) {
										getInfo4 = false;
										Main.manager.mCommClient4.mCgi.info(Common.ipAddr4);
										mHandler.sendEmptyMessage(501);
									}	
								}
								
							}
							
						}
						else
						{
							Common.log("login FAIL !!!!!");
							String err = Main.manager.mCommClient4.mCgi.getErrorString();
							Message msg = mHandler.obtainMessage(512, err);
							mHandler.sendMessage(msg );
						}
					}
					catch(InterruptedException ex){
						Common.log("[preview] thread interrupt");
					}
					catch(Throwable e){
						Common.printStackTrace(e);
						mHandler.sendEmptyMessage(512);
					}
				}					
			});				
			previewThread4.setDaemon(true);
			previewThread4.start();		
		}
		catch(Throwable e){
			Common.printStackTrace(e);	
		}
	}
	
	/**
	 * Restarts every preview: views 1 and 2 always, and 3 and 4 only in mode 100003.
	 */
	private void startPreview2()
	{
		try
		{
			// Everything is stopped before any thread starts, so the old and new threads never
			// share the preview fields.
			stopPreview(0);
			
			// Drops any pending 1002 so it cannot fire after the restart.
			mHandler.removeMessages(1002);
			
			Common.log_e("");
			
			setButton(true);
			
			startProgress(getResources().getString(R.string.loading));
			
			Common.log("preview Progress!!!!!!!!!!!!!!");
			
			start_preview_1();
			start_preview_2();
			
			if (cMode == 100003)
			{
				start_preview_3();
				
				// View 4 is started only when its address is configured.
				if (Common.ipAddr4 != null){
					start_preview_4();
				}

			}	
		}
		catch(Throwable e){
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Restarts only the flagged views. Each stopPreview call gets the same code its thread posts
	 * on failure.
	 */
	private void startPreviewEX(boolean restart1, boolean restart2, boolean restart3, boolean restart4)
	{
		try
		{			
			if (restart1){ stopPreview(513); }
			if (restart2){ stopPreview(505); }
			if (restart3){ stopPreview(510); }
			if (restart4){ stopPreview(512); }
			
			mHandler.removeMessages(1002);
			
			Common.log_e("");
			
			startProgress(getResources().getString(R.string.loading));
			
			// All stops come before any start, so a restarted thread never overlaps the one it
			// replaces.
			if (restart1){ start_preview_1(); }
			if (restart2){ start_preview_2(); }
			if (restart3){ start_preview_3(); }
			if (restart4){ start_preview_4(); }
			
		}
		catch(Throwable e){
			Common.printStackTrace(e);
		}
	}
	
	
	/**
	 * A null view is ignored, and a failure to set the background is only logged.
	 */
	private void setImageViewBorder(ImageView image, int resId){
		if (image != null){
			try{
				image.setBackgroundResource(resId);
			}
			catch(Throwable e){
				Common.printStackTrace(e);
			}
		}
	}
	
	/**
	 * Maps Main.selectedClient to its address and view, checking addresses 1 to 4 in order, so the
	 * first equal address wins. A null selectedClient throws here and is only logged, leaving
	 * Common.ipAddr unchanged.
	 */
	private void setResetSelectedImageView()
	{
		try
		{
			if (Main.selectedClient.equals(Common.ipAddr1))
			{
				Common.ipAddr = Common.ipAddr1;
				selected_image_view.putResIdAndViewNum(R.id.ImageView01);
			}
			else if (Main.selectedClient.equals(Common.ipAddr2))
			{
				Common.ipAddr = Common.ipAddr2;
				selected_image_view.putResIdAndViewNum(R.id.ImageView02);
			}
			else if (Main.selectedClient.equals(Common.ipAddr3))
			{
				Common.ipAddr = Common.ipAddr3;
				selected_image_view.putResIdAndViewNum(R.id.ImageView03);
			}
			else if (Main.selectedClient.equals(Common.ipAddr4))
			{
				Common.ipAddr = Common.ipAddr4;
				selected_image_view.putResIdAndViewNum(R.id.ImageView04);
			}
			else
			{
				// No match falls back to the first view and address.
				Common.ipAddr = Common.ipAddr1;
				selected_image_view.putResIdAndViewNum(R.id.ImageView01);
			}	
		}
		catch(Throwable e){
			Common.printStackTrace(e);
		}
	}
}
