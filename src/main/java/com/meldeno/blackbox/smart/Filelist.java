/*
 * Lists recordings from a connected dashcam or from local storage, filtered by recording type, and
 * offers playback, delete, copy and format actions through dialogs. Picking a source on the first
 * spinner starts a worker thread that fills Main.manager.fileManager, either by asking the device
 * over CGI or by scanning a storage path. The worker posts a result code to mHandler, which on the
 * main thread rebuilds four row lists (all, event, parking, normal) and their section-indexed
 * adapters in populate, then binds the one chosen on the second spinner. Rows in the filtered
 * lists are the same objects as in the all list, so a row's position in arItem_all is its index in
 * the file manager's list. Delete, copy and format go to Main.file, which reports back through the
 * same handler, and isShowingDialog stops guarded callers from opening a second dialog.
 */
package com.meldeno.blackbox.smart;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.common.FilelistEntry;
import com.meldeno.blackbox.core.FileManager;
import com.meldeno.blackbox.core.Manager;
import com.meldeno.blackbox.core.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Filelist extends ListActivity {
	
	/**
	 * When true at the next resume (after the first), onResume clears it and refetches through
	 * refresh instead of rebuilding rows from the cached list.
	 */
	public static boolean invalidList = false;

	/**
	 * Shown while a worker thread runs; stopThread dismisses it.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * The current fetch worker, replaced on each fetch.
	 */
	private Thread getFilelistThread = null;

	/**
	 * Source spinner index: 0 the connected device, 1 the SD card, 2 the app folder. It picks the
	 * fetch path, the URL form in filePlayback and the menu in onListItemClick.
	 */
	private int storage_position = 0;
	/**
	 * Type spinner index: 1 event, 2 parking, 3 normal, anything else all.
	 * setRightListAdapterAndRemarksText maps it to an adapter, and fileManager.getMode maps it to
	 * a mode code.
	 */
	private int list_position = 0;
	
	/**
	 * Size of the file being copied, used as the total when FILE_COPY_PROGRESS updates the
	 * transfer dialog.
	 */
	private int selectedFileSize = 0;
	
	private Button buttonRefresh = null;

	/**
	 * Rebuilt by populate on every non-empty rebuild; only the one chosen by list_position is
	 * bound.
	 */
	private MyListAdapter adapter_all = null;
	private MyListAdapter adapter_event = null;
	private MyListAdapter adapter_parking = null;
	private MyListAdapter adapter_normal = null;

	/**
	 * Entries last returned by fileManager.getFilelist. Their order defines the indexes passed to
	 * Main.file and Player.
	 */
	private ArrayList<FilelistEntry> list = null;

	/**
	 * Rows for every entry, in list order. The other three lists hold the same MyItem objects
	 * split by file_mode, so indexOf on arItem_all maps any row back to its entry index.
	 */
	private ArrayList<MyItem> arItem_all = null;
	private ArrayList<MyItem> arItem_event = null;
	private ArrayList<MyItem> arItem_parking = null;
	private ArrayList<MyItem> arItem_normal = null;
	
	private ListView listView = null;

	/**
	 * Set by onListItemClick and read by the playback, delete and copy actions.
	 */
	private MyItem selectedItem = null;

	private TextView emptyTextView = null;
	
	/**
	 * Checked in onCreate: a click then plays at once, while unchecked shows the per-source menu.
	 */
	private CheckBox checkBoxAutoPlay = null;
	
	/**
	 * False until the first onResume, which only flips it. Later resumes rebuild or refetch.
	 */
	private boolean initSpinner = false;

	/**
	 * Set before a guarded dialog is shown; cleared by that dialog's buttons and Back key.
	 */
	private boolean isShowingDialog = false;

	/**
	 * Handles clicks routed to the activity; only the refresh button id does anything. Errors are
	 * logged, not thrown.
	 */
	public void onClick(View view) {
		try {
			switch (view.getId()) {
				case R.id.filelist_refresh:
					refresh();
					break;
				default:
					break;
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Clears the static reference so code holding Main.mFilelist no longer reaches this
		// stopped instance; onStart sets it again.
		Main.mFilelist = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		Main.mFilelist = this;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The first resume loads nothing itself: the spinners' initial selection callbacks
			// start the first fetch.
			if (initSpinner == false) {
				initSpinner = true;
			} else {
				if (invalidList) {
					invalidList = false;
					refresh();					
				} else {
					// Rebuild rows from what the file manager already holds, keeping the scroll
					// position; no fetch.
					populate(true);
					setListAdapter(true);
				}
			}			
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.filelist);
			setSpinner();
			listView = getListView();
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setItemsCanFocus(true);
			emptyTextView = (TextView) findViewById(R.id.empty_filelist_textview);
			buttonRefresh = (Button) findViewById(R.id.filelist_refresh);
			checkBoxAutoPlay = (CheckBox) findViewById(R.id.filelist_play_ck);
			checkBoxAutoPlay.setChecked(true);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Each spinner's dropdown shows the long strings, but getView swaps in the short string at the
	 * same index for the closed spinner. So each short array must be at least as long as its long
	 * array, or strings[position] throws and the error is logged.
	 */
	private void setSpinner() {
		try {
			Spinner spinner = (Spinner) findViewById(R.id.spinner_source);
			String[] strings = getResources().getStringArray(R.array.device_selection2_long);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, strings) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					Common.log_v("left=" + position);
					TextView v = (TextView) super.getView(position, convertView, parent);
					String[] strings = getResources().getStringArray(
							R.array.device_selection2);
					v.setText(strings[position]);
					return v;
				}
			};
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Stored before fetching because the worker, setRemarksText and the dialogs
					// all read the current source from this field.
					storage_position = position;
					Common.log_v("left pos=" + position + ",id=" + id);
					
					// Position 0 fetches from the device over the network, and 1 and 2 scan local
					// storage.
					if (position == 0) {
						showFileListFromDevice();
					} else if (position == 1 || position == 2) {
						showFileListFromStorage();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});
			Spinner spinner2 = (Spinner) findViewById(R.id.spinner_list);
			strings = getResources().getStringArray(R.array.list_long);
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, strings) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					Common.log_v("right=" + position);
					TextView v = (TextView) super.getView(position, convertView, parent);
					String[] strings = getResources().getStringArray(R.array.list);
					v.setText(strings[position]);
					return v;
				}
			};
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(adapter2);
			spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					Common.log_v("right pos=" + position + ",id=" + id);
					// Changing type only binds a different prebuilt adapter and keeps the scroll
					// position; nothing is fetched.
					list_position = position;
					setListAdapter(true);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Builds the header from source, type and row count. For example, 12 parking rows on the SD
	 * card give "<my_sdcard> <parking> <filelist> : 12 <count>". The type comes from
	 * fileManager.getMode(list_position): 99 all, 2 parking, 1 accident, anything else normal. A
	 * null row list counts as 0.
	 */
	private void setRemarksText() {
		try {
			TextView text = (TextView) findViewById(R.id.filelist_subject);
			if (text != null) {
				Common.log_w("");
				String source = null;
				String type = null;
				int count = 0;
				int mode = 0;
				if (storage_position == 0) {
					source = getResources().getString(R.string.selected_device);
				} else if (storage_position == 1) {
					source = getResources().getString(R.string.my_sdcard);
				} else {
					source = getResources().getString(R.string.my_folder);
				}
				mode = Main.manager.fileManager.getMode(list_position);
				if (mode == 99) {
					type = getResources().getString(R.string.all);
					if (arItem_all != null) {
						count = arItem_all.size();
					}
				} else if (mode == 2) {
					type = getResources().getString(R.string.parking);
					if (arItem_parking != null) {
						count = arItem_parking.size();
					}
				} else if (mode == 1) {
					type = getResources().getString(R.string.accident);
					if (arItem_event != null) {
						count = arItem_event.size();
					}
				} else {
					type = getResources().getString(R.string.normal);
					if (arItem_normal != null) {
						count = arItem_normal.size();
					}
				}
				String subject = String.format("%s %s %s : %s %s",
						source, type,
						getResources().getString(R.string.filelist),
						count,
						getResources().getString(R.string.count));
				text.setText(subject);
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Called from the handler once a worker has reported. It interrupts the thread only if it is
	 * still alive, closes the progress dialog and re-enables the refresh button that refresh
	 * disabled.
	 */
	private void stopThread() {
		try {
			if (getFilelistThread != null && getFilelistThread.isAlive()) {
				getFilelistThread.interrupt();
				getFilelistThread = null;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			buttonRefresh.setEnabled(true);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	@Override 
	public boolean onContextItemSelected(MenuItem item) { 
	    Common.log_v("" + item);
		return super.onContextItemSelected(item); 
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) {
		Common.log_v("" + menu);
		super.onContextMenuClosed(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the list view gets the filelist menu.
		switch (v.getId()) {
		case android.R.id.list:
			getMenuInflater().inflate(R.menu.filelist, menu);
			break;
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Empties list and every row list in place rather than replacing them, so adapters already
	 * bound show zero rows after notifyDataSetChanged. It also blanks the empty-list text and sets
	 * the header count to 0.
	 */
	private void resetList() {
		emptyTextView.setText("");
		if (list != null) {
			list.clear();
		}
		if (arItem_all != null) {
			arItem_all.clear();
		}
		if (arItem_event != null) {
			arItem_event.clear();
		}
		if (arItem_parking != null) {
			arItem_parking.clear();
		}
		if (arItem_normal != null) {
			arItem_normal.clear();
		}
		notifyDataSetChanged();
		setRemarksText();
	}
	
	/**
	 * Shows a cancelable progress dialog, empties the manager's list for this source and the
	 * screen, then fetches on a worker thread. A successful fetch returns right after posting
	 * FILELIST_THREAD_DONE; the null-array branch posts FILELIST_THREAD_DONE_FAIL and returns;
	 * every other path, exceptions included, falls through to the same fail message. So the
	 * handler gets exactly one result.
	 */
	private void showFileListFromDevice() {

		String msg = getResources().getString(R.string.getting_filelist);
		progressDialog = ProgressDialog.show(Filelist.this, null, msg, true,
				true);

		Main.manager.fileManager.removeAllFilelist(storage_position, false);

		resetList();
				
		getFilelistThread = new Thread(new Runnable() {
			public void run() {
				try {
					// The response is newline-separated text: an optional first status line naming
					// the file being recorded, then one "name,size" line per file.
					String result = Main.manager.mCommClient.mCgi.cgi17_get_filelist(Common.ipAddr);
					
					// The sleep throws InterruptedException if the thread was interrupted, which
					// sends it through the catch to the fail message.
					Thread.sleep(10);
					Common.log("Main.manager.mCommClient.mCgi.isOK() = " + Main.manager.mCommClient.mCgi.isOK());
					
					// Needs both a non-null body and the CGI layer's OK flag; if either fails, the
					// error branch runs.
					if (result != null && Main.manager.mCommClient.mCgi.isOK()) {
						
						String[] array = result.split("\n");
						
						String recording = null;
						
						if (array == null) {
							mHandler.sendEmptyMessage(FILELIST_THREAD_DONE_FAIL);
							return;
						} else {
							Common.log_v("array.length=" + array.length);
							for (int i = 0; i < array.length; i++) {
								// the first line may name the file currently being recorded
								if (i == 0) {
									String str = array[i];
									// A status line that is only the keyword plus a space names no
									// file and is skipped.
									if (str.compareToIgnoreCase("recoding ") == 0 
											|| str.compareToIgnoreCase("recording ") == 0) {
										Common.log_v("");
										continue;
									}
									if (str.startsWith("recoding") || str.startsWith("recording")) {
										// A stopped or null recorder has no live file to hide.
										if (str.endsWith("stop") || str.endsWith("stopped") || str.endsWith("null")) {
											continue;
										}
										// The file name is the last space-separated token, and
										// every '/' in it is removed. For example, "/a.mp4"
										// becomes "a.mp4", which can then equal the first field of
										// a file line.
										String[] temp = str.split(" ");
										if (temp.length > 0) {
											recording = temp[temp.length - 1];
										}
										
										Common.log_v("recording file=" + recording);
										if (recording.startsWith("/")) {
											recording = recording.replace("/", "");
											Common.log_w("recording file[2]=" + recording);
										}
										// A recognized status line is never parsed as a file line.
										// A first line that is not a status line falls through and
										// is parsed as a file.
										continue;
									}
								}
								
								// Lines with fewer than two comma fields are ignored. A size that
								// is not an integer throws NumberFormatException, caught below,
								// which ends the whole fetch with the fail message.
								String[] file = array[i].split(",");
								if (file.length > 1 
										&& file[0] != null && file[1] != null) {
									// The file still being recorded is left out of the list.
									if (recording != null && recording.equals(file[0])) {
										Common.log_i("removed file=" + recording);
										continue;
									}
									// A rejected entry is logged and skipped; later lines still
									// load.
									if (!Main.manager.fileManager.addFilelist(file[0], Integer.parseInt(file[1]))) {
										Common.log_w("ERROR");
										continue;
									}
								}
							}
							// Sorting on the worker before DONE means populate sees the final
							// order that the list indexes depend on.
							Main.manager.fileManager.sortFilelist();
							mHandler.sendEmptyMessage(FILELIST_THREAD_DONE);
							return;
						}
					} else {
						if (result == null) {
							Common.log("result is NULL");	
						}
						// get fail
						int res = Main.manager.mCommClient.mCgi.getErrorCode();
						Common.log("!!!!!!!!!!!!!!ERROR CODE =" + res);
							if (res != -1) {
								try {
									String str = Main.manager.mCommClient.mCgi.getErrorString();
									Common.log("!!!!!!!!!!!!!!ERROR STRING =" + str);
									Common.toast(str);
									Filelist.this.finish();
								} catch (Throwable e) {
									Common.printStackTrace(e);
								}
							}
					}			
				} catch (InterruptedException e) {
					Common.log(e.getLocalizedMessage());
				} catch (Throwable e) {
					Common.printStackTrace(e);
				}
				mHandler.sendEmptyMessage(FILELIST_THREAD_DONE_FAIL);
			}
		});
		getFilelistThread.start();
	}

	/**
	 * Created on the thread that builds the activity, so results from the workers and from
	 * Main.file are handled on the main thread, where the row lists and views may be changed.
	 * FILE_COPY_PROGRESS carries the current progress in arg1. Delete, format and cancel messages
	 * may carry a String in obj.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String err = null;
				switch (msg.what) {
				case FILELIST_THREAD_DONE:
					stopThread();
					// The rows are built here, on the main thread, from the list the worker
					// fetched: the bound adapter draws from them.
					populate(false);
					setListAdapter(true);
					break;
				case FILELIST_THREAD_DONE_FAIL:
					stopThread();
					Common.log_i("getFileList Fail");
					// Read for both device and storage failures; a null string shows nothing.
					String str = Main.manager.mCommClient.mCgi.getErrorString();
					if (str != null) {
						Util.toast(str);
					}
					break;
				case FILE_DELETE_COMPLETE:
					Main.file.stopProgress();
					Common.toast(getResources().getString(R.string.file_del_success));
					// Rebuilds from the manager's current list and keeps the scroll position. If
					// no entries remain, populate(true) resets the screen.
					populate(true);
					setListAdapter(true);
					break;
				case FILE_DELETE_FAIL:
					Main.file.stopProgress();
					err = (String) msg.obj;
					if (err != null) {
						Common.toast(err);
					} else {
						Common.toast(getResources().getString(R.string.file_del_fail));
					}
					// After a failed delete, the list is fetched again so the screen matches the
					// source.
					refresh();
					break;
				case FILE_FORMAT_COMPLETE:
					Main.file.stopProgress();
					// The screen is emptied only when the device is the source.
					if (storage_position == 0) {
						resetList();
					}
					if (!isShowingDialog) {
						isShowingDialog = true;
						showAlertDialog(ALERT_FORMAT_OK);
					}
					break;
				case FILE_FORMAT_FAIL:
					Main.file.stopProgress();
					err = (String) msg.obj;
					if (err != null) {
						Common.toast(err);
					}
					break;
				case FILE_COPY_COMPLETE:
					Main.file.stopTransferDialog();
					if (!isShowingDialog) {
						isShowingDialog = true;
						showAlertDialog(ALERT_DOWNLOAD_COMPLETE);
					}
					break;
				case FILE_COPY_PROGRESS:
					// Progress in arg1 is shown against the size saved by fileCopy.
					Main.file.setTransferDialog(msg.arg1, selectedFileSize);
					break;
				case FILE_COPY_PROGRESS_FAIL:
					Main.file.stopTransferDialog();
					Common.toast(getResources().getString(R.string.download_fail_2));
					refresh();
					break;
				case FILE_COPY_PROGRESS_CANCEL:
					Main.file.stopTransferDialog();
					// obj names the cancelled file for Main.file.
					Main.file.downloadFileCancel((String) msg.obj);
					if (!isShowingDialog) {
						isShowingDialog = true;
						showAlertDialog(ALERT_DOWNLOAD_CANCEL);
					}
					break;
				case FILE_COPY_PROGRESS_EXIST:
					Main.file.stopTransferDialog();
					if (!isShowingDialog) {
						isShowingDialog = true;
						showAlertDialog(ALERT_DOWNLOAD_OK);
					}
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

	/**
	 * Result codes posted to mHandler by the worker threads and by Main.file.
	 */
	private static final int FILELIST_THREAD_DONE = 500;
	private static final int FILELIST_THREAD_DONE_FAIL = 501;

	private static final int FILE_DELETE_COMPLETE = 502;
	private static final int FILE_DELETE_FAIL = 503;	
	
	private static final int FILE_COPY_COMPLETE = 510;
	private static final int FILE_COPY_PROGRESS = 513;
	private static final int FILE_COPY_PROGRESS_CANCEL = 512;
	private static final int FILE_COPY_PROGRESS_EXIST = 514;
	private static final int FILE_COPY_PROGRESS_FAIL = 511;

	private static final int FILE_FORMAT_COMPLETE = 516;
	private static final int FILE_FORMAT_FAIL = 517;

	/**
	 * Menu dialog ids, equal to the storage_position value each one serves.
	 */
	private static final int ALERT_FROM_DEVICE = 0;
	private static final int ALERT_FROM_SDCARD = 1;
	private static final int ALERT_FROM_MY_FOLDER = 2;
	
	/**
	 * Ids accepted by showAlertDialog's switch.
	 */
	private static final int ALERT_DOWNLOAD_IGNORE = 509;
	private static final int ALERT_DOWNLOAD_CANCEL = 512;
	private static final int ALERT_DOWNLOAD_COMPLETE = 510;
	private static final int ALERT_DOWNLOAD_OK = 514;
	private static final int ALERT_FORMAT_OK = 518;
	private static final int ALERT_FORMAT_DEVICE = 515;

	private static final int ALERT_SET_TIME = 700;
	
	/**
	 * One list row: icon is a drawable id (0 leaves the image unset), name is the formatted date
	 * used for display and section keys, desc1 the ch1 file name used to build the playback URL,
	 * desc2 the size text. equals is not overridden, so list lookups compare identity.
	 */
	private class MyItem {
		private int icon = 0;
		private String name = null;
		private String desc1 = null;
		private String desc2 = null;

		private MyItem(int icon, String name, String desc1, String desc2) {
			this.icon = icon;
			this.name = name;
			this.desc1 = desc1;
			this.desc2 = desc2;
		}
	}

	/**
	 * Serves one row list and acts as a SectionIndexer so the fast scroller can jump by hour. The
	 * list is held by reference, so when the activity clears and refills it, notifyDataSetChanged
	 * redraws it. Sections are computed once when the adapter is built.
	 */
	private class MyListAdapter extends BaseAdapter implements SectionIndexer {

		private HashMap<String, Integer> indexer = null;
		private String[] sections = null;
		private ArrayList<MyItem> arSrc = null;
		private LayoutInflater inflater;
		private String key = null;
		
		/**
		 * key only labels log lines. Sections are built right away from arSrc, and a failure is
		 * logged, leaving sections unset.
		 */
		public MyListAdapter(Context context, int layout, ArrayList<MyItem> arSrc, ArrayList<MyItem> arSrc2, String key) {
			try {
				inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.arSrc = arSrc;
				this.key = key;
				populate(arSrc);
			} catch (Throwable e) {
				Common.printStackTrace(e);
			}
		}

		@Override
		public int getCount() {
			return (arSrc == null) ? 0 : arSrc.size();
		}

		@Override
		public MyItem getItem(int position) {
			return (arSrc == null) ? null : arSrc.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A row layout is inflated only when no view is recycled. The choice looks at the whole
		 * fetched list, not this adapter's rows: with 150 entries, even a filtered view of 10 rows
		 * uses filelist_row_100. Each text view is filled only if the layout has it, and the title
		 * falls back to android.R.id.text1.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int pos = position;
			try {
				if (convertView == null) {
					int layout = R.layout.filelist_row;
					int count = 0;
					if (list != null) {
						count = list.size();
					}
					if (count > 100) {
						layout = R.layout.filelist_row_100;
					}
					convertView = inflater.inflate(layout, parent, false);
				}
				ImageView img = (ImageView)convertView.findViewById(R.id.img);
				if (img != null && arSrc.get(pos).icon != 0) {
					img.setImageResource(arSrc.get(pos).icon);
				}
				TextView text = (TextView)convertView.findViewById(R.id.text);
				if (text == null) {
					text = (TextView)convertView.findViewById(android.R.id.text1);
				}
				if (text != null) {
					text.setText(arSrc.get(pos).name);						
				}
				TextView desc1 = (TextView)convertView.findViewById(R.id.desc1);
				if (desc1 != null) {
					desc1.setText(arSrc.get(pos).desc1);
				}
				TextView desc2 = (TextView)convertView.findViewById(R.id.desc2);
				if (desc2 != null) {
					desc2.setText(arSrc.get(pos).desc2);
				}
			} catch (Throwable e) {
				Common.printStackTrace(e);
			}
			return convertView;
		}
		
		/**
		 * Maps each hour label to the lowest row position with that label. Names have the form
		 * yyyy-MM-dd HH:mm, so substring(5, 13) keeps "MM-dd HH", and the localized hour word is
		 * appended. Walking backwards makes the last put for a key the earliest index. The keys
		 * are then sorted as strings to become sections; the local key shadows the field, so the
		 * log uses this.key.
		 */
		public void populate(ArrayList<MyItem> arSrc) {	
			try {
				indexer = new HashMap<String, Integer>();
				
				int size = arSrc.size();
				
				// walk backwards so each section keeps the first position of its hour
				for (int i = size-1 ; i >= 0 ; i--) {
					String element = arSrc.get(i).name;
					element = element.substring(5, 13) + getResources().getString(R.string.hour);
					indexer.put(element,i);
				}
				
				Set<String> keys = indexer.keySet();
				Iterator<String> it = keys.iterator();
				ArrayList<String> keyList = new ArrayList<String>();
				String key = null;
				while (it.hasNext()){
					key = it.next();
					keyList.add(key);
				}
				
				Collections.sort(keyList);
				sections = new String[keyList.size()];
				keyList.toArray(sections);
				Common.log_i(this.key + " size=" + size + 
						",sections=" + sections.length + ",indexer=" + indexer.size());
			} catch (Throwable e) {
				Common.printStackTrace(e);
			}
		}

		@Override
		public int getPositionForSection(int section) {
			// A section index out of range, or a label missing from indexer (null unboxing), is
			// caught and yields 0, the top of the list.
			int retval = 0;
			try {
				if (Common.debugMode) {
					retval = indexer.get(sections[section]);
					Common.log_i(this.key + " section=" + section + ", position=" + retval);
				} else {
					retval = indexer.get(sections[section]);
				}
			} catch (Throwable e) {
				Common.printStackTrace(e);
			}
			return retval;
		}
		
		@Override
		public int getSectionForPosition(int position) {
			Common.log_v("" + position);
			return 0;
		}

		@Override
		public Object[] getSections() {
			Common.log_i(key + " " + sections.length);
			return sections;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try {
			Common.log_v("id=" + id);
			// The item comes from whichever adapter is bound, but the same object is also in
			// arItem_all, and getFilelistIndex relies on that.
			selectedItem = (MyItem) l.getItemAtPosition(position);
			if (checkBoxAutoPlay.isChecked()) {
				filePlayback();
			} else {
				if (storage_position == 0) {
					if (!isShowingDialog) {
						showAlertDialog(ALERT_FROM_DEVICE);
						isShowingDialog = true;
					}
				} else if (storage_position == 1) {
					if (!isShowingDialog) {
						isShowingDialog = true;
						showAlertDialog(ALERT_FROM_SDCARD);
					}
				} else if (storage_position == 2) {
					if (!isShowingDialog) {
						isShowingDialog = true;
						showAlertDialog(ALERT_FROM_MY_FOLDER);
					}
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	private String getFileDateString(Date date) {
		// A fresh formatter per call, using the default locale and time zone. Its output must keep
		// this layout, because the section indexer takes characters 5 to 13.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return formatter.format(date);
	}
	
	private void filePlayback() {
		int index = getFilelistIndex(selectedItem);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Filelist.this);
		String mode = sharedPreferences.getString("Playmode", "");
		if (mode.equals(Integer.toString(Common.playerMode.internal))) {
			int size = Main.manager.fileManager.getFileSize(index);
			Intent intent = new Intent(Filelist.this, Player.class);
			intent.putExtra("index", index);
			intent.putExtra("storage", storage_position);
			intent.putExtra("mode", list_position);
			intent.putExtra("size", size);
			startActivity(intent);
		} else if (mode.equals(Integer.toString(Common.playerMode.external))) {
			String url = getURL(index);
			Intent it = new Intent(Intent.ACTION_VIEW);		
			Uri uri = Uri.parse(storage_position == 0 ? url : "file://" + url);
			it.setDataAndType(uri, "video/mp4");
			startActivity(it);
		} else {
			Common.log_e("program code error");
		}
	}
	
	private void fileDelete(boolean isDevice) {
		int index = getFilelistIndex(selectedItem);
		String msg = getResources().getString(R.string.deleting_file);
		// isDevice is true only from the device menu; the index is the entry index from
		// arItem_all.
		Main.file.fileDelete(this, mHandler, index, storage_position, msg, isDevice);
	}
	
	private void formatDevice() {
		String msg = getResources().getString(R.string.device_formatting);
		Main.file.formatDevice(this, mHandler, msg);
	}
	
	private void setTimeDevice() {
		try {
			Main.manager.mCommClient.mCgi.cgi10_time_set(Common.ipAddr, false);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * where is 0 when copying from the device (after the continue prompt), 1 from the SD card
	 * menu, 2 from the folder menu. The size is kept in selectedFileSize for progress updates.
	 */
	private void fileCopy(int where) {
		try {
			int index = getFilelistIndex(selectedItem);
			selectedFileSize = Main.manager.fileManager.getFileSize(index);
			Main.file.fileCopy(this, mHandler, index, where, selectedFileSize);		
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Because populate adds entries to arItem_all in list order, the identity match here equals
	 * the entry's index in the file manager's list. An item that is not found gives -1, and a null
	 * arItem_all is caught and gives 0.
	 */
	public int getFilelistIndex(MyItem myItem) {
		int index = 0;
		try {
			index = arItem_all.indexOf(myItem);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return index;
	}
	
	/**
	 * Joins the source's storage path with the row's ch1 file name; index is an arItem_all index.
	 * Any failure, such as an index out of range, returns null.
	 */
	public String getURL(int index) {
		String url = null;
		try {
			MyItem item = arItem_all.get(index);
			url = FileManager.getStoragePath(storage_position) + item.desc1;
			Common.log_v(url);		
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return url;
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	private void goGallery() {
		Main.file.goGallery(this);		
	}
	
	/**
	 * Each case builds and shows one AlertDialog. Every button, and Back on key down, clears
	 * isShowingDialog before dismissing, which lets the next guarded dialog open. Returning true
	 * from the key listener consumes Back so it does not also close the activity.
	 */
	private void showAlertDialog(int alertId) {
		switch (alertId) {
		case ALERT_FROM_DEVICE:
			String [] menuItems1 = { 
					getResources().getString(R.string.FILELIST_PLAYBACK),
					getResources().getString(R.string.FILELIST_DELETE),
					getResources().getString(R.string.FILELIST_COPY_MYSTORAGE) };
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.menu)
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isShowingDialog = false;
									dialog.dismiss();
								}
							}
							).setItems(menuItems1,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											// Cleared first so the nested check below can pass and
											// open the download prompt.
											isShowingDialog = false;
											if (which == 0) {
												filePlayback();
											} else if (which == 1) {
												fileDelete(true);
											} else if (which == 2) {
												// Copying off the device needs an extra
												// confirmation, and its continue button then calls
												// fileCopy(0).
												if (!isShowingDialog) {
													isShowingDialog = true;
													showAlertDialog(ALERT_DOWNLOAD_IGNORE);
												}													
											}
											dialog.dismiss();
										}
									}
								)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							boolean ret = false;
							if ((keyCode == KeyEvent.KEYCODE_BACK)
									&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
								isShowingDialog = false;
								dialog.dismiss();
								ret = true;
							}
							return ret;
						}
					}).show();
			break;
		case ALERT_FROM_SDCARD:
			String [] menuItems2 = { 
					getResources().getString(R.string.FILELIST_PLAYBACK),
					getResources().getString(R.string.FILELIST_DELETE),
					getResources().getString(R.string.FILELIST_COPY_FOLDER) };
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.menu)
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isShowingDialog = false;
									dialog.dismiss();
								}
							}
							).setItems(menuItems2,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									isShowingDialog = false;
									if (which == 0) {
										filePlayback();
									} else if (which == 1) {
										fileDelete(false);
									} else if (which == 2) {
										fileCopy(1);
									}
									dialog.dismiss();
								}
							}
							)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							boolean ret = false;
							if ((keyCode == KeyEvent.KEYCODE_BACK)
									&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
								isShowingDialog = false;
								dialog.dismiss();
								ret = true;
							}
							return ret;
						}
					}).show();
			break;
		case ALERT_FROM_MY_FOLDER:
			String [] menuItems3 = { 
					getResources().getString(R.string.FILELIST_PLAYBACK),
					getResources().getString(R.string.FILELIST_DELETE),
					getResources().getString(R.string.FILELIST_COPY_SDCARD) };
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.menu)
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isShowingDialog = false;
									dialog.dismiss();
								}
							}
							).setItems(menuItems3,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									isShowingDialog = false;
									if (which == 0) {
										filePlayback();
									} else if (which == 1) {
										fileDelete(false);
									} else if (which == 2) {
										fileCopy(2);
									}
									dialog.dismiss();
								}
							}
							)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							boolean ret = false;
							if ((keyCode == KeyEvent.KEYCODE_BACK)
									&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
								isShowingDialog = false;
								dialog.dismiss();
								ret = true;
							}
							return ret;
						}
					}).show();
			break;
		case ALERT_DOWNLOAD_IGNORE:
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.alert)
			.setMessage(R.string.continue_downloading)
			.setPositiveButton(R.string.alert_continue,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							isShowingDialog = false;
							dialog.dismiss();
							fileCopy(0);
						}
					}
					).setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isShowingDialog = false;
									dialog.dismiss();
								}
							})
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode,
										KeyEvent event) {
									boolean ret = false;
									if ((keyCode == KeyEvent.KEYCODE_BACK)
											&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
										isShowingDialog = false;
										dialog.dismiss();
										ret = true;
									}
									return ret;
								}
							}).show();
			break;
		case ALERT_DOWNLOAD_CANCEL:
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert)
				.setMessage(R.string.download_cancel)
				.setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						isShowingDialog = false;
						dialog.dismiss();
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						boolean ret = false;
						if ((keyCode == KeyEvent.KEYCODE_BACK)
								&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
							isShowingDialog = false;
							dialog.dismiss();
							ret = true;
						}
						return ret;
					}
				}).show();
			break;
		case ALERT_DOWNLOAD_COMPLETE:
			// Source 0 or 1 names FileManager.getFolderPath in the message; source 2 names the SD
			// card path.
			String path = null;
            if (storage_position == 0 || storage_position == 1) {
                path = FileManager.getFolderPath();
            } else {
                path = FileManager.getSDCardPath();
            }
            String pathMsg = String.format("%s '%s' %s\n%s",
                    getResources().getString(R.string.download_complete1),
                    path,
                    getResources().getString(R.string.download_complete2),
                    getResources().getString(R.string.download_complete3));
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.alert)
			.setMessage(pathMsg)
			.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							isShowingDialog = false;
							// Yes opens the gallery through Main.file before dismissing.
							goGallery();
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isShowingDialog = false;
									dialog.dismiss();
								}
							})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean ret = false;
					if ((keyCode == KeyEvent.KEYCODE_BACK)
							&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
						isShowingDialog = false;
						dialog.dismiss();
						ret = true;
					}
					return ret;
				}
			}).show();
			break;
		case ALERT_DOWNLOAD_OK:
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.alert)
			.setMessage(R.string.download_exist)
			.setPositiveButton(R.string.alert_dialog_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							isShowingDialog = false;
							goGallery();
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isShowingDialog = false;
									dialog.dismiss();
								}
							})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean ret = false;
					if ((keyCode == KeyEvent.KEYCODE_BACK)
							&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
						isShowingDialog = false;
						dialog.dismiss();
						ret = true;
					}
					return ret;
				}
			}).show();
			break;
		case ALERT_FORMAT_DEVICE:
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.alert)
			.setMessage(R.string.do_format_device)
			.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							isShowingDialog = false;
							formatDevice();
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isShowingDialog = false;
									dialog.dismiss();
								}
							})
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode,
										KeyEvent event) {
									boolean ret = false;
									if ((keyCode == KeyEvent.KEYCODE_BACK)
											&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
										isShowingDialog = false;
										dialog.dismiss();
										ret = true;
									}
									return ret;
								}
							}).show();
			break;
	   case ALERT_FORMAT_OK:
           new AlertDialog.Builder(this)
           .setIcon(R.drawable.icon)
           .setTitle(R.string.alert)
           .setMessage(R.string.device_format_complete)
           .setPositiveButton(R.string.dialog_ok,
                   new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog,
                               int whichButton) {
                    	   isShowingDialog = false;
                           // onResume is called directly. Since initSpinner is already true, it
                           // refetches if invalidList is set, and otherwise rebuilds from the
                           // manager's list.
                           onResume();
                           dialog.dismiss();
                       }
                   })
                   .setOnKeyListener(new DialogInterface.OnKeyListener() {
                       @Override
                       public boolean onKey(DialogInterface dialog, int keyCode,
                               KeyEvent event) {
                           boolean ret = false;
                           if ((keyCode == KeyEvent.KEYCODE_BACK)
                                   && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        	   isShowingDialog = false;
                               dialog.dismiss();
                               ret = true;
                           }
                           return ret;
                       }
                   }).show();
           break;
		case ALERT_SET_TIME:
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.alert)
			.setMessage(R.string.device_timeset)
			.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							isShowingDialog = false;
							setTimeDevice();
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isShowingDialog = false;
									dialog.dismiss();
								}
							})
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode,
										KeyEvent event) {
									boolean ret = false;
									if ((keyCode == KeyEvent.KEYCODE_BACK)
											&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
										isShowingDialog = false;
										dialog.dismiss();
										ret = true;
									}
									return ret;
								}
							}).show();
			break;
		}
	}
	
	/**
	 * For the device source the connection is checked first: in client mode the phone must be on
	 * Blackbox.selectedSsid, otherwise its hotspot must be enabled. A failed check toasts and
	 * closes the screen.
	 */
	private void refresh() {
		try {
			if (Main.mMain.getConnectMode() == Common.connectMode.client) {
				if (invalidWifi()) {
					return;
				}
			} else {
				if (invalidHotspot()) {
					return;
				}
			}			
			// Disabled here and re-enabled by stopThread once the worker reports.
			buttonRefresh.setEnabled(false);
			if (storage_position == 0) {
				showFileListFromDevice();
			} else if (storage_position == 1 || storage_position == 2){
				showFileListFromStorage();
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Returns true only after finishing the activity, and local sources always pass. An exception
	 * from the network manager is logged and counts as a pass.
	 */
	private boolean invalidHotspot() {
		try {
			if (storage_position == 0) {
				if (Manager.mNetworkManager.isWifiApEnabled() == false) {
					Common.toast(getResources().getString(R.string.device_connect_fail));
					finish();
					return true;
				}				
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return false;
	}

	/**
	 * Same rule as invalidHotspot, but it checks the Wi-Fi link to the selected network.
	 */
	private boolean invalidWifi() {
		try {
			if (storage_position == 0) {
				if (!Manager.mNetworkManager.isConnected(Blackbox.selectedSsid)) {
					Common.toast(getResources().getString(R.string.device_connect_fail));
					finish();
					return true;
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
		return false;
	}

	private void setFastScroller() {
		try {
			Common.log_i("");
			Drawable overlay = getResources().getDrawable(R.drawable.filelist_sectionindexer);
			customizeFastScroller(listView, overlay, null);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Uses reflection on framework-internal classes. It creates a new android.widget.FastScroller
	 * for the list, sets its overlay and thumb drawables when given, and stores it in
	 * AbsListView's mFastScroller field. Any failure, such as a class or field absent on the
	 * running Android version, is printed, and if it comes before the last set, the list keeps its
	 * own scroller.
	 */
	private void customizeFastScroller(AbsListView listView, Drawable overlay,
		    Drawable thumb) {
		    try {
		        Class<?> fastScroller = Class.forName("android.widget.FastScroller");
		        Constructor<?> constructor = fastScroller.getConstructor(Context.class,
		                AbsListView.class);
		        Object fastScrollerInstance = constructor.newInstance(this, listView);
		        if (overlay != null) {
		            Field overlayField = fastScroller.getDeclaredField("mOverlayDrawable");
		            if (overlayField != null) {
		                overlayField.setAccessible(true);
		                overlayField.set(fastScrollerInstance, overlay);
		            }
		        }
		        if (thumb != null) {
		            Field thumbField = fastScroller.getDeclaredField("mThumbDrawable");
		            if (thumbField != null) {
		                thumbField.setAccessible(true);
		                thumbField.set(fastScrollerInstance, thumb);
		            }
		        }
		        Field fastScrollerField = AbsListView.class.getDeclaredField("mFastScroller");
		        if (fastScrollerField != null) {
		            fastScrollerField.setAccessible(true);
		            fastScrollerField.set(listView, fastScrollerInstance);
		        }
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}
	
	/**
	 * List width recorded on the first invalidateSectionIndexer call; 0 until then.
	 */
	private int width = 0;
	
	/**
	 * Makes the fast scroller pick up the newly bound adapter's sections. It disables fast scroll,
	 * installs the customized scroller, notifies the adapter, then enables it again. If the list
	 * adapter is a WrapperListAdapter, for headers or footers, it is unwrapped first to reach the
	 * BaseAdapter.
	 */
	private void invalidateSectionIndexer() {
		try {
			listView.setFastScrollEnabled(false);
			setFastScroller();
			BaseAdapter dataAdapter = null;
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter instanceof WrapperListAdapter) {
				dataAdapter = (BaseAdapter)((WrapperListAdapter)listAdapter).getWrappedAdapter();
			} else {
				dataAdapter = (BaseAdapter) listAdapter;
			}
			dataAdapter.notifyDataSetChanged();
			listView.setFastScrollEnabled(true);
			if (width == 0) {
				width = listView.getWidth();
			}
			// toggle the width by one pixel to force a relayout of the fast scroller
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// With a recorded width of 720, a call while the list is 720 wide sets 719, and a
			// later call at 719 sets 720 back, so each call changes the layout params.
			if (width == listView.getWidth()) {
				params.width = (width - 1);
			} else {
				params.width = width;
			}			
			listView.setLayoutParams(params);
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	private void resetFastScroller() {
		try {
			Common.log_i("");
			invalidateSectionIndexer();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Binds through ListActivity.setListAdapter(ListAdapter), not this class's boolean overload.
	 * populate must have built the adapters first, or a null adapter is bound. The fast scroller
	 * and header are then refreshed to match.
	 */
	private void setRightListAdapterAndRemarksText() {
		Common.log_i("list_position=" + list_position);
		switch(list_position) {			
		case 1:
			setListAdapter(adapter_event);
			break;
		case 2:
			setListAdapter(adapter_parking);
			break;
		case 3:
			setListAdapter(adapter_normal);
			break;
		default:
			setListAdapter(adapter_all);
			break;
		}
		resetFastScroller();
		setRemarksText();
	}	
	
	/**
	 * Notifies every adapter that exists, bound or not, since they share row lists that resetList
	 * empties in place.
	 */
	private void notifyDataSetChanged() {
		try {
			if (adapter_all != null) {
				adapter_all.notifyDataSetChanged();
			}
			if (adapter_event != null) {
				adapter_event.notifyDataSetChanged();
			}
			if (adapter_parking != null) {
				adapter_parking.notifyDataSetChanged();
			}
			if (adapter_normal != null) {
				adapter_normal.notifyDataSetChanged();
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Same shape as the device fetch, but the worker scans the storage path for this source. A
	 * null path, an interrupt or any exception posts FILELIST_THREAD_DONE_FAIL instead of DONE.
	 */
	private void showFileListFromStorage() {
		try {
			String msg = getResources().getString(R.string.getting_filelist);
			progressDialog = ProgressDialog.show(Filelist.this, null, msg, true, true);
			resetList();			
			getFilelistThread = new Thread(new Runnable() {
				public void run() {
					try {
						String path = FileManager.getStoragePath(storage_position);
						
						if (path != null) {
							Main.manager.fileManager.findMediaFileFromStorage(storage_position, path);
							Thread.sleep(10);
							Main.manager.fileManager.sortFilelist();
							mHandler.sendEmptyMessage(FILELIST_THREAD_DONE);
							return;
						}
					} catch (InterruptedException e) {
						Common.log("[sdcard get filelist] thread interrupt ");
					} catch (Throwable e) {
						Common.printStackTrace(e);
					}
					mHandler.sendEmptyMessage(FILELIST_THREAD_DONE_FAIL);
				}
			});		
			getFilelistThread.start();
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
	
	/**
	 * Turns fileManager's entries into rows. If there are entries, each row list is reused or
	 * created and refilled: file_mode 0 goes to normal, 1 to event, 2 to parking, and other modes
	 * only to all, with no icon. Four new adapters are then built over the lists. With no entries
	 * nothing is rebuilt, and clear decides whether the screen is emptied. Binding is left to
	 * setListAdapter.
	 */
	public void populate(boolean clear) {
		try {
			list = Main.manager.fileManager.getFilelist();
			if (list.size() > 0) {
				if (arItem_all == null) {
					arItem_all = new ArrayList<MyItem>();
				} else {
					arItem_all.clear();
				}				
				if (arItem_event == null) {
					arItem_event = new ArrayList<MyItem>();
				} else {
					arItem_event.clear();
				}
				if (arItem_parking == null) {
					arItem_parking = new ArrayList<MyItem>();
				} else {
					arItem_parking.clear();
				}
				if (arItem_normal == null) {
					arItem_normal = new ArrayList<MyItem>();
				} else {
					arItem_normal.clear();
				}
				for (FilelistEntry e : list) {
					int icon = 0;
					MyItem item = null;
					switch(e.file_mode) {
					case 0:
						icon = R.drawable.blackbox_list_permanent;
						break;
					case 1:
						icon = R.drawable.blackbox_list_accident;
						break;
					case 2:
						icon = R.drawable.blackbox_list_parking;
						break;
					default:
						break;
					}
					
					// Size text comes from the first channel's file size.
					String desc2 = Main.manager.fileManager.getFileSizeString(e.ch1_file_size);				
					
					String strDate = getFileDateString(e.date);
					// The date string becomes the title and the section key; the ch1 file name
					// feeds the URL.
					item = new MyItem(
							icon,
							strDate,
							e.ch1_file,
							desc2
					);
					arItem_all.add(item);
					
					switch (e.file_mode) {
					case 0:
						arItem_normal.add(item);
						break;
					case 1:
						arItem_event.add(item);
						break;
					case 2:
						arItem_parking.add(item);
						break;
					default:
						break;
					}	
				}
				
				// Adapters are recreated on each rebuild so their sections match the new rows; the
				// one on screen changes only when setListAdapter binds it.
				adapter_all = new MyListAdapter(this, R.layout.filelist_row, arItem_all, arItem_all, "all");
				adapter_event = new MyListAdapter(this, R.layout.filelist_row, arItem_event, arItem_all, "event");
				adapter_parking = new MyListAdapter(this, R.layout.filelist_row, arItem_parking, arItem_all, "parking");
				adapter_normal = new MyListAdapter(this, R.layout.filelist_row, arItem_normal, arItem_all, "normal");
				notifyDataSetChanged();
			} else {
				if (clear) {
					resetList();
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Binds the adapter for list_position. When keepPosition is true, the first visible row and
	 * the top offset of its view are restored after rebinding. If the last row was already on
	 * screen, or no child view exists, the list moves toward the end instead. An empty list shows
	 * no_records.
	 */
	private void setListAdapter(boolean keepPosition) {
		try {
			if (list != null) {
				if (list.size() <= 0) {
					resetList();
					emptyTextView.setText(R.string.no_records);
				} else {
					Common.log_v("" + list.size());
					int position = 0;
					int y = 0;
					if (keepPosition) {
						position = listView.getFirstVisiblePosition();
						int lastPosition = listView.getLastVisiblePosition();
						// Compared against the full entry list, not the bound adapter's rows: with
						// 40 entries and last visible position 39, the list counts as scrolled to
						// the end.
						if (list.size() == (lastPosition + 1)) {
							keepPosition = false;
						} else {
							try {
								y = listView.getChildAt(0).getTop();
							} catch (Throwable e) {
								keepPosition = false;
							}
						}
					}
					Common.log_v("position=" + position + ",y=" + y + ",reset=" + keepPosition);
					// Position and offset were read above, before rebinding, because binding a new
					// adapter resets the list's scroll.
					setRightListAdapterAndRemarksText();
					// A saved position beyond the new entry count falls back to the jump toward
					// the end.
					if (keepPosition && position < list.size()) {
						listView.setSelectionFromTop(position, y);
					} else {
						listView.setSelection(list.size());
					}
				}
			}
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
}
