import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class GameCanvas extends Canvas implements Runnable {

    public static Actor aimSprite;

    public static Actor iconSprite;

    public static boolean debugMode = false;

    public static byte currentLayer2 = -1;

    public static int clipMinX;

    public static int mapRight;

    public static int clipMinY;

    public static int mapBottom;

    public static int[] layerWidths;

    public static int[] layerOriginX;

    public static int[] layerOriginY;

    public static byte[][] tileFlags;

    public static int tileShift;

    public static short[][] glyphTable;

    public static byte[] bytes;

    public static byte[][] neighbors;

    public static short[] glyphIndex;

    public static short[] columnOffsets;

    public static byte[] edgeFrom;

    public static byte[] edgeTo;

    public static short cameraX;

    public static Vector activeEntities = new Vector(24);

    public static Actor interactionSprite;

    public static byte gameState2 = 8;

    public static boolean paused2 = false;

    public static boolean running = true;

    public static int tempDisabled;

    public static int introTimer;

    public static int animDelayCounter;

    public static int pendingMidi;

    public static boolean midiRestart;

    public static boolean interrupted;

    public static int hideCount;

    public static long lastFrameTime;

    public static byte[][] nextHop;

    public static byte[][] pathCost;

    public static int pathCount;

    public static int pathIndex;

    public static byte[] nodeOrder;

    public static boolean[] inQueue;

    public static boolean[] nodeBlocked;

    public static byte[] bfsOrder;

    public static byte[] cornerOffsetsA;

    public static byte[] sideOffsetsA;

    public static byte[] cornerOffsetsB;

    public static byte[] sideOffsetsB;

    public static short actorTileY;

    public static short actorTileX;

    public static short targetTileY;

    public static short targetTileX;

    public static byte bestDirection;

    public static int deltaX;

    public static int deltaY;

    public static int bfsHead;

    public static int bfsTail;

    public static byte[][] searchTable;

    public static byte[] neighborResult;

    public static int currentMidi;

    public static int idleCounter;

    public static int animFrame;

    public static int creditsTimer;

    public static boolean freeScroll;

    public final void hideNotify() {
        if (gameState2 == 24) {
            interrupted = true;
            System.out.println(new StringBuffer().append("LOADING MISSION DONT CALL FFS : ").append(interrupted).toString());
        }
        System.out.println(new StringBuffer().append("HIDE NOTIFY + current state = ").append((int) gameState2).toString());
        System.out.println(new StringBuffer().append("HIDE NOTIFY + current midi = ").append(currentMidi).toString());
        stopSound(currentMidi);
        System.out.println(new StringBuffer().append("HIDE NOTIFY + current midi = ").append(currentMidi).toString());
        Thread.yield();
        paused2 = true;
        // Counts frames while hidden; it is reset to 3 on every hide.
        hideCount = 3;
        idleCounter = 0;
        if (gameState2 == 0) {
            pendingMidi = -1;
            resetToMenu();
            return;
        }
        if (gameState2 == 30) {
            creditsTimer = 0;
            return;
        }
        if (currentMidi >= 0) {
            // Remembers the playing track so it can be resumed after the canvas is shown again.
            pendingMidi = currentMidi;
            stopSound(10);
        }
    }

    public final void showNotify() {
        // Only these three states request a music restart on return.
        if (gameState2 == 17 || gameState2 == 2 || gameState2 == 25) {
            midiRestart = true;
        }
        System.out.println("SHOW NOTIFY");
        Thread.yield();
        debugMode = true;
        if (gameState2 != 26) {
            animFrame = -1;
        } else if (gameState2 == 30) {
            creditsTimer = 0;
        }
        paused2 = false;
        freeScroll = false;
        idleCounter = 0;
        if (gameState2 == 17 || gameState2 == 2 || gameState2 == 25) {
            stopMidi();
        }
    }

    public final void start2() {
        System.gc();
        Display.getDisplay(GloftRSVE.instance).setCurrent(this);
        new Thread(this).start();
    }

    public static final void exitGame() {
        saveRecords();
        GloftRSVE.instance.destroyApp(true);
    }

    public final void run() {
        try {
            while (running) {
                if (paused2) Thread.yield(); else {
                    updateFrame();
                    repaint();
                    serviceRepaints();
                    long _elapsed;
                    // Paces frames to about 73 ms. For example, a 20 ms frame sleeps 53 ms. A
                    // negative elapsed time, from the clock moving back, skips the sleep.
                    if ((_elapsed = System.currentTimeMillis() - lastFrameTime) < 73L && _elapsed >= 0L) Thread.sleep(73L - _elapsed);
                    lastFrameTime = System.currentTimeMillis();
                }
            }
            // Runs once the loop ends; any exception ends the thread without saving.
            exitGame();
        } catch (Exception e) {}
    }

    // Breadth-first pass from the next queued region, filling its cost and first-edge tables
    private static void buildRoutes() {
        // Handles one source region per call, spreading the route tables over several frames.
        if (pathIndex < pathCount) {
            byte node = nodeOrder[pathIndex];
            for (byte k = 0; k < glyphTable.length; k++) {
                nodeBlocked[k] = false;
                nextHop[node][k] = -1;
                // 127 is the largest byte value and means unreachable. findNextStep treats a cost
                // of 127 as no route.
                if (node == k) pathCost[node][k] = 0; else pathCost[node][k] = 127;
            }
            bfsHead = 0;
            bfsTail = 0;
            nodeBlocked[node] = true;
            inQueue[node] = true;
            for (byte k = 0; k < bytes[node]; k++) {
                byte n = neighbors[node][k];
                byte nb = edgeFrom[n] != node ? edgeFrom[n] : edgeTo[n];
                bfsOrder[bfsTail++] = nb;
                nodeBlocked[nb] = true;
                pathCost[node][nb] = 1;
                nextHop[node][nb] = n;
                // Each region is queued for its own pass only once, guarded by inQueue.
                if (!inQueue[nb]) {
                    nodeOrder[pathCount++] = nb;
                    inQueue[nb] = true;
                }
            }
            while (bfsHead < bfsTail) {
                byte curNode = bfsOrder[bfsHead++];
                for (byte j = 0; j < bytes[curNode]; j++) {
                    byte n = neighbors[curNode][j];
                    byte nb = edgeFrom[n] != curNode ? edgeFrom[n] : edgeTo[n];
                    if (!nodeBlocked[nb]) {
                        bfsOrder[bfsTail++] = nb;
                        nodeBlocked[nb] = true;
                        // Cost is the hop count, which stays in byte range only while routes are
                        // under 127 hops.
                        pathCost[node][nb] = (byte) (pathCost[node][curNode] + 1);
                        // Every region reached inherits the first edge its parent was reached by,
                        // so nextHop always names an edge leaving the source.
                        nextHop[node][nb] = nextHop[node][curNode];
                    }
                }
            }
            pathIndex++;
        }
    }

    public static final int findNextStep(Actor lf, int x, int y, byte[] tabExit) {
        byte e1;
        byte e2;
        if (tabExit == null) {
            e1 = -1;
            e2 = -1;
        } else {
            e1 = tabExit[0];
            e2 = tabExit[1];
        }
        if (getTileFlags(x, y, true, 23) > 4) return -1;
        short bc = 127;
        short nextNode = -1;
        byte fromRegion = -1;
        byte toRegion = -1;
        // tileX and tileY are used here as region indices. An actor may lie in two regions; each
        // non-negative one is tried and the lowest cost wins.
        byte[] startRegions = { lf.tileX, lf.tileY };
        for (int k = 0; k < startRegions.length; k++) if (startRegions[k] >= 0) {
            short cost;
            if (e1 >= 0 && (cost = pathCost[startRegions[k]][e1]) < bc) {
                bc = cost;
                nextNode = nextHop[startRegions[k]][e1];
                fromRegion = startRegions[k];
                toRegion = e1;
            }
            if (e2 >= 0 && (cost = pathCost[startRegions[k]][e2]) < bc) {
                bc = cost;
                nextNode = nextHop[startRegions[k]][e2];
                fromRegion = startRegions[k];
                toRegion = e1;
            }
        }
        if (bc == 127) return -1;
        short fromX = lf.posX;
        short fromY = lf.posY;
        // When the target lies in another region, the actor steers toward the crossing of the
        // first edge instead of the final point.
        if (bc > 0) {
            x = glyphIndex[nextNode];
            y = columnOffsets[nextNode];
        }
        deltaX = x - fromX;
        deltaY = y - fromY;
        bestDirection = computeDirection(8, deltaX, deltaY);
        // Converts pixels to tiles. With tileShift 4, x = 100 gives tile 6.
        targetTileX = (short) (x >> tileShift);
        targetTileY = (short) (y >> tileShift);
        if (targetTileX < clipMinX) return -1;
        if (targetTileX >= mapRight) return -1;
        if (targetTileY < clipMinY) return -1;
        if (targetTileY >= mapBottom) return -1;
        actorTileX = (short) (fromX >> tileShift);
        actorTileY = (short) (fromY >> tileShift);
        // Already in the target tile, so no obstacle checks are needed.
        if (targetTileX == actorTileX && targetTileY == actorTileY) return bestDirection;
        boolean valid = false;
        short checkX = targetTileX;
        short checkY = targetTileY;
        short rs = nextNode;
        byte px = fromRegion;
        // Walk the precomputed route and stop at the first blocked crossing
        while (bc > 0) {
            // Values above 4 count as blocked. When the stored route meets a blocked crossing,
            // valid becomes true and the fallback search below runs.
            if (getTileFlags(checkX, checkY, false, 23) > 4) {
                valid = true;
                break;
            }
            // An edge joins edgeFrom and edgeTo, so this steps to the end that is not the current
            // region.
            if (edgeFrom[rs] == px) px = edgeTo[rs]; else px = edgeFrom[rs];
            if (px == toRegion) break;
            rs = nextHop[px][toRegion];
            checkX = (short) (glyphIndex[rs] >> tileShift);
            checkY = (short) (columnOffsets[rs] >> tileShift);
        }
        if (valid) {
            // Search over passable crossings, four slots per entry of the previous depth
            byte tmpRow = fromRegion;
            int tmpCol = 0;
            int tmpDepth = 0;
            do {
                // Each entry at column c of the previous depth owns four slots here, 4c to 4c+3,
                // so at most four passable crossings per region are recorded. For example, c = 2
                // uses slots 8 to 11.
                int tmpColumn = tmpCol << 2;
                boolean bb = false;
                int l;
                for (l = 0; l < bytes[tmpRow]; l++) {
                    byte crossing = neighbors[tmpRow][l];
                    targetTileX = (short) (glyphIndex[crossing] >> tileShift);
                    targetTileY = (short) (columnOffsets[crossing] >> tileShift);
                    if (getTileFlags(targetTileX, targetTileY, false, 23) <= 4) {
                        byte exit = edgeFrom[crossing] == tmpRow ? edgeTo[crossing] : edgeFrom[crossing];
                        // Column tmpColumn / 16 at depth - 2 is the grandparent entry, because
                        // each depth multiplies columns by 4. A crossing leading straight back to
                        // it is stored as -1 so the search does not bounce.
                        if (tmpDepth > 1 && searchTable[tmpDepth - 2][tmpColumn / 16] == exit) exit = -1;
                        searchTable[tmpDepth][tmpColumn] = exit;
                        if (searchTable[tmpDepth][tmpColumn] == toRegion) {
                            bb = true;
                            break;
                        }
                        tmpColumn++;
                    }
                }
                if (bb) {
                    // Dividing by 4 once per depth walks back to the depth-0 ancestor. The region
                    // stored there picks the first edge to take out of fromRegion.
                    for (; tmpDepth > 0; tmpDepth--) tmpColumn /= 4;
                    byte firstEdge = nextHop[fromRegion][searchTable[tmpDepth][tmpColumn]];
                    short edgeX = glyphIndex[firstEdge];
                    short edgeY = columnOffsets[firstEdge];
                    deltaX = edgeX - fromX;
                    deltaY = edgeY - fromY;
                    bestDirection = computeDirection(8, deltaX, deltaY);
                    break;
                }
                // Unused child slots are set to -1 so the next depth skips them as dead entries.
                for (; l < 4; l++) searchTable[tmpDepth][(tmpCol << 2) + l] = -1;
                while (tmpDepth > 0) {
                    tmpCol++;
                    // Moves to the next parent that holds an entry. Empty parents have their four
                    // child slots cleared on the way.
                    if (tmpCol >= searchTable[tmpDepth - 1].length || searchTable[tmpDepth - 1][tmpCol] != -1) break;
                    for (int n = 0; n < 4; n++) searchTable[tmpDepth][(tmpCol << 2) + n] = -1;
                }
                // -2 marks the end of a depth level. Reaching it, or running past the parent row,
                // makes the search go one level deeper.
                if (tmpDepth == 0 || tmpCol >= searchTable[tmpDepth - 1].length || searchTable[tmpDepth - 1][tmpCol] == -2) {
                    if (tmpColumn < searchTable[tmpDepth].length) searchTable[tmpDepth][tmpColumn] = -2;
                    // The search is limited to five depths. If no passable route is found by then,
                    // no step is returned.
                    if (++tmpDepth >= 5) {
                        return -1;
                    }
                    tmpCol = 0;
                    while (searchTable[tmpDepth - 1][tmpCol] == -1) {
                        tmpCol++;
                        for (int o = 0; o < 4; o++) searchTable[tmpDepth][(tmpCol << 2) + o] = -1;
                    }
                }
            } while ((tmpRow = searchTable[tmpDepth - 1][tmpCol]) >= 0);
        }
        // While an animation is running and fewer than 5 ticks have passed, the current direction
        // is kept. Flag 0x2000000 skips this once, and the mask clears only that bit.
        if (lf.type == 2 ? !((Follower) lf).sprite.animDone : !lf.animDone) {
            if ((lf.flags & 0x2000000) == 0) {
                if (lf.type == 2) {
                    if (((Follower) lf).sprite.frameTick < 5) return ((Follower) lf).sprite.dir;
                } else if ((lf.type == 0 || lf.type == 1) && lf.frameTick < 5) return lf.dir;
            } else lf.flags &= 0xFDFFFFFF;
        }
        boolean fromCorner = actorTileX != targetTileX && actorTileY != targetTileY && (bestDirection & 1) == 0;
        byte[] checkDirs;
        if (hasMovement(bestDirection + 2 & 7, deltaX, deltaY)) checkDirs = fromCorner ? cornerOffsetsB : cornerOffsetsA; else checkDirs = fromCorner ? sideOffsetsB : sideOffsetsA;
        int blockedFlags;
        // Followers (type 2) test mask 55 and the others test mask 31, so different flag bits
        // block them.
        if (lf.type == 2) blockedFlags = 55; else blockedFlags = 31;
        boolean failedWall = false;
        int len = checkDirs.length;
        boolean needRedraw = false;
        short redrawX = -1;
        short redrawY = -1;
        for (int k = 0; k < len; k++) {
            // After three tried directions, if a tile carrying bit 8 was met, that tile gets bit
            // 128 and the actor gets no step this frame.
            if (k > 2 && needRedraw) {
                int idx = redrawY * layerWidths[currentLayer2] + redrawX - layerOriginX[currentLayer2];
                tileFlags[currentLayer2][idx] |= 128;
                return -1;
            }
            // Wraps the direction into 0..7. For example, 7 + 2 gives 1.
            int bdir = bestDirection + checkDirs[k] & 7;
            targetTileX = (short) (actorTileX + Actor.dirX[bdir]);
            targetTileY = (short) (actorTileY + Actor.dirY[bdir]);
            if (k == 0) {
                byte flags = getTileFlags(targetTileX, targetTileY, false, blockedFlags);
                failedWall = flags > 4;
                if ((lf.type == 0 || lf.type == 1) && 0 != (flags & 8)) {
                    needRedraw = true;
                    redrawX = targetTileX;
                    redrawY = targetTileY;
                }
            }
            // The direction equal to lf.tmpIndex is never chosen; -1 means no direction is
            // excluded.
            if (lf.tmpIndex == -1 || lf.tmpIndex != bdir) {
                if (k == 0) {
                    if ((bestDirection & 1) == 0 && !failedWall) return bestDirection;
                } else {
                    byte flags = getTileFlags(targetTileX, targetTileY, false, blockedFlags);
                    if (flags <= 4) {
                        if (k >= 3) return (byte) bdir; else if (!failedWall) {
                            if (bestDirection == lf.tmpIndex) return bdir;
                            return bestDirection;
                        } else {
                            // Reads index k + 1 or k + 2 of checkDirs, so every offset table must
                            // be long enough for the largest k reaching here.
                            short midTileX = (short) (actorTileX + Actor.dirX[bestDirection + checkDirs[k + (fromCorner ? 1 : 2)] & 7]);
                            short midTileY = (short) (actorTileY + Actor.dirY[bestDirection + checkDirs[k + (fromCorner ? 1 : 2)] & 7]);
                            if ((bdir & 1) == 0 || getTileFlags(midTileX, midTileY, false, blockedFlags) < 4) return (byte) bdir;
                        }
                    } else {
                        if ((lf.type == 0 || lf.type == 1) && 0 != (flags & 8)) {
                            needRedraw = true;
                            redrawX = targetTileX;
                            redrawY = targetTileY;
                        }
                    }
                }
            }
        }
        return -1;
    }

    public static final void fillRectFromBounds(short[] rect, int value, boolean erase) {
        // Shrinks the box by 4 pixels on every side so tiles the edges barely touch are not
        // marked.
        fillRect(rect[0] + 4, rect[1] + 4, rect[2] - 4, rect[3] - 4, value, erase);
    }

    public static final void fillRect(int x1, int y1, int x2, int y2, int value, boolean erase) {
        y1 >>= tileShift;
        y2 >>= tileShift;
        x1 >>= tileShift;
        x2 >>= tileShift;
        int cc = (y1 - layerOriginY[currentLayer2]) * layerWidths[currentLayer2] + (x1 - layerOriginX[currentLayer2]);
        int xx = x1;
        // Erasing inverts value so the AND clears only its bits. For example, value 8 clears bit 3
        // and keeps the rest.
        if (erase) value ^= 0xffffffff;
        for (; y1 <= y2; y1++) {
            int tc = cc;
            for (int tx = xx; tx <= x2; tx++) if (tx >= clipMinX && tx < mapRight && y1 >= clipMinY && y1 < mapBottom) if (erase) tileFlags[currentLayer2][tc++] &= value; else tileFlags[currentLayer2][tc++] |= value;
            cc += layerWidths[currentLayer2];
        }
    }

    // Cells outside the map read as blocked
    public static final byte getTileFlags(int x, int y, boolean bb, int mask) {
        // bb true means x and y are pixels and must first be shifted to tiles.
        if (bb) {
            x >>= tileShift;
            y >>= tileShift;
        }
        if (x >= clipMinX && x < mapRight && y >= clipMinY && y < mapBottom) {
            int index = (y - layerOriginY[currentLayer2]) * layerWidths[currentLayer2] + x - layerOriginX[currentLayer2];
            return (byte) (tileFlags[currentLayer2][index] & mask);
        }
        return 7;
    }

    public static final byte[] findNeighborRegions(int x, int y, byte[] tabExit) {
        byte e1;
        byte e2;
        if (tabExit == null) {
            e1 = -1;
            e2 = -1;
        } else {
            e1 = tabExit[0];
            e2 = tabExit[1];
        }
        // The result is a shared static buffer that every call overwrites.
        neighborResult[0] = e1;
        neighborResult[1] = e2;
        // With two regions known, only those still containing the point are kept, and a sole
        // survivor moves to slot 0.
        if (e2 >= 0) {
            if (!containsPoint(glyphTable[e2], x, y)) neighborResult[1] = -1; else if (!containsPoint(glyphTable[e1], x, y)) {
                neighborResult[0] = e2;
                neighborResult[1] = -1;
            }
        } else if (e1 >= 0) {
            // With one region known, the first neighbour containing the point becomes the second
            // region. If the point has left e1, it replaces e1 instead.
            for (short index = 0; index < bytes[e1]; index++) {
                byte candidate = e1 != edgeFrom[neighbors[e1][index]] ? edgeFrom[neighbors[e1][index]] : edgeTo[neighbors[e1][index]];
                if (containsPoint(glyphTable[candidate], x, y)) {
                    if (containsPoint(glyphTable[e1], x, y)) neighborResult[1] = candidate; else neighborResult[0] = candidate;
                    return neighborResult;
                }
            }
        } else {
            // With no hint, all regions are scanned and at most the first two containing the point
            // are kept.
            byte i = 0;
            int nb = 0;
            for (; i < glyphTable.length; i++) if (containsPoint(glyphTable[i], x, y)) {
                neighborResult[nb++] = i;
                if (nb >= 2) {
                    break;
                }
            }
        }
        return neighborResult;
    }

}
