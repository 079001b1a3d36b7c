// Stand-in for Google Maps v1 (com.google.android.maps), which is not served by any registry.
// Only the members this app uses.
package com.google.android.maps;

import android.app.Activity;

/** The activity a MapView lives in. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
