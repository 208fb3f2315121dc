import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static Actor focusedActor;
    public static byte gameState;
    public static Actor[] sprites;
    public static Follower selectedFollower = null;
    public static short counter;
    public static short[] viewRect = new short[4];
    public static short[] columnPixelX;
    public static short[] rowPixelY;
    public static Actor[][] actorGrid;
    public static Actor[] activeActors;
    public static short[] activeActorIds;
    public static short drawHead = -1;
    public static int actionCode;
    public static boolean paused;
    public static int frameCounter = 0;
    public static boolean attackMode;
    public static boolean targetLocked;
    public static short[] tempRect;
    public static int[] blockedTiles;
    public static Actor[] deferredList;
    public static int drawCount;

    public static final void updateEntities() {
        int row;
        // The first grid row is taken from the view's top edge. For example, viewRect[1] 100,
        // menuY 20 and thumbSize 40 give row 2. Negative results are clamped to row 0.
        if ((row = (viewRect[1] - Viewport.menuY) / Viewport.thumbSize) < 0) {
            row = 0;
        }
        int firstColumn;
        // Same for the first column, using the view's left edge.
        if ((firstColumn = (viewRect[0] - Viewport.menuX) / Viewport.panelHeight) < 0) {
            firstColumn = 0;
        }
        // Four index lists are threaded through activeActorIds, with -1 meaning empty or end:
        // sorted by y, top (0x40), back (0x80) and overlay (0x1000000).
        short activeCount = 0;
        short sortedHead = -1;
        short sortedTail = -1;
        short topHead = -1;
        short topTail = -1;
        short backHead = -1;
        short backTail = -1;
        short overlayHead = -1;
        short overlayTail = -1;
        // Actors without flag 4 go to deferredList instead of the draw chain, counted by
        // drawCount.
        drawCount = 0;
        // Keep the current target only while the cursor is still on it and it can be attacked.
        if (Follower.target != null && (Follower.target.type == 0 || Follower.target.type == 46)) {
            short[] bounds = Follower.target.getBounds();
            // Type 46 keeps its target lock within a 20 px margin on every side.
            if (Follower.target.type == 46) {
                bounds[0] -= 20;
                bounds[1] -= 20;
                bounds[2] += 20;
                bounds[3] += 20;
            }
            if (containsPoint(bounds, Follower.cursor.posX, Follower.cursor.posY) && Follower.target.health > 0
                    && (Follower.target.flags & 8) != 0
                    && (Follower.target.type != 46 || Follower.target.state != 23)) {
                targetLocked = true;
            } else {
                Follower.target = null;
                targetLocked = false;
            }
        } else {
            Follower.target = null;
            targetLocked = false;
        }
        // These are reset every frame before the scan.
        Follower.idleState = 27;
        Follower.stance = 1;
        for (; row < rowPixelY.length && rowPixelY[row] <= viewRect[3] + Viewport.menuY; row++) {
            for (int column = firstColumn; column < columnPixelX.length
                    && columnPixelX[column] <= viewRect[2] + Viewport.menuX; column++) {
                Actor node = actorGrid[row][column];
                // The next node is read before the actor is handled because some branches unlink
                // the actor from the grid, which would break the walk.
                while (node != null) {
                    Actor actor = node;
                    node = node.nextNode;
                    if (actor.type != 22) {
                        if (actor.type == 21) {
                            // Type 21 is never drawn. With flag 0x10 it dies when the leader's
                            // position falls inside it.
                            if ((actor.flags & 0x10) == 16 && Follower.leader != null
                                    && containsPoint(actor.getBounds(), Follower.leader.posX, Follower.leader.posY)) {
                                actor.onDeath(true);
                            }
                            continue;
                        }
                        if (actor.type != 74 && actor.type != 73) {
                            if (actor.type == 11) {
                                // Type 11 is never drawn. Any exception while handling it only
                                // skips this actor for the frame.
                                try {
                                    if (0 == gameState && Follower.leader != null && (actor.flags & 0x10) == 16) {
                                        boolean touched = false;
                                        // Contact by any follower in the chain counts, not only
                                        // the leader.
                                        for (Follower follower = Follower.leader; follower != null; follower = follower.next) {
                                            if (containsPoint(actor.getBounds(), follower.posX, follower.posY)) {
                                                touched = true;
                                                break;
                                            }
                                        }
                                        if (touched) {
                                            // A negative params[1] means no linked sprite.
                                            if (actor.params[1] > -1 && sprites[actor.params[1]].type == 40) {
                                                Follower.stateFlags |= 0x2000;
                                            }
                                            actor.notifyNeighbor(5, actor.id);
                                            actor.notifyNeighbor(1, actor.id);
                                            actor.notifyNeighbor(3, actor.id);
                                            actor.notifyNeighbor(2, actor.id);
                                            actor.notifyNeighbor(9, actor.id);
                                            actor.notifyNeighbor(4, actor.id);
                                            actor.onDeath(true);
                                            actor.unlinkFromGrid();
                                        }
                                    }
                                    continue;
                                } catch (Exception ex) {
                                    continue;
                                }
                            }
                            if (actor.type == 69) {
                                if (0 == gameState && Follower.leader != null && (actor.flags & 0x10) == 16
                                        && containsPoint(actor.getBounds(), Follower.leader.posX, Follower.leader.posY)) {
                                    // params[3] to params[6] hold sprite indices; negative entries
                                    // are skipped.
                                    for (int i = 3; i < 7; i++) {
                                        if (actor.params[i] >= 0) {
                                            sprites[actor.params[i]].receiveMessage(3, actor.id, actor.id);
                                        }
                                    }
                                    if (actor.params[1] > -1) {
                                        sprites[actor.params[1]].receiveMessage(1, actor.id, actor.id);
                                    }
                                }
                                continue;
                            }
                            if (actor.type == 70) {
                                if (0 == gameState && Follower.leader != null && (actor.flags & 0x10) == 16
                                        && containsPoint(actor.getBounds(), Follower.leader.posX, Follower.leader.posY)) {
                                    boolean switchesSet = true;
                                    boolean autosReady = true;
                                    boolean autoDestroyed = false;
                                    // For entries in params[4..11]: type 5 must be in phase 1;
                                    // type 58 must all be in phase 1, unless any of them has no
                                    // health left; any other type is cast to Enemy and needs
                                    // state2 18.
                                    for (int i = 4; i < 12; i++) {
                                        if (actor.params[i] >= 0) {
                                            if (sprites[actor.params[i]].type == 5) {
                                                if (sprites[actor.params[i]].phase != 1) {
                                                    switchesSet = false;
                                                }
                                            } else if (sprites[actor.params[i]].type == 58) {
                                                if (sprites[actor.params[i]].phase != 1) {
                                                    autosReady = false;
                                                }
                                                if (sprites[actor.params[i]].health <= 0) {
                                                    autoDestroyed = true;
                                                }
                                            } else if (((Enemy) sprites[actor.params[i]]).state2 != 18) {
                                                switchesSet = false;
                                            }
                                        }
                                    }
                                    if (switchesSet && (autosReady || autoDestroyed)) {
                                        sprites[actor.params[3]].receiveMessage(3, actor.id, actor.id);
                                    }
                                }
                                continue;
                            }
                            // These types, like 73, 74, 86, 87 and 42, are neither targeted nor
                            // drawn.
                            if (actor.type != 49 && actor.type != 75 && actor.type != 84 && actor.type != 85
                                    && actor.type != 40) {
                                if (actor.type == 65) {
                                    // Type 65 insets each follower's bounds (left +10, right -25,
                                    // top +16), so contact counts only near the follower's core. A
                                    // follower box of x 0..40 becomes x 10..15. On the first hit
                                    // the inner loop restarts from the leader and runs every
                                    // follower to null, which also ends the outer loop; the null
                                    // check below exists for that case.
                                    Follower follower = Follower.leader;
                                    while (follower != null) {
                                        short[] bounds = follower.getBounds();
                                        bounds[0] += 10;
                                        bounds[2] -= 25;
                                        bounds[1] += 16;
                                        if (intersects(actor.getBounds(), bounds)) {
                                            if (follower != Follower.leader) {
                                                follower = Follower.leader;
                                            }
                                            for (; follower != null; follower = follower.next) {
                                                follower.spawnBurst(2);
                                                // While actionCode is not -1, each touched follower
                                                // starts a stage and the game state changes to 5.
                                                if (actionCode != -1) {
                                                    beginStage(follower, -1);
                                                    changeGameState((byte) 5, 35);
                                                }
                                                if (follower.sheetId == 28 && follower.state != 3) {
                                                    follower.setState(3);
                                                    follower.posY += 4;
                                                }
                                            }
                                        }
                                        if (follower != null) {
                                            follower = follower.next;
                                        }
                                    }
                                } else {
                                    if (actor.type == 86 || actor.type == 87) {
                                        continue;
                                    }
                                    if (actor.type == 66) {
                                        if (actor.state != 2 && actor.state != 3 && Follower.leader != null
                                                && containsPoint(actor.getBounds(), Follower.leader.posX, Follower.leader.posY)) {
                                            actor.state = 2;
                                        }
                                    } else if (actor.type == 68) {
                                        if ((actor.flags & 0x10) == 16 && actor.state != 2 && actor.state != 3
                                                && Follower.leader != null
                                                && containsPoint(actor.getBounds(), Follower.leader.posX, Follower.leader.posY)) {
                                            actor.state = 2;
                                        }
                                    } else if (actor.type == 42) {
                                        continue;
                                    }
                                }
                                // Only actors with flag 0x200 can draw the cursor. Types 58 and 2
                                // have their own target rules below, and all actors continue into
                                // the draw lists.
                                if ((actor.flags & 0x200) != 0) {
                                    // An object is selectable only in phase 0, with flag 0x400 set
                                    // and Follower.debugFlag off.
                                    boolean selectable = actor.phase == 0 && (actor.flags & 0x400) == 1024
                                            && !Follower.debugFlag;
                                    if (Follower.leader != null && selectable && actor.type != 2
                                            && getTileFlags(Follower.cursor.posX, Follower.cursor.posY, true, 32) == 0) {
                                        // Live attackable enemies (type 0 or 1 with flag 8) take
                                        // the enemy branch below; every other actor is handled as
                                        // an object.
                                        if (actor.type != 0 && actor.type != 1 || (actor.flags & 8) == 0 || actor.health <= 0) {
                                            // Objects become the target only outside attack mode,
                                            // while not paused and while no target is set yet, so
                                            // the first object found in scan order wins.
                                            if (!attackMode && !paused && Follower.target == null && actor.type != 0
                                                    && actor.type != 1) {
                                                short[] bounds = actor.getBounds();
                                                if (actor.type == 17 || actor.type == 7
                                                        || actor.type == 58 && (actor.state == 10 || actor.state == 11)
                                                        || actor.type == 20 || actor.type == 19 || actor.type == 61
                                                        || actor.type == 5) {
                                                    // Type 7 gets a wider hover box. In states 2, 3, 7,
                                                    // 8 and 9 the box instead reaches 25 px higher and
                                                    // is shifted right (-7/+13).
                                                    if (actor.type == 7) {
                                                        if (actor.state != 2 && actor.state != 3 && actor.state != 7
                                                                && actor.state != 8 && actor.state != 9) {
                                                            bounds[0] -= 10;
                                                            bounds[1] -= 5;
                                                            bounds[2] += 10;
                                                            bounds[3] += 5;
                                                        } else {
                                                            bounds[0] -= 7;
                                                            bounds[1] -= 25;
                                                            bounds[2] += 13;
                                                            bounds[3] += 0;
                                                        }
                                                    }
                                                    // This is the centre of the possibly widened bounds,
                                                    // shifted 5 px down. For example, bounds x 100..140,
                                                    // y 50..70 give (120, 65).
                                                    int centerX = (bounds[2] - bounds[0]) / 2 + bounds[0];
                                                    int centerY = (bounds[3] - bounds[1]) / 2 + bounds[1] + 5;
                                                    // Pull the cursor toward the centre of the object it hovers.
                                                    if (!paused && containsPoint(bounds, Follower.cursor.posX, Follower.cursor.posY)
                                                            && (frameCounter % 3 == 0
                                                                    || Follower.velocityX == 0 && Follower.velocityY == 0)) {
                                                        byte direction = computeDirection(8, centerX - Follower.cursor.posX,
                                                                centerY - Follower.cursor.posY);
                                                        // These tolerances (±2 on x, ±3 on y) stop the
                                                        // 3-step pull once it is near the centre.
                                                        if (Follower.cursor.posX < centerX - 2 || Follower.cursor.posX > centerX + 2) {
                                                            Follower.cursor.posX += 3 * Actor.dirX[direction];
                                                        }
                                                        if (Follower.cursor.posY < centerY - 3 || Follower.cursor.posY > centerY + 3) {
                                                            Follower.cursor.posY += 3 * Actor.dirY[direction];
                                                        }
                                                    }
                                                }
                                                // The target test uses the unwidened bounds, so the
                                                // pull can start before the object becomes the
                                                // target.
                                                if (containsPoint(actor.getBounds(), Follower.cursor.posX, Follower.cursor.posY)) {
                                                    Follower.target = actor;
                                                }
                                            } else if (attackMode && Follower.target == null && Follower.mode == 2
                                                    && actor.type == 46 && (actor.flags & 8) != 0) {
                                                short[] bounds = actor.getBounds();
                                                if (actor.type == 46 && actor.state != 23) {
                                                    bounds[0] -= 20;
                                                    bounds[1] -= 20;
                                                    bounds[2] += 20;
                                                    bounds[3] += 20;
                                                    if (containsPoint(bounds, Follower.cursor.posX, Follower.cursor.posY)) {
                                                        Follower.target = actor;
                                                    }
                                                }
                                            }
                                        } else {
                                            Enemy enemy = (Enemy) actor;
                                            short[] bounds = actor.getBounds();
                                            if (containsPoint(bounds, Follower.cursor.posX, Follower.cursor.posY)
                                                    && Follower.target == null) {
                                                Follower.target = actor;
                                            }
                                            bounds[0] -= 5;
                                            bounds[2] += 5;
                                            // The timer restarts when another actor holds the
                                            // target, when paused, or when the cursor leaves the 5
                                            // px-wider box. The fast approach then replays on the
                                            // next entry.
                                            if (Follower.target != null && Follower.target != actor || paused
                                                    || !containsPoint(bounds, Follower.cursor.posX, Follower.cursor.posY)) {
                                                actor.stateTimer = 0;
                                            } else {
                                                // The aim point is the horizontal centre plus 5 and
                                                // 2 px below the top.
                                                int centerX = bounds[0] + (bounds[2] - bounds[0]) / 2 + 5;
                                                int centerY = bounds[1] + 2;
                                                int stepX = 0;
                                                int stepY = 0;
                                                if (Follower.cursor.subState != 1) {
                                                    byte direction;
                                                    // The aim point is 29 px above the enemy's position
                                                    // when the cursor is more than 26 px above it;
                                                    // otherwise it is 8 px above.
                                                    if (Follower.cursor.posY < enemy.posY - 26) {
                                                        direction = computeDirection(8, enemy.posX - Follower.cursor.posX,
                                                                enemy.posY - 29 - Follower.cursor.posY);
                                                    } else {
                                                        direction = computeDirection(8, enemy.posX - Follower.cursor.posX,
                                                                enemy.posY - 8 - Follower.cursor.posY);
                                                    }
                                                    stepX = Actor.dirX[direction];
                                                    stepY = Actor.dirY[direction];
                                                }
                                                // The cursor moves faster during the first frames on an enemy.
                                                int stepInterval = 2;
                                                // With stateTimer 0-3 the cursor takes double steps
                                                // every frame. With 4-7 it takes single steps every
                                                // frame. From 8 on it steps every second frame.
                                                if (actor.stateTimer < 4) {
                                                    stepInterval = 1;
                                                    stepX <<= 1;
                                                    stepY <<= 1;
                                                } else if (actor.stateTimer < 8) {
                                                    stepInterval = 1;
                                                }
                                                if (actor.stateTimer < 12) {
                                                    actor.stateTimer++;
                                                }
                                                // Taking flag 65 snaps the cursor to the enemy's aim
                                                // point, but only if this enemy is already the
                                                // target. The timer then jumps to at least 13 and
                                                // keeps counting past the usual cap of 12.
                                                if (Follower.mode != 1 && takeFlag(65, false)) {
                                                    if (Follower.target == actor) {
                                                        if (actor.stateTimer < 13) {
                                                            actor.stateTimer = 13;
                                                        } else {
                                                            actor.stateTimer++;
                                                        }
                                                        Follower.cursor.posX = (short) centerX;
                                                        Follower.cursor.posY = (short) centerY;
                                                    }
                                                } else if (frameCounter % stepInterval == 0) {
                                                    Follower.cursor.posX += stepX;
                                                    Follower.cursor.posY += stepY;
                                                }
                                                // This is set while the cursor rests on an enemy.
                                                Follower.slowDown = true;
                                            }
                                            // This is called for every live attackable enemy that
                                            // reaches this branch, whether or not the cursor is on
                                            // it.
                                            enemy.tryAttack();
                                        }
                                    } else if (actor.type == 58 && actor.phase == 1 && (actor.flags & 0x400) == 1024) {
                                        if (containsPoint(actor.getBounds(), Follower.cursor.posX, Follower.cursor.posY)) {
                                            Follower.target = actor;
                                        }
                                    } else if (actor.type == 2 && actor.health > 0 && (actor.flags & 0x400) != 0
                                            && (actor.flags & 8) == 0
                                            && getTileFlags(Follower.cursor.posX, Follower.cursor.posY, true, 32) == 0
                                            && containsPoint(actor.getBounds(), Follower.cursor.posX, Follower.cursor.posY)) {
                                        Follower.target = actor;
                                    }
                                    // deferredList and activeActors must be large enough for every
                                    // actor in view.
                                    if ((actor.flags & 4) == 0) {
                                        deferredList[drawCount] = actor;
                                        drawCount++;
                                        continue;
                                    }
                                    activeActors[activeCount] = actor;
                                    // Flag 0x40 wins over 0x80, and 0x80 wins over 0x1000000. Top
                                    // entries are prepended, so the last one scanned comes first
                                    // and topTail stays at the first one inserted. Back and
                                    // overlay entries are appended in scan order.
                                    if ((actor.flags & 0x40) != 0) {
                                        if (topTail < 0) {
                                            activeActorIds[activeCount] = -1;
                                            topHead = activeCount;
                                            topTail = activeCount;
                                        } else {
                                            activeActorIds[activeCount] = topHead;
                                            topHead = activeCount;
                                        }
                                    } else if ((actor.flags & 0x80) != 0) {
                                        if (backTail < 0) {
                                            activeActorIds[activeCount] = -1;
                                            backHead = activeCount;
                                            backTail = activeCount;
                                        } else {
                                            activeActorIds[activeCount] = -1;
                                            activeActorIds[backTail] = activeCount;
                                            backTail = activeCount;
                                        }
                                    } else if ((actor.flags & 0x1000000) != 0) {
                                        if (overlayTail < 0) {
                                            activeActorIds[activeCount] = -1;
                                            overlayHead = activeCount;
                                            overlayTail = activeCount;
                                        } else {
                                            activeActorIds[activeCount] = -1;
                                            activeActorIds[overlayTail] = activeCount;
                                            overlayTail = activeCount;
                                        }
                                    } else if (sortedHead < 0) {
                                        activeActorIds[activeCount] = -1;
                                        sortedHead = activeCount;
                                        sortedTail = activeCount;
                                    } else {
                                        // Insert into the list kept sorted by y position.
                                        short previous = -1;
                                        // Types 2 and 7 sort 2 px higher than their y. They are
                                        // compared against the other actors' raw posY, so a
                                        // follower at y 100 goes before an actor at y 101. With
                                        // equal keys the loop moves past existing entries, so a
                                        // new actor goes after them.
                                        int sortY = actor.posY;
                                        if (actor.type == 2 || actor.type == 7) {
                                            sortY -= 2;
                                        }
                                        short current;
                                        for (current = sortedHead; current >= 0 && sortY >= activeActors[current].posY;
                                                current = activeActorIds[current]) {
                                            previous = current;
                                        }
                                        activeActorIds[activeCount] = current;
                                        if (previous < 0) {
                                            sortedHead = activeCount;
                                        } else {
                                            activeActorIds[previous] = activeCount;
                                        }
                                        if (current < 0) {
                                            sortedTail = activeCount;
                                        }
                                    }
                                    activeCount++;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Chain the lists in draw order: top, overlay, sorted, back.
        drawHead = -1;
        short linkTail = -1;
        if (topHead != -1) {
            drawHead = topHead;
            linkTail = topTail;
            // Each tail is first pointed at the next list's head even when that list is empty
            // (-1). The later branches overwrite the link when a list is missing, so the chain
            // stays top, overlay, sorted, back. It always ends in -1, because every back and
            // overlay entry is appended with a -1 link.
            activeActorIds[linkTail] = overlayHead;
        }
        if (overlayHead != -1) {
            if (drawHead == -1) {
                drawHead = overlayHead;
            }
            linkTail = overlayTail;
            activeActorIds[linkTail] = sortedHead;
        } else if (drawHead != -1) {
            // Overlay is empty here, so linkTail is still the top tail and top links straight to
            // the sorted list.
            activeActorIds[linkTail] = sortedHead;
        }
        if (sortedHead != -1) {
            if (drawHead == -1) {
                drawHead = sortedHead;
            }
            activeActorIds[sortedTail] = backHead;
        } else if (drawHead != -1) {
            // The sorted list is empty, so whichever list ended last (top or overlay) links
            // straight to back. If every list is empty, drawHead stays -1 and nothing is linked.
            activeActorIds[linkTail] = backHead;
        }
        if (backHead != -1 && drawHead == -1) {
            drawHead = backHead;
        }
        // This runs after the scan, so a cursor on a tile with flag 32 clears any target picked
        // this frame.
        Follower.cursor.flags &= ~0x400000;
        if (getTileFlags(Follower.cursor.posX, Follower.cursor.posY, true, 32) != 0) {
            Follower.cursor.subState = 1;
            Follower.cursor.flags |= 0x400000;
            Follower.cursor.setPosition(1, 0);
            Follower.target = null;
        }
    }

    public static final void attackNearby(Actor source) {
        // Flag 0x80 puts the source in the back draw list in updateEntities.
        source.flags |= 0x80;
        int damage;
        int radius;
        // With params[1] 1 the blast deals 1024 within 200. Any other value deals 2303 within 50.
        // Only actors in the ±150 scan box below are visited either way.
        if (source.params[1] == 1) {
            damage = 1024;
            radius = 50 * 4;
        } else {
            damage = 2303;
            radius = 50;
        }
        int range = 50 * 3;
        tempRect[0] = (short) (source.posX - range);
        tempRect[2] = (short) (source.posX + range);
        tempRect[1] = (short) (source.posY - range);
        tempRect[3] = (short) (source.posY + range);
        int row;
        if ((row = tempRect[1] / Viewport.thumbSize) < 0) {
            row = 0;
        }
        int firstColumn;
        if ((firstColumn = tempRect[0] / Viewport.panelHeight) < 0) {
            firstColumn = 0;
        }
        for (; row < rowPixelY.length && rowPixelY[row] <= tempRect[3]; row++) {
            for (int column = firstColumn; column < columnPixelX.length && columnPixelX[column] <= tempRect[2]; column++) {
                Actor node = actorGrid[row][column];
                while (node != null) {
                    Actor target = node;
                    node = node.nextNode;
                    if ((target.flags & 8) != 0 && target.health > 0) {
                        int dx = target.posX - source.posX;
                        int dy = target.posY - source.posY;
                        // Types 2 and 0 are measured 8 px higher than their position.
                        if (target.type == 2 || target.type == 0) {
                            dy -= 8;
                        }
                        int distance;
                        // Damage applies only when traceLine returns false for the straight path.
                        if ((distance = approxDistance(dx, dy)) < radius
                                && !traceLine(source.posX, source.posY, target.posX, target.posY, 6, 11 * 5, blockedTiles)) {
                            // Type 14 is not damaged by the 2303 blast; its params[5] is set to -1
                            // instead.
                            if (target.type == 14 && damage != 1024) {
                                target.params[5] = -1;
                            } else {
                                // Knock-back (32 in the blast's direction) applies only in mode 0
                                // and never to followers (type 2).
                                if (source.params[1] == 0) {
                                    boolean pushBack = true;
                                    if (target.type == 2 && ((Follower) target).readyToAct) {
                                        pushBack = false;
                                    }
                                    if (pushBack && target.type != 2) {
                                        target.knockBack(computeDirection(8, dx, dy), 32);
                                    }
                                }
                                target.takeHit(source, damage);
                            }
                        }
                        // This is checked after takeHit, so only type 0 and 1 actors still alive
                        // within 150 with a clear path get message 9, including ones outside the
                        // damage radius.
                        if (distance < 50 * 3 && target.health > 0 && (target.type == 0 || target.type == 1)
                                && (target.flags & 8) == 8
                                && !traceLine(source.posX, source.posY, target.posX, target.posY, 6, 11 * 5, blockedTiles)) {
                            target.receiveMessage(9, target.id, target.id);
                        }
                    }
                }
            }
        }
    }

    public static final void sweepAttack(Actor source, int damage) {
        // Type 61 does not set the back-list flag.
        if (source.type != 61) {
            source.flags |= 0x80;
        }
        int range = 50 * 3;
        tempRect[0] = (short) (source.posX - range);
        tempRect[2] = (short) (source.posX + range);
        tempRect[1] = (short) (source.posY - range);
        tempRect[3] = (short) (source.posY + range);
        int row;
        if ((row = tempRect[1] / Viewport.thumbSize) < 0) {
            row = 0;
        }
        int firstColumn;
        if ((firstColumn = tempRect[0] / Viewport.panelHeight) < 0) {
            firstColumn = 0;
        }
        for (; row < rowPixelY.length && rowPixelY[row] <= tempRect[3]; row++) {
            for (int column = firstColumn; column < columnPixelX.length && columnPixelX[column] <= tempRect[2]; column++) {
                Actor node = actorGrid[row][column];
                while (node != null) {
                    Actor target = node;
                    node = node.nextNode;
                    // Only types 0, 1 and 2 that carry flag 8 can be hit.
                    if (target.type != 2 && target.type != 0 && target.type != 1 || (target.flags & 8) == 0) {
                        continue;
                    }
                    // Extend the source's bounds forward in the direction it faces.
                    source.getBounds();
                    // Flag bit 1 clear extends the right edge by 100; set extends the left edge.
                    // The bottom always grows by 10.
                    if ((source.flags & 1) == 0) {
                        Actor.lastBounds[2] += 100;
                    } else {
                        Actor.lastBounds[0] -= 100;
                    }
                    Actor.lastBounds[3] += 10;
                    // The target is hit when its position lies in the extended box.
                    if (containsPoint(Actor.lastBounds, target.posX, target.posY)) {
                        target.takeHit(source, damage);
                    }
                }
            }
        }
    }
}
