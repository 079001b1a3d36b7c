/*
 * Talks to a recording device over HTTP and prepares binary request frames for a socket path. The
 * inner Cgi class builds GET URLs to CGI scripts on the device and reads the plain-text replies.
 * Its private DownloadHtml sets the errorCode and errorString fields that all of its request
 * methods share, so a caller must read the result right after each call. Login runs makeKey, which
 * stores the session key that later URLs append. prepare(Main) must be called first, or error
 * codes cannot be turned into message strings. Each send_req_ method clears one shared byte
 * buffer, writes its fields through a DataOutputStream that wraps that buffer, and passes the
 * bytes to send together with a Command value.
 */
package com.meldeno.blackbox.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.common.SetupFile;
import com.meldeno.blackbox.smart.Main;
import com.meldeno.blackbox.smart.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CommClient
{
	private static final String SERVER_PORT = null; 

	/**
	 * Written by send_req_GET_VERSIONS as a 4-byte big-endian int, so that payload is always 00 00
	 * 00 01.
	 */
	private static final int mCommClientVersion = 1;
	
	
	
	

	/**
	 * Returns true only when isConnected reports a link, and only then empties baos. Without the
	 * reset, bytes from the previous request would sit in front of the new payload, because every
	 * send_req_ method writes into the same buffer. Any Throwable is logged and gives false, so
	 * the caller then sends nothing.
	 */
	private boolean reset_send_data()
	{
		boolean result = false;
		try
		{
			if (isConnected())
			{
				baos.reset();
				result = true;
			}
		}
		catch (Throwable ex)
		{
			Common.printStackTrace(ex);
		}
		return result;
	}

	/**
	 * The payload is whatever write_Time puts into dos. DataOutputStream holds no buffer of its
	 * own, so baos.toByteArray() already sees every byte written, and no flush is needed before
	 * the snapshot.
	 */
	public boolean send_req_PING()
	{
		boolean result = false;
		try
		{
			if (reset_send_data())
			{
				write_Time(dos);

				result = send(Command.req_PING, baos.toByteArray());
			}
		}
		catch (Throwable ex)
		{
			Common.printStackTrace(ex);
		}
		return result;
	}

	/**
	 * id is written before pwd through writeString, and the receiver must read the two fields in
	 * that same order.
	 */
	public boolean send_req_LOG_IN(String id, String pwd)
	{
		boolean result = false;
		try
		{
			if (reset_send_data())
			{
				writeString(dos, id);
				writeString(dos, pwd);

				result = send(Command.req_LOG_IN, baos.toByteArray());
			}
		}
		catch (Throwable ex)
		{
			Common.printStackTrace(ex);
		}
		return result;
	}

	/**
	 * No fields are written after the reset, so send receives a zero-length array.
	 */
	public boolean send_req_LOG_OUT()
	{
		boolean result = false;
		try
		{
			if (reset_send_data())
			{
				result = send(Command.req_LOG_OUT, baos.toByteArray());
			}
		}
		catch (Throwable ex)
		{
			Common.printStackTrace(ex);
		}
		return result;
	}

	public boolean send_req_GET_VERSIONS()
	{
		boolean result = false;
		try
		{
			if (reset_send_data())
			{
				dos.writeInt(mCommClientVersion);

				result = send(Command.req_GET_VERSIONS, baos.toByteArray());
			}
		}
		catch (Throwable ex)
		{
			Common.printStackTrace(ex);
		}
		return result;
	}

	/**
	 * Like LOG_OUT, this sends an empty payload, and only the command tells the request apart.
	 */
	public boolean send_req_GET_STATUS()
	{
		boolean result = false;
		try
		{
			if (reset_send_data())
			{
				result = send(Command.req_GET_STATUS, baos.toByteArray());
			}
		}
		catch (Throwable ex)
		{
			Common.printStackTrace(ex);
		}
		return result;
	}

	/**
	 * mode goes out unchecked as a 4-byte big-endian int, so any int value, negatives included, is
	 * sent as it is.
	 */
	public boolean send_req_SET_OPERATING_MODE(int mode)
	{
		boolean result = false;
		try
		{
			if (reset_send_data())
			{
				dos.writeInt(mode);

				result = send(Command.req_SET_OPERATING_MODE, baos.toByteArray());
			}
		}
		catch (Throwable ex)
		{
			Common.printStackTrace(ex);
		}
		return result;
	}

	/**
	 * file_mode is the only field in the payload, written as 4 bytes.
	 */
	public boolean send_req_GET_FILELIST(int file_mode)
	{
		boolean result = false;
		try
		{
			if (reset_send_data())
			{
				dos.writeInt(file_mode);

				result = send(Command.req_GET_FILELIST, baos.toByteArray());
			}
		}
		catch (Throwable ex)
		{
			Common.printStackTrace(ex);
		}
		return result;
	}

	/**
	 * key is written as 4 bytes. It is an int and is not related to the string session key in Cgi.
	 */
	public boolean send_req_REMOVE_FILE(int key)
	{
		boolean result = false;
		try
		{
			if (reset_send_data())
			{
				dos.writeInt(key);

				result = send(Command.req_REMOVE_FILE, baos.toByteArray());
			}
		}
		catch (Throwable ex)
		{
			Common.printStackTrace(ex);
		}
		return result;
	}

	/**
	 * GET and SET send the same layout from write_SetupFile, and only the Command value differs
	 * between them.
	 */
	public boolean send_req_GET_SetupFile(SetupFile settings)
	{
		boolean result = false;
		try
		{
			if (reset_send_data())
			{
				write_SetupFile(dos, settings);

				result = send(Command.req_GET_SetupFile, baos.toByteArray());
			}
		}
		catch (Throwable ex)
		{
			Common.printStackTrace(ex);
		}
		return result;
	}

	public boolean send_req_SET_SetupFile(SetupFile settings)
	{
		boolean result = false;
		try
		{
			if (reset_send_data())
			{
				write_SetupFile(dos, settings);

				result = send(Command.req_SET_SetupFile, baos.toByteArray());
			}
		}
		catch (Throwable ex)
		{
			Common.printStackTrace(ex);
		}
		return result;
	}

	
	/**
	 * Forwards the address together with the fixed SERVER_PORT constant and returns whatever
	 * connectToServer reports.
	 */
	public boolean prepare(String mIpAddress)
	{
		return this.connectToServer(mIpAddress, CommClient.SERVER_PORT);
	}

	public boolean release()
	{
		return this.disconnectFromServer();
	}
	private boolean connectToServer(String ipAddress, String port)
	{
		return false;
	}
	private boolean disconnectFromServer()
	{
		return false;
	}
	private boolean isConnected()
	{
		return false;
	}

	private boolean send(Command cmd, byte[] data)
	{
		return false;
	}
	private void write_SetupFile(DataOutputStream dos, SetupFile settings)
	{
		
	}
	private void write_Time(DataOutputStream dos2)
	{
		
	}
	
	
		
	
	
	
	
	

	
	private void writeString(DataOutputStream dos2, String text)
	{
		
	}

	
	/**
	 * Walks every interface and address and skips loopback and non-link-local ones. The first
	 * link-local IPv4 address is returned at once. A scoped IPv6 address prints its interface name
	 * after '%', so the first link-local IPv6 text containing wlan0 is returned at once. Any other
	 * link-local IPv6 text is collected in arIp. Once the walk ends, the first collected entry is
	 * returned, or null if none was collected. A Throwable during the walk is swallowed and falls
	 * through to that same choice.
	 */
	public static String getLocalIpAddress() 
	{
		String ip = null;
		try {
			// arIp is static and is rebuilt on each call, so it only reflects the most recent
			// walk.
			arIp.clear();

			Enumeration<?> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				Enumeration<?> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress.isLinkLocalAddress()) {
							if (inetAddress instanceof Inet6Address) {
								ip = inetAddress.getHostAddress().toString();
								// Example: an address ending in %eth0 goes into arIp, and a later
								// one ending in %wlan0 is returned at once, ahead of the collected
								// one.
								if (ip.contains("wlan0")) {
									return ip;
								} else {
									arIp.add(ip);
								}
							}
							if (inetAddress instanceof Inet4Address) {
								return inetAddress.getHostAddress().toString();
							}
						}
					}
				}

			}
		} catch (Throwable ex) {
		}

		if (arIp.isEmpty()) {
			ip = null;
		} else {
			ip = arIp.get(0);
		}

		return ip;
	}
	/**
	 * Both counters are static and nothing shown resets them, so repeated calls to
	 * getLocalIpAddress_TEST keep adding to them.
	 */
	public static int linklocal_count = 0;
	public static int not_linklocal_count = 0;
	/**
	 * Only logs each non-loopback address, tagged as link-local or not and as IPv4 or IPv6, then
	 * logs the running totals. It returns null in every case.
	 */
	public static String getLocalIpAddress_TEST() {
		try {
			Enumeration<?> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				Enumeration<?> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress.isLinkLocalAddress()) {
							if (inetAddress instanceof Inet6Address) {
								Common.log("Inet6LinkLocalAddress : " + inetAddress.getHostAddress().toString());
							} else if (inetAddress instanceof Inet4Address) {
								Common.log("Inet4LinkLocalAddress : " + inetAddress.getHostAddress().toString());
							}
							linklocal_count++;
							// A link-local address is counted once here and skips the
							// non-link-local logging below.
							continue;
						}
						if (inetAddress instanceof Inet6Address) {
							Common.log("Inet6NotLinkLocalAddress : " + inetAddress.getHostAddress().toString());
						} else if (inetAddress instanceof Inet4Address) {
							Common.log("Inet4NotLinkLocalAddress : " + inetAddress.getHostAddress().toString());
						}
						not_linklocal_count++;
					}
				}
			}
			Common.log("LinkLocalAddress : " + linklocal_count + "," + "Not LinkLocalAddress : " + not_linklocal_count);
		} catch (Throwable ex) {
		}
		return null;
	}



	/**
	 * DeviceInfo and Cgi are inner classes, so they can only be created with an enclosing
	 * CommClient. Cgi.info() writes its parsed results into this info field.
	 */
	public DeviceInfo	info = new DeviceInfo();
	public Cgi	mCgi = new Cgi();
	

	
	/**
	 * Passed by each Cgi request to DownloadHtml, where it picks the error-message table. motor
	 * has no table, so any nonzero code for it maps to the generic unknown string.
	 */
	public static final class CgiType
	{
		public static final int login = 1;
		public static final int wifi = 2;
		public static final int restart = 3;
		public static final int filectrl = 4;
		public static final int setup = 5;
		public static final int time = 6;
		public static final int preview = 7;
		public static final int motor = 8;
		public static final int info = 9;
		public static final int hotspot = 10;
	}
	
	/**
	 * timeout, -1, is the code DownloadHtml ends with when no reply stream arrives, because
	 * downloadHtml then returns the text "-1".
	 */
	public static final class CgiResult
	{
		public static final int Success = 0;     // 성공
		public static final int Invalid = 2;
		public static final int timeout = -1;    // 응답시간 초과 
	}
	
	/**
	 * Each req_ value is followed directly by its matching ack_ value. Only the req_ values are
	 * used by the shown send_req_ methods.
	 */
	public enum Command
	{
		req_PING,
		ack_PING,
		req_LOG_IN,
		ack_LOG_IN,
		req_LOG_OUT,
		ack_LOG_OUT,
		req_GET_VERSIONS,
		ack_GET_VERSIONS,
		req_GET_STATUS,
		ack_GET_STATUS,
		req_GET_OPERATING_MODE,
		ack_GET_OPERATING_MODE,
		req_SET_OPERATING_MODE,
		ack_SET_OPERATING_MODE,
		req_GET_FILELIST,
		ack_GET_FILELIST,
		req_REMOVE_FILE,
		ack_REMOVE_FILE,
		req_GET_SetupFile,
		ack_GET_SetupFile,
		req_SET_SetupFile,
		ack_SET_SetupFile
	}
	
	/**
	 * Filled by cgi02_get_ssid. Fields keep null or 0 when the reply has no matching line.
	 */
	public class SSIDInfo
	{
		public String ssid = null;
		public int channel = 0;
		public String password = null;
	}
	
	/**
	 * Holds the status that Cgi.info() parses. reset() runs in the constructor and again at the
	 * start of each info() call, so values from an earlier reply never carry over.
	 */
	public class DeviceInfo
	{
		DeviceInfo()
		{
			reset();
		}
		
		private void reset()
		{
			parking_flag = false;
			mute_flag = false;        // true:on, false:off
			dateDevice = null;
			datePhone = null;
			normal_file = 0;
			parking_file = 0;
			event_file = 0;
			total_file = 0;
			recording = null;
			stopped = false;
			
			isValid = false;
			
			errorCode = -1;
			errorString = null;
		}
		
		/**
		 * If the device reports a zero total but some category counts, the total is rebuilt as
		 * their sum. Example: normal 3, parking 1, event 2, total 0 gives total 6 and isValid
		 * true. A nonzero total sent by the device is kept even if it differs from the sum. All
		 * zeros leave isValid false.
		 */
		private void calc()
		{
			try
			{
				if (((normal_file > 0) || (parking_file > 0) ||  (event_file > 0)) && (total_file == 0))
				{
					total_file = normal_file + parking_file + event_file;
				}
				
				if (total_file != 0)
				{
					isValid = true;
				}
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
		}
		

		public boolean parking_flag;		//  true:on, false:off
		public boolean mute_flag;		// true:on, false:off
		public Date dateDevice;			// device 에 저장되어있는 시간
		public Date datePhone;			// 스마트폰에 저장되어 있는 시간(현재 시간)
		public int normal_file;			// 일반 파일 개수
		public int parking_file;		// 주차 파일 개수
		public int event_file;			// 이벤트 파일 개수
		public int total_file;			// 전체 파일 개수
		public String recording;		// 기록 상태
		public boolean stopped;			// 동작 중지
		/**
		 * Set only by calc(), and only when total_file ends up nonzero.
		 */
		public boolean isValid;
		/**
		 * Copied from Cgi.errorCode by info(). It stays -1 after reset() until info() copies the
		 * code from the request.
		 */
		public int errorCode;
		public String errorString;
	
	}

	
	

	/**
	 * Holds state that every request method shares: the session key, the context used to look up
	 * messages, and the outcome of the last request. Each DownloadHtml call overwrites errorCode
	 * and errorString, so calls that overlap would read each other's results.
	 */
	public class Cgi
	{
		/**
		 * DownloadHtml counts any reply text whose last character is 0 as success, without parsing
		 * the final line.
		 */
		public final String SUCCESS = "0";
		/**
		 * Set by makeKey during cgi08_login or cgi08_login_modify. Until then it is null, and
		 * string concatenation puts the text null into every URL that appends it.
		 */
		private String key = null;
		private Context mContext = null;
		private String errorString = null;
		private int errorCode = 0;
		
		/**
		 * Stores the context only the first time a non-null value arrives, and later calls keep
		 * the first one. A null argument is ignored.
		 */
		public void prepare(Main mContext) 
		{
			try
			{
				if ((this.mContext == null) && (mContext != null))
				{
					this.mContext = mContext;
				}
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
		}
		
		
		/**
		 * downloadFile checks this flag once per chunk, and only when a Handler is given. Nothing
		 * in downloadFile sets it back to false, so a caller must clear it before the next
		 * download, or that download stops after its first chunk.
		 */
		public boolean downloadCancel = false;
		
		private static final String SHOW_PREVIEW = "/tmp/preview.jpg";					// 미리보기
		
		/**
		 * Paths that already carry a query string are followed by "&key=" in the methods below,
		 * and bare script paths by "?key=". DELETE_FILE ends in '?', so its caller appends "key="
		 * with no separator.
		 */
		private static final String INFO = "/opt/250-util/cgi/info.cgi";
		
		private static final String LOGIN = "/opt/250-util/cgi/login.cgi";				// 로그인/로그아웃
		private static final String LOGOUT = "/opt/250-util/cgi/login.cgi?logout=true";	// 로그인/로그아웃
		
		private static final String TIME = "/opt/250-util/cgi/time.cgi";				// 시간 설정
		
		private static final String GET_DISKSPACE = "/opt/250-util/cgi/filectrl.cgi?get_sd_info=true";		// 디스크공간 반환
		private static final String DELETE_FILE = "/opt/250-util/cgi/filectrl.cgi?";		// 파일 삭제
		private static final String FORMAT_SDCARD = "/opt/250-util/cgi/filectrl.cgi?format_sd=true";		// SD카드 포맷
		private static final String GET_FILELIST = "/opt/250-util/cgi/filectrl.cgi?get_filelist=true";		// 파일리스트 요청
		private static final String PLAY = "/opt/250-util/cgi/filectrl.cgi?play=true";
		private static final String STOP = "/opt/250-util/cgi/filectrl.cgi?stop=true";
		
		private static final String GET_SSID = "/opt/250-util/cgi/wifi.cgi?get_info=true";				// SSID 요청
		private static final String PUT_SSID = "/opt/250-util/cgi/wifi.cgi?put_info=true";
		private static final String PUT_HOTSPOT_ACK = "/opt/250-util/cgi/wifi.cgi?hotspot_save=true";

		private static final String PUT_HOTSPOT_SETTING = "/opt/250-util/cgi/hotspot.cgi?hotspot_info=true";
		
		private static final String HOTSPOT_CLIENT = "/opt/250-util/cgi/hotspot.cgi?change_mode=true";	// hotspot access point mode, client mode
		private static final String RESTART = "/opt/250-util/cgi/restartap.cgi";			// AP 재시작

		private static final String SETUP = "/opt/250-util/cgi/setup.cgi";					// Setup.bin 쓰기

		private static final String MOTOR = "/opt/250-util/cgi/motor.cgi";					// 모터 제어 
		
		
		/**
		 * Refers only to the most recent request made through DownloadHtml.
		 */
		public boolean isOK()
		{
			return (errorCode == 0); 
		}
		
		public String getErrorString()
		{
			return errorString;
		}
		
		public int getErrorCode()
		{
			return errorCode;
		}
		
		
		/**
		 * Shows an alert only when the last request failed. The title comes from the given context
		 * and the message from getErrorString(), which may be null.
		 */
		public void alert(Context mContext)
		{
			try
			{
				if (!isOK())
				{
					 Util.alert(mContext.getResources().getString(R.string.alert), getErrorString());
				}
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			
		}
		
		/**
		 * Code 0 returns null without any lookup. Otherwise the CgiType picks a table, and codes
		 * or types that have no entry fall back to cgi_errorcode_unknown. For example, filectrl
		 * with code 3 gives cgi_errorcode_43, and code -1 for any type gives the unknown string.
		 * preview always maps to preview_fail, and hotspot reuses the wifi strings. If the lookup
		 * throws, for example because prepare never set mContext, the error is logged and null is
		 * returned.
		 */
		public String getErrorString(int cgi_type, int code)
		{
			int resourceId = R.string.cgi_errorcode_unknown;
			String str = null;
			
			if (code == 0)
			{ 
				return null;
			}
		
			switch (cgi_type)
			{
				case CgiType.login:
					resourceId = R.string.cgi_errorcode_unknown;
					switch (code)
					{
						case 1 : resourceId = R.string.cgi_errorcode_11; break;
						case 2 : resourceId = R.string.cgi_errorcode_12; break;
						case 3 : resourceId = R.string.cgi_errorcode_13; break;
						case 4 : resourceId = R.string.cgi_errorcode_14; break;
						case 5 : resourceId = R.string.cgi_errorcode_15; break;
						case 6 : resourceId = R.string.cgi_errorcode_16; break;
						case 8 : resourceId = R.string.cgi_errorcode_18; break;
					}
					break;
				
				case CgiType.wifi:
					resourceId = R.string.cgi_errorcode_unknown;
					switch (code)
					{
						case 1 : resourceId = R.string.cgi_errorcode_21; break;
						case 2 : resourceId = R.string.cgi_errorcode_22; break;
						case 3 : resourceId = R.string.cgi_errorcode_23; break;
						case 4 : resourceId = R.string.cgi_errorcode_24; break;
						case 5 : resourceId = R.string.cgi_errorcode_25; break;
						case 6 : resourceId = R.string.cgi_errorcode_26; break;
						case 7 : resourceId = R.string.cgi_errorcode_27; break;
					}
					break;
					
				case CgiType.restart:
					resourceId = R.string.cgi_errorcode_unknown;
					switch (code)
					{
						case 1 : resourceId = R.string.cgi_errorcode_31; break;
						case 2 : resourceId = R.string.cgi_errorcode_32; break;
					}
					break;
				
				case CgiType.filectrl:
					resourceId = R.string.cgi_errorcode_unknown;
					switch (code)
					{
						case 1 : resourceId = R.string.cgi_errorcode_41; break;
						case 2 : resourceId = R.string.cgi_errorcode_42; break;
						case 3 : resourceId = R.string.cgi_errorcode_43; break;
						case 4 : resourceId = R.string.cgi_errorcode_44; break;
						case 5 : resourceId = R.string.cgi_errorcode_45; break;
						case 6 : resourceId = R.string.cgi_errorcode_46; break;
						case 7 : resourceId = R.string.cgi_errorcode_47; break;
						case 8 : resourceId = R.string.cgi_errorcode_48; break;
						case 9 : resourceId = R.string.cgi_errorcode_49; break;
					}
					break;
				
				case CgiType.setup:
					resourceId = R.string.cgi_errorcode_unknown;
					switch (code)
					{
						case 1 : resourceId = R.string.cgi_errorcode_51; break;
						case 2 : resourceId = R.string.cgi_errorcode_52; break;
						case 3 : resourceId = R.string.cgi_errorcode_53; break;
						case 4 : resourceId = R.string.cgi_errorcode_54; break;
						case 5 : resourceId = R.string.cgi_errorcode_55; break;
						case 6 : resourceId = R.string.cgi_errorcode_56; break;
					}
					break;
				
				case CgiType.time:
					resourceId = R.string.cgi_errorcode_unknown;
					switch (code)
					{
						case 1 : resourceId = R.string.cgi_errorcode_61; break;
						case 2 : resourceId = R.string.cgi_errorcode_62; break;
						case 3 : resourceId = R.string.cgi_errorcode_63; break;
						case 4 : resourceId = R.string.cgi_errorcode_64; break;
						case 5 : resourceId = R.string.cgi_errorcode_65; break;
					}
					break;
				
				case CgiType.preview:
					resourceId = R.string.preview_fail;
					break;
				
				case CgiType.info:
					resourceId = R.string.cgi_errorcode_unknown;
					switch (code)
					{
						case 1 : resourceId = R.string.cgi_errorcode_71; break;
						case 2 : resourceId = R.string.cgi_errorcode_72; break;
						case 3 : resourceId = R.string.cgi_errorcode_73; break;
						case 4 : resourceId = R.string.cgi_errorcode_74; break;
						case 5 : resourceId = R.string.cgi_errorcode_75; break;
					}
					break;
				
				case CgiType.hotspot:
					resourceId = R.string.cgi_errorcode_unknown;
					switch (code)
					{
					case 1 : resourceId = R.string.cgi_errorcode_21; break;
					case 2 : resourceId = R.string.cgi_errorcode_22; break;
					case 3 : resourceId = R.string.cgi_errorcode_23; break;
					case 4 : resourceId = R.string.cgi_errorcode_24; break;
					case 5 : resourceId = R.string.cgi_errorcode_25; break;
					case 6 : resourceId = R.string.cgi_errorcode_26; break;
					case 7 : resourceId = R.string.cgi_errorcode_27; break;
					}
					break;
			}
			
			// Android resource ids are positive, so this check passes for every id chosen above.
			if (resourceId > 0)
			{
				try
				{
					str = mContext.getResources().getString(resourceId);
				}
				catch(Throwable ex)
				{
					Common.printStackTrace(ex);
				}
			}
			
			return str;
		}
		
		// GET {'http://'}{ip_addr}'/opt/250-util/cgi/wifi.cgi?put_info=true&key={key}&password={password}'
		public int cgi01_ssid_pwd_change(String ipaddr, String password)
		{
			int res = -1;
			try
			{
				// Only the password is URI-encoded here, and the key is appended as it is.
				String url = "http://" + ipaddr + PUT_SSID + "&key=" + key + "&password=" + Uri.encode(password);
				DownloadHtml(CgiType.wifi, url);
				
				// errorCode has just been set by DownloadHtml. res stays -1 only if building the
				// URL throws.
				res = errorCode;
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return res;
		}
		
		
		// cgi02_get_ssid(String ip, ) -> GET
		// {'http://'}{ip_addr}'/opt/250-util/cgi/wifi.cgi?get_info=true&key={key}'
		public SSIDInfo cgi02_get_ssid(String ipaddr)
		{
			// Returns null when the request fails or returns a nonzero code. Otherwise each reply
			// line starting with ssid, channel or password sets that field to the line's last
			// space-separated token, so "channel 6" gives channel 6. Each check has its own try,
			// so a non-numeric channel is logged and the loop moves on to the next line.
			String reply = null;
			
			try
			{
				String url = "http://" + ipaddr + GET_SSID + "&key=" + key;
				reply = DownloadHtml(CgiType.wifi, url);
				
				if ((errorCode != 0) || (reply == null))
				{
					return null;
				}
				
				SSIDInfo mSsidInfo = new SSIDInfo();

				String[] lines = reply.split("\n"); 
				String temp_info;
				
				for (int i = 0; i < lines.length; i++)
				{
					try
					{
						temp_info = lines[i];
						
						Common.log(temp_info);
						
						try
						{
							if (temp_info.startsWith("ssid"))
							{
								String[] temp = temp_info.split(" ");
								if (temp.length > 0)
								{
									mSsidInfo.ssid = temp[temp.length-1];
								}
								continue;
							}
						}
						catch (Throwable ex)
						{
							Common.printStackTrace(ex);
						}
						

						try
						{
							if (temp_info.startsWith("channel"))
							{
								String[] temp = temp_info.split(" ");
								if (temp.length > 0)
								{
									mSsidInfo.channel = Integer.parseInt(temp[temp.length - 1]);
								}
								continue;
							}
						}
						catch (Throwable ex)
						{
							Common.printStackTrace(ex);
						}
						
						
						try
						{
							if (temp_info.startsWith("password"))
							{
								String[] temp = temp_info.split(" ");
								if (temp.length > 0)
								{
									mSsidInfo.password = temp[temp.length - 1];
								}
								continue;
							}
						}
						catch (Throwable ex)
						{
							Common.printStackTrace(ex);
						}
					} // of try
					catch (Throwable ex)
					{
						Common.printStackTrace(ex);
					}
				} // of for
				return mSsidInfo;
				
			} // of try
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}	
			return null;
		} // end of public SSIDInfo cgi02_get_ssid(String ipaddr)
		
		
		/**
		 * Returns the raw reply text, including its status line, and errorCode is also set as a
		 * side effect. order and enc are inserted unencoded, and no key is appended.
		 */
		public String cgi02_put_ssid(String ipaddr, String order, String new_ssid, String new_password, String enc) {
			String reply = null;

			try {
				String url = "http://" + ipaddr + PUT_SSID + "&order=" + order
								+ "&new_ssid=" + Uri.encode(new_ssid) + "&new_password="
								+ Uri.encode(new_password) + "&new_method=" + enc;

				reply = DownloadHtml(CgiType.wifi, url);
			} catch (Throwable ex) {
				Common.printStackTrace(ex);
			}

			return reply;
		}
		
		

		/**
		 * The id and password arguments are overwritten with values from Manager.crypto before
		 * use, so the caller's values are never sent. makeKey then builds and stores the session
		 * key, which every later request appends.
		 */
		public int cgi08_login(String ipaddr, String id, String password)
		{
			try
			{
				id = Manager.crypto.LOGINUID(); 
				password = Manager.crypto.LOGINPWD();
				makeKey(id, password);

				String url = "http://" + ipaddr + LOGIN + "?key=" + key + "&login=true&id=" + id + "&password=" + password;
				DownloadHtml(CgiType.login, url);
				
				// After a successful login, it pauses 100 ms and then restores the code and
				// message saved before the pause, so the return value is the code from the login
				// reply itself.
				if (errorCode == 0)
				{
					int old_errorCode = errorCode;
					String old_errorString = errorString;
					
					Thread.sleep(100);
					
					errorCode = old_errorCode;
					errorString = old_errorString;
				}
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return errorCode;
		}
		
		// id 와 password 변경 
		public int cgi08_login_modify(String ipaddr, String id, String password, String new_id, String new_password)
		{
			try
			{	
				id = Manager.crypto.LOGINUID(); 
				password = Manager.crypto.LOGINPWD();
				makeKey(id, password);

				String url = "http://" + ipaddr + LOGIN + "?key=" + key + "&change=true&id=" + id + "&password=" + password + "&new=true&new_id=" + Uri.encode(new_id) + "&new_password=" + Uri.encode(new_password);
				DownloadHtml(CgiType.login, url);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return errorCode;
		}
		
		
		/**
		 * Sends the key from the last makeKey call. The key is not cleared afterwards, so later
		 * requests keep appending it.
		 */
		public int cgi09_logout(String ipaddr)
		{
			try
			{
				String url = "http://" + ipaddr + LOGOUT + "&key=" + key;
				DownloadHtml(CgiType.login, url);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return errorCode;
		}

		
		
		// cgi10_time_set(ipaddr, rtc~) -> GET
		
		public int cgi10_time_set(String ipaddr, boolean isRtc)
		{	
			try
			{
				String time = Common.getCurrentTimeForKorea();
				
				String url = "http://" + ipaddr + TIME + "?key=" + key + "&time=" + time;
				
				if (isRtc)
				{
					url = url + "&rtc=true";
				}
				
				DownloadHtml(CgiType.time, url);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return errorCode;
		}
		
		/**
		 * Returns the raw reply text, and errorCode is set from its last line.
		 */
		public String cgi15_get_diskspace(String ipaddr)
		{
			String reply = null;
			try
			{
				String url = "http://" + ipaddr + GET_DISKSPACE + "&key=" + key;
				reply = DownloadHtml(CgiType.filectrl, url);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return reply;
		}
		
		
		public int cgi16_format_sdcard(String ipaddr)
		{
			try
			{
				String url = "http://" + ipaddr + FORMAT_SDCARD + "&key=" + key;
				DownloadHtml(CgiType.filectrl, url);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			
			return errorCode;
		}
		
		/**
		 * Returns the raw list text. A reply whose last line is not a number still yields
		 * errorCode 0.
		 */
		public String cgi17_get_filelist(String ipaddr)
		{
			String reply = null;
			try
			{
				String url = "http://" + ipaddr + GET_FILELIST + "&key=" + key;
				reply = DownloadHtml(CgiType.filectrl, url);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return reply;
		}
		
		
		
		
		//  http://[IP address]/mnt/mmc/Setup/setup.bin
		public byte[] cgi18_getSetup(String ipaddr)
		{
			byte[] data = null;
			try
			{
				String url = "http://" + ipaddr + "/mnt/mmc/Setup/setup.bin";
				Common.log(url);
				
				InputStream in = download(url, null);
				if (in != null)
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					while(true)
				    {
						int data_ = in.read();
						if (data_ == -1)
					    {
							break;
					    }
						
						out.write(data_);
				    }
					data = out.toByteArray();
					in.close();
					
					Common.log("buffer length="+data.length);
				}
				
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			
			return data;
		}
		
		
		// http://[IP address]/opt/250-util/cgi/setup.cgi
		public String cgi19_putSetup(String ipaddr, byte[] data)
		{
			String reply = null;
			try
			{
				String url = "http://" + ipaddr + SETUP;
				reply = downloadHtml(url, data);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			
			return reply;
		}
		
		public int cgi20_delete_file(String ipaddr, String fileName)
		{
			try
			{
				// fileName is inserted into the query without encoding.
				String url = "http://" + ipaddr + DELETE_FILE + "key=" + key + "&delete_file=true&file=" + fileName;
				DownloadHtml(CgiType.filectrl, url);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return errorCode;
		}

		// motorControl
		public String cgi22_motor(String ipaddr, String direction)
		{
			String reply = null;
			try
			{
				// direction becomes the parameter name, so "left" produces ?left=true. No key is
				// sent.
				String url = "http://" + ipaddr + MOTOR + "?" + direction + "=true"; 
				reply = DownloadHtml(CgiType.motor, url);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return reply;
		}
		
		public int info(String ipaddr)
		{
			try
			{
				String url = "http://" + ipaddr + INFO + "?key=" + key;
				String reply = DownloadHtml(CgiType.info, url);
				
				// Clears the stored values before the error copy and before parsing, so a failed
				// call leaves defaults plus the new error code.
				info.reset();
				info.errorCode = errorCode;
				info.errorString = errorString;
				
				if ((errorCode != 0) || (reply == null))
				{  
					return errorCode; 
				}

				String[] lines = reply.split("\n"); 
				String temp_info;
				
				for (int i = 0; i < lines.length; i++)
				{
					try
					{
						temp_info = lines[i];
						
						try
						{
							// A bare "recording " line (any case, trailing space) has no value and
							// is skipped. compareToIgnoreCase returning 0 means the two strings
							// are equal when case is ignored.
							if ((temp_info.compareToIgnoreCase("recoding ") == 0) || (temp_info.compareToIgnoreCase("recording ") == 0))
							{
								continue;
							}
							else if ((temp_info.startsWith("recoding")) || (temp_info.startsWith("recording")))
							{
								// A line ending in stop or stopped marks the device as stopped and
								// leaves recording null. Otherwise the last token becomes
								// recording, so "recording normal" gives normal, unless the line
								// ends in null.
								if ((temp_info.endsWith("stop")) || (temp_info.endsWith("stopped")))
								{	
									info.stopped = true;
								}
								else
								{
									if (! temp_info.endsWith("null"))
									{
										String[] temp = temp_info.split(" ");
										if (temp.length > 0)
										{
											info.recording = temp[temp.length - 1];
										}
									}
								}
								continue;
							}
						}
						catch (Throwable ex)
						{
							Common.printStackTrace(ex);
						}

						
						try
						{
							if (temp_info.startsWith("parking mode"))
							{
								// "parking mode on" gives true, and any other ending gives false.
								info.parking_flag = temp_info.endsWith("on");
								continue;
							}
						}
						catch (Throwable ex)
						{
							Common.printStackTrace(ex);
						}

						
						try
						{
							if (temp_info.startsWith("mute"))
							{ 
								info.mute_flag = temp_info.endsWith("on");
								continue;
							}
						}
						catch (Throwable ex)
						{
							Common.printStackTrace(ex);
						}
						
						
						try
						{
							if (temp_info.startsWith("normal file"))
							{ 
								String[] temp = temp_info.split(" ");
								if (temp.length > 0)
								{
									// "normal file 12" gives 12. If the number fails to parse, the
									// field stays 0 and the line falls through to the later
									// checks.
									info.normal_file = Integer.parseInt(temp[temp.length - 1]);
								}
								
								continue;
							}
						}
						catch (Throwable ex)
						{
							Common.printStackTrace(ex);
						}
						
						
						try
						{
							if (temp_info.startsWith("parking file"))
							{ 
								String[] temp = temp_info.split(" ");
								if (temp.length > 0)
								{
									info.parking_file = Integer.parseInt(temp[temp.length - 1]);
								}
								
								continue;
							}
						}
						catch (Throwable ex)
						{
							Common.printStackTrace(ex);
						}
						
						
						try
						{
							if (temp_info.startsWith("event file"))
							{ 
								String[] temp = temp_info.split(" ");
								if (temp.length > 0)
								{
									info.event_file = Integer.parseInt(temp[temp.length - 1]);
								}
								
								continue;
							}
						}
						catch (Throwable ex)
						{
							Common.printStackTrace(ex);
						}
						
						try
						{
							if (temp_info.startsWith("total file"))
							{ 
								String[] temp = temp_info.split(" ");
								if (temp.length > 0)
								{
									info.total_file = Integer.parseInt(temp[temp.length - 1]);
								}
								
								continue;
							}
						}
						catch (Throwable ex)
						{
							Common.printStackTrace(ex);
						}
						
						
						try
						{
							// A line with no space is read as the device clock. A line containing
							// '_' is parsed with FileManager's pattern, and a line containing '-'
							// with yyyyMMdd-HHmmss. Any other line, or one that fails to parse,
							// leaves both dates null.
							String[] temp = temp_info.split(" ");
							if (temp.length == 1)
							{                                 // 디바이스 시간
							    SimpleDateFormat SDF_DATE_RTC_VALID = null;
								String DATE_RTC_VALID = null;
								Date date = null;
								if (temp_info.indexOf("_") > -1)
								{
									date = FileManager.SDF_DATE_RTC_VALID.parse(temp_info);
								}
								else if (temp_info.indexOf("-") > -1)
								{
									DATE_RTC_VALID = "yyyyMMdd-HHmmss";
									SDF_DATE_RTC_VALID =  new SimpleDateFormat(DATE_RTC_VALID);
									
									date = SDF_DATE_RTC_VALID.parse(temp_info);
								}
								
								if (date != null)
								{
									info.dateDevice = date;
									// The phone time is captured at the moment of parsing, so
									// callers can compare it with the device time.
									info.datePhone = new Date();
								}
							}
						}
						catch (Throwable ex)
						{
							Common.printStackTrace(ex);
						}
					} // of try
					catch (Throwable ex)
					{
						Common.printStackTrace(ex);
					}
				} // of for
				
				// Runs only after every line has been read, so totals are derived from the final
				// counts.
				info.calc();
			} // of try
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return errorCode;
		} // of info
		
		public int stopDevice(String ipaddr)
		{
			try
			{
				String url = "http://" + ipaddr + STOP + "&key=" + key;
				DownloadHtml(CgiType.filectrl, url);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return errorCode;
		}
		
		public int playDevice(String ipaddr)
		{
			try
			{
				String url = "http://" + ipaddr + PLAY + "&key=" + key;
				DownloadHtml(CgiType.filectrl, url);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}			
			return errorCode;
		}

		/**
		 * The result is available only through errorCode and errorString, since nothing is
		 * returned.
		 */
		public void restartAP(String ipaddr)
		{
			try
			{
				String url = "http://" + ipaddr + RESTART + "?key=" + key;
				DownloadHtml(CgiType.restart, url);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
		}

		/**
		 * Only builds the preview URL. No request is made and no key is added.
		 */
		public String show_preview(String ipaddr)
		{
			return "http://" + ipaddr + SHOW_PREVIEW;
		}
			
		/**
		 * With the default rate of 1000, progress is reported every 1000 reads, which is about
		 * every 1000 KB when reads fill the 1024-byte buffer.
		 */
		public boolean downloadFile(String url, String dstPath, Handler mHandler) 
		{ 
			return downloadFile(url, dstPath, mHandler, 1000);
		} 
		
		/**
		 * Replaces any existing file at dstPath and streams the body into it. On any failure,
		 * including cancel, the file is deleted in finally and false is returned. If download
		 * returns null, in.read throws, which is caught, so the result is false. rate must be
		 * positive, because count % 0 throws and ends the download as a failure.
		 */
		public boolean downloadFile(String url, String dstPath, Handler mHandler, int rate) 
		{ 
			InputStream in = null; 
			OutputStream out = null; 
			File file = null;
			boolean result = false;
			byte[] buffer;
			
			try 
			{ 
				Common.log(url + " -> " + dstPath);
				
				file = new File(dstPath);
				if (file.exists())
				{
					file.delete();
				}
				
				out = new BufferedOutputStream(new FileOutputStream(dstPath)); 
				
				in = download(url, null); 
			 
				buffer = new byte[1024]; 
				int numRead; 
				long numWritten = 0; 
				
				int count = 0; 
				
				while ((numRead = in.read(buffer)) != -1) 
				{ 
					out.write(buffer, 0, numRead); 
					numWritten += numRead; 
					
					if ((mHandler != null))
					{
						if (! downloadCancel)
						{
							count++; 
							 
							if ((count % rate) == 0) 
							{ 
								Thread.sleep(10);
								// progress update (KB written)
								Message msg = mHandler.obtainMessage(Common.FILE.COPYING, (int)(numWritten / 1024.0), 0); 
								mHandler.sendMessage(msg); 
							} 
						}
						else
						{
							// download cancelled: the partly written file is not a result
							Message msg = mHandler.obtainMessage(Common.FILE.COPY_CANCEL, dstPath); 
							mHandler.sendMessage(msg); 
							return false;
						}
					}
				} 
				
				result = true; 
				Common.log(numWritten+"");
			} 
			catch (SocketTimeoutException ex) 
			{ 
				result = false; 
			} 
			catch (IOException ex) 
			{ 
				result = false; 
			} 
			catch (Exception ex) 
			{ 
				result = false; 
			} 
			finally 
			{ 
				try 
				{ 
					if (in != null) 
					{ 
						in.close();
					} 
					if (out != null) 
					{ 
						out.close();
					} 
					// result is still false on every early return or exception, so a partial file
					// never stays on disk.
					if (!result && file != null) 
					{ 
						file.delete(); 
					} 
				} 
				catch (IOException ex) 
				{ 
					/* ignore */ 
				} 
			} 
			return result; 
		} 
		
		/**
		 * Uses a 6000 ms limit for both connecting and each socket read.
		 */
		public InputStream download(String url, byte[] data) 
		{ 
			return download(url, data, 6000, 6000);
		} 	
		/**
		 * Builds a new DefaultHttpClient for every call. It sends a GET when data is null and
		 * otherwise a form-typed POST with data as the body. Only a 200 response returns its
		 * content stream, which the caller must close. Other status codes and any caught exception
		 * log and return null.
		 */
		public InputStream download(String url, byte[] data, int connection_timeout, int so_timeout)
		{
			try 
			{ 
				HttpParams httpParameters = new BasicHttpParams(); 
				HttpConnectionParams.setConnectionTimeout(httpParameters, connection_timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, so_timeout); 

				HttpClient client = new DefaultHttpClient(httpParameters); 
				HttpResponse response = null;
		        
				if (data == null)
				{
					HttpGet request = new HttpGet(); 
					request.setURI(new URI(url)); 
					request.setHeader("Cache-Control", "no-cache"); 
				 
					response = client.execute(request); 
				} 
				else { 
					Common.log("------------------ POST");
					 
					HttpPost request = new HttpPost(url); 
					request.setHeader("Method", "POST"); 
					request.setHeader("Cache-Control", "no-cache"); 
					request.setHeader("Content-Type", "application/x-www-form-urlencoded"); 
					 
					HttpEntity entity = new ByteArrayEntity(data); 
					 
					request.setEntity(entity); 
					response = client.execute(request); 
				} 
				 
				if (response.getStatusLine().getStatusCode() != 200) { 
					Common.log_w(response.getStatusLine().toString());
				} 
					 
				if(response != null) {

					int statuscode = response.getStatusLine().getStatusCode(); 
					 
					if (statuscode == 200) { 
						return response.getEntity().getContent(); 
					} 
				}
			} 
			catch (SocketTimeoutException ex) { 
				Common.log_v(ex.toString());
			} 
			catch(ConnectTimeoutException  ex){
				Common.log_v(ex.toString());
			}
			catch (HttpHostConnectException ex) { 
				Common.log_v(ex.toString());
			} 
			catch (SocketException  ex) {
				Common.log_v(ex.toString());
			}
			catch (UnknownHostException ex) {
				Common.log_v(ex.toString());
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			
			return null; 
		} 

		/**
		 * Keeps the reply lines that do not start with '<', joins them with '\n', and drops the
		 * final '\n'. For example, "<html>", "3", "</html>" becomes "3". If every line is dropped,
		 * substring(0, -1) throws and the result is null. A missing stream returns the text "-1".
		 */
		private String downloadHtml(String url, byte[] data)
		{
			String response = null;
			try
			{
				// the query carries the key and passwords, so it is left out of the log
				int query = (url == null) ? -1 : url.indexOf('?');
				Common.log_v(query < 0 ? url : url.substring(0, query));
				 
		        StringBuilder html = new StringBuilder();
		        
		        InputStream inputStream = download(url, data); 
		        if (inputStream != null)
		        {
		            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream)); 
		            
		            while (true)
		            {
		                String line = br.readLine();
			            if (line == null)
			            {
			                break;
			            }
			            
			            if (! line.startsWith("<"))
			            {
			                html.append(line + '\n');
			            }
		            }
		
		            br.close();
		
		            response = html.toString();
		            
		            Common.log_v(response);
		            
		            if (response != null) 
		            { 
		                int lastindex = response.lastIndexOf('\n'); 
		                response = response.substring(0, lastindex); 
		            } 
		        }
		        else
		        {
		        	Common.log_v("inputStream NULL!!!!!!!!!!!!!!!!!!!!!");
		        	response = "-1";
		        }
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
				response = null; 
			}
			return response;
		}

		// DownloadHtml
		private String DownloadHtml(int cgiType, String url) 
		{ 
			String response = null;
			try
			{
				errorCode = -1;

				response = downloadHtml(url, null);
				if ((response != null) && ((response == null) || (! response.endsWith(SUCCESS))))
				{
					String[] numberSplit = response.split("\n"); 
					String str_code = numberSplit[numberSplit.length-1]; 
					
					try
					{
						errorCode = Integer.parseInt(str_code);
					}
					catch (Throwable ex)
					{
						errorCode = 0;
					}
				}
				else if (response != null)
				{
					errorCode = 0;
				}
				
				errorString = getErrorString(cgiType, errorCode);

				Common.log_v("code=" + errorCode + ", str=" + errorString);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return response;
		}
		
		
	
		
		/**
		 * key is the Manager.crypto encryption of "id|password|localIp", using the address from
		 * getLocalIpAddress, which may be null and then appears as the text null. If encrypt
		 * throws, key keeps its previous value.
		 */
		private void makeKey(String id, String password)
		{
			try
			{
				String ipaddrLocal = getLocalIpAddress();
				key = Manager.crypto.encrypt(id+"|"+password+"|" + ipaddrLocal);
				
				Common.log( "id="+id);
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
		}
		
		
		
		
		public int cgi01_hotspot_ssid_pwd_change(String ipaddr, String ssid, String password)
		{
			int res = -1;
			try
			{
				// ssid and password are inserted without encoding. Errors use the wifi message
				// table even though the script is hotspot.cgi.
				String url = "http://" + ipaddr + PUT_HOTSPOT_SETTING + "&key=" + key + "&password=" + password+"&ssid="+ssid;
				DownloadHtml(CgiType.wifi, url);
				
				res = errorCode;
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return res;
		}
		
		
		
		public int cgi01_hotspot_ssid_pwd_save(String ipaddr)
		{
			int res = -1;
			try
			{
				// Sends only the key, and the outcome is returned as errorCode.
				String url = "http://" + ipaddr + PUT_HOTSPOT_ACK + "&key=" + key;
				DownloadHtml(CgiType.wifi, url);
				
				res = errorCode;
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return res;
		}
		
		
		public int cgi01_hotspot_to_client(String ipaddr)
		{
			int res = -1;
			try
			{
				// The mode value is fixed, client here and hotspot in the next method. Both use
				// the wifi message table for errors.
				String url = "http://" + ipaddr + HOTSPOT_CLIENT + "&key=" + key+"&mode=client";
				DownloadHtml(CgiType.wifi, url);
				
				res = errorCode;
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return res;
		}
		
		public int cgi01_client_to_hotspot(String ipaddr)
		{
			int res = -1;
			try
			{
				String url = "http://" + ipaddr + HOTSPOT_CLIENT + "&key=" + key+"&mode=hotspot";
				DownloadHtml(CgiType.wifi, url);
				
				res = errorCode;
			}
			catch (Throwable ex)
			{
				Common.printStackTrace(ex);
			}
			return res;
		}
		
	} // of class Cgi
	

	/**
	 * dos writes straight into baos, so clearing baos in reset_send_data also discards anything
	 * written through dos.
	 */
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private DataOutputStream dos = new DataOutputStream(baos);
	
	
	
	
	/**
	 * Static and shared by all instances. getLocalIpAddress fills it with link-local IPv6 texts
	 * that do not name wlan0, in the order the interfaces are enumerated.
	 */
	public static ArrayList<String> arIp = new ArrayList<String>();
}
