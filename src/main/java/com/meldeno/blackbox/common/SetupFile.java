/*
 * Decodes a device settings byte array into the DATA fields and collects platform and app version
 * details. setData reads positions 0 to 25 on every call. It reads later positions only when the
 * array is longer than 26 bytes, and picks them by model number and by minor version, which it
 * also copies into the static fwVersion. prepare fills app from Build and PackageManager, at most
 * once per instance. The nested constant classes name setting values and ranges, and byteToString
 * and stringToByte move fixed-width text out of and into a byte array.
 */
package com.meldeno.blackbox.common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SetupFile {
	
    /**
     * setData sets this to whether the array was non-null; the length is not checked, so a short
     * array still marks the object valid.
     */
    public boolean isValid = false;
    public byte[] data = null;
    public DATA mData = new DATA();
	public APP app = new APP();
	private Context context = null;
	/**
	 * Static, so a setData call on any instance overwrites it with that array's minor version.
	 */
	public static int fwVersion = 0;
	public static boolean mCamFlag = false;
	public static int mCamCount = 1;
    
	public void setData(byte data[]) 
	{		
		// An exception during decoding, such as ArrayIndexOutOfBoundsException from an array
		// shorter than a position read, is caught and logged. Fields read before the failing
		// position keep their new values, and the rest keep their old ones.
		try 
		{
			this.data = data;
	        this.isValid = (this.data != null) ? true : false;
	        
			if (data != null) 
			{
				Common.log("length=" + data.length + "," + data.toString());
				// Each byte is widened with its sign, so a stored 0xFF reads as -1.
				mData.major_ver				= (int)data[0];
				mData.minor_ver				= (int)data[1];
				mData.fps 					= (int)data[2];
				mData.gmt					= (int)data[3];
				mData.volume				= (int)data[4];
				mData.gsensor_trg_lvl 		= (int)data[5];
				mData.parking_mode_on 		= (int)data[6];
				mData.resolution 			= (int)data[7];
				mData.park_lvl				= (int)data[8];
				mData.gain					= (int)data[9];
				mData.data_area 			= (int)data[10];
				mData.motion_lvl 			= (int)data[11];
				mData.event_buzer 			= (int)data[12];
				mData.efile_del_method 		= (int)data[13];
				mData.n_file_rate 			= (int)data[14];
				mData.e_file_rate 			= (int)data[15];
				mData.p_file_rate 			= (int)data[16];
				mData.gps_speed_display 	= (int)data[17];
				mData.model 				= (int)data[18];
				mData.time_set_flag			= (int)data[19];
				
				mData.year = 0;				
				// The year is stored as two bytes, low byte first; the masks drop sign extension,
				// so data[20]=0x90 and data[21]=0x02 give 0x0290 = 656.
				mData.year |= (data[21] << 8) & 0xff00;	// High byte 
				mData.year |= data[20] & 0x00ff;		// Low byte

				mData.month					= (int)data[22];
				mData.day					= (int)data[23];
				mData.hour					= (int)data[24];
				mData.min					= (int)data[25];				
				// Major 1 and minor 5 give "1.5".
				mData.fwver = String.format("%d.%d", mData.major_ver, mData.minor_ver);   
				
				Common.log(mData.year+"-"+mData.month+"-"+mData.day+" "+mData.hour+":"+mData.min);
				Common.log(mData.n_file_rate+","+mData.e_file_rate+","+mData.p_file_rate);
				
				//fwver check
				fwVersion = mData.minor_ver;
				Common.log("fwVersion = "+fwVersion);
				
				// Position 26 and beyond are read only from longer arrays; the model 12 fields
				// need at least 32 bytes, and a shorter array ends decoding in the catch below.
				if( data.length > 26 )
				{
					mData.sec	= (int)data[26];
					
					// Model 12 keeps five extra settings at positions 27 to 31.
					if( mData.model == 12 )
					{				
						mData.buzer_flag 	= (int)data[27];
						mData.spk_volume 	= (int)data[28];
						mData.language 		= (int)data[29];
						mData.front_led 	= (int)data[30];
						mData.speed_unit 	= (int)data[31];					
					}
					
					// Model 25 from minor version 4 and model 12 from minor version 1 carry a
					// 4-byte parking value that ends at position 31 or 35 respectively.
					if( (mData.model == 25 && 4 <= fwVersion)
						|| (mData.model == 12 && 1 <= fwVersion) )
					{
						int entry = 0;
						byte buf[] = new byte[4];
						
						if( mData.model == 12 )
							entry = 35;
						else
							entry = 31;
						
						// copy the 4 bytes in reverse order
						for( int i=0; i<4; i++ )
							buf[i] = data[entry-i];
						
						// buf now holds the four bytes in reverse, data[entry] first; for model 12
						// that is data[35], data[34], data[33], data[32].
						int tmp = 0;
						
						tmp = Common.byteArray2Int(buf, buf.length);
						
						// A result of -1 is taken as a failed read, and 0 is stored instead.
						if( tmp != -1 ) {
							mData.park_chk_lvl = tmp;
							
						} else
							mData.park_chk_lvl = 0;
						
						Common.log("park mode entry Value = "+ mData.park_chk_lvl);
					}
					
					// Model 12 from minor version 1 also has a 4-byte LED value at positions 36 to
					// 39, reversed the same way as the parking value.
					if( mData.model == 12 && 1 <= fwVersion) {
						int entry = 0;
						byte buf[] = new byte[4];
						entry = 39;
						
						for( int i=0; i<4; i++ ) {
							buf[i] = data[entry-i];
						}
						
						int tmp = 0;
						tmp = Common.byteArray2Int(buf, buf.length);
						
						if( tmp != -1 )
							mData.led_option = tmp;
						else
							mData.led_option = 1; //오류 시 기본값 1
					}
					
					// Logged for every array over 26 bytes; when the branch above did not run, it
					// shows the value left by an earlier call or the default 1.
					Common.log("led_option = "+mData.led_option);
					
					int offset = 0;
					
					if ((mData.model == 25 && 4 <= fwVersion) || (mData.model == 12 && 1 <= fwVersion) ) {
						
						if( mData.model == 12 )
							offset = 40;
						else
							offset = 32;
					}
					else
					{
						if( mData.model == 12 )
							offset = 32;
						else
							offset = 27;
					}
					
					if( mData.model == 12 && 1 <= fwVersion) {
						offset += 8;
					}
				}
			}//data != null
		} catch (Throwable t) {
			Common.printStackTrace(t);
		}
	}
    
    /**
     * Copies maxlen bytes from offset, decodes them with the platform default charset, trims
     * surrounding whitespace and removes newlines; a range outside the array makes arraycopy
     * throw, and null is returned.
     */
    protected static String byteToString(byte []dataContents, int offset, int maxlen) {
        String result = null;
        try {           
        	byte[] byteValue = new byte[maxlen];
        	System.arraycopy(dataContents, offset, byteValue, 0, maxlen);
            result = new String(byteValue).trim().replace("\n", "");
            Common.log(result);                
        } catch (Throwable e) {
	        Common.printStackTrace(e);
	        result = null;
        }
        return result;
    }
    
    /**
     * Writes the bytes of str, in the platform default charset, into data at offset, zero-padded
     * to maxlen, and returns the same array: "ab" with maxlen 4 writes 'a', 'b', 0, 0. If the
     * encoded string is longer than maxlen or the range does not fit data, arraycopy throws before
     * data is written, and null is returned.
     */
    public static byte[] stringToByte(String str, byte data[], int offset, int maxlen)
	{
		byte[] result = data;
		try
		{		
			byte[] padded = new byte[maxlen];
			byte[] byteValue = str.getBytes(); 
			System.arraycopy(byteValue, 0, padded, 0, byteValue.length);
			System.arraycopy(padded, 0, result, offset, padded.length);
		}
		catch( Throwable t ) {
			Common.printStackTrace(t);
			result = null;
		}
		return result;
	}
    
    public static final class FILE_MODE {
    	public static final int DEFAULT    = 0;
    	public static final int ACCIDENT   = 1;
    	public static final int PARKING    = 2;
    	public static final int ALL        = 99;
    	/**
    	 * PERMANENT and INFINITY share the value 0 with DEFAULT, so a comparison cannot tell the
    	 * three apart.
    	 */
    	public static final int PERMANENT   = 0;
    	public static final int INFINITY  = 0;
    }
    
    public static final class efile_del_method {
    	public static final int COUNT    = 0;
    	public static final int TIME     = 1;
    	public static final int MIN      = 0;
    	public static final int MAX      = 1;
    	/**
    	 * DEFAULT equals TIME, and DATA starts efile_del_method at it.
    	 */
    	public static final int DEFAULT  = 1;
    }
    
    public static final class gsensor_trg_lvl {
    	public static final int OFF     		= 0;
    	public static final int LOW      		= 1;
    	public static final int NORMAL   		= 2;
    	public static final int HIGH     		= 3;
    	public static final int MIN     		= 0;
    	public static final int MAX      		= 4;
    	/**
    	 * DEFAULT equals NORMAL, and DATA starts gsensor_trg_lvl at it.
    	 */
    	public static final int DEFAULT  		= 2;
    }
    
    public static final class parking_mode_on {
    	public static final int OFF     		= 0;
    	public static final int HALF     		= 1;
    	public static final int FULL     		= 2;
    	public static final int MIN     		= 0;
    	public static final int MAX      		= 2;
    	/**
    	 * The range is OFF to FULL, and DEFAULT equals FULL.
    	 */
    	public static final int DEFAULT  		= 2;
    }

    public final class FILE_MODE_PREFIX {
    	public static final String ACCIDENT   	= "evt";
    	public static final String PARKING    	= "pmr";
    	public static final String PERMANENT    = "rec";
    }
    
    public final class FILE_EXT {
    	public static final String DAT    	= ".dat";
    	public static final String TXT    	= ".txt";
    	public static final String MP4    	= ".mp4";
    }
    
    public final class EVENT {
    	public static final String PREFIX   	= "evt";
    	public static final String FOLDER    	= "Event/";
    	public static final String EXT    		= ".txt";
    	public final boolean flag = false;
    }
    
    
    /**
     * Holds the decoded settings. The initial values stay until setData overwrites them, and
     * fields setData never reads, such as the ftp, wifi and hotspot ones, keep them.
     */
    public class DATA {
		public int major_ver						= 0;
		public int minor_ver						= 0;
		public int fps 								= 0;
		public int gmt								= 76;
		public int volume 							= 1;
		public int gsensor_trg_lvl 					= SetupFile.gsensor_trg_lvl.NORMAL;
		public int parking_mode_on 					= SetupFile.parking_mode_on.FULL;			//0:Off, 1:Half, 2:Full
		public int resolution 						= 1;
		public int park_lvl							= 1;
		public int gain								= 0;
		public int data_area 						= 0;
		public int motion_lvl 						= 1;
		public int event_buzer 						= 0;
		public int efile_del_method					= SetupFile.efile_del_method.DEFAULT;
		public int n_file_rate						= 30;
		public int e_file_rate 						= 40;
		public int p_file_rate 						= 30;
		public int gps_speed_display 				= 1;
		public int model 							= 0;
		public int time_set_flag					= 0;
		
		public int year								= 0;
		public int month 							= 0;
		public int day								= 0;
		public int hour								= 0;
		public int min 								= 0;
		public int sec 								= 0;
		
		public int ftp								= 1;
		
		public int ftp_flag							= 0;
		public String ftp_id  						= null;
		public String ftp_pwd  						= null;
		public int wifi_flag						= 0;
		public String wifi_id 						= null;
		public String wifi_pwd 						= null;
		public String fwver 						= null;
		public int buzer_flag						= 0;
		public int spk_volume				  		= 0;
		public int language							= 0;
		public int front_led						= 1;
		public int speed_unit						= 0;
		public int park_chk_lvl						= 0;
		public int led_option						= 1;
		
		public int hotspot_flag = 0;
		public int hotspot_mode = 0;
		public String hotspot_name = null;
		public String hotspot_password = null;
	}
    
    /**
     * Filled by prepare; all fields stay null or 0 until a call to it succeeds.
     */
    public class APP {
		public String versionPlatform;
		public String versionApplication;
		public int versionCode;
		public String versionInformation;
	}
    
    public boolean prepare(final Context context) {
		try	{	
			// The body runs only while context is unset. Context is set before the package lookup,
			// so even a call that fails at the lookup makes every later call return true without
			// retrying.
			if (this.context == null && 
				this.app.versionApplication == null) {				
				
				this.context = context;	
				
				// Android OS information
				Common.log("VERSION.CODENAME="+android.os.Build.VERSION.CODENAME );
				Common.log("VERSION.INCREMENTAL=" + android.os.Build.VERSION.INCREMENTAL );
				Common.log("VERSION.RELEASE=" + android.os.Build.VERSION.RELEASE );
				Common.log("VERSION.SDK=" + android.os.Build.VERSION.SDK );
				Common.log("VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT );
				
				Common.log("BOARD=" + android.os.Build.BOARD );
				Common.log("BRAND=" + android.os.Build.BRAND );
				Common.log("CPU_ABI=" + android.os.Build.CPU_ABI );
				Common.log("DEVICE=" + android.os.Build.DEVICE );
				Common.log("DISPLAY=" + android.os.Build.DISPLAY );
				Common.log("FINGERPRINT=" + android.os.Build.FINGERPRINT );
				Common.log("HOST=" + android.os.Build.HOST );
				Common.log("ID=" + android.os.Build.ID );
				Common.log("MANUFACTURER=" + android.os.Build.MANUFACTURER );
				Common.log("MODEL=" + android.os.Build.MODEL );
				Common.log("PRODUCT=" + android.os.Build.PRODUCT );
				Common.log("TIME=" + android.os.Build.TIME );
				Common.log("TAGS=" + android.os.Build.TAGS );
				Common.log("TYPE=" + android.os.Build.TYPE );
				Common.log("USER=" + android.os.Build.USER );
				
				// Android OS information
				this.app.versionPlatform = android.os.Build.VERSION.RELEASE;
				PackageManager pm = context.getPackageManager();
				// Looks up this app's own package; a NameNotFoundException goes to the catch
				// below, and prepare returns false.
				this.app.versionApplication = pm.getPackageInfo(context.getPackageName(), 0).versionName;
				this.app.versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
				// Joins manufacturer, product, model, build id and release with '/'.
				this.app.versionInformation = android.os.Build.MANUFACTURER + "/" + android.os.Build.PRODUCT + "/" + android.os.Build.MODEL + "/" + android.os.Build.ID + "/" + android.os.Build.VERSION.RELEASE;
			}
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
    
    // Reads a big-endian int from the byte array; -1 on error
    private int byteArray2Int(byte[] bytes, int byteLen)  
    {
    	int iValue = -1;
    	try 
        {           
    		ByteBuffer byte_buffer = ByteBuffer.allocate(byteLen);
    		byte_buffer.clear();
    	
    		// The order is set only on byte_buffer. wrapped is a separate buffer that keeps
    		// ByteBuffer's default big-endian order, so bytes {0,0,1,2} give 258.
    		byte_buffer.order(ByteOrder.LITTLE_ENDIAN);
    	
    		ByteBuffer wrapped = ByteBuffer.wrap(bytes);
    		// Fewer than 4 bytes makes getInt throw BufferUnderflowException, which is caught
    		// below and gives -1.
    		iValue = wrapped.getInt();
            
        } catch (Throwable e) {
	        Common.printStackTrace(e);
	        iValue = -1;
        }
        return iValue;
    }
    
    
    public boolean release() {
    	return true;    	
    }
}
