package com.meldeno.blackbox.smart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over [min, max] with two thumbs drawn as circles. The user drags the thumb nearer to the
 * touch; the min thumb never passes the max thumb. Values are rounded to the type of T (whole
 * steps for Integer). The listener hears the values when the thumb is released.
 * setSelectedMinValue and setSelectedMaxValue do not call the listener.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/** Colour of the selected range and of the thumbs' rims. */
	public int DEFAULT_COLOR = Color.argb(0xFF, 0x33, 0xB5, 0xE5);
	/** When true the min thumb is hidden and only the max thumb can be dragged. */
	public boolean isNotUsedMinValue = false;

	private static final int NONE = 0, MIN = 1, MAX = 2;

	private final T absoluteMinValue;
	private final double absMin, absMax;
	private double selectedMin, selectedMax;
	private int pressedThumb = NONE;
	private OnRangeSeekBarChangeListener<T> listener = null;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private final float thumbRadius;
	private final float barHeight;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		absMin = absoluteMinValue.doubleValue();
		absMax = absoluteMaxValue.doubleValue();
		valueOf(absMin); // throws for an unsupported Number type
		selectedMin = absMin;
		selectedMax = absMax;
		density = context.getResources().getDisplayMetrics().density;
		thumbRadius = 12 * density;
		barHeight = 4 * density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public T getSelectedMinValue() {
		return valueOf(selectedMin);
	}

	public T getSelectedMaxValue() {
		return valueOf(selectedMax);
	}

	/** Clamped to the bar's range; pushes the max up when it would fall below. */
	public void setSelectedMinValue(T value) {
		selectedMin = snap(value.doubleValue());
		selectedMax = Math.max(selectedMax, selectedMin);
		invalidate();
	}

	/** Clamped to the bar's range; pushes the min down when it would rise above. */
	public void setSelectedMaxValue(T value) {
		selectedMax = snap(value.doubleValue());
		selectedMin = Math.min(selectedMin, selectedMax);
		invalidate();
	}

	@SuppressWarnings("unchecked")
	private T valueOf(double v) {
		Number n;
		if (absoluteMinValue instanceof Integer) n = Integer.valueOf((int) Math.round(v));
		else if (absoluteMinValue instanceof Long) n = Long.valueOf(Math.round(v));
		else if (absoluteMinValue instanceof Short) n = Short.valueOf((short) Math.round(v));
		else if (absoluteMinValue instanceof Byte) n = Byte.valueOf((byte) Math.round(v));
		else if (absoluteMinValue instanceof Float) n = Float.valueOf((float) v);
		else if (absoluteMinValue instanceof Double) n = Double.valueOf(v);
		else throw new IllegalArgumentException("unsupported type " + absoluteMinValue.getClass());
		return (T) n;
	}

	/** Clamps v to the range and rounds it the way T holds it. */
	private double snap(double v) {
		return valueOf(Math.max(absMin, Math.min(absMax, v))).doubleValue();
	}

	private float valueToX(double v) {
		float width = getWidth() - 2 * thumbRadius;
		double span = absMax - absMin;
		return thumbRadius + (float) (span <= 0 ? 0 : (v - absMin) / span * width);
	}

	private double xToValue(float x) {
		float width = getWidth() - 2 * thumbRadius;
		return width <= 0 ? absMin : absMin + (x - thumbRadius) / width * (absMax - absMin);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (200 * density);
		if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) width = MeasureSpec.getSize(widthMeasureSpec);
		int height = resolveSize((int) (thumbRadius * 2 + 8 * density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getHeight() / 2f;
		float xMin = isNotUsedMinValue ? thumbRadius : valueToX(selectedMin);
		float xMax = valueToX(selectedMax);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(thumbRadius, cy - barHeight / 2, getWidth() - thumbRadius, cy + barHeight / 2, paint);
		paint.setColor(DEFAULT_COLOR);
		canvas.drawRect(xMin, cy - barHeight / 2, xMax, cy + barHeight / 2, paint);

		if (!isNotUsedMinValue) {
			drawThumb(canvas, xMin, cy, MIN == pressedThumb);
		}
		drawThumb(canvas, xMax, cy, MAX == pressedThumb);
	}

	private void drawThumb(Canvas canvas, float x, float cy, boolean pressed) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(pressed ? DEFAULT_COLOR : Color.WHITE);
		canvas.drawCircle(x, cy, thumbRadius - density, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		paint.setColor(DEFAULT_COLOR);
		canvas.drawCircle(x, cy, thumbRadius - density, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		float x = event.getX();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			pressedThumb = nearerThumb(x);
			if (null != getParent()) {
				getParent().requestDisallowInterceptTouchEvent(true); // keeps a ScrollView from taking the drag
			}
			setPressed(true);
			moveThumb(x);
			break;
		case MotionEvent.ACTION_MOVE:
			if (NONE != pressedThumb) moveThumb(x);
			break;
		case MotionEvent.ACTION_UP:
			if (NONE != pressedThumb) moveThumb(x);
			// fall through: release reports the values
		case MotionEvent.ACTION_CANCEL:
			if (NONE != pressedThumb) {
				pressedThumb = NONE;
				setPressed(false);
				invalidate();
				if (null != listener) {
					listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
				}
			}
			break;
		}
		return true;
	}

	private int nearerThumb(float x) {
		if (isNotUsedMinValue) return MAX;
		float dMin = Math.abs(x - valueToX(selectedMin));
		float dMax = Math.abs(x - valueToX(selectedMax));
		if (dMin != dMax) return dMin < dMax ? MIN : MAX;
		return x < valueToX(selectedMin) ? MIN : MAX;
	}

	private void moveThumb(float x) {
		double v = snap(xToValue(x));
		// Thumbs on one spot: the drag direction decides which one moves.
		if (!isNotUsedMinValue && selectedMin == selectedMax) {
			if (MAX == pressedThumb && v < selectedMin) pressedThumb = MIN;
			else if (MIN == pressedThumb && v > selectedMax) pressedThumb = MAX;
		}
		if (MIN == pressedThumb) {
			selectedMin = Math.min(v, selectedMax);
		} else {
			selectedMax = isNotUsedMinValue ? v : Math.max(v, selectedMin);
			selectedMin = Math.min(selectedMin, selectedMax);
		}
		invalidate();
	}
}
