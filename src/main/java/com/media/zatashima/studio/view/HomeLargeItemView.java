/*
 * A text view that pads its text so the content fits within maxWidth and verticalLimit, with an
 * optional icon filling the centre area and an optional icon above the middle. readAttributes
 * loads the icons, limits and font from the layout; onMeasure turns the limits into padding and
 * the centre icon's size; onDraw places both icons around the clip bounds' centre and, with a top
 * icon, shifts the text below it. setMaxSize replaces both limits and asks for a new layout.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.media.zatashima.studio.utils.ViewUtils;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class HomeLargeItemView extends AppCompatTextView {

    private Drawable topIcon = null;
    private Drawable centerIcon = null;
    private final Rect topIconBounds = new Rect();
    private final Rect clipBounds = new Rect();
    private final Rect centerIconBounds = new Rect();

    private int maxWidth = 0;
    private int verticalLimit = 0;
    private int topIconGap = 0;
    private int centerIconWidth = 0;
    private int centerIconHeight = 0;
    private int extraPaddingX = 0;
    private int minPadding;

    public HomeLargeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    /**
     * Without attributes only the default width is used, and the font is set only when attributes
     * exist.
     */
    private void readAttributes(AttributeSet attrs) {
        int defaultMaxWidth = getContext().getResources().getDimensionPixelSize(
                R.dimen.home_item_max_width);

        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                    R.styleable.HomeLargeItemView, 0, 0);
            try {
                topIcon = a.getDrawable(R.styleable.HomeLargeItemView_topIcon);
                centerIcon = a.getDrawable(R.styleable.HomeLargeItemView_centerIcon);
                maxWidth = a.getDimensionPixelSize(R.styleable.HomeLargeItemView_maxWidth, defaultMaxWidth);
                topIconGap = a.getDimensionPixelSize(R.styleable.HomeLargeItemView_topIconGap, 0);
                extraPaddingX = a.getDimensionPixelSize(R.styleable.HomeLargeItemView_extraPaddingX, 0);
                minPadding = a.getDimensionPixelSize(R.styleable.HomeLargeItemView_minPadding, 0);

                Typeface font = ResourcesCompat.getFont(getContext(), R.font.roboto_medium);
                setTypeface(font, Typeface.NORMAL);
            } catch (Exception e) {
                ViewUtils.logException(e);
            } finally {
                a.recycle();
            }
        }
        // With no top icon the text is centred in the view.
        if (topIcon == null) {
            setGravity(Gravity.CENTER);
        }

        if (maxWidth <= 0) {
            maxWidth = defaultMaxWidth;
        }
        // verticalLimit is half of maxWidth, rounded, then made even by clearing the low bit.
        // Example: maxWidth 301 gives 150.5 + 0.5 = 151, cleared to 150.
        verticalLimit = ((int) ((float) maxWidth / 2 + 0.5f)) & ~1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();

        // The centre icon needs the size worked out in onMeasure, so nothing is drawn for it
        // before the first measure.
        if (centerIcon != null && centerIconWidth > 0 && centerIconHeight > 0) {
            try {
                canvas.getClipBounds(clipBounds);

                centerIconBounds.left = clipBounds.centerX() - centerIconWidth / 2;
                centerIconBounds.top = clipBounds.centerY() - centerIconHeight / 2;
                centerIconBounds.right = centerIconBounds.left + centerIconWidth;
                centerIconBounds.bottom = centerIconBounds.top + centerIconHeight;

                centerIcon.setBounds(centerIconBounds);
                centerIcon.draw(canvas);
            } catch (Exception e) {
                ViewUtils.logException(e);
            }
        }

        if (topIcon != null) {
            try {
                canvas.getClipBounds(clipBounds);

                topIconBounds.left = clipBounds.centerX() - topIcon.getIntrinsicWidth() / 2;
                // The top icon sits with its bottom topIconGap above the vertical centre.
                topIconBounds.top = clipBounds.centerY() - topIcon.getIntrinsicHeight()
                        - topIconGap;
                topIconBounds.right = topIconBounds.left + topIcon.getIntrinsicWidth();
                topIconBounds.bottom = topIconBounds.top + topIcon.getIntrinsicHeight();

                topIcon.setBounds(topIconBounds);
                topIcon.draw(canvas);

                // Shifts the text drawn by super.onDraw down by half the measured height less the
                // top padding, putting it below the icon; restoreToCount undoes the shift.
                canvas.translate(0, getMeasuredHeight() / 2f - getPaddingTop());
            } catch (Exception e) {
                ViewUtils.logException(e);
            }
        }

        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding centres the content inside maxWidth and verticalLimit, never below minPadding
        // across or minPadding / 2 down. Example: 500 × 400 with maxWidth 300, verticalLimit 150,
        // minPadding 20: padding 100 and 125, centre icon 300 × 150.
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightPadding = verticalLimit > 0 && height > verticalLimit
                ? (height - verticalLimit) / 2 : 0;
        int widthPadding = maxWidth > 0 && width > maxWidth ? (width - maxWidth) / 2 : 0;
        widthPadding = Math.max(widthPadding, minPadding);
        centerIconWidth = (width - widthPadding * 2) & ~1;
        heightPadding = Math.max(minPadding / 2, heightPadding);
        centerIconHeight = (height - heightPadding * 2) & ~1;

        // extraPaddingX is added after the icon size is taken, so it narrows the text but not the
        // centre icon.
        widthPadding += extraPaddingX;
        // Padding is set before super.onMeasure so the text is measured inside it.
        setPadding(widthPadding, heightPadding, widthPadding, heightPadding);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A value of 0 or less for either limit turns off the centring padding on that axis in
     * onMeasure.
     */
    public void setMaxSize(int width, int verticalLimit) {
        this.maxWidth = width;
        this.verticalLimit = verticalLimit;
        requestLayout();
    }
}
