// Stand-in for Google Maps v1 (com.google.android.maps), which is not served by any registry.
// Only the members this app uses.
package com.google.android.maps;

import android.graphics.Point;

/** Turns a GeoPoint into pixels of the MapView that gave this projection. */
public interface Projection {
	/** Fills out (a new Point when out is null) and returns it. */
	public Point toPixels(GeoPoint in, Point out);
}
