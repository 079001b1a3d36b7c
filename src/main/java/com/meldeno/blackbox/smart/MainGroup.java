/*
 * Hosts embedded activities as a stack of views. onCreate starts MainMenu inside the group, passes
 * on the "extra" value and pushes that activity's decor view. replaceView pushes a view, back pops
 * while more than one remains, and changeView replaces the top.
 */
package com.meldeno.blackbox.smart;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meldeno.blackbox.common.Common;

import java.util.ArrayList;

public class MainGroup extends ActivityGroup {

	public MainGroup group;
	private ArrayList<View> history;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Common.log("MainGroup!!!!!!!!");

			history = new ArrayList<View>();
			group = this;

			int nPackage = getIntent().getIntExtra("extra", -1);
			// The embedded activity's id includes the extra: "MainGroup3" for 3, or "MainGroup-1"
			// when the extra is absent.
			String str = String.format("MainGroup%d", nPackage);
			Intent intent = new Intent(getApplicationContext(), MainMenu.class);
			intent.putExtra("extra", nPackage);

			View view = getLocalActivityManager()
					.startActivity(str, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView();

			replaceView(view);

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	public void replaceView(View v) {
		try {
			history.add(v);

			setContentView(v);

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * The first view is never removed, so back on the root view does nothing.
	 */
	public void back() {
		try {
			if (history.size() > 1) {
				history.remove(history.size() - 1);

				setContentView(history.get(history.size() - 1));
			}

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}

	/**
	 * Replaces the top view but never the root: [A] becomes [A, B], then [A, C].
	 */
	public void changeView(View v) {
		try {
			if (history.size() > 1) {
				history.remove(history.size() - 1);
			}

			history.add(v);

			setContentView(v);

		} catch (Throwable e) {
			Common.printStackTrace(e);
		}
	}
}
