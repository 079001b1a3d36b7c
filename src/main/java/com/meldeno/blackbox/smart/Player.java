package com.meldeno.blackbox.smart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.common.DataFile;
import com.meldeno.blackbox.common.SetupFile;
import com.meldeno.blackbox.core.FileManager;

/**
 * The in-app player. Filelist starts it with the row of Main.manager.fileManager's list (index),
 * the source (storage: 0 camera over HTTP, 1 phone SD card, 2 my folder), the filter spinner's
 * position (mode) and the file size. It plays the file in the video view, draws the .dat beside
 * it in the DataView with a cursor at the current frame, and puts the map marker at the GPS row
 * of the current second. NetworkManager sends message 1000 with the Wi-Fi level (0 to 3) in arg1
 * through Main.mPlayer, which points at this activity between onStart and onStop.
 */
public class Player extends MapActivity {

	private int index = 0;
	private int storage = 0;
	/**
	 * file_mode for getPrevIndex and getNextIndex: the spinner position converted by getMode, so
	 * 99 means every file.
	 */
	private int mode = SetupFile.FILE_MODE.ALL;
	private int size = 0;

	private VideoView videoView = null;
	private DataView dataView = null;
	private MapView mapView = null;
	private MapOverlay mapOverlay = null;
	private TextView textCurrent = null;
	private TextView textDuration = null;
	private TextView textSpeed = null;
	private ImageView imageNetwork = null;
	private ImageButton buttonMedia = null;

	private ProgressDialog progressDialog = null;
	private Thread dataThread = null;

	/**
	 * The .dat of the file playing; null until its load succeeds.
	 */
	private DataFile dataFile = null;

	private static final int[] signal = {
		R.drawable.player_title_signal_0,
		R.drawable.player_title_signal_1,
		R.drawable.player_title_signal_2,
		R.drawable.player_title_signal_3
	};

	public void onClick(View v) {
		try {
			int next;
			switch (v.getId()) {
				case R.id.player_media:
					if (videoView.isPlaying()) {
						videoView.pause();
					} else {
						videoView.start();
					}
					setMediaButton();
					break;
				case R.id.player_prev:
					next = Main.manager.fileManager.getPrevIndex(index, mode);
					if (next >= 0) {
						play(next, Common.PreparePlay.prev);
					}
					break;
				case R.id.player_next:
					next = Main.manager.fileManager.getNextIndex(index, mode);
					if (next >= 0) {
						play(next, Common.PreparePlay.next);
					}
					break;
				case R.id.player_pin_map:
					mapView.setVisibility(mapView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
					break;
				case R.id.player_save:
					// the same copy as Filelist's menus: the source decides where it goes
					Main.file.fileCopy(this, mHandler, index, storage, size);
					break;
				case R.id.player_delete:
					showAlertDialog(ALERT_DELETE);
					break;
				case R.id.dataview:
					// DataView stores the sensor row under the tap; rows are frames at DataFile.fps
					if (dataFile != null) {
						videoView.seekTo(dataView.touchIndex * 1000 / DataFile.fps);
					}
					break;
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Main.mPlayer = this;
		mHandler.sendEmptyMessage(PLAYER_UPDATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		Main.mPlayer = null;
		mHandler.removeMessages(PLAYER_UPDATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.player);
			videoView = (VideoView) findViewById(R.id.surface);
			dataView = (DataView) findViewById(R.id.dataview);
			textCurrent = (TextView) findViewById(R.id.player_current);
			textDuration = (TextView) findViewById(R.id.player_duration);
			textSpeed = (TextView) findViewById(R.id.speed);
			imageNetwork = (ImageView) findViewById(R.id.player_network);
			buttonMedia = (ImageButton) findViewById(R.id.player_media);

			getLayoutInflater().inflate(R.layout.player_mapview, (ViewGroup) findViewById(R.id.container));
			mapView = (MapView) findViewById(R.id.mapview);
			mapOverlay = new MapOverlay();
			mapView.getOverlays().add(mapOverlay);
			mapView.getController().setZoom(17);

			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					stopProgress();
					textDuration.setText(getTimeString(videoView.getDuration()));
				}
			});
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					int next = Main.manager.fileManager.getNextIndex(index, mode);
					if (next >= 0) {
						Common.toast(getResources().getString(R.string.player_play_next));
						play(next, Common.PreparePlay.next);
					} else {
						Common.toast(getResources().getString(R.string.player_play_end));
					}
				}
			});
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Common.log("what=" + what + ",extra=" + extra);
					stopProgress();
					Common.toast(getResources().getString(R.string.player_fail_msg));
					return true;
				}
			});

			storage = getIntent().getIntExtra("storage", 0);
			mode = Main.manager.fileManager.getMode(getIntent().getIntExtra("mode", 0));
			play(getIntent().getIntExtra("index", 0), Common.PreparePlay.init);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			stopProgress();
			videoView.stopPlayback();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Plays row index of the list: the video from getURL and, on a worker thread, its .dat. A
	 * camera file's .dat is downloaded to temp.dat in the folder first.
	 */
	private void play(int index, int prepare) {
		final String url = Main.manager.fileManager.getURL(index, storage);
		if (url == null) {
			return;
		}
		this.index = index;
		size = Main.manager.fileManager.getFileSize(index);
		startProgress(prepare);

		dataFile = null;
		dataView.setSensorFile(null);
		textSpeed.setText("");
		textDuration.setText("");
		final int playIndex = index;
		dataThread = new Thread(new Runnable() {
			public void run() {
				try {
					String path = url.replace(".mp4", DataFile.EXT);
					if (storage == Common.STORAGE.DEVICE) {
						String temp = FileManager.getFolderPath() + DataFile.dataFileName + DataFile.EXT;
						if (!Main.manager.mCommClient.mCgi.downloadFile(path, temp, null)) {
							return;
						}
						path = temp;
					}
					DataFile file = new DataFile();
					if (file.load(path)) {
						mHandler.sendMessage(mHandler.obtainMessage(PLAYER_DATA, playIndex, 0, file));
					}
				} catch (Throwable e) {
					Common.printStackTrace(e);
				}
			}
		});
		dataThread.start();

		videoView.setVideoPath(url);
		videoView.start();
	}

	/**
	 * Shows the play state and the elapsed time, moves the cursor to the current frame and the
	 * marker to the GPS row of the current second.
	 */
	private void update() {
		setMediaButton();
		int position = videoView.getCurrentPosition();
		textCurrent.setText(getTimeString(position));
		if (dataFile != null) {
			dataView.setCurrentIndex(position * DataFile.fps / 1000);
			int second = position / 1000;
			if (second < dataFile.arGPSValue.size()) {
				DataFile.ITR_GPS_INFO gps = dataFile.arGPSValue.get(second);
				// speed is km/h times 100
				textSpeed.setText(String.valueOf(gps.speed / 100));
				GeoPoint point = new GeoPoint(gps.latitudeE6, gps.longitudeE6);
				mapOverlay.setGeoPoint(point);
				mapView.getController().animateTo(point);
			}
		}
	}

	private void setMediaButton() {
		buttonMedia.setImageResource(videoView.isPlaying() ? R.drawable.player_control_pause : R.drawable.player_control_play);
	}

	private String getTimeString(int millis) {
		int seconds = millis / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	private void startProgress(int prepare) {
		int resid = R.string.prepare_init_play;
		if (prepare == Common.PreparePlay.prev) {
			resid = R.string.prepare_prev_play;
		} else if (prepare == Common.PreparePlay.next) {
			resid = R.string.prepare_next_play;
		}
		stopProgress();
		progressDialog = ProgressDialog.show(this, null, getResources().getString(resid), true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Common.toast(getResources().getString(R.string.player_cancel_msg));
						finish();
					}
				});
	}

	private void stopProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	private void deleteFile() {
		String msg = getResources().getString(R.string.deleting_file);
		Main.file.fileDelete(this, mHandler, index, storage, msg, storage == Common.STORAGE.DEVICE);
	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String err = null;
				switch (msg.what) {
				case PLAYER_UPDATE:
					update();
					sendEmptyMessageDelayed(PLAYER_UPDATE, 200);
					break;
				case PLAYER_DATA:
					// a .dat that arrives after another file was chosen is dropped
					if (msg.arg1 == index) {
						dataFile = (DataFile) msg.obj;
						dataView.setSensorFile(dataFile);
					}
					break;
				case WIFI_LEVEL:
					imageNetwork.setImageResource(signal[msg.arg1]);
					break;
				case FILE_DELETE_COMPLETE:
					Main.file.stopProgress();
					// the deleted row is gone, so the next file of the filter is at index or after
					int next = Main.manager.fileManager.getNextIndex(index - 1, mode);
					if (next >= 0) {
						Common.toast(getResources().getString(R.string.player_delete_success_next));
						play(next, Common.PreparePlay.next);
					} else {
						Common.toast(getResources().getString(R.string.player_delete_success_eof));
						finish();
					}
					break;
				case FILE_DELETE_FAIL:
					Main.file.stopProgress();
					err = (String) msg.obj;
					Common.toast(err != null ? err : getResources().getString(R.string.file_del_fail));
					break;
				case FILE_COPY_PROGRESS:
					Main.file.setTransferDialog(msg.arg1, size);
					break;
				case FILE_COPY_COMPLETE:
					Main.file.stopTransferDialog();
					Common.toast(String.format("%s '%s' %s",
							getResources().getString(R.string.download_complete1),
							storage == Common.STORAGE.FOLDER ? FileManager.getSDCardPath() : FileManager.getFolderPath(),
							getResources().getString(R.string.download_complete2)));
					break;
				case FILE_COPY_PROGRESS_FAIL:
					Main.file.stopTransferDialog();
					Common.toast(getResources().getString(R.string.download_fail_2));
					break;
				case FILE_COPY_PROGRESS_CANCEL:
					Main.file.stopTransferDialog();
					Main.file.downloadFileCancel((String) msg.obj);
					Common.toast(getResources().getString(R.string.download_cancel));
					break;
				case FILE_COPY_PROGRESS_EXIST:
					Main.file.stopTransferDialog();
					Common.toast(getResources().getString(R.string.download_exist));
					break;
				default:
					Common.log_e("programming error");
					break;
				}
			} catch (Throwable e) {
				Common.printStackTrace(e);
			}
		}
	};

	private static final int PLAYER_UPDATE = 100;
	private static final int PLAYER_DATA = 101;

	/**
	 * NetworkManager's code for the Wi-Fi level.
	 */
	private static final int WIFI_LEVEL = 1000;

	/**
	 * FileProgress's codes, the same as Filelist's.
	 */
	private static final int FILE_DELETE_COMPLETE = 502;
	private static final int FILE_DELETE_FAIL = 503;
	private static final int FILE_COPY_COMPLETE = 510;
	private static final int FILE_COPY_PROGRESS_FAIL = 511;
	private static final int FILE_COPY_PROGRESS_CANCEL = 512;
	private static final int FILE_COPY_PROGRESS = 513;
	private static final int FILE_COPY_PROGRESS_EXIST = 514;

	private static final int ALERT_DELETE = 0;

	private void showAlertDialog(int alertId) {
		switch (alertId) {
		case ALERT_DELETE:
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.alert)
			.setMessage(R.string.player_delete_file)
			.setPositiveButton(R.string.alert_dialog_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							deleteFile();
						}
					}).setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).show();
			break;
		}
	}
}
