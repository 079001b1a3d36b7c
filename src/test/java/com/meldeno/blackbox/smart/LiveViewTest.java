/*
 * Drives the live-view tab end to end under Robolectric against StandInCamera instances listening
 * on local ports, checking frames, status text, capture, full screen, preview failure and
 * recovery, the options menu and the exit path. Each test calls open, which seeds the storage and
 * connection preferences, saves the cameras, starts Main through Host and clicks Home's go_preview
 * until a first frame shows; the field main keeps that instance for later checks. Common.ipAddr is
 * a static the app reads to reach the camera, so a test that switches cameras rewrites it before
 * acting. tearDown ends the host and calls stop on every camera registered in cams.
 */
package com.meldeno.blackbox.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.stubs.Host;
import com.meldeno.blackbox.stubs.StandInCamera;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Live view of a camera in Wi-Fi client mode (100000): the Blackbox tab, its menu, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
	/**
	 * Gives each camera its own directory, removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Filled by camera(), so tearDown can stop each camera even when a test fails halfway.
	 */
	private final List<StandInCamera> cams = new ArrayList<>();
	/**
	 * Set by open; the tests inspect its tab host, its handler and its current activity.
	 */
	private Main main;

	@After
	public void tearDown() {
		// The host is ended before the cameras stop; this loop also stops cameras a test has
		// already stopped itself.
		Host.end();
		for (StandInCamera c : cams) {
			c.stop();
		}
	}

	@Test
	public void liveViewShowsRefreshedFramesStatusAndSettingsAndSetsTheClock() throws Exception {
		StandInCamera cam = camera("ITB-250_STANDIN");
		Blackbox bb = open(cam);
		ImageView iv = (ImageView) bb.findViewById(R.id.ImageView01);
		// The bitmap shown when open returned; 320 pixels wide, as every frame from this camera is
		// expected to be.
		Bitmap first = frame(iv);
		assertEquals(320, first.getWidth());
		// Compares Bitmap identity, so this passes only once the preview has swapped in a
		// different frame object within 5 s.
		assertTrue("next frame", Host.waitFor(() -> frame(iv) != first, 5000));
		// (?s) lets the trailing .* span the remaining lines; the first line must be the
		// parking-flag label, then a recording name of rec_, eight digits, an underscore, six
		// digits and .mp4.
		assertTrue(text(bb, R.id.current_status), text(bb, R.id.current_status).matches(
				"(?s)" + bb.getString(R.string.current_status_parking_flag) + " : /rec_\\d{8}_\\d{6}\\.mp4\n"
						+ bb.getString(R.string.all_long) + ":0, .*"));
		assertEquals("HD  30fps, " + bb.getString(R.string.parking_mode_on) + " ON, " + bb.getString(R.string.SETUP_FILE_DELETE_1),
				text(bb, R.id.mode_text));
		assertEquals(25, com.meldeno.blackbox.core.Manager.BlackBox_Model); // from the network name
		// The clock is checked right after opening, with no menu action, so opening the live view
		// alone must set it.
		assertClockSet(cam);
	}

	@Test
	public void choosingAnotherSavedCameraJoinsItsNetworkAndShowsIt() throws Exception {
		StandInCamera front = camera("ITB-250_FRONT"), rear = camera("ITB-250_REAR");
		// open selects the first saved camera, so the front camera is live before the spinner
		// changes.
		Blackbox bb = open(front, rear);
		Common.ipAddr = "127.0.0.1:" + rear.getPort(); // the camera's address on the rear camera's network
		((Spinner) bb.findViewById(R.id.device_spinner)).setSelection(1);
		// A login key appearing on the rear camera is the sign that the app logged in there; up to
		// 20 s is allowed.
		assertTrue(Host.waitFor(() -> !rear.getKeys().isEmpty(), 20000));
		// WifiManager reports the SSID wrapped in double quotes.
		assertEquals("\"ITB-250_REAR\"", wifi().getConnectionInfo().getSSID());
		ImageView iv = (ImageView) bb.findViewById(R.id.ImageView01);
		assertTrue(Host.waitFor(() -> frame(iv) != null, 5000));
	}

	@Test
	public void captureWritesTheNextFrameAsJpeg() throws Exception {
		Blackbox bb = open(camera("ITB-250_STANDIN"));
		bb.findViewById(R.id.preview_capture).performClick();
		assertTrue(Host.waitFor(() -> bb.getString(R.string.capture_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
		// CAPTURE sits under the app folder that open prepares; exactly one file must be there
		// after a single click.
		File[] files = new File(folder(), "CAPTURE").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
		// Decoding with ImageIO and finding the frame width 320 shows a whole frame was written,
		// not a placeholder.
		assertEquals(320, ImageIO.read(files[0]).getWidth());
	}

	@Test
	public void fullScreenMirroringAndBack() throws Exception {
		Blackbox bb = open(camera("ITB-250_STANDIN"));
		bb.findViewById(R.id.full_screen).performClick();
		// Full screen hides the tab bar; the back button below must bring it back.
		assertEquals(View.GONE, main.getTabHost().getTabWidget().getVisibility());
		ImageView full = (ImageView) bb.findViewById(R.id.preview_fullscreen);
		assertTrue(Host.waitFor(() -> frame(full) != null, 5000));
		// On a 320-pixel frame, x 300 is near the right edge, where the recording dot is drawn.
		assertTrue("recording dot top right", red(frame(full).getPixel(300, 20)));
		bb.findViewById(R.id.preview_fullscreen_mirroring).performClick();
		assertTrue(Host.waitFor(() -> bb.getString(R.string.preview_mirroring_complete).equals(ShadowToast.getTextOfLatestToast()), 5000));
		Bitmap mirrored = frame(full);
		// A horizontal flip maps x to 319 - x, so the dot at x 300 must now be at x 19 and gone
		// from x 300.
		assertTrue("recording dot top left", red(mirrored.getPixel(19, 20)) && !red(mirrored.getPixel(300, 20)));

		bb.findViewById(R.id.preview_fullscreen_back).performClick();
		assertEquals(View.VISIBLE, main.getTabHost().getTabWidget().getVisibility());
		// The small view ImageView01 must receive frames again after leaving full screen; 8 s are
		// allowed for the restart.
		assertTrue(Host.waitFor(() -> frame((ImageView) bb.findViewById(R.id.ImageView01)) != null, 8000));
	}

	@Test
	public void fiveFailedFramesEndThePreviewAndTheMenuRefuses() throws Exception {
		StandInCamera cam = camera("ITB-250_STANDIN");
		Blackbox bb = open(cam);
		// With the camera gone every frame request fails; the dialog must come within 10 s.
		cam.stop();
		assertTrue(Host.waitFor(() -> isShowing(bb.getString(R.string.preview_fail)), 10000));
		ImageView iv = (ImageView) bb.findViewById(R.id.ImageView01);
		// The failed preview puts the logo back, and frame() treats that logo as no frame.
		assertEquals(R.drawable.preview_logo, shadowOf(iv.getDrawable()).getCreatedFromResId());
		assertFalse(bb.findViewById(R.id.preview_capture).isEnabled());
		// When every menu item is hidden, the panel does not open at all.
		bb.findViewById(R.id.btn_setups).performClick();
		assertFalse("no item to choose: no menu", (Boolean) ReflectionHelpers.getField(panel(bb), "isOpen"));
		// device_format is among the hidden items, read from the menu the window already holds.
		assertFalse(((Menu) ReflectionHelpers.getField(panel(bb), "menu")).findItem(R.id.device_format).isVisible());
	}

	@Test
	public void reconnectButtonRestartsAFailedPreview() throws Exception {
		StandInCamera cam = camera("ITB-250_STANDIN");
		Blackbox bb = open(cam);
		cam.stop();
		assertTrue(Host.waitFor(() -> isShowing(bb.getString(R.string.preview_fail)), 10000));
		// The negative button closes the failure dialog without leaving the tab, so the reconnect
		// button is still there.
		answer(bb.getString(R.string.preview_fail), AlertDialog.BUTTON_NEGATIVE);
		cam.start();
		bb.findViewById(R.id.device_reconnect_button).performClick();
		// A new frame and a fresh login key on the restarted camera show that the preview
		// restarted.
		assertTrue(Host.waitFor(() -> frame((ImageView) bb.findViewById(R.id.ImageView01)) != null, 8000));
		assertFalse(cam.getKeys().isEmpty());
	}

	@Test
	public void optionsMenuOpensCameraSetup() throws Exception {
		Blackbox bb = open(camera("ITB-250_STANDIN"));
		Menu menu = openMenu(bb);
		// While the preview runs, device_reconnect stays hidden and the mode and connection items
		// show.
		assertTrue(menu.findItem(R.id.device_mode_set).isVisible());
		assertTrue(menu.findItem(R.id.connect_mode).isVisible());
		assertFalse(menu.findItem(R.id.device_reconnect).isVisible());
		menu.performIdentifierAction(R.id.device_mode_set, 0);
		// Robolectric queues started activities on the application's shadow; the next one must be
		// Setup.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Setup.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void optionsMenuSetsTheCameraClock() throws Exception {
		StandInCamera cam = camera("ITB-250_STANDIN");
		Blackbox bb = open(cam);
		String key = cam.getKeys().iterator().next(); // the camera's clock drifts
		// Moves the camera's clock far from now through its own time.cgi, using the key the app
		// logged in with, so assertClockSet below passes only if the menu action sets it again.
		new URL("http://127.0.0.1:" + cam.getPort() + "/opt/250-util/cgi/time.cgi?key=" + key + "&time=20000101_000000").openStream().close();
		// The hardware menu key must open the same panel as btn_setups.
		key(bb, KeyEvent.KEYCODE_MENU);
		assertTrue((Boolean) ReflectionHelpers.getField(panel(bb), "isOpen"));
		((Menu) ReflectionHelpers.getField(panel(bb), "menu")).performIdentifierAction(R.id.time_set, 0);
		answer(bb.getString(R.string.device_timeset), AlertDialog.BUTTON_POSITIVE);
		assertClockSet(cam);
		// Confirming the success dialog sends the app back to the Home tab.
		answer(bb.getString(R.string.device_timeset_ok), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.getCurrentActivity() instanceof Home);
	}

	@Test
	public void optionsMenuFormatsTheCard() throws Exception {
		StandInCamera cam = camera("ITB-250_STANDIN");
		// A 100-byte recording placed in the camera folder before opening; formatting must remove
		// it.
		File recorded = new File(cam.getDir(), "evt_20240517_135000.mp4");
		Files.write(recorded.toPath(), new byte[100]);
		Blackbox bb = open(cam);
		openMenu(bb).performIdentifierAction(R.id.device_format, 0);
		answer(bb.getString(R.string.do_format_device), AlertDialog.BUTTON_POSITIVE);
		assertFalse(recorded.exists());
		answer(bb.getString(R.string.device_format_complete), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.getCurrentActivity() instanceof Home);
	}

	@Test
	public void backOnTheHotspotModeSuccessSavesHotspotMode() throws Exception {
		StandInCamera cam = camera("ITB-250_STANDIN");
		Blackbox bb = open(cam);
		openMenu(bb).performIdentifierAction(R.id.connect_mode, 0);
		// Accepting the warning starts the switch; the success dialog may take up to 10 s.
		answer(bb.getString(R.string.apmode_alarm), AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> isShowing(bb.getString(R.string.connectmode_hotspot_change_success)), 10000));
		assertEquals("hotspot", cam.getMode());
		// Back on the success dialog must queue message 1029, and removing it keeps the test
		// process alive.
		ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue("the app's restart is next", main.mHandler.hasMessages(1029));
		main.mHandler.removeMessages(1029); // it ends the process (System.exit)
		// The chosen connection mode is kept in preferences as 100001.
		assertEquals("100001", PreferenceManager.getDefaultSharedPreferences(bb).getString("Connectmode", null));
	}

	@Test
	public void fileListOpensFilelist() throws Exception {
		Blackbox bb = open(camera("ITB-250_STANDIN"));
		bb.findViewById(R.id.file_list).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Filelist.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void backAsksToExitThenLogsOutAndPutsTheWifiBack() throws Exception {
		StandInCamera cam = camera("ITB-250_STANDIN");
		// Wi-Fi starts off, opening turns it on, and the exit path must turn it off again.
		wifi().setWifiEnabled(false); // the phone's Wi-Fi is off before the app
		Blackbox bb = open(cam);
		assertTrue(wifi().isWifiEnabled());
		key(bb, KeyEvent.KEYCODE_BACK);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(bb.getString(R.string.exit_msg), shadowOf(exit).getMessage().toString());
		// The end-of-app message must not be queued before the user answers.
		assertFalse(main.mHandler.hasMessages(105));
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Message 105 ends the process (System.exit): run the main looper only task by task until
		// the answer has started the logout, then let nothing run on it any more.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs at most 100 tasks and stops as soon as the latest dialog is a ProgressDialog, the
		// sign that the logout has begun.
		for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
			looper.runOneTask();
		}
		// Only sleeps here, 20 ms at a time for up to 10 s, so message 105 must be posted by work
		// that does not need the main looper to run.
		long end = System.currentTimeMillis() + 10000;
		while (!main.mHandler.hasMessages(105) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue("the app's end is next", main.mHandler.hasMessages(105));
		// Removed so System.exit never runs in the test process.
		main.mHandler.removeMessages(105);
		// An empty key set means the app sent its logout to the camera.
		assertTrue("logged out", cam.getKeys().isEmpty());
		assertFalse("Wi-Fi off again", wifi().isWifiEnabled());
		// No saved network for the camera's SSID may remain after exit.
		for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
			assertNotEquals("\"ITB-250_STANDIN\"", c.SSID);
		}
	}

	private StandInCamera camera(String ssid) throws Exception {
		// Port 0 is passed and the real port is read back with getPort; the camera is registered
		// in cams before being returned.
		StandInCamera c = new StandInCamera(0, tmp.newFolder(), ssid, "1234567890", "standin", "standin1", 25).start();
		cams.add(c);
		return c;
	}

	/** The app's folder, as a first start chooses it (DCIM/IPASS_BLACKBOX/). */
	private static File folder() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IPASS_BLACKBOX");
	}

	/**
	 * Saves the cameras as AddDevice does (the first one selected), starts the app in Wi-Fi client
	 * mode and opens the live view with Home's go_preview; returns once a frame shows.
	 */
	private Blackbox open(StandInCamera... saved) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		folder().mkdirs();
		// is_init_storage true skips the first-start folder choice; the directory ends in a slash.
		app.getSharedPreferences("storage", 0).edit().putBoolean("is_init_storage", true)
				.putString("directory", folder().getPath() + "/").commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Connectmode", "100000").commit();
		ReflectionHelpers.setStaticField(Common.prefInfo.class, "pref", null); // cached by an earlier test
		Common.prefInfo.prepare(app);
		for (StandInCamera c : saved) {
			// Saved in argument order, so putSelected(0) selects saved[0], whose port goes into
			// Common.ipAddr below.
			Common.prefInfo.put(-1, c.getSsid(), c.getWifiKey());
		}
		Common.prefInfo.putSelected(0);
		main = Host.startMain();
		// Set after Main starts and before go_preview, so the first connection reaches saved[0].
		Common.ipAddr = "127.0.0.1:" + saved[0].getPort();
		main.getCurrentActivity().findViewById(R.id.go_preview).performClick();
		// Both conditions must hold: the current tab is Blackbox and its ImageView01 shows a real
		// frame, within 15 s.
		assertTrue(Host.waitFor(() -> main.getCurrentActivity() instanceof Blackbox
				&& frame((ImageView) main.getCurrentActivity().findViewById(R.id.ImageView01)) != null, 15000));
		return (Blackbox) main.getCurrentActivity();
	}

	/** Opens the options menu with btn_setups and returns the menu it shows. */
	private static Menu openMenu(Blackbox bb) {
		bb.findViewById(R.id.btn_setups).performClick();
		// Fails here if the click did not open the panel, so callers receive a menu that is
		// showing.
		assertTrue((Boolean) ReflectionHelpers.getField(panel(bb), "isOpen"));
		return ReflectionHelpers.getField(panel(bb), "menu");
	}

	/** The window's options panel (its menu and whether it is open). */
	private static Object panel(Blackbox bb) {
		// getPanelState belongs to the phone window and is reached by reflection; false asks for
		// the existing state without creating one.
		return ReflectionHelpers.callInstanceMethod(bb.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
	}

	/** Whether this run's app (the current tab, or Main for the app's alerts) shows a dialog with this message. */
	private boolean isShowing(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's context wraps the activity that made it; its base context names the owner.
		Context owner = d == null ? null : ((ContextWrapper) d.getContext()).getBaseContext();
		// Only dialogs owned by the current tab or by Main count, so a stale dialog of another
		// activity never matches; String.valueOf turns a null message into text that fails the
		// equals.
		return owner != null && (owner == main.getCurrentActivity() || owner == main) && d.isShowing()
				&& message.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	/** Checks the dialog showing and presses one of its buttons. */
	private void answer(String message, int button) {
		// Asserts first so a failure reports the expected message.
		assertTrue(message, isShowing(message));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Gives the work started by the click 200 ms to run before the next check.
		Host.idle(200);
	}

	/** The camera's clock was set to the phone's time in Seoul (the app's rule). */
	private static void assertClockSet(StandInCamera cam) {
		LocalDateTime clock = LocalDateTime.parse(cam.getClock(), DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
		// The absolute gap to the current time in Asia/Seoul must be under 120 s; a clock 90 s off
		// passes, one 3 minutes off fails.
		long off = Duration.between(clock, LocalDateTime.now(ZoneId.of("Asia/Seoul"))).abs().getSeconds();
		assertTrue(cam.getClock(), off < 120);
	}

	/** Presses and releases a key, as the phone delivers it to the tab's window. */
	private static void key(Blackbox bb, int code) {
		// DOWN then UP through the decor view, so the window's normal key dispatch sees both
		// halves of the press.
		bb.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		bb.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static boolean red(int pixel) {
		// Blue is not checked; strong red with little green counts as the red dot.
		return Color.red(pixel) > 200 && Color.green(pixel) < 80;
	}

	private static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	private static String text(Blackbox bb, int id) {
		return ((TextView) bb.findViewById(id)).getText().toString();
	}

	private static Bitmap frame(ImageView iv) {
		// Returns null for a missing view, a non-bitmap drawable, a null bitmap or the
		// preview_logo placeholder, so non-null means a camera frame.
		Drawable d = iv == null ? null : iv.getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null // a frame the thread has just dropped
				&& shadowOf(d).getCreatedFromResId() != R.drawable.preview_logo ? ((BitmapDrawable) d).getBitmap() : null;
	}
}
