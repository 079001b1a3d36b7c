/*
 * Plays recordings in Player under Robolectric, with HostVideo as the video shadow and Host.media
 * giving each path or URL a duration so the shadowed player can play it. setUp starts a
 * StandInCamera, points storage at a temporary phone folder, selects client mode 100000, registers
 * a listener that adds every ShadowMediaPlayer the app creates to players, then starts Main and
 * reads the folder path from FileManager. Tests write a recording with record, fill FileManager's
 * list as Filelist would, either from the camera's cgi list or from the phone folder, and launch
 * Player with start. They then check the graph, cursor, speed, map marker, buttons and toasts, and
 * last() names the file the newest player opened.
 */
package com.meldeno.blackbox.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.common.DataFile;
import com.meldeno.blackbox.core.FileManager;
import com.meldeno.blackbox.stubs.Host;
import com.meldeno.blackbox.stubs.HostVideo;
import com.meldeno.blackbox.stubs.StandInCamera;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostVideo.class)
public class PlayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StandInCamera cam;
	private Main main;
	/**
	 * Joined to file names by plain concatenation throughout, as FileManager returns it.
	 */
	private String folder;
	/** The host's media players the app created, oldest first. */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		cam = new StandInCamera(0, tmp.newFolder("camera"), "ITB-250_STANDIN", "1234567890", "standin", "standin1", 25).start();
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("storage", 0).edit().putBoolean("is_init_storage", true)
				.putString("directory", tmp.newFolder("phone").getPath()).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Connectmode", "100000").commit();
		// Registered before Main starts, so no player the app creates is missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		main = Host.startMain();
		Common.ipAddr = "127.0.0.1:" + cam.getPort();
		folder = FileManager.getFolderPath();
	}

	@After
	public void tearDown() {
		Host.end();
		cam.stop();
	}

	@Test
	public void cameraFilePlaysWithItsGraphSpeedAndMarkerAndSaves() throws Exception {
		String name = "rec_20240101_100000.mp4";
		// A 20-second recording in the camera's folder, listed below through the cgi calls.
		record(new File(cam.getDir(), name), 20);
		// as Filelist fills the list from the camera
		assertEquals(0, Main.manager.mCommClient.mCgi.cgi08_login(Common.ipAddr, "standin", "standin1"));
		// Each line is split on commas into name and size; lines with fewer than two fields are
		// skipped.
		for (String line : Main.manager.mCommClient.mCgi.cgi17_get_filelist(Common.ipAddr).split("\n")) {
			String[] f = line.split(",");
			if (f.length > 1) {
				Main.manager.fileManager.addFilelist(f[0], Integer.parseInt(f[1]));
			}
		}
		String url = "http://" + Common.ipAddr + "/mnt/mmc/" + name;
		// Gives the camera URL a 20 000 ms duration, which the player must report as 00:20.
		Host.media(url, 20000);
		// Index 0, storage 0 for the camera, filter mode 0.
		Player p = start(0, 0, 0);
		DataView graph = (DataView) p.findViewById(R.id.dataview);

		// 20 s at 30 rows a second gives 600 graph points; the .dat is fetched into temp.dat in
		// the phone folder first.
		assertTrue("the .dat arrives through temp.dat", Host.waitFor(() -> graph.size() == 600, 10000));
		assertTrue(new File(folder + "temp.dat").isFile());
		assertEquals(DataSource.toDataSource(url), last().getDataSource());
		assertEquals("00:20", text(p, R.id.player_duration));
		// Plays for 3 s, then pauses; the position must stay fixed for the next second and be at
		// least 3000 ms.
		Host.idle(3000);
		click(p, R.id.player_media);
		int position = video(p).getCurrentPosition();
		Host.idle(1000);
		assertEquals("paused", position, video(p).getCurrentPosition());
		assertEquals("Play shows while paused", R.drawable.player_control_play, shadowOf(((ImageView) p.findViewById(R.id.player_media)).getDrawable()).getCreatedFromResId());
		assertTrue(position >= 3000);
		assertFollows(p, new File(cam.getDir(), name.replace(".mp4", ".dat")), position);
		click(p, R.id.player_media);
		Host.idle(300);
		assertTrue(video(p).isPlaying());
		assertEquals("Pause shows while playing", R.drawable.player_control_pause, shadowOf(((ImageView) p.findViewById(R.id.player_media)).getDrawable()).getCreatedFromResId());

		// An RSSI of -50 must show the signal_3 icon in the title bar.
		Intent rssi = new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -50);
		main.sendBroadcast(rssi);
		Host.idle(100);
		ImageView network = (ImageView) p.findViewById(R.id.player_network);
		assertEquals(R.drawable.player_title_signal_3, shadowOf(network.getDrawable()).getCreatedFromResId());

		click(p, R.id.player_save);
		// Saving copies both the .dat and the .mp4 into the phone folder; up to 10 s are allowed.
		assertTrue(Host.waitFor(() -> new File(folder + name.replace(".mp4", ".dat")).isFile(), 10000));
		assertTrue(new File(folder + name).isFile());
	}

	@Test
	public void phoneFilePlaysAndATapOnTheGraphSeeks() throws Exception {
		String name = "evt_20240101_100000.mp4";
		File dat = record(new File(folder + name), 10);
		// Filter mode 2 from the phone folder with a 10 000 ms duration, so the graph expects 300
		// points.
		Player p = startPhone(2, 0, 10000);
		DataView graph = (DataView) p.findViewById(R.id.dataview);
		assertTrue(Host.waitFor(() -> graph.size() == 300, 5000));
		// The player must not keep a descriptor on the .dat after loading it.
		assertFalse("the .dat is closed once read", open(dat));

		click(p, R.id.player_media);
		// the window is drawn before the user taps, so the graph knows its size
		Host.screenshot(p, new File(tmp.getRoot(), "player.png"));
		long t = SystemClock.uptimeMillis();
		// 75 % of the width; with 300 points that is near index 225, and 224 is also accepted.
		float x = graph.getWidth() * 0.75f;
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
		Host.idle(300);
		// The seek position is touchIndex × 1000 / 30, for example 225 → 7500 ms.
		assertEquals(graph.touchIndex * 1000 / 30, video(p).getCurrentPosition());
		assertTrue(graph.touchIndex >= 224 && graph.touchIndex <= 225);
		assertFollows(p, dat, video(p).getCurrentPosition());

		View map = p.findViewById(R.id.mapview);
		// The pin toggles the map between hidden and shown.
		click(p, R.id.player_pin_map);
		assertEquals(View.GONE, map.getVisibility());
		click(p, R.id.player_pin_map);
		assertEquals(View.VISIBLE, map.getVisibility());
	}

	@Test
	public void prevNextStayInTheFilterAndTheNextFollowsAtTheEnd() throws Exception {
		String[] names = { "rec_20240101_100000.mp4", "evt_20240101_100100.mp4", "rec_20240101_100200.mp4" };
		for (String name : names) {
			record(new File(folder + name), 3);
		}
		// filter position 3 (normal files): the event file between them is skipped
		Player p = startPhone(3, 0, 3000);
		// Next skips the event file and opens names[2].
		click(p, R.id.player_next);
		Host.idle(100);
		assertEquals(DataSource.toDataSource(folder + names[2]), last().getDataSource());
		click(p, R.id.player_prev);
		// Prev returns to names[0]; waiting 3.5 s, past its 3000 ms, lets it end and play the next
		// file, names[2].
		Host.idle(3500);
		assertEquals("the end of the first file plays the next", DataSource.toDataSource(folder + names[2]), last().getDataSource());
		assertEquals(p.getString(R.string.player_play_next), ShadowToast.getTextOfLatestToast());
		// After the last file ends, no new player may be created and the end toast shows.
		int count = players.size();
		Host.idle(3500);
		assertEquals(p.getString(R.string.player_play_end), ShadowToast.getTextOfLatestToast());
		assertEquals(count, players.size());
		assertFalse(video(p).isPlaying());
	}

	@Test
	public void deleteMovesOnToTheNextFileThenEnds() throws Exception {
		String a = "rec_20240101_100000.mp4", b = "rec_20240101_100100.mp4";
		record(new File(folder + a), 5);
		record(new File(folder + b), 5);
		Player p = startPhone(0, 0, 5000);

		delete(p);
		// Deleting the first file must move on to b and remove both the .mp4 and its .dat.
		assertTrue(Host.waitFor(() -> DataSource.toDataSource(folder + b).equals(last().getDataSource()), 5000));
		assertFalse(new File(folder + a).exists());
		assertFalse(new File(folder + a.replace(".mp4", ".dat")).exists());
		assertEquals(1, Main.manager.fileManager.getFilelist().size());
		assertEquals(p.getString(R.string.player_delete_success_next), ShadowToast.getTextOfLatestToast());

		delete(p);
		// Deleting the only remaining file ends the activity.
		assertTrue(Host.waitFor(p::isFinishing, 5000));
		assertFalse(new File(folder + b).exists());
		assertEquals(p.getString(R.string.player_delete_success_eof), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backCancelsASaveThatIsNotReportedAsSaved() throws Exception {
		String name = "rec_20240101_100000.mp4";
		record(new File(folder + name), 3);
		try (RandomAccessFile r = new RandomAccessFile(folder + name, "rw")) {
			// 60 << 20 grows the file to 62 914 560 bytes, so the copy is still running when back
			// is pressed.
			r.setLength(60 << 20);
		}
		Main.manager.fileManager.setSDCardPath(tmp.newFolder("sd").getPath()); // a mounted card to save to
		Player p = startPhone(0, 0, 60000);
		// Saving to the mounted card shows a progress dialog; back is sent to it.
		click(p, R.id.player_save);
		Dialog d = ShadowDialog.getLatestDialog();
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Host.waitFor(() -> !d.isShowing(), 30000));
		// 2 s more let the cancellation finish before the toast is read.
		Host.idle(2000);
		assertEquals(p.getString(R.string.download_cancel), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFileTheMediaPlayerCannotOpenShowsTheFailure() throws Exception {
		record(new File(folder + "rec_20240101_100000.mp4"), 3);
		// Lists the phone folder but calls Host.media for no path, unlike startPhone.
		Main.manager.fileManager.findMediaFileFromStorage(2, folder);
		Player p = start(0, 2, 0);
		Host.idle(100);
		assertEquals(p.getString(R.string.player_fail_msg), ShadowToast.getTextOfLatestToast());
	}

	/** The cursor is at the current frame; speed and marker are those of the current second. */
	private void assertFollows(Player p, File dat, int position) throws Exception {
		// Lets the player update the cursor, speed and marker first.
		Host.idle(300);
		DataFile data = new DataFile();
		assertTrue(data.load(dat.getPath()));
		DataView graph = (DataView) p.findViewById(R.id.dataview);
		// Cursor index is milliseconds × 30 / 1000, for example 3200 ms → 96.
		assertEquals(position * 30 / 1000, graph.getCurrentIndex());
		// One GPS row per second, so the row index is position / 1000.
		DataFile.ITR_GPS_INFO gps = data.arGPSValue.get(position / 1000);
		// Speed shows the value divided by 100 with integer division, for example 3000 → 30.
		assertEquals(String.valueOf(gps.speed / 100), text(p, R.id.speed));
		MapView map = (MapView) p.findViewById(R.id.mapview);
		Point at = new Point(-1, -1);
		// A Canvas whose drawCircle records its centre, so the marker overlay's position can be
		// compared with the projected GPS point.
		map.getOverlays().get(0).draw(new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				at.set((int) cx, (int) cy);
			}
		}, map, false);
		assertEquals(map.getProjection().toPixels(new GeoPoint(gps.latitudeE6, gps.longitudeE6), null), at);
	}

	/** Lists the phone folder as Filelist does and plays row index of filter position mode. */
	private Player startPhone(int mode, int index, int durationMillis) {
		// Every file in the list gets the same duration, so any file the player moves to can open.
		Main.manager.fileManager.findMediaFileFromStorage(2, folder);
		for (int i = 0; i < Main.manager.fileManager.getFilelist().size(); i++) {
			Host.media(folder + Main.manager.fileManager.getFilename(i), durationMillis);
		}
		return start(index, 2, mode);
	}

	/** Starts the player as Filelist.filePlayback does. */
	private Player start(int index, int storage, int mode) {
		// The size extra comes from the listed file at the same index.
		Intent intent = new Intent(main, Player.class).putExtra("index", index).putExtra("storage", storage)
				.putExtra("mode", mode).putExtra("size", Main.manager.fileManager.getFileSize(index));
		main.startActivity(intent);
		// Builds and runs the activity the intent just queued.
		Player p = (Player) Host.launchNext();
		Host.idle(100);
		return p;
	}

	private void delete(Player p) {
		// Confirms the delete dialog at once.
		click(p, R.id.player_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Writes a recording of the given seconds: a placeholder .mp4 and its .dat with 30 sensor rows
	 * and one GPS row per second (protocol.md section 5), moving north-east at a rising speed.
	 */
	private static File record(File mp4, int seconds) throws Exception {
		// The .mp4 is 4096 zero bytes; only the .dat content matters to the graph and the map.
		Files.write(mp4.toPath(), new byte[4096]);
		int n = 30 * seconds;
		// Two 8-byte section headers plus five 4-byte ints per row; 10 s gives 16 + 6000 + 200 =
		// 6216 bytes.
		ByteBuffer b = ByteBuffer.allocate(16 + 20 * n + 20 * seconds).order(ByteOrder.LITTLE_ENDIAN);
		b.put("SENS".getBytes()).putInt(20 * n);
		for (int i = 0; i < n; i++) {
			// Row index, a value stepping by 100 from -1000 to 900 and repeating every 20 rows,
			// two constants, and 1 on every 90th row (once every 3 s).
			b.putInt(i).putInt(100 * (i % 20) - 1000).putInt(500).putInt(-1000).putInt(i % 90 == 0 ? 1 : 0);
		}
		b.put("GPSI".getBytes()).putInt(20 * seconds);
		for (int s = 0; s < seconds; s++) {
			// Second number, 1, two coordinates each rising by 500 per second, and 1000 × s.
			b.putInt(s).putInt(1).putInt(37300000 + 500 * s).putInt(127010000 + 500 * s).putInt(1000 * s);
		}
		File dat = new File(mp4.getPath().replace(".mp4", ".dat"));
		Files.write(dat.toPath(), b.array());
		return dat;
	}

	/** Whether this process holds a descriptor on the file (Linux's /proc). */
	private static boolean open(File file) throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Compares each descriptor's link target with the file's real path; descriptors
				// that close during the scan throw and are skipped.
				if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath())) {
					return true;
				}
			} catch (Exception gone) {
			}
		}
		return false;
	}

	private ShadowMediaPlayer last() {
		// Throws if the app created no player yet.
		return players.get(players.size() - 1);
	}

	private static VideoView video(Player p) {
		return (VideoView) p.findViewById(R.id.surface);
	}

	private static String text(Player p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	private static void click(Player p, int id) {
		p.findViewById(id).performClick();
	}
}
