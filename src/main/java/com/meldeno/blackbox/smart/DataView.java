/*
 * Draws a sensor recording as a strip chart. setSensorFile scans the samples for the largest
 * absolute x, y or z value. makeBitmap renders the x, y, z and vector traces and the event bands
 * into a cached bitmap sized to the view. onDraw copies that bitmap to the screen and draws a
 * vertical cursor at the index given to setCurrentIndex. Releasing a touch maps the finger's x
 * position back to a sample index in touchIndex. resetBitmap drops the cache whenever the view
 * size or the file changes, so the next draw rebuilds it.
 */
package com.meldeno.blackbox.smart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.meldeno.blackbox.common.Common;
import com.meldeno.blackbox.common.DataFile;

public class DataView extends View {
	/**
	 * Source of the samples; while it is null, only the background and the centre line are
	 * rendered.
	 */
	private DataFile file;
	private int index = 0;
	private int size = 0;
	private double maxValue = 0.0d;
    /**
     * Set only when a touch is released and never read in this class, so callers poll it.
     */
    public int touchIndex = 0;
    
	/**
	 * Cached rendering of the whole recording; null means makeBitmap must render it again at the
	 * next draw.
	 */
	private Bitmap bitmap;
	private Paint paintX;
	private Paint paintY;
	private Paint paintZ;
	private Paint paintV;
	private Paint paintE;
	private Paint paintC;
	private Paint paintC2;
	private Paint paintS;
	private int width = 0;
	private int height = 0;

	public DataView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepare();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn in a frame where makeBitmap reports that there is no data to plot.
		if (makeBitmap()) {
			canvas.drawBitmap(bitmap, 0, 0, null);

			if (size > 0) {
				// An index outside the samples from setCurrentIndex is skipped here rather than
				// clamped.
				if (index >= 0 && index < size) {
					// The cursor spreads indices across the width: index 50 of 200 samples on a
					// 400 px view lands at x = 100.
					float x = (float) (((double) index * width) / size);
					canvas.drawLine(x, 0, x, height, paintC);
				}
			}
		}
		
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Forces makeBitmap to render again at the new dimensions.
		resetBitmap();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (file == null)
                return super.onTouchEvent (event);

            double x = event.getX ();
            // Reverses the cursor mapping: releasing at x = 100 on a 400 px view of 200 samples
            // gives touchIndex 50.
            touchIndex = (int)(x * size / width);
        }

        return super.onTouchEvent(event);
    }
	
	
	public void setSensorFile (DataFile file) {
		this.file = file;
		index = 0;
		size = 0;

		if (file != null) {
			size = file.arSensorValue.size();

			double dMaxValue = 0.0d; 
			for (DataFile.ITR_SENSOR_INFO v : file.arSensorValue) {
	            // Absolute values, so the scale covers the largest swing in either direction.
	            double X = v.x > 0 ? v.x : v.x * -1;
	            double Y = v.y > 0 ? v.y : v.y * -1;
	            double Z = v.z > 0 ? v.z : v.z * -1;

	            double compare = (X > Y) ? X : Y;
	            compare = compare < Z ? Z : compare;
	            if (compare > dMaxValue)
	            	dMaxValue = compare;
	        }

	        // Adds one thirtieth of headroom: a peak of 3.0 becomes 3.1, so the tallest trace
	        // stays just inside the view.
	        double nInputDataMax = dMaxValue + (dMaxValue / 30);
	        double nInputDataMin = nInputDataMax * -1;

	        // nInputDataMin is the negative of nInputDataMax, so this equals the absolute value of
	        // nInputDataMax.
	        maxValue = Math.max (Math.abs (nInputDataMax), Math.abs (nInputDataMin)) * 1.0f;
		}
		
		// Drops the old rendering so that the next onDraw plots the new file.
		resetBitmap();
		invalidate();
	}
	
	/**
	 * Returns false and leaves the cursor unchanged when no file is loaded; the index is not
	 * range-checked here.
	 */
	public boolean setCurrentIndex (int index) {
		if(file == null)
			return false;
		
		this.index = index;
		invalidate();
		return true;
	}

	public int getCurrentIndex () {
		return index;
	}
	
	public int size () {
		return size;
	}
	
	
	
	private void resetBitmap () {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
			width = height = 0;
		}
	}
	
	/**
	 * Creates and styles a Paint only when none is passed in, so an existing Paint keeps its
	 * settings.
	 */
	private Paint preparePaint (Paint paint, int color) {
		if (paint == null) {
			paint = new Paint();
			paint.setColor(color);
			paint.setStrokeWidth(0.5f);
		}
		
		return paint;
	}
	
	private void prepare () {
		paintS = preparePaint (paintS, 0xFF808080);
		paintX = preparePaint (paintX, Color.RED);
		paintY = preparePaint (paintY, Color.GREEN);
		paintZ = preparePaint (paintZ, Color.BLUE);
		paintV = preparePaint (paintV, Color.WHITE);
		paintE = preparePaint (paintE, Color.YELLOW);
		// Stroke widths set after creation replace the default of 0.5; a width of 0 draws
		// hairlines.
		paintE.setStrokeWidth(0);
		paintC = preparePaint (paintC, 0xFF089B08);
		paintC.setStrokeWidth(2);
		paintC2 = preparePaint (paintC2, 0x40008000);
		paintC2.setStrokeWidth(0);
	}
	
	// Clamps a sensor value to the range [-maxValue, maxValue]
	private double clamp (double nValueB) {
		try {
			if (nValueB > maxValue)
				nValueB = maxValue;
			else if (nValueB < -maxValue)
				nValueB = -maxValue;
		} catch (Throwable e) {
			Common.printStackTrace(e);
		}

		return nValueB;
	}

	/**
	 * Returns true as soon as a bitmap exists, so rendering happens only after resetBitmap.
	 * Returns false after painting only the background and the centre line when there is nothing
	 * to plot.
	 */
	private boolean makeBitmap () {
		if (bitmap != null)
			return true;
		
		width = getWidth();
		height = getHeight();
		
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas (bitmap);
		
		canvas.drawColor(getResources().getColor(R.color.dataview));
		canvas.drawLine(0, height / 2, width, height / 2, paintS);
		
		if (file == null || size <= 0 || maxValue <= 0) 
			return false;
		
		
		// xFactor spreads all samples across the width; yFactor maps the range from -maxValue to
		// maxValue onto the height.
		double xFactor = (double) width / size;
		double yFactor = (double) height / (maxValue * 2);

		float old_x = 0.0f;
		float old_X_y = 0.0f;
		float old_Y_y = 0.0f;
		float old_Z_y = 0.0f;
		float old_V_y = 0.0f;
		
		for (int index = 0 ; index < size ; index ++) {
			DataFile.ITR_SENSOR_INFO v = file.arSensorValue.get(index);
				
			float x = (float) (index * xFactor) + 1f;

			// A sample whose event is 1 gets a yellow band from the previous sample's x to just
			// past this one.
			if (v.event == 1) {
				canvas.drawRect(old_x, 0, x + 1, height, paintE);
			}
				
			// Positive values go upward. With a height of 310 and a maxValue of 3.1, yFactor is
			// 50, so 0 maps to 155 (the centre) and 3.1 maps to 0 (the top); clamp holds off-scale
			// values at the edge.
			float new_X_y = (float) (height - (clamp(v.x) + maxValue) * yFactor);
			float new_Y_y = (float) (height - (clamp(v.y) + maxValue) * yFactor);
			float new_Z_y = (float) (height - (clamp(v.z) + maxValue) * yFactor);
			float new_V_y = (float) (height - (clamp(v.vector) + maxValue) * yFactor);

			// The first sample only sets the previous point; lines start at the second sample.
			if (index != 0) {
				canvas.drawLine (old_x, old_X_y, x, new_X_y, paintX);
				canvas.drawLine (old_x, old_Y_y, x, new_Y_y, paintY);
				canvas.drawLine (old_x, old_Z_y, x, new_Z_y, paintZ);
				canvas.drawLine (old_x, old_V_y, x, new_V_y, paintV);
			}

			old_x = x;
			old_X_y = new_X_y;
			old_Y_y = new_Y_y;
			old_Z_y = new_Z_y;
			old_V_y = new_V_y;
		}
			
		return true;
	}


}
