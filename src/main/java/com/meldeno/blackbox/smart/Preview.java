/*
 * Fetches preview frames from a device through CommClient.Cgi. showPreview asks the device for an
 * image URL, and LoadImage downloads it with timeouts that grow with the caller's fail count.
 * Normally the frame is decoded into a Bitmap, flipped horizontally when isMirroring is set. When
 * the caller sets capture, the next frame is saved as a JPEG under the capture path instead. The
 * file is then added to the media scanner, the handler gets Common.CAPTURE, and null is returned.
 * The capture and mirroring flags are public fields that the caller sets between calls.
 */
package com.meldeno.blackbox.smart;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.CommClient;
import com.meldeno.blackbox.core.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Preview
{
	private CommClient.Cgi mCgi = null;
	private FileManager mFileManager = null;
	private Handler mHandler = null;
	public boolean capture = false;
	public boolean isMirroring = false;
	public boolean isMirroringToast = false;

	/**
	 * Uses the Cgi of Main.manager's CommClient; the second constructor takes a Cgi from the
	 * caller instead.
	 */
	Preview(Handler handler)
	{
		mCgi = Main.manager.mCommClient.mCgi;
		mFileManager = Main.manager.fileManager;
		mHandler = handler;
	}

	Preview(Handler handler, CommClient.Cgi cgi)
	{
		mCgi = cgi;
		mFileManager = Main.manager.fileManager;
		mHandler = handler;
	}

	public int loginDevice(String addr, String id, String pw)
	{
		return mCgi.cgi08_login(addr, id, pw);
	}

	public int logoutDevice(String addr)
	{
		return mCgi.cgi09_logout(addr);
	}

	/**
	 * Returns null when the device gives no URL, when the download or decode fails, or on any
	 * capture call.
	 */
	public Bitmap showPreview(String addr, int failCount)
	{
		try
		{
			Bitmap bm = null;
			String url = mCgi.show_preview(addr);
			if(url != null)
			{
				bm = LoadImage(url, failCount);

			}
			return bm;
		}
		catch(Throwable e) 
		{
			Common.printStackTrace(e);
		}
		return null;
	}

	private Bitmap LoadImage(String imagePath, int failCount)
	{
		try
		{
			// Both timeouts scale with failCount+1: failCount 0 gives 500 and 1000, and failCount
			// 2 gives 1500 and 3000.
			InputStream inputStream = mCgi.download(imagePath, null, (failCount+1) * 500, (failCount+1) * 1000);
			if(capture)
			{
				if(inputStream != null)
				{
					try
					{
						String time = Common.getCurrentTime();
						if(mFileManager.mkdirFolder(FileManager.getCapturePath()))
						{
							String dest = FileManager.getCapturePath() + time + ".jpg";
							// Without mirroring, the downloaded bytes are copied unchanged; with
							// mirroring, the image is decoded, flipped and re-encoded as JPEG at
							// quality 80.
							if(!isMirroring)
							{
								try(FileOutputStream out = new FileOutputStream(dest))
								{
									byte[] buffer = new byte[1024];
									long numWritten = 0;
									int len = -2;
									while((len = inputStream.read(buffer)) != -1)
									{   
										out.write(buffer, 0, len);
										numWritten += len;
									}
								}
							}
							else
							{
								Bitmap bm = BitmapFactory.decodeStream(inputStream);
								Matrix matrix = new Matrix();
								// A scale of -1 on x flips the image left to right; createBitmap
								// returns a new bitmap with the matrix applied.
								matrix.setScale(-1, 1);	
								bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);

								File file = new File(dest);
								try(FileOutputStream out = new FileOutputStream(file))
								{
									bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
								}
							}

							mFileManager.addMediaScanner(dest);

							if(mHandler != null) mHandler.sendEmptyMessage(Common.CAPTURE);
						}
					}
					catch(Throwable e)
					{
						Common.printStackTrace(e);
					}
				}

				// Capture is one-shot: the flag is cleared even when the stream was null or saving
				// failed, so the caller must set it again.
				capture = false;
				if(inputStream != null) inputStream.close();
				return null;
			}
			else
			{
				if(inputStream != null)
				{
					Bitmap bm = BitmapFactory.decodeStream(inputStream);
					if(isMirroring)
					{
						Matrix matrix = new Matrix();
						matrix.setScale(-1, 1);		
						bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);	
					}
					inputStream.close();
					if(bm != null)
					{
						int w = bm.getWidth();
						int h = bm.getHeight();
						if(w == 736) h = bm.getHeight();
						// A decoded bitmap with no width or height is rejected, with a warning,
						// instead of being returned.
						if(w <= 0 || h <= 0)
						{
							Common.log_w("bm.getWidth() <= 0 || bm.getHeight() <= 0"); 
							return null;
						}
						else
						{
							inputStream.close();
							return bm;
						}
					}
					else
					{
						Common.log_v("bm == null");
						return null;
					}
				}
			}
		}
		catch(Throwable e)
		{
			Common.printStackTrace(e);
		}
		// Reached after an exception, or when no stream was returned in the non-capture path.
		Common.log_v("failed");
		return null;
	}
}
