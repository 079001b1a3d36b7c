/*
 * Runs file copy, delete, format and APK download jobs on a worker thread and shows their progress
 * in dialogs. Each job stores the caller's Handler in mHandler and opens a dialog. Its worker then
 * calls the shared Main.manager file and CGI objects and posts a Common.FILE result code to that
 * handler. Copy and APK jobs use the transfer dialog: setTransferDialog fills in amounts and
 * times, and its back key sets the shared downloadCancel flags. Delete and format jobs use the
 * spinner from startProgress. stopTransferDialog and stopProgress dismiss their dialog and
 * interrupt the worker.
 */
package com.meldeno.blackbox.smart;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.FileManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FileProgress {
	
	
	//for Transfer Dialog
	private Dialog transferDialog = null;
	private TextView progress_download_recv = null;
	private TextView progress_download_time = null;
	private ProgressBar progressbar  = null;
	
    /**
     * Set when the transfer dialog is shown; setTransferDialog measures elapsed time from it.
     */
    private Date tStart = null;
    private Date tCurrent = null;
    /**
     * Receives the result codes; each new job overwrites it, so only the latest caller hears from
     * the worker.
     */
    private Handler mHandler = null; 
    private int mIndex = 0;
    private int mPosition = 0;
    private int mWhere = 0;
    private long tSpan;
    private long tDuration;
    
    private boolean isDevice = false;
    
    private ProgressDialog progressDialog = null;   
    /**
     * fileCopy and downloadAndInstallApk refuse to start while this thread is alive, and both stop
     * methods interrupt it.
     */
    private Thread fileThread = null;
    
    private String apk_url = null;
    private String apk_filename = null;
    /**
     * Passed unchanged to downloadFile for the APK download.
     */
    private int apk_count = 100;
    
	public void fileCopy (Context context, Handler handler, int index, int where, int size)
	{
		// A second copy request while a worker runs is only logged; no dialog appears and no
		// message is sent.
		if(fileThread != null && fileThread.isAlive()) {
			Common.log("file thread is Alive !!");
		}
		else {
			// Clears both cancel flags so that a cancel left over from an earlier transfer does
			// not stop this one.
			Main.manager.mCommClient.mCgi.downloadCancel = Main.manager.fileManager.downloadCancel = false;
			
			mHandler = handler;
			mIndex = index;
			mWhere = where;
			
			startTransferDialog(context, size);
			fileThread = new Thread (new Runnable() {
				public void run() {
					try {	
						// Device files are fetched over HTTP into the local folder; any other
						// storage goes through fileManager.transferTo.
						if(mWhere == Common.STORAGE.DEVICE) {
							String source = Main.manager.fileManager.getHttpURL(mIndex);
							Common.log("[FILELIST] Download Source : " + source);
							
							String filename = Main.manager.fileManager.getFilename(mIndex);
							String dest = FileManager.getFolderPath() + filename;
							Common.log("[FILELIST] Download Source : " + dest);
							
							Main.manager.fileManager.mkdirFolder(FileManager.getFolderPath());
							
							// Refuses a filename that resolves outside the download folder, such
							// as one containing "../".
							if(!isInsideFolder(FileManager.getFolderPath(), dest)) {
								Thread.sleep(10);
								mHandler.sendEmptyMessage(Common.FILE.COPY_FAIL);
								return;
							}
							
							File file = new File(dest);
							// A local copy that already exists is reported as COPY_EXIST without
							// downloading again.
							if(file.exists()) {
								mHandler.sendEmptyMessage(Common.FILE.COPY_EXIST);
								return;
							}
							
							if(Main.manager.mCommClient.mCgi.downloadFile(source, dest, mHandler)) {
								Thread.sleep(10);
								Main.manager.fileManager.addMediaScanner(dest);
								// The matching .dat file is fetched after the video with a null
								// handler. It reports no progress, and its result does not change
								// the success message.
								final String dataSource = source.replace(".mp4", ".dat");
								final String dataDest = dest.replace(".mp4", ".dat");

								Main.manager.mCommClient.mCgi.downloadFile(dataSource, dataDest, null);
								Thread.sleep(10);
								mHandler.sendEmptyMessage(Common.FILE.COPY_SUCCESS);
							}
							// A cancelled copy has posted 512 already.
							else if(!Main.manager.mCommClient.mCgi.downloadCancel) {
								Thread.sleep(10);
								mHandler.sendEmptyMessage(Common.FILE.COPY_FAIL);
							}
						}
						else {
							// In this branch, a failed transfer that was not cancelled is reported
							// as COPY_EXIST rather than COPY_FAIL.
							if(Main.manager.fileManager.transferTo(mHandler, mIndex, mWhere))
								mHandler.sendEmptyMessage(Common.FILE.COPY_SUCCESS);
							else if(!Main.manager.fileManager.downloadCancel)
								mHandler.sendEmptyMessage(Common.FILE.COPY_EXIST);
						}

						// If a stop method interrupts one of these sleeps, the worker ends through
						// the InterruptedException branch without posting another result.
						Thread.sleep(10);
					} catch(InterruptedException e) {
						Common.log("[device file delete] thread interrupt ");
					} catch(Throwable e) {
						Common.printStackTrace(e);
					}
					
				}
			});
			fileThread.start();
		}
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The added separator keeps a
	 * sibling folder such as /data/files2 from matching /data/files.
	 */
	private static boolean isInsideFolder(String folder, String path) throws IOException
	{
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	private void startTransferDialog (Context context, int size)
	{
		startTransferDialog(context, size, R.string.file_copying_1);
	}
	
	private void startTransferDialog (Context context, int size, int resid)
    {       
        try {
        	Common.log("filesize size : " + size);
            // The Dialog is reused across transfers until stopTransferDialog clears it; its
            // content and key listener are set again each time.
            if(transferDialog == null) {
            	transferDialog = new Dialog (context);
            }
            
            transferDialog.setContentView(R.layout.progressbar_download);
            transferDialog.setTitle(context.getResources().getString(resid));
            
            transferDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    Common.log("Dialog onKey - ACTION_DOWN! keyCode :  " + keyCode);
                    // Back sets both cancel flags and consumes the key. Because of
                    // setCancelable(false), the dialog stays open until stopTransferDialog
                    // dismisses it.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    	Main.manager.mCommClient.mCgi.downloadCancel = Main.manager.fileManager.downloadCancel = true;
                    	return true;
                    }
                    else
                    	return false;
                }
            });
            
            progressbar = (ProgressBar)transferDialog.findViewById(R.id.progress_download);
            progressbar.setProgress (0);
            progressbar.setMax (100);
            progress_download_recv = (TextView)transferDialog.findViewById(R.id.progress_download_recv);
            progress_download_time = (TextView)transferDialog.findViewById(R.id.progress_download_time);
            transferDialog.setCancelable(false); 
            transferDialog.setCanceledOnTouchOutside (false);
         
            transferDialog.show();
            // Start time for the elapsed and estimated times shown by setTransferDialog.
            tStart = new Date();                
    	} catch(Throwable e) {
    		Common.printStackTrace(e);
    	}
    }
    
    /**
     * value is the progress reported for the transfer and size is its total in bytes; nothing
     * happens unless the transfer dialog is showing.
     */
    public void setTransferDialog (int value, int size) 
    {
    	try {
    		if(transferDialog == null || !transferDialog.isShowing() )
        		return;
    		
    		int current;
    		int duration;
    		String sizeString;
    		// above 10 MB the received amount is shown in KB
    		if(size > 10485760) {
    			current = (int) (value / FileManager.KB);
    			duration = Main.manager.fileManager.getFileSizeInteger(size);
    			sizeString = Main.manager.fileManager.getFileSizeString(size);
    		}
    		else {
    			// Below the threshold, value is used as it is and compared with size expressed in
    			// KB.
    			current = value;
    			duration = (int) (size / FileManager.KB);
    			sizeString = Main.manager.fileManager.getFileSizeKBString(size);
    		}
    		
    		int prg_percent = 0;
            // A zero total leaves the bar at 0 instead of dividing by zero.
            if(duration != 0) 
            	prg_percent = (int)(100.0f * current / duration);
            
            progressbar.setProgress(prg_percent);
            
            String str = String.format("%d / %s (%d%%)", current, sizeString, prg_percent);
            progress_download_recv.setText(str);
            
            tCurrent = new Date();
            tSpan = tCurrent.getTime() - tStart.getTime();
            // Estimates the total time by scaling elapsed time up to 100 percent: 30 s at 25
            // percent gives 120 s, shown as "00:30 / 02:00".
            tDuration = prg_percent == 0 ? tSpan : (long)(100.0f * tSpan / prg_percent);
                       
            // Keeps the estimate from falling below the time already elapsed.
            if(tDuration < tSpan)
            	tDuration = tSpan;
            
            SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
            // Formatting a millisecond span in UTC prints it as the minutes and seconds of a
            // duration.
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String strSpan = timeFormat.format(tSpan);
            String strDuration = timeFormat.format(tDuration);
            
            str = String.format("%s / %s", strSpan, strDuration);
            // Until a percentage is reached, only the elapsed time is shown.
            progress_download_time.setText(prg_percent == 0 ? strSpan : str);
    	} catch(Throwable e) {
    		Common.printStackTrace(e);
    	}
    }
    
    
    
    public void stopTransferDialog()
    {
    	try {
    		if(transferDialog != null && transferDialog.isShowing() ) {
    			transferDialog.dismiss();
    			transferDialog = null;
    		}
    		
    		if(fileThread != null && fileThread.isAlive()) {
    			fileThread.interrupt();
    			fileThread = null;
    		}
    	} catch(Throwable e) {
    		Common.printStackTrace(e);
    	}
    }
    
    /**
     * Treats the argument as a local path and deletes that file and its paired .mp4 or .dat file;
     * for example, clip.mp4 also removes clip.dat. Returns true unless an exception occurs, even
     * when neither file existed.
     */
    public boolean downloadFileCancel(String url) {
		boolean result = false;
		
    	try {
    		Common.log(url);
    		String other = null;
    		
    		if(url.endsWith(".mp4"))
    			other = url.replace(".mp4", ".dat");
    		else if(url.endsWith(".dat"))
    			other = url.replace(".dat", ".mp4");

    		File file = new File(url);
    		if(file.exists())
    			file.delete();
    		
    		if(other != null) {
    			File data_file = new File(other);
    			if(data_file.exists())
    				data_file.delete();
    		}
    		
    		Common.log("completed");
    		result = true;
    	} catch(Throwable e) {
    		Common.printStackTrace(e);
    	}
    	
    	return result;
    }
    
    
    public void startProgress (Context context, String msg)
    {
    	try {
    		// Indeterminate and cancelable by the user; no cancel listener is attached.
    		progressDialog = ProgressDialog.show(context, null, msg, true, true);
    	} catch(Throwable e) {
    		Common.printStackTrace(e);
    	}
    }
    
    public void stopProgress () 
    {
    	try {
    		if(progressDialog != null && progressDialog.isShowing() ) {
    			progressDialog.dismiss();
    			progressDialog = null;
    		}
    		
    		if(fileThread != null && fileThread.isAlive()) {
    			fileThread.interrupt();
    			fileThread = null;
    		}
    	} catch(Throwable e) {
    		Common.printStackTrace(e);
    	}
    }
    
    /**
     * Unlike the copy jobs, starts a new worker without checking for one that is already running.
     */
    public void fileDelete(Context context, Handler handler, int index, int position, String msg, boolean device) 
    {
    	mHandler = handler;
    	mIndex = index;
    	mPosition = position;
    	isDevice = device;
    	
    	startProgress(context, msg);
    	fileThread = new Thread (new Runnable() {
			public void run() {
				try {
					if(isDevice) {
						String filename = Main.manager.fileManager.getFilename(mIndex);

						// A result of 0 means the device deleted the file, and only then is the
						// entry removed from the list; on failure the CGI error string is sent in
						// the message's obj.
						int res = Main.manager.mCommClient.mCgi.cgi20_delete_file(Common.ipAddr, filename);
						Thread.sleep(10);

						if(res == 0) {
							Main.manager.fileManager.removeFilelist(mIndex, mPosition, false);
							mHandler.sendEmptyMessage(Common.FILE.DELETE_SUCCESS);
						}
						else {
							String err = Main.manager.mCommClient.mCgi.getErrorString();
							Message msg = mHandler.obtainMessage(Common.FILE.DELETE_FAIL, err);
							mHandler.sendMessage(msg);
						}
					}
					else {
						// Local files are removed through the list manager, and its boolean result
						// decides which message is sent.
						if(Main.manager.fileManager.removeFilelist(mIndex, mPosition, true)) {
							Thread.sleep(10);
							mHandler.sendEmptyMessage(Common.FILE.DELETE_SUCCESS);
						}
						else {
							Thread.sleep(10);
							mHandler.sendEmptyMessage(Common.FILE.DELETE_FAIL);
						}
					}
				} catch(InterruptedException e) {
					Common.log("[device file delete] thread interrupt ");
				} catch(Throwable e) {
					Common.printStackTrace(e);
				}
				
			}
		});
    	fileThread.start();
    }
    
    public void formatDevice (Context context, Handler handler, String msg)
    {
    	mHandler = handler;
    	startProgress(context, msg);
    	fileThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Follows the device-delete pattern: 0 means success; otherwise the error
					// string is sent as obj.
					int res = Main.manager.mCommClient.mCgi.cgi16_format_sdcard(Common.ipAddr);
					Thread.sleep(10);
					
					if(res == 0)
						mHandler.sendEmptyMessage(Common.FILE.FORMAT_SUCCESS);
					else {
						String err = Main.manager.mCommClient.mCgi.getErrorString();
						Message msg = mHandler.obtainMessage(Common.FILE.FORMAT_FAIL, err);
						mHandler.sendMessage(msg);
					}
				} catch(InterruptedException e) {
					Common.log("[device file delete] thread interrupt ");
				} catch(Throwable e) {
					Common.printStackTrace(e);
				}
				
			}});
    	
    	fileThread.start();
    }
    
 	public void goGallery(Context context)
 	{
 		try {
 			// Asks for an activity that shows the external image collection; a failure, such as no
 			// matching activity, is only logged.
 			Intent i = new Intent();
 			i.setType("vnd.android.cursor.dir/image");
 			i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
 			context.startActivity(i);
 		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
 	}
    
    public void downloadAndInstallApk(Context context, Handler handler, final String source, String filename, int size)
	{
		if(fileThread != null && fileThread.isAlive()) {
			Common.log("file thread is Alive !!");
		}
		else {
			// Only the CGI cancel flag is reset, since this download does not go through
			// fileManager.
			Main.manager.mCommClient.mCgi.downloadCancel = false;
			
			mHandler = handler;
			apk_url = source;
			apk_filename = filename;
			
			startTransferDialog(context, size, R.string.alarm_version_download_dialog);
			fileThread = new Thread (new Runnable() {
				public void run() {
					try {	
						final String dest = FileManager.getFolderPath() + apk_filename;
						Main.manager.fileManager.mkdirFolder(FileManager.getFolderPath());
						// The same folder check as in fileCopy, applied to the supplied filename.
						if(!isInsideFolder(FileManager.getFolderPath(), dest)) {
							Thread.sleep(10);
							mHandler.sendEmptyMessage(Common.FILE.COPY_FAIL);
							return;
						}
						if(Main.manager.mCommClient.mCgi.downloadFile(apk_url, dest, mHandler, apk_count)) {
							Thread.sleep(10);
							// Success carries the saved file path in obj, unlike the copy job's
							// empty message.
							Message msg = mHandler.obtainMessage(Common.FILE.COPY_SUCCESS, dest);
							mHandler.sendMessage(msg);
						}
						// A cancelled download has posted 512 already.
						else if(!Main.manager.mCommClient.mCgi.downloadCancel) {
							Thread.sleep(10);
							mHandler.sendEmptyMessage(Common.FILE.COPY_FAIL);
						}
						Thread.sleep(10);
					} catch(InterruptedException e) {
						Common.log("[device file delete] thread interrupt ");
					} catch(Throwable e) {
						Common.printStackTrace(e);
					}
					
				}
			});
			fileThread.start();
		}
	}

}
