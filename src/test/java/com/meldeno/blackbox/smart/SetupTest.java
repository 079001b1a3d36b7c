/*
 * Robolectric tests that open Setup from Main's Blackbox tab against a StandInCamera object and
 * let Setup load the camera's settings block. They then change spinners or drag the storage range
 * bar, save through two confirmation dialogs, and compare cam.getSetup() byte by byte with
 * Manager.mSettings.data as loaded, plus the expected changes. open sets the fields cam and main
 * and must run first. stopCamera ends Host and stops the camera after each test, and cam stays
 * null when no camera was started. Native graphics mode lets the range bar be drawn into a Bitmap
 * whose pixels are read.
 */
package com.meldeno.blackbox.smart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldeno.blackbox.core.Manager;
import com.meldeno.blackbox.stubs.Host;
import com.meldeno.blackbox.stubs.StandInCamera;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupTest {
	private StandInCamera cam;
	private Main main;

	@After
	public void stopCamera() {
		Host.end();
		if (cam != null) cam.stop();
	}

	/** Camera of the model (none for 0) with an empty folder, the app in Wi-Fi client mode on its Blackbox tab, then Setup. */
	private Setup open(int model) throws Exception {
		// Model 0 starts no camera, so loading fails; failedLoadSaysSoAndCloses relies on that.
		if (model != 0) {
			// A new temporary folder each time has no Setup/setup.bin, so the camera begins with
			// its default block for the model.
			cam = new StandInCamera(18250, Files.createTempDirectory("cam").toFile(), "ITB-250_STANDIN", "1234567890",
					"standin", "standin1", model).start();
		}
		Application app = RuntimeEnvironment.getApplication();
		// Both preferences are written before startMain, so Main starts with them.
		app.getSharedPreferences("storage", 0).edit().putBoolean("is_init_storage", true).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Connectmode", "100000").commit();
		main = Host.startMain();
		main.getTabHost().setCurrentTab(2);
		return launch();
	}

	/** What Blackbox's device_mode_set item does: startActivityForResult(Setup, 2). */
	private Setup launch() {
		Activity blackbox = main.getCurrentActivity();
		blackbox.startActivityForResult(new Intent(blackbox, Setup.class), 2);
		Setup setup = (Setup) Host.launchNext();
		// With a camera, this waits up to 10000 for the firmware text to be filled, which shows
		// the block was read. With none it does not wait, so the failure dialog can be answered.
		if (cam != null) assertTrue(Host.waitFor(() -> text(setup, R.id.fwver).length() > 0, 10000));
		Host.idle(100);
		return setup;
	}

	private static String text(Activity a, int id) {
		// Trimmed so surrounding whitespace in the TextView does not break equality checks.
		return ((TextView) a.findViewById(id)).getText().toString().trim();
	}

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	private static void select(Activity a, int id, int position) {
		spinner(a, id).setSelection(position);
		Host.idle(100);
	}

	/** Waits for the AlertDialog showing the message and presses its first button. */
	private static void answer(Activity a, int msgId) {
		String msg = a.getString(msgId);
		// A dialog may appear some time after the click, so this waits for one that is showing
		// with exactly this message rather than taking the latest dialog at once.
		assertTrue(msg, Host.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing() && msg.equals(shadowOf((AlertDialog) d).getMessage().toString());
		}, 10000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
	}

	/** Save, yes, OK: Setup returns RESULT_OK and Blackbox, given it, goes to Home. */
	private void save(Setup s) {
		s.findViewById(R.id.setup_save).performClick();
		answer(s, R.string.setup_msg_2);
		answer(s, R.string.setup_msg_1);
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		((Blackbox) main.getCurrentActivity()).onActivityResult(2, shadowOf(s).getResultCode(), null);
		Host.idle(100);
		assertTrue(main.getCurrentActivity() instanceof Home);
	}

	/** x of a value on the bar (1..9; thumb radius 12 dp at each end). */
	private static float x(View bar, int value) {
		float r = 12 * bar.getResources().getDisplayMetrics().density;
		// Values 1..9 are spread evenly between the two end thumb centres. For example, a width of
		// 400 px at density 1 gives r = 12, so value 1 sits at 12, value 9 at 388, and value 5 at
		// 12 + 4/8 × 376 = 200.
		return r + (value - 1) / 8f * (bar.getWidth() - 2 * r);
	}

	private static void drag(View bar, int from, int to) {
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		// One down, one move at the midpoint and one up at the target, 50 apart in time, on the
		// bar's vertical centre.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(bar, from), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x(bar, from) + x(bar, to)) / 2, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x(bar, to), y, 0));
		Host.idle(100);
	}

	@Test
	public void model25LoadsChangesTwoSettingsAndSaves() throws Exception {
		Setup s = open(25);
		// Copied before any change, so later edits to the app's block cannot alter the expected
		// bytes.
		byte[] expected = Manager.mSettings.data.clone();
		assertEquals("ITB-250 1.4", text(s, R.id.fwver));
		assertEquals(0, spinner(s, R.id.resolution).getSelectedItemPosition()); // byte 7 = 1
		assertEquals(View.VISIBLE, s.findViewById(R.id.park_chk_lnl_layout).getVisibility()); // fw 4
		assertEquals(View.GONE, s.findViewById(R.id.speed_unit_layout).getVisibility());

		select(s, R.id.resolution, 2);
		select(s, R.id.park_chk_lvl, 2);
		save(s);

		// Resolution is stored as position + 1 for this model, so position 2 becomes 3. Position 2
		// of park_chk_lvl gives bytes 28..31 = 2, 0, 0, 0, so only byte 28 differs from the
		// default 1.
		expected[7] = 3;
		expected[28] = 2; // int32 LE at 28
		assertArrayEquals(expected, cam.getSetup());
	}

	@Test
	public void model12LoadsChangesTwoSettingsAndSaves() throws Exception {
		Setup s = open(12);
		byte[] expected = Manager.mSettings.data.clone();
		assertEquals("ITB-100 1.1", text(s, R.id.fwver));
		// The gmt spinner position is the stored byte itself, 76 by default, so selecting 10 saves
		// 10 in byte 3.
		assertEquals(76, spinner(s, R.id.gmt).getSelectedItemPosition());
		assertEquals(View.VISIBLE, s.findViewById(R.id.speed_unit_layout).getVisibility());
		assertEquals(1, spinner(s, R.id.front_led_spinner).getSelectedItemPosition()); // led_option
		assertEquals(1, spinner(s, R.id.park_chk_lvl).getSelectedItemPosition());

		select(s, R.id.gmt, 10);
		select(s, R.id.front_led_spinner, 2);
		save(s);

		expected[3] = 10;
		expected[36] = 2; // led_option int32 LE after park_chk_lvl; byte 30 stays 1 (on)
		assertArrayEquals(expected, cam.getSetup());
	}

	@Test
	public void rangeBarDrawsIsDraggedAndSplitsTheStorage() throws Exception {
		Setup s = open(25);
		// The drawn bar is the first child of the range_seek_bar container.
		View bar = ((ViewGroup) s.findViewById(R.id.range_seek_bar)).getChildAt(0);
		// event and parking on: thumbs at n/10 = 4 and (n+e)/10 = 7
		assertEquals("Normal:40% Event:30% Parking:30%", text(s, R.id.range_seek_bar_value));
		Bitmap bm = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(bm));
		// White at the upper thumb's centre (value 7) and gray 3 px right of value 5 check that
		// the bar really was drawn.
		assertEquals(Color.WHITE, bm.getPixel((int) x(bar, 7), bar.getHeight() / 2));
		assertEquals(Color.GRAY, bm.getPixel((int) x(bar, 5) + 3, bar.getHeight() / 2));

		drag(bar, 7, 9);
		// With thumbs at 4 and 9: Normal 4×10 = 40, Event (9−4)×10 = 50, Parking (10−9)×10 = 10.
		assertEquals("Normal:40% Event:50% Parking:10%", text(s, R.id.range_seek_bar_value));
		drag(bar, 4, 9); // both thumbs on one value: the last split comes back
		assertEquals("Normal:40% Event:50% Parking:10%", text(s, R.id.range_seek_bar_value));

		select(s, R.id.parking_mode_on, 0); // event only: one thumb, reset to 5
		assertEquals("Normal:50% Event:50%", text(s, R.id.range_seek_bar_value));
		drag(bar, 5, 8);
		// With one thumb at 8: Normal 80, Event 20.
		assertEquals("Normal:80% Event:20%", text(s, R.id.range_seek_bar_value));

		save(s);
		byte[] saved = cam.getSetup();
		// Byte 6 is 0 with parking off, and the rates in bytes 14..16 are 80, 20, 0.
		assertEquals(0, saved[6]);
		assertArrayEquals(new byte[] { 80, 20, 0 }, Arrays.copyOfRange(saved, 14, 17));
	}

	@Test
	public void bothRecordingModesOffDeleteOldestFirstAndKeepTheRates() throws Exception {
		Setup s = open(25);
		// Position 0 drops Event from the split, leaving Normal and Parking at 50 each.
		select(s, R.id.gsensor_trg_lvl, 0);
		assertEquals("Normal:50% Parking:50%", text(s, R.id.range_seek_bar_value));
		select(s, R.id.parking_mode_on, 0);
		assertEquals("OFF", text(s, R.id.range_seek_bar_value));
		// With both modes off, the delete method is forced to position 1 and disabled, and the
		// range bar is hidden.
		assertEquals(1, spinner(s, R.id.efile_del_method).getSelectedItemPosition());
		assertFalse(spinner(s, R.id.efile_del_method).isEnabled());
		assertEquals(View.GONE, s.findViewById(R.id.range_seek_bar_layout).getVisibility());

		save(s);
		byte[] saved = cam.getSetup();
		// Bytes 5 and 6 become 0 and byte 13 becomes 1, while the rates keep the default 40, 30,
		// 30 rather than being recomputed.
		assertArrayEquals(new byte[] { 0, 0 }, Arrays.copyOfRange(saved, 5, 7));
		assertEquals(1, saved[13]);
		assertArrayEquals(new byte[] { 40, 30, 30 }, Arrays.copyOfRange(saved, 14, 17));
	}

	@Test
	public void unchangedBlockIsNotSentAndCancelOrBackLeaveIt() throws Exception {
		Setup s = open(25);
		byte[] before = cam.getSetup();
		s.findViewById(R.id.setup_save).performClick();
		// With nothing changed, Save shows setup_msg_3 instead and Setup stays open.
		answer(s, R.string.setup_msg_3);
		assertFalse(s.isFinishing());

		select(s, R.id.gain, 0);
		// Cancel drops the changed gain: Setup finishes with RESULT_CANCELED.
		s.findViewById(R.id.setup_cancel).performClick();
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());

		// Opens Setup a second time from the same Blackbox, without restarting Main.
		Setup again = launch();
		select(again, R.id.gain, 0);
		again.onBackPressed();
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		// Neither cancel nor back wrote anything, so the camera block equals the one read before.
		assertArrayEquals(before, cam.getSetup());
	}

	@Test
	public void failedLoadSaysSoAndCloses() throws Exception {
		Setup s = open(0);
		// With no camera, Setup shows get_device_data_fail, and accepting it closes Setup.
		answer(s, R.string.get_device_data_fail);
		assertTrue(s.isFinishing());
	}
}
