package com.meldeno.blackbox.smart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.FileManager;
import com.meldeno.blackbox.core.Manager;

public class Blackbox extends Activity {

	private ProgressDialog progressDialog = null;
	private ProgressDialog progressDialog2 = null;
	private boolean fullScreen = false;
	private boolean beforeFullScreen = false;

	private LocationManager mLocMan; // Location Manager
	private String mProvider; // Name of best Location Provider
	private String mUrl;
	public boolean is_mms = false;
	private LocationListener mListener;

	private void sendMMS() {
		try {
			// Sharing clears mediaScannerConnectionPath and sets is_mms when it starts, so nothing
			// is sent until the path is set again, a map link exists and the Wi-Fi hotspot is on.
			if (is_mms && FileManager.mediaScannerConnectionPath != null
					&& Manager.mNetworkManager.isWifiApEnabled() && mUrl != null) {
				Common.log("send MMS");

				String TitleBody = getResources().getString(
						R.string.image_sharing_title);
				String baseBody = getResources().getString(
						R.string.image_sharing_body);
				// For a body "See map" this gives "See map\n" followed by the link and a trailing
				// space.
				String smsBody = baseBody + "\n" + mUrl + " ";
				Common.log(smsBody);

				Uri uri = Uri.parse("file://"
						+ FileManager.mediaScannerConnectionPath);

				Intent it = new Intent(Intent.ACTION_SEND);
				it.putExtra(Intent.EXTRA_SUBJECT, TitleBody);
				it.putExtra(Intent.EXTRA_TEXT, smsBody);
				it.putExtra(Intent.EXTRA_TITLE, TitleBody);
				// The plain "subject" and "sms_body" keys repeat the standard extras for receivers
				// that read only those keys.
				it.putExtra("subject", TitleBody);
				it.putExtra("sms_body", smsBody);
				it.putExtra(Intent.EXTRA_STREAM, uri);
				it.setType("image/jpeg");
				startActivity(it);

				// Resets every sharing field after launching the chooser, so a later call does not
				// send again.
				releaseLocationManager();
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private void prepareLocationManager(boolean isListener) {
		try {
			Common.log("");

			// Only one message 3007 stays pending, due 20000 ms from now; releaseLocationManager
			// cancels it.
			mHandler.removeMessages(3007);
			mHandler.sendEmptyMessageDelayed(3007, 20000);
			startProgress2(getResources().getString(R.string.image_sharing));

			if (isListener) {
				// The manager and the best enabled provider are looked up once and reused;
				// releasing does not clear them.
				if (mLocMan == null) {
					mLocMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					Criteria crit = new Criteria();
					mProvider = mLocMan.getBestProvider(crit, true);
					Common.log(mProvider);
				}

				if (mLocMan != null) {
					// Updates arrive every 1000 ms with no minimum distance until
					// releaseLocationManager removes mListener. If no provider was enabled,
					// mProvider is null and the call throws, so the catch releases everything.
					mLocMan.requestLocationUpdates(mProvider, // provider
							1000, // minTime (ms)
							0, // minDistance (meters)
							mListener);
				}
			} else {
				// Without a listener the last known fix is used at once; with none cached mUrl
				// stays null and sendMMS will not send.
				is_mms = true;
				FileManager.mediaScannerConnectionPath = null;

				Location loc = getLocationData();
				if (loc != null) {
					mUrl = "http://map.naver.com/?lat=" + loc.getLatitude()
							+ "&lng=" + loc.getLongitude();
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
			releaseLocationManager();
		}
	}

	private void releaseLocationManager() {
		try {
			Common.log("");

			mHandler.removeMessages(3007);

			if (mLocMan != null) {
				mLocMan.removeUpdates(mListener);
			}
			Thread.sleep(10);

			// Clearing is_mms lets setSharingLocationAndPreview start a new share.
			is_mms = false;
			FileManager.mediaScannerConnectionPath = null;
			mUrl = null;

			stopProgress2();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private void setSharingLocationAndPreview(Location loc) {
		try {
			// Later location callbacks are ignored while a share is pending, so the preview is
			// captured only once.
			if (!is_mms) {
				is_mms = true;
				FileManager.mediaScannerConnectionPath = null;

				if (loc != null) {
					mUrl = "http://map.naver.com/?lat=" + loc.getLatitude()
							+ "&lng=" + loc.getLongitude();
				}
				previewCapture(false);
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Returns null when no provider is enabled, no fix is cached, or any call fails.
	 */
	private Location getLocationData() {
		Location loc = null;
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			String provider = locationManager.getBestProvider(crit, true);
			Common.log("provider = " + provider);
			if (provider == null) {
				return null;
			}
			loc = locationManager.getLastKnownLocation(provider);
			if (loc != null) {
				double lon = loc.getLongitude();
				double lat = loc.getLatitude();
				Common.log("latitude = " + lat + ", longitude = " + lon);
			} else {
				Common.log("location is NULL");
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
			loc = null;
		}
		return loc;
	}

	private void startProgress2(String message) {
		try {
			progressDialog2 = ProgressDialog.show(this, null, message, true,
					true);
			progressDialog2
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							// Back closes only this dialog; location updates and message 3007 stay
							// active.
							if ((event.getAction() == KeyEvent.ACTION_DOWN)
									&& (keyCode == KeyEvent.KEYCODE_BACK)) {
								progressDialog2.dismiss();
								return true;
							}
							return false;
						}
					});
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private void stopProgress2() {
		try {
			if ((progressDialog2 != null) && (progressDialog2.isShowing())) {
				progressDialog2.dismiss();
			}

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	public static class CbbModel {
		public static int ITB_250 = 25;
		public static int ITB_100SP = 12;

		public static String str250 = "ITB-250";
		public static String str100SP = "ITB-100";
	}

	class SelectedImage {
		int resId = R.id.ImageView01;
		int fullScreenResId = R.id.preview_fullscreen;
		int beforeFullScreenResId = R.id.preview_fullscreen;
		int imageViewNum = 0;

		SelectedImage() {
			Main.selectedClient = Common.ipAddr;
		}

		/**
		 * Full screen takes precedence over beforeFullScreen.
		 */
		int getResId() {
			if (fullScreen) {
				return fullScreenResId;
			} else if (beforeFullScreen) {
				return beforeFullScreenResId;
			} else {
				return resId;
			}
		}

		int getImageViewNum() {
			return imageViewNum;
		}

		void putResIdAndViewNum(int id) {
			// A thumbnail id and its full-screen id select the same slot; any other id leaves the
			// fields unchanged.
			switch (id) {
			case R.id.ImageView01:
			case R.id.preview_fullscreen:
				resId = R.id.ImageView01;
				fullScreenResId = R.id.preview_fullscreen;
				beforeFullScreenResId = R.id.preview_fullscreen;
				imageViewNum = 0;
				break;
			case R.id.ImageView02:
			case R.id.preview_fullscreen2:
				resId = R.id.ImageView02;
				fullScreenResId = R.id.preview_fullscreen2;
				beforeFullScreenResId = R.id.preview_fullscreen2;
				imageViewNum = 1;
				break;
			case R.id.ImageView03:
			case R.id.preview_fullscreen3:
				resId = R.id.ImageView03;
				fullScreenResId = R.id.preview_fullscreen3;
				beforeFullScreenResId = R.id.preview_fullscreen3;
				imageViewNum = 2;
				break;
			case R.id.ImageView04:
			case R.id.preview_fullscreen4:
				resId = R.id.ImageView04;
				fullScreenResId = R.id.preview_fullscreen4;
				beforeFullScreenResId = R.id.preview_fullscreen4;
				imageViewNum = 4;
				break;
			}
		}

		void putImageViewNum(int num) {
			imageViewNum = num;
		}
	}

	private class WHAT {
		private static final int previewSuccess = 0;
		private static final int previewFail = 1;
		private static final int noDevice = 301;
		private static final int getInfo = 500;
		private static final int showInfo = 501;
		private static final int hotspotOff = 502;
		private static final int invalidClient = 503;
		private static final int previewSuccess2 = 504;
		private static final int previewFail2 = 505;
		private static final int getData2 = 506;
		private static final int getInfo2 = 507;
		private static final int showInfo2 = 508;
		private static final int previewSuccess3 = 509;
		private static final int previewFail3 = 510;
		private static final int previewSuccess4 = 511;
		private static final int previewFail4 = 512;
		private static final int previewFail1 = 513;
		private static final int previewSuccess1 = 514;
		private static final int stopViewInfo = 515;
		private static final int HotspotSuccess = 516;
		private static final int HotspotFail = 517;
		private static final int ClientSuccess = 518;
		private static final int ClientFail = 519;
		private static final int ChangeClient = 520;
		private static final int ChangeHotspot = 521;
		private static final int Image_sharing = 522;
		private static final int Gps_off = 523;
		private static final int Diff_ssid_pwd = 524;
		private static final int Fail_SEND_MMS = 525;
		private static final int getData = 400;
	}

}
