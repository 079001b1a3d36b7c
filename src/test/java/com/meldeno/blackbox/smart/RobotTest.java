/*
 * Starts Robot directly with its own intent against a StandInCamera and checks the preview, the
 * motor commands and capture. The test seeds the same storage preferences as the live-view tests
 * and starts Main through Host. It then points Common.ipAddr at the camera and launches Robot.
 * After each button or swipe it reads the motor command the camera last received.
 */
package com.meldeno.blackbox.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.stubs.Host;
import com.meldeno.blackbox.stubs.StandInCamera;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Robot: declared, opened by nothing in the app; started here by its own intent. */
@RunWith(RobolectricTestRunner.class)
public class RobotTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Created inside the test and stopped in tearDown.
	 */
	private StandInCamera cam;

	@After
	public void tearDown() {
		Host.end();
		cam.stop();
	}

	@Test
	public void robotShowsFramesDrivesTheMotorAndCaptures() throws Exception {
		cam = new StandInCamera(0, tmp.newFolder(), "ITB-250_STANDIN", "1234567890", "standin", "standin1", 25).start();
		Application app = RuntimeEnvironment.getApplication();
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IPASS_BLACKBOX");
		folder.mkdirs();
		app.getSharedPreferences("storage", 0).edit().putBoolean("is_init_storage", true)
				.putString("directory", folder.getPath() + "/").commit();
		Host.startMain();
		Common.ipAddr = "127.0.0.1:" + cam.getPort();
		// NEW_TASK is needed because the start comes from the Application context, not from an
		// activity.
		app.startActivity(new Intent(app, Robot.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Robot robot = (Robot) Host.launchNext();
		ImageView preview = (ImageView) robot.findViewById(R.id.robot_preview);
		// A frame counts only when the drawable is a bitmap that is not the preview_logo
		// placeholder.
		assertTrue("frames", Host.waitFor(() -> preview.getDrawable() instanceof BitmapDrawable
				&& shadowOf(preview.getDrawable()).getCreatedFromResId() != R.drawable.preview_logo, 5000));

		// Buttons and expected motor commands are paired by index.
		int[] buttons = { R.id.up, R.id.left, R.id.right, R.id.down, R.id.stop };
		String[] motor = { "go", "left", "right", "back", "stop" };
		for (int i = 0; i < buttons.length; i++) {
			robot.findViewById(buttons[i]).performClick();
			assertEquals(motor[i], cam.getMotor());
		}
		// Moves 180 px left with y unchanged, which must read as left.
		fling(robot, 200, 100, 20, 100);
		assertEquals("left", cam.getMotor());
		// Moves 150 px down, which must read as back.
		fling(robot, 100, 50, 100, 200);
		assertEquals("back", cam.getMotor());

		robot.findViewById(R.id.ok).performClick();
		assertTrue(Host.waitFor(() -> robot.getString(R.string.capture_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The ok button captures one frame into CAPTURE under the app folder.
		assertEquals(1, new File(folder, "CAPTURE").listFiles().length);
	}

	/** A quick swipe on the preview from (x1, y1) to (x2, y2). */
	private static void fling(Robot robot, float x1, float y1, float x2, float y2) {
		// Waits 1 s before each swipe so earlier work finishes first.
		Host.idle(1000);
		long t = SystemClock.uptimeMillis();
		// Down, move and up 10 ms apart, with the move at the midpoint, so the whole swipe takes
		// 20 ms.
		robot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		robot.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		robot.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
	}
}
