package com.meldeno.blackbox.stubs;

import com.meldeno.blackbox.smart.Home;
import com.meldeno.blackbox.smart.Main;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (see README): the host's part only. It starts the stand-in camera, launches
 * the app under Robolectric with the stand-in radio, waits until the Home tab shows and writes a
 * picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostVideo.class)
public class Start {
	@Test
	public void start() throws Exception {
		StandInCamera camera = StandInCamera.fromEnv().start();
		// the host's media player plays any recorded file the in-app player opens as one minute
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		try {
			Main main = Host.startMain();
			Host.waitFor(() -> main.getCurrentActivity() instanceof Home, 10000);
			Host.idle(1000);
			Host.screenshot(main, new File("target/start.png"));
			System.out.println("started: " + main.getCurrentActivity() + ", picture in target/start.png");
		} finally {
			Host.end();
			camera.stop();
		}
	}
}
