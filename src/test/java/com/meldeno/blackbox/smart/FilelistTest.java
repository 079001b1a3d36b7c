/*
 * Drives Filelist under Robolectric against a camera object that serves the files of a local
 * directory (cam.getDir()), while the phone's folder is target/phone/folder. setUp empties both
 * directories, starts the camera and writes the storage, mode and SSID preferences that Main
 * reads, so Main reaches the camera and copies land in the folder. Each test writes files, reaches
 * the list through Main's Blackbox tab (open), then acts through the spinners, row menus and
 * dialogs. It waits with Host.waitFor on what the screen shows. tearDown ends Host and stops the
 * camera.
 */
package com.meldeno.blackbox.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.FileManager;
import com.meldeno.blackbox.stubs.Host;
import com.meldeno.blackbox.stubs.StandInCamera;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilelistTest {
	/**
	 * Base names whose prefixes pick each row's icon: pmr parking, evt accident, rec permanent.
	 * The list orders rows by the time in the name, ascending, so these three come out PMR, EVT,
	 * REC.
	 */
	private static final String REC = "rec_20240517_134530", EVT = "evt_20240517_134400", PMR = "pmr_20240517_120000";
	private final File folder = new File("target/phone/folder").getAbsoluteFile();
	private StandInCamera cam;
	private Filelist fl;

	@Before
	public void setUp() throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // one onItemSelected per change, as on a phone
		cam = StandInCamera.fromEnv();
		// Only plain files are deleted; anything left from an earlier test would change the row
		// counts the tests wait for.
		for (File dir : new File[] { cam.getDir(), folder }) {
			File[] old = dir.listFiles();
			if (old != null) for (File f : old) if (f.isFile()) f.delete();
		}
		cam.getDir().mkdirs();
		folder.mkdirs();
		cam.start();
		Context app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Marks storage as set up and points its directory at folder, which is why copies are
		// compared against new File(folder, name).
		app.getSharedPreferences("storage", 0).edit().putBoolean("is_init_storage", true).putString("directory", folder.getPath()).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Connectmode", "100000").putString("Playmode", "10000").commit();
		// One saved SSID entry, selected at position 0, holding the camera's name and key.
		app.getSharedPreferences("ssid", 0).edit().putInt("ssid_count", 1).putString("ssid_00_ssid_name", cam.getSsid())
				.putString("ssid_00_ssid_pwd", cam.getWifiKey()).putInt("ssid_selected", 0).commit();
		// Common.prefInfo keeps a static pref; setting it to null makes the next read load the
		// preferences just written rather than one cached by an earlier test.
		Field pref = Common.prefInfo.class.getDeclaredField("pref");
		pref.setAccessible(true);
		pref.set(null, null);
	}

	@After
	public void tearDown() {
		Host.end();
		cam.stop();
	}

	/**
	 * Sets the length, then writes the name at offset 0, so each file has its own content for the
	 * mismatch checks; with size at least the name's length the file is exactly size bytes.
	 */
	private static File write(File dir, String name, int size) throws Exception {
		File f = new File(dir, name);
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(size);
			r.write(name.getBytes());
		}
		return f;
	}

	/** Main in Wi-Fi client mode, its Blackbox tab logged in to the camera, then Filelist from file_list. */
	private ListView open(int files) {
		// Tab 2 is the Blackbox tab; its activity is read back as the current one.
		Main main = Host.startMain();
		main.getTabHost().setCurrentTab(2);
		Blackbox bb = (Blackbox) main.getCurrentActivity();
		// the live view has logged in and shows frames: its start-up requests are done
		ImageView iv = (ImageView) bb.findViewById(R.id.ImageView01);
		// A bitmap not created from preview_logo means live frames arrive; the timeout is 30000
		// ms.
		assertTrue(Host.waitFor(() -> iv.getDrawable() instanceof BitmapDrawable
				&& shadowOf(iv.getDrawable()).getCreatedFromResId() != R.drawable.preview_logo, 30000));
		bb.onClick(bb.findViewById(R.id.file_list));
		fl = (Filelist) Host.launchNext();
		ListView list = fl.getListView();
		loaded(list, 0, files);
		return list;
	}

	private View row(ListView list, int i) {
		// Builds a fresh row from the adapter rather than reading the list's children, so it works
		// without a layout pass.
		return list.getAdapter().getView(i, null, list);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Waits until the list from the given source is loaded with this many files. */
	private void loaded(ListView list, int source, int files) {
		// Sources 0, 1 and 2 are the camera, the SD card and my folder, the same numbering Player
		// gets as storage.
		String from = fl.getString(new int[] { R.string.selected_device, R.string.my_sdcard, R.string.my_folder }[source]) + " ";
		View screen = fl.getWindow().getDecorView();
		// With zero files the count is 0 before loading too, so the no_records text is also
		// required.
		assertTrue(Host.waitFor(() -> list.getCount() == files && text(screen, R.id.filelist_subject).startsWith(from)
				&& (files > 0 || text(screen, R.id.empty_filelist_textview).equals(fl.getString(R.string.no_records))), 30000));
	}

	private void source(ListView list, int position, int files) {
		((Spinner) fl.findViewById(R.id.spinner_source)).setSelection(position);
		// Changing the source spinner reloads the list; this waits for the new source's subject
		// and count.
		loaded(list, position, files);
	}

	/** Unchecks auto play, taps a row and picks an entry of the menu it opens. */
	private void menu(ListView list, int row, int item) {
		((CheckBox) fl.findViewById(R.id.filelist_play_ck)).setChecked(false);
		list.performItemClick(row(list, row), row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Lets the main thread handle what the menu click posted.
		Host.idle(10);
	}

	private Dialog transfer() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The transfer dialog is told apart from other dialogs by its progress_download view.
		assertTrue(d.isShowing() && d.findViewById(R.id.progress_download) != null);
		return d;
	}

	private static void back(Dialog d) {
		// A back key down is enough to cancel the transfer dialog.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Camera menu entry 2, then "continue" in the confirmation: fileCopy(0). */
	private void download(ListView list, int row) {
		menu(list, row, 2);
		// The positive button is the confirmation's continue.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(10);
	}

	private boolean alertSays(int resId) {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		// Only the start is matched because the message can carry more text after the string, such
		// as a path.
		return a != null && a.isShowing() && shadowOf(a).getMessage().toString().startsWith(fl.getString(resId));
	}

	@Test
	public void listsCameraFilesByDateWithTypeIconsLeavingOutTheRecording() throws Exception {
		write(cam.getDir(), REC + ".mp4", 3000);
		write(cam.getDir(), EVT + ".mp4", 2000);
		write(cam.getDir(), PMR + ".mp4", 1000);
		// recFile names the file the camera is writing now; open(3) checks that it is not listed.
		Field rec = StandInCamera.class.getDeclaredField("recFile");
		rec.setAccessible(true);
		write(cam.getDir(), (String) rec.get(cam), 1000);
		ListView list = open(3);
		String[][] rows = { { PMR, "2024-05-17 12:00" }, { EVT, "2024-05-17 13:44" }, { REC, "2024-05-17 13:45" } };
		int[] icons = { R.drawable.blackbox_list_parking, R.drawable.blackbox_list_accident, R.drawable.blackbox_list_permanent };
		for (int i = 0; i < 3; i++) {
			View v = row(list, i);
			assertEquals(rows[i][1], text(v, R.id.text));
			assertEquals(rows[i][0] + ".mp4", text(v, R.id.desc1));
			assertEquals(icons[i], shadowOf(((ImageView) v.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void filesOfTheSameSecondAreListed() throws Exception {
		// an event every 3 s, and the first seconds' recordings share seconds with events
		for (int t = 0; t <= 72; t += 3) write(cam.getDir(), String.format("evt_20240517_13%02d%02d.mp4", t / 60, t % 60), 1000);
		for (int t = 0; t < 7; t++) write(cam.getDir(), String.format("rec_20240517_1300%02d.mp4", t), 1000);
		open(32);
	}

	@Test
	public void filterAndSourceSpinnersChooseTheFiles() throws Exception {
		write(cam.getDir(), REC + ".mp4", 3000);
		write(cam.getDir(), EVT + ".mp4", 2000);
		write(cam.getDir(), PMR + ".mp4", 1000);
		ListView list = open(3);
		Spinner filter = (Spinner) fl.findViewById(R.id.spinner_list);
		String[] only = { EVT, PMR, REC };
		for (int i = 1; i <= 3; i++) {
			// Filter positions 1, 2 and 3 each leave one file: evt, pmr, rec.
			filter.setSelection(i);
			assertTrue(Host.waitFor(() -> list.getCount() == 1, 30000));
			assertEquals(only[i - 1] + ".mp4", text(row(list, 0), R.id.desc1));
		}
		filter.setSelection(0);
		// as a user does, the next choice follows once the list shows all files again
		assertTrue(Host.waitFor(() -> list.getCount() == 3, 30000));
		write(new File(FileManager.getSDCardPath()), EVT + ".mp4", 1000);
		source(list, 1, 1);
		assertEquals(EVT + ".mp4", text(row(list, 0), R.id.desc1));
		write(folder, REC + ".mp4", 1000);
		write(folder, PMR + ".mp4", 1000);
		// notes.mp4 does not follow the prefix naming, so my folder lists 2 files, not 3.
		write(folder, "notes.mp4", 1000);
		source(list, 2, 2);
	}

	@Test
	public void refreshFetchesTheListAgain() throws Exception {
		write(cam.getDir(), REC + ".mp4", 3000);
		ListView list = open(1);
		write(cam.getDir(), EVT + ".mp4", 2000);
		fl.findViewById(R.id.filelist_refresh).performClick();
		loaded(list, 0, 2);
	}

	@Test
	public void aRefreshChangesTheShownRowsOnlyOnTheMainThread() throws Exception {
		write(cam.getDir(), REC + ".mp4", 3000);
		ListView list = open(1);
		fl.findViewById(R.id.filelist_refresh).performClick();
		// Reads the refresh worker by reflection and waits up to 10 s for it to end.
		Field worker = Filelist.class.getDeclaredField("getFilelistThread");
		worker.setAccessible(true);
		((Thread) worker.get(fl)).join(10000);
		// the worker is done, its result not yet handled: the list view's count still holds
		assertEquals(list.getCount(), list.getAdapter().getCount());
		loaded(list, 0, 1);
	}

	@Test
	public void downloadFetchesTheFileAndItsDatWithProgress() throws Exception {
		// 3 << 20 is 3 MiB, large enough for progress updates to be shown.
		File mp4 = write(cam.getDir(), REC + ".mp4", 3 << 20);
		File dat = write(cam.getDir(), REC + ".dat", 5000);
		ListView list = open(1);
		download(list, 0);
		Dialog d = transfer();
		assertTrue(Host.waitFor(() -> alertSays(R.string.download_complete1), 30000));
		assertFalse(d.isShowing());
		assertTrue(text(d.getWindow().getDecorView(), R.id.progress_download_recv).contains("KB ("));
		// Files.mismatch returns -1 for identical files, so < 0 means the copy equals the source.
		assertTrue(Files.mismatch(mp4.toPath(), new File(folder, mp4.getName()).toPath()) < 0);
		assertTrue(Files.mismatch(dat.toPath(), new File(folder, dat.getName()).toPath()) < 0);
	}

	@Test
	public void backCancelsTheDownload() throws Exception {
		// 40 MiB keeps the transfer running long enough for back to arrive before it ends.
		write(cam.getDir(), REC + ".mp4", 40 << 20);
		ListView list = open(1);
		download(list, 0);
		back(transfer());
		assertTrue(Host.waitFor(() -> alertSays(R.string.download_cancel), 30000));
		// Gives the cancel time to remove the partial file before its absence is checked.
		Host.idle(500);
		assertFalse(new File(folder, REC + ".mp4").exists());
	}

	@Test
	public void anExistingFileIsRefused() throws Exception {
		write(cam.getDir(), REC + ".mp4", 3000);
		write(cam.getDir(), REC + ".dat", 3000);
		File old = write(folder, REC + ".mp4", 100);
		ListView list = open(1);
		download(list, 0);
		assertTrue(Host.waitFor(() -> alertSays(R.string.download_exist), 30000));
		// The existing 100-byte file is kept, and the refusal also skips the .dat.
		assertEquals(100, old.length());
		assertFalse(new File(folder, REC + ".dat").exists());
	}

	@Test
	public void copyGoesBetweenThePhoneFoldersWithProgress() throws Exception {
		ListView list = open(0);
		File sd = new File(FileManager.getSDCardPath());
		File mp4 = write(sd, REC + ".mp4", 3 << 20);
		File dat = write(sd, REC + ".dat", 5000);
		source(list, 1, 1);
		menu(list, 0, 2);
		Dialog d = transfer();
		assertTrue(Host.waitFor(() -> !d.isShowing(), 30000));
		// The last progress text shown before the dialog closed ends at 97%, as asserted.
		assertTrue(text(d.getWindow().getDecorView(), R.id.progress_download_recv).endsWith("KB (97%)"));
		assertTrue(Files.mismatch(mp4.toPath(), new File(folder, mp4.getName()).toPath()) < 0);
		assertTrue(Files.mismatch(dat.toPath(), new File(folder, dat.getName()).toPath()) < 0);
		// The negative button closes the completion alert so the next source change can proceed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(10);
		File evt = write(folder, EVT + ".mp4", 2000);
		write(folder, EVT + ".dat", 100);
		source(list, 2, 2);
		menu(list, 0, 2);
		// The .dat appearing is taken as the end of the copy, after which the mp4 is compared.
		assertTrue(Host.waitFor(() -> new File(sd, EVT + ".dat").exists(), 30000));
		assertTrue(Files.mismatch(evt.toPath(), new File(sd, evt.getName()).toPath()) < 0);
	}

	@Test
	public void backCancelsACopy() throws Exception {
		ListView list = open(0);
		write(new File(FileManager.getSDCardPath()), REC + ".mp4", 60 << 20);
		source(list, 1, 1);
		menu(list, 0, 2);
		back(transfer());
		assertTrue(Host.waitFor(() -> alertSays(R.string.download_cancel), 30000));
		Host.idle(500);
		assertFalse(new File(folder, REC + ".mp4").exists());
	}

	@Test
	public void deleteRemovesTheFileOnTheCameraOrThePhone() throws Exception {
		write(cam.getDir(), REC + ".mp4", 3000);
		write(cam.getDir(), REC + ".dat", 3000);
		write(cam.getDir(), EVT + ".mp4", 3000);
		ListView list = open(2);
		// Rows are EVT then REC, so row 1 with item 1 deletes REC, and its .dat goes too.
		menu(list, 1, 1);
		loaded(list, 0, 1);
		assertFalse(new File(cam.getDir(), REC + ".mp4").exists());
		assertFalse(new File(cam.getDir(), REC + ".dat").exists());
		assertTrue(new File(cam.getDir(), EVT + ".mp4").exists());
		File mp4 = write(folder, REC + ".mp4", 3000);
		File dat = write(folder, REC + ".dat", 3000);
		source(list, 2, 1);
		menu(list, 0, 1);
		loaded(list, 2, 0);
		assertFalse(mp4.exists() || dat.exists());
	}

	@Test
	public void playOpensPlayerOrHandsTheFileToAnotherApp() throws Exception {
		write(cam.getDir(), REC + ".mp4", 3000);
		write(cam.getDir(), EVT + ".mp4", 2000);
		write(folder, REC + ".mp4", 1000);
		ListView list = open(2);
		((Spinner) fl.findViewById(R.id.spinner_list)).setSelection(3);
		assertTrue(Host.waitFor(() -> list.getCount() == 1, 30000));
		list.performItemClick(row(list, 0), 0, 0);
		Intent it = shadowOf(fl).getNextStartedActivity();
		assertEquals(Player.class.getName(), it.getComponent().getClassName());
		assertEquals(1, it.getIntExtra("index", -1));
		assertEquals(0, it.getIntExtra("storage", -1));
		assertEquals(3, it.getIntExtra("mode", -1));
		assertEquals(3000, it.getIntExtra("size", -1));
		// With this Playmode value a tap hands the file to another app through ACTION_VIEW instead
		// of Player.
		PreferenceManager.getDefaultSharedPreferences(fl).edit().putString("Playmode", "10001").commit();
		list.performItemClick(row(list, 0), 0, 0);
		it = shadowOf(fl).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("video/mp4", it.getType());
		// A camera file is handed over as an HTTP URL under /mnt/mmc/ on Common.ipAddr; a folder
		// file goes as a file URI.
		assertEquals("http://" + Common.ipAddr + "/mnt/mmc/" + REC + ".mp4", it.getDataString());
		source(list, 2, 1);
		list.performItemClick(row(list, 0), 0, 0);
		it = shadowOf(fl).getNextStartedActivity();
		assertEquals("file", it.getData().getScheme());
		assertEquals(new File(folder, REC + ".mp4").getPath(), it.getData().getPath());
	}

	@Test
	public void aFileDeletedInPlayerIsGoneFromTheListAfterBack() throws Exception {
		write(cam.getDir(), REC + ".mp4", 3000);
		write(cam.getDir(), EVT + ".mp4", 2000);
		ListView list = open(2);
		// Row 0 is EVT; deleting it in Player moves on to REC, so the success_next toast shows.
		list.performItemClick(row(list, 0), 0, 0);
		Player player = (Player) Host.launchNext();
		player.findViewById(R.id.player_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> fl.getString(R.string.player_delete_success_next).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(new File(cam.getDir(), EVT + ".mp4").exists());
		// Back to Filelist, which must list only REC now.
		player.onBackPressed();
		loaded(list, 0, 1);
		assertEquals(REC + ".mp4", text(row(list, 0), R.id.desc1));
	}
}
