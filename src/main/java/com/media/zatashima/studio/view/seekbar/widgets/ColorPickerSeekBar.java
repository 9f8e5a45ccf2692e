/*
 * A horizontal color-picker slider view that draws a rounded track filled with a gradient through
 * an ordered array of seed colors, with a circular thumb on top. Touch events move the thumb,
 * convert its x position to a progress value from 0 to 255, and report the color under the thumb
 * to an optional listener. The progress value and the thumb's x position are kept in step through
 * the measured width: onSizeChanged and setProgress derive the position from progress, and touch
 * input derives progress from the position. Values set before the first layout are only stored,
 * and take effect once onSizeChanged runs.
 */
package com.media.zatashima.studio.view.seekbar.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import d6.OnColorChangeListener;

import l4.StyleableIds;

import s5.ViewUtils;

import w6.ConstructorMarker;
import w6.NullChecks;

import x6.MathUtils;

public final class ColorPickerSeekBar extends View {
    public static final Companion Companion = new Companion(null);

    private final int thumbColor;

    /**
     * Colors spread evenly along the track, in order; both the drawn gradient and colorAt read
     * this array, so the picked color matches what is shown.
     */
    private int[] colorSeeds;

    /**
     * Reused on every draw so that onDraw allocates nothing.
     */
    private final Rect clipBounds;

    private final RectF trackRect;

    private LinearGradient gradient;

    private final Paint trackPaint;

    private final Paint thumbPaint;

    private int thumbStrokeColor;

    /**
     * Half the stroke width, used to inset the thumb outline so the whole stroke lies inside the
     * thumb circle.
     */
    private float strokeHalfWidth;

    /**
     * Slider value, expected to lie from 0 to 255.
     */
    private int progress;

    /**
     * Thumb position in view pixels; it is the source for getColor and is clamped to the track
     * bounds on each draw.
     */
    private float thumbX;

    /**
     * Stays 0 until the first onSizeChanged, and setters use that to skip position and shader work
     * before layout.
     */
    private int viewWidth;

    private OnColorChangeListener onColorChangeListener;

    public ColorPickerSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        NullChecks.checkParameterNotNull(context, "context");
        NullChecks.checkParameterNotNull(attributeSet, "attributeSet");
        this.thumbColor = -328966;
        this.colorSeeds = new int[] { -65536, -256, -16711936, -16711681, -16776961, -65281, -65536, -11652050, -1, -16777216 };
        this.clipBounds = new Rect();
        this.trackRect = new RectF();
        this.trackPaint = ViewUtils.newPaint();
        this.thumbPaint = ViewUtils.newPaint();
        this.thumbStrokeColor = -16777216;
        TypedArray typedArray = context.obtainStyledAttributes(
            attributeSet, StyleableIds.colorPickerSeekBar
        );
        NullChecks.checkValueNotNull(typedArray, "obtainStyledAttributes(...)");
        int n = typedArray.getResourceId(StyleableIds.colorPickerSeekBarColorSeeds, 0);
        if (n != 0) {
            int[] colors = loadColorArray(n);
            setColorSeeds(colors);
        }
        float width = typedArray.getDimension(StyleableIds.colorPickerSeekBarStrokeWidth, 2.0F);
        thumbStrokeColor = typedArray.getColor(StyleableIds.colorPickerSeekBarStrokeColor, -16777216);
        // viewWidth is still 0 here, so this only stores progress, and onSizeChanged computes the
        // thumb position later.
        setProgress(
            typedArray.getInteger(StyleableIds.colorPickerSeekBarProgress, 0)
        );
        ViewUtils.recycle(typedArray);

        strokeHalfWidth = width / 2.0F;
        trackPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setStrokeWidth(width);
    }

    /**
     * In edit mode the array is read as strings and parsed, while at runtime it is read as typed
     * colors, with any unreadable entry replaced by the same default used for the stroke color.
     */
    private int[] loadColorArray(int colorArrayResId) {
        if (isInEditMode()) {
            String[] stringArray = getContext().getResources().getStringArray(colorArrayResId);
            NullChecks.checkValueNotNull(stringArray, "getStringArray(...)");
            int[] colors = new int[stringArray.length];
            int length = stringArray.length;

            for (int i = 0; i < length; i++) {
                String s = stringArray[i];
                colors[i] = Color.parseColor(s);
            }
            return colors;
        } else {
            TypedArray typedArray = getContext().getResources().obtainTypedArray(colorArrayResId);
            NullChecks.checkValueNotNull(typedArray, "obtainTypedArray(...)");
            int[] colors = new int[typedArray.length()];
            int length = typedArray.length();

            for (int i = 0; i < length; i++) {
                colors[i] = typedArray.getColor(i, -16777216);
            }
            typedArray.recycle();
            return colors;
        }
    }

    /**
     * Moves linearly from start toward end, for example start 100, end 200 and fraction 0.25 give
     * 100 + 25 = 125.
     */
    private int interpolateChannel(int start, int end, float fraction) {
        int diff = end - start;
        int offset = MathUtils.roundToInt(diff * fraction);
        return start + offset;
    }

    /**
     * Positions at or beyond either end return the first or last seed, so the blend below never
     * indexes past the array.
     */
    private int colorAt(float posX, int width) {
        float relX = posX / (float) width;
        if (relX <= 0.0) {
            return this.colorSeeds[0];
        } else if (relX >= 1.0F) {
            return this.colorSeeds[this.colorSeeds.length - 1];
        } else {
            // Blend the two seed colors surrounding the relative position
            float mapped = relX * (float) (this.colorSeeds.length - 1);
            // With 10 seeds and relX 0.5, mapped is 4.5, so seeds 4 and 5 are blended half and
            // half; relX below 1 keeps index + 1 in range.
            int index = (int) mapped;
            float localFraction = mapped - (float) index;
            int startColor = this.colorSeeds[index];
            int endColor = this.colorSeeds[index + 1];
            // Each ARGB channel is blended on its own.
            int a = this.interpolateChannel(Color.alpha(startColor), Color.alpha(endColor), localFraction);
            int r = this.interpolateChannel(Color.red(startColor), Color.red(endColor), localFraction);
            int g = this.interpolateChannel(Color.green(startColor), Color.green(endColor), localFraction);
            int b = this.interpolateChannel(Color.blue(startColor), Color.blue(endColor), localFraction);
            return Color.argb(a, r, g, b);
        }
    }

    public final int getColor() {
        // Uses the live view width, while progress math uses the stored viewWidth.
        return colorAt(this.thumbX, getWidth());
    }

    public final int getProgress() {
        return this.progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        NullChecks.checkParameterNotNull(canvas, "canvas");
        super.onDraw(canvas);
        canvas.getClipBounds(this.clipBounds);
        this.trackRect.set(this.clipBounds);
        float trackRadius = this.trackRect.height() / 2.0F;
        canvas.drawRoundRect(this.trackRect, trackRadius, trackRadius, this.trackPaint);

        // Clamping writes back into thumbX, so a drag past either edge leaves the stored position
        // at the track edge.
        if (this.thumbX < this.trackRect.left) {
            this.thumbX = this.trackRect.left;
        } else if (this.thumbX > this.trackRect.right) {
            this.thumbX = this.trackRect.right;
        }

        // Map the thumb position so the circle stays fully inside the rounded track
        float trackWidth = this.trackRect.width();
        // Scales position into the span between the two end caps, for example width 200, height 40
        // (radius 20) and thumbX 100 gives 100/200 * 160 + 20 = 100, while thumbX 0 gives 20 and
        // thumbX 200 gives 180.
        float thumbCenterX = this.thumbX / trackWidth * (trackWidth - 2 * trackRadius) + trackRadius;
        float thumbCenterY = this.trackRect.centerY();
        // One paint draws both the filled thumb and its outline, so color and style must be reset
        // before each circle.
        this.thumbPaint.setColor(this.thumbColor);
        this.thumbPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(thumbCenterX, thumbCenterY, trackRadius, this.thumbPaint);
        this.thumbPaint.setColor(this.thumbStrokeColor);
        this.thumbPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(thumbCenterX, thumbCenterY, trackRadius - this.strokeHalfWidth, this.thumbPaint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        this.viewWidth = width;
        // A null positions array spreads the seeds evenly from 0 to width, which matches the even
        // spacing that colorAt assumes.
        this.gradient = new LinearGradient(0.0F, 0.0F, (float) width, 0.0F, this.colorSeeds, (float[]) null, Shader.TileMode.CLAMP);
        this.trackPaint.setShader(this.gradient);
        // Restores the thumb from progress for the new width, for example progress 255 puts it at
        // the right edge.
        this.thumbX = (float) this.progress / 255.0F * (float) width;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar still consumes touches, so they never reach views underneath.
        if (!this.isEnabled()) {
            return true;
        } else {
            Integer action = event != null ? event.getAction() : null;
            // On ACTION_DOWN the parent is told not to steal the gesture; the listener gets the
            // current color, since the thumb does not move on down.
            if (action != null && action == 0) {
                this.getParent().requestDisallowInterceptTouchEvent(true);
                OnColorChangeListener listener = this.onColorChangeListener;
                if (listener != null) {
                    listener.onStartTracking(this, this.getColor(), this.progress);
                }
            } else if (action != null && action == 2) {
                updateFromEvent(event);
                OnColorChangeListener listener = this.onColorChangeListener;
                if (listener != null) {
                    listener.onColorChanging(this, this.getColor(), this.progress);
                }
            } else if ((action != null && action == 1) || (action != null && action == 3)) {
                updateFromEvent(event);
                this.getParent().requestDisallowInterceptTouchEvent(false);

                OnColorChangeListener listener = onColorChangeListener;
                if (listener != null) {
                    listener.onStopTracking(this, this.getColor(), this.progress);
                }

                this.invalidate();
            }

            return true;
        }
    }

    private void updateFromEvent(MotionEvent event) {
        this.thumbX = event.getX();
        this.invalidate();

        int newProgress;
        // For example, viewWidth 510 and x 255 give 0.5 * 255 = 127.5, which truncates to 127.
        if (this.thumbX <= (float) 0) {
            newProgress = 0;
        } else if (this.thumbX >= (float) this.viewWidth) {
            newProgress = 255;
        } else {
            newProgress = (int) (this.thumbX / (float) this.viewWidth * 255);
        }

        // setProgress recomputes thumbX from the truncated progress, so the thumb snaps to one of
        // 256 positions.
        this.setProgress(newProgress);
    }

    private void setColorSeeds(int[] colorSeeds) {
        this.colorSeeds = colorSeeds;
        // Before layout only the array is stored, and onSizeChanged builds the shader from it
        // later.
        if (this.viewWidth > 0) {
            this.gradient = new LinearGradient(0.0F, 0.0F, (float) this.viewWidth, 0.0F, this.colorSeeds, (float[]) null, Shader.TileMode.CLAMP);
            this.trackPaint.setShader(this.gradient);
            this.invalidate();
        }
    }

    public final void setOnColorChangeListener(OnColorChangeListener listener) {
        NullChecks.checkParameterNotNull(listener, "onColorChangeListener");
        this.onColorChangeListener = listener;
    }

    /**
     * The value is stored as given, without clamping to 0 to 255.
     */
    public final void setProgress(int progress) {
        this.progress = progress;
        if (this.viewWidth > 0) {
            this.thumbX = (float) progress / 255 * (float) this.viewWidth;
            this.invalidate();
        }

    }

    /**
     * Holds no state, and both constructors only create an empty instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }
}
