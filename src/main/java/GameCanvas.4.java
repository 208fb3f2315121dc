import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static Actor[] actorList;
    public static Actor currentActor;
    public static Actor player;
    public static Actor targetActor;
    public static Actor cameraTarget;
    public static Actor cameraSecondTarget;
    public static Actor ally;
    public static Actor selectedActor;
    public static Actor scriptOwner;
    public static Actor hoverActor;
    public static int elapsedTicks = 0;
    public static byte gameState;
    public static int actionTimer;
    public static boolean initialized = false;
    public static Follower currentFollower = null;
    public static Actor pendingActor = null;
    public static byte currentLayer2 = -1;
    public static int clipMinX;
    public static int mapRight;
    public static int clipMinY;
    public static int mapBottom;
    public static int tileSize;
    public static int[] layerWidths;
    public static int[] entityStats;
    public static int[] layerOriginX;
    public static byte[][] tileFlags;
    public static int tileShift;
    public static short[][] layerData;
    public static short[] mapValues;
    public static byte[] mapBytes;
    public static byte[] layerBytes;
    public static short currentIndex;
    public static short[] viewBounds = new short[4];
    public static Vector activeEntities = new Vector<>(24);
    public static Actor altResultActor;
    public static Actor resultActor;
    public static Actor[][] actorGroups;
    public static short[] positionTable;
    public static short selectedId = -1;
    public static int resultType;
    public static boolean playerControl;
    public static byte sceneMode = 8;
    public static int[] counters;
    public static byte stageIndex;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static boolean bonusPending = false;
    public static byte bonusLevel = 2;
    public static boolean refreshNeeded;
    public static int unlockStage;
    public static String[] messages;
    public static String[] extraStringTable;
    public static short[] dataShorts;
    public static int[] dataInts;
    public static int offsetX;
    public static int offsetY;
    public static int extentX;
    public static int extentY;
    public static short[] eventData;
    public static int timerValue;
    public static boolean switchingActor;
    public static int pendingCount;
    public static int storedValue;
    public static int stateValue;
    public static boolean cutsceneMode;
    public static boolean finalBonusPending;
    public static int auxCounter;
    public static int auxLimit;
    public static boolean eventTriggered;
    public static int progressLevel;
    public static int menuStep;
    public static boolean stageUnlocked;
    public static int[] gameStats;
    public static int[] blockedTiles;
    public static boolean keepCamera;
    public static short[][] script;
    public static int scriptIndex;
    public static boolean scriptFinished;
    public static int[] resultParams;
    public static boolean scriptLoop;
    public static int scriptRepeat;

    /**
     * n2 moves the top marks and the top arrow down by that many pixels. The clip set here is left
     * in place for later drawing.
     */
    public static final void drawCornerFrame(Graphics graphics, int n2) {
        graphics.setClip(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, Viewport.footerY);
        graphics.setColor(0x23E22D);
        GameCanvas.drawCornerMark(graphics, Viewport.baseOffset + 1, Viewport.fontHeight + 3 + n2, 20, 0);
        GameCanvas.drawCornerMark(graphics, Viewport.baseOffset + 1, Viewport.fontHeight + Viewport.footerY - 3, 20, 1);
        GameCanvas.drawCornerMark(graphics, Viewport.baseOffset + Viewport.screenWidth - 3, Viewport.fontHeight + 3 + n2, 20, 2);
        GameCanvas.drawCornerMark(graphics, Viewport.baseOffset + Viewport.screenWidth - 3, Viewport.fontHeight + Viewport.footerY - 3, 20, 3);
        int n3 = Viewport.baseOffset + 1;
        int n4 = Viewport.baseOffset + Viewport.centerX;
        int n5 = Viewport.baseOffset + Viewport.screenWidth - 1;
        int n6 = Viewport.fontHeight + 1;
        int n7 = Viewport.fontHeight + Viewport.centerY;
        int n8 = Viewport.fontHeight + Viewport.footerY - 1;
        // Four arrowheads point outwards from the middle of each edge.
        graphics.fillTriangle(n3, n7, n3 + 5, n7 + 6, n3 + 5, n7 - 6);
        graphics.fillTriangle(n5, n7, n5 - 5, n7 + 6, n5 - 5, n7 - 6);
        graphics.fillTriangle(n4, n6 + n2, n4 - 6, n6 + 5 + n2, n4 + 6, n6 + 5 + n2);
        graphics.fillTriangle(n4, n8, n4 - 6, n8 - 5, n4 + 6, n8 - 5);
    }

    /**
     * n4 selects the corner: 0 top-left, 1 bottom-left, 2 top-right, 3 bottom-right; any other
     * value draws nothing. (n, n2) is the corner point, n3 the arm length, and the bars are 2
     * pixels thick.
     */
    public static final void drawCornerMark(Graphics graphics, int n, int n2, int n3, int n4) {
        switch (n4) {
            case 0: {
                graphics.fillRect(n, n2, n3, 2);
                graphics.fillRect(n, n2, 2, n3);
                return;
            }
            case 1: {
                graphics.fillRect(n, n2, n3, 2);
                // The vertical arm starts n3 above the corner and is 2 pixels taller, so it meets
                // the horizontal bar.
                graphics.fillRect(n, n2 - n3, 2, n3 + 2);
                return;
            }
            case 2: {
                graphics.fillRect(n - n3, n2, n3, 2);
                graphics.fillRect(n, n2, 2, n3 + 2);
                return;
            }
            case 3: {
                graphics.fillRect(n - n3, n2, n3, 2);
                graphics.fillRect(n, n2 - n3, 2, n3 + 2);
            }
        }
    }

    /* One game tick: handles the current game state, then updates actors, camera and HUD. */
    public static final void updateFrame() {
        boolean frozen = false;
        if (gameState != 0) {
            frozen = true;
            Follower.freeMode = false;
            switch (gameState) {
                case 1: {
                    Actor actor = player;
                    short s = -1;
                    short s2 = 1;
                    if (playerControl && ally != null) {
                        s = ally.attributes[14];
                        s2 = ally.attributes[15];
                    } else if (Follower.target != null && Follower.target.type == 7) {
                        s = Follower.target.attributes[14];
                        s2 = Follower.target.attributes[15];
                    }
                    // An actionTimer of -1 means this state is waiting for a command. Attribute 14
                    // of the ally or target limits which command is allowed (-1 allows all), and
                    // attribute 15 must be positive for the fourth one.
                    if (actionTimer == -1) {
                        int n = 0;
                        if (GameCanvas.isKeyPressed(65, true) && (s == -1 || s == 0)) {
                            Follower.commandFlags = 8258;
                            n = 1;
                        } else if (GameCanvas.isKeyPressed(260, true) && (s == -1 || s == 6) && actor.animation != 18 && actor.animation != 24 && actor.animation != 45 && actor.animation != 36) {
                            Follower.commandFlags = 8270;
                            switch (actor.animation) {
                                case 1: n = 5; break;
                                case 9:
                                case 28: n = 4; break;
                                case 40: n = 3; break;
                                default: n = 2;
                            }
                        } else if (GameCanvas.isKeyPressed(1032, true) && (s == -1 || s == 2) && actor.animation != 11 && actor.animation != 24 && actor.animation != 45) {
                            Follower.commandFlags = 8262;
                            switch (actor.animation) {
                                case 1: n = 7; break;
                                case 2: n = 5; break;
                                case 16:
                                case 3:
                                case 29: n = 4; break;
                                case 35: n = 3; break;
                                default: n = 2;
                            }
                        } else if (GameCanvas.isKeyPressed(4098, true) && s2 > 0 && (s == -1 || s == 4)) {
                            switch (actor.animation) {
                                case 1: n = 6; break;
                                case 16:
                                case 9: n = 5; break;
                                case 23: n = 3; break;
                                case 3: n = 4; break;
                                case 24: n = 2; break;
                                default: n = 3;
                            }
                            Follower.target.setAction(1, Follower.target.direction, false);
                            GameCanvas.setPlayerControl(!playerControl);
                        } else if (GameCanvas.isKeyPressed(262656, true)) {
                            Follower.target = null;
                            Follower.commandFlags = 0;
                            Follower.setMode((byte)1);
                            switch (actor.animation) {
                                case 1: n = 8; break;
                                case 0: n = 7; break;
                                case 2:
                                case 16:
                                case 9:
                                case 28: n = 6; break;
                                case 17:
                                case 10:
                                case 3:
                                case 29: n = 5; break;
                                case 24:
                                case 36:
                                case 41: n = 3; break;
                                case 45: n = 2; break;
                                default: n = 4;
                            }
                        }
                        // n is an offset added to the current animation number, chosen from the
                        // current animation.
                        if (n != 0) {
                            actor.setAnimation((byte)(actor.animation + n));
                        }
                        // The 5-tick countdown starts only if the animation really changed;
                        // otherwise the timer stays at -1 and input is read again next tick.
                        if (actor.animation != actor.lastAnimation) {
                            actionTimer = 5;
                        }
                        break;
                    }
                    if (--actionTimer == 0) {
                        GameCanvas.setGameState((byte)0, 0);
                    }
                    break;
                }
                case 2: {
                    // The pre-decrement means a timer of 3 ends the state on the fourth tick,
                    // unless the key mask is pressed first.
                    if (!GameCanvas.isKeyPressed(262656, true) && --actionTimer >= 0) break;
                    GameCanvas.setGameState((byte)0, 0);
                    if (cutsceneMode && eventData[1] == 58) {
                        eventTriggered = true;
                    }
                    if (eventData[1] == 48 && !Actor.suppressEvents) {
                        GameCanvas.triggerEvent(57, (byte)1, 0);
                    }
                    break;
                }
                case 3: {
                    if (GameCanvas.isKeyPressed(131072, true) || cutsceneMode) {
                        GameCanvas.setGameState((byte)0, 0);
                    } else if (GameCanvas.isKeyPressed(262656, true)) {
                        if (progressLevel >= 7 && gameStats[5] > 0) {
                            menuStep = -1;
                        } else {
                            GameCanvas.openMenu();
                        }
                    }
                    if (menuStep == 0) {
                        GameCanvas.openMenu();
                        menuStep = 1;
                    }
                    break;
                }
                case 4: {
                    if (script == null) break;
                    // Skipping runs every remaining step in one tick. It is allowed outside
                    // sceneMode 0, or once more than 12 steps have run.
                    if (GameCanvas.isKeyPressed(262656, true) && (sceneMode != 0 || scriptIndex > 12)) {
                        while (!scriptFinished) {
                            GameCanvas.runScriptStep(script, scriptIndex++);
                        }
                    } else {
                        GameCanvas.runScriptStep(script, scriptIndex++);
                    }
                    if (!scriptFinished) break;
                    // A repeating or looping script restarts from step 0 and stays in this state.
                    if (scriptRepeat == 1 || scriptLoop) {
                        scriptIndex = 0;
                        scriptFinished = false;
                        break;
                    }
                    // The owner is kept in a local because scriptOwner is cleared before it is
                    // used below.
                    Actor owner = scriptOwner;
                    scriptIndex = -1;
                    GameCanvas.setGameState((byte)0, -1);
                    scriptOwner = null;
                    script = null;
                    if (!cutsceneMode) {
                        if (sceneMode == 0) {
                            Follower.commandFlags = 0;
                            Follower.target = null;
                            if (Follower.leader.state != 9) {
                                Follower.regroup();
                            }
                            if (!keepCamera) {
                                GameCanvas.centerCamera(Follower.leader.posX, Follower.leader.posY);
                            }
                            Follower.marker.flags &= ~0x200;
                            for (Follower follower = Follower.leader; follower != null; follower = follower.next) {
                                follower.moveTo(follower.posX, follower.posY);
                            }
                            GameCanvas.updateCamera();
                            refreshNeeded = true;
                        } else {
                            // Outside sceneMode 0 the world keeps updating on the tick the script
                            // ends.
                            frozen = false;
                        }
                        owner.activate(true);
                    }
                    owner.playAction(3, owner.direction);
                    if (owner.attributes[8] > 0) {
                        GameCanvas.giveReward(-1);
                    }
                    // In cutscene mode the owner is activated here instead of in the block above,
                    // and the world is not frozen for this tick.
                    if (cutsceneMode) {
                        owner.activate(true);
                        if (sceneMode == 0) {
                            refreshNeeded = true;
                            GameCanvas.resetView(false, (short)0, (short)0);
                        }
                        frozen = false;
                    }
                    break;
                }
                case 5: {
                    if (actionTimer <= 0) {
                        if (resultType == 1) {
                            if (GameCanvas.isKeyPressed(393728, true)) {
                                // Each bonus branch sets gameStats[15], zeroes the timer and stays
                                // in this state instead of moving to the next stage. A bonus is
                                // offered only when gameStats[15] is 1.
                                if (stageIndex == 0 && bonusLevel == 0 && gameStats[15] == 1) {
                                    actionTimer = 0;
                                    gameStats[15] = 11;
                                    bonusLevel = 1;
                                } else if (stageIndex == 5 && bonusLevel < 2 && gameStats[15] == 1) {
                                    actionTimer = 0;
                                    gameStats[15] = 12;
                                    bonusLevel = 2;
                                } else if (stageIndex == 1 && bonusPending && gameStats[15] == 1) {
                                    actionTimer = 0;
                                    gameStats[15] = 10;
                                    bonusPending = false;
                                } else if (stageIndex == 10 && finalBonusPending && gameStats[15] == 1) {
                                    finalBonusPending = false;
                                } else {
                                    resultParams[7] = resultActor.attributes[10];
                                    resultParams[9] = 27;
                                    // After stage index 10 the stages are complete: progress is
                                    // saved and the game leaves through state 26.
                                    stageIndex = (byte)(stageIndex + 1);
                                    if (stageIndex == unlockStage) {
                                        stageUnlocked = true;
                                    }
                                    if (stageIndex == 11) {
                                        GameCanvas.finishStages();
                                        GameCanvas.saveProgress();
                                        GameCanvas.changeState((byte)26);
                                        return;
                                    }
                                    // The offscreen buffer and resource slots 0 and 1 are released
                                    // before the state changes, so the next state starts without
                                    // them.
                                    offscreenImage = null;
                                    offscreenGraphics = null;
                                    Resources.release(0);
                                    Resources.release(1);
                                    GameCanvas.changeState((byte)28);
                                    return;
                                }
                            }
                        } else if (sceneMode != 2) {
                            // With no members and no reserve left, the fixed value 85 is used,
                            // because altResultActor is not read in that case.
                            if (Follower.memberCount == 0 && Follower.reserve == null) {
                                resultParams[7] = 85;
                            } else {
                                resultParams[7] = altResultActor.attributes[11];
                            }
                            resultParams[9] = 26;
                            offscreenImage = null;
                            offscreenGraphics = null;
                            Resources.release(0);
                            Resources.release(1);
                            GameCanvas.changeState((byte)29);
                            return;
                        }
                        gameStats[2] = 0;
                    } else if (GameCanvas.isKeyPressed(393728, true) && actionTimer < 20 && actionTimer > 0) {
                        actionTimer = 2;
                    }
                    actionTimer -= 2;
                    // While the countdown is above 20 the world is unfrozen only on ticks where
                    // the timer leaves remainder 1 when divided by 5.
                    if (actionTimer > 20 && actionTimer % 5 == 1) {
                        frozen = false;
                    }
                    break;
                }
                case 6: {
                    // In this state actionTimer holds a key mask instead of a tick count; the
                    // state ends when that key is pressed, and the world updates on that same
                    // tick.
                    if (!GameCanvas.isKeyPressed(actionTimer, false)) break;
                    GameCanvas.setGameState((byte)0, 0);
                    frozen = false;
                }
            }
        } else {
            Follower.freeMode = true;
        }
        if (!frozen) {
            FrameStats.count = 0;
            FrameStats.secondaryCount = 0;
            for (int i = 0; i < activeEntities.size(); ++i) {
                Actor actor = (Actor)activeEntities.elementAt(i);
                // Bit 0x8000 marks an actor for disposal and bit 8 marks it active; an actor is
                // updated only if it is active and not marked, and otherwise it is taken out of
                // the scene.
                if ((actor.flags & 0x8000) == 0 && (actor.flags & 8) != 0) {
                    // An exception in one actor is printed and swallowed so that the remaining
                    // actors still update this tick.
                    try {
                        actor.update();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    continue;
                }
                actor.removeFromScene();
                // the removal shifts the following actors down, except for these types
                if (actor.type != 6 && actor.type != 10) {
                    --i;
                }
                // Disposal happens only after the actor has left activeEntities, so a disposed
                // actor is never visited again by this loop.
                if ((actor.flags & 0x8000) != 0) {
                    actor.dispose();
                }
            }
            // The walk stops at the first follower with no health, so followers after it in the
            // chain are not updated this tick.
            for (Follower follower = Follower.leader; follower != null && follower.health > 0; follower = follower.next) {
                follower.update();
            }
            if (currentFollower != null) {
                currentFollower.update();
            }
            GameCanvas.updateWorld();
        }
        if (playerControl) {
            if (GameCanvas.isKeyPressed(16, true)) {
                Follower.setMode((byte)3);
                GameCanvas.setPlayerControl(false);
                for (int i = 0; i < 3; ++i) {
                    Follower.slots[i] = null;
                }
                Follower.slotCount = 0;
            }
            if (GameCanvas.isKeyPressed(128, true)) {
                // switchingActor is true only while the ally is activated and control is handed
                // back.
                switchingActor = true;
                ally.activate(true);
                Follower.commandFlags |= 0x2000;
                GameCanvas.setPlayerControl(false);
                switchingActor = false;
            }
            if (cameraTarget != null) {
                // The cursor is kept in the camera target's bounds, shrunk by 10 on each side and
                // then widened to cover the second target. It is clamped only when it lies
                // outside.
                short[] bounds = new short[4];
                short[] targetBounds = cameraTarget.getBounds();
                bounds[0] = (short)(targetBounds[0] + 10);
                bounds[1] = (short)(targetBounds[1] + 10);
                bounds[2] = (short)(targetBounds[2] - 10);
                bounds[3] = (short)(targetBounds[3] - 10);
                if (cameraSecondTarget != null) {
                    short[] otherBounds = cameraSecondTarget.getBounds();
                    if (bounds[0] > otherBounds[0]) {
                        bounds[0] = otherBounds[0];
                    }
                    if (bounds[1] > otherBounds[1]) {
                        bounds[1] = otherBounds[1];
                    }
                    if (bounds[2] < otherBounds[2]) {
                        bounds[2] = otherBounds[2];
                    }
                    if (bounds[3] < otherBounds[3]) {
                        bounds[3] = otherBounds[3];
                    }
                }
                if (!GameCanvas.containsPoint(bounds, Follower.cursor.posX, Follower.cursor.posY)) {
                    Follower.cursor.posX = (short)Math.max(Follower.cursor.posX, bounds[0]);
                    Follower.cursor.posX = (short)Math.min(Follower.cursor.posX, bounds[2]);
                    Follower.cursor.posY = (short)Math.max(Follower.cursor.posY, bounds[1]);
                    Follower.cursor.posY = (short)Math.min(Follower.cursor.posY, bounds[3]);
                }
            }
            Follower.updateAll();
        }
        GameCanvas.updateCamera();
        GameCanvas.updateHud();
        if (!frozen) {
            GameCanvas.updateSounds();
            ++elapsedTicks;
            // The Vectors are trimmed once every 512 ticks.
            if ((elapsedTicks & 0x1FF) == 0) {
                activeEntities.trimToSize();
                Actor.pool.trimToSize();
            }
            // Even ticks reset the even-frame counter and odd ticks the odd-frame counter; both
            // reset only on ticks that are not frozen.
            if ((elapsedTicks & 1) == 0) {
                FrameStats.evenFrameCount = 0;
                return;
            }
            FrameStats.oddFrameCount = 0;
        }
    }

    /**
     * Returns the first living, active actor of one of the listed types that is closer than 60; if
     * there is none, the given actor itself is returned.
     */
    public static final Actor findNearbyEntity(Actor actor) {
        for (int i = 0; i < activeEntities.size(); ++i) {
            Actor actor2 = (Actor)activeEntities.elementAt(i);
            if (actor2 == null || actor2.type != 57 && actor2.type != 72 && actor2.type != 80 && actor2.type != 81 && actor2.type != 75 || actor2.health <= 0 || (actor2.flags & 8) == 0 || GameCanvas.approxDistance(actor.posX - actor2.posX, actor.posY - actor2.posY) >= 60) continue;
            return actor2;
        }
        return actor;
    }

    public static final void replaceTileValues(int n, int n2, int n3, int n4, int n5, int n6) {
        int n7 = n >> tileShift;
        int n8 = n2 >> tileShift;
        int n9 = n3 >> tileShift;
        int n10 = n4 >> tileShift;
        // Tiles are stored row by row: the row offset from layerOriginX times the layer width,
        // plus the column, minus entityStats for the layer. Pixel coordinates become tiles by
        // tileShift; with a shift of 4, pixel 40 is tile 2.
        int n11 = (n8 - layerOriginX[currentLayer2]) * layerWidths[currentLayer2] + n7 - entityStats[currentLayer2];
        int n12 = n7;
        int n13 = n8;
        // The tile rectangle includes both corners. Only tiles equal to n5 become n6, and tiles
        // outside the clip bounds are left alone.
        while (n13 <= n10) {
            int n14 = n11;
            int n15 = n12;
            while (n15 <= n9) {
                if (!(n15 < clipMinX || n15 >= mapRight || n13 < clipMinY || n13 >= mapBottom)) {
                    if (tileFlags[currentLayer2][n14] == n5) {
                        tileFlags[currentLayer2][n14++] = (byte)n6;
                    } else {
                        ++n14;
                    }
                }
                ++n15;
            }
            ++n13;
            n11 += layerWidths[currentLayer2];
        }
    }

    public static final Actor[] findTargetEntities() {
        Actor actor;
        // At most four targets are returned; unused slots stay null.
        Actor[] actorArray = new Actor[4];
        int n = 0;
        // Line of sight is traced from the second follower when one exists, otherwise from the
        // leader.
        Actor actor2 = Follower.leader.next;
        short s = 0;
        short s2 = 0;
        if (actor2 != null) {
            s = actor2.posX;
            s2 = actor2.posY;
        } else {
            s = Follower.leader.posX;
            s2 = Follower.leader.posY;
        }
        for (int i = 0; i < activeEntities.size(); ++i) {
            actor = (Actor)activeEntities.elementAt(i);
            if (actor == null || actor.type != 0 || actor.health <= 0 || (actor.flags & 8) == 0 || !GameCanvas.isEntityVisible(actor) || !actor.canAttack(Follower.leader) || traceLine(s, s2, actor.posX, actor.posY, 6, 55, blockedTiles) || n >= 4) continue;
            actorArray[n++] = actor;
        }
        return actorArray;
    }

    public static final boolean isEntityVisible(Actor actor) {
        // An actor counts as visible when its bounds overlap viewBounds.
        return GameCanvas.intersects(viewBounds, actor.getBounds());
    }

    public static final Actor[] collectSpecialEntities() {
        Actor[] actorArray = new Actor[4];
        int n = 0;
        for (int i = 0; i < activeEntities.size(); ++i) {
            Actor actor = (Actor)activeEntities.elementAt(i);
            if (actor == null || actor.type != 40) continue;
            actorArray[n++] = actor;
        }
        return actorArray;
    }

    /**
     * The marked actors lose bits 8 and 0x200 and get bit 0x8000, so the next update loop removes
     * and disposes of them.
     */
    public static final void deactivateSpecialEntities() {
        for (int i = 0; i < activeEntities.size(); ++i) {
            Actor actor = (Actor)activeEntities.elementAt(i);
            if (actor == null || actor.type != 40) continue;
            actor.flags &= 0xFFFFFFF7;
            actor.flags &= 0xFFFFFDFF;
            actor.flags |= 0x8000;
        }
    }

    /* Number of lines a message needs at 6 pixels per character. */
    public static final int getLineCount(int n, int n2, int n3) {
        // -1 means no message and needs no lines.
        if (n == -1) {
            return 0;
        }
        if ((n2 & 1) != 0) {
            n3 = 16;
        }
        // When n has any bit of 0x8400 set, the low 10 bits (0 to 1023) index extraStringTable;
        // otherwise n indexes messages directly.
        String string = (n & 0x8400) != 0 ? extraStringTable[n & 0x3FF] : messages[n];
        int n4 = string.length();
        // Ceiling of 6 pixels per character over the width n3: 10 characters at width 40 give 60 /
        // 40 = 1 with 20 left over, so 2 lines. n3 must not be zero unless bit 0 of n2 forces it
        // to 16.
        int n5 = 2 * (3 * n4) / n3;
        if (n4 * 3 * 2 % n3 > 0) {
            ++n5;
        }
        return n5;
    }

}
