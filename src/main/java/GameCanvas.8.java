import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Actor playerSprite;
    public static Actor bossSprite;
    public static Actor arrowSprite;
    public static Actor aimSprite;
    public static Actor iconSprite;
    public static Actor ally;
    public static Actor overlayPanel;
    public static int elapsedTicks = 0;
    public static byte gameState;
    public static int actionTimer;
    public static World activeWorld = null;
    public static Actor activeMenu = null;
    public static byte currentLayer2 = -1;
    public static int clipMinX;
    public static int mapBottom;
    public static int cameraY3;
    public static int[] layerWidths;
    public static int tileSize;
    public static short cameraX;
    public static short cameraY2;
    public static short cameraFocusX;
    public static short cameraMaxY;
    public static short[] viewBounds = new short[4];
    public static Actor dialogPanel;
    public static Actor[] activeActors;
    public static short[] activeActorIds;
    public static short drawHead = -1;
    public static int actionCode;
    public static boolean paused;
    public static byte gameState2 = 8;
    public static int[] hudFlags;
    public static boolean justArrived;
    public static short[] animFrames2;
    public static short[] animFramesAlt;
    public static int alignedWidth;
    public static int alignedHeight;
    public static int dialogY;
    public static int dialogWidth;
    public static boolean pendingReset;
    public static int cameraTick;
    public static int animDelayCounter;
    public static int animStep;
    public static int animFrame2;
    public static int animEnd;
    public static int hudValue;
    public static int dialogStep;
    public static int dirty;
    private static Actor badge;
    public static boolean attackMode;
    public static boolean flagO;
    public static boolean firstFrame;
    public static short activeMenuItem;
    private static Actor hoverSprite;
    private static Image offscreenImage;
    public static int hudOffsetX;
    public static int hudOffsetY;
    public static byte dialogTimer;
    public static byte dialogFlag;
    public static int deltaX;
    public static int deltaY;
    public static int absDeltaX;
    public static int absDeltaY;
    private static int pushX;
    private static int pushY;
    private static int remainX;
    private static int remainY;
    private static int stepX;
    private static int stepY;
    private static int pushSteps;
    public static int[] cooldowns;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static short[] waypointX;
    public static short[] waypointY;
    public static byte[] waypointFlags;
    public static int waitFrames;
    public static int[] effectSlotsA;
    public static int[] effectSlotsC;
    public static int[] effectSlotsB;
    public static int cameraX2;
    public static int cameraY;
    public static boolean freeScroll;

    public static final void updateCamera() {
        if (ally != null) {
            cameraX = (short) (ally.posX - Viewport.centerX);
            cameraY2 = (short) (ally.posY - Viewport.centerY);
            if (!freeScroll) {
                if (cameraX < 0) {
                    cameraX = 0;
                } else if (cameraX > cameraFocusX) {
                    cameraX = cameraFocusX;
                }
                if (cameraY2 < 0) {
                    cameraY2 = 0;
                } else if (cameraY2 > cameraMaxY) {
                    cameraY2 = cameraMaxY;
                }
            }
            World.cursor.posX = (short) Math.max(cameraX, World.cursor.posX);
            // This keeps the cursor inside the visible area after the camera moves.
            World.cursor.posX = (short) Math.min(World.cursor.posX, cameraX + Viewport.screenWidth);
            World.cursor.posY = (short) Math.max(cameraY2, World.cursor.posY);
            World.cursor.posY = (short) Math.min(World.cursor.posY, cameraY2 + Viewport.footerY);
        } else if (shakeOffsetY < shakeOffsetX) {
            // scripted camera path: skipping jumps straight to the last waypoint
            if (takeFlag(131072, true) || takeFlag(262656, true)) {
                // shakeOffsetY indexes the current waypoint and shakeOffsetX is the waypoint
                // count.
                shakeOffsetY = shakeOffsetX - 1;
                cameraX = (short) (waypointX[shakeOffsetY] - Viewport.centerX);
                cameraY2 = (short) (waypointY[shakeOffsetY] - Viewport.centerY);
                waitFrames = -1;
                justArrived = true;
            }
            // cooldowns[16] follows the current waypoint's flags unless cooldowns[5] is non-zero.
            if (cooldowns[5] == 0) {
                cooldowns[16] = waypointFlags[shakeOffsetY];
            }
            deltaX = waypointX[shakeOffsetY] - Viewport.centerX - cameraX;
            deltaY = waypointY[shakeOffsetY] - Viewport.centerY - cameraY2;
            absDeltaX = Math.abs(deltaX);
            absDeltaY = Math.abs(deltaY);
            // Halving the remaining distance each frame eases the camera in. A distance of 1 is
            // kept whole so it always arrives.
            if (absDeltaX > 1) {
                absDeltaX >>= 1;
            }
            if (absDeltaY > 1) {
                absDeltaY >>= 1;
            }
            // cap the step at 20 pixels while keeping the direction
            if (absDeltaX >= absDeltaY) {
                if (absDeltaX > 20) {
                    absDeltaY = 20 * absDeltaY / absDeltaX;
                    absDeltaX = 20;
                }
            } else if (absDeltaY > 20) {
                absDeltaX = 20 * absDeltaX / absDeltaY;
                absDeltaY = 20;
            }
            if (deltaX < 0) {
                deltaX = -absDeltaX;
            } else {
                deltaX = absDeltaX;
            }
            if (deltaY < 0) {
                deltaY = -absDeltaY;
            } else {
                deltaY = absDeltaY;
            }
            // State 4 is held on every frame of path playback, and advanceWaypoint sets 0 after
            // the last point.
            setState((byte) 4, 0);
            cameraX += deltaX;
            cameraY2 += deltaY;
            if (cameraX < 0) {
                cameraX = 0;
                // Zeroing the step on a blocked axis lets a target beyond the map edge still count
                // as reached.
                deltaX = 0;
            } else if (cameraX > cameraFocusX) {
                cameraX = cameraFocusX;
                deltaX = 0;
            }
            if (cameraY2 < 0) {
                cameraY2 = 0;
                deltaY = 0;
            } else if (cameraY2 > cameraMaxY) {
                cameraY2 = cameraMaxY;
                deltaY = 0;
            }
            if (deltaX == 0 && deltaY == 0) {
                // A negative waitFrames means this arrival is not handled yet. Intermediate points
                // hold for 15 frames and the last for none. The decrement after advancing leaves
                // the counter negative again for the next point.
                if (waitFrames < 0) {
                    if (shakeOffsetY == shakeOffsetX - 1) {
                        waitFrames = 0;
                    } else {
                        waitFrames = 15;
                    }
                }
                if (waitFrames >= 0) {
                    if (waitFrames == 0) {
                        // Leaving the second-to-last point snaps straight to the return point
                        // instead of panning back to it.
                        if (shakeOffsetY == shakeOffsetX - 2) {
                            shakeOffsetY = shakeOffsetX - 1;
                            cameraX = (short) (waypointX[shakeOffsetY] - Viewport.centerX);
                            cameraY2 = (short) (waypointY[shakeOffsetY] - Viewport.centerY);
                            waitFrames = -1;
                            justArrived = true;
                        }
                        advanceWaypoint();
                    }
                    waitFrames--;
                }
            }
        } else {
            // Any path has ended here, so the waypoint index and count are cleared.
            shakeOffsetY = 0;
            shakeOffsetX = 0;
            if (pushSteps >= 0) {
                pushX += stepX;
                pushY += stepY;
                remainX -= stepX;
                remainY -= stepY;
                pushSteps--;
                if (pushSteps == 0) {
                    // After the planned steps, the remainder is rounded to even and applied once
                    // more. pushSteps then goes negative and panning stops.
                    stepX = remainX / 2 << 1;
                    stepY = remainY / 2 << 1;
                }
            }
            if (pushX != 0) {
                pushX += cameraX;
                if (World.mode != 2) {
                    pushX = Math.min(cameraFocusX, pushX);
                    pushX = Math.max(pushX, 0);
                } else {
                    // In World.mode 2 the camera may go a screen width plus 32 pixels past the
                    // right limit and 48 pixels past the bottom.
                    pushX = Math.min(cameraFocusX + Viewport.screenWidth + 32, pushX);
                    pushX = Math.max(pushX, 0);
                }
                cameraX = (short) pushX;
                pushX = 0;
            }
            if (pushY != 0) {
                pushY += cameraY2;
                if (World.mode != 2) {
                    pushY = Math.min(cameraMaxY, pushY);
                    pushY = Math.max(pushY, 0);
                } else {
                    pushY = Math.min(cameraMaxY + 48, pushY);
                    pushY = Math.max(pushY, 0);
                }
                cameraY2 = (short) pushY;
                pushY = 0;
            }
        }
        // This is left, top, right, bottom. isOnScreen tests against it, so it must follow every
        // camera change.
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY2;
        viewBounds[2] = (short) (cameraX + Viewport.screenWidth);
        viewBounds[3] = (short) (cameraY2 + Viewport.footerY);
    }

    public static final void advanceWaypoint() {
        if (++shakeOffsetY >= shakeOffsetX) {
            setState((byte) 0, 0);
            shakeOffsetY = 0;
            shakeOffsetX = 0;
        }
    }

    public static final void startPan(int targetX, int targetY, int steps) {
        // A pan starts only with no followed ally, a positive step count and actionCode other than
        // -1.
        if (actionCode != -1 && ally == null && steps > 0) {
            remainX = targetX - cameraX - Viewport.centerX;
            remainY = targetY - cameraY2 - Viewport.centerY;
            pushSteps = steps;
            // Each step is rounded toward zero to an even value. For 101 pixels over 4 steps the
            // step is 24, and the final pass adds 4, leaving 1 pixel.
            stepX = remainX / pushSteps / 2 << 1;
            stepY = remainY / pushSteps / 2 << 1;
        }
    }

    public static final void resetCounters() {
        cooldowns[3] = 0;
        cooldowns[20] = 0;
    }

    public static final void addWaypoint(int x, int y, int flags) {
        // Requests are dropped while gameState is 5 or once 7 entries exist, which is 6 targets
        // plus the return point.
        if (gameState != 5 && shakeOffsetX < 7) {
            int slot;
            if (shakeOffsetX == 0) {
                // the first waypoint is the current camera centre
                deltaX = x;
                deltaY = y;
                x = cameraX + Viewport.centerX;
                y = cameraY2 + Viewport.centerY;
                slot = 0;
            } else {
                // The last entry moves up one slot and the new point takes its place, so the start
                // centre saved on the first call always stays last and the path ends where it
                // began. Adding A then B gives [A, B, start].
                waypointX[shakeOffsetX] = waypointX[shakeOffsetX - 1];
                waypointY[shakeOffsetX] = waypointY[shakeOffsetX - 1];
                waypointFlags[shakeOffsetX] = waypointFlags[shakeOffsetX - 1];
                slot = shakeOffsetX - 1;
            }
            waypointX[slot] = (short) x;
            waypointY[slot] = (short) y;
            shakeOffsetX++;
            if (shakeOffsetX == 1) {
                // The start entry gets flag -1, and the recursion then stores the caller's point
                // with its real flags.
                waypointFlags[slot] = -1;
                addWaypoint(deltaX, deltaY, flags);
                return;
            }
            waypointFlags[slot] = (byte) flags;
        }
    }

    public static final void addEffect(int kind, short sx, short sy, int frame) {
        int[] slots;
        if (kind == 0) {
            slots = effectSlotsA;
        } else if (kind == 3) {
            // Kind 3 effects are dropped while a menu is open.
            if (activeMenu != null) {
                return;
            }
            slots = effectSlotsB;
        } else {
            slots = effectSlotsC;
        }
        // element 0 is the live count, then x, y and packed animation/frame per slot
        for (int i = 0; i < 10; i++) {
            int base = i * 3;
            // A frame of -1 marks a free slot. With all 10 slots taken, the effect is dropped, so
            // each array needs at least 31 elements.
            if (slots[base + 3] == -1) {
                slots[base + 1] = sx;
                slots[base + 2] = sy;
                slots[base + 3] = frame;
                slots[0]++;
                return;
            }
        }
    }

    public static final boolean isOnScreen(Actor actor) {
        // Type 50 and sheet 2 are always drawn. Other actors are culled with a margin that has an
        // extra 16 pixels on the left and bottom.
        if (actor.type != 50 && actor.sheetId != 2) {
            int margin = 16;
            if (actor.type == 7) {
                margin = 120;
            } else if (actor.type == 39) {
                margin = 32;
            } else {
                if (actor.type == 57 || actor.type == 60 || actor.type == 59
                        || actor.type == 83 || actor.type == 55 || actor.type == 64) {
                    return intersects(viewBounds, actor.getBounds());
                }
                if (actor.type == 68) {
                    short[] ss;
                    (ss = new short[4])[0] = (short) (actor.posX - 40);
                    ss[1] = (short) (actor.posY - 20);
                    ss[2] = (short) (actor.posX + 40);
                    ss[3] = (short) (actor.posY + 20);
                    return intersects(viewBounds, ss);
                }
            }
            if (actor.posX <= cameraX - margin - 16) {
                return false;
            }
            if (actor.posX >= cameraX + Viewport.screenWidth + margin) {
                return false;
            }
            if (actor.posY <= cameraY2 - margin) {
                return false;
            }
            if (actor.posY >= cameraY2 + Viewport.footerY + margin + 16) {
                return false;
            }
            return true;
        }
        return true;
    }

    public static final void paintWorld(Graphics graphics) {
        // These offsets are taken before the inset branch below rewrites the Viewport fields.
        cameraX2 = cameraX - Viewport.baseOffset;
        cameraY = cameraY2 - Viewport.fontHeight;
        if (attackMode) {
            graphics.drawImage(offscreenImage, 0, 0, 0);
            hoverSprite.posX = (short) (hudOffsetX + 48);
            hoverSprite.posY = (short) (hudOffsetY + 48);
            // The hover sprite is kept within a 240 by 320 screen.
            if (hoverSprite.posX < 0) {
                hoverSprite.posX = 0;
            }
            if (hoverSprite.posX > 240) {
                hoverSprite.posX = 240;
            }
            if (hoverSprite.posY < 0) {
                hoverSprite.posY = 0;
            }
            if (hoverSprite.posY > 320) {
                hoverSprite.posY = 320;
            }
            if (!flagO) {
                Viewport.fontHeight = hudOffsetY;
                Viewport.baseOffset = hudOffsetX;
                Viewport.screenWidth = 96;
                Viewport.footerY = 96;
                Viewport.centerX = Viewport.screenWidth >> 1;
                Viewport.centerY = Viewport.footerY >> 1;
                // Precedence makes this (96 + tileSize) rounded down to a multiple of tileSize,
                // which holds only for power-of-two tile sizes. With 16 it gives 112, and the
                // height gives 128.
                alignedWidth = 96 + tileSize & ~(tileSize - 1);
                alignedHeight = 96 + 2 * tileSize & ~(tileSize - 1);
            }
            if (dialogTimer > 0) {
                int lx;
                if ((lx = hudOffsetX + 10) < 0) {
                    lx = 3;
                }
                if (lx > 198) {
                    lx -= 8;
                }
                int ly;
                if ((ly = hudOffsetY - 40) < 15) {
                    ly = hudOffsetY + 96 + 10;
                }
                if (dialogFlag > 0) {
                    drawTextBox(graphics, 0, 0, lx + 5, ly - 2 - 1, 100, 64, 10, 20, 16, 0, -1);
                }
                // dialogTimer counts 1 to 16 and then goes to -1, which ends the box.
                if (dialogTimer > 15) {
                    dialogTimer = -1;
                    dialogFlag = -1;
                } else {
                    dialogTimer++;
                    if (!bossSprite.animDone) {
                        bossSprite.state = 18;
                        bossSprite.frameTick = dialogTimer - 1;
                        bossSprite.posX = Viewport.iconY;
                        bossSprite.posY = Viewport.panelWidth;
                        bossSprite.advanceFrame();
                    } else {
                        bossSprite.placeAt(18, 0, Viewport.iconY, Viewport.panelWidth);
                    }
                }
            } else {
                bossSprite.animDone = false;
                bossSprite.placeAt(18, 0, Viewport.iconY, Viewport.panelWidth);
            }
            bossSprite.paintSprite(graphics, true);
            // Outside the first frame, the inset only draws the HUD over the stored image.
            if (!firstFrame) {
                drawHud(graphics);
                return;
            }
        }
        if (attackMode && flagO && gameState != 5) {
            updateViewport();
            // visible tile range, rounding negative coordinates down
            int x1 = cameraX / tileSize;
            // Integer division truncates toward zero, so a negative partial tile steps down one.
            // With cameraX -5 and tiles of 16, x1 is -1.
            if (cameraX < 0 && cameraX % tileSize != 0) {
                x1--;
            }
            int x2 = x1 + Viewport.screenWidth / tileSize;
            int y1 = cameraY2 / tileSize;
            if (cameraY2 < 0 && cameraY2 % tileSize != 0) {
                y1--;
            }
            // The extra row covers a partly visible bottom tile.
            int y2 = y1 + (Viewport.footerY / tileSize + 1);
            int top = Viewport.fontHeight;
            bossSprite.placeAt(17, 0, 120, top + Viewport.footerY + 13);
            bossSprite.paintSprite(graphics, true);
            graphics.setColor(9290478);
            graphics.drawLine(0, top + Viewport.footerY + 13, 240, top + Viewport.footerY + 13);
            drawTiles(graphics, x1, y1, x2, y2);
            bossSprite.placeAt(17, 0, 120, top + 13);
            bossSprite.paintSprite(graphics, true);
            if (flagO && hudValue > -1 && gameState == 0) {
                graphics.setClip(0, Viewport.panelBottom, 240, 30);
                graphics.setColor(17, 51, 51);
                graphics.fillRect(0, Viewport.panelBottom, 240, 29);
                graphics.setColor(9290478);
                graphics.drawLine(0, Viewport.panelBottom, 240, Viewport.panelBottom);
                graphics.drawLine(0, Viewport.panelBottom + 29, 320, Viewport.panelBottom + 29);
                drawTextBox(graphics, hudValue, 0, 0, Viewport.panelBottom, 240, 30, 13, 3, 32, 0, -1);
            }
        } else if (attackMode) {
            if (gameState2 == 30) {
                return;
            }
            if (gameState != 2 && gameState != 3 && gameState != 5) {
                drawMap(graphics);
            }
        } else if (!attackMode) {
            drawMap(graphics);
            if (gameState2 == 30) {
                return;
            }
        }
        if (!freeScroll) {
            graphics.setClip(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, Viewport.footerY);
        }
        World.showMarker = true;
        // actors form a linked list through activeActorIds
        for (short slot = drawHead; slot >= 0; slot = activeActorIds[slot]) {
            Actor actor;
            if (isOnScreen(actor = activeActors[slot])) {
                if (attackMode && gameState != 2 && gameState != 5) {
                    actor.paintSprite(graphics);
                } else if (!attackMode) {
                    actor.paintSprite(graphics);
                }
            }
        }
        if (paused && arrowSprite != null) {
            drawTrackLines(graphics);
        }
        drawMarkers(graphics);
        if (World.updatePending && World.leader != null && World.leader.state3 != 8 && World.leader.state3 != 9 && !attackMode) {
            if ((World.marker.flags & 0x200) != 0) {
                World.marker.paintSprite(graphics, false);
            }
            World.cursor.paintSprite(graphics, false);
        }
        System.currentTimeMillis();
        if (attackMode && World.lastTarget == World.leader) {
            graphics.setClip(hudOffsetX, hudOffsetY, 96, 96);
            graphics.setColor(16777215);
            graphics.fillRect(hudOffsetX, hudOffsetY, 96, 96);
            World.lastTarget = null;
        }
        if (!attackMode) {
            drawEnemyMarkers(graphics);
        }
        paintFrame(graphics);
        if (attackMode) {
            if (activeMenuItem > -1 && !flagO) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(-10411548);
                graphics.fillRect(hudOffsetX, hudOffsetY + 96 + 5, 96, 5);
                graphics.setColor(-16728077);
                // activeMenuItem 75 fills the 96 pixel bar, and 25 fills 32 pixels.
                graphics.fillRect(hudOffsetX, hudOffsetY + 96 + 5, 96 * activeMenuItem / 75, 5);
            }
            if (cooldowns[4] <= 0 && !flagO) {
                drawTargetIndicator(graphics);
            }
            if (cooldowns[4] <= 0) {
                drawOffscreenMarkers(graphics);
            }
        }
        // cooldowns[3] and cooldowns[20] are cleared after every painted frame.
        resetCounters();
        if (pendingReset) {
            cooldowns[7] = 1;
            pendingReset = false;
        }
        if (paused || cooldowns[19] == 3) {
            drawHelpBar(graphics);
        }
    }

    public static final void drawEffects(int[] effects, Actor actor, int count, Graphics graphics, boolean drawFlag) {
        if (effects[0] > 0) {
            for (int i = 0; i < count; i++) {
                int base = i * 3;
                int ex = effects[base + 1];
                int ey = effects[base + 2];
                int frame;
                if ((frame = effects[base + 3]) != -1) {
                    // The high byte selects the animation and the low byte the frame. The
                    // increment below advances the low byte, which would carry into the animation
                    // byte past 255.
                    actor.placeAt((frame & 0xff00) >> 8, frame & 0xff, ex, ey);
                    actor.paintSprite(graphics, drawFlag);
                    actor.advanceFrame();
                    effects[base + 3]++;
                    if (actor.animDone) {
                        effects[base + 3] = -1;
                        actor.animDone = false;
                        effects[0]--;
                        // The end of a kind 3 effect sets cooldowns[7] to 1 once paintWorld
                        // finishes the frame.
                        if (effects == effectSlotsB) {
                            pendingReset = true;
                        }
                    }
                }
            }
        }
    }

    public static final void startAnimation(int frame, int end) {
        animFrame2 = frame;
        // end counts entries from frame, and startAnimation(-1, 0) stops playback.
        animEnd = end + animFrame2;
        animDelayCounter = 0;
        animStep = 0;
    }

    public static final void paintAnimation(Graphics graphics) {
        int textY = Viewport.fontHeight + Viewport.footerY - 12;
        // With an animation active the counter rises twice per call, so the step advances every
        // third call.
        animDelayCounter++;
        if (animFrame2 >= 0) {
            int count = 0;
            short[] anim;
            // Either bit selects the alternate table, and the index keeps only its low 10 bits
            // from then on.
            if ((animFrame2 & 0x8400) != 0) {
                anim = animFramesAlt;
                animFrame2 &= 0x3ff;
            } else {
                anim = animFrames2;
            }
            if (anim != null) {
                // The entry count is the gap between this offset and the next one, or 0 with no
                // table.
                count = anim[animFrame2 + 1] - anim[animFrame2];
            }
            if (++animDelayCounter % 6 == 0) {
                animStep++;
                // Past the end, the step goes to -10, giving a pause before the next line starts
                // at 0. Reaching animEnd stops the animation.
                if (animStep > count) {
                    animStep = -10;
                } else if (0 == animStep && ++animFrame2 >= animEnd) {
                    startAnimation(-1, 0);
                }
            }
            if (animFrame2 >= 0) {
                int frameV = animStep;
                if (animStep < 0) {
                    frameV = 400;
                }
                // The first call draws one pixel lower with style 3 before the main line.
                drawTextLine(graphics, animFrame2, 0, frameV, 6, textY + 1, 20, 0, 3, -1);
                int labelX = drawTextLine(graphics, animFrame2, 0, frameV, 5, textY, 20, 0, 0, -1);
                // blinking cursor after the text
                if (animDelayCounter % 6 < 3) {
                    graphics.setColor(16777215);
                    graphics.fillRect(labelX, textY, 10, 12);
                }
            }
        }
    }
}
