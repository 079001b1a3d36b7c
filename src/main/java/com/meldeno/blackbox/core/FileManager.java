/*
 * Keeps an in-memory list of video recordings whose file names encode a mode prefix and a
 * timestamp, and copies, deletes and media-scans those files across storage locations. A status
 * counter gates the lifecycle: prepare stores the Main context, start resolves the SD card
 * directory and a user folder that is remembered in the "storage" preferences, and stop and
 * release step back down. findMediaFileFromStorage refills the list through addFilelist, which
 * parses each name into a FilelistEntry, and then sorts it by date. The index-based getters, the
 * navigation methods and transferTo all read that one list. The two storage base paths, the entry
 * key counter and the pending media scan path are static, so every instance shares them.
 */
package com.meldeno.blackbox.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.common.FilelistEntry;
import com.meldeno.blackbox.common.SetupFile;
import com.meldeno.blackbox.smart.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileManager {

	/**
	 * Binary units: sizes are divided by these and truncated, so KB here means 1024 bytes, not
	 * 1000.
	 */
	public final static double KB = 1024.0;
    public final static double MB = 1024.0 * 1024.0;
    public final static double GB = 1024.0 * 1024.0 * 1024.0;

    /**
     * A sample camera-indexed name is 24 characters long. addFilelist accepts lengths 23 to 25: a
     * 3-letter prefix with a 15-character stamp gives 23, a 4-letter prefix or a stamp with a
     * trailing underscore gives 24, and both together give 25.
     */
    private final static int VALID_FILE_PATH_LENGTH = "drf0_20101007_191748.mp4".length();
    /**
     * The 15-character stamp marks an entry with is_rtc_valid true. The same pattern with a
     * trailing underscore is 16 characters and marks it false, so the stamp length alone picks the
     * parser.
     */
    private final static String DATE_RTC_VALID = "yyyyMMdd_HHmmss";
    private final static int VALID_DATE_RTC_VALID_LENGTH = DATE_RTC_VALID.length();
    public static final SimpleDateFormat SDF_DATE_RTC_VALID = new SimpleDateFormat(DATE_RTC_VALID);
    private final static String DATE_RTC_INVALID = "yyyyMMdd_HHmmss_";
    private final static int VALID_DATE_RTC_INVALID_LENGTH = DATE_RTC_INVALID.length();
    private static final SimpleDateFormat SDF_DATE_RTC_INVALID = new SimpleDateFormat(DATE_RTC_INVALID);

    private static String mSDCardPath = null;
    private static String mFolderPath = null;

    /**
     * Next FilelistEntry key. It is static, so keys keep counting across instances and scans until
     * removeAllFilelist resets it to 0.
     */
    private static int key = 0;
	
	/**
	 * Orders entries by date, oldest first. Collections.sort is stable, so entries with equal
	 * dates keep the order in which they were added.
	 */
	private static final Comparator<FilelistEntry> myComparator = new Comparator<FilelistEntry>() {
		public int compare(FilelistEntry object1, FilelistEntry object2) {
			return object1.date.compareTo(object2.date);
		}
	};

    /**
     * 0 before prepare or after release, 1 after prepare or stop, 2 after start. Each transition
     * method returns false and changes nothing when it is called from the wrong state.
     */
    private int status = 0;
    
    public int getStatus() {
	    return status;
    }
    
	/**
	 * The stored context is what start, saveDirectory, updateMediaScanMounted and addMediaScanner
	 * use, so prepare must run before any of them.
	 */
	public boolean prepare(Main context) {
		boolean ok = true;
		if (status != 0) {
			ok = false;
		} else {
			this.context = context;
			status = 1;
		}
		return ok;
	}

    /**
     * Subdirectory appended to both the external storage root and the DCIM-based folder. CAPTURE/
     * is appended to the folder path by getCapturePath.
     */
    private static String specialPath = "IPASS_BLACKBOX/";
    private static String capturePath = "CAPTURE/";

	/**
	 * Runs only from status 1. Any exception inside is logged and swallowed, yet status still
	 * moves to 2 and true is returned, so a true result does not mean both paths were set.
	 */
	public boolean start() {
		boolean ok = false;
		if(status==1) {
			try {
	            // When storage is not mounted, the SD card base becomes null and the
	            // SD-card-relative helpers have no base directory.
	            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    mSDCardPath = null;
                    Common.log("SD Card not found!!!");
                } else {
	                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    path = adjustPath(path);
                    // For that manufacturer an extra external_sd/ level is inserted. Because
                    // setSDCardPath creates only the final directory, that level must already
                    // exist for the path to be stored.
                    if(Build.MANUFACTURER.equals("samsung")) {
                        path = path + "external_sd/";
                    }
	                path = path + specialPath;
                    setSDCardPath(path);
	            }
	            // "directory" holds the current folder and "directory_init" the first default.
	            // saveDirectory writes both.
	            SharedPreferences pref = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
	            boolean is_init;
	            String path;
	            boolean success = false;
	            boolean save = false;
	            is_init = pref.getBoolean("is_init_storage", false);
	            // Without the is_init_storage flag, the default folder is derived from DCIM and
	            // saved as both the current and the initial directory.
	            if(!is_init) {
                    // Fallback for SDK levels below 8. It already ends in a slash, so it needs no
                    // adjustPath call.
                    path = "/mnt/sdcard/DCIM/";
                    if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
                        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();   //API 8한정
                        path = adjustPath(path);
                    }

                    path = path + specialPath;

                    setFolderPath(path);
                    // Reads back mFolderPath. If the directory could not be created, that field
                    // keeps its earlier value, possibly null, and that earlier value is what gets
                    // persisted.
                    path = getFolderPath();
                    saveDirectory(path, true);
	            } else {
	   			    // The saved folder is tried first. setFolderPath fails when the directory
	   			    // neither exists nor can be created. Then the initial default is tried and, if
	   			    // usable, written back as the current directory.
	   			    path = pref.getString("directory", "");
                    success = setFolderPath(path);
	                if(!success) {
                        path = pref.getString("directory_init", null);
                        success = setFolderPath(path);
                        if(!success) {
                            Common.log_e("programming error");
                            if(Common.debugMode) {
                            }
                        } else {
                            save = true;
                        }
	                }
	            }
                if(save) {
                    saveDirectory(path, false);
                }
            } catch (Throwable e) {
                Common.printStackTrace(e);
            }
	        status = 2;
	        ok = true;
		}
		return ok;
	}

	/**
	 * Clears only the SD card base. The folder path, the file list and the key counter all survive
	 * a stop and a restart.
	 */
	public boolean stop() {
		boolean ok = true;
		if (status != 2) {
			ok = false;
		} else {
			mSDCardPath = null;
            status = 1;
		}
		return ok;
	}

	/**
	 * stop runs first, so release succeeds from status 2 or 1 and returns false only when status
	 * is already 0.
	 */
	public boolean release() {
		boolean ok = false;
		stop();
		if (status == 1) {
			status = 0;
			ok = true;
		}
		return ok;
	}

    private Date setSystemTime(Date date) {
        return null;
    }

    /**
     * Rebuilds the list from the .mp4 names directly inside path, without descending into
     * subdirectories. The old list is cleared without deleting files, so storage is unused there.
     * Names that fail parsing are logged and skipped rather than ending the scan.
     */
    public void findMediaFileFromStorage(int storage, String path) {
        Common.log(path);
        removeAllFilelist(storage, false);
        File sdRoot = new File(path);
        FilenameFilter mFilterMP4 = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".mp4");
            }
        };
        // File.list returns null when path is not a readable directory. The list then stays empty
        // and nothing more happens.
        String[] mplist = sdRoot.list(mFilterMP4);
        if (mplist != null) {
            Date date = null;
            if (mplist.length > 0) {
                for (String s : mplist) {
                    File f = new File(sdRoot + "//" + s);
                    int size = (int) f.length();
                    boolean ok = addFilelist(s, size);
                    if(!ok) {
                        Common.log_w("ERROR");
                    }
                }
                // After the ascending sort, the last entry holds the newest timestamp. date stays
                // null when no name parsed.
                sortFilelist();
                if (filelist.size() > 0) {
                    date = filelist.get(filelist.size() - 1).date;
                }
            }
            setSystemTime(date);
        }
    }

	public ArrayList<FilelistEntry> getFilelist() {
        return filelist;
    }

	/**
	 * Parses a bare name such as rec_yyyyMMdd_HHmmss.mp4, or rec0_yyyyMMdd_HHmmss.mp4 with camera
	 * indexing, and appends an entry. It neither sorts the list nor checks for duplicates. Any
	 * name that does not fit returns false, and date parse errors are caught and also give false.
	 */
	public boolean addFilelist(String strMP4, int size) {
        boolean ok = false;
        try {
            Date date;
            int mode;
            boolean event_flag;
            boolean is_rtc_valid;

            int length = strMP4.length();
            // Cheap gate before any splitting: a plain name is 23 characters, so a 22-character
            // name is refused here.
            if (!(VALID_FILE_PATH_LENGTH -1 <= length && VALID_FILE_PATH_LENGTH +1 >= length)) {
                return false;
            }
            if(SetupFile.mCamFlag) {
                // With camera indexing the fourth character is the camera digit, so with mCamCount
                // 2 only '0' and '1' pass. The length gate guarantees that this character exists.
                char c = strMP4.charAt(3); // camera index digit
                if (c < '0' || c > '0' + SetupFile.mCamCount - 1) {
                    return false;
                }
            }
            // Only the text before the first dot is kept, so the extension itself is not checked
            // here. The .mp4 filter sits in findMediaFileFromStorage.
            String[] ext = strMP4.split("\\.");
            if(ext.length == 0) {
                return false;
            }
            String basename = ext[0];
            String szPrefix1;
            String szPrefix2;
            // Limit 2 splits at the first underscore only, which keeps the stamp's own underscore:
            // rec0_yyyyMMdd_HHmmss gives rec0 and yyyyMMdd_HHmmss.
            String[] prefixDate = basename.split("_", 2);
            if (prefixDate.length == 2) {
                szPrefix1 = prefixDate[0];
                szPrefix2 = prefixDate[1];
            } else {
                return false;
            }
            int valid_prefix_len;
            if(SetupFile.mCamFlag) {
                valid_prefix_len = 4; // e.g. "rec0"
            } else {
                valid_prefix_len = 3; // e.g. "rec"
            }
            if(szPrefix1.length() != valid_prefix_len) {
                return false;
            }
            // Only the first three letters pick the mode, so rec0 and rec1 both give 0. rec maps
            // to 0, evt to 1 and pmr to 2, and newFilelistEntry maps the same numbers back to
            // prefixes.
            String szPrefix = szPrefix1.substring(0, 3);
            if (szPrefix.equals("rec")) {
                mode = 0;
            } else if (szPrefix.equals("evt")) {
                mode = 1;
            } else if (szPrefix.equals("pmr")) {
                mode = 2;
            } else {
                return false;
            }
            // event_flag stays false here, so entries added through this method get no event_file.
            event_flag = false;
            is_rtc_valid = false;

            int lenPrefix2 = szPrefix2.length();
            // 15 characters means the plain stamp and 16 means the stamp with a trailing
            // underscore, parsed with its matching pattern. Any other length is refused.
            if(lenPrefix2 == VALID_DATE_RTC_VALID_LENGTH) {
                is_rtc_valid = true;
            } else if(lenPrefix2 != VALID_DATE_RTC_INVALID_LENGTH) {
                return false;
            }
            if(is_rtc_valid) {
                date = SDF_DATE_RTC_VALID.parse(szPrefix2);
            } else {
                date = SDF_DATE_RTC_INVALID.parse(szPrefix2);
            }

            // The entry's file names are rebuilt from mode and date rather than copied from
            // strMP4. With indexing, ch1_file always uses digit 0, so a name carrying digit 1
            // yields an entry that points at the digit-0 file.
            FilelistEntry filelistEntry = newFilelistEntry(date, mode, event_flag, is_rtc_valid, size);
            ok = filelistEntry == null ? false : filelist.add(filelistEntry);
        } catch(Throwable e) {
            Common.printStackTrace(e);
        }
		return ok;
	}

    /**
     * Builds names relative to a storage base. The date is formatted with the same pattern it was
     * parsed with, so the stamp round-trips unchanged. An unknown mode returns null, and
     * addFilelist then reports false.
     */
    private FilelistEntry newFilelistEntry(Date date, int mode, boolean event_flag, boolean is_rtc_valid, int size) {
        try {
            String prefix;
            switch (mode) {
                case 0:
                    prefix = "rec";
                    break;
                case 1:
                    prefix = "evt";
                    break;
                case 2:
                    prefix = "pmr";
                    break;
                default:
                    return null;
            }
            String szDateKey = new SimpleDateFormat(is_rtc_valid ? DATE_RTC_VALID : DATE_RTC_INVALID).format(date);
            FilelistEntry filelistEntry = new FilelistEntry();
            // Post-increment hands out 0, 1, 2 ... in creation order, independent of any later
            // sorting.
            filelistEntry.key = key++;
            filelistEntry.date = date;
            filelistEntry.file_mode = mode;
            filelistEntry.event_flag = event_flag;
            filelistEntry.ch1_file_size = size;
            if(event_flag) {
                filelistEntry.event_file = "Event/evt_" + szDateKey + ".txt";
            }
            if (SetupFile.mCamFlag) {
                // %1d inserts the camera digit: prefix rec, index 0 and stamp S give rec0_S.mp4.
                // The .dat name always uses index 0.
                final String FILE_PATH_FORMAT = "%s%1d_%s%s";
                filelistEntry.data_file = String.format(FILE_PATH_FORMAT, prefix, 0, szDateKey, ".dat");
                filelistEntry.ch1_file = String.format(FILE_PATH_FORMAT, prefix, 0, szDateKey, ".mp4");
                // The second channel name is set only for more than one camera. Otherwise ch2_file
                // keeps its default value.
                if(SetupFile.mCamCount > 1) {
                    filelistEntry.ch2_file = String.format(FILE_PATH_FORMAT, prefix, 1, szDateKey, ".mp4");
                }
            } else {
                // Without indexing the layout is prefix_stamp, for example evt_S.dat and
                // evt_S.mp4.
                final String FILE_PATH_FORMAT = "%s_%s%s";
                filelistEntry.data_file = String.format(FILE_PATH_FORMAT, prefix, szDateKey, ".dat");
                filelistEntry.ch1_file = String.format(FILE_PATH_FORMAT, prefix, szDateKey, ".mp4");
            }
            return filelistEntry;
        } catch(Throwable e) {
            Common.printStackTrace(e);
            return null;
        }
    }

	/**
	 * Sorts in place by date, so index order becomes time order for getPrevIndex and getNextIndex.
	 */
	public void sortFilelist() {
        if(filelist.size() > 0) {
            Collections.sort(filelist, myComparator);
        }
	}

	/**
	 * Out-of-range indexes return false without throwing. With flagDeleteFile, the video files are
	 * deleted with a media rescan, while the .dat and event files are deleted without one. Delete
	 * results are not checked, so the entry leaves the list even if a file stays on disk.
	 */
	public boolean removeFilelist(int index, int storage, boolean flagDeleteFile) {
		boolean ok = false;
        try {
            if(filelist.size() > index && index >= 0) {// size는 0, index 0 일경우 여기서 걸림
                FilelistEntry entry = filelist.get(index);
                if (entry != null) {
                    if (flagDeleteFile) {
                        deleteFile(storage, entry.ch1_file, true);
                        deleteFile(storage, entry.ch2_file, true);
                        deleteFile(storage, entry.data_file, false);
                        deleteFile(storage, entry.event_file, false);
                    }
                    filelist.remove(index);
                    ok = true;
                }
            }
        } catch(Throwable e) {
            Common.printStackTrace(e);
        }
		return ok;
	}

	/**
	 * Always removes index 0, so each pass shifts the rest down. Afterward key restarts at 0 for
	 * the next scan.
	 */
	public void removeAllFilelist(int storage, boolean flagDeleteFile) {
		while(filelist.size() > 0) {
			removeFilelist(0, storage, flagDeleteFile);
		}
        key = 0;
	}

    /**
     * The private copy loop checks this between reads, but only when a handler is given. While it
     * is true, any such copy stops after its first read.
     */
    public boolean downloadCancel = false;

    /**
     * Storage SDCARD copies from the SD card base to the folder; any other value copies from the
     * folder to the SD card. An existing destination video makes the call return false without
     * copying. The .dat copy runs only after the video copy succeeds, and the result is that of
     * the .dat copy.
     */
    public boolean transferTo(Handler handler, int index, int storage) {
        boolean ok = false;
        String source_path = null;
        String dest_path = null;
        try {
            if (storage == Common.STORAGE.SDCARD) {
                source_path = getSDCardPath();
                dest_path = getFolderPath();
            } else {
                source_path = getFolderPath();
                dest_path = getSDCardPath();
            }
            Main.manager.fileManager.mkdirFolder(dest_path);
            if (filelist.size() > index && index >= 0) {
                if (source_path != null) {
                    FilelistEntry filelistEntry = filelist.get(index);
                    if (filelistEntry != null) {
                        String path = dest_path + filelistEntry.ch1_file;
                        File destFile = new File(path);
                        if (!destFile.exists()) {
                            ok = transferTo(handler, source_path + filelistEntry.ch1_file, path);
                            if(ok) {
                                // The media scan starts as soon as the video is complete, before
                                // the .dat copy. If a scan is already running, this request is
                                // skipped.
                                addMediaScanner(path);
                                source_path = source_path + filelistEntry.data_file;
                                path = dest_path + filelistEntry.data_file;
                                ok = transferTo(handler, source_path, path);
                            }
                        }
                    }
                }
            }
        } catch(Throwable e) {
            Common.printStackTrace(e);
        }
        return ok;
    }
    /**
     * Copies in 1024-byte reads. Every 1000th read it pauses 10 ms and posts COPYING with the
     * bytes copied so far, in whole KB, as arg1. After 1000 full reads that is 1,024,000 bytes,
     * sent as 1000.
     */
    private boolean transferTo(Handler handler, String source, String dest) {
        boolean ok = false;
        try (FileInputStream fi = new FileInputStream(source);
             FileOutputStream fo = new FileOutputStream(dest)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            int i=0;
            long totalBytes=0;
            while ((bytesRead = fi.read(buffer)) != -1) {
                fo.write(buffer, 0, bytesRead);
                totalBytes = totalBytes + bytesRead;
                if(handler != null) {
                    // On cancel it posts 512 with the destination path, whose handler deletes the
                    // partly written file, and returns false, so the .dat file is not copied.
                    if(downloadCancel) {
                        Message msg = handler.obtainMessage(Common.FILE.COPY_CANCEL, dest);
                        handler.sendMessage(msg);
                        return false;
                    }
                    i++;
                    if(i%1000==0) {
                        Thread.sleep(10);
                        // progress in KB
                        Message msg = handler.obtainMessage(Common.FILE.COPYING, (int)(totalBytes/KB), 0);
                        handler.sendMessage(msg);
                    }
                }
            }
            fo.close();
            fi.close();
            // Any IO error leaves ok false. A partly written destination is not removed on that
            // path.
            ok = true;
        } catch(Throwable e) {
            Common.printStackTrace(e);
        }
        return ok;
    }

    /**
     * Once sortFilelist has run, entries are in date order. Every index argument in this class is
     * a position in this list.
     */
    private ArrayList<FilelistEntry> filelist = new ArrayList<FilelistEntry>();

    /**
     * Deletes, by _ID, every row of the external video MediaStore table whose DATA column equals
     * path, ignoring case. A failed delete is logged and the loop continues. The second query only
     * logs the paths that remain.
     */
    public static void RemoveAllForPaths(String path, Context context) {
        try {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String _path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                Common.log(_path);
                if(_path.equalsIgnoreCase(path)) {
                    try {
                        String _id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                        int rows = context.getContentResolver().delete(uri, " _id = ? ", new String[]{_id});
                        Common.log("rows=" + rows);
                    } catch (Throwable e) {
                        Common.printStackTrace(e);
                    }
                }
            }
            cursor.close();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String _path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                Common.log(_path);
            }
            cursor.close();
        } catch(Throwable e) {
            Common.printStackTrace(e);
        }
    }

    /**
     * Broadcasts ACTION_MEDIA_MOUNTED for the external storage root so the media index is
     * refreshed. deleteFile uses it after removing a video, instead of scanning one path.
     */
    public void updateMediaScanMounted() {
        try {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        } catch(Throwable e) {
            Common.printStackTrace(e);
        }
    }
    /**
     * path is relative to the base from getStoragePath. A null base or a null path returns false,
     * so callers may pass entry names that were never set.
     */
    boolean deleteFile(int storage, String path, boolean rescan) {
        boolean ok=false;
        try {
            String storage_path = FileManager.getStoragePath(storage);
            if(storage_path != null && path != null) {
                File file = new File(storage_path + path);
                Common.log("delete " + file.getPath());
                ok = file.delete();
                if(ok && rescan) {
                    updateMediaScanMounted();
                }
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        return ok;
    }
    /**
     * Creates an empty file under the SD card base. Returns false when the base is unset, when the
     * file already exists, or on error.
     */
    boolean createNewFile(String path) {
        boolean result = false;
        try {
            if(mSDCardPath != null && path != null) {
                File file = new File(mSDCardPath + path);
                Common.log("create " + file.getPath());
                result = file.createNewFile();
            }
        } catch(Throwable e) {
            Common.printStackTrace(e);
        }
        return result;
    }
    /**
     * The path is relative to the SD card base, unlike existFolder, which takes a full path.
     */
    boolean exists(String path) {
        boolean ok = false;
        try {
            ok = new File(mSDCardPath + path).exists();
        } catch(Throwable e) {
            Common.printStackTrace(e);
        }
        return ok;
    }
	public boolean existFolder(String path) {
        boolean ok=false;
        try {
            File folder = new File(path);
            if(folder.exists()) {
                ok = true;
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        return ok;
    }
    /**
     * Uses mkdir, so only the last component is created and a missing parent gives false. Any
     * existing path, whether a file or a directory, counts as success.
     */
    public boolean mkdirFolder(String path) {
        boolean ok=false;
        try {
            Common.log(path);
            if(path == null) {
                ok = false;
            } else {
                File folder = new File(path);
                if (folder.exists()) {
                    ok = true;
                } else {
                    ok = folder.mkdir();
                }
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        return ok;
    }

	/**
	 * Ignores its argument and just runs start.
	 */
	void test(Activity context) {
		start();
	}

    /**
     * Builds a URL under /mnt/mmc/ on the host in Common.ipAddr, matching the DEVICE base in
     * getStoragePath. A bad index is caught and gives null.
     */
    public String getHttpURL(int index) {
        String result = null;
        try {
            FilelistEntry filelistEntry = filelist.get(index);
            String filename = filelistEntry.ch1_file;
            result = "http://" + Common.ipAddr + "/mnt/mmc/" + filename;
        } catch(Throwable e) {
            Common.printStackTrace(e);
        }
        return result;
    }
    /**
     * A bad index is caught and gives null.
     */
    public String getFilename(int index) {
        String filename = null;
        try {
            FilelistEntry filelistEntry = filelist.get(index);
            filename = filelistEntry.ch1_file;
        } catch(Throwable e) {
            Common.printStackTrace(e);
        }
        return filename;
    }
    /**
     * A bad index is caught and gives 0.
     */
    public int getFileSize(int index) {
        int filesize = 0;
        try {
            FilelistEntry filelistEntry = filelist.get(index);
            filesize = filelistEntry.ch1_file_size;
        } catch(Throwable e) {
            Common.printStackTrace(e);
        }
        return filesize;
    }
    /**
     * Joins the storage base with the entry's video name. This gives an HTTP URL for DEVICE and a
     * file path for SDCARD or FOLDER. Out-of-range indexes give null.
     */
    public String getURL(int index, int storage) {
        String url = null;
        try {
            if(filelist.size() > index && index >= 0) {// size는 0, index 0 일경우 여기서 걸림
                FilelistEntry filelistEntry = filelist.get(index);
                String filename = filelistEntry.ch1_file;
                String source_path = getStoragePath(storage);
                url = (source_path + filename);
                Common.log(url);
            } else {
                url = null;
            }
        } catch(Throwable e) {
            Common.printStackTrace(e);
        }
        return url;
    }

    // file_mode 99 matches any mode; returns -1 when there is no previous entry
    public int getPrevIndex(int index, int file_mode) {
        // Searches backward from index - 1 for the nearest entry with the same mode. For modes
        // [0,0,1,1], index 3 and file_mode 0, it skips position 2 and returns 1. Index 0 or a
        // negative index gives -1.
        int result = -1;
        if (index >= 0) {
            Common.log("[FILE MGR] CURRENT INDEX : [" + index + "]");
            Common.log("[FILE MGR] CURRENT File Mode : [" + file_mode + "]");
            if (index != 0) {
                FilelistEntry filelistEntry;
                if (file_mode != 99) {
                    for (int i = index - 1; i >= 0; i--) {
                        filelistEntry = filelist.get(i);
                        Common.log("[FILE MGR] entry file_mode : [" + filelistEntry.file_mode + "]");
                        if (filelistEntry.file_mode == file_mode) {
                            result = i;
                            break;
                        }
                    }
                    Common.log("[FILE MGR] PREV INDEX : [" + result + "]");
                } else {
                    result = index - 1;
                    Common.log("[FILE MGR] PREV INDEX : [" + result + "]");
                }
            }
        }
        return result;
    }
    public boolean isValidIndex(int index) {
        boolean ok=false;
        if(index >= 0) if(index < filelist.size()) ok=true;
        return ok;
    }

    // file_mode 99 matches any mode; returns -1 when there is no next entry
    public int getNextIndex(int index, int file_mode) {
        Common.log("filelist.size()=" + filelist.size()
                + "currentIndex" + index
                + "mode=" + file_mode);

        // Searches forward from index + 1 for the nearest entry with the same mode. For modes
        // [1,0,0,1], index 0 and file_mode 1, it returns 3. The last index, or any index past the
        // end, gives -1.
        int result = -1;
        try {
            if (index < filelist.size()) {
                if (index != filelist.size() - 1) {
                    FilelistEntry filelistEntry;
                    if (file_mode != 99) {
                        for (int i = index + 1; i < filelist.size(); i++) {
                            filelistEntry = filelist.get(i);
                            Common.log("[FILE MGR] file index : [" + i + "]");
                            Common.log("[FILE MGR] entry file_mode : [" + filelistEntry.file_mode + "]");
                            if (filelistEntry.file_mode == file_mode) {
                                result = i;
                                break;
                            }
                        }
                    } else {
                        result = index + 1;

                    }
                    Common.log("result=" + result);
                }
            }
        } catch (Throwable e) {
            Common.printStackTrace(e);
        }
        return result;
    }


    /**
     * Truncates to whole binary megabytes: 5,000,000 / 1,048,576 is about 4.77, shown as 4MB.
     */
    public String getFileSizeString(int filesize) {
        return String.format("%dMB", (int)(filesize / MB));
    }

    /**
     * 5,000,000 / 1024 is about 4882.8, shown as 4882KB.
     */
    public String getFileSizeKBString(int filesize) {
        return String.format("%dKB", (int)(filesize / KB));
    }

    public int getFileSizeInteger(int filesize) {
        return (int) (filesize / MB);
    }

    /**
     * Maps a selector value to the file_mode used by the navigation methods. 0 and unknown values
     * give 99 (any mode), 1 gives 1 (evt), 2 gives 2 (pmr) and 3 gives 0 (rec).
     */
    public int getMode(int mode) {
        int result = 99;
		switch(mode) {
			case 0 : result = 99; break;
			case 1 : result = 1; break;
			case 2 : result = 2; break;
			case 3 : result = 0; break;
		}
        return result;
    }

	/**
	 * Allows one scan at a time. The path goes into the static mediaScannerConnectionPath and the
	 * connection is opened. While a connection exists, further requests are only logged and
	 * dropped.
	 */
	public void addMediaScanner(String path) {
		try {
			Common.log_v(path);
			if(mediaScannerConnection != null) {
				Common.log("mediaScannerConnection is not NULL");
			} else {
                Common.log("mediaScannerConnection is  NULL");
                mediaScannerConnectionPath = path;
				mediaScannerConnection = new MediaScannerConnection(context, mediaScannerConnectionClient);
				mediaScannerConnection.connect(); 
			} 
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
	}
    private Context context = null;
	private MediaScannerConnection mediaScannerConnection = null;
	/**
	 * A scan can start only once the service connects, so onMediaScannerConnected reads the path
	 * from the static field. onScanCompleted closes and clears the connection when the finished
	 * path matches, which lets the next addMediaScanner call open a new one.
	 */
	private MediaScannerConnection.MediaScannerConnectionClient mediaScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {
		@Override
		public void onMediaScannerConnected() { 
			try {
				Common.log_v(mediaScannerConnectionPath);
				mediaScannerConnection.scanFile(mediaScannerConnectionPath, null);
			} catch(Throwable e) {
				Common.printStackTrace(e);
			}
		}
		@Override
		public void onScanCompleted(String path, Uri uri) {
			try {
				Common.log_v(path + ", " + uri);
				if(path.equals(mediaScannerConnectionPath)) {
					mediaScannerConnection.disconnect();
					mediaScannerConnection = null;
				} 
                // Runs after every completed scan, whether or not the path matched. It posts SEND
                // when Main.mBlackbox has is_mms set.
                if(Main.mBlackbox != null && Main.mBlackbox.is_mms) {
                    Main.mBlackbox.mHandler.sendEmptyMessage(Common.SEND_MMS.SEND);
                }
			} catch(Throwable e) {
				Common.printStackTrace(e);
			}
		}
    };
    /**
     * Shared by all instances and written only when a new connection is opened.
     */
    public static String mediaScannerConnectionPath = null;

	/**
	 * Returns the base that relative entry names are joined to, and every non-null base ends in a
	 * slash. An unknown storage value logs an error and gives null.
	 */
	public static String getStoragePath(int storage) {
		String path = null;
		try {
			switch (storage) {
				case Common.STORAGE.DEVICE: // 메모리카드
					path = "http://" + Common.ipAddr + "/mnt/mmc/";
					break;
				case Common.STORAGE.SDCARD: // SD 카드
                    path = mSDCardPath;
					break;
				case Common.STORAGE.FOLDER:
                    path = mFolderPath;
					break;
				default:
					Common.log_e("programming error");
			}
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
		return path;
	}
    public static String getFolderPath() {
        return FileManager.getStoragePath(Common.STORAGE.FOLDER);
    }
    public static String getSDCardPath() {
        return FileManager.getStoragePath(Common.STORAGE.SDCARD);
    }

    /**
     * Adds CAPTURE/ under the folder path; the directory itself is not created here.
     */
    public static String getCapturePath() {
        return getStoragePath(Common.STORAGE.FOLDER)+capturePath;
    }

	/**
	 * Appends a trailing slash only when one is missing: /a/b becomes /a/b/, while /a/b/ stays as
	 * it is. A null path throws inside, is logged, and comes back null.
	 */
	private static String adjustPath(String path) {
		try {
            if(!path.endsWith("/")) {
                path += "/";
            }
			Common.log(path);
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
		return path;
	}
	/**
	 * The folder is stored only once the directory exists or has just been created; on failure
	 * mFolderPath keeps its previous value. A null path fails because mkdirFolder refuses it.
	 */
	public boolean setFolderPath(String path) {
		try {
			Common.log(path);
            path = adjustPath(path);
            if(mkdirFolder(path)) {
                mFolderPath = path;
                return true;
            }
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
		return false;
	}
	/**
	 * Same rule as setFolderPath, applied to the SD card base.
	 */
	public boolean setSDCardPath(String path) {
		try {
			Common.log_v(path);
            path = adjustPath(path);
			if(mkdirFolder(path)) {
                mSDCardPath = path;
                return true;
            }
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
        return false;
	}

	/**
	 * directory_init is written only for the initial default, and directory is always overwritten.
	 * commit writes synchronously. The result is true even when writing failed.
	 */
	public boolean saveDirectory(String path, boolean is_init) {
		try {
			SharedPreferences preferences = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
            if(is_init) {
			    editor.putString("directory_init", path);
            }
			editor.putString("directory", path);
			editor.commit();
		} catch(Throwable e) {
			Common.printStackTrace(e);
		}
        return true;
	}
}
