/*
 * Loads a palette-indexed sprite sheet from a binary stream and draws its frames as cached RGB
 * images. readFrom reads the flags word, then readPalettes reads either tile dimensions or the
 * run-length bit split, then the ARGB4444 palettes and the raw index bytes. readFrom then builds
 * the per-frame sizes and start offsets and selects palette 0. drawFrame decodes a frame only when
 * its image is missing from the static cache slot chosen by reserveCache, replacing the oldest
 * entry in that slot's ring. Every sheet sharing a slot must call reserveCache after loading and
 * before initCache allocates that slot's arrays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    public byte[] pixelIndices;
    public int[] frameOffsets;
    public int[][] palettes;
    /**
     * A value of -1 means no palette is selected, and drawFrame draws nothing until selectPalette
     * succeeds.
     */
    public int currentPalette = -1;
    public int flags;
    public int frameWidth;
    public int frameHeight;
    public int dataLength;
    /**
     * Number of low bits in a run-length byte that hold the palette index; the bits above them
     * hold the repeat count.
     */
    public int bitShift;

    public int indexMask;
    public int frameCount;
    public byte[] frameSizes;
    /**
     * These are shared by all sheets; loadFrameSize sets them and drawFrame reads them straight
     * after.
     */
    public static int currentWidth;
    public static int currentHeight;
    /**
     * Reused for every frame of up to 2048 pixels, so decoding does not allocate for small frames.
     */
    private static int[] pixelBuffer = new int[2048];
    private static int[] decodeBuffer;
    /**
     * There are three cache slots. Each image array is indexed by cacheBase + frame + palette *
     * frameCount, and each ring lists the filled indices in insertion order, with -1 marking an
     * empty position.
     */
    public static Image[][] imageCache = new Image[3][];
    public static short[][] cacheRing = new short[3][];
    /**
     * cacheCapacity counts the entries reserved by all sheets in a slot; cacheSize is the ring
     * length, which is how many images stay cached at once.
     */
    public static int[] cacheCapacity = new int[3];
    public static int[] cacheCursor = new int[3];
    public static int[] cacheSize = new int[3];
    public int cacheBase;
    public int cacheSlot = -1;

    public final void loadFromResource(String path) {
        try {
            // Any failure, including a missing resource, is swallowed and can leave the fields
            // partly set.
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            readFrom(stream);
            stream.close();
        } catch (Exception e) {
        }
    }

    public final void readFrom(DataInputStream stream) {
        try {
            flags = stream.readInt();
            readPalettes(stream);
            // With flag 0x80000, the frame count and one width/height byte pair per frame come
            // from the stream. Otherwise frameSizes stays null, and frameCount is either the tile
            // count from readPalettes or 0.
            if ((flags & 0x80000) != 0) {
                frameCount = stream.readUnsignedShort();
                frameSizes = new byte[frameCount << 1];
                stream.readFully(frameSizes);
            }
            frameOffsets = new int[frameCount];
            int offset = 0;
            for (int i = 0; i < frameCount; i++) {
                frameOffsets[i] = offset;
                // fixed-size tiles, otherwise per-frame byte or short lengths
                if ((flags & 0x400) != 0) {
                    // A tile frame has one index byte per pixel, so each one takes tileSize
                    // squared bytes.
                    offset += GameCanvas.tileSize * GameCanvas.tileSize;
                } else if (0 == (flags & 0x200000)) {
                    offset += stream.read();
                } else {
                    offset += stream.readShort();
                }
            }
            selectPalette(0);
        } catch (Exception e) {
        }
        System.gc();
    }

    private void readPalettes(DataInputStream stream) {
        try {
            if ((flags & 0x400) != 0) {
                frameWidth = stream.read() & 0xFF;
                frameHeight = stream.read() & 0xFF;
                frameCount = stream.readShort() & 0xFFFF;
            } else {
                bitShift = (stream.read() & 0xFF);
                // For example, bitShift 5 gives 0xFF >> 3 = 0x1F, so the index is in the low 5
                // bits and the count is in the top 3.
                indexMask = 0xFF >> (8 - bitShift);
            }
            dataLength = stream.readInt();
            palettes = new int[stream.read() & 0xFF][];
            int paletteSize = stream.read() & 0xFF;
            for (int p = 0; p < palettes.length; p++) {
                palettes[p] = new int[paletteSize];
                for (int c = 0; c < paletteSize; c++) {
                    // Each 4-bit channel n becomes n * 0x11. For example, 0xF80F becomes
                    // 0xFF8800FF.
                    int rgb = stream.readUnsignedShort();
                    // expand ARGB4444 to ARGB8888
                    palettes[p][c] =
                            (((rgb & 0xf000) >>> 12) * 285212672) & 0xff000000 |
                            (((rgb & 0xf00) >>> 8) * 1114112) & 0xff0000 |
                            (((rgb & 0xf0) >>> 4) * 4352) & 0xff00 |
                            ((rgb & 0xf) * 17);
                }
            }
            pixelIndices = new byte[dataLength];
            stream.readFully(pixelIndices);
        } catch (Exception e) {
        }
        System.gc();
    }

    public final boolean selectPalette(int paletteIndex) {
        // This returns true only when the index is below the palette count and differs from the
        // current one.
        if (paletteIndex < palettes.length && currentPalette != paletteIndex) {
            currentPalette = paletteIndex;
            return true;
        }
        return false;
    }

    public final void loadFrameSize(int frameIndex) {
        if ((flags & 0x400) != 0) {
            currentWidth = frameWidth;
            currentHeight = frameHeight;
        } else {
            // Widths and heights are stored in pairs, so frame 3 reads bytes 6 and 7.
            int off = frameIndex << 1;
            currentWidth = frameSizes[off] & 0xFF;
            currentHeight = frameSizes[off + 1] & 0xFF;
        }
    }

    /**
     * Digit frames 15 to 24 and 142 to 151 report width 11 when digitPalette is non-negative.
     */
    public final int getFrameSize(int frameIndex, int digitPalette) {
        // The result is only the stored width byte. For example, with digitPalette 0, frame 20
        // reports 11, while frame 25 reports its stored width.
        if (digitPalette <= -1 || (frameIndex < 15 || frameIndex > 24) && (frameIndex < 142 || frameIndex > 151)) {
            return frameSizes[frameIndex << 1] & 0xFF;
        }
        return 11;
    }

    private void decodeFrame(int frameIndex, int regionSize) {
        int pixelCount = 0;
        try {
            // A larger frame, such as 64x40 = 2560 pixels, gets its own array instead of the
            // shared one.
            decodeBuffer = ((regionSize > 2048) ? new int[regionSize] : pixelBuffer);
            int[] paletteRef = palettes[currentPalette];
            int offset = frameOffsets[frameIndex];
            int colorIndex;
            while (pixelCount < regionSize) {
                if ((flags & 0x400) != 0) {
                    // In tile mode there is no run-length coding: each byte is a direct palette
                    // index.
                    decodeBuffer[pixelCount++] = paletteRef[pixelIndices[offset++] & 0xFF];
                    continue;
                }
                // run-length: high bits hold the repeat count, low bits the palette index
                int count = (0xFF & pixelIndices[offset]) >> bitShift;
                colorIndex = pixelIndices[offset++] & indexMask;
                colorIndex = paletteRef[colorIndex];
                do {
                    decodeBuffer[pixelCount++] = colorIndex;
                } while ((--count) >= 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void drawFrame(Graphics g, int frameIndex, int x, int y, int flipMode) {
        if (frameIndex < frameCount && currentPalette >= 0) {
            loadFrameSize(frameIndex);
            if (currentWidth > 0 && currentHeight > 0) {
                // For example, with cacheBase 10, frameCount 20, palette 1 and frame 4, the entry
                // is 10 + 4 + 20 = 34.
                int off = cacheBase + frameIndex + currentPalette * frameCount;
                if (imageCache[cacheSlot][off] == null) {
                    int cursorPos = cacheCursor[cacheSlot];
                    // The ring position under the cursor holds the oldest cached index. Its image
                    // is dropped before the position is reused, unless the position is still -1.
                    short evicted = cacheRing[cacheSlot][cursorPos];
                    if (evicted >= 0) {
                        imageCache[cacheSlot][evicted] = null;
                    }
                    cacheRing[cacheSlot][cursorPos] = (short) off;
                    // The cursor wraps, so with a ring of 8 it goes back to position 0 after
                    // position 7.
                    cacheCursor[cacheSlot] = (cacheCursor[cacheSlot] + 1) % cacheSize[cacheSlot];
                    decodeFrame(frameIndex, currentWidth * currentHeight);
                    // Passing true keeps the palette's alpha channel in the image.
                    imageCache[cacheSlot][off] = Image.createRGBImage(decodeBuffer, currentWidth, currentHeight, true);
                }
                if (flipMode == 0) {
                    g.drawImage(imageCache[cacheSlot][off], x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    // flipMode is passed as the drawRegion transform, over the whole frame.
                    g.drawRegion(imageCache[cacheSlot][off], 0, 0, currentWidth, currentHeight, flipMode, x, y, Graphics.TOP | Graphics.LEFT);
                }
                // Dropping the reference lets an oversized buffer be collected; pixelBuffer itself
                // stays in the static field.
                decodeBuffer = null;
            }
        }
    }

    /**
     * This empties the slot but keeps its arrays and reserved capacity, so sheets can keep drawing
     * without reserving again.
     */
    public static final void clearCache(int slot) {
        for (int i = 0; i < imageCache[slot].length; i++) {
            imageCache[slot][i] = null;
        }
        for (int i = 0; i < cacheRing[slot].length; i++) {
            cacheRing[slot][i] = -1;
        }
        cacheCursor[slot] = 0;
    }

    public static final void initCache(int slot, int size) {
        // A negative size makes the ring as long as the capacity, so every reserved image can stay
        // cached.
        if (size < 0) {
            size = cacheCapacity[slot];
        }
        cacheSize[slot] = size;
        cacheRing[slot] = new short[size];
        // This array is sized from the capacity the sheets have already reserved.
        imageCache[slot] = new Image[cacheCapacity[slot]];
        for (int i = 0; i < cacheRing[slot].length; i++) {
            cacheRing[slot][i] = -1;
        }
    }

    /**
     * After this, sheets using the slot need reserveCache and initCache again before drawFrame can
     * index the slot.
     */
    public static final void releaseCache(int slot) {
        imageCache[slot] = null;
        cacheRing[slot] = null;
        cacheCapacity[slot] = 0;
        cacheCursor[slot] = 0;
        cacheSize[slot] = 0;
    }

    public final void reserveCache(int slot) {
        // Each sheet's block starts at the slot's current capacity. For example, a first sheet
        // with 2 palettes and 30 frames gets base 0, and the next sheet gets base 60.
        cacheBase = cacheCapacity[slot];
        cacheCapacity[slot] += palettes.length * frameCount;
        cacheSlot = slot;
    }
}
