// Stand-in for Google Maps v1 (com.google.android.maps), which is not served by any registry.
// Only the members this app uses. No tiles and no network: a plain background with the overlays
// drawn over it.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MapView extends ViewGroup {
	private static final int BACKGROUND = Color.rgb(0xE8, 0xE4, 0xDC);

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	/**
	 * Linear placement around the view's centre, which shows the controller's centre. Pixels per
	 * degree are 256 * 2^zoom / 360, the same on both axes.
	 */
	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (null == out) {
				out = new Point();
			}
			double pixelsPerDegree = 256.0 * (1 << controller.zoom) / 360.0;
			double dx = (in.getLongitudeE6() - controller.center.getLongitudeE6()) / 1E6 * pixelsPerDegree;
			double dy = (in.getLatitudeE6() - controller.center.getLatitudeE6()) / 1E6 * pixelsPerDegree;
			out.x = (int) Math.round(getWidth() / 2.0 + dx);
			out.y = (int) Math.round(getHeight() / 2.0 - dy);
			return out;
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
