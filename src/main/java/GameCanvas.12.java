import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    // --- Sprites ---
    public static Actor playerSprite;
    public static Actor bossSprite;
    public static Actor aimSprite;
    public static Actor[] sprites;
    public static Actor activeMenu = null;
    public static byte currentLayer2 = -1;
    public static int clipMinX;
    public static int mapRight;
    public static int clipMinY;
    public static int mapBottom;
    public static int[] layerWidths;
    public static int[] layerOriginX;
    public static int[] entityStats;
    public static byte[][] tileFlags;
    public static int tileSize;
    public static short cameraX;
    public static short cameraY2;
    public static boolean paused;
    public static byte gameState2 = 8;
    public static byte difficulty;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static boolean justArrived;
    public static Image backdropImage;
    public static Graphics bufferGraphics2;
    public static SpriteSheet[] audioClips;
    public static SpriteSheet[] layerPair = new SpriteSheet[2];
    public static short[][] animationFrames;
    public static byte[][][] layerData;
    public static int alignedWidth;
    public static int alignedHeight;
    public static byte[][] collisionMap;
    public static int dialogHeight;
    public static byte[] roundFlags;
    public static short[] keyBuffer;
    public static boolean loadingDone;
    public static int introTimer;
    public static byte difficulty3;
    public static boolean attackMode;
    public static boolean midiRestart;
    public static boolean interrupted;
    public static int[] cooldowns;
    public static int lastHudValue;
    public static boolean compactLayout;
    public static int currentMidi;
    public static byte[][] midiData;
    public static Player midiPlayer;
    public static Player[] wavePlayers;
    public static boolean forceMidi;
    public static int dirtyLeft;
    public static int dirtyRight;
    public static int dirtyTop;
    public static int dirtyBottom;
    public static boolean freeScroll;

    public static final boolean readLayers(long layerMask, DataInputStream stream, boolean stopAboveMask) {
        try {
            int layer = readValue(stream, 3);
            if (layer == 255)
                return false;
            // Total byte length of this layer's record, used to skip it when the layer is not in
            // layerMask.
            int size = (readValue(stream, 4));
            long bit = 1L << layer;
            // Stops reading once a layer's bit is above every requested bit, so later layers are
            // left untouched. When this flag is false, the whole stream is walked to the 255
            // terminator.
            if (stopAboveMask && bit > layerMask)
                return false;

            if ((layerMask & bit) != 0L) {
                Actor.spriteIndex[layer] = readValue(stream, 1);

                int frameSize;
                if (audioClips[Actor.spriteIndex[layer]] == null) {
                    size = (readValue(stream, 4));
                    // Colour data is kept only when no SpriteSheet is loaded for this sprite
                    // index. Its stored count is in four-byte units.
                    Actor.colorData[layer] = readByteArray(stream, size << 2);
                } else {
                    Actor.colorData[layer] = null;
                    stream.skipBytes((readValue(stream, 4)) << 2);
                }

                size = (readValue(stream, 4));
                Actor.regionOffsets[layer] = new short[size + 1];
                int regionSize = 0;

                int i;
                for (i = 1; i <= size; ++i) {
                    // Region sizes are stored in four-byte units and summed into end offsets, with
                    // offsets[0] left at 0. Sizes 2 and 3 give offsets 0, 8, 20 and a 20-byte
                    // regionData.
                    regionSize += readValue(stream, 3) << 2;
                    Actor.regionOffsets[layer][i] = (short) regionSize;
                }

                Actor.regionData[layer] = readByteArray(stream, regionSize);
                System.gc();
                size = (readValue(stream, 4));
                Actor.frameIndexTable[layer] = new short[size + 1];
                frameSize = 0;

                for (i = 1; i <= size; ++i) {
                    // Same cumulative scheme as the regions, but the sizes are plain byte counts.
                    frameSize += readValue(stream, 3);
                    Actor.frameIndexTable[layer][i] = (short) frameSize;
                }

                Actor.frameData[layer] = readByteArray(stream, frameSize);
            } else {
                // Layers not requested are skipped whole, and their tables are cleared.
                stream.skipBytes(size);
                Actor.colorData[layer] = null;
                Actor.regionOffsets[layer] = null;
                Actor.regionData[layer] = null;
                Actor.frameIndexTable[layer] = null;
                Actor.frameData[layer] = null;
            }

            return true;
        } catch (Exception e) {
            // Any read error ends loading the same way the 255 terminator does.
            return false;
        }
    }

    public static final Actor readSprite(int index, DataInputStream stream, int remaining) {
        int template = (readValue(stream, 3));
        int overrides = (readValue(stream, 3));
        remaining -= 2;
        short typeFlags;
        // The mask -128 tests bit 7 and every higher bit. Any of them means the type flags are
        // read from the stream instead of the template.
        if ((overrides & -128) != 0) {
            typeFlags = (short) readValue(stream, 1);
            remaining -= 2;
        } else {
            typeFlags = animationFrames[template][0];
        }

        Actor actor;
        // Follower takes precedence over Enemy when both flag bits are set.
        if ((typeFlags & 4096) != 0)
            actor = new Follower();
        else if ((typeFlags & 256) != 0)
            actor = new Enemy();
        else
            actor = new Actor();

        actor.id = (short) index;
        actor.flags = typeFlags & 65535;
        actor.sheetId = (byte) animationFrames[template][1];
        short packed;
        if ((overrides & 64) != 0) {
            actor.state = (byte) readValue(stream, 3);
            --remaining;
        } else {
            actor.state = (byte) animationFrames[template][2];
        }

        actor.bounds = new short[4];
        if ((overrides & 32) != 0) {
            actor.bounds[0] = (short) readValue(stream, 1);
            actor.bounds[1] = (short) readValue(stream, 1);
            actor.bounds[2] = (short) readValue(stream, 1);
            actor.bounds[3] = (short) readValue(stream, 1);
            remaining -= 8;
        } else {
            actor.bounds[0] = animationFrames[template][3];
            actor.bounds[1] = animationFrames[template][4];
            actor.bounds[2] = animationFrames[template][5];
            actor.bounds[3] = animationFrames[template][6];
        }

        actor.offsetX = (short) readValue(stream, 1);
        actor.offsetY = (short) readValue(stream, 1);
        remaining -= 4;
        // Template rows hold flags, sheet, state and four bounds in slots 0-6. The remainder is
        // copied so overrides do not alter the shared template.
        index = animationFrames[template].length - 7;
        actor.params = new short[index];
        System.arraycopy(animationFrames[template], 7, actor.params, 0, index);

        // each override packs a 4-bit parameter index, an 11-bit value and a sign bit
        for (index = 0; index < (remaining >> 1); ++index) {
            packed = (short) readValue(stream, 1);
            int paramIndex = (packed & 30720) >> 11;
            // Bits 11-14 of the word pick the parameter slot (0..15), bits 0-10 give the magnitude
            // (0..2047) and bit 15 negates it. For example, 34821 gives slot 1, value 5, stored as
            // -5. A slot at or past params.length throws.
            actor.params[paramIndex] = (short) ((packed & 2047) >> 0);
            if ((packed & -32768) != 0)
                actor.params[paramIndex] = (short) (-actor.params[paramIndex]);
        }

        // type is read after overrides, so an override of slot 0 changes it.
        actor.type = actor.params[0];
        return actor;
    }

    public static final void drawHud(int part, int slot, int value) {
        // In attackMode nothing is drawn. The 240x21 buffer is created on first use.
        if (!attackMode) {

            if (backBuffer == null) {
                backBuffer = Image.createImage(240, 21);
                bufferGraphics = backBuffer.getGraphics();
            }
            int n;
            switch (part) {
            case 0:
                bufferGraphics.setColor(9290478);
                bufferGraphics.drawLine(0, 0, 240, 0);
                bufferGraphics.setColor(3431020);
                bufferGraphics.fillRect(0, 1, 240, 20);
                bossSprite.placeAt(5, 0, 113, 22);
                bossSprite.paintSprite(bufferGraphics, true);
                bossSprite.placeAt(4, 0, 135, 22);
                bossSprite.paintSprite(bufferGraphics, true);
                bossSprite.placeAt(6, 0, 76, 22);
                bossSprite.paintSprite(bufferGraphics, true);
                bossSprite.placeAt(4, 0, 98, 22);
                bossSprite.paintSprite(bufferGraphics, true);
                break;
            case 1:
            default:
                break;
            case 2:
                if (activeMenu == null) {
                    // The displayed count is capped at 8 or 2 according to difficulty3.
                    if (difficulty3 == 8 && value > 8)
                        value = 8;
                    else if (difficulty3 == 2 && value > 2)
                        value = 2;

                    if (slot == 0)
                        bossSprite.placeAt(4, value, 135, 22);
                    else
                        bossSprite.placeAt(4, value, 98, 22);

                    bossSprite.paintSprite(bufferGraphics, true);
                }
                break;
            case 3:
                if (activeMenu == null) {

                    if (value > 0) {
                        n = value;
                        // Picks the icon by thresholds: above 180, above 132, above 66, or
                        // otherwise. Slot n is drawn at x = 150 + 22n, so slot 2 lands at 194.
                        if (value > 180)
                            bossSprite.placeAt(1, 0, 150 + slot * 22, 22);
                        else if (n > 132)
                            bossSprite.placeAt(40, 0, 150 + slot * 22, 22);
                        else if (n > 66)
                            bossSprite.placeAt(41, 0, 150 + slot * 22, 22);
                        else
                            bossSprite.placeAt(42, 0, 150 + slot * 22, 22);

                        bossSprite.paintSprite(bufferGraphics, true);
                    } else if (slot > -1) {
                        bossSprite.placeAt(3, 0, 150 + slot * 22, 22);
                        bossSprite.paintSprite(bufferGraphics, true);
                    }
                }
                break;
            case 5:
            case 8:
                // The text is redrawn only when the value changes. Part 7 sets lastHudValue to -2
                // to force the next redraw.
                if (value != lastHudValue) {
                    lastHudValue = value;
                    drawHud(6, 0, 0);
                    bufferGraphics.setColor(-9993830);
                    bufferGraphics.drawLine(0, 1, 240, 1);
                    drawText(bufferGraphics, value, Viewport.centerX, 2, 17, 0, 1);

                } else {
                    // Both early returns, here and in part 6, skip the trailing frame-7 paint and
                    // cooldowns[7].
                    return;
                }
                break;
            case 6:
                bufferGraphics.setClip(0, 0, 240, 21);
                bufferGraphics.setColor(value);
                bufferGraphics.fillRect(0, 0, 240, 21);
                return;
            case 7:
                lastHudValue = -2;
                drawHud(0, 0, 0);
                drawHud(9, 0, 0);
                drawHud(2, 0, Follower.sideCounts[0]);
                drawHud(2, 1, Follower.sideCounts[1]);

                for (n = Follower.spawnCount; --n >= 0;) {
                    // Clearing bit 11 of the slot entry yields the sprite index.
                    Follower follower = (Follower) sprites[Follower.slots[n] & -2049];
                    drawHud(3, follower.slot, follower.health);
                }
                break;
            case 9:
                if (Follower.mode == 0)
                    bossSprite.placeAt(37, 0, 21, 22);
                else {
                    if (Follower.mode == 8)
                        bossSprite.placeAt(38, 0, 21, 22);
                    else if (Follower.mode == 1)
                        bossSprite.placeAt(39, 0, 21, 22);

                }
                bossSprite.paintSprite(bufferGraphics, true);
                break;
            }
            bossSprite.placeAt(7, 0, 14, 21);
            bossSprite.paintSprite(bufferGraphics, true);
            cooldowns[7] = 1;
        }
    }

    public static final void queueSound(int key, byte channel, int extra) {
        byte soundId;
        if (!paused) {
            if (channel == 1) {
                // Channel 1 is throttled: while cooldowns[4] and this channel's round flag are
                // both positive, new requests are dropped.
                if (cooldowns[4] > 0 && roundFlags[channel] > 0)
                    return;

                cooldowns[4] = 1;
                setState((byte) 2, 20 + extra);
                soundId = -1;
                switch (key) {
                case 47:
                    soundId = 11;
                    break;
                case 48:
                case 61:
                    soundId = 10;
                    break;
                case 49:
                case 50:
                    soundId = 2;
                    if (Follower.target != null && Follower.target.type == 7) {
                        soundId = 9;
                        if (Follower.swingTimer < 0)
                            Follower.pendingUse = true;
                    }
                    break;
                case 51:
                    soundId = -1;
                    break;
                case 54:
                case 55:
                    soundId = 12;
                }

                playSound(soundId);
            } else {
                // Key 46 plays sound 1 before the throttle check, so it sounds even when the rest
                // is dropped.
                if (key == 46)
                    playSound(1);

                if (loadingDone && roundFlags[channel] > 0)
                    return;

                loadingDone = true;
            }

            // Reached only by requests that passed the throttle. It records the channel's counter
            // and its last key.
            roundFlags[channel] = (byte) (20 + extra);
            keyBuffer[channel] = (short) key;
        }
    }

    public static final void loadSounds(int soundId) {
        System.out.println(10);
        try {
            DataInputStream in;
            if (soundId > -1) {
                if (soundId >= 10 || forceMidi) {
                    // In game states 17, 2 and 25, a pending midiRestart keeps the current player
                    // instead of building a new one.
                    if ((gameState2 == 17 || gameState2 == 2 || gameState2 == 25) && midiRestart) {
                        System.out.println("WQE");
                        return;
                    }

                    // A sound filtered out at load has null data here. The resulting exception is
                    // swallowed by the outer catch.
                    ByteArrayInputStream midiStream = new ByteArrayInputStream(midiData[soundId]);
                    System.out.println("midi");
                    midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
                    return;
                }
            } else {
                in = new DataInputStream(
                        (new String("/s")).getClass().getResourceAsStream("/s"));

                int count = in.readUnsignedByte();
                System.out.println("SndCount = " + count);
                wavePlayers = new Player[count];
                midiData = new byte[count][];
                int i;
                int length;
                for (i = 0; i < count; ++i) {
                    length = in.readUnsignedShort();
                    // bit i of the mask tells whether sound i is needed in the current game state
                    if ((1 << i & (24 == gameState2 ? (attackMode ? 354339
                            : (difficulty > 5 ? 1146839 : (difficulty == 0 ? 229343 : 622551))) : 98305)) != 0) {
                        System.out.println("i=" + i);
                        midiData[i] = new byte[length];
                        in.read(midiData[i], 0, length);
                        // Entries below 10 become realized and prefetched wave players. The rest
                        // stay as raw bytes that a midi player is built from on demand.
                        if (i < 10)
                            try {
                                System.out.println("Player num =" + i);
                                InputStream waveStream = new ByteArrayInputStream(midiData[i]);
                                wavePlayers[i] = Manager.createPlayer(waveStream, "audio/x-wav");
                                wavePlayers[i].realize();
                                wavePlayers[i].prefetch();
                                waveStream.close();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    } else {
                        in.skipBytes(length);
                    }

                    System.gc();
                }

                in.close();
                currentMidi = -1;
                loadSounds(1);
            }
        } catch (Exception e) {
            return;
        }
    }

    public static final void releaseMidi() {
        midiData = (byte[][]) null;
        midiPlayer = null;
    }

    public static final void playSound(int soundId) {
        // An interrupt suppresses exactly one request for sound 16 and then clears itself.
        if (interrupted && soundId == 16) {
            System.out.println("RETURNING CAUSE OF INTERRUPT");
            interrupted = false;
            return;
        }

        System.out.println("minframe:73");
        try {
            // Sound plays only with compactLayout. Negative ids such as -1 from queueSound are
            // ignored.
            if (compactLayout && soundId >= 0) {
                if (soundId >= 0)
                    if (midiPlayer == null || soundId == 0 || soundId > currentMidi
                            || (soundId <= currentMidi && midiPlayer.getState() != 400)) {
                        // The midi player is stopped before either branch, so a wave or a new midi
                        // never overlaps the old midi.
                        stopSound(10);
                        currentMidi = -1;
                        System.gc();

                        if (soundId < 10) {
                            if (wavePlayers[soundId].getState() != 400) {
                                System.out.println("playing wave" + soundId);
                                System.out.println(System.currentTimeMillis());
                                wavePlayers[soundId].start();
                                System.currentTimeMillis();
                                midiRestart = false;
                            }
                        } else {
                            loadSounds(soundId);
                            midiPlayer.start();
                            midiRestart = false;
                        }

                        // Set only after a successful start. An exception drops the request and
                        // leaves currentMidi at -1.
                        currentMidi = soundId;
                    }

                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void stopSound(int soundId) {
        System.out.println("SoundStop" + soundId);
        try {
            if (soundId >= 0) {
                if (midiPlayer != null) {
                    // Only ids of 10 and above act, and only on a started midi player. Wave
                    // players are never stopped here. Closing and clearing it makes the next play
                    // build a new player.
                    if (soundId >= 10)
                        try {
                            if (midiPlayer.getState() == 400) {
                                System.out.println("STOP THE FUCKIN PLAYER");
                                midiPlayer.stop();
                                midiPlayer.close();
                                midiPlayer = null;
                            }
                            return;
                        } catch (Exception e) {
                            return;
                        }
                } else {
                    return;
                }
            }

        } catch (Exception e) {
            return;
        }

    }

    public final void stopMidi() {
        try {
            // Errors are swallowed, including when no player exists.
            midiPlayer.stop();
            midiPlayer.close();
            midiPlayer = null;
        } catch (Exception e) {
        }
    }

    public static final void drawMap(Graphics graphics) {
        int from;
        int colFirst = cameraX / tileSize;
        // Integer division truncates toward zero, so negative cameras are floored by hand. For
        // example, cameraX -5 with tileSize 16 gives column -1, not 0.
        if (cameraX < 0 && cameraX % tileSize != 0)
            colFirst--;

        int colLast = colFirst + (Viewport.screenWidth / tileSize);
        int rowFirst = cameraY2 / tileSize;
        if (cameraY2 < 0 && cameraY2 % tileSize != 0)
            rowFirst--;

        int rowLast = rowFirst + (Viewport.footerY / tileSize + 1);
        // On arrival the whole visible tile range is drawn into the backdrop and becomes the
        // reference range for incremental scrolling.
        if (justArrived) {
            justArrived = false;
            drawTiles2(bufferGraphics2, colFirst, rowFirst, colLast, rowLast);
            // dirtyLeft..dirtyRight and dirtyTop..dirtyBottom hold the tile range currently drawn
            // into the backdrop.
            dirtyLeft = colFirst;
            dirtyTop = rowFirst;
            dirtyRight = colLast;
            dirtyBottom = rowLast;
        }

        // Only the columns exposed by the scroll are redrawn. If dirty was 3..18 and the view is
        // now 4..19, only column 19 is drawn. The rest already sit in the wrapping backdrop.
        if (dirtyLeft != colFirst) {
            int colTo;
            if (dirtyLeft < colFirst) {
                from = dirtyRight + 1;
                colTo = colLast;
            } else {
                from = colFirst;
                colTo = dirtyLeft - 1;
            }

            drawTiles2(bufferGraphics2, from, rowFirst, colTo, rowLast);
            dirtyLeft = colFirst;
            dirtyRight = colLast;
        }

        // Runs after the column update, so newly exposed rows are drawn across the new column
        // range.
        if (dirtyTop != rowFirst) {
            int rowTo;
            if (dirtyTop < rowFirst) {
                from = dirtyBottom + 1;
                rowTo = rowLast;
            } else {
                from = rowFirst;
                rowTo = dirtyTop - 1;
            }

            drawTiles2(bufferGraphics2, colFirst, from, colLast, rowTo);
            dirtyTop = rowFirst;
            dirtyBottom = rowLast;
        }

        // the tile buffer wraps around, so the visible area may be split into up to four pieces
        int cx1 = (cameraX + alignedWidth) % alignedWidth;
        int cy1 = (cameraY2 + alignedHeight) % alignedHeight;
        int cx2 = (cameraX + Viewport.screenWidth) % alignedWidth;
        int cy2 = (cameraY2 + Viewport.footerY) % alignedHeight;
        if (cx2 > cx1)
            if (cy2 > cy1)
                drawImageRegion(graphics, cx1, cy1, Viewport.screenWidth, Viewport.footerY, Viewport.baseOffset,
                        Viewport.fontHeight);
            else {
                drawImageRegion(graphics, cx1, cy1, Viewport.screenWidth, Viewport.footerY - cy2, Viewport.baseOffset,
                        Viewport.fontHeight);
                drawImageRegion(graphics, cx1, 0, Viewport.screenWidth, cy2, Viewport.baseOffset,
                        Viewport.fontHeight + Viewport.footerY - cy2);
            }
        else if (cy2 > cy1) {
            drawImageRegion(graphics, cx1, cy1, Viewport.screenWidth - cx2, Viewport.footerY, Viewport.baseOffset,
                    Viewport.fontHeight);
            drawImageRegion(graphics, 0, cy1, cx2, Viewport.footerY, Viewport.baseOffset + Viewport.screenWidth - cx2,
                    Viewport.fontHeight);
        } else {
            drawImageRegion(graphics, cx1, cy1, Viewport.screenWidth - cx2, Viewport.footerY - cy2, Viewport.baseOffset,
                    Viewport.fontHeight);
            drawImageRegion(graphics, cx1, 0, Viewport.screenWidth - cx2, cy2, Viewport.baseOffset,
                    Viewport.fontHeight + Viewport.footerY - cy2);
            drawImageRegion(graphics, 0, cy1, cx2, Viewport.footerY - cy2,
                    Viewport.baseOffset + Viewport.screenWidth - cx2, Viewport.fontHeight);
            drawImageRegion(graphics, 0, 0, cx2, cy2, Viewport.baseOffset + Viewport.screenWidth - cx2,
                    Viewport.fontHeight + Viewport.footerY - cy2);
        }

    }

    public static final void drawTiles2(Graphics g, int firstCol, int firstRow, int lastCol, int lastRow) {
        int startX = (firstCol * tileSize + alignedWidth) % alignedWidth;
        int py = (firstRow * tileSize + alignedHeight) % alignedHeight;

        for (int mapRow = firstRow; mapRow <= lastRow; mapRow++) {
            int px = startX;
            for (int mapCol = firstCol; mapCol <= lastCol; mapCol++) {
                int tileIndex;
                // Tiles outside the clip range, and tiles hidden by the paused or 32 flag checks,
                // are filled black.
                if (mapCol >= clipMinX && mapCol < mapRight && mapRow >= clipMinY && mapRow < mapBottom)
                    tileIndex = (mapRow - entityStats[currentLayer2]) * layerWidths[currentLayer2]
                            + mapCol - layerOriginX[currentLayer2];
                else
                    tileIndex = -1;

                if (paused && tileIndex != -1 && (tileFlags[currentLayer2][tileIndex] & 64) == 0)
                    tileIndex = -1;

                g.setClip(px, py, tileSize, tileSize);
                if (tileIndex >= 0 && (freeScroll || (tileFlags[currentLayer2][tileIndex] & 32) == 0)) {
                    byte flagBytes = collisionMap[currentLayer2][tileIndex >> 1];
                    int layerStep = 1;
                    if (attackMode)
                        layerStep = 2;

                    // Layer 1 is drawn first and layer 0 over it. In attackMode only layer 1 is
                    // drawn. An empty layer 1 is painted black, while an empty layer 0 leaves
                    // layer 1 showing.
                    for (int layer = 1; layer >= 0; layer -= layerStep) {
                        byte rowTile;
                        if ((rowTile = layerData[currentLayer2][layer][tileIndex]) != -1) {
                            int tile = rowTile & 255;
                            g.setClip(px, py, tileSize, tileSize);
                            int flags = 0;
                            // two draw flag bits per layer, four per tile, two tiles per byte
                            int bit = 1 << 5 - ((tileIndex & 1) << 2) + (layer << 1);
                            if ((flagBytes & bit) != 0)
                                flags = 1;

                            if ((flagBytes & bit >> 1) != 0)
                                flags |= 2;

                            layerPair[layer].drawFrame(g, tile, px, py, flags);
                        } else if (layer > 0) {
                            g.setColor(0);
                            g.fillRect(px, py, tileSize, tileSize);
                        }
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(px, py, tileSize, tileSize);
                }

                // Backdrop coordinates wrap at the aligned size, matching the modulo used when
                // drawMap blits it.
                if ((px += tileSize) >= alignedWidth)
                    px -= alignedWidth;
            }

            if ((py += tileSize) >= alignedHeight)
                py -= alignedHeight;
        }

        drawWrapped(g, firstCol, firstRow, lastCol, lastRow);
    }

    public static final void drawImageRegion(Graphics g, int cx1, int cy1, int cx2, int cy2, int cx3, int cy3) {
        // Clips to the destination rectangle and offsets the whole backdrop so backdrop pixel
        // (cx1, cy1) lands at (cx3, cy3). Here cx2 and cy2 are the width and height. Anchor 20 is
        // TOP|LEFT.
        g.setClip(cx3, cy3, cx2, cy2);
        g.drawImage(backdropImage, cx3 - cx1, cy3 - cy1, 20);
    }

}
