package com.media.zatashima.studio.history.model;

/**
 * One sticker of a StickerView state, as StickerView.getStickersJson writes it (an array of these,
 * with Gson) for the sticker and text history entries. handler is the sticker's identity: a restore
 * keeps the sticker on screen with the same handler and only stickers missing from the view have to
 * be decoded again from path.
 */
public class StickerInfo {
    /** Image file the sticker was made from (a PNG of the rendered text for a text sticker). */
    public String path;
    public long handler;
    /** Time of the sticker's last bitmap change: a differing value means the bitmap must be reloaded. */
    public long updatedTime;
    /** The sticker's TextInfo as JSON, or null for an image sticker. */
    public String textInfoStr;
    public int startFrame;
    public int endFrame;
    /**
     * The sticker's matrix in units of the draw rect: origin at the rect's top left corner and
     * 1 = the rect's width, so it is placed the same way on a rect of another size.
     */
    public float[] matrix;
}
