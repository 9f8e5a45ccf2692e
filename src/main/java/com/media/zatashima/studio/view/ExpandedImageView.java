package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that, once a content rectangle is set, draws its image centre-cropped into that
 * rectangle (x, y, width, height in view pixels). The rectangle's four values are animatable int
 * properties ("contentX", "contentY", "contentWidth", "contentHeight"), which is how a thumbnail
 * grows into a full view. With no rectangle it draws like a plain ImageView.
 */
public class ExpandedImageView extends AppCompatImageView {

    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;

    public ExpandedImageView(Context context) {
        super(context);
    }

    public ExpandedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getContentX() {
        return contentX;
    }

    public void setContentX(int contentX) {
        this.contentX = contentX;
        invalidate();
    }

    public int getContentY() {
        return contentY;
    }

    public void setContentY(int contentY) {
        this.contentY = contentY;
        invalidate();
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
        invalidate();
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null || contentWidth <= 0 || contentHeight <= 0) {
            super.onDraw(canvas);
            return;
        }
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            intrinsicWidth = contentWidth;
            intrinsicHeight = contentHeight;
        }
        // Scale to cover the rectangle and centre the overflowing axis, which the clip cuts off.
        float scale = Math.max((float) contentWidth / intrinsicWidth, (float) contentHeight / intrinsicHeight);
        float dx = contentX + (contentWidth - intrinsicWidth * scale) / 2f;
        float dy = contentY + (contentHeight - intrinsicHeight * scale) / 2f;
        int save = canvas.save();
        canvas.clipRect(contentX, contentY, contentX + contentWidth, contentY + contentHeight);
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        drawable.draw(canvas);
        canvas.restoreToCount(save);
    }
}
