/*
 * Draws one marker on a Google Maps MapView at a position kept in millionths of a degree.
 * setGeoPoint moves the marker and setDrawable chooses between an image and a plain red circle. On
 * every draw call the position is projected to screen pixels again, so the marker follows panning
 * and zooming.
 */
package com.meldeno.blackbox.smart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class MapOverlay extends Overlay
{
	public static final double DEFAULT_LATITUDE = 37.26654383333334;
	public static final double DEFAULT_LONGTITUDE = 127.07614833333334;
	/**
	 * Multiplying by 1,000,000 and casting to int drops any fraction beyond six decimal places.
	 */
	public static final int DEFAULT_LATITUDE_E6 = (int)(DEFAULT_LATITUDE * 1000000);
	public static final int DEFAULT_LONGTITUDE_E6 = (int)(DEFAULT_LONGTITUDE * 1000000);
	
	private int latitudeE6 = DEFAULT_LATITUDE_E6;
 	private int longitudeE6 = DEFAULT_LONGTITUDE_E6;
	
	private Drawable drawable = null;
	private int widthDrawable = 0;
	private int heightDrawable = 0;

	/**
	 * Reused on every draw; toPixels writes the projected screen coordinates into it.
	 */
	private Point point = new Point();

	private Paint paintCircle = new Paint();
	private Paint paintText = new Paint();

	public MapOverlay() 
	{
		super();
		paintCircle.setARGB(255, 255, 0, 0);
		paintText.setARGB(255, 255, 0, 0);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		super.draw(canvas, mapView, shadow);

		GeoPoint geoPoint = new GeoPoint(latitudeE6, longitudeE6);
		mapView.getProjection().toPixels(geoPoint, point);

		if(drawable != null)
		{
			// Places the image's bottom centre on the point: with width 25, the left edge is x-12,
			// the right edge is x+13, and it spans from y-31 to y.
			int left = point.x - widthDrawable / 2;
			int top = point.y - heightDrawable;
			drawable.setBounds(left, top, left + widthDrawable, top + heightDrawable);
			drawable.draw(canvas);
		}
		else
		{
			// 마커 표시
			canvas.drawCircle(point.x, point.y, 10, paintCircle);
		}
	}
	
	public void setDrawable(Drawable drawable)
	{
		this.drawable = drawable;
		if(drawable != null) 
		{
			// Always uses a fixed 25 by 31 size rather than the drawable's own size; passing null
			// keeps the old size, but draw then falls back to the circle.
			widthDrawable = 25;
			heightDrawable = 31;
		}
	}
	
	public void setGeoPoint(GeoPoint point)
	{
		latitudeE6 = point.getLatitudeE6();
		longitudeE6 = point.getLongitudeE6();
	}
}
