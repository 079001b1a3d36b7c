/*
 * Builds the settings screen for the recording period, the after-recording player, the storage
 * folder and the connection mode. It runs as a child of the Main activity and reports to that
 * activity's handler. Each list stores a numeric string, and getCurrentSummary turns that string
 * into a summary string resource for both onResume and onPreferenceChange. A connection-mode
 * change opens a confirmation dialog from showAlertDialog: confirming posts message 1029 to the
 * parent handler or starts a Wi-Fi step, and cancelling writes the previous mode back. Device
 * requests run on a worker thread, and Wi-Fi progress arrives on mHandler2, which calls back into
 * connect, connectDevice and the result dialogs.
 */
package com.meldeno.blackbox.smart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.FileManager;
import com.meldeno.blackbox.core.Manager;

/**
 * As the preference-change listener for all four preferences, this activity routes every edit
 * through onPreferenceChange, and through onPreferenceTreeClick for plain clicks.
 */
public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Key of the clickable preference that onPreferenceTreeClick answers with dialog 0, the offer
	 * to reset the recording folder.
	 */
	private static final String STORAGE_INIT = "StorageInit"; // Storage Defulat세팅

	/**
	 * Each of the four preferences is looked up by key in onCreate and stays null if the settings
	 * XML has no such key.
	 */
	private ListPreference noti_period = null; // 녹화 주기 설정
	private ListPreference playmode_select = null; // 녹화 후 자동 재생 설정(내부 플레이어, 외부 플레이어)
	private EditTextPreference file_directory = null; // 파일 저장위치 설정
	private ListPreference connectmode_select = null; // 연결 모드 설정(클라이언트 모드, AP 모드)
	/**
	 * Taken from the parent Main activity in onCreate; this screen sends it message 1029,
	 * Common.WHAT.ALARM and Common.PROGRESS_CANCEL.
	 */
	private Handler mHandler = null; // 상위 핸들 객체

	private SharedPreferences sharedPreferences = null; // 환경설정 데이터 읽기/쓰기 클래스

	/**
	 * Guards the confirmation dialogs so a second change or click does not stack another dialog on
	 * top; the dialogs' closing handlers set it back to false.
	 */
	private boolean isShowingDialog = false; // 대화상자 보여지고 있는지 여부
	/**
	 * Filled from the parent's getConnectMode in onResume.
	 */
	private int cMode = -1; // 커넥트 모드
	/**
	 * Stored connection-mode value read in onPreferenceChange before the new choice is saved, for
	 * example 100000; the cancel paths of the dialogs write it back.
	 */
	private int prev_connectmode_value = -1; // 이전 커넥트 모드값 저장

	/**
	 * Set to true by disconnectHotspot and back to false when mHandler2 receives message 10291; it
	 * is static, so it is shared across instances.
	 */
	public static boolean isChangeMode = false; // 모드 변경중인지 여부

	/**
	 * Index passed to Common.prefInfo to look up the SSID name and password in getInfo.
	 */
	private int selected = 0; // 선택된 SSID

	/**
	 * Created on first use by getInfo and then reused; its fields are overwritten on each
	 * onResume.
	 */
	private SsidInfo info = null; // 접속 SSID 정보

	/**
	 * Name and password of the selected network, read by connectDevice and by the SSID match in
	 * mHandler2.
	 */
	private class SsidInfo {
		String ssid = null;
		String pwd = null;
	}

	/**
	 * Message codes for mHandler2; the values 5 to 8 and 11 are the same numbers that
	 * showAlertDialog uses for the matching result dialogs, and mHandler2 maps ClientSuccess to
	 * dialog 7 and ClientFail to dialog 8.
	 */
	private class WHAT {
		static private final int HotspotSuccess = 5;
		static private final int HotspotFail = 6;
		static private final int ClientSuccess = 7;
		static private final int ClientFail = 8;
		static private final int HotspotRetry = 9;
		static private final int ClientRetry = 10;
		static private final int HotspotModeNotSupport = 11;
	}

	/**
	 * Worker created by thread1 for the device requests; a retry from dialog 8 replaces it with a
	 * new thread.
	 */
	private Thread setThread1 = null;

	/**
	 * Set by startProgress and dismissed by stopProgress when mHandler2 receives a client-mode
	 * result.
	 */
	private ProgressDialog progressDialog = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * onResume() 함수
	 * 
	 * */
	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes the summaries on every resume, because a value stored elsewhere, or by a
		// dialog's cancel path, would otherwise leave the old text showing.
		try {
			// 녹화 주기 설정
			if (noti_period != null) {
				// An empty or non-numeric value makes getCurrentSummary catch the parse error and
				// return 0.
				String noti_summery = sharedPreferences.getString("NotiPeriod", "");
				int period = getCurrentSummary(noti_summery);
				noti_period.setSummary(period);
			}
			// 녹화 후 자동 재생 설정
			if (playmode_select != null) {
				String playmode_summary = sharedPreferences.getString("Playmode", "");
				int playmode = getCurrentSummary(playmode_summary);
				playmode_select.setSummary(playmode);
			}
			// 연결 모드 설정
			if (connectmode_select != null) {
				// With no stored mode, the default "100000" gives the R.string.clientmode summary.
				String connectmode_summary = sharedPreferences.getString("Connectmode",
						"100000");
				int connectmode = getCurrentSummary(connectmode_summary);
				connectmode_select.setSummary(connectmode);
			}
			// 녹화 파일 저장 경로 설정
			SharedPreferences storage_pref = getSharedPreferences("storage", 0);
			// The folder path is kept in the separate "storage" preferences file, not in the
			// default preferences that the lists use.
			String path = storage_pref.getString("directory", "");
			// 경로 설정된 폴더가 없으면 초기화
			if (!Main.manager.fileManager.existFolder(path)) {
				// 초기 폴더 지정
				String init = storage_pref.getString("directory_init", null);
				// When the saved folder no longer exists, setDirectory falls back to the
				// "directory_init" path. A null path throws inside setDirectory, is caught there,
				// and leaves the folder unchanged.
				setDirectory(init);
				// The path is re-read from FileManager instead of using init, so the summary shows
				// whatever folder FileManager actually holds after the reset attempt.
				path = FileManager.getFolderPath();
			}
			file_directory.setSummary(path);
			// setText keeps the edit box in step with the summary, so opening the preference shows
			// the current folder.
			file_directory.setText(path);
			// SSID 정보 읽기
			selected = Common.prefInfo.getSelected();
			// The SSID must be loaded before any Wi-Fi step, because connectDevice and the CONNECT
			// check in mHandler2 read info.ssid.
			getInfo(selected);
			// 연결 모드 읽기
			Main parent = (Main) getParent();
			// The cast assumes this activity is hosted inside Main; if it is not, the exception is
			// caught below and the rest of onResume is skipped.
			cMode = parent.getConnectMode();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

	}

	/**
	 * onCreate() 함수
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The preferences must be inflated before the findPreference calls below, which otherwise
		// return null.
		addPreferencesFromResource(R.xml.settings);

		try {

			// The three lists persist into these default shared preferences, the same store that
			// the dialogs rewrite and onResume reads.
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// noti period
			noti_period = (ListPreference) findPreference("NotiPeriod");
			// Registering the listener makes onPreferenceChange run before the new value is
			// stored, so the old value can still be read there.
			if (noti_period != null) {
				noti_period.setOnPreferenceChangeListener(this);
			}
			// playmode select
			playmode_select = (ListPreference) findPreference("Playmode");
			if (playmode_select != null) {
				playmode_select.setOnPreferenceChangeListener(this);
			}
			// directory
			file_directory = (EditTextPreference) findPreference("Storage");
			if (file_directory != null) {
				file_directory.setOnPreferenceChangeListener(this);
			}
			// connectmode select
			connectmode_select = (ListPreference) findPreference("Connectmode");
			if (connectmode_select != null) {
				connectmode_select.setOnPreferenceChangeListener(this);
			}
			// Main 포탈 받아오기
			Main parent = (Main) getParent();
			// Borrowing the parent's handler means every message this screen sends is handled by
			// Main, not by this activity.
			mHandler = parent.mHandler;
			// 대화상자 변수 초기화
			isShowingDialog = false;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

	}

	/**
	 * Back is passed to Main.back() and super is not called, so the default finish of this child
	 * activity does not happen here.
	 */
	@Override
	public void onBackPressed() {

		try {
			Main parent = (Main) getParent();
			parent.back();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

	}

	/**
	 * getCurrentSummary() 함수
	 * 
	 * @param 파라미터는 새로운 설정값
	 * @return 설정값에 따른 문자열 ID
	 * */
	private int getCurrentSummary(String summery) {

		// Starts at 0, which is returned for any value the switch does not list and for input that
		// fails to parse.
		int summary = 0;

		try {
			// Integer.parseInt throws on an empty or non-numeric string; the catch below then
			// keeps summary at 0.
			int value = Integer.parseInt(summery);
			// One switch serves all three lists because their value ranges do not overlap: periods
			// 0 to 1440, player 10000 to 10001, connection modes 100000 to 100003. For example,
			// "720" gives R.string.PERIOD_HOUR_12 and "100002" gives R.string.apmode2.
			switch (value) {
			case 0:
				summary = R.string.PERIOD_0;
				break;
			case 1:
				summary = R.string.PERIOD_MIN_1;
				break;
			case 30:
				summary = R.string.PERIOD_MIN_30;
				break;
			case 60:
				summary = R.string.PERIOD_HOUR;
				break;
			case 720:
				summary = R.string.PERIOD_HOUR_12;
				break;
			case 1440:
				summary = R.string.PERIOD_DAY;
				break;
			case 10000:
				summary = R.string.INTERNAL_PLAYER;
				break;
			case 10001:
				summary = R.string.EXTERNAL_PLAYER;
				break;
			case 100000:
				summary = R.string.clientmode;
				break;
			case 100001:
				summary = R.string.apmode;
				break;
			case 100002:
				summary = R.string.apmode2;
				break;
			case 100003:
				summary = R.string.apmode4;
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

		return summary;

	}

	/**
	 * showAlertDialog() 함수
	 * 
	 * @param alert_mode는 대화상자의 타입
	 * */
	private void showAlertDialog(int alert_mode) {
		// Each case builds and shows its own dialog; callers set isShowingDialog beforehand for
		// cases 0 to 4.
		switch (alert_mode) {
		// Case 0 offers to restore the initial recording folder, showing that path under the
		// notice text.
		case 0:
			// Default Directory로?
			String init = getSharedPreferences("storage", 0).getString("directory_init", null);
			// init may be null here, in which case String.format prints "null" as the path line.
			String pathMsg = String.format("%s\n\n%s", getResources().getString(R.string.directory_init_noti), init);
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert)
					.setMessage(pathMsg).setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							isShowingDialog = false;
							// The path is read again when the button is pressed, so a change to
							// "directory_init" while the dialog is open is picked up.
							String init = getSharedPreferences("storage", 0)
									.getString("directory_init", null);
							setDirectory(init);
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							isShowingDialog = false;
							dialog.dismiss();
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Only the back key-down is handled; returning true consumes it, so
							// the dialog's default cancel does not also run.
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								isShowingDialog = false;
								dialog.dismiss();
								return true;
							}
							return false;
						}
					}).show();
			break;
		case 1:
			// Case 1 confirms a switch to client mode (100000); its Cancel and Back handlers write
			// back whichever of 100001, 100002 or 100003 was stored before.
			String msg1 = getResources().getString(R.string.clientmode_alarm_ex);
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(msg1)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							connectmode_select.setSummary(R.string.clientmode);
							dialog.dismiss();
							// hotspot비활성화하고, request reconnectWifi
							if (Manager.mNetworkManager.isWifiApEnabled()) {
								// With the hotspot on, disconnectHotspot turns it off and hands
								// the parent handler to Main.wifi; otherwise the parent gets
								// message 1029 directly.
								disconnectHotspot();
							} else {
								mHandler.sendEmptyMessage(1029);
							}

						}
					}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							// onPreferenceChange has already returned true, so the new mode is
							// persisted when this runs; the commit overwrites it with the previous
							// value.
							if (prev_connectmode_value == 100001) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100001");
								editor.commit();
								// The list index matches the stored value's last digit here:
								// 100001 pairs with index 1, 100002 with index 2 and 100003 with
								// index 3.
								connectmode_select.setValueIndex(1);
							} else if (prev_connectmode_value == 100002) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100002");
								editor.commit();
								connectmode_select.setValueIndex(2);
							} else if (prev_connectmode_value == 100003) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100003");
								editor.commit();
								connectmode_select.setValueIndex(3);
							}

							dialog.dismiss();
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								isShowingDialog = false;
								if (prev_connectmode_value == 100001) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100001");
									editor.commit();
									connectmode_select.setValueIndex(1);
								} else if (prev_connectmode_value == 100002) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100002");
									editor.commit();
									connectmode_select.setValueIndex(2);
								} else if (prev_connectmode_value == 100003) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100003");
									editor.commit();
									connectmode_select.setValueIndex(3);
								}
								dialog.dismiss();
								return true;
							}
							return false;
						}
					}).show();
			break;
		case 2:
			// Case 2 confirms a switch to mode 100001; cancelling restores 100000, 100002 or
			// 100003 as they were before.
			String msg2 = getResources().getString(R.string.apmode_alarm_ex);
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(msg2)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							connectmode_select.setSummary(R.string.apmode);
							dialog.dismiss();

							// 핫스팟을 지원하지 않으면 안내 대화상자 표시
							if (!Manager.mNetworkManager.isSupportHotspot) {
								// Opens dialog 11 without setting isShowingDialog; that dialog's
								// OK button sends the same message 1029 that the supported branch
								// sends.
								showAlertDialog(11);
							} else {
								mHandler.sendEmptyMessage(1029);
							}

						}
					}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							if (prev_connectmode_value == 100000) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100000");
								editor.commit();
								connectmode_select.setValueIndex(0);
							} else if (prev_connectmode_value == 100002) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100002");
								editor.commit();
								connectmode_select.setValueIndex(2);
							} else if (prev_connectmode_value == 100003) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100003");
								editor.commit();
								connectmode_select.setValueIndex(3);
							}

							dialog.dismiss();
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								isShowingDialog = false;
								if (prev_connectmode_value == 100000) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100000");
									editor.commit();
									connectmode_select.setValueIndex(0);
								} else if (prev_connectmode_value == 100002) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100002");
									editor.commit();
									connectmode_select.setValueIndex(2);
								} else if (prev_connectmode_value == 100003) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100003");
									editor.commit();
									connectmode_select.setValueIndex(3);
								}
								dialog.dismiss();
								return true;
							}
							return false;
						}
					}).show();
			break;
		case 3:
			// Case 3 confirms mode 100002. Unlike cases 2 and 4, it does not check hotspot support
			// before sending 1029.
			String msg3 = getResources().getString(R.string.apmode_alarm);
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(msg3)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							connectmode_select.setSummary(R.string.apmode2);
							// Message 1029 goes to the parent's handler before the dialog closes;
							// this screen does not wait for its result.
							mHandler.sendEmptyMessage(1029);
							dialog.dismiss();

						}
					}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							if (prev_connectmode_value == 100000) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100000");
								editor.commit();
								connectmode_select.setValueIndex(0);
							} else if (prev_connectmode_value == 100001) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100001");
								editor.commit();
								connectmode_select.setValueIndex(1);
							} else if (prev_connectmode_value == 100003) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100003");
								editor.commit();
								connectmode_select.setValueIndex(3);
							}

							dialog.dismiss();
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								isShowingDialog = false;
								if (prev_connectmode_value == 100000) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100000");
									editor.commit();
									connectmode_select.setValueIndex(0);
								} else if (prev_connectmode_value == 100001) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100001");
									editor.commit();
									connectmode_select.setValueIndex(1);
								} else if (prev_connectmode_value == 100003) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100003");
									editor.commit();
									connectmode_select.setValueIndex(3);
								}

								dialog.dismiss();
								return true;
							}
							return false;
						}
					}).show();
			break;
		case 4: // AP4 모드 선택
			// Shows the same message as case 3, but sets the apmode4 summary and checks hotspot
			// support the way case 2 does.
			String msg4 = getResources().getString(R.string.apmode_alarm);
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(msg4)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							connectmode_select.setSummary(R.string.apmode4);
							dialog.dismiss();

							// 핫스팟을 지원하지 않으면 안내 대화상자 표시
							if (!Manager.mNetworkManager.isSupportHotspot) {
								showAlertDialog(11);
							} else {
								mHandler.sendEmptyMessage(1029);
							}

						}
					}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							if (prev_connectmode_value == 100000) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100000");
								editor.commit();
								connectmode_select.setValueIndex(0);
							} else if (prev_connectmode_value == 100001) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100001");
								editor.commit();
								connectmode_select.setValueIndex(1);
							} else if (prev_connectmode_value == 100002) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100002");
								editor.commit();
								connectmode_select.setValueIndex(2);
							}

							dialog.dismiss();
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								isShowingDialog = false;
								if (prev_connectmode_value == 100000) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100000");
									editor.commit();
									connectmode_select.setValueIndex(0);
								} else if (prev_connectmode_value == 100001) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100001");
									editor.commit();
									connectmode_select.setValueIndex(1);
								} else if (prev_connectmode_value == 100002) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100002");
									editor.commit();
									connectmode_select.setValueIndex(2);
								}
								dialog.dismiss();
								return true;
							}
							return false;
						}
					}).show();
			break;
		case 5:
			// Cases 5 and 6 only show text; their buttons do nothing beyond the dialog's default
			// dismiss.
			String msg7 = getResources().getString(R.string.connectmode_hotspot_change_success);
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(msg7)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return false;
						}
					}).show();
			break;
		case 6:
			String msg8 = getResources().getString(R.string.connectmode_hotspot_change_fail);
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(msg8)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return false;
						}
					}).show();
			break;
		case 7:
			// Case 7 follows a ClientSuccess message from the worker thread; OK, or a back
			// key-down, sets the client-mode summary and sends 1029.
			String msg5 = getResources().getString(R.string.connectmode_client_change_success);
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(msg5)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							connectmode_select.setSummary(R.string.clientmode);
							mHandler.sendEmptyMessage(1029);
							dialog.dismiss();
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// This runs on the key-down, but returning false lets the dialog
							// handle the key as well.
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								isShowingDialog = false;
								connectmode_select.setSummary(R.string.clientmode);
								mHandler.sendEmptyMessage(1029);
								dialog.dismiss();
							}
							return false;
						}
					}).show();
			break;
		case 8:
			// Case 8 follows ClientFail. Yes retries the whole request sequence, while No and Back
			// restore the previously stored mode the same way case 1's Cancel does.
			String msg6 = getResources().getString(R.string.connectmode_client_change_fail);
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(msg6)
					.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The retry starts a new progress dialog and worker through
							// changeClientMode.
							changeClientMode();
						}
					}).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isShowingDialog = false;
							if (prev_connectmode_value == 100001) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100001");
								editor.commit();
								connectmode_select.setValueIndex(1);
							} else if (prev_connectmode_value == 100002) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100002");
								editor.commit();
								connectmode_select.setValueIndex(2);
							} else if (prev_connectmode_value == 100003) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("Connectmode", "100003");
								editor.commit();
								connectmode_select.setValueIndex(3);
							}

							dialog.dismiss();
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								isShowingDialog = false;
								if (prev_connectmode_value == 100001) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100001");
									editor.commit();
									connectmode_select.setValueIndex(1);
								} else if (prev_connectmode_value == 100002) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100002");
									editor.commit();
									connectmode_select.setValueIndex(2);
								} else if (prev_connectmode_value == 100003) {
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("Connectmode", "100003");
									editor.commit();
									connectmode_select.setValueIndex(3);
								}

								dialog.dismiss();
							}
							return false;
						}
					}).show();
			break;
		case 11: // APMODE_NOT_SUPPORT
			// Case 11 tells the user the hotspot cannot be used and then sends 1029 to the parent,
			// either from OK or from any key event.
			String msg9 = getResources().getString(R.string.hotspot_info_modify_not);
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.alert).setMessage(msg9)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mHandler.sendEmptyMessage(1029);
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							mHandler.sendEmptyMessage(1029);
							return false;
						}
					}).show();
			break;
		default:
			break;
		}
	}

	/**
	 * OnPreferenceTreeClick() 함수
	 * 
	 * @param preferenceScreen
	 * @param preference
	 * 
	 * @return true
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		try {
			// Only the STORAGE_INIT entry opens a dialog, and only when none is showing, so
			// repeated taps open just one.
			if (preference.getKey().equals(STORAGE_INIT)) {
				if (!isShowingDialog) {
					isShowingDialog = true;
					showAlertDialog(0);
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

		// Returns true for every clicked preference, which reports the click as handled to
		// PreferenceActivity.
		return true;

	}

	/**
	 * OnPreferenceChange() 함수
	 * 
	 * @param pref
	 * @param newValue
	 * 
	 * @return boolean
	 */
	public boolean onPreferenceChange(Preference pref, Object newValue) {

		// True lets the framework store newValue after this method returns; only the folder branch
		// turns it to false.
		boolean result = true;
		try {
			// 녹화 주기 설정
			if (pref == noti_period) {
				// newValue is the list entry's value string, for example "30", which maps to
				// R.string.PERIOD_MIN_30.
				int value = getCurrentSummary(newValue.toString());
				noti_period.setSummary(value);

				// Any pending ALARM message is removed first, so the parent handles a single ALARM
				// after a burst of changes.
				mHandler.removeMessages(Common.WHAT.ALARM);
				mHandler.sendEmptyMessage(Common.WHAT.ALARM);
			}
			// 녹화 후 자동 재생 설정
			if (pref == playmode_select) {
				int value = getCurrentSummary(newValue.toString());
				playmode_select.setSummary(value);
			}
			// 연결 모드 설정
			if (pref == connectmode_select) {

				int value = getCurrentSummary(newValue.toString());

				// getValue still returns the stored, old value, because the new one is written
				// only after this listener returns true.
				prev_connectmode_value = Integer.parseInt(connectmode_select.getValue());

				// The list values must be integer strings; a non-numeric value throws, is caught
				// below, and the method still returns true.
				int new_value = Integer.parseInt(newValue.toString());

				Common.log("new connectMode value = " + new_value);
				Common.log("prev connectMode value = " + prev_connectmode_value);

				// Choosing the mode that is already set shows no dialog and changes nothing.
				if (new_value == prev_connectmode_value) {
					return result;
				}

				// The dialog is chosen by summary id: clientmode opens case 1, apmode case 2,
				// apmode2 case 3 and apmode4 case 4.
				if (value == R.string.clientmode) {
					if (!isShowingDialog) {
						isShowingDialog = true;
						showAlertDialog(1);
					}

				} else if (value == R.string.apmode) {
					if (!isShowingDialog) {
						isShowingDialog = true;
						showAlertDialog(2);
					}

				} else if (value == R.string.apmode2) {
					if (!isShowingDialog) {
						isShowingDialog = true;
						showAlertDialog(3);
					}
				}
				// AP4
				else if (value == R.string.apmode4) {
					if (!isShowingDialog) {
						isShowingDialog = true;
						showAlertDialog(4);
					}
				}
			}
			// 녹화된 파일 저장 위치 설정
			if (pref == file_directory) {
				// The typed text is cast directly to String, because an EditTextPreference
				// delivers its edit as text.
				String path = (String) newValue; // 설정된 경로
				setDirectory(path);
				// False stops the framework from saving the raw text; setDirectory has already
				// written FileManager's resulting path into the preference, and writes nothing on
				// failure.
				result = false;
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

		return result;
	}

	/**
	 * setDirectory() 함수
	 * 
	 * @param path
	 */
	private boolean setDirectory(String path) {
		// Returns true when the path is already current or was applied, and false when FileManager
		// rejects it or an exception occurs.
		boolean result = true;
		try {
			// An exact match with the current folder only shows a toast and skips setFolderPath; a
			// null path throws here and ends in the catch.
			if (path.compareTo(FileManager.getFolderPath()) == 0) {
				Common.toast(getResources().getString(R.string.directory_change_message1));
				return result;
			}
			// setFolderPath decides whether the path is accepted; the path saved afterwards is
			// read back from FileManager, not taken from the argument.
			if (Main.manager.fileManager.setFolderPath(path)) {
				String folderPath = FileManager.getFolderPath();
				// Saving the path keeps it for the next onResume, which reads the folder back and
				// resets it if the folder is missing.
				Main.manager.fileManager.saveDirectory(folderPath, false);
				file_directory.setSummary(folderPath);
				file_directory.setText(folderPath);
				Common.toast(getResources().getString(R.string.directory_change_success));
				return result;
			} else {
				Common.toast(getResources().getString(R.string.directory_change_fail));
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		// Reached on the rejected path and after any exception.
		return false;
	}

	/**
	 * getInfo() 함수
	 * 
	 * @param selected
	 * 
	 * @return info
	 * */
	private SsidInfo getInfo(int selected) {

		try {
			// The single SsidInfo object is filled in place, so every holder of a reference to it
			// sees the new name and password.
			if (info == null) {
				info = new SsidInfo();
			}
			// Both fields come from Common.prefInfo at the given index; an exception leaves the
			// values from the previous call in place.
			info.ssid = Common.prefInfo.getName(selected);
			info.pwd = Common.prefInfo.getPwd(selected);

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

		return info;

	}

	/**
	 * connect() 함수
	 * 
	 * @return true
	 * */
	private boolean connect() {

		try {
			// When Wi-Fi is off, connectWifi turns it on first, and the WIFI.ON message in
			// mHandler2 then calls connectDevice; when Wi-Fi is on, the device connection starts
			// at once.
			if (!Manager.mNetworkManager.isWifiEnabled()) {
				connectWifi();
			} else {
				connectDevice();
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

		return true;

	}

	/**
	 * onPause() 함수
	 * */
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing Main.mSettings closes the one-shot gate in the CONNECT handler while this
		// screen is paused.
		if(Manager.mNetworkManager != null){
			Main.mSettings = null;
		}
	}

	/**
	 * connectWifi() 함수
	 * */
	private void connectWifi() {

		try {
			// Setting Main.mSettings opens the gate that the CONNECT case of mHandler2 checks.
			Main.mSettings = this;
			String msg = getResources().getString(R.string.my_wifi_start);
			// Progress for this step comes back to mHandler2, not to the parent handler.
			Main.wifi.connectWifi(this, mHandler2, msg);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

	}

	/**
	 * connectDevice() 함수
	 * */
	private void connectDevice() {

		try {
			Common.log_i(String.valueOf(info.ssid));
			// Opens the same gate before the connection attempt, so the first COMPLETED event for
			// this SSID is acted on.
			Main.mSettings = this;
			// Any progress dialog still shown by Main.wifi is closed before connectDevice shows
			// its own.
			Main.wifi.stopProgress();
			String msg = getResources().getString(R.string.connecting);
			// Uses the name and password loaded by getInfo in onResume.
			Main.wifi.connectDevice(this, mHandler2, msg, info.ssid, info.pwd);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

	}

	/**
	 * mHandler2 핸들러
	 * 
	 * @param msg
	 * */
	public Handler mHandler2 = new Handler() {
		// The Handler is created when the activity is constructed on the main thread, so these
		// messages run on the UI thread and may touch dialogs.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {
				switch (msg.what) {
				// Second step after connectWifi: once Wi-Fi is on, the device connection starts.
				case Common.WIFI.ON: {
					Main.wifi.stopProgress();
					Common.toast(getResources().getString(R.string.my_wifi_on));
					connectDevice(); // step 2)
					break;
				}
				case Common.WIFI.OFF: {
					Main.wifi.stopProgress();
					Common.toast(getResources().getString(R.string.my_wifi_off));
					break;
				}
				// Only an event for the selected network in the fully associated state, with no
				// address lookup in progress, gets past the checks below.
				case Common.WIFI.CONNECT: {// Connecting OK
					if (null != msg.obj) {

						WifiInfo wifi_info = (WifiInfo) msg.obj;
						if (null == wifi_info) {
							break;
						}
						if (null == wifi_info.getSSID()) {
							break;
						}
						// contains, not equals, is used because WifiInfo.getSSID can return the
						// name wrapped in double quotes.
						if (!wifi_info.getSSID().contains(info.ssid)) {
							break;
						}
						SupplicantState state = wifi_info.getSupplicantState();
						if (state == SupplicantState.COMPLETED) {
							// While an IP address is still being obtained, the event is ignored
							// and the next CONNECT message is awaited.
							if (Manager.mNetworkManager.state_OBTAINING_IPADDR) {
								Common.log_e("");
								break;
							}

							// The timeout is removed from the parent's handler, because the
							// timeout is posted there, not on mHandler2.
							mHandler.removeMessages(Common.WIFI.TIMEOUT);
							Main.wifi.stopProgress();
							// Main.mSettings works as a one-shot gate. It is cleared before
							// changeHotspotMode, so a later COMPLETED event for the same network
							// does not start connect again.
							if (Main.mSettings != null) {
								Main.mSettings = null;

								Common.toast(getResources().getString(R.string.device_connected));

								if (Manager.mNetworkManager.state_OBTAINING_IPADDR) {
									Common.log_e("");
								}
								// changeHotspotMode runs connect again, which calls connectDevice
								// while Wi-Fi is on.
								changeHotspotMode();

							}
						}
					}
					break;
				}
				case Common.WIFI.AUTHENTICATION: {// Disconnecting , Disconnected
					if (null != msg.obj) {

						WifiInfo wifi_info = (WifiInfo) msg.obj;

						if (null == wifi_info) {
							break;
						}

						if (null == wifi_info.getSSID()) {
							break;
						}

						if (wifi_info.getSSID().equals(info.ssid)) {
							break;
						}
					}
					break;
				}
				// Ends a mode change that disconnectHotspot began: isChangeMode is cleared and the
				// parent is sent 1029.
				case 10291: {
					isChangeMode = false;
					mHandler.sendEmptyMessage(1029);
					break;
				}
				// Posted by the worker thread after both device requests return 0; the progress
				// dialog is closed before dialog 7 opens.
				case WHAT.ClientSuccess: {
					Common.log("mode Change Success");
					stopProgress();
					showAlertDialog(7);
					break;
				}
				// Posted when either the login or the mode request returns non-zero; dialog 8
				// offers a retry.
				case WHAT.ClientFail: {
					Common.log("mode Change Fail");
					stopProgress();
					showAlertDialog(8);
					break;
				}
				default:
					break;
				}
			} catch (Throwable e) {
				Common.printStackTrace(e);
			}
		}
	};

	/**
	 * changeHotspotMode() 함수
	 * */
	private void changeHotspotMode() {

		try {
			// Delegates to connect, which chooses between the Wi-Fi and device steps.
			connect();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

	}

	/**
	 * changeClientMode() 함수
	 * */
	private void changeClientMode() {

		try {
			// The progress dialog is shown before the worker starts, so the ClientSuccess and
			// ClientFail handlers always have a dialog to close.
			String msg = getResources().getString(R.string.connectmode_client_change);
			startProgress(msg);
			thread1();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

	}

	/**
	 * thread1() 함수
	 * */
	private void thread1() {

		try {
			setThread1 = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The login to Common.ipAddr1 must return 0 before the mode request is
						// sent; any other result posts ClientFail without trying the switch.
						int res = Main.manager.mCommClient.mCgi.cgi08_login(Common.ipAddr1, null, null);
						Thread.sleep(10);
						if (res != 0) {
							mHandler2.sendEmptyMessage(WHAT.ClientFail);
						} else {
							// A return of 0 from the mode request means success; any other value
							// posts ClientFail, so dialog 8 appears.
							int res1 = Main.manager.mCommClient.mCgi.cgi01_hotspot_to_client(Common.ipAddr1);
							Thread.sleep(10);
							Common.log("setThread1 res = " + res1);
							if (res1 == 0) {
								mHandler2.sendEmptyMessage(WHAT.ClientSuccess);
							} else {
								mHandler2.sendEmptyMessage(WHAT.ClientFail);
							}
						}
					} catch (InterruptedException e) {
						// An interrupted sleep only logs a message, so neither ClientSuccess nor
						// ClientFail is posted and the progress dialog stays open.
						Common.log(e.getLocalizedMessage());
					} catch (Throwable e) {
						Common.printStackTrace(e);
					}
				}
			});
			// As a daemon thread, the worker does not keep the JVM alive on its own.
			setThread1.setDaemon(true);
			setThread1.start();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

	}

	/**
	 * startProgress() 함수
	 * 
	 * @param msg 진행 대화상자에 표시할 문자열
	 * 
	 */
	private void startProgress(String msg) {
		try {
			// The dialog is indeterminate and cancelable; the key listener below handles back so
			// the parent is told the user cancelled.
			progressDialog = ProgressDialog.show(this, null, msg, true, true);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// On back key-down the dialog is dismissed and Common.PROGRESS_CANCEL goes to
					// the parent; returning true stops the default cancel from running too.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						progressDialog.dismiss();
						mHandler.sendEmptyMessage(Common.PROGRESS_CANCEL);
						return true;
					}
					return false;
				}
			});
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * stopProgress() 함수
	 * 
	 * 진행 대화상자를 닫는다.
	 */
	private void stopProgress() {
		try {
			// Safe to call when startProgress never ran or the dialog is already closed, since
			// both cases are checked.
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * disconnectHotspot() 함수
	 */
	private void disconnectHotspot() {
		try {
			// Main.mSettings points at this screen and isChangeMode marks the change as in
			// progress until message 10291 arrives.
			Main.mSettings = this;
			isChangeMode = true;

			String msg = getResources().getString(R.string.my_hotspot_end);
			// Uses the parent's handler, not mHandler2, so the progress of the hotspot shutdown is
			// reported to Main.
			Main.wifi.disconnectHotspot(this, mHandler, msg, Home.selected_client_item);
			// The selected client item is reset to 0 right after being passed on, so the next
			// hotspot shutdown starts from 0 unless Home sets it again.
			Home.selected_client_item = 0;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

	}

}
