/*
 * Robolectric tests that work Main's Settings tab and Help tab as a user does. They click list
 * rows, pick entries in the dialogs that open and press dialog buttons, then check preference
 * summaries, the default SharedPreferences, FileManager's folder and which screen is shown. Each
 * test must first call openSettings or openHelp, because those set the main field that
 * restartQueued and the finishing checks read. Help rows open their screens inside MainGroup, and
 * back must put the very same menu view back. Host.end in tearDown runs after every test.
 */
package com.meldeno.blackbox.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.meldeno.blackbox.core.FileManager;
import com.meldeno.blackbox.core.Manager;
import com.meldeno.blackbox.stubs.Host;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {
	/**
	 * Set by openSettings or openHelp. restartQueued and the isFinishing checks read it, so they
	 * throw NullPointerException if neither ran.
	 */
	private Main main;

	@After
	public void tearDown() {
		Host.end();
	}

	private Settings openSettings() {
		main = Host.startMain();
		main.getTabHost().setCurrentTab(1);
		// Lets queued work run, so tab 1's activity exists before getCurrentActivity is cast to
		// Settings.
		Host.idle(200);
		return (Settings) main.getCurrentActivity();
	}

	/** Taps the preference's row, as the user does, and returns the dialog it opens. */
	private AlertDialog tap(Settings settings, String key) {
		ListView list = settings.getListView();
		Preference preference = settings.findPreference(key);
		// Rows are matched by identity with the Preference object. An unknown key, or a row not in
		// the list, clicks nothing, and the method then returns whatever dialog was created last,
		// possibly a stale one or null.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		Host.idle(100);
		// getLatestDialog gives the most recently created dialog, which need not still be showing.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks entry index of a ListPreference's list; returns the dialog that follows, if any. */
	private AlertDialog choose(Settings settings, String key, int index) {
		AlertDialog list = tap(settings, key);
		list.getListView().performItemClick(null, index, index);
		Host.idle(100);
		AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
		// When the pick opens no further dialog, the latest dialog is still the list itself, so
		// null comes back. Callers that read a message from the result need a second dialog to
		// appear.
		return next == list ? null : next;
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper task by task until Main's msg 1029 (it ends the process) is queued; takes it off. */
	private boolean restartQueued() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs one task at a time, at most 100, so the loop stops as soon as message 1029 is
		// queued and before it is handled; if it never comes, false is returned.
		for (int i = 0; i < 100 && !main.mHandler.hasMessages(1029); i++) {
			looper.runOneTask();
		}
		boolean queued = main.mHandler.hasMessages(1029);
		// Removing the message keeps later looper work, such as in tearDown, from handling it.
		main.mHandler.removeMessages(1029);
		return queued;
	}

	@Test
	public void notiPeriodDefaultLetsSettingsShowTheFolder() {
		Settings settings = openSettings();

		// With nothing stored for NotiPeriod, its summary shows PERIOD_0.
		assertEquals(text(R.string.PERIOD_0), settings.findPreference("NotiPeriod").getSummary());
		// without a NotiPeriod value, onResume stops before the folder
		assertEquals(FileManager.getFolderPath(), settings.findPreference("Storage").getSummary());
	}

	@Test
	public void playbackModeChosenInSettingsIsWhatFilelistReads() {
		Settings settings = openSettings();
		assertEquals(text(R.string.INTERNAL_PLAYER), settings.findPreference("Playmode").getSummary());

		// Picking entry 1 sets the summary to EXTERNAL_PLAYER and stores the value checked below.
		choose(settings, "Playmode", 1);
		assertEquals(text(R.string.EXTERNAL_PLAYER), settings.findPreference("Playmode").getSummary());

		// what Filelist.filePlayback reads: "10001" hands the file to another app
		assertEquals("10001", prefs().getString("Playmode", null));
	}

	@Test
	public void downloadFolderIsChangedAndResetInTheSummary() {
		Settings settings = openSettings();
		EditTextPreference storage = (EditTextPreference) settings.findPreference("Storage");
		String init = FileManager.getFolderPath();
		// A sibling of the default folder. If init were "/x/blackbox/", getParent drops the last
		// name and gives "/x", so mine is "/x/mine".
		String mine = new File(init).getParent() + "/mine";

		AlertDialog edit = tap(settings, "Storage");
		storage.getEditText().setText(mine);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		// The app keeps the folder with a trailing slash ("/x/mine/"). The same string must appear
		// in FileManager, in the summary and under the "storage" file's "directory" key, and the
		// folder must exist.
		assertEquals(mine + "/", FileManager.getFolderPath());
		assertEquals(mine + "/", storage.getSummary());
		assertTrue(new File(mine).isDirectory());
		assertEquals(mine + "/", settings.getSharedPreferences("storage", 0).getString("directory", null));

		AlertDialog reset = tap(settings, "StorageInit");
		// The reset dialog's message starts with directory_init_noti and ends with the default
		// path; accepting it restores init in all three places.
		assertTrue(message(reset).startsWith(text(R.string.directory_init_noti)));
		assertTrue(message(reset).endsWith(init));
		reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		assertEquals(init, FileManager.getFolderPath());
		assertEquals(init, storage.getSummary());
		assertEquals(init, settings.getSharedPreferences("storage", 0).getString("directory", null));
	}

	@Test
	public void connectionModeChangeAsksThenRestartsTheApp() {
		Settings settings = openSettings();
		// The value stored before this test changes anything.
		assertEquals("100001", prefs().getString("Connectmode", null));

		// 2 cameras, cancelled: the hotspot mode is put back
		AlertDialog ask = choose(settings, "Connectmode", 2);
		// Entry 2 asks with apmode_alarm, and the negative button leaves the stored value as it
		// was.
		assertEquals(text(R.string.apmode_alarm), message(ask));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(100);
		assertEquals("100001", prefs().getString("Connectmode", null));

		// client mode, confirmed: Main restarts the app in it
		ask = choose(settings, "Connectmode", 0);
		assertEquals(text(R.string.clientmode_alarm_ex), message(ask));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// restartQueued is called straight after the click, without Host.idle, so message 1029 is
		// caught in the queue before it can run.
		assertTrue(restartQueued());
		assertEquals("100000", prefs().getString("Connectmode", null));
		assertEquals(text(R.string.clientmode), settings.findPreference("Connectmode").getSummary());
	}

	@Test
	public void backOnSettingsAsksToExit() {
		Settings settings = openSettings();

		// Back on the Settings screen shows the exit_msg dialog; its negative button closes it and
		// Main keeps running.
		settings.onBackPressed();
		Host.idle(100);
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals(text(R.string.exit_msg), message(exit));
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(100);
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());
	}

	private MainGroup openHelp() {
		main = Host.startMain();
		main.getTabHost().setCurrentTab(3);
		// Tab 3 holds a MainGroup, whose content view first shows the Help menu.
		Host.idle(200);
		return (MainGroup) main.getCurrentActivity();
	}

	/** Taps row position of the Help menu; returns the screen it opened in the group. */
	private Activity openRow(MainGroup group, int position, int rowCount) {
		// rowCount checks how many Help rows the locale gets: 1 with default resources, 2 with the
		// "ko" qualifier.
		ListView rows = (ListView) ((View) shown(group)).findViewById(android.R.id.list); // the menu shown
		assertEquals(rowCount, rows.getAdapter().getCount());
		rows.performItemClick(null, position, position);
		Host.idle(100);
		Activity screen = group.getLocalActivityManager().getCurrentActivity();
		// The opened activity's decor view must now be the group's content child, so the screen is
		// shown inside the group.
		assertSame(screen.getWindow().getDecorView(), shown(group));
		return screen;
	}

	private static Object shown(MainGroup group) {
		return ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String row(ProductInformation info, int position) {
		ListView list = (ListView) info.findViewById(R.id.listview);
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get("item2");
	}

	private static String asset(String name, String charset) throws Exception {
		// Reads the asset from the source tree, relative to the working directory, with a charset
		// chosen per file: US-ASCII for history_en.txt, EUC-KR for history.txt and UTF-8 for the
		// web page.
		return new String(Files.readAllBytes(Paths.get("src/main/assets", name)), Charset.forName(charset));
	}

	@Test
	public void productInformationShowsVersionCopyrightAndHistory() throws Exception {
		MainGroup group = openHelp();
		ProductInformation info = (ProductInformation) openRow(group, 0, 1);

		// Expected text is "version : ", then versionApplication, a newline and app_copyright.
		assertEquals("version : " + Manager.mSettings.app.versionApplication + "\n" + text(R.string.app_copyright), row(info, 0));
		assertEquals(asset("history_en.txt", "US-ASCII"), row(info, 2));
	}

	/**
	 * With the "ko" qualifier, Help has two rows and row 0 shows the EUC-KR history.
	 */
	@Test
	@Config(qualifiers = "ko")
	public void backInHelpReturnsToTheMenu() throws Exception {
		MainGroup group = openHelp();
		Object menu = shown(group);
		ProductInformation info = (ProductInformation) openRow(group, 0, 2);
		assertEquals(asset("history.txt", "EUC-KR"), row(info, 2));

		// Back from the info screen must bring back the same menu view object, not a rebuilt one,
		// and Main must not finish; row 1 then opens a Web screen.
		info.onBackPressed();
		assertSame(menu, shown(group));
		assertFalse(main.isFinishing());
		assertTrue("the next entry opens in its place", openRow(group, 1, 2) instanceof Web);
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanCallCenterPageDialsItsNumber() throws Exception {
		MainGroup group = openHelp();
		Object menu = shown(group);
		Web web = (Web) openRow(group, 1, 2);
		WebView page = (WebView) web.findViewById(R.id.web);
		// Row 1 loads calls.htm from the app's assets.
		assertEquals("file:///android_asset/web/calls.htm", shadowOf(page).getLastLoadedUrl());

		// Takes the first tel: link in the asset, and the test fails if the page has none.
		Matcher tel = Pattern.compile("href=\"(tel:[^\"]+)\"").matcher(asset("web/calls.htm", "UTF-8"));
		assertTrue(tel.find());
		// true means the WebView does not load the link itself; instead, an ACTION_DIAL intent
		// with the same tel: URI must be started.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tel.group(1)));
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(tel.group(1), dial.getDataString());

		// Back from the web page also returns the same menu view.
		web.onBackPressed();
		assertSame(menu, shown(group));
	}
}
