package com.media.zatashima.studio.utils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes a GIF89a file frame by frame: the header and logical screen on the first frame, whose
 * colour table becomes the global one; a NETSCAPE2.0 loop extension (forever) when asked; per
 * frame a graphic control extension (delay in 1/100 s, disposal "restore to background", and
 * transparent index 0 when the frame is transparent), an image descriptor with a local colour
 * table after the first frame, and the LZW-coded indices. close writes the trailer.
 */
final class GifStreamWriter {

    private static final int MAX_CODES = 4096;
    private static final int HASH_SIZE = 8191;

    private final OutputStream out;
    private final int width;
    private final int height;
    private final boolean loop;
    private boolean started;

    // LZW state
    private final int[] hashKeys = new int[HASH_SIZE];
    private final int[] hashCodes = new int[HASH_SIZE];
    private final byte[] block = new byte[255];
    private int blockLength;
    private int bitBuffer;
    private int bitCount;
    private int codeSize;
    private int maxCode;
    private int minCodeSize;
    private boolean clearPending;
    private int nextCode;

    GifStreamWriter(String path, int width, int height, boolean loop) throws IOException {
        this.out = new BufferedOutputStream(new FileOutputStream(path), 64 * 1024);
        this.width = width;
        this.height = height;
        this.loop = loop;
    }

    /**
     * palette holds RGB triples; indexed one entry per pixel of a frameWidth x frameHeight frame
     * drawn at the top left. The colour table written is the smallest power of two that covers the
     * largest index used.
     */
    void writeFrame(int frameWidth, int frameHeight, byte[] palette, byte[] indexed, boolean transparent, int delay) throws IOException {
        int count = frameWidth * frameHeight;
        int maxIndex = 1;
        for (int i = 0; i < count; i++) {
            int v = indexed[i] & 0xFF;
            if (v > maxIndex) maxIndex = v;
        }
        int tableBits = 1;
        while ((1 << tableBits) <= maxIndex) tableBits++;

        if (!started) {
            started = true;
            writeAscii("GIF89a");
            writeShort(width);
            writeShort(height);
            // global colour table present, 8 bits per primary, table size
            out.write(0x80 | 0x70 | (tableBits - 1));
            out.write(0); // background colour index
            out.write(0); // pixel aspect ratio
            writeTable(palette, tableBits);
            if (loop) {
                out.write(0x21);
                out.write(0xFF);
                out.write(11);
                writeAscii("NETSCAPE2.0");
                out.write(3);
                out.write(1);
                writeShort(0); // loop forever
                out.write(0);
            }
            writeControl(transparent, delay);
            writeDescriptor(frameWidth, frameHeight, 0);
        } else {
            writeControl(transparent, delay);
            writeDescriptor(frameWidth, frameHeight, 0x80 | (tableBits - 1));
            writeTable(palette, tableBits);
        }
        writePixels(indexed, count, Math.max(2, tableBits));
    }

    void close() throws IOException {
        try {
            if (!started) {
                // no frame: an empty logical screen
                started = true;
                writeAscii("GIF89a");
                writeShort(width);
                writeShort(height);
                out.write(0);
                out.write(0);
                out.write(0);
            }
            out.write(0x3B);
        } finally {
            out.close();
        }
    }

    private void writeControl(boolean transparent, int delay) throws IOException {
        out.write(0x21);
        out.write(0xF9);
        out.write(4);
        out.write((2 << 2) | (transparent ? 1 : 0));
        writeShort(Math.max(0, Math.min(0xFFFF, delay)));
        out.write(0); // transparent colour index
        out.write(0);
    }

    private void writeDescriptor(int frameWidth, int frameHeight, int packed) throws IOException {
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(frameWidth);
        writeShort(frameHeight);
        out.write(packed);
    }

    private void writeTable(byte[] palette, int tableBits) throws IOException {
        int size = 3 * (1 << tableBits);
        int available = Math.min(size, palette.length);
        out.write(palette, 0, available);
        for (int i = available; i < size; i++) out.write(0);
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private void writeAscii(String text) throws IOException {
        for (int i = 0; i < text.length(); i++) out.write(text.charAt(i));
    }

    // ---- LZW, variable code length, with clear codes once the 4096-entry table is full ----

    private void writePixels(byte[] indexed, int count, int initialCodeSize) throws IOException {
        minCodeSize = initialCodeSize;
        out.write(minCodeSize);
        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        blockLength = 0;
        bitBuffer = 0;
        bitCount = 0;
        codeSize = minCodeSize + 1;
        maxCode = (1 << codeSize) - 1;
        clearPending = false;
        resetTable(clearCode);

        emit(clearCode);
        if (count > 0) {
            int prefix = indexed[0] & 0xFF;
            for (int i = 1; i < count; i++) {
                int k = indexed[i] & 0xFF;
                int key = (prefix << 8) | k;
                int slot = slotOf(key);
                if (hashKeys[slot] == key) {
                    prefix = hashCodes[slot];
                    continue;
                }
                emit(prefix);
                if (nextCode < MAX_CODES) {
                    hashKeys[slot] = key;
                    hashCodes[slot] = nextCode++;
                } else {
                    resetTable(clearCode);
                    clearPending = true;
                    emit(clearCode);
                }
                prefix = k;
            }
            emit(prefix);
        }
        emit(endCode);

        if (bitCount > 0) {
            addByte(bitBuffer & 0xFF);
            bitBuffer = 0;
            bitCount = 0;
        }
        flushBlock();
        out.write(0); // block terminator
    }

    private void resetTable(int clearCode) {
        Arrays.fill(hashKeys, -1);
        nextCode = clearCode + 2;
    }

    private int slotOf(int key) {
        int slot = ((key * 0x9E3779B1) >>> 12) % HASH_SIZE;
        while (hashKeys[slot] != -1 && hashKeys[slot] != key) {
            slot = slot == 0 ? HASH_SIZE - 1 : slot - 1;
        }
        return slot;
    }

    /**
     * Writes a code at the current width, then widens the codes once the next free code no longer
     * fits (up to 12 bits), or returns to the initial width after a clear code.
     */
    private void emit(int code) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            addByte(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        if (clearPending) {
            clearPending = false;
            codeSize = minCodeSize + 1;
            maxCode = (1 << codeSize) - 1;
        } else if (nextCode > maxCode) {
            codeSize++;
            maxCode = codeSize == 12 ? MAX_CODES : (1 << codeSize) - 1;
        }
    }

    private void addByte(int value) throws IOException {
        block[blockLength++] = (byte) value;
        if (blockLength == 255) flushBlock();
    }

    private void flushBlock() throws IOException {
        if (blockLength > 0) {
            out.write(blockLength);
            out.write(block, 0, blockLength);
            blockLength = 0;
        }
    }
}
