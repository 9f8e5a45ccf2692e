/*
 * A single-line, centered text view that shrinks its font until the text fits without an ellipsis.
 * The base size is one sixteenth of the screen width in pixels. Each measure resets to that base
 * and measures normally, then lowers the size one pixel at a time while the last line is still
 * ellipsized, and finally subtracts one density unit.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class ScalableTextView extends AppCompatTextView {

	float baseTextSize = 0;

	public ScalableTextView(Context context) {
		super(context);
		initView(context);
	}

	public ScalableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ScalableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.END);
		// The division is on ints, so a 1080px-wide screen gives 67, not 67.5.
		baseTextSize = context.getResources().getDisplayMetrics().widthPixels/16;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		setGravity(Gravity.CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Resetting before each measure lets text that has become shorter grow back to the base
		// size.
		when_before_onMeasure(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		when_after_onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	//Reset the text to the baseTextSize.
	private void when_before_onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
	}

	//Ensure that the text is fully displayed by shrinking.
	private void when_after_onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final Layout layout = getLayout();
		if(layout != null) {
			final int lines = layout.getLineCount();
			if(lines > 0) {
				// Each step measures again so that getLayout reflects the smaller size, and the
				// loop stops at 1px.
				while (getLayout().getEllipsisCount(lines - 1) > 0 && getTextSize() > 1) {
					setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 1);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				// The final cut is one density unit, for example 3px on a density of 3, which
				// leaves a small margin after the text fits.
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - getContext().getResources().getDisplayMetrics().density);
			}
		}
	}
}
