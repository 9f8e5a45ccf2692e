// Replacement for BoomMenu: the wide (Ham) button, an icon and a text on a coloured bar.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A wide button: a bar of buttonWidth x buttonHeight px in the normal colour (the highlighted one
 * while pressed), with the image in imageRect and the text in textRect (px, relative to the bar).
 */
public class HamButton extends BoomButton {

    /**
     * The bar shows an image and one text only; this replacement has no sub text, unlike
     * BoomMenu's Ham button, which can show one under the main text.
     */
    private HamButton(Context context, Builder builder) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int width = builder.buttonWidth > 0 ? builder.buttonWidth : (int) (300 * density);
        int height = builder.buttonHeight > 0 ? builder.buttonHeight : (int) (60 * density);
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
        setClickable(true);

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, bar(builder.highlightedColor, builder.buttonCornerRadius));
        background.addState(new int[]{}, bar(builder.normalColor, builder.buttonCornerRadius));
        setBackground(background);

        Rect imageRect = builder.imageRect != null ? builder.imageRect
                : new Rect((int) (10 * density), (int) (10 * density), (int) (50 * density), (int) (50 * density));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (builder.normalImageRes != 0) {
            image.setImageResource(builder.normalImageRes);
        }
        addView(image, at(imageRect));

        Rect textRect = builder.textRect != null ? builder.textRect
                : new Rect((int) (70 * density), (int) (10 * density), width - (int) (10 * density), height - (int) (10 * density));
        TextView text = new TextView(context);
        text.setText(builder.normalText);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.textSize);
        text.setGravity(builder.textGravity);
        text.setMaxLines(builder.maxLines);
        if (builder.typeface != null) {
            text.setTypeface(builder.typeface);
        }
        addView(text, at(textRect));
    }

    private static GradientDrawable bar(int color, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    private static FrameLayout.LayoutParams at(Rect rect) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        return params;
    }

    /**
     * The settings of a Ham button. Sizes and rects are in px, the text size in sp.
     */
    public static class Builder extends BoomButtonBuilder {

        private int normalImageRes;
        private String normalText;
        private int normalColor = 0xFF2196F3;
        private int highlightedColor = 0xFF1565C0;
        private int maxLines = 1;
        private Typeface typeface;
        private int buttonWidth;
        private int buttonHeight;
        private int textGravity = Gravity.START | Gravity.CENTER_VERTICAL;
        private Rect textRect;
        private int textSize = 15;
        private Rect imageRect;
        private int buttonCornerRadius;

        public Builder normalImageRes(int normalImageRes) {
            this.normalImageRes = normalImageRes;
            return this;
        }

        public Builder normalText(String normalText) {
            this.normalText = normalText;
            return this;
        }

        public Builder normalColor(int normalColor) {
            this.normalColor = normalColor;
            return this;
        }

        public Builder highlightedColor(int highlightedColor) {
            this.highlightedColor = highlightedColor;
            return this;
        }

        public Builder maxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder buttonWidth(int buttonWidth) {
            this.buttonWidth = buttonWidth;
            return this;
        }

        public Builder buttonHeight(int buttonHeight) {
            this.buttonHeight = buttonHeight;
            return this;
        }

        public Builder textGravity(int textGravity) {
            this.textGravity = textGravity;
            return this;
        }

        public Builder textRect(Rect textRect) {
            this.textRect = textRect;
            return this;
        }

        public Builder textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder imageRect(Rect imageRect) {
            this.imageRect = imageRect;
            return this;
        }

        public Builder buttonCornerRadius(int buttonCornerRadius) {
            this.buttonCornerRadius = buttonCornerRadius;
            return this;
        }

        @Override
        public HamButton build(Context context) {
            return new HamButton(context, this);
        }
    }
}
