import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Actor aimSprite;
    public static Actor[] sprites;
    public static byte[][] tileFlags;
    public static int tileShift;
    public static short[][] aiTables;
    public static byte[] bytes;
    public static short[] glyphIndex;
    public static short cameraX;
    public static Vector activeEntities = new Vector(24);
    public static Actor[][] actorGrid;
    public static Random random = new Random();
    public static SpriteSheet[] fonts;
    public static String[] messages;
    public static String[] extraStringTable;
    public static String textBuffer;
    public static int stateCounter;
    public static int traceDeltaX;
    public static int traceDeltaY;
    public static int typingWordEnd;
    public static int typingCursor;
    public static int typingLineStart;
    public static int transitionFrame;
    public static int[] colors;
    public static int[] stars;
    public static int frameCounter;

    /**
     * Returns true only when textId is -1 or the last line ends above `top`, meaning the text is
     * scrolled fully out. It returns false when text is still visible or runs past the bottom.
     */
    public static final boolean drawWrappedText(Graphics g, int textId, int ofs, int left, int top, int w, int h, int lineHeight, int xAnchor, int fontFlags, int fontColors, int character) {
        if (textId == -1)
            return true;

        String itemName = getString(textId);

        g.setClip(left, top, w, h);

        int startCharIndex = 0;
        int line_width = 0;
        int lastSpaceIndex = 0;
        int visibleLine = 0;
        int xOffset = 0;
        int yOffset = 0;
        int lastPendingEmphasis = -1;
        int beginPendingEmphasis = -1;

        if ((xAnchor & Graphics.HCENTER) != 0)
            xOffset = w >> 1;
        else if ((xAnchor & Graphics.RIGHT) != 0)
            xOffset = w;

        if ((xAnchor & (Graphics.VCENTER | Graphics.BASELINE)) != 0)
            yOffset = h >> 1;

        int lastVisibleY = 0;

        {
            int len = itemName.length();
            for (int i = 0; i < len; ++i) {
                char lastCharacter = itemName.charAt(i);
                boolean wrapped = false;

                if (lastCharacter == ' ')
                    lastSpaceIndex = i;
                // '#' forces a line break
                if (lastCharacter == '#') {
                    wrapped = true;
                    lastSpaceIndex = i;
                } else {
                    line_width += charWidth(lastCharacter, fontFlags, character);
                }

                if (line_width >= w)
                    wrapped = true;

                if (!wrapped && (i == len - 1)) {
                    wrapped = true;
                    lastSpaceIndex = i + 1;
                }

                if (wrapped) {
                    // If there is no space on this line, the break falls at the current character
                    // instead.
                    if (lastSpaceIndex < startCharIndex)
                        lastSpaceIndex = i;

                    int print_h = ofs + top + yOffset + (visibleLine * lineHeight);

                    // When centering vertically, each new line moves the block up by half a line
                    // until yOffset reaches 0.
                    if (yOffset != 0) {
                        print_h -= lineHeight >> 1;
                        yOffset -= lineHeight >> 1;
                    }

                    lastVisibleY = print_h;

                    // In centered mode a line is drawn one wrap late, one line above the current
                    // one, because its final position is only known then. Only the last line is
                    // drawn directly.
                    if (yOffset != 0 && lastPendingEmphasis != -1) {
                        int y = print_h - lineHeight;
                        if (lastSpaceIndex < len)
                            y -= lineHeight >> 1;

                        if (y >= top) {
                            drawTextLine(g, textId, lastPendingEmphasis, beginPendingEmphasis, left + xOffset, y, xAnchor, fontFlags, fontColors, character);
                        }
                    }
                    if (print_h > top + h) {
                        return false;
                    }

                    lastPendingEmphasis = startCharIndex;
                    beginPendingEmphasis = lastSpaceIndex;

                    if ((print_h + lineHeight >= top) && ((lastSpaceIndex >= len) || (yOffset == 0))) {
                        drawTextLine(g, textId, startCharIndex, lastSpaceIndex, left + xOffset, print_h, xAnchor, fontFlags, fontColors, character);
                    }

                    // Resuming after lastSpaceIndex skips the space or '#' that caused the break.
                    startCharIndex = lastSpaceIndex + 1;
                    i = lastSpaceIndex;
                    line_width = 0;
                    ++visibleLine;
                }
            }
        }

        if ((lastVisibleY + lineHeight >= top))
            return false;

        return true;
    }

    public static final int countLines(int textId, int fontFlags, int w, int character) {
        if (textId == -1)
            return 0;

        int line_width = 0;
        int lastSpaceIndex = 0;
        // Starts at 1 so an empty string counts as one line. The last-character branch takes one
        // away before the wrap adds it back, so a final partial line does not count twice.
        int visibleLine = 1;
        String itemName = getString(textId);

        {
            int len = itemName.length();
            for (int i = 0; i < len; ++i) {
                char lastCharacter = itemName.charAt(i);
                boolean wrapped = false;

                if (lastCharacter == ' ') {
                    lastSpaceIndex = i;
                }
                if (lastCharacter == '#') {
                    wrapped = true;
                    lastSpaceIndex = i;
                } else {
                    line_width += charWidth(lastCharacter, fontFlags, character);
                }

                if (line_width >= w) {
                    wrapped = true;
                }

                if (!wrapped && (i == len - 1)) {
                    wrapped = true;
                    lastSpaceIndex = i + 1;
                    --visibleLine;
                }

                if (wrapped) {
                    ++visibleLine;
                    line_width = 0;
                    i = lastSpaceIndex;
                }
            }
        }

        return visibleLine;
    }

    // Reveals the text word by word, one step every revealDelay frames, and draws a blinking cursor.
    public static final int drawTypingText(Graphics g, int textId, int scrollY, int left, int top, int w, int h, int lineHeight, int xAnchor, int fontFlags, int fontColors, int revealDelay) {
        if (textId == -1)
            return 1;

        int lineEndX = 0;
        String itemName = getString(textId);
        int len = itemName.length();

        g.setClip(left, top, w, h);

        int startCharIndex = 0;
        int line_width = 0;
        int lastSpaceIndex = 0;
        int visibleLine = 0;
        int xOffset = 0;
        int yOffset = 0;
        int pendingStart = -1;
        int pendingEnd = -1;

        if ((xAnchor & Graphics.HCENTER) != 0)
            xOffset = w >> 1;
        else if ((xAnchor & Graphics.RIGHT) != 0)
            xOffset = w;

        if ((xAnchor & (Graphics.VCENTER | Graphics.BASELINE)) != 0)
            yOffset = h >> 1;

        int lineY = 0;
        boolean typingStop = false;
        int i = 0;
        // Runs to len inclusive so the end of the string acts like a space. The placeholder '.' is
        // neither a space nor '#'.
        while (i <= len) {
            char lastCharacter = '.';
            if (i < len)
                lastCharacter = itemName.charAt(i);
            boolean wrapped = false;

            if (lastCharacter == ' ' || i == len) {
                lastSpaceIndex = i;
                if (i > typingWordEnd) {
                    lineY = top + yOffset + visibleLine * lineHeight - scrollY;
                    if (lineY + lineHeight > top + h)
                        return 1;
                    // typingWordEnd, typingCursor and typingLineStart carry progress between
                    // calls. A new word is revealed only on frames that are multiples of
                    // revealDelay, so revealDelay must not be 0.
                    if (frameCounter % revealDelay == 0) {
                        if (typingCursor < typingLineStart)
                            typingCursor = typingLineStart;
                        else
                            typingCursor = typingWordEnd;
                        typingWordEnd = i;
                    }
                    typingStop = true;
                } else if (i > typingCursor && typingCursor < typingWordEnd) {
                    typingStop = true;
                }
            }

            if (lastCharacter == '#') {
                wrapped = true;
                lastSpaceIndex = i;
            } else {
                line_width += charWidth(lastCharacter, fontFlags, -1);
            }

            if (!typingStop && (line_width >= w || i == len))
                wrapped = true;

            if (wrapped) {
                typingStop = false;
                if (lastSpaceIndex < startCharIndex)
                    lastSpaceIndex = i;

                lineY = top + yOffset + visibleLine * lineHeight - scrollY;
                if (yOffset != 0) {
                    lineY -= lineHeight >> 1;
                    yOffset -= lineHeight >> 1;
                }

                if (yOffset != 0 && pendingStart != -1) {
                    int y = lineY - lineHeight;
                    if (lastSpaceIndex < len)
                        y -= lineHeight >> 1;
                    if (y >= top)
                        lineEndX = drawTextLine(g, textId, pendingStart, pendingEnd, left + xOffset, y, xAnchor, fontFlags, fontColors, -1);
                }
                if (lineY > top + h)
                    return -1;

                pendingStart = startCharIndex;
                pendingEnd = lastSpaceIndex;

                if (lineY + lineHeight >= top && (lastSpaceIndex >= len || yOffset == 0))
                    lineEndX = drawTextLine(g, textId, startCharIndex, lastSpaceIndex, left + xOffset, lineY, xAnchor, fontFlags, fontColors, -1);

                typingLineStart = startCharIndex = lastSpaceIndex + 1;
                i = lastSpaceIndex;
                line_width = 0;
                ++visibleLine;
            }

            if (!typingStop || wrapped) {
                ++i;
                continue;
            }

            // Draw the partially revealed current line and stop
            if (typingWordEnd < startCharIndex)
                typingWordEnd = i;
            lineY = top + yOffset + visibleLine * lineHeight - scrollY;
            if (yOffset != 0)
                lineY -= lineHeight >> 1;
            // Within the current word, two more characters are revealed per call.
            typingCursor += 2;
            lineEndX = drawTextLine(g, textId, typingLineStart, typingCursor, left + xOffset, lineY, xAnchor, fontFlags, fontColors, -1);
            break;
        }

        // Returns -1 while still typing and 1 when the page is full or the line has scrolled above
        // `top`. It returns 0 once everything is shown, and then the cursor blinks for 6 of every
        // 10 frames.
        if (typingLineStart < len) {
            g.setColor(16777215);
            g.fillRect(lineEndX, lineY, 6, 11);
            if (lineY + lineHeight < top)
                return 1;
            return -1;
        }

        if (frameCounter % 10 < 6) {
            g.setColor(16777215);
            // 234 is 240 minus the 6-pixel cursor width. A cursor that would leave the 240-wide
            // screen moves to the start of the next line.
            if (lineEndX > 234)
                g.fillRect(left, lineY + lineHeight, 6, 11);
            else
                g.fillRect(lineEndX, lineY, 6, 11);
        }
        return 0;
    }

    private static int charWidth(int character, int fontFlags, int digitPalette) {
        int spacing = 1;
        SpriteSheet font;

        if ((fontFlags & 0x10) != 0) {
            font = fonts[1];
            if ((fontFlags & 1) != 0)
                spacing = 2;
        } else {
            font = fonts[0];
        }

        // A space is a fixed 4 pixels, the same advance drawTextLine uses for characters with no
        // glyph.
        if (character == ' ')
            return 4;

        return font.getFrameSize(charIndex(character, fontFlags), digitPalette) + spacing;
    }

    // Maps a character to its frame in the font sprite sheet, or -1 if the font has no glyph for it.
    private static int charIndex(int c, int fontFlags) {
        if (c == '^') {
            return 141;
        }
        if (c == '`') {
            return 139;
        }
        if (c == '$') {
            return 140;
        }
        if (c == '+' && (fontFlags & 1) != 0) {
            return 163;
        }
        // Printable ASCII from 33 to 126 maps to frames 0..93 in code order.
        if ((c < 127) && (c >= 33)) {
            // Digits with flags 1 and 0x20 use a separate run: '0' maps to frame 142, or 152 when
            // bits 1 and 2 are both set.
            if ((c <= 57) && (c >= 48) && (fontFlags & 1) != 0 && (fontFlags & 0x20) != 0) {
                if ((fontFlags & 3) == 3) {
                    return c + 152 - 48;
                }
                return c + 142 - 48;
            }
            if (c == '.' && (fontFlags & 3) == 3) {
                return 162;
            }
            if ((fontFlags & 1) != 0) {
                if ((c <= 57) && (c >= 48) && (fontFlags & 0x10) != 0) {
                    return c - 33 + 127;
                }
                return c - 33;
            }
            // Without flag 1, uppercase letters use the lowercase frames. For example, 'A' (65)
            // maps to 64, the same frame as 'a' (97 - 33).
            if ((c <= 90) && (c >= 65)) {
                return c - 33 + 32;
            }
            return c - 33;
        }
        int accentIndex = "\u00a1\u00bf\u00df\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc"
                .indexOf(c);
        if (accentIndex >= 0) {
            // Accented characters follow ASCII at list position + 94. With flag 1, entries after
            // the third move up 21 more.
            int index = accentIndex + 126 - 33 + 1;
            if ((fontFlags & 1) != 0 && accentIndex > 2)
                index += 21;
            return index;
        }
        return -1;
    }

    // Text ids with these bits set come from the extra string table.
    public static final String getString(int textId) {
        // Bits 15 and 10 select the extra table. Its index is the low 10 bits, so it has at most
        // 1024 entries. -1 also has these bits set, so callers must test for it first.
        if ((textId & 0x8400) != 0)
            return extraStringTable[textId & 0x3ff];
        return messages[textId];
    }

    public static final void appendNumber(int n) {
        textBuffer += n;
    }

    public static final void appendString(int id) {
        if ((id & 0x8400) != 0) {
            textBuffer += extraStringTable[id & 0x3ff];
            return;
        }
        textBuffer += messages[id];
    }

    public static final int drawText(Graphics g, int textId, int x, int y, int xAnchor, int font_flags, int fontColors) {
        // 400 only serves as an upper bound. It is clamped to the string length, so the whole
        // string is drawn.
        return drawTextLine(g, textId, 0, 400, x, y, xAnchor, font_flags, fontColors, -1);
    }

    // textId -2 draws the contents of textBuffer.
    public static final int drawTextLine(Graphics g, int textId, int inicial_char, int last_char, int x, int y, int xAnchor, int font_flags, int fontColors, int character) {
        if (textId == -1)
            return x;

        String itemName;

        if (textId == -2) {
            itemName = textBuffer;
        } else {
            itemName = getString(textId);
        }

        if (itemName == null)
            return x;

        int spacing = 1;
        SpriteSheet font;

        if ((font_flags & 0x10) != 0) {
            font = fonts[1];
            if ((font_flags & 1) != 0)
                spacing = 2;
        } else {
            font = fonts[0];
        }

        // Font 0 without flag 1 is drawn 2 pixels higher.
        if ((font_flags & 0x10) == 0 && (font_flags & 1) == 0)
            y -= 2;

        if ((xAnchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
            int line_width = 0;

            for (int i = inicial_char; i < Math.min(last_char, itemName.length()); ++i) {
                line_width += charWidth(itemName.charAt(i), font_flags, character);
            }

            if ((xAnchor & Graphics.HCENTER) != 0)
                x -= (line_width + 1) >> 1;
            else
                x -= line_width;
        }

        font.selectPalette(fontColors);

        for (int i = inicial_char; i < Math.min(last_char, itemName.length()); ++i) {
            int fChar;
            int baseChar = fChar = charIndex(itemName.charAt(i), font_flags);

            // Digits may use their own palette and alternate glyphs
            if (character > -1) {
                // Frames 15..24 are the digits '0'..'9'. Adding 137 moves them to 152..161, the
                // same alternate run that charIndex uses.
                if ((fChar <= 24) && (fChar >= 15)) {
                    font.selectPalette(character);
                    fChar += 137;
                } else
                    font.selectPalette(fontColors);
            }

            if ((fChar >= 0) && (fChar < font.frameCount)) {
                font.drawFrame(g, fChar, x, y, 0);
                // The advance uses the width of the unshifted glyph.
                x += font.getFrameSize(baseChar, character) + spacing;
            } else
                x += 4;
        }

        // Returns the next pen x, so calls can be chained along a line.
        return x + spacing;
    }

    public static final void fillScreen(Graphics g, int color, boolean inViewport) {
        g.setColor(color);

        if (inViewport) {
            g.setClip(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, Viewport.footerY);
            g.fillRect(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, Viewport.footerY);
            return;
        }
        // The full 240 × 320 screen, not the viewport.
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }

    public static final void drawHorizontalBars(Graphics g, int x, int y, int w, int fillW, int fcolor, int bcolor) {
        g.setClip(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, Viewport.footerY);
        g.setColor(bcolor);
        // The background is drawn at full width first, then the fill is painted over it.
        g.fillRect(x, y, w, 2);

        g.setColor(fcolor);
        g.fillRect(x, y, fillW, 2);
    }

    public static final void drawBar(Graphics g, int x, int y, int borderW, int w, int bcolor) {
        g.setClip(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, Viewport.footerY);

        g.setColor(bcolor);
        g.fillRect(x, y, w, 4);
        // -7829368 is 0xFF888888, a mid grey outline whose width borderW is independent of the
        // fill width.
        g.setColor(-7829368);
        g.drawRect(x, y, borderW, 4);
    }

    private static void initStars() {
        // 8 bands × 20 rows × 2 insets = 320 values. Each inset is 0..49 random, plus 20 per band,
        // plus (row - 10)^2, so rows near the middle are wider.
        stars = new int[320];
        int h = 0;

        for (int j = 0; j < 8; ++j) {
            for (int i = 0; i < 20; ++i) {
                int z = i - 10;
                if (z < 0)
                    z = -z;
                z = z * z;
                stars[h++] = Math.abs(random.nextInt() % 50) + (j * 20) + z;
                stars[h++] = Math.abs(random.nextInt() % 50) + (j * 20) + z;
            }
        }
    }

    private static void drawStars(Graphics g, int init, int end) {
        int h = 0;
        for (int f = 0; f < init; ++f) {
            g.setColor(colors[f]);
            for (int i = 0; i < 20; ++i) {
                // Both insets shrink by end * 10. A row is drawn only while its left edge is not
                // past its right edge. colors needs at least `init` entries.
                int xanchor = stars[h++] - (end * 10);
                int width = 240 - stars[h++] + (end * 10);
                if (width >= xanchor)
                    g.drawLine(xanchor, 150 + i, width, 150 + i);
            }
        }
    }

    private static boolean drawStarsTransition(Graphics g) {
        // stars is only built at frame 2, so later frames assume frame 2 has run. Frames 0 and 1
        // draw nothing.
        if (transitionFrame == 2) {
            fillScreen(g, 0, false);
            initStars();
        }
        if (transitionFrame >= 3 && transitionFrame <= 11) {
            fillScreen(g, 0, false);
        }
        if (transitionFrame >= 3 && transitionFrame <= 6) {
            // `-` binds tighter than `<<`. Frames 3..6 draw 2, 4, 6 and 8 bands, shrinking by 14,
            // 10, 6 and 2; frames 7..10 reuse the band count as the shrink.
            int bands = transitionFrame - 2 << 1;
            drawStars(g, bands, 2 * (9 - bands));
        }
        if (transitionFrame >= 7 && transitionFrame <= 10) {
            int bands = transitionFrame - 6 << 1;
            drawStars(g, bands, bands);
        }
        // Frees the star table and reports the transition as finished.
        if (transitionFrame > 11) {
            stars = null;
            fillScreen(g, 0, false);
            return false;
        }
        return true;
    }

    // Walks the segment in 12-bit fixed point; on a hit lastInGrid holds the hit point.
    public static final boolean traceLine(int x0, int y0, int x1, int y1, int _collisionColumns, int fine, int[] lastInGrid) {
        traceDeltaX = x1 - x0;
        traceDeltaY = y1 - y0;

        // Two samples per tile along the longer axis, plus one so `steps` is never zero and the
        // divisions below are safe. For example, dx = 64, dy = 0, tileShift = 4 gives (4 << 1) + 1
        // = 9 steps of (64 << 12) / 9.
        int steps = Math.max(Math.abs(traceDeltaX) >> tileShift, Math.abs(traceDeltaY) >> tileShift) << 1;
        steps++;

        int startX;
        // Coordinates are shifted left by 12, so their magnitude must stay below 524288 or the int
        // overflows.
        lastInGrid[0] = startX = x0 << 12;
        int startY;
        lastInGrid[1] = startY = y0 << 12;
        int stepX = (traceDeltaX << 12) / steps;
        int stepY = (traceDeltaY << 12) / steps;
        // The probe starts one step ahead of lastInGrid, so on a hit lastInGrid is the last sample
        // before the blocking tile, not the blocking sample itself.
        int testX = startX + stepX;
        int testY = startY + stepY;

        for (int step = 0; step < steps - 1; ++step) {
            testX += stepX;
            testY += stepY;
            lastInGrid[0] += stepX;
            lastInGrid[1] += stepY;
            // A tile blocks only when its flags are strictly greater than `_collisionColumns`.
            if (getTileFlags(testX >> 12, testY >> 12, true, fine) > _collisionColumns) {
                lastInGrid[0] >>= 12;
                lastInGrid[1] >>= 12;
                return true;
            }
        }
        // When nothing blocks, the exact end point is returned rather than the accumulated sum,
        // which may be off by rounding.
        lastInGrid[0] = x1;
        lastInGrid[1] = y1;

        return false;
    }

    public static final boolean containsPoint(short[] ref, int x, int y) {
        // The rectangle is {left, top, right, bottom} with inclusive edges, so points on the
        // border count as inside.
        if (x < ref[0])
            return false;
        if (x > ref[2])
            return false;
        if (y < ref[1])
            return false;
        if (y > ref[3])
            return false;

        return true;
    }

    public static final boolean intersects(short[] data1, short[] data2) {
        // Rectangles that only touch at an edge count as intersecting.
        if (data1[2] < data2[0]) {
            return false;
        } else if (data1[0] > data2[2]) {
            return false;
        } else if (data1[3] < data2[1]) {
            return false;
        } else if (data1[1] > data2[3]) {
            return false;
        }
        return true;
    }

    public static final byte computeDirection(int shift, int x, int y) {
        byte dir;

        // Direction 0 points to negative y and the numbers increase toward positive x. `shift` is
        // also the number of directions: shift >> 2 is a quarter turn, so 8 gives 0..7 and 12
        // gives 0..11. A zero vector returns 8.
        if (x == 0) {
            if (y == 0)
                dir = 8;
            else if (y > 0)
                dir = (byte) (shift >> 1);
            else
                dir = 0;
        } else if (y == 0) {
            if (x > 0)
                dir = (byte) (shift >> 2);
            else
                dir = (byte) ((shift >> 1) + (shift >> 2));
        } else {
            // The slope |y| / |x| is scaled by 2^shift. At shift 8, 106 is about 0.41 and 618 is
            // about 2.41, so the diagonal sector covers slopes between those two values.
            int rel = (Math.abs(y) << shift) / Math.abs(x);

            if (shift == 8) {
                if (rel < 106) {
                    if (x > 0)
                        dir = 2;
                    else
                        dir = 6;
                } else if (rel < 618) {
                    if (x > 0) {
                        if (y > 0)
                            dir = 3;
                        else
                            dir = 1;
                    } else {
                        if (y < 0)
                            dir = 7;
                        else
                            dir = 5;
                    }
                } else {
                    if (y > 0)
                        dir = 4;
                    else
                        dir = 0;
                }
            } else {
                if (rel < 800) {
                    if (x > 0)
                        dir = 3;
                    else
                        dir = 9;
                } else if (rel < 4095) {
                    if (x > 0) {
                        if (y > 0)
                            dir = 4;
                        else
                            dir = 2;
                    } else {
                        if (y < 0)
                            dir = 10;
                        else
                            dir = 8;
                    }
                } else if (rel < 15286) {
                    if (x > 0) {
                        if (y > 0)
                            dir = 5;
                        else
                            dir = 1;
                    } else {
                        if (y < 0)
                            dir = 11;
                        else
                            dir = 7;
                    }
                } else {
                    if (y > 0)
                        dir = 6;
                    else
                        dir = 0;
                }
            }
        }
        return dir;
    }

    public static final boolean hasMovement(int animIndex, int x, int y) {
        // Only the sign of each direction component is used. The result is true when the offset
        // has a positive component along the animation's direction.
        if (Actor.dirX[animIndex] < 0)
            x = -x;
        else if (Actor.dirX[animIndex] == 0)
            x = 0;

        if (Actor.dirY[animIndex] < 0)
            y = -y;
        else if (Actor.dirY[animIndex] == 0)
            y = 0;

        if (x + y > 0)
            return true;
        else
            return false;
    }

    public static final int approxDistance(int x, int y) {
        x = Math.abs(x);
        y = Math.abs(y);
        int m = Math.min(x, y);
        // Octagonal estimate of the vector length without a square root. For (100, 100): 200 - 50
        // - 25 + 12 = 137, against a true 141.
        return x + y - (m >> 1) - (m >> 2) + (m >> 3);
    }

    // type: 0 byte, 1 short, 2 int, 3 unsigned byte, otherwise unsigned short
    public static final int readValue(DataInputStream dis, int type) {
        try {
            if (type == 0)
                return dis.readByte();
            else if (type == 1) {
                int val = dis.readShort();
                return val;
            } else if (type == 2)
                return dis.readInt();
            else if (type == 3)
                return dis.readUnsignedByte();

            return dis.readUnsignedShort();
        } catch (Throwable e) {
            // Throwing the result of rethrow lets the catch path end without a return value.
            throw rethrow(e);
        }

    }

    public static final byte[] readSizedBytes(DataInputStream dis, int sizeType) {
        byte a[] = readByteArray(dis, readValue(dis, sizeType));
        return a;
    }

    public static final byte[] readByteArray(DataInputStream dis, int size) {
        try {
            byte a[] = new byte[size];
            dis.read(a);
            return a;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
}
