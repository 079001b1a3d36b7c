/*
 * Robolectric tests of Main's start. A launcher start must end on Home with four tabs, the banner
 * text and the hotspot buttons. An exception thrown on another thread after the start must still
 * reach the default handler installed before it.
 */
package com.meldeno.blackbox.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.stubs.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void tearDown() {
		Host.end();
	}

	@Test
	public void launcherIntentStartsTheAppToItsHomeTab() {
		Main main = Host.startMain();

		// Home is waited for rather than expected at once, and Main.splash must be cleared by
		// then.
		assertTrue(Host.waitFor(() -> main.getCurrentActivity() instanceof Home, 10000));
		assertNull("the splash is finished", Main.splash);
		assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
		assertEquals("1234567890", Common.productPassword);
		TextView banner = (TextView) main.findViewById(R.id.ad);
		assertEquals("Smart Blackbox v1.0.0", banner.getText().toString());
		// the first start chooses hotspot mode, whose Home has the hotspot buttons
		assertNotNull(main.getCurrentActivity().findViewById(R.id.hotspoton));
	}

	@Test
	public void anUncaughtExceptionAfterTheStartReachesTheHandlerThatWasThere() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> crashes = new ArrayList<>();
		// The recording handler is set before startMain. If start-up replaced the default handler
		// without passing exceptions on, crashes would stay empty and the assertion would fail.
		// The finally block restores the previous handler for later tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			Host.startMain();
			Thread worker = new Thread(() -> { throw new IllegalStateException("worker failed"); });
			worker.start();
			worker.join();
			assertEquals("the app crashes as the platform decides, not frozen", 1, crashes.size());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
