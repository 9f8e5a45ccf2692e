package com.media.zatashima.studio.model;

import android.graphics.Point;
import android.graphics.Typeface;

import co.uk.rushorm.core.RushObject;

/**
 * The look of a text sticker: text, font, colours, size, spacing, curve and shadow. It is stored
 * with RushORM (the recent-text list keeps the last ones) and written into the sticker history as
 * JSON, so only plain fields are kept: the typeface is rebuilt from fontPos (the index into the
 * sorted font assets) and the picker positions are stored as x/y pairs. A colour position with a
 * negative x names a cell of the colour grid (-x); a position with x >= 0 is a point on the colour
 * picker.
 */
public class TextInfo extends RushObject {

    private String text = "";
    private int fontPos;
    /** 0 normal, 1 bold, 2 italic. */
    private int fontStyle;
    private transient Typeface font;

    private int textColor = 0xFFFFFFFF;
    private int textColorPosX = -1;
    private int textColorPosY = -1;
    /** 0..255. */
    private int textAlpha = 255;
    private int textSize = 30;
    private int textSpacing;
    private int textCurve;

    private int shadowColor = 0xFF000000;
    private int shadowColorPosX = -1;
    private int shadowColorPosY = -1;
    private int shadowSize;
    private int shadowX;
    private int shadowY;

    /**
     * Scale at which the sticker made from this text is first shown: the inverse of the factor
     * AddTextView rendered it with, so it appears at the size it was typed.
     */
    public float originalScale = 1f;

    /** RushSearch.find builds stored rows with this constructor. */
    public TextInfo() {
    }

    public String getText() {
        return text == null ? "" : text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFont(Typeface font, int fontPos) {
        this.font = font;
        this.fontPos = fontPos;
    }

    /** The font set with setFont, or null for a text read back from storage or JSON. */
    public Typeface getFont() {
        return font;
    }

    public int getFontPos() {
        return fontPos;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color, Point pos) {
        textColor = color;
        setTextColorPos(pos);
    }

    public Point getTextColorPos() {
        return new Point(textColorPosX, textColorPosY);
    }

    public void setTextColorPos(Point pos) {
        if (pos != null) {
            textColorPosX = pos.x;
            textColorPosY = pos.y;
        }
    }

    public int getTextAlpha() {
        return textAlpha;
    }

    public void setTextAlpha(int alpha) {
        textAlpha = Math.max(0, Math.min(255, alpha));
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextSpacing() {
        return textSpacing;
    }

    public void setTextSpacing(int textSpacing) {
        this.textSpacing = textSpacing;
    }

    public int getTextCurve() {
        return textCurve;
    }

    public void setTextCurve(int textCurve) {
        this.textCurve = textCurve;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int color, Point pos) {
        shadowColor = color;
        if (pos != null) {
            shadowColorPosX = pos.x;
            shadowColorPosY = pos.y;
        }
    }

    /** Where the shadow colour was picked; x is -1 while the default shadow colour is kept. */
    public Point getShadowColoPos() {
        return new Point(shadowColorPosX, shadowColorPosY);
    }

    public int getShadowSize() {
        return shadowSize;
    }

    public void setShadowSize(int shadowSize) {
        this.shadowSize = shadowSize;
    }

    public int getShadowX() {
        return shadowX;
    }

    public void setShadowX(int shadowX) {
        this.shadowX = shadowX;
    }

    public int getShadowY() {
        return shadowY;
    }

    public void setShadowY(int shadowY) {
        this.shadowY = shadowY;
    }
}
