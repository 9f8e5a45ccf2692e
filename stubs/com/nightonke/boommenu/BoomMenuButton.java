// Replacement for BoomMenu: a round menu button that opens a column of the built buttons.
package com.nightonke.boommenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.BoomButtonBuilder;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * A round button drawn in the normal colour (highlighted while pressed) with a bar per added
 * button. A click opens ("booms") the menu: a dimmed layer over the window with the buttons built
 * from the added builders, in a centred column. Clicking one tells the listener's onClicked(index,
 * button) and closes the menu; clicking the dimmed layer tells onBackgroundClick and closes it.
 * Closing waits hideDelay, then fades out over hideDuration ms. The button and place kinds are
 * recorded; every button is laid out in the Ham column.
 */
public class BoomMenuButton extends FrameLayout {

    private final List<BoomButtonBuilder> builders = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ButtonEnum buttonEnum = ButtonEnum.Unknown;
    private PiecePlaceEnum piecePlaceEnum = PiecePlaceEnum.Unknown;
    private ButtonPlaceEnum buttonPlaceEnum = ButtonPlaceEnum.Unknown;
    private OnBoomListener onBoomListener;
    private int buttonRadius;
    private int shadowRadius;
    private int normalColor = 0xFF2196F3;
    private int highlightedColor = 0xFF1565C0;
    private long hideDelay;
    private long hideDuration = 300;
    private FrameLayout boomLayer;

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoomMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buttonRadius = (int) (40 * context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
        setClickable(true);
        setOnClickListener(v -> boom());
    }

    public void setButtonEnum(ButtonEnum buttonEnum) {
        this.buttonEnum = buttonEnum;
    }

    public void setPiecePlaceEnum(PiecePlaceEnum piecePlaceEnum) {
        this.piecePlaceEnum = piecePlaceEnum;
        invalidate();
    }

    public void setButtonPlaceEnum(ButtonPlaceEnum buttonPlaceEnum) {
        this.buttonPlaceEnum = buttonPlaceEnum;
    }

    public void addBuilder(BoomButtonBuilder builder) {
        builders.add(builder);
        invalidate();
    }

    public void setOnBoomListener(OnBoomListener onBoomListener) {
        this.onBoomListener = onBoomListener;
    }

    /** The radius of the round button, in px. */
    public void setButtonRadius(int buttonRadius) {
        this.buttonRadius = buttonRadius;
        invalidate();
    }

    public void setShadowRadius(int shadowRadius) {
        this.shadowRadius = shadowRadius;
        invalidate();
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        invalidate();
    }

    public void setHighlightedColor(int highlightedColor) {
        this.highlightedColor = highlightedColor;
        invalidate();
    }

    public void setHideDelay(long hideDelay) {
        this.hideDelay = hideDelay;
    }

    public void setHideDuration(long hideDuration) {
        this.hideDuration = hideDuration;
    }

    /** Opens the menu over the window this button is in. */
    public void boom() {
        if (boomLayer != null || builders.isEmpty() || !(getRootView() instanceof ViewGroup)) {
            return;
        }
        if (onBoomListener != null) onBoomListener.onBoomWillShow();
        // The buttons appear at once in a centred column over a dimmed layer; BoomMenu instead
        // animates them out from the menu button.
        FrameLayout layer = new FrameLayout(getContext());
        layer.setBackgroundColor(0x55000000);
        layer.setClickable(true);
        layer.setOnClickListener(v -> {
            if (onBoomListener != null) onBoomListener.onBackgroundClick();
            reboom();
        });
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        int gap = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < builders.size(); i++) {
            BoomButton button = builders.get(i).build(getContext());
            int index = i;
            button.setOnClickListener(v -> {
                if (onBoomListener != null) onBoomListener.onClicked(index, button);
                reboom();
            });
            ViewGroup.LayoutParams size = button.getLayoutParams();
            LinearLayout.LayoutParams params = size != null
                    ? new LinearLayout.LayoutParams(size.width, size.height)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, gap, 0, gap);
            column.addView(button, params);
        }
        layer.addView(column, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ((ViewGroup) getRootView()).addView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        boomLayer = layer;
        // With no show animation, onBoomDidShow comes on the next turn of the message loop, not
        // when the buttons' animation ends as in BoomMenu.
        post(() -> {
            if (onBoomListener != null) onBoomListener.onBoomDidShow();
        });
    }

    /** Closes the open menu. */
    public void reboom() {
        FrameLayout layer = boomLayer;
        if (layer == null) {
            return;
        }
        boomLayer = null;
        layer.setClickable(false);
        if (onBoomListener != null) onBoomListener.onBoomWillHide();
        // Closing fades the whole layer out, buttons included; BoomMenu instead animates each
        // button back into the menu button.
        layer.animate().alpha(0f).setStartDelay(hideDelay).setDuration(hideDuration).withEndAction(() -> {
            if (layer.getParent() instanceof ViewGroup) {
                ((ViewGroup) layer.getParent()).removeView(layer);
            }
            if (onBoomListener != null) onBoomListener.onBoomDidHide();
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(buttonRadius, Math.min(cx, cy) - shadowRadius);
        if (radius <= 0) {
            return;
        }
        paint.setColor(isPressed() ? highlightedColor : normalColor);
        paint.setShadowLayer(shadowRadius, 0, shadowRadius / 3f, 0x44000000);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.clearShadowLayer();
        int bars = piecePlaceEnum != PiecePlaceEnum.Unknown ? piecePlaceEnum.ordinal() + 1 : builders.size();
        if (bars == 0) {
            return;
        }
        paint.setColor(0xFFFFFFFF);
        float barHeight = radius / 10f;
        float step = radius / bars;
        float top = cy - step * bars / 2f + (step - barHeight) / 2f;
        for (int i = 0; i < bars; i++) {
            float y = top + i * step;
            canvas.drawRect(cx - radius / 2f, y, cx + radius / 2f, y + barHeight, paint);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
