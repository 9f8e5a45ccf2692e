package com.media.zatashima.studio.utils;

import java.util.Arrays;

/**
 * Reduces an ARGB frame to at most 256 colours: a colour table of RGB triples and one table index
 * per pixel. A frame with no more distinct colours than the table holds keeps them exactly;
 * otherwise a median cut over a 5-bit-per-channel histogram picks the colours, each the mean of the
 * real colours it stands for. The quality sets the table size: 93 and up 256 colours, 75 128, 63
 * 64, below that 32. When transparency is allowed, index 0 is kept for it in every frame (so that
 * decoders clear each frame's area to transparent before the next one): pixels with alpha below
 * 128 take index 0, whose table entry is black, and the colours start at index 1.
 */
final class GifQuantizer {

    private static final int HIST_BITS = 5;
    private static final int HIST_SIZE = 1 << (3 * HIST_BITS);

    private final int maxColors;

    // histogram and colour-set scratch, reused across frames
    private final int[] histCount = new int[HIST_SIZE];
    private final long[] histR = new long[HIST_SIZE];
    private final long[] histG = new long[HIST_SIZE];
    private final long[] histB = new long[HIST_SIZE];
    private final int[] binIndex = new int[HIST_SIZE];
    private final int[] setKeys = new int[1024];
    private final int[] setValues = new int[1024];

    GifQuantizer(int quality) {
        maxColors = quality >= 90 ? 256 : quality >= 75 ? 128 : quality >= 60 ? 64 : 32;
    }

    /**
     * Fills palette (768 bytes) and indexed (one byte per pixel).
     */
    void quantize(int[] argb, boolean allowTransparency, byte[] palette, byte[] indexed) {
        Arrays.fill(palette, (byte) 0);

        // exact colour set, abandoned once it outgrows the largest table
        Arrays.fill(setKeys, -1);
        int distinct = 0;
        boolean overflow = false;
        boolean hasTransparent = allowTransparency;
        for (int pixel : argb) {
            if (allowTransparency && (pixel >>> 24) < 128) continue;
            if (!overflow) {
                int rgb = pixel & 0xFFFFFF;
                int slot = findSlot(rgb);
                if (setKeys[slot] < 0) {
                    if (distinct == 256) {
                        overflow = true;
                    } else {
                        setKeys[slot] = rgb;
                        setValues[slot] = distinct++;
                    }
                }
            }
        }

        int offset = hasTransparent ? 1 : 0;
        int capacity = maxColors - offset;

        if (!overflow && distinct <= capacity) {
            // every colour fits: keep them exactly
            for (int slot = 0; slot < setKeys.length; slot++) {
                if (setKeys[slot] < 0) continue;
                int index = setValues[slot] + offset;
                putColor(palette, index, setKeys[slot]);
                setValues[slot] = index;
            }
            for (int i = 0; i < argb.length; i++) {
                int pixel = argb[i];
                if (hasTransparent && (pixel >>> 24) < 128) {
                    indexed[i] = 0;
                } else {
                    indexed[i] = (byte) setValues[findSlot(pixel & 0xFFFFFF)];
                }
            }
        } else {
            medianCut(argb, hasTransparent, offset, capacity, palette, indexed);
        }
    }

    private int findSlot(int rgb) {
        int mask = setKeys.length - 1;
        int slot = (rgb * 0x9E3779B1) >>> 22 & mask;
        while (setKeys[slot] >= 0 && setKeys[slot] != rgb) {
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    private static void putColor(byte[] palette, int index, int rgb) {
        palette[index * 3] = (byte) (rgb >> 16);
        palette[index * 3 + 1] = (byte) (rgb >> 8);
        palette[index * 3 + 2] = (byte) rgb;
    }

    private static int bin(int pixel) {
        return ((pixel >> 19) & 0x1F) << 10 | ((pixel >> 11) & 0x1F) << 5 | ((pixel >> 3) & 0x1F);
    }

    private void medianCut(int[] argb, boolean hasTransparent, int offset, int capacity, byte[] palette, byte[] indexed) {
        Arrays.fill(histCount, 0);
        Arrays.fill(histR, 0);
        Arrays.fill(histG, 0);
        Arrays.fill(histB, 0);
        for (int pixel : argb) {
            if (hasTransparent && (pixel >>> 24) < 128) continue;
            int b = bin(pixel);
            histCount[b]++;
            histR[b] += (pixel >> 16) & 0xFF;
            histG[b] += (pixel >> 8) & 0xFF;
            histB[b] += pixel & 0xFF;
        }

        int binCount = 0;
        int[] bins = new int[HIST_SIZE];
        for (int b = 0; b < HIST_SIZE; b++) {
            if (histCount[b] > 0) bins[binCount++] = b;
        }

        // boxes are ranges [start, end) of bins
        int[] boxStart = new int[capacity];
        int[] boxEnd = new int[capacity];
        int boxes = 0;
        if (binCount > 0) {
            boxStart[0] = 0;
            boxEnd[0] = binCount;
            boxes = 1;
        }
        long[] keys = new long[binCount];
        while (boxes < capacity) {
            // split the box with the largest population times its widest side
            int best = -1;
            long bestScore = 0;
            int bestChannel = 0;
            for (int i = 0; i < boxes; i++) {
                if (boxEnd[i] - boxStart[i] < 2) continue;
                int[] range = channelRanges(bins, boxStart[i], boxEnd[i]);
                int channel = range[0] >= range[1] && range[0] >= range[2] ? 0 : range[1] >= range[2] ? 1 : 2;
                long population = 0;
                for (int j = boxStart[i]; j < boxEnd[i]; j++) population += histCount[bins[j]];
                long score = population * (range[channel] + 1);
                if (score > bestScore) {
                    bestScore = score;
                    best = i;
                    bestChannel = channel;
                }
            }
            if (best < 0) break;

            int start = boxStart[best], end = boxEnd[best];
            int shift = 10 - 5 * bestChannel;
            for (int j = start; j < end; j++) {
                keys[j] = ((long) ((bins[j] >> shift) & 0x1F) << 32) | bins[j];
            }
            Arrays.sort(keys, start, end);
            long population = 0;
            for (int j = start; j < end; j++) {
                bins[j] = (int) keys[j];
                population += histCount[bins[j]];
            }
            // cut at the population median, keeping at least one bin on each side
            long half = population / 2, seen = 0;
            int cut = start + 1;
            for (int j = start; j < end - 1; j++) {
                seen += histCount[bins[j]];
                cut = j + 1;
                if (seen >= half) break;
            }
            boxEnd[best] = cut;
            boxStart[boxes] = cut;
            boxEnd[boxes] = end;
            boxes++;
        }

        int[] colors = new int[boxes];
        for (int i = 0; i < boxes; i++) {
            long n = 0, r = 0, g = 0, b = 0;
            for (int j = boxStart[i]; j < boxEnd[i]; j++) {
                int k = bins[j];
                n += histCount[k];
                r += histR[k];
                g += histG[k];
                b += histB[k];
            }
            colors[i] = (int) ((r + n / 2) / n) << 16 | (int) ((g + n / 2) / n) << 8 | (int) ((b + n / 2) / n);
            putColor(palette, i + offset, colors[i]);
        }

        // each bin maps to the table colour nearest to its mean colour
        for (int j = 0; j < binCount; j++) {
            int k = bins[j];
            long n = histCount[k];
            int r = (int) (histR[k] / n), g = (int) (histG[k] / n), b = (int) (histB[k] / n);
            int nearest = 0, bestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < boxes; i++) {
                int dr = r - (colors[i] >> 16 & 0xFF), dg = g - (colors[i] >> 8 & 0xFF), db = b - (colors[i] & 0xFF);
                int distance = dr * dr + dg * dg + db * db;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    nearest = i;
                }
            }
            binIndex[k] = nearest + offset;
        }

        for (int i = 0; i < argb.length; i++) {
            int pixel = argb[i];
            indexed[i] = hasTransparent && (pixel >>> 24) < 128 ? 0 : (byte) binIndex[bin(pixel)];
        }
    }

    private static int[] channelRanges(int[] bins, int start, int end) {
        int[] min = {31, 31, 31}, max = {0, 0, 0};
        for (int j = start; j < end; j++) {
            for (int c = 0; c < 3; c++) {
                int v = (bins[j] >> (10 - 5 * c)) & 0x1F;
                if (v < min[c]) min[c] = v;
                if (v > max[c]) max[c] = v;
            }
        }
        return new int[]{max[0] - min[0], max[1] - min[1], max[2] - min[2]};
    }
}
