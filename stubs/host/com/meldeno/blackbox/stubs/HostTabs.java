/*
 * Shadows that make TabHost, TabActivity and ActivityGroup run their real framework code, while
 * LocalActivityManager's shadow drives each tab's embedded activity through its own Robolectric
 * controller, keyed by tab id.
 */
package com.meldeno.blackbox.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: on a phone the system runs the activities of a TabActivity's tabs and of an
 * ActivityGroup through LocalActivityManager. Robolectric's own shadows of TabHost, TabActivity and
 * ActivityGroup only keep the tabs in a list, and its ActivityThread cannot start embedded
 * activities. These shadows (listed in robolectric.properties) let the framework's TabHost run and
 * start each embedded activity with Robolectric, with the group as its parent.
 */
public final class HostTabs {
	private HostTabs() {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	/** Starts, switches, pauses and resumes the embedded activities of one group. */
	@Implements(LocalActivityManager.class)
	public static class Activities {
		@RealObject
		private LocalActivityManager realObject;
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		private String currentId = null;
		private boolean resumed = false;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> controller = started.get(id);
			if (controller != null && !controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
				started.remove(id).close(); // replaced: it goes, as LocalActivityManager destroys it
				controller = null;
			}
			ActivityController<? extends Activity> current = started.get(currentId);
			if (current != null && current != controller && resumed) {
				current.pause();
			}
			if (controller == null) {
				controller = Robolectric.buildActivity(classOf(intent), intent);
				shadowOf(controller.get()).setParent(org.robolectric.util.ReflectionHelpers.getField(realObject, "mParent"));
				controller.create().start().postCreate(null);
				started.put(id, controller);
			} else {
				controller.get().setIntent(intent);
			}
			currentId = id;
			if (resumed) {
				controller.resume();
			}
			return controller.get().getWindow();
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> classOf(Intent intent) {
			try {
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		@Implementation
		protected Activity getCurrentActivity() {
			ActivityController<? extends Activity> current = started.get(currentId);
			return current == null ? null : current.get();
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = started.get(id);
			return controller == null ? null : controller.get();
		}

		/**
		 * Empty here, so a saved state is not restored, unlike LocalActivityManager, which
		 * restores its embedded activities from the bundle.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		/**
		 * Always null here, unlike LocalActivityManager, which saves each embedded activity's
		 * state into a bundle.
		 */
		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			ActivityController<? extends Activity> current = started.get(currentId);
			if (current != null) {
				current.resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			ActivityController<? extends Activity> current = started.get(currentId);
			if (current != null && resumed) {
				current.pause();
			}
			resumed = false;
		}

		/**
		 * Empty here, so embedded activities are not stopped, unlike LocalActivityManager, which
		 * stops each of them.
		 */
		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> controller : started.values()) {
				controller.close();
			}
			started.clear();
			currentId = null;
		}
	}
}
