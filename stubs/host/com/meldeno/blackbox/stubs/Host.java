package com.meldeno.blackbox.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.meldeno.blackbox.core.Manager;
import com.meldeno.blackbox.smart.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the Android system's part in running the app under Robolectric: it launches Main
 * from the launcher intent, starts the activities the app asks for over the one on top (pausing
 * it, and resuming it when the one on top finishes), runs the main looper while the app's threads
 * work, ends the app, and draws a window into a PNG.
 */
public final class Host {
	/** The activities started, the one on top first; only that one is resumed. */
	private static final Deque<ActivityController<? extends Activity>> started = new ArrayDeque<>();

	private Host() {
	}

	/** Launches the app as the launcher does and runs it until its tabs are built. */
	public static Main startMain() {
		reset();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), Main.class);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
		started.push(controller);
		Main main = controller.get();
		launchNext();
		waitFor(() -> main.getTabHost() != null && main.getCurrentActivity() != null, 10000);
		return main;
	}

	/**
	 * A new process: the app's static state of an earlier run in this JVM is dropped, as when the
	 * system starts the app anew.
	 */
	public static void reset() {
		Main.manager = null;
		Main.splash = null;
		Manager.mConfiguration = null;
		Manager.mSettings = Manager.mSettings1 = Manager.mSettings2 = Manager.mSettings3 = Manager.mSettings4 = null;
		Manager.mSystemManager = null;
		Manager.mPhoneManager = null;
		Manager.mNetworkManager = null;
		Manager.crypto = null;
	}

	/**
	 * Ends the app as the system does when its task goes: each activity started, the one on top
	 * first, is paused, stopped and destroyed; then waits (at most 10 s) until no thread runs the
	 * app's code any more, so none of them reaches the next run.
	 */
	public static void end() {
		while (!started.isEmpty()) {
			started.pop().close();
		}
		waitFor(() -> !appThreadRunning(), 10000);
	}

	private static boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement e : t.getValue()) {
				if (t.getKey() != Thread.currentThread() && e.getClassName().startsWith("com.meldeno.blackbox.")
						&& !e.getClassName().startsWith("com.meldeno.blackbox.stubs.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The system's part when the activity on top finishes: it goes, and the one below resumes. */
	private static void closeFinished() {
		while (!started.isEmpty() && started.peek().get().isFinishing()) {
			ActivityController<? extends Activity> top = started.pop().pause();
			if (!started.isEmpty()) {
				started.peek().resume();
			}
			top.close();
		}
	}

	/**
	 * Starts the activity the app asked for last, if any, over the one on top (which pauses), and
	 * returns it.
	 */
	public static Activity launchNext() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		closeFinished();
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (!started.isEmpty()) {
				started.peek().pause();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			started.push(controller);
			Activity activity = controller.get();
			createSurfaces(activity.getWindow().getDecorView());
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The window system's part: a shown SurfaceView (e.g. a VideoView) gets its surface. */
	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/**
	 * The media framework's part: the host's media player (ShadowMediaPlayer) plays the file at
	 * path (a local path or an http URL) as a video of the given length.
	 */
	public static void media(String path, int durationMillis) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
	}

	/** Runs the main looper for the given time; an activity that finished on top goes. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		closeFinished();
	}

	/** Runs the main looper, giving the app's threads time, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle(50);
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
