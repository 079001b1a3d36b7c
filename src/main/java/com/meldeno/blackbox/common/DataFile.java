/*
 * Parses a binary recording file into a list of sensor rows and a list of GPS rows, and derives a
 * shared frame rate from them. load first calls reset, which empties both lists, rewinds the
 * buffer and sets little-endian order. It then checks the 4-byte "SENS" magic, reads the rest of
 * the file into the buffer, and decodes a sensor block followed by a block tagged "GPSI". Both
 * addArrayList overloads store copies, so load can refill one scratch object for every row.
 */
package com.meldeno.blackbox.common;

import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class DataFile 
{
	/**
	 * Largest file size load accepts; the buffer is allocated once at this size and reused by
	 * every load.
	 */
	private final int capacity;	
	private ByteBuffer buffer;
	
	/**
	 * Static, so every instance sees the value set by the most recent load on any instance; reset
	 * sets it to 30, and load may lower it to 24 or 15.
	 */
	public static int fps = 0;
	
	public static final String dataFileName = "temp";
	public static final String EXT = ".dat";
    
    public DataFile()
	{
		capacity = 100*1000;		
		buffer = ByteBuffer.allocate(capacity);		
	}
    
    public class ITR_SENSOR_INFO 
	{
        public float	x;  		//!< X axis acceleration value
        public float	y;  		//!< Y axis acceleration value
        public float	z;  		//!< Z axis acceleration value
        public float    vector;     //!< synthesized acceleration value
        public byte		event;		//!< event 
    }
    
    public ArrayList<ITR_SENSOR_INFO> arSensorValue = new ArrayList<ITR_SENSOR_INFO>();
    /**
     * Stores a field-by-field copy rather than obj itself, so later changes to obj do not alter
     * the stored row.
     */
    public boolean addArrayList(ITR_SENSOR_INFO obj) throws Exception
    {
    	ITR_SENSOR_INFO info = new ITR_SENSOR_INFO();
    	info.x = obj.x;
    	info.y = obj.y;
    	info.z = obj.z;
    	info.vector = obj.vector;
    	info.event = obj.event;
    	return arSensorValue.add(info);
    }
    
    public class ITR_GPS_INFO 
	{
        public long    time;       //!< Time
        public byte    fix;        //!< GPS Fix
        public int     latitudeE6; //!< Latitude * 1E6
        public int     longitudeE6;//!< Longitude * 1E6
        public short   speed;      //!< Speed
    }
    
    public ArrayList<ITR_GPS_INFO> arGPSValue = new ArrayList<ITR_GPS_INFO>();
    public boolean addArrayList(ITR_GPS_INFO obj) throws Exception
    {
    	ITR_GPS_INFO info = new ITR_GPS_INFO();
    	info.time = obj.time;
    	info.fix = obj.fix;
    	info.latitudeE6 = obj.latitudeE6;
    	info.longitudeE6 = obj.longitudeE6;
    	info.speed = obj.speed;
    	return arGPSValue.add(info);
    }
    
    private void reset()
    {
    	arSensorValue.clear();
    	arGPSValue.clear();
    	((Buffer) buffer).clear();		
		buffer.order(ByteOrder.LITTLE_ENDIAN);		
		fps = 30;
    }
    
    /**
     * Returns false on a malformed file, and the lists may already hold rows by then. A path that
     * cannot be opened makes the stream constructor throw FileNotFoundException. The stream is
     * closed once the file is read, on every path.
     */
    public boolean load(String pathname) throws Exception
    {
    	reset();
    	File file = new File(pathname);
		FileInputStream fis = new FileInputStream(file);
		int readLen;
		try {
		
			if( !file.exists() )
				return false;
		
			// Files under 4 bytes cannot hold the magic, and files over capacity would not fit the
			// buffer.
			if( file.length() < 4 || capacity < file.length() )
				return false;

			// file header check
	        if( fis.read() != 'S' || fis.read() != 'E'
	        || fis.read() != 'N' || fis.read() != 'S' )
	        	return false;        
		
			// Reads the bytes that follow the magic into the start of the backing array; the limit
			// set below uses the count this call actually returned.
			readLen = fis.read(buffer.array(), 0, (int)file.length()-4);
		} finally {
			fis.close();
		}
		
		if( readLen <= 0 )
			return false;
		
		((Buffer) buffer).limit(readLen);		
		
		// The header value is a byte length and each sensor record is five 4-byte ints, so 200
		// gives 10 records. A count larger than the data makes getInt throw
		// BufferUnderflowException, which load passes to its caller.
		int sizeFrameInfo = buffer.getInt() / 20;
		
		if( sizeFrameInfo <= 0 )
			return false;
		
		Common.log("sizeFrameInfo="+sizeFrameInfo);
		
		ITR_SENSOR_INFO info1 = new ITR_SENSOR_INFO();
		for( int i = 0;  i < sizeFrameInfo;  i++ )
		{
			long time = buffer.getInt();
			// Each axis is negated and divided by 1000, so a raw 981 becomes -0.981.
			info1.x = (float)(-(double)buffer.getInt()/1000.0);
			info1.y = (float)(-(double)buffer.getInt()/1000.0);
			info1.z = (float)(-(double)buffer.getInt()/1000.0);
			info1.event = (byte)buffer.getInt();			
			info1.vector = 0;
			addArrayList(info1);
		}
		
		// check GPS info
		if( buffer.get() == 'G' 
		&&  buffer.get() == 'P' 
		&&  buffer.get() == 'S' 
		&&  buffer.get() == 'I' ) 
		{
			int sizeGpsInfo = buffer.getInt() / 20;
			if( sizeGpsInfo <= 0 )	{
				return false;
			}
			Common.log("sizeGpsInfo="+sizeGpsInfo);
			ITR_GPS_INFO info2 = new ITR_GPS_INFO();
			for( int i = 0;  i < sizeGpsInfo;  i++ ) 
			{
	            info2.time = buffer.getInt();
	            info2.fix = (byte)buffer.getInt();
	            // The raw int is DDMM.MMMM times 10000: 37301234 gives 3730.1234, then 37 +
	            // 30.1234/60, about 37.502057 degrees, stored as 37502056 after truncation.
	            double dTemp = Ddmm2Degrees((double)buffer.getInt() / 10000);
	            info2.latitudeE6 = (int)(dTemp * 1000000);
	            dTemp = Ddmm2Degrees((double)buffer.getInt() / 10000);
	            info2.longitudeE6 = (int)(dTemp * 1000000);
	            // A raw 10000 becomes 18520; the final cast to short wraps any result above 32767.
	            info2.speed = (short)(int)(buffer.getInt() / 10000.0 * 18520);
	            
	            addArrayList(info2);
			}
		}
		else
			return false;
		
		Common.log("buffer.remaining()="+buffer.remaining());
		Common.log("arSensorValue.size()="+arSensorValue.size());
		Common.log("arGPSValue.size()="+arGPSValue.size());
		
		if( 0 < arGPSValue.size() )
		{
			// Sensor rows per GPS row, snapped to 30, 24 or 15: 300 over 10 gives 30, 250 over 10
			// gives 25 and so 24, and 200 over 10 gives 20 and so 15.
			fps = arSensorValue.size() / arGPSValue.size();
			if( 29 < fps )
				fps = 30;
			else if( 23 < fps )
				fps = 24;
			else
				fps = 15;
		}
		
		return true;
    }
    
    // Converts a DDMM.MMMM coordinate to decimal degrees
    private double Ddmm2Degrees(double dCoorinate)
	{
		int degree = (int)(dCoorinate / 100);
		double minute = ((dCoorinate / 100) - degree) * 100 / 60;
		return degree + minute;
	}
}
