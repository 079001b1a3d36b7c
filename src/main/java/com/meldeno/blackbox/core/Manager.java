/*
 * Builds, starts, stops and tears down the app's shared services as a three-state cycle kept in
 * status: 0 means nothing prepared, 1 prepared, 2 started. prepare goes from 0 to 1, start from 1
 * to 2, stop from 2 back to 1, and release stops first and then goes from 1 to 0. A call made in
 * the wrong state returns false and does nothing. Most services live in static fields, so every
 * Manager instance and the rest of the app share them.
 */
package com.meldeno.blackbox.core;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.common.SetupFile;
import com.meldeno.blackbox.smart.Main;

public class Manager {
	/**
	 * Static services are created only while null, so a second Manager's prepare reuses what an
	 * earlier one built.
	 */
	static public Configuration mConfiguration = null;
	static public SetupFile mSettings = null;
	static public SetupFile mSettings1 = null;
	static public SetupFile mSettings2 = null;
	static public SetupFile mSettings3 = null;
	static public SetupFile mSettings4 = null;
	
	static public SystemManager mSystemManager = null;
	static public PhoneManager mPhoneManager = null;
	static public NetworkManager mNetworkManager = null;
	public CommClient mCommClient = null;
	public CommClient mCommClient2 = null;
	public CommClient mCommClient3 = null;
	public CommClient mCommClient4 = null;
	public FileManager fileManager = null;
	static public Crypto crypto = null;
	
	/**
	 * Lifecycle state per instance: 0 unprepared, 1 prepared, 2 started.
	 */
	private int status = 0;

	static public int BlackBox_Model =-1;
	static public boolean isKitkatSetting =false;
/*
 * 	MANAGER 장치들을 생성한다.
 * */
	public boolean prepare(Main context) {
		boolean bRet = false;
		try {
			// A second prepare, or a prepare after start, is refused; release must bring status
			// back to 0 first.
			if (0 != status) {
				return bRet;
			}
			if (null == mConfiguration) {
				mConfiguration = new Configuration();
				mConfiguration.prepare(context);
			}
			if (null == mSettings) {
				mSettings = new SetupFile();
				mSettings.prepare(context);
			}
			if (null == mSettings1) {
				mSettings1 = new SetupFile();
				mSettings1.prepare(context);
			}
			if (null == mSettings2) {
				mSettings2 = new SetupFile();
				mSettings2.prepare(context);
			}
			if (null == mSettings3) {
				mSettings3 = new SetupFile();
				mSettings3.prepare(context);
			}
			if (null == mSettings4) {
				mSettings4 = new SetupFile();
				mSettings4.prepare(context);
			}			
			if (null == mSystemManager) {
				mSystemManager = new SystemManager();
				mSystemManager.prepare(context);
			}
			if (null == fileManager) {
				fileManager = new FileManager();
				fileManager.prepare(context);
			}

			if (null == mPhoneManager) {
				mPhoneManager = new PhoneManager();
				mPhoneManager.prepare(context);
			}
			if (null == mCommClient) {
				mCommClient = new CommClient();
				// Each client is prepared with an empty string, and then its mCgi member is
				// prepared with the activity.
				mCommClient.prepare("");
				mCommClient.mCgi.prepare(context);
			}
			if (null == mCommClient2) {
				mCommClient2 = new CommClient();
				mCommClient2.prepare("");
				mCommClient2.mCgi.prepare(context);
			}	
			
			if (null == mCommClient3) {
				mCommClient3 = new CommClient();
				mCommClient3.prepare("");
				mCommClient3.mCgi.prepare(context);
			}
			
			if (null == mCommClient4) {
				mCommClient4 = new CommClient();
				mCommClient4.prepare("");
				mCommClient4.mCgi.prepare(context);
			}
			if(null==mNetworkManager)
			{
				mNetworkManager = new NetworkManager();
				mNetworkManager.prepare(context);
			}

			// Creating Crypto loads its native library; the values it returns are then copied into
			// Common fields for the rest of the app to read.
			if (null == crypto) {
				crypto = new Crypto();
				Common.ipAddr = crypto.IPADDRESS();
				Common.productPassword = crypto.SSIDPWD();
				Common.productLoginId = crypto.LOGINUID();
				Common.productLoginPwd = crypto.LOGINPWD();
			}
			// If any step above throws, status stays 0, so prepare can be retried and skips
			// whatever was already created.
			status = 1;
			bRet = true;
			
		} 
		catch (Throwable e) { 
			Common.printStackTrace(e);
		}
		return bRet;
	}
	/*
	 * 	실행가능한 MANAGER 장치들을 시작한다.
	 * */
	public boolean start() {
		boolean bRet = false;
		try {
			if (1 != status) {
				return bRet;
			}
			// Of all the services, only the file manager is started and stopped here.
			if (null != fileManager) {
				fileManager.start();
			}
			status = 2;
			bRet = true;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}
	/*
	 * 	실행가능한 MANAGER 장치들의 기능을 정지한다.
	 * */
	public boolean stop() {
		boolean bRet = false;
		try {
			if (2 != status) {
				return bRet;
			}
			if (null != fileManager) {
				fileManager.stop();
			}
			status = 1;
			bRet = true;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}
	/*
	 * 	실행가능한 MANAGER 장치들을 종료한다.
	 * */
	public boolean release() {
		boolean bRet = false;
		try {
			// stop moves a started manager from 2 to 1, so the check below passes from either 1 or
			// 2; from 0 it returns false.
			stop();
			if (1 != status) {
				return bRet;
			}
			// Only the reference is dropped; the native library loaded by Crypto's static
			// initializer is not unloaded.
			if (null != crypto) {
				crypto = null;
			}
			if (null != mCommClient) {
				mCommClient.release();
				mCommClient = null;
			}
			if (null != fileManager) {
				fileManager.release();
				fileManager = null;
			}
			if (null != mSystemManager) {
				mSystemManager.release();
				mSystemManager = null;
			}
			if (null != mPhoneManager) {
				mPhoneManager.release();
				mPhoneManager = null;
			}
			if(null != mNetworkManager) {
				mNetworkManager.release();
				mNetworkManager = null;
			}	
			
			if (null != mSettings) {
				mSettings.release();
				mSettings = null;
			}
			if (null != mConfiguration) {
				mConfiguration.release();
				mConfiguration = null;
			}
			// Blocks the calling thread for one second before status returns to 0.
			Thread.sleep(1000);
			status = 0;
			bRet = true;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return bRet;
	}
}
