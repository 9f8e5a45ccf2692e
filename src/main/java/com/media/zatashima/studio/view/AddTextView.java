package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.media.zatashima.studio.model.TextInfo;

/**
 * The text box of the text panel: an EditText that shows what is typed in the style of a TextInfo
 * (font and style, size, colour and opacity, letter spacing, a curve and a shadow) and renders it
 * into a transparent bitmap for a text sticker. The bitmap is drawn scaleFactor times larger than
 * the text on screen, so the sticker keeps its detail when the GIF is saved at a larger size.
 *
 * <p>A curve bends each line along an arc: positive values arch the line upwards, negative ones
 * bend it downwards, and 100 closes it into a full circle. The EditText's own text is then hidden
 * and the bent lines are drawn over it.
 */
public class AddTextView extends AppCompatEditText {

    /** Straight pieces an arc of bent text is traced with. */
    private static final int ARC_SEGMENTS = 64;

    /** The sticker bitmap is rendered at this multiple of the on-screen text size. */
    public float scaleFactor = 2f;

    private TextInfo textInfo;
    private boolean handleTouchEvent = true;
    private final RectF curvedBounds = new RectF();

    public AddTextView(Context context) {
        super(context);
    }

    public AddTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With false the view only shows its text: it takes no touches and no focus (the rows of the
     * recent-text list).
     */
    public void setHandleTouchEvent(boolean handleTouchEvent) {
        this.handleTouchEvent = handleTouchEvent;
        setFocusable(handleTouchEvent);
        setFocusableInTouchMode(handleTouchEvent);
        setCursorVisible(handleTouchEvent);
        setLongClickable(handleTouchEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouchEvent && super.onTouchEvent(event);
    }

    /** Shows the text of info (when it differs from what is typed) in its style. */
    public void applyTextInfo(TextInfo info) {
        if (info == null) {
            return;
        }
        textInfo = info;
        if (!TextUtils.equals(getText(), info.getText())) {
            setText(info.getText());
        }
        TextPaint styled = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        applyStyle(styled, info, 1f);
        setTypeface(styled.getTypeface());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, styled.getTextSize());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLetterSpacing(info.getTextSpacing() / 100f);
        }
        if (info.getTextCurve() != 0) {
            // The bent lines are drawn in onDraw; the straight ones stay for the cursor only.
            setTextColor(Color.TRANSPARENT);
            setShadowLayer(0, 0, 0, 0);
        } else {
            setTextColor(styled.getColor());
            setShadowLayer(shadowRadius(info, 1f), shadowOffset(info.getShadowX(), 1f),
                    shadowOffset(info.getShadowY(), 1f), shadowColor(info));
        }
        requestLayout();
        invalidate();
    }

    /** The style shown, with the text typed now. */
    public TextInfo getTextInfo() {
        if (textInfo == null) {
            textInfo = new TextInfo();
        }
        textInfo.setText(getText() == null ? "" : getText().toString());
        return textInfo;
    }

    /**
     * The typed text in its style, rendered scaleFactor times larger than on screen on a
     * transparent bitmap cropped to the text and its shadow; null when nothing is typed.
     */
    public Bitmap getTextSticker() {
        TextInfo info = getTextInfo();
        String text = info.getText();
        if (text.trim().isEmpty()) {
            return null;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        applyStyle(paint, info, scaleFactor);
        paint.setShadowLayer(shadowRadius(info, scaleFactor), shadowOffset(info.getShadowX(), scaleFactor),
                shadowOffset(info.getShadowY(), scaleFactor), shadowColor(info));
        String[] lines = text.split("\n", -1);

        RectF bounds = new RectF();
        layoutLines(lines, paint, info.getTextCurve(), 0f, 0f, bounds, null);
        float pad = shadowRadius(info, scaleFactor)
                + Math.max(Math.abs(shadowOffset(info.getShadowX(), scaleFactor)),
                Math.abs(shadowOffset(info.getShadowY(), scaleFactor))) + 2f;
        int width = (int) Math.ceil(bounds.width() + 2 * pad);
        int height = (int) Math.ceil(bounds.height() + 2 * pad);
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(pad - bounds.left, pad - bounds.top);
        layoutLines(lines, paint, info.getTextCurve(), 0f, 0f, null, canvas);
        return bitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (textInfo == null || textInfo.getTextCurve() == 0 || getText() == null) {
            return;
        }
        // Room for the bent lines, which can be taller and narrower than the straight ones.
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        applyStyle(paint, textInfo, 1f);
        layoutLines(getText().toString().split("\n", -1), paint, textInfo.getTextCurve(), 0f, 0f,
                curvedBounds, null);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int needWidth = (int) Math.ceil(curvedBounds.width()) + getPaddingLeft() + getPaddingRight();
        int needHeight = (int) Math.ceil(curvedBounds.height()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(Math.max(width, resolveSize(needWidth, widthMeasureSpec)),
                Math.max(height, resolveSize(needHeight, heightMeasureSpec)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textInfo == null || textInfo.getTextCurve() == 0 || getText() == null) {
            return;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        applyStyle(paint, textInfo, 1f);
        paint.setShadowLayer(shadowRadius(textInfo, 1f), shadowOffset(textInfo.getShadowX(), 1f),
                shadowOffset(textInfo.getShadowY(), 1f), shadowColor(textInfo));
        String[] lines = getText().toString().split("\n", -1);
        layoutLines(lines, paint, textInfo.getTextCurve(), 0f, 0f, curvedBounds, null);
        // Centred in the content area, which scrolls with the EditText.
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        canvas.save();
        canvas.translate(getScrollX() + getPaddingLeft() + (contentWidth - curvedBounds.width()) / 2f - curvedBounds.left,
                getScrollY() + getPaddingTop() + (contentHeight - curvedBounds.height()) / 2f - curvedBounds.top);
        layoutLines(lines, paint, textInfo.getTextCurve(), 0f, 0f, null, canvas);
        canvas.restore();
    }

    /** Font, size, colour with opacity and letter spacing of info, sizes multiplied by scale. */
    private void applyStyle(TextPaint paint, TextInfo info, float scale) {
        Typeface base = info.getFont() != null ? info.getFont() : Typeface.DEFAULT;
        int style;
        switch (info.getFontStyle()) {
            case 1:
                style = Typeface.BOLD;
                break;
            case 2:
                style = Typeface.ITALIC;
                break;
            default:
                style = Typeface.NORMAL;
                break;
        }
        paint.setTypeface(Typeface.create(base, style));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, info.getTextSize(),
                getResources().getDisplayMetrics()) * scale);
        paint.setColor((info.getTextColor() & 0x00FFFFFF) | (info.getTextAlpha() << 24));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paint.setLetterSpacing(info.getTextSpacing() / 100f);
        }
    }

    private float shadowRadius(TextInfo info, float scale) {
        if (info.getShadowSize() == 0 && info.getShadowX() == 0 && info.getShadowY() == 0) {
            return 0f;
        }
        // A radius of 0 would switch the shadow off, so a hard shadow gets a small blur.
        return Math.max(0.5f, info.getShadowSize() * getResources().getDisplayMetrics().density * 0.5f) * scale;
    }

    private float shadowOffset(int value, float scale) {
        return value * getResources().getDisplayMetrics().density * 0.5f * scale;
    }

    private int shadowColor(TextInfo info) {
        return (info.getShadowColor() & 0x00FFFFFF) | (info.getTextAlpha() << 24);
    }

    /**
     * Lays the lines out one under the other, centred on x = 0 with the first line's top at y = 0,
     * each straight or on an arc bent by curve (-100..100). Adds the area they cover to bounds when
     * bounds is given, and draws them on canvas when canvas is given.
     */
    private static void layoutLines(String[] lines, TextPaint paint, int curve, float x, float y,
                                    RectF bounds, Canvas canvas) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = paint.getFontSpacing();
        float textHeight = fm.descent - fm.ascent;
        float sweep = Math.max(-0.99f, Math.min(0.99f, curve / 100f)) * 360f;
        if (bounds != null) {
            bounds.setEmpty();
        }
        RectF lineBounds = new RectF();
        float top = y;
        for (String line : lines) {
            float width = paint.measureText(line);
            if (curve == 0 || width <= 0) {
                lineBounds.set(x - width / 2f, top, x + width / 2f, top + textHeight);
                if (canvas != null) {
                    canvas.drawText(line, x - width / 2f, top - fm.ascent, paint);
                }
                top += lineHeight;
            } else {
                float degrees = Math.abs(sweep);
                float radians = (float) Math.toRadians(degrees);
                // The arc is traced from left to right, so the text runs along it the right way
                // up: over the top of a circle for an arch (glyphs outside it), under the bottom
                // of one for a bowl (glyphs inside it). Inside a bowl the glyph tops draw
                // together, so there the arc is widened until the tops have the line's width, and
                // the text is centred on it.
                boolean arch = sweep > 0;
                float radius = arch ? width / radians : width / radians - fm.ascent;
                float offset = (radius * radians - width) / 2f;
                float baseline = top - fm.ascent;
                float centerY = arch ? baseline + radius : baseline - radius;
                float startAngle = arch ? 270f - degrees / 2f : 90f + degrees / 2f;
                float step = (arch ? degrees : -degrees) / ARC_SEGMENTS;
                Path path = new Path();
                for (int i = 0; i <= ARC_SEGMENTS; i++) {
                    double angle = Math.toRadians(startAngle + step * i);
                    float px = x + (float) (radius * Math.cos(angle));
                    float py = centerY + (float) (radius * Math.sin(angle));
                    if (i == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                path.computeBounds(lineBounds, true);
                lineBounds.inset(-textHeight, -textHeight);
                if (canvas != null) {
                    canvas.drawTextOnPath(line, path, offset, 0f, paint);
                }
                top = lineBounds.bottom;
            }
            if (bounds != null) {
                bounds.union(lineBounds);
            }
        }
    }
}
