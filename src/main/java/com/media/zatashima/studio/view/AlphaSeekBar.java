package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar (0..100) for the opacity of a colour: its track fades from transparent to the colour,
 * over a checker pattern so the transparent end can be seen.
 */
public class AlphaSeekBar extends SeekBar {

    private final Paint checkerPaint = new Paint();
    private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final float trackHeight;
    private int color = Color.WHITE;

    public AlphaSeekBar(Context context) {
        this(context, null);
    }

    public AlphaSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public AlphaSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackHeight = 8 * context.getResources().getDisplayMetrics().density;
        setMax(100);
        setProgress(100);
        // The faded track below replaces the framework's progress drawable.
        setProgressDrawable(null);
        setBackground(null);
        checkerPaint.setColor(0xFFCCCCCC);
    }

    /** Sets the opacity shown, 0..255. */
    public void setAlphaValue(int alpha) {
        setProgress(Math.round(Math.max(0, Math.min(255, alpha)) * 100f / 255f));
    }

    /** Sets the colour the track fades to; its own alpha is not used. */
    public void setColor(int color) {
        this.color = color | 0xFF000000;
        updateShader();
        invalidate();
    }

    /** The opacity, 0..255, that the bar gives its colour. */
    public int getColor() {
        return Math.round(getProgress() * 255f / getMax());
    }

    private void updateShader() {
        if (track.width() > 0) {
            gradientPaint.setShader(new LinearGradient(track.left, 0, track.right, 0,
                    color & 0x00FFFFFF, color, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cy = h / 2f;
        track.set(getPaddingLeft(), cy - trackHeight / 2f, w - getPaddingRight(), cy + trackHeight / 2f);
        updateShader();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Checker squares of the track's height behind the fade.
        float size = track.height() / 2f;
        int columns = (int) Math.ceil(track.width() / size);
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < 2; row++) {
                if ((column + row) % 2 == 0) {
                    float left = track.left + column * size;
                    canvas.drawRect(left, track.top + row * size, Math.min(track.right, left + size),
                            track.top + (row + 1) * size, checkerPaint);
                }
            }
        }
        canvas.drawRect(track, gradientPaint);
        // The thumb is drawn by the seek bar itself.
        super.onDraw(canvas);
    }
}
