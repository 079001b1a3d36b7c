/*
 * Runs the Home tab's camera management under Robolectric. Each test seeds the "ssid" preferences
 * with save, starts Main through Host, and reaches Home with startHome. It then clicks views and
 * answers dialogs, and checks what the preferences, the spinner and the started cameras hold
 * afterwards. clientMode clears the cached preference holder and the static AddDevice and
 * SetDevice references before each test, and stopCameras stops every camera registered through
 * camera, so no camera outlives its test. The wizard helpers must run in the wizard's order:
 * wizard, scan, toChangeKeyStep, then the new key. Asynchronous results are awaited through
 * Host.waitFor with a time limit rather than fixed sleeps.
 */
package com.meldeno.blackbox.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.stubs.Host;
import com.meldeno.blackbox.stubs.StandInCamera;
import com.meldeno.blackbox.stubs.StandInWifi;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The cameras on the Home tab in Wi-Fi client mode (100000): list, add, change, delete, live view. */
@RunWith(RobolectricTestRunner.class)
public class HomeDevicesTest {
	/**
	 * SSID is the name the fromEnv camera announces, as the scan rows show. KEY is the key save
	 * writes, and NEW_KEY is the key the change tests set; both are ten digits, while the
	 * five-digit "12345" is refused below.
	 */
	private static final String SSID = "ITB-250_STANDIN", KEY = "1234567890", NEW_KEY = "0987654321";
	/**
	 * Holds every camera started through camera(), so stopCameras can stop each one whether the
	 * test passed or failed.
	 */
	private final List<StandInCamera> cameras = new ArrayList<>();
	/**
	 * Set by startHome; goPreviewSwitchesToTheLiveViewTab reads its current activity and tab.
	 */
	private Main main;

	@Before
	public void clientMode() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Written with commit() before Main starts, so the app finds these values on its first
		// read.
		app.getSharedPreferences("storage", 0).edit().putBoolean("is_init_storage", true).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Connectmode", "100000").commit();
		Field pref = Common.prefInfo.class.getDeclaredField("pref"); // cached from an earlier test's application
		pref.setAccessible(true);
		// The first null is the target for a static field and the second clears it, so the next
		// prefInfo call cannot reuse the old instance.
		pref.set(null, null);
		// Cleared so no AddDevice or SetDevice from an earlier test stays referenced.
		Main.mAddDevice = null;
		Main.mSetDevice = null;
	}

	@After
	public void stopCameras() {
		Host.end();
		for (StandInCamera cam : cameras) {
			cam.stop();
		}
	}

	@Test
	public void homeListsTheSavedCameras() {
		// Saves two cameras at indexes 0 and 1; the spinner must list them in that order.
		save(SSID, KEY, "ITB-100_SECOND", KEY);
		Home home = startHome();

		Spinner spinner = home.findViewById(R.id.devicespinner);
		assertEquals(2, spinner.getCount());
		assertEquals(SSID, spinner.getItemAtPosition(0));
		assertEquals("ITB-100_SECOND", spinner.getItemAtPosition(1));
		// With a saved camera the modify button is enabled, unlike the empty case below.
		assertTrue(home.findViewById(R.id.device_modify).isEnabled());
	}

	@Test
	public void withNoCameraHomeOffersToAddOne() {
		Home home = startHome();

		Spinner spinner = home.findViewById(R.id.devicespinner);
		// With nothing saved, the spinner holds a single no_device placeholder row and modify is
		// disabled.
		assertEquals(home.getString(R.string.no_device), spinner.getItemAtPosition(0));
		assertFalse(home.findViewById(R.id.device_modify).isEnabled());
		AlertDialog offer = dialog();
		assertEquals(home.getString(R.string.no_device_msg), message(offer));
		// Confirming the offer must make AddDevice the next launched activity.
		ok(offer);
		assertTrue(Host.launchNext() instanceof AddDevice);
	}

	@Test
	public void addDeviceWizardJoinsLogsInChangesTheKeyAndHomeListsIt() {
		StandInCamera cam = camera(StandInCamera.fromEnv());
		// Besides the fromEnv camera: ITB-100_SAVED, which is also saved beforehand, and HOME_AP,
		// whose name lacks the ITB- prefix.
		camera(new StandInCamera(0, new File("target/camera2"), "ITB-100_SAVED", KEY, "standin", "standin1", 12));
		camera(new StandInCamera(0, new File("target/camera3"), "HOME_AP", KEY, "standin", "standin1", 25));
		save("ITB-100_SAVED", KEY);
		Home home = startHome();
		AddDevice add = wizard(home);

		ListView list = scan(add);
		assertEquals(2, list.getCount()); // only ITB- networks, the saved one marked
		assertEquals(SSID + "|", row(list, 0));
		assertEquals("ITB-100_SAVED|" + add.getString(R.string.registered), row(list, 1));
		// Picking the already saved camera and pressing Next is refused; after OK the test picks
		// row 0, the new camera.
		list.performItemClick(null, 1, 1);
		click(add, R.id.adddevice_btn_next);
		assertEquals(add.getString(R.string.wizard_already_deivce), message(dialog()));
		ok(dialog());
		list.performItemClick(null, 0, 0);

		// Joins and logs in with the product key, ending on step 5.
		toChangeKeyStep(add);
		((EditText) add.findViewById(R.id.ssid_new_pwd)).setText(NEW_KEY);
		click(add, R.id.adddevice_btn_next);
		// Step 6 shows once the camera has accepted NEW_KEY, which the camera itself then reports.
		assertTrue(Host.waitFor(() -> shown(add, R.id.adddevice_step6), 10000));
		assertEquals(NEW_KEY, cam.getWifiKey());
		click(add, R.id.adddevice_btn_complete);
		assertTrue(add.isFinishing());

		// Hands AddDevice's result to Home. The new camera is then listed second, after
		// ITB-100_SAVED, with NEW_KEY stored at index 1.
		home.onActivityResult(0, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		SpinnerAdapter listed = ((Spinner) home.findViewById(R.id.devicespinner)).getAdapter();
		assertEquals(2, listed.getCount());
		assertEquals(SSID, listed.getItem(1));
		assertEquals(NEW_KEY, Common.prefInfo.getPwd(1));
		// the app turned Wi-Fi off after the key change; the next Add's first scan lists the cameras
		assertEquals(2, scan(wizard(home)).getCount());
	}

	@Test
	public void aRescanThatFindsNoCameraEmptiesTheList() {
		// After the only camera stops, a rescan shows the no-device toast and empties the earlier
		// rows.
		StandInCamera cam = camera(StandInCamera.fromEnv());
		AddDevice add = wizard(startHome());
		ListView list = scan(add);
		cam.stop();
		click(add, R.id.adddevice_btn_scan);
		assertTrue(Host.waitFor(() -> add.getString(R.string.adddevice_step2_no_deivce).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(0, list.getCount());
	}

	@Test
	public void wrongKeyOnConnectReturnsToThePasswordStep() {
		camera(StandInCamera.fromEnv());
		AddDevice add = wizard(startHome());
		scan(add);
		// No row is clicked before Next; the test goes on with the list as the scan left it.
		click(add, R.id.adddevice_btn_next);
		((EditText) add.findViewById(R.id.ssid_old_pwd)).setText("1111111111");
		click(add, R.id.adddevice_btn_next);
		// the join was tried with that key, failed, and the 20 s connect timeout was cancelled
		assertTrue(Host.waitFor(() -> shown(add, R.id.adddevice_step3) && !add.mHandler.hasMessages(1002), 5000));
		// The typed key was stored in the configured network's first WEP key slot, yet nothing was
		// joined or saved.
		assertEquals("1111111111", wifi(add).getConfiguredNetworks().get(0).wepKeys[0]);
		assertFalse(StandInWifi.get().isJoined());
		assertEquals(0, Common.prefInfo.getCount());
	}

	@Test
	public void failedKeyChangeInTheWizardShowsTheErrorAndLaterDialogs() {
		StandInCamera cam = camera(StandInCamera.fromEnv());
		AddDevice add = wizard(startHome());
		scan(add);
		toChangeKeyStep(add);
		cam.stop(); // the camera no longer answers
		EditText newKey = add.findViewById(R.id.ssid_new_pwd);
		newKey.setText(NEW_KEY);
		click(add, R.id.adddevice_btn_next);

		// Waits past the progress dialog for the error dialog.
		assertTrue(Host.waitFor(() -> dialog() != null && !(dialog() instanceof ProgressDialog), 10000));
		assertEquals(add.getString(R.string.cgi_errorcode_unknown), message(dialog()));
		ok(dialog());
		// After OK the wizard stays on step 5, and a five-character key is refused locally with
		// the length message.
		assertTrue(shown(add, R.id.adddevice_step5));
		newKey.setText("12345");
		click(add, R.id.adddevice_btn_next);
		assertEquals(add.getString(R.string.edittext_ssid_pwd_limit), message(dialog()));
	}

	@Test
	public void changeDeviceJoinsTheCameraChangesItsKeyAndSavesItAndADeleteKeepsIt() {
		StandInCamera cam = camera(StandInCamera.fromEnv());
		// SSID is at index 0, which the spinner shows first, so device_modify opens SetDevice for
		// that camera.
		save(SSID, KEY, "ITB-100_SECOND", KEY);
		Home home = startHome();
		click(home, R.id.device_modify);
		SetDevice set = (SetDevice) Host.launchNext();
		EditText key = set.findViewById(R.id.setdevice_ssid_new_pwd);
		// A five-character key is refused before anything is sent.
		key.setText("12345");
		click(set, R.id.change_ok);
		assertEquals(set.getString(R.string.edittext_ssid_pwd_limit), message(dialog()));
		ok(dialog());

		key.setText(NEW_KEY);
		click(set, R.id.change_ok);
		// Success means that both the camera's key and the saved key at index 0 are now NEW_KEY.
		assertTrue(Host.waitFor(() -> dialog() != null && set.getString(R.string.setdevice_success).equals(message(dialog())), 10000));
		assertEquals(NEW_KEY, cam.getWifiKey());
		assertEquals(NEW_KEY, Common.prefInfo.getPwd(0));
		ok(dialog());
		assertTrue(set.isFinishing());

		// Hands SetDevice's result to Home, then selects and deletes the second camera; the first
		// entry must keep NEW_KEY.
		home.onActivityResult(1, shadowOf(set).getResultCode(), null);
		((Spinner) home.findViewById(R.id.devicespinner)).setSelection(1);
		// Idles so the new selection is processed before the delete click.
		Host.idle(100);
		click(home, R.id.device_delete);
		ok(dialog());
		assertEquals(1, Common.prefInfo.getCount());
		assertEquals(SSID, Common.prefInfo.getName(0));
		assertEquals(NEW_KEY, Common.prefInfo.getPwd(0));
	}

	@Test
	public void changingOnlyTheLoginKeepsTheSavedKey() {
		// Uses the fromEnv port but key 5555555555, so the camera and the saved entry agree before
		// the change.
		StandInCamera cam = camera(new StandInCamera(StandInCamera.fromEnv().getPort(), new File("target/camera"), SSID, "5555555555", "standin", "standin1", 25));
		save(SSID, "5555555555");
		// The password holds a space and an ampersand, which the camera must receive unchanged.
		SetDevice set = changeLogin("owner", "secret 9&9");

		assertTrue(Host.waitFor(() -> dialog() != null && set.getString(R.string.setdevice_success).equals(message(dialog())), 10000));
		Host.idle(500);
		assertEquals("owner", cam.getLoginId());
		assertEquals("secret 9&9", cam.getLoginPwd());
		// Only the login changed, so the Wi-Fi key on the camera and in the preferences stays
		// 5555555555.
		assertEquals("5555555555", cam.getWifiKey());
		assertEquals("5555555555", Common.prefInfo.getPwd(0));
	}

	@Test
	public void anEmptyReplyToALoginChangeIsAFailure() throws Exception {
		camera(new StandInCamera(0, new File("target/camera"), SSID, "5555555555", "standin", "standin1", 25)); // the network joined
		// A bare HTTP server takes the fromEnv port, so the app's requests get status 200 with no
		// body.
		HttpServer cgi = HttpServer.create(new InetSocketAddress("127.0.0.1", StandInCamera.fromEnv().getPort()), 0);
		cgi.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); }); // 200, no body
		cgi.start();
		try {
			save(SSID, "5555555555");
			SetDevice set = changeLogin("owner", "secret99");
			assertTrue(Host.waitFor(() -> dialog() != null && !(dialog() instanceof ProgressDialog), 10000));
			// An empty reply counts as the unknown CGI error, not as success.
			assertEquals(set.getString(R.string.cgi_errorcode_unknown), message(dialog()));
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			cgi.stop(0);
		}
	}

	@Test
	public void deleteRemovesTheSelectedCameraAfterConfirmation() {
		save(SSID, KEY, "ITB-100_SECOND", "2222222222");
		SharedPreferences ssid = RuntimeEnvironment.getApplication().getSharedPreferences("ssid", 0);
		// Only index 01 has login entries. Deleting index 0 must move them to 00 and drop the 01
		// keys.
		ssid.edit().putString("ssid_01_login_id", "owner").putString("ssid_01_login_pwd", "secret99").commit();
		Home home = startHome();
		// The selection is not changed, so the delete applies to index 0, SSID.
		click(home, R.id.device_delete);
		AlertDialog confirm = dialog();
		assertEquals(home.getString(R.string.device_delete_msg), message(confirm));
		ok(confirm);
		Host.idle(100);

		assertEquals(1, Common.prefInfo.getCount());
		assertEquals("ITB-100_SECOND", Common.prefInfo.getName(0));
		assertEquals("2222222222", Common.prefInfo.getPwd(0));
		assertEquals("owner", ssid.getString("ssid_00_login_id", null));
		assertEquals("secret99", ssid.getString("ssid_00_login_pwd", null));
		assertFalse(ssid.contains("ssid_01_login_id") || ssid.contains("ssid_01_login_pwd"));
		Spinner spinner = home.findViewById(R.id.devicespinner);
		assertEquals(1, spinner.getCount());
		assertEquals("ITB-100_SECOND", spinner.getItemAtPosition(0));
	}

	@Test
	public void goPreviewSwitchesToTheLiveViewTab() {
		camera(StandInCamera.fromEnv());
		save(SSID, KEY);
		Home home = startHome();
		click(home, R.id.go_preview);
		// Blackbox must become current, and it must be tab index 2.
		assertTrue(Host.waitFor(() -> main.getCurrentActivity() instanceof Blackbox, 5000));
		assertEquals(2, main.getTabHost().getCurrentTab());
	}

	// ---- helpers ----

	private StandInCamera camera(StandInCamera cam) {
		// The camera is recorded as soon as it starts, so stopCameras reaches it even if the test
		// fails right after.
		cameras.add(cam.start());
		return cam;
	}

	/** Saves cameras (name, key, name, key …) in the "ssid" preferences, as the app does. */
	private static void save(String... nameKey) {
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("ssid", 0).edit();
		// Reads two values per camera, and length / 2 rounds down, so a trailing odd name is
		// ignored. For example, save("A","k1","B","k2") writes the ssid_00 and ssid_01 entries and
		// an ssid_count of 2.
		for (int i = 0; i < nameKey.length / 2; i++) {
			e.putString(String.format("ssid_%02d_ssid_name", i), nameKey[2 * i]);
			e.putString(String.format("ssid_%02d_ssid_pwd", i), nameKey[2 * i + 1]);
		}
		e.putInt("ssid_count", nameKey.length / 2).commit();
	}

	private Home startHome() {
		main = Host.startMain();
		// Returns only once Home is Main's current activity, failing after 10 s.
		assertTrue(Host.waitFor(() -> main.getCurrentActivity() instanceof Home, 10000));
		return (Home) main.getCurrentActivity();
	}

	/** Home → SetDevice: change only the camera's login. */
	private SetDevice changeLogin(String id, String pwd) {
		Home home = startHome();
		click(home, R.id.device_modify);
		SetDevice set = (SetDevice) Host.launchNext();
		// These two clicks leave only the login change chosen, as the unchanged key in
		// changingOnlyTheLoginKeepsTheSavedKey shows.
		click(set, R.id.setdevice_ssid_ck);
		click(set, R.id.setdevice_login_ck);
		((EditText) set.findViewById(R.id.setdevice_new_login_id)).setText(id);
		((EditText) set.findViewById(R.id.setdevice_new_login_pwd)).setText(pwd);
		click(set, R.id.change_ok);
		return set;
	}

	private static void click(Activity activity, int id) {
		// performClick returns false when no click listener ran, so a dead button fails here. The
		// short idle lets posted work run.
		assertTrue(activity.findViewById(id).performClick());
		Host.idle(10);
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static AddDevice wizard(Home home) {
		click(home, R.id.device_add);
		return (AddDevice) Host.launchNext();
	}

	/** Step 1 → step 2: the scan lists the networks. */
	private static ListView scan(AddDevice add) {
		click(add, R.id.adddevice_btn_next);
		ListView list = add.findViewById(R.id.adddevice_listview);
		// Done once an adapter exists with at least one row; a scan that finds nothing times out
		// here.
		assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getCount() > 0, 5000));
		return list;
	}

	/** Step 2 → 3 (product key) → 4 (join, log in) → 5. */
	private static void toChangeKeyStep(AddDevice add) {
		// Next from step 2, tick adddevice_ssid_pwd_ck_, and Next again to join and log in. The
		// helper is done when step 5 shows with no dialog open.
		click(add, R.id.adddevice_btn_next);
		click(add, R.id.adddevice_ssid_pwd_ck_);
		click(add, R.id.adddevice_btn_next);
		assertTrue(Host.waitFor(() -> shown(add, R.id.adddevice_step5) && dialog() == null, 10000));
	}

	private static String row(ListView list, int position) {
		// Builds the row from the adapter rather than reading a child view. It returns
		// "name|registered text", whose second part is empty for an unsaved camera.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.adddevice_ssid)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.adddevice_registered)).getText();
	}

	private static WifiManager wifi(Activity activity) {
		return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	private static void ok(AlertDialog d) {
		assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		Host.idle(10);
	}

	/** The dialog showing now, if any. */
	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed latest dialog gives null, so callers can wait for one to appear.
		return d != null && d.isShowing() ? d : null;
	}

	private static String message(AlertDialog d) {
		assertNotNull(d);
		CharSequence m = shadowOf(d).getMessage();
		return m == null ? null : m.toString();
	}
}
