/*
 * Checks Home, SetHotspot and Blackbox when the cameras are the phone's hotspot clients. start
 * seeds the phone's hotspot with the app's defaults and starts Main. scan puts a sorted address
 * list into Home through reflection, and select then ticks those rows in the client list dialog
 * and confirms it, which sets Common.ipAddr1 and the following addresses. The tests check renaming
 * and choosing clients, SetHotspot's input checks, sending a new hotspot to each chosen camera
 * with a retry, and the two- and four-camera live views. Dialog buttons are pressed through click,
 * which idles 100 ms after each press, and tearDown stops every camera made by cam.
 */
package com.meldeno.blackbox.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.core.Manager;
import com.meldeno.blackbox.stubs.Host;
import com.meldeno.blackbox.stubs.StandInCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Hotspot modes: the cameras are clients of the phone's hotspot. The phone's hotspot cannot be on
 * here (no setWifiApEnabled on SDK 35) and its clients come from /proc/net/arp, which is this
 * machine's, so the tests hand Home the addresses a client scan would give and never let the app
 * read that table.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest {
	/**
	 * Every camera made by cam, stopped in tearDown.
	 */
	private final List<StandInCamera> cams = new ArrayList<>();
	/**
	 * Set by start; read for the connect mode, the current activity and the tab widget.
	 */
	private Main main;

	@After
	public void tearDown() {
		Host.end();
		for (StandInCamera c : cams) {
			c.stop();
		}
	}

	private StandInCamera cam(String name) {
		// Each camera gets its own directory under target/hotspot and a name made of ITB-250_ plus
		// the given letter.
		StandInCamera c = new StandInCamera(0, new File("target/hotspot/" + name), "ITB-250_" + name, "1234567890", "standin", "standin1", 25).start();
		cams.add(c);
		return c;
	}

	private static String addr(StandInCamera c) {
		// The address form the client list uses; the tests compare these strings to Common.ipAddr1
		// and Common.ipAddr2.
		return "127.0.0.1:" + c.getPort();
	}

	/** Starts the app in hotspot mode; the phone's hotspot has the default name and key a first start writes. */
	private Home start() {
		// Default name and key, so the default-hotspot caution and the unchanged-input refusal
		// both apply.
		WifiConfiguration ap = new WifiConfiguration();
		ap.SSID = Common.defaultHotspotSsid;
		ap.preSharedKey = Common.defaultHotspotPwd;
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiApConfiguration(ap);
		// Reset so a count left by an earlier test does not carry over.
		Home.selected_client_item = 0;
		main = Host.startMain();
		return (Home) main.getCurrentActivity();
	}

	/** Gives Home the client list a scan of the hotspot's clients finds (Home.prepareAPVersion2). */
	private static void scan(Home home, StandInCamera... found) throws Exception {
		ArrayList<String> list = new ArrayList<>();
		for (StandInCamera c : found) {
			list.add(addr(c));
		}
		// Sorted as text, so row 0 holds the smaller string, which the tests find again with
		// Collections.min.
		Collections.sort(list);
		// The same list object goes into the private field and into the private adapter call, both
		// reached by reflection.
		Field f = Home.class.getDeclaredField("deviceListAP");
		f.setAccessible(true);
		f.set(home, list);
		Method m = Home.class.getDeclaredMethod("setClientListAdapter", ArrayList.class, boolean.class);
		m.setAccessible(true);
		m.invoke(home, list, true);
	}

	/** Row i of the client list dialog (selectclient). */
	private static View row(int i) {
		// Reads the latest dialog, so it works only while the client list dialog is the newest
		// one. Each call builds a fresh row view.
		ListView lv = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.client_list_view);
		ListAdapter a = lv.getAdapter();
		return a.getView(i, null, lv);
	}

	/** Scans, checks every camera in the client list dialog and confirms it. */
	private static void select(Home home, StandInCamera... found) throws Exception {
		scan(home, found);
		home.findViewById(R.id.selectclient).performClick();
		// The list holds exactly the given addresses, so ticking rows 0 to found.length - 1
		// selects every one.
		for (int i = 0; i < found.length; i++) {
			((CheckBox) row(i).findViewById(R.id.client_check)).setChecked(true);
		}
		click(DialogInterface.BUTTON_POSITIVE);
	}

	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A progress dialog also counts as none, so a wait for dialog() != null ends only at a
		// result dialog.
		return d instanceof ProgressDialog || d == null || !d.isShowing() ? null : d;
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	private static void click(int button) {
		// A null from dialog() makes this throw, failing the test when no result dialog is
		// showing.
		dialog().getButton(button).performClick();
		Host.idle(100);
	}

	private static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	private static boolean live(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null // a frame the thread has just dropped
				&& shadowOf(v.getDrawable()).getCreatedFromResId() != R.drawable.preview_logo;
	}

	@Test
	public void clientListRenamesAndSelectsCamerasAndPreviewAsksToChangeTheDefaultHotspot() throws Exception {
		StandInCamera a = cam("a"), b = cam("b");
		Home home = start();
		// Home reports the hotspot as on.
		assertEquals(string(R.string.hotspoton), ((TextView) home.findViewById(R.id.hotspoton)).getText().toString());
		scan(home, a, b);
		home.findViewById(R.id.selectclient).performClick();
		// The smaller address string is row 0 and the larger is row 1.
		String ip0 = Collections.min(List.of(addr(a), addr(b))), ip1 = Collections.max(List.of(addr(a), addr(b)));
		assertEquals(ip0, ((TextView) row(0).findViewById(R.id.client_ip)).getText().toString());

		// Renaming row 0 opens an edit field filled with its address; the new name is stored for
		// that address and shown in the row.
		row(0).findViewById(R.id.modify_id_btn).performClick();
		EditText edit = (EditText) dialog().findViewById(R.id.modify_id);
		assertEquals(ip0, edit.getText().toString());
		edit.setText("front");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("front", Common.prefInfo.getClientId(ip0));
		assertEquals("front", ((TextView) row(0).findViewById(R.id.client_id)).getText().toString());

		((CheckBox) row(0).findViewById(R.id.client_check)).setChecked(true);
		((CheckBox) row(1).findViewById(R.id.client_check)).setChecked(true);
		// Ticking rows updates the static count before any button is pressed.
		assertEquals(2, Home.selected_client_item);
		// Confirming assigns the addresses in row order to ipAddr1 and ipAddr2, and two cameras
		// give connect mode 100002.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ip0, Common.ipAddr1);
		assertEquals(ip1, Common.ipAddr2);
		assertEquals(100002, main.getConnectMode());

		home.findViewById(R.id.go_preview).performClick();
		assertEquals(string(R.string.alert_dialog_default_hotspot_msg_caution), message(dialog()));
		click(DialogInterface.BUTTON_NEGATIVE); // later: on to the two-camera live view
		Blackbox bb = (Blackbox) main.getCurrentActivity();
		// The two-camera layout has a second tile but no third.
		assertNotNull(bb.findViewById(R.id.ImageView02));
		assertNull(bb.findViewById(R.id.ImageView03));
		assertEquals(string(R.string.hotspotoff_alarm), message(dialog()));
	}

	/** Opens SetHotspot from Home's hotspot settings button, as the app does. */
	private static SetHotspot setHotspot(Home home) {
		home.findViewById(R.id.hotspotmanual).performClick();
		return (SetHotspot) Host.launchNext();
	}

	private static void enter(SetHotspot sh, String ssid, String pwd) {
		((EditText) sh.findViewById(R.id.sethotspot_new_ssid)).setText(ssid);
		((EditText) sh.findViewById(R.id.sethotspot_new_password)).setText(pwd);
		sh.findViewById(R.id.hotspot_change_ok).performClick();
	}

	@Test
	public void setHotspotRefusesWhatTheCamerasCannotTake() throws Exception {
		StandInCamera a = cam("a");
		Home home = start();
		home.findViewById(R.id.hotspotmanual).performClick();
		// Before any camera is chosen, the settings button only shows this notice.
		assertEquals("no camera selected yet", string(R.string.set_hotspot_apply_client), message(dialog()));
		click(DialogInterface.BUTTON_POSITIVE);
		select(home, a);
		SetHotspot sh = setHotspot(home);
		assertEquals(Common.defaultHotspotSsid, ((EditText) sh.findViewById(R.id.sethotspot_new_ssid)).getText().toString());
		// Each row is a name, a key, and the string resource the error dialog must show. The last
		// row re-enters the current hotspot.
		String[][] cases = {
				{ "", "1357913579", "no_input_ssid" }, { "MYCAR", "", "no_input_password" }, { "", "", "no_input_all" },
				{ "MYCAR", "13579", "invalid_password" }, { "MY CAR", "1357913579", "valid_ssid" },
				{ "MYCAR", "13579abcde", "invalid_password2" }, { "MYCAR12345X", "1357913579", "valid_ssid" },
				{ Common.defaultHotspotSsid, Common.defaultHotspotPwd, "hotspot_info_equals" } };
		for (String[] c : cases) {
			enter(sh, c[0], c[1]);
			// Looks the resource up by name, so the table can list names instead of ids.
			int id = sh.getResources().getIdentifier(c[2], "string", sh.getPackageName());
			assertEquals(c[0] + "/" + c[1], string(id), message(dialog()));
			click(DialogInterface.BUTTON_POSITIVE);
		}
		// No case reached the camera, so it still has no hotspot name.
		assertNull("nothing was sent", a.getHotspotSsid());
	}

	@Test
	public void setHotspotSendsTheHotspotToEachCameraAndRetriesTheOneThatFailed() throws Exception {
		StandInCamera a = cam("a"), b = cam("b");
		Home home = start();
		select(home, a, b);
		// Finds the camera at ipAddr2 and names it rear, so the failure message can list it.
		StandInCamera second = addr(a).equals(Common.ipAddr2) ? a : b, first = second == a ? b : a;
		Common.prefInfo.modifyClientID(-1, null, addr(second), "rear");
		SetHotspot sh = setHotspot(home);
		// Stopped before sending, so only the other camera can take the new hotspot.
		second.stop();
		enter(sh, "MYCAR", "1357913579");
		assertTrue(Host.waitFor(() -> dialog() != null, 20000));
		// The message is the failure text, a blank line, and the names of the cameras that failed,
		// each on its own line.
		assertEquals(string(R.string.hotspot_info_change_fail) + "\n\nrear\n", message(dialog()));
		assertEquals("MYCAR", first.getHotspotSsid());
		assertEquals("1357913579", first.getHotspotPassword());
		assertEquals("the phone keeps its hotspot while a camera lacks the new one", Common.defaultHotspotSsid,
				((WifiManager) sh.getSystemService(Context.WIFI_SERVICE)).getWifiApConfiguration().SSID);

		// Restarted before the retry so that it succeeds.
		second.start();
		click(DialogInterface.BUTTON_POSITIVE); // retry: only the camera that failed
		assertTrue(Host.waitFor(() -> dialog() != null, 20000));
		assertEquals(string(R.string.set_hotspot_apply_success), message(dialog()));
		assertEquals("MYCAR", second.getHotspotSsid());
		assertEquals("1357913579", second.getHotspotPassword());
		// Once every camera has the new hotspot, the phone's configuration and the stored name
		// take it too.
		WifiConfiguration ap = ((WifiManager) sh.getSystemService(Context.WIFI_SERVICE)).getWifiApConfiguration();
		assertEquals("MYCAR", ap.SSID);
		assertEquals("1357913579", ap.preSharedKey);
		assertEquals("MYCAR", Common.prefInfo.getHotspotSsid());
		click(DialogInterface.BUTTON_POSITIVE);
		// The final OK closes SetHotspot.
		assertTrue(sh.isFinishing());
	}

	@Test
	public void setHotspotSendsWhenThePhoneHotspotHasNoKey() throws Exception {
		StandInCamera a = cam("a");
		Home home = start();
		select(home, a);
		// The phone's hotspot gets the default name and no key.
		WifiConfiguration open = new WifiConfiguration();
		open.SSID = Common.defaultHotspotSsid;
		((WifiManager) home.getSystemService(Context.WIFI_SERVICE)).setWifiApConfiguration(open);
		enter(setHotspot(home), Common.defaultHotspotSsid, "1357913579"); // a key for the same name
		assertTrue(Host.waitFor(() -> dialog() != null, 20000));
		// The new key reached the camera even though the name did not change.
		assertEquals("1357913579", a.getHotspotPassword());
	}

	/** Goes from Home to the Blackbox tab and starts the live view as connectClient2/3 do once the hotspot is on. */
	private Blackbox liveView(Home home) throws Exception {
		home.findViewById(R.id.go_preview).performClick();
		click(DialogInterface.BUTTON_NEGATIVE); // dialog 9, later
		Blackbox bb = (Blackbox) main.getCurrentActivity();
		// startPreview2 is private, so it is called by reflection once Blackbox is current.
		Method m = Blackbox.class.getDeclaredMethod("startPreview2");
		m.setAccessible(true);
		m.invoke(bb);
		return bb;
	}

	@Test
	public void twoCameraLiveViewRetryRestartsTheStoppedCamera() throws Exception {
		StandInCamera a = cam("a"), b = cam("b");
		Home home = start();
		select(home, a, b);
		// first is the camera at ipAddr1; the test later shows that stopping it darkens tile t1.
		StandInCamera first = addr(a).equals(Common.ipAddr1) ? a : b;
		Blackbox bb = liveView(home);
		ImageView t1 = (ImageView) bb.findViewById(R.id.ImageView01), t2 = (ImageView) bb.findViewById(R.id.ImageView02);
		// Both tiles must show a frame within 20 s.
		assertTrue(Host.waitFor(() -> live(t1) && live(t2), 20000));

		first.stop();
		assertTrue(Host.waitFor(() -> !live(t1), 20000));
		// The toast names the stopped camera's address.
		assertEquals(string(R.string.login_preview_fail_toast, addr(first)), ShadowToast.getTextOfLatestToast());
		assertEquals("the selection moves to the live camera", Common.ipAddr2, Common.ipAddr);
		// Tapping the dark tile opens a retry dialog.
		t1.performClick();
		assertEquals(string(R.string.preview_fail), message(dialog()));
		AlertDialog retry = dialog();
		click(DialogInterface.BUTTON_POSITIVE); // camera still off: the retry fails
		assertTrue(Host.waitFor(() -> dialog() != null, 20000));
		// A failed retry shows the same dialog object again, so it can be pressed a second time.
		assertEquals("its own retry dialog again", retry, dialog());
		first.start();
		click(DialogInterface.BUTTON_POSITIVE);
		// With the camera back, the second retry brings t1 live while t2 stays live.
		assertTrue(Host.waitFor(() -> live(t1), 20000));
		assertTrue(live(t2));
	}

	@Test
	public void whenNoCameraShowsTheSelectionKeepsItsModel() throws Exception {
		StandInCamera a = cam("a"), b = cam("b");
		Home home = start();
		select(home, a, b);
		Blackbox bb = liveView(home);
		ImageView t2 = (ImageView) bb.findViewById(R.id.ImageView02);
		assertTrue(Host.waitFor(() -> live(t2), 20000));
		(addr(a).equals(Common.ipAddr1) ? a : b).stop(); // the selected camera first
		assertTrue("the selection moves to the live camera", Host.waitFor(() -> Common.ipAddr2.equals(Common.ipAddr), 20000));
		// The model value is still 25 after the selection moves.
		assertEquals(25, Manager.BlackBox_Model);
		(addr(a).equals(Common.ipAddr2) ? a : b).stop();
		// With both cameras stopped, t2 loses its frame and the preview-failed dialog shows, with
		// the model still 25.
		assertTrue(Host.waitFor(() -> !live(t2) && dialog() != null, 20000));
		assertEquals(string(R.string.preview_fail), message(dialog()));
		assertEquals(25, Manager.BlackBox_Model);
	}

	@Test
	public void fourCameraLiveViewAndItsFullScreens() throws Exception {
		StandInCamera[] four = { cam("a"), cam("b"), cam("c"), cam("d") };
		Home home = start();
		select(home, four);
		// Four selected cameras give connect mode 100003.
		assertEquals(100003, main.getConnectMode());
		Blackbox bb = liveView(home);
		int[] tiles = { R.id.ImageView01, R.id.ImageView02, R.id.ImageView03, R.id.ImageView04 };
		// 30 s, as four streams must all deliver a frame.
		assertTrue(Host.waitFor(() -> allLive(bb, tiles), 30000));

		bb.findViewById(R.id.full_screen).performClick();
		// Full screen hides the tab widget until preview_fullscreen_back restores it.
		assertEquals(View.GONE, main.getTabHost().getTabWidget().getVisibility());
		int[] full = { R.id.preview_fullscreen, R.id.preview_fullscreen2, R.id.preview_fullscreen3, R.id.preview_fullscreen4 };
		assertTrue(Host.waitFor(() -> allLive(bb, full), 20000));
		bb.findViewById(R.id.preview_full_screen2_btn).performClick(); // the selected camera alone
		// The single-camera view removes the other fullscreen tiles.
		assertNull(bb.findViewById(R.id.preview_fullscreen2));
		assertTrue(Host.waitFor(() -> allLive(bb, new int[] { R.id.preview_fullscreen }), 20000));
		// Back from the single view returns to the four fullscreen tiles, and the next back
		// returns to the grid.
		bb.findViewById(R.id.preview_fullscreen_back2).performClick();
		assertNotNull(bb.findViewById(R.id.preview_fullscreen4));
		bb.findViewById(R.id.preview_fullscreen_back).performClick();
		assertNotNull(bb.findViewById(R.id.ImageView04));
		assertEquals(View.VISIBLE, main.getTabHost().getTabWidget().getVisibility());
	}

	private static boolean allLive(Blackbox bb, int[] ids) {
		for (int id : ids) {
			View v = bb.findViewById(id);
			// A missing view or one that is not an ImageView counts as not live, so a layout
			// lacking a tile fails the wait.
			if (!(v instanceof ImageView) || !live((ImageView) v)) {
				return false;
			}
		}
		return true;
	}
}
