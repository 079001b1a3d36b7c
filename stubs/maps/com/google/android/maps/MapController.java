// Stand-in for Google Maps v1 (com.google.android.maps), which is not served by any registry.
// Only the members this app uses.
package com.google.android.maps;

/** Holds the centre and zoom of one MapView. No animation: animateTo centres at once. */
public class MapController {
	public static final int MIN_ZOOM = 1;
	public static final int MAX_ZOOM = 21;

	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MIN_ZOOM;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		center = point;
		mapView.invalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Clamps to MIN_ZOOM..MAX_ZOOM and returns the zoom now in use. */
	public int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mapView.invalidate();
		return zoom;
	}
}
