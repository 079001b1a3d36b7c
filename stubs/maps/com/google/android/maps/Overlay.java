// Stand-in for Google Maps v1 (com.google.android.maps), which is not served by any registry.
// Only the members this app uses.
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over a MapView; MapView calls draw with shadow true, then false. */
public abstract class Overlay {
	public Overlay() {
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
