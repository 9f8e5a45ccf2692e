/*
 * Draws a loading spinner made of two arcs on opposite sides, each with a shifted translucent
 * shadow, that rotate while their length grows and shrinks. onSizeChanged builds the outer and
 * shadow rectangles and resets the arc length. Each onDraw paints the arcs, advances the angles
 * and calls invalidate to request the next frame, so the animation keeps going by itself while
 * animating is true. A single Paint is reused, and its color is switched before each arc.
 */
package com.media.zatashima.studio.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.media.zatashima.studio.utils.ScreenUtils;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class RotateLoading extends View {

	/**
	 * These -1 placeholders are always replaced in readAttributes.
	 */
	private int colorTop = -1;
	private int colorBottom = -1;
	private int shadowOffset;
	private int strokeWidth;
	private int topAngle;
	private int bottomAngle;
	private float sweepAngle;
	private boolean increasing;
	private boolean animating;
	private RectF outerRect;
	private RectF innerRect;
	private final Paint paint;

	public RotateLoading(Context context) {
		this(context, null);
	}

	public RotateLoading(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RotateLoading(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		paint = new Paint();
		strokeWidth = dpToPx(3);
		shadowOffset = dpToPx(2);
		animating = true;
		// The start angles are 180 degrees apart, so the two arcs always face each other.
		topAngle = 10;
		bottomAngle = 190;
		increasing = true;

		readAttributes(attrs);
		initPaint();
	}

	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private void readAttributes(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RotateLoading);

		// Attributes are read by their position in the styleable array, with resource colors and
		// dimensions as fallbacks.
		colorTop = a.getColor(1, getContext().getResources().getColor(R.color.md_blue_A400));
		colorBottom = a.getColor(0, getContext().getResources().getColor(R.color.green));
		// The dimension default replaces the 3dp width set earlier in the constructor.
		strokeWidth = (int) a.getDimension(3, getResources().getDimensionPixelSize(R.dimen.circle_progress_width));
		shadowOffset = (int) a.getDimension(4, shadowOffset);
		animating = a.getBoolean(2, animating);

		a.recycle();
	}

	private void initPaint() {
		paint.setColor(colorTop);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	private void fadeIn() {

		// The "alpha" property is animated from transparent to opaque through the View alpha
		// setter.
		ObjectAnimator oa = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);

		oa.setDuration(getResources()
				.getInteger(R.integer.short_animation_open));

		oa.start();
	}

	public void start() {
		fadeIn();

		this.animating = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (animating) {
			// The shadow arcs are drawn first on the shifted rectangle, so the colored arcs are
			// painted on top of them.
			paint.setColor(Color.parseColor("#1a000000"));
			canvas.drawArc(innerRect, topAngle, sweepAngle, false, paint);
			canvas.drawArc(innerRect, bottomAngle, sweepAngle, false, paint);

			paint.setColor(colorTop);
			canvas.drawArc(outerRect, topAngle, sweepAngle, false, paint);

			paint.setColor(colorBottom);
			canvas.drawArc(outerRect, bottomAngle, sweepAngle, false, paint);

			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {}

			// Both angles move 10 degrees per frame and wrap once they pass 360, so 355 becomes
			// 365 and then 5.
			topAngle += 10;
			bottomAngle += 10;
			if (topAngle > 360) {
				topAngle -= 360;
			}
			if (bottomAngle > 360) {
				bottomAngle -= 360;
			}

			// Length grows by 2.5 and shrinks by 5 per frame. Starting at 10, exactly 60 steps
			// reach 160, and from 160, 30 steps return to 10. Both steps are exact in float, so
			// the equality checks below are reached.
			if (increasing) {
				if (sweepAngle < 160) {
					sweepAngle += 2.5;
					invalidate();
				}
			} else {
				if (sweepAngle > 10) {
					sweepAngle -= 5;
					invalidate();
				}
			}
			// At either end the direction flips, and invalidate schedules another frame.
			if (sweepAngle == 160 || sweepAngle == 10) {
				increasing = !increasing;
				invalidate();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		sweepAngle = 10;
		// Half the stroke width is inset so the stroke is not clipped at the edges. The inner
		// rectangle adds shadowOffset to all four edges, which shifts it right and down.
		outerRect = new RectF(strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth / 2);
		innerRect = new RectF(strokeWidth / 2 + shadowOffset, strokeWidth / 2 + shadowOffset, w - strokeWidth / 2 + shadowOffset, h - strokeWidth / 2 + shadowOffset);
		// inset both arcs by 5dp
		int padding = ScreenUtils.dpToPx(getContext(), 5f);
		outerRect.inset(padding, padding);
		innerRect.inset(padding, padding);

	}

	/**
	 * Color setters take effect on the next frame because onDraw sets the paint color each time it
	 * draws.
	 */
	public void setColorBottom(int colorBottom) {
		this.colorBottom = colorBottom;
	}

	public void setColorTop(int colorTop) {
		this.colorTop = colorTop;
	}

	/**
	 * The new offset is used only when the rectangles are rebuilt in onSizeChanged.
	 */
	public void setShadowOffset(int shadowOffset) {
		this.shadowOffset = dpToPx(shadowOffset);
	}

	public void setWidth(int width) {
		this.strokeWidth = dpToPx(width);
		paint.setStrokeWidth(strokeWidth);
	}

}
