import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static Actor focusEntity;
    public static Actor coinSprite;
    public static Actor playerSprite;
    public static Actor bossSprite;
    public static Actor aimSprite;
    public static Actor iconSprite;
    public static Actor auxSprite;

    public static byte gameState;
    public static int actionTimer;
    public static short[][] shortTable;
    public static short[] viewBounds = new short[4];

    public static Actor dialogPanel;
    public static boolean paused;

    public static byte gameState2 = 8;
    public static byte difficulty;
    public static Image backBuffer;
    public static Font hudFont;
    public static byte blinkPhase;
    public static String textBuffer;
    public static byte[] roundFlags;
    public static short[] keyBuffer;
    public static int animFrame;
    public static int dirty;
    private static Actor badge;

    public static boolean attackMode;
    public static boolean altMode;
    public static boolean flagO;
    public static short activeMenuItem;

    public static int kills;
    public static int currentFrame;
    public static int facingIndex;
    public static int bossKills;

    public static int lastHitTime;
    public static int comboCount;
    public static boolean canRestart;
    public static short scoreStep;

    public static int hitCount;
    public static int delayTicks;
    public static int alertId;
    public static int alertType;
    public static boolean alertVisible;

    public static int[] cooldowns;
    public static boolean highlightOn;
    public static int[] effectSlotsA;
    public static int[] effectSlotsC;
    public static int cameraX2;
    public static int cameraY;

    // Point pairs for the triangle strip drawn on the first white-flash frame.
    public static final short[] iconShape;
    public static short[][] levelData;
    public static int idleTicks;

    /**
     * Draws the overlay layers of one frame; later blocks paint over earlier ones, so their order
     * is the stacking order. Each call also advances state (blinkPhase, roundFlags countdowns,
     * cooldowns[2], hitCount, the effectSlotsC queue), so every extra call per frame speeds those
     * up.
     */
    public static final void paintFrame(Graphics graphics) {
        drawEffects(effectSlotsA, focusEntity, 10, graphics, false);
        if (cooldowns[13] > 0) {
            graphics.setClip(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, Viewport.footerY);
        }
        // States 28 and 29 get only the effect layer drawn above.
        if (gameState2 != 28 && gameState2 != 29) {
            graphics.setClip(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, Viewport.footerY);
            if (gameState == 0 && difficulty == 0) {
                paintAnimation(graphics);
            }
            graphics.setClip(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, Viewport.footerY);

            // Ring and cross markers at the enemy trail points.
            for (int enemyIndex = 0; enemyIndex < Enemy.trailLength; enemyIndex++) {
                short trailTime;
                if ((trailTime = Enemy.trailTimes[enemyIndex]) > 0) {
                    // The trail time doubles as the ring radius, so rings shrink as the time runs
                    // down.
                    short radius = Enemy.trailTimes[enemyIndex];
                    int left = Enemy.trailX[enemyIndex] - cameraX2 - radius;
                    int top = Enemy.trailY[enemyIndex] - cameraY - radius;
                    // Above 12 the marker is a green ring with a cross spanning its diameter; at
                    // 12 or below it turns red and the cross keeps a fixed 24-pixel span.
                    if (trailTime > 12) {
                        graphics.setColor(0xff00);
                        graphics.drawArc(left, top, radius + radius, radius + radius, 0, 360);
                        graphics.drawLine(left, top + radius, left + radius + radius, top + radius);
                        graphics.drawLine(left + radius, top, left + radius, top + radius + radius);
                    } else {
                        graphics.setColor(0xff0000);
                        graphics.drawArc(left, top, radius + radius, radius + radius, 0, 360);
                        int crossX = Enemy.trailX[enemyIndex] - cameraX2 - 12;
                        int crossY = Enemy.trailY[enemyIndex] - cameraY - 12;
                        graphics.drawLine(crossX, crossY + 12, crossX + 12 + 12, crossY + 12);
                        graphics.drawLine(crossX + 12, crossY, crossX + 12, crossY + 12 + 12);
                    }
                }
            }

            graphics.setClip(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, Viewport.footerY);
            graphics.setColor(-5583668);
            // The phase alternates between 2 and 5 on every call, before the queued segments read
            // it, so those dashes jump between two offsets from frame to frame.
            if (blinkPhase == 2) {
                blinkPhase = 5;
            } else {
                blinkPhase = 2;
            }

            // Queued line segments: each slot holds dx, dy and a packed start point
            // (x in the upper half, y in the lower half, sign bit as a flag); drawn once, then cleared.
            if (effectSlotsC[0] > 0) {
                // Slot n uses entries 3n+1 to 3n+3, so the array needs at least 31 entries; -1 in
                // the packed word marks a free slot and entry 0 counts the used ones.
                for (int slot = 0; slot < 10; slot++) {
                    int base = slot * 3;
                    if (effectSlotsC[base + 3] != -1) {
                        int dx = effectSlotsC[base + 1];
                        int dy = effectSlotsC[base + 2];
                        int absDx = Math.abs(dx);
                        int absDy = Math.abs(dy);
                        // This is max + 3/8 of min; for dx=30, dy=40 it gives 70-15-7+3 = 51
                        // against a true 50.
                        int minAbs = Math.min(absDx, absDy);
                        int length;
                        // Approximate length of (dx, dy) without a square root.
                        if ((length = absDx + absDy - (minAbs >> 1) - (minAbs >> 2) + (minAbs >> 3)) != 0) {
                            int x0;
                            int y0;
                            int x1;
                            int y1;
                            // A flagged entry on phase 2 draws from start+(dx,dy) to
                            // start+2(dx,dy); the 0x7fff0000 mask drops the flag bit before taking
                            // x.
                            if ((effectSlotsC[base + 3] & 0x80000000) != 0 && 2 == blinkPhase) {
                                x0 = ((effectSlotsC[base + 3] & 0x7fff0000) >> 16) - cameraX2 + dx;
                                y0 = (effectSlotsC[base + 3] & 0xffff) - cameraY + dy;
                                x1 = x0 + dx;
                                y1 = y0 + dy;
                            } else {
                                // Otherwise a dash about 20 pixels long starts 20*blinkPhase
                                // pixels out along the direction; for dx=30, dy=40, length 51 and
                                // phase 2, x0 is start+23 and x1 is x0+11.
                                int scaledDx = dx * 20;
                                int scaledDy = dy * 20;
                                x1 = (x0 = ((effectSlotsC[base + 3] & ~0xffff) >> 16) + scaledDx * blinkPhase / length - cameraX2) + scaledDx / length;
                                y1 = (y0 = (effectSlotsC[base + 3] & 0xffff) + scaledDy * blinkPhase / length - cameraY) + scaledDy / length;
                            }
                            graphics.drawLine(x0, y0, x1, y1);
                        }
                        // Every used slot is counted down and freed after this frame, including a
                        // zero-length one that drew nothing.
                        effectSlotsC[0]--;
                        effectSlotsC[base + 3] = -1;
                    }
                }
            }

            // && binds tighter than ||, so attackMode in state 5 shows the sprite whatever
            // cooldowns[6] is.
            if (cooldowns[6] > 0 && gameState <= 0 || attackMode && gameState == 5) {
                bossSprite.placeAt(16, 0, Viewport.baseOffset + Viewport.centerX, Viewport.fontHeight + Viewport.centerY);
                // With flagO set the sprite is still placed but not painted.
                if (!flagO) {
                    bossSprite.paintSprite(graphics, true);
                }
                if (!attackMode) {
                    graphics.setClip(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, Viewport.footerY);
                }
            }

            int timerX = Viewport.screenWidth - 25;
            int timerLabelX = Viewport.screenWidth - 18;

            if (cooldowns[18] > 0 && !attackMode) {
                textBuffer = "";
                appendString(88);
                textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                appendNumber(Actor.deaths);
                drawText(graphics, -2, Viewport.centerX, Viewport.fontHeight + 4, 17, 0, 2);
                bossSprite.placeAt(15, 0, timerX, Viewport.fontHeight + 2 + 16 + 10);
                bossSprite.paintSprite(graphics, true);
                textBuffer = new StringBuffer().append(textBuffer).append(23).toString();
                appendNumber(Actor.escapes - Actor.deaths);
                drawText(graphics, -2, timerLabelX, 24, 17, 0, 0);
            } else {
                int size;
                if ((size = Actor.queuedList.size()) > 0 && gameState != 4 && gameState != 3 && gameState != 5 && !attackMode) {
                    // More than three queued actors collapse into a text count; up to three each
                    // get a health bar, laid out right to left 28 pixels apart.
                    if (size > 3) {
                        textBuffer = "";
                        appendString(53);
                        textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                        appendNumber(size);
                        drawText(graphics, -2, Viewport.centerX, Viewport.fontHeight + 4, 17, 0, 0);
                    } else {
                        int listX = Viewport.screenWidth - 20;
                        for (int i = 0; i < size; i++) {
                            bossSprite.placeAt(15, 0, listX, Viewport.fontHeight + 32);
                            bossSprite.paintSprite(graphics, true);
                            Actor actor = (Actor) Actor.queuedList.elementAt(i);
                            graphics.setClip(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, Viewport.footerY);
                            graphics.setColor(-67426304);
                            // params[8] must be non-zero or this division throws. The bar fills
                            // from the bottom of its 24-pixel frame; health 12 of 48 gives a
                            // 6-pixel bar.
                            int barHeight = 24 * actor.health / actor.params[8];
                            graphics.fillRect(listX + 16 - 7 + 2, Viewport.fontHeight + 2 + 24 - barHeight + 6 + 10, 4, barHeight);
                            graphics.setColor(-7829368);
                            graphics.drawRect(listX + 16 - 7 + 2, Viewport.fontHeight + 2 + 6 + 10, 4, 24);
                            listX -= 28;
                        }
                    }
                }
            }

            // Progress bar above the follower's focus target.
            if (cooldowns[10] > 0) {
                // A lost target clears the cooldown so the bar is not tried again.
                if (Follower.focusTarget == null) {
                    cooldowns[10] = 0;
                } else {
                    if (Follower.focusTarget.type == 58) {
                        highlightOn = false;
                    } else {
                        highlightOn = true;
                    }
                    // swingMax must be non-zero; swingTimer 15 of 60 fills 7 of the 30 pixels.
                    drawBar(graphics, Follower.focusTarget.posX - cameraX2 - 20, Follower.focusTarget.posY - cameraY - 35, 30, 30 * Follower.swingTimer / Follower.swingMax, -67426304);
                }
            }

            if (cooldowns[20] > 0) {
                textBuffer = "";
                appendNumber(cooldowns[20]);
                drawText(graphics, -2, 110, Viewport.fontHeight + 10, 20, 1, 0);
            }

            if (cooldowns[12] > 0) {
                coinSprite.posX = (short) (Viewport.centerX + Viewport.baseOffset);
                coinSprite.posY = (short) (Viewport.centerY + Viewport.fontHeight);
                coinSprite.advanceFrame();
                coinSprite.paintSprite(graphics, true);
            }

            if (cooldowns[3] > 0) {
                fillScreen(graphics, 16711680, true);
            }

            if (cooldowns[4] > 0 && gameState != 4 && gameState != 3 && gameState != 5) {
                if (attackMode) {
                    activeMenuItem = -1;
                }
                graphics.setClip(0, 120, 240, 40);
                graphics.setColor(17, 51, 51);
                graphics.fillRect(0, 121, 240, 39);
                graphics.setColor(9290478);
                graphics.drawLine(0, 120, 240, 120);
                graphics.drawLine(0, 159, 320, 159);
                textBuffer = "";
                // Id 58 shows the kills count, id 57 the pending count with its plural label, and
                // any other id is shown as its own string in a text box.
                if (keyBuffer[1] == 58) {
                    appendString(58);
                    textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                    if (!attackMode) {
                        appendNumber(Actor.kills);
                    }
                } else if (keyBuffer[1] == 57) {
                    appendNumber(Actor.pendingCount);
                    textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                    // A count of 1 uses label 57 and more than 1 uses label 52.
                    if (Actor.pendingCount > 1) {
                        appendString(52);
                    } else {
                        appendString(57);
                    }
                } else {
                    appendString(keyBuffer[1]);
                }
                if (keyBuffer[1] != 58 && keyBuffer[1] != 57) {
                    drawSpriteRegion(graphics, keyBuffer[1], 0, 0, 120, 240, 40, 13, 3, 32, 0, -1);
                } else {
                    if (keyBuffer[1] == 58 && attackMode) {
                        textBuffer = "";
                        if (canRestart) {
                            appendString(58);
                            textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                            // Shows how many are still needed: params[5] minus comboCount.
                            appendNumber(dialogPanel.params[5] - comboCount);
                        } else {
                            appendString(59);
                        }
                    }
                    drawText(graphics, -2, 120, 94, 17, 32, attackMode ? 2 : 1);
                    drawText(graphics, -2, 120, 134, 17, 32, attackMode ? 2 : 1);
                }
            }

            // Timed text for keyBuffer[2]; adds scoreStep when its countdown runs out.
            if (roundFlags[2] > 0 && gameState != 1) {
                // The counter is decremented before the test, so the text shows only once it is
                // below 20. Follower.leader only hides the text, while gameState 1 halts the
                // countdown itself.
                if (--roundFlags[2] < 20 && Follower.leader != null) {
                    graphics.setClip(120, 30, 120, 40);
                    drawText(graphics, keyBuffer[2], 135, 35, 20, 1, 2);
                }
                // The outer > 0 test stops the count at zero, so scoreStep is added exactly once
                // per countdown.
                if (roundFlags[2] == 0) {
                    dirty += scoreStep;
                }
            }

            // Timed banner for keyBuffer[0].
            if (roundFlags[0] > 0 && gameState != 1) {
                if (--roundFlags[0] < 20 && Follower.leader != null) {
                    String message = getString(keyBuffer[0]);
                    hudFont.stringWidth(message);
                    hudFont.getHeight();
                    graphics.setColor(16777215);
                    graphics.setColor(0);
                    // In altMode, ids 1033 to 1037 are drawn near the top right without the black
                    // bottom bar.
                    if (altMode && (keyBuffer[0] == 1033 || keyBuffer[0] == 1034 || keyBuffer[0] == 1035 || keyBuffer[0] == 1036 || keyBuffer[0] == 1037)) {
                        drawText(graphics, keyBuffer[0], 185, 27, 20, 33, 0);
                    } else {
                        graphics.fillRect(0, 278, 240, 21);
                        drawText(graphics, keyBuffer[0], 2, 280, 20, 0, 1);
                    }
                    // Requests the footer repaint further down; cooldowns[7] is cleared there, so
                    // it is set anew on every frame the banner is showing.
                    cooldowns[7] = 1;
                }
            }

            // White flash; its first frame draws a circle and the iconShape triangle strip.
            if (cooldowns[2] > 0) {
                graphics.setClip(0, 0, Viewport.screenWidth, Viewport.footerY);
                // cooldowns[2] is only incremented here and never reset, so the icon frame happens
                // once, at value 1, and every later frame fills the screen white.
                if (cooldowns[2] > 1) {
                    fillScreen(graphics, 16777215, false);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillArc(34, 27, 110, 110, 0, 360);
                    int triIndex = 2;
                    // Each pass steps back two shorts, so consecutive triangles share one point,
                    // and the index advances by 4 per triangle. The length must be 4k+2 to stay in
                    // bounds; 10 shorts give triangles (p0,p1,p2) and (p2,p3,p4).
                    while (triIndex < iconShape.length) {
                        triIndex -= 2;
                        graphics.fillTriangle(iconShape[triIndex++], iconShape[triIndex++], iconShape[triIndex++], iconShape[triIndex++], iconShape[triIndex++], iconShape[triIndex++]);
                    }
                }
                cooldowns[2]++;
            }

            // Result card; slides in while actionTimer counts down to zero.
            if (cooldowns[15] == 1) {
                // Gives label 28 + difficulty.
                int labelId = 27 + difficulty + 1;
                // actionTimer of 20 or more draws nothing, 1 to 19 slides the card in, and 0 or
                // below shows it settled.
                if (actionTimer <= 0) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(2039606);
                    graphics.fillRect(0, 134, 240, 55);
                    if (altMode) {
                        textBuffer = "";
                        appendString(1028);
                        textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                        appendNumber(lastHitTime);
                        drawText(graphics, -2, 120, 166, 17, 32, 0);
                        textBuffer = "";
                        appendString(1027);
                        textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                        // Total score shown: kills + currentFrame + facingIndex + 2 × bossKills.
                        appendNumber(kills + currentFrame + facingIndex + (bossKills << 1));
                        drawText(graphics, -2, 120, 152, 17, 32, 0);
                        drawText(graphics, 1029, 120, 138, 17, 1, 0);
                    } else if (!altMode && difficulty == 10) {
                        drawText(graphics, 1031, 120, 152, 17, 1, 0);
                    } else {
                        drawText(graphics, 27, 120, 140, 17, 0, 0);
                        drawText(graphics, labelId, 120, 156, 17, 0, 0);
                    }
                    graphics.fillRect(0, 0, 240, 42);
                    graphics.setColor(-9993830);
                    graphics.drawLine(0, 40, 240, 40);
                    drawText(graphics, 60, 120, 15, 17, 0, 1);
                    if (difficulty != 10) {
                        // computeScore runs only on the frame where actionTimer is exactly 0.
                        if (actionTimer == 0) {
                            computeScore();
                        }
                        int shownHits = hitCount;
                        // Icons are capped at |actionTimer|, so with a negative timer they appear
                        // one per frame.
                        if (hitCount > Math.abs(actionTimer)) {
                            shownHits = Math.abs(actionTimer);
                        }
                        // Subtraction binds before >>, so this centres the row: 4 icons give
                        // (240-60)/2 = 90.
                        int startX = 240 - 15 * shownHits >> 1;
                        if (!altMode) {
                            for (int k = 0; k < shownHits; k++) {
                                bossSprite.placeAt(43, 0, startX + k * 16, 170);
                                bossSprite.paintSprite(graphics, true);
                            }
                        }
                    }
                } else if (actionTimer < 20) {
                    graphics.setClip(0, 0, 240, 320);
                    // Stripes grow 15 pixels per step from both sides; actionTimer 10 gives 150.
                    int offset = (20 - actionTimer) * 15;
                    for (int row = 0; row < 55; row += 2) {
                        graphics.setColor(55, 52, 73);
                        graphics.drawLine(0, 134 + row, offset + row, 134 + row);
                        graphics.setColor(31, 31, 54);
                        graphics.drawLine(240 - offset - 18 + row, 134 + row + 1, 240, 134 + row + 1);
                    }
                    if (altMode) {
                        textBuffer = "";
                        appendString(1028);
                        textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                        appendNumber(lastHitTime);
                        drawText(graphics, -2, 120, 134 - actionTimer * 134 / 20 + 32, 17, 32, 0);
                        textBuffer = "";
                        appendString(1027);
                        textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                        appendNumber(kills + currentFrame + facingIndex + (bossKills << 1));
                        drawText(graphics, -2, 120, 152 + actionTimer * 134 / 20 + 32, 17, 32, 0);
                    } else {
                        // The two lines converge on their rest rows; at actionTimer 10 the upper
                        // one sits at 134-67 = 67.
                        drawText(graphics, 27, 120, 134 - actionTimer * 134 / 20, 17, 0, 0);
                        drawText(graphics, labelId, 120, 152 + actionTimer * 134 / 20, 17, 0, 0);
                    }
                }
            } else if (cooldowns[15] >= 10 && cooldowns[15] <= 12) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(2039606);
                graphics.fillRect(0, 134, 240, 50);
                graphics.fillRect(0, 0, 240, 42);
                graphics.setColor(-9993830);
                graphics.drawLine(0, 40, 240, 40);
                drawText(graphics, 60, 120, 15, 17, 0, 1);
                int labelId = 0;
                if (cooldowns[15] == 10) {
                    labelId = 1030;
                } else if (cooldowns[15] == 11) {
                    labelId = 1033;
                } else if (cooldowns[15] == 12) {
                    labelId = 1033;
                }
                // Java's remainder is negative for a negative timer, so the label shows on timer
                // values -5 to -9, -15 to -19 and so on, then stays on below -40.
                if (actionTimer % 10 < -4 || actionTimer < -40) {
                    drawSpriteRegion(graphics, labelId, 0, 1, 134, 238, 49, 16, 3, 1, 2, -1);
                }
            }

            // States 3 and 4 use the full menu layout; other states only repaint the footer when
            // asked.
            if (gameState != 4 && gameState != 3) {
                if (cooldowns[7] > 0) {
                    graphics.setClip(Viewport.baseOffset, Viewport.fontHeight + Viewport.footerY, 240, 22);
                    if (!attackMode) {
                        graphics.drawImage(backBuffer, Viewport.baseOffset, Viewport.fontHeight + Viewport.footerY, 20);
                        graphics.setColor(0);
                        graphics.drawLine(0, 319, 240, 319);
                    }
                    cooldowns[7] = 0;
                }
            } else {
                if (cooldowns[5] > 0) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    // Each value of hitCount above 1 adds 8 pixels to the panel below the title
                    // bar.
                    if (hitCount > 1) {
                        graphics.fillRect(17, 130, 206, 8 * (hitCount - 1));
                        graphics.setColor(-9993830);
                        int bottomY = 130 + 8 * (hitCount - 1);
                        graphics.drawLine(17, 130, 17, bottomY);
                        graphics.drawLine(222, 130, 222, bottomY);
                        graphics.drawLine(17, bottomY, 222, bottomY);
                    }
                    graphics.setColor(17, 51, 51);
                    graphics.fillRect(17, 110, 206, 21);
                    graphics.setColor(132, 206, 238);
                    graphics.drawRect(17, 110, 205, 21);
                    drawText(graphics, 38, 120, 114, 17, 0, 1);
                }
                // Background of the top bar.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                if (cooldowns[21] <= 0 && cooldowns[16] <= 0) {
                    graphics.fillRect(0, 0, 240, 21);
                    graphics.setColor(-9993830);
                    graphics.drawLine(0, 21, 240, 21);
                } else {
                    graphics.fillRect(0, 0, 240, 42);
                    graphics.setColor(-9993830);
                    graphics.drawLine(0, 40, 240, 40);
                }
                // -1 stays when neither cooldowns[16] nor cooldowns[21] provides a label for the
                // menu.
                int labelId = -1;
                if (cooldowns[16] > 0) {
                    labelId = cooldowns[16];
                    drawText(graphics, 60, 120, 15, 17, 0, 1);
                } else if (cooldowns[5] > 0) {
                    drawText(graphics, 60, 120, 5, 17, 0, 1);
                    // hitCount grows by 2 × delayTicks per frame and sizes the panel above; at 7
                    // or more it is held at 6 and the text is drawn, and falling below zero stops
                    // the change by zeroing delayTicks.
                    if (hitCount >= 7) {
                        hitCount = 6;
                        int lineCount = countLines(cooldowns[5], 0, 194, 4);
                        drawSpriteRegion(graphics, cooldowns[5], 0, 28, 132, 194, 54, 12, 1 | (lineCount > 3 ? 16 : 2), 0, 0, -1);
                    } else if (hitCount < 0) {
                        delayTicks = 0;
                    }
                    hitCount += delayTicks << 1;
                } else if (cooldowns[21] > 0) {
                    labelId = cooldowns[21];
                    drawText(graphics, 60, 120, 15, 17, 0, 1);
                } else if (levelData == null || idleTicks > 12) {
                    drawText(graphics, 60, 120, 5, 17, 0, 1);
                }

                drawMenu(8, 0, labelId);

                // Bottom strip (border + HUD footer line).
                graphics.setClip(0, 0, 240, 320);
                if (!attackMode) {
                    if (cooldowns[21] <= 0 && cooldowns[16] <= 0) {
                        if (cooldowns[5] > 0) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 299, 240, 21);
                            graphics.setColor(-9993830);
                            graphics.drawLine(0, 299, 240, 299);
                        } else {
                            graphics.drawImage(backBuffer, 0, Viewport.footerY + Viewport.fontHeight, 20);
                            graphics.setColor(0);
                            graphics.drawLine(0, 319, 240, 319);
                        }
                    } else {
                        int barY = Viewport.fontHeight + Viewport.footerY - 21;
                        graphics.setColor(0);
                        graphics.fillRect(0, barY, 240, 42);
                        graphics.setColor(-9993830);
                        graphics.drawLine(0, barY, 240, barY);
                        drawSpriteRegion(graphics, labelId, 0, 4, barY, Viewport.screenWidth - 8, 42, 10, 3, 0, 1, -1);
                    }
                }

                bossSprite.placeAt(7, 0, 14, 318);
                bossSprite.paintSprite(graphics, true);
            }

            // In state 5 the HUD shows only while actionTimer is not negative, and cooldowns[19]
            // hides it while paused.
            if (gameState != 4 && gameState != 3 && cooldowns[8] > 0 && (gameState != 5 || actionTimer >= 0) && (cooldowns[19] <= 0 || !paused)) {
                drawHud(graphics);
            }

            if (gameState != 4 && gameState != 3 && !paused && cooldowns[23] > 0 && alertVisible) {
                int iconId = 0;
                int iconOffset = 0;
                int iconSpan = 0;
                int iconLift = 0;
                switch (alertType) {
                    case 0:
                        iconId = 5;
                        iconOffset = 25;
                        iconSpan = 12;
                        iconLift = 15;
                        break;
                    case 7:
                        iconId = 11;
                        iconOffset = 18;
                        iconSpan = 6;
                        iconLift = 13;
                        break;
                    case 9:
                        iconId = 10;
                        iconOffset = 18;
                        iconSpan = 6;
                        iconLift = 13;
                        break;
                    default:
                        break;
                }
                int rows;
                // At most four rows of alert text are laid out.
                if ((rows = countLines(alertId, 0, Viewport.screenWidth - iconOffset - 2, 4)) > 4) {
                    rows = 4;
                }
                // The alert box is drawn only when the cursor is below it, so it never covers the
                // cursor.
                if (Follower.cursor.posY > viewBounds[1] + 13 * rows + 10) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(3364198);
                    // One row uses a fixed 25-pixel box; more rows take 16 × rows + 3, so 3 rows
                    // give 51 pixels.
                    if (rows <= 1) {
                        graphics.fillRect(Viewport.baseOffset, 0, Viewport.screenWidth, 25);
                        graphics.setColor(13496568);
                        graphics.drawRect(Viewport.baseOffset, 0, Viewport.screenWidth - 1, 25);
                        drawSpriteRegion(graphics, alertId, 0, Viewport.baseOffset + 2 + iconOffset + 10, rows == 4 ? 5 : 1, Viewport.screenWidth - 2 - iconOffset - 20, 25, 12,
                                (rows == 4 ? 16 : 2) | 1, 0, 0, 4);
                    } else {
                        graphics.fillRect(Viewport.baseOffset, 0, Viewport.screenWidth, 16 * rows + 3);
                        graphics.setColor(13496568);
                        graphics.drawRect(Viewport.baseOffset, 0, Viewport.screenWidth - 1, 16 * rows + 3);
                        drawSpriteRegion(graphics, alertId, 0, Viewport.baseOffset + 2 + iconOffset + 10, rows == 4 ? 5 : 1, Viewport.screenWidth - 2 - iconOffset - 20, 16 * rows + 3, 12,
                                (rows == 4 ? 16 : 2) | 1, 0, 0, 4);
                    }
                    // alertType -1 suppresses the badge; types other than 0, 7 and 9 keep icon 0
                    // and zero offsets.
                    if (alertType != -1) {
                        badge.setState(iconId);
                        if (rows == 1 && iconId == 5) {
                            // + binds before >>, so type 0 gives (25+12)/2 - 2 + 5 = 21.
                            badge.posX = (short) ((iconOffset + iconSpan >> 1) - 2 + 5);
                            badge.posY = 22;
                        } else {
                            badge.posX = (short) ((iconOffset + iconSpan >> 1) + 5);
                            // The badge is centred in the box; two rows of type 7 give (35+13)/2 -
                            // 3 = 21, and type 0 gives 35/2 + 8 = 25.
                            badge.posY = (short) (alertType != 0 ? (16 * rows + 3 + iconLift >> 1) - 3 : (16 * rows + 3 >> 1) + 8);
                        }
                        badge.paintSprite(graphics, true);
                    }
                }
            }
        }
    }
}
