import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so it is shared by every instance of this canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static Actor aimSprite;
   public static Actor iconSprite;
   public static Actor ally;
   public static Actor[] sprites;
   public static Follower activeWorld = null;
   public static Actor activeMenu = null;
   public static int tileSize;
   public static short cameraX;
   public static short cameraY2;
   public static short maxX2;
   public static short maxY2;
   public static Vector activeEntities = new Vector(24);
   public static Vector spriteList = new Vector(20);
   public static Actor backgroundSprite;
   public static Actor dialogPanel;
   public static Actor[][] actorGrid;
   public static int actionCode;
   public static boolean paused;
   public static byte gameState2 = 8;
   public static SpriteSheet[] fonts;
   public static SpriteSheet currentLayer = null;
   public static int[] hudFlags;
   public static byte difficulty;
   public static byte maxChoice = 0;
   public static byte defaultSubState = 0;
   public static boolean justArrived;
   public static int finalStage;
   public static int alignedWidth;
   public static int alignedHeight;
   public static byte[] roundFlags;
   public static boolean loadingDone;
   public static int cameraTick;
   public static byte difficulty3;
   public static int currentMap;
   public static int cursor;
   public static int animDelayCounter;
   public static int animStep;
   public static int animFrame2;
   public static int animEnd;
   public static int layoutWidth;
   public static int dirty;
   public static boolean attackMode;
   public static boolean altMode;
   public static boolean flagM;
   public static boolean alertActive;
   public static boolean flagO;
   public static boolean hasBonus;
   public static byte attackLevel;
   public static byte mode;
   public static short activeMenuItem;
   public static byte nextSlot;
   public static int kills;
   public static int currentFrame;
   public static int facingIndex;
   public static int bossKills;
   public static int lastHitTime;
   public static int comboCount;
   public static boolean canRestart;
   public static int bossPhase;
   public static short[] cooldowns2;
   public static short attackTimer;
   public static byte attackStage;
   public static int bonusTierA;
   public static int bonusTierB;
   public static int deltaX;
   public static int hitCount;
   public static int delayTicks;
   public static int lastLevelFlag;
   public static int scrollSpeed;
   public static int[] cooldowns;
   public static int shakeOffsetX;
   public static int shakeOffsetY;
   public static int[] effectSlotsA;
   public static int[] effectSlotsC;
   public static int[] effectSlotsB;
   public static boolean easyMode;
   public static Actor[] deferredList;
   public static int drawCount;
   public static int tickX;
   public static int idleCounter;
   public static int bonusA;
   public static int bonusB;
   public static int waveIndex;
   public static short[] savedFields;
   public static int[] savedScores;
   public static short[] savedSlots;
   public static boolean lockInput;
   public static short[][] levelData;
   public static int idleTicks;
   public static boolean levelLoaded;
   public static int[] bestScores;
   public static boolean recordsSaved;

   // Draws the tile range into the wrapping buffer, splitting the clip where it crosses the buffer edges.
   public static final void drawWrapped(Graphics g, int tx1, int ty1, int tx2, int ty2) {
      int px = tx1 * tileSize;
      int py = ty1 * tileSize;
      // Adding alignedWidth before the modulo keeps sx non-negative for starts down to
      // -alignedWidth.
      int sx = (tx1 * tileSize + alignedWidth) % alignedWidth;
      int sy = (ty1 * tileSize + alignedHeight) % alignedHeight;
      int sw = (tx2 - tx1 + 1) * tileSize;
      int sh = (ty2 - ty1 + 1) * tileSize;
      // Example: with alignedWidth 240 and tileSize 16, tiles 14 to 16 give sx 224 and sw 48. The
      // first pass fills x 224..239, and the second fills x 0..31 with the source shifted to px +
      // 16.
      if (sx + sw > alignedWidth) {
         if (sy + sh > alignedHeight) {
            g.setClip(sx, sy, alignedWidth - sx, alignedHeight - sy);

            int i;
            for (i = 0; i < drawCount; i++) {
               deferredList[i].paintScaled(g, px, py, sx, sy, alignedWidth - sx, alignedHeight - sy);
            }

            g.setClip(0, sy, sx + sw - alignedWidth, alignedHeight - sy);

            for (i = 0; i < drawCount; i++) {
               deferredList[i].paintScaled(g, px + alignedWidth - sx, py, 0, sy, sx + sw - alignedWidth, alignedHeight - sy);
            }

            g.setClip(sx, 0, alignedWidth - sx, sy + sh - alignedHeight);

            for (i = 0; i < drawCount; i++) {
               deferredList[i].paintScaled(g, px, py + alignedHeight - sy, sx, 0, alignedWidth - sx, sy + sh - alignedHeight);
            }

            g.setClip(0, 0, sx + sw - alignedWidth, sy + sh - alignedHeight);

            for (i = 0; i < drawCount; i++) {
               deferredList[i].paintScaled(g, px + alignedWidth - sx, py + alignedHeight - sy, 0, 0, sx + sw - alignedWidth, sy + sh - alignedHeight);
            }
         } else {
            g.setClip(sx, sy, alignedWidth - sx, sh);

            int i;
            for (i = 0; i < drawCount; i++) {
               deferredList[i].paintScaled(g, px, py, sx, sy, alignedWidth - sx, sh);
            }

            int cw = sx + sw - alignedWidth;
            int cx = px + (alignedWidth - sx);
            g.setClip(0, sy, cw, sh);

            for (i = 0; i < drawCount; i++) {
               deferredList[i].paintScaled(g, cx, py, 0, sy, cw, sh);
            }
         }
      } else if (sy + sh > alignedHeight) {
         g.setClip(sx, sy, sw, alignedHeight - sy);

         int i;
         for (i = 0; i < drawCount; i++) {
            deferredList[i].paintScaled(g, px, py, sx, sy, sw, alignedHeight - sy);
         }

         int ch = sy + sh - alignedHeight;
         int cy = py + (alignedHeight - sy);
         g.setClip(sx, 0, sw, ch);

         for (i = 0; i < drawCount; i++) {
            deferredList[i].paintScaled(g, px, cy, sx, 0, sw, ch);
         }
      } else {
         g.setClip(sx, sy, sw, sh);

         for (int i = 0; i < drawCount; i++) {
            deferredList[i].paintScaled(g, px, py, sx, sy, sw, sh);
         }
      }
   }

   public static final void loadRecords() {
      // The record layout must match saveRecords: three bytes, one int per hudFlags entry, then a
      // boolean. hudFlags is sized from finalStage first, so a record written under another
      // finalStage reads misaligned or hits the end of the stream.
      hudFlags = new int[finalStage + 1];
      String[] recordStoreNames;
      if ((recordStoreNames = RecordStore.listRecordStores()) != null) {
         boolean found = false;

         for (int i = 0; i < recordStoreNames.length; i++) {
            if (recordStoreNames[i].compareTo("RECORD") == 0) {
               found = true;
               break;
            }
         }

         if (found) {
            // Any failure is ignored, and fields read before it keep their new values.
            try {
               RecordStore recordStore = RecordStore.openRecordStore("RECORD", false);
               byte[] infoBytes = recordStore.getRecord(1);
               recordStore.closeRecordStore();
               DataInputStream is = new DataInputStream(new ByteArrayInputStream(infoBytes));
               maxChoice = is.readByte();
               defaultSubState = is.readByte();
               difficulty3 = is.readByte();
               // updateUnlockFlags runs once the three header bytes are read, before hudFlags is
               // filled.
               updateUnlockFlags();

               for (int i = 0; i < hudFlags.length; i++) {
                  hudFlags[i] = is.readInt();
               }

               recordsSaved = is.readBoolean();
               is.close();
            } catch (Exception e) {
            }
         }
      }
   }

   public static final void saveRecords() {
      // Nothing is saved until loadRecords has allocated hudFlags.
      if (hudFlags != null) {
         try {
            ByteArrayOutputStream arrayBytes = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(arrayBytes);
            os.writeByte(maxChoice);
            os.writeByte(defaultSubState);
            os.writeByte(difficulty3);

            for (int i = 0; i < hudFlags.length; i++) {
               os.writeInt(hudFlags[i]);
            }

            os.writeBoolean(recordsSaved);
            byte[] bytes = arrayBytes.toByteArray();
            RecordStore recordStore;
            // The data always lives in record 1: the first save adds it and later saves overwrite
            // it.
            if ((recordStore = RecordStore.openRecordStore("RECORD", true)).getNumRecords() < 1) {
               recordStore.addRecord(bytes, 0, bytes.length);
            } else {
               recordStore.setRecord(1, bytes, 0, bytes.length);
            }

            arrayBytes.close();
            os.close();
            recordStore.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   /**
    * hitCount ends between 1 and 5. Only waveIndex 0 can rate above 2, waveIndex 1 to 3 rate 2,
    * and later waves rate 1.
    */
   public static final void updateStage() {
      hitCount = 1;
      if (attackMode) {
         if (waveIndex == 0) {
            if (tickX == 0) {
               if (bestScores[3] >= 3) {
                  hitCount = 5;
               } else {
                  hitCount = 4;
               }
            } else {
               hitCount = 3;
            }
         } else if (waveIndex <= 3) {
            hitCount = 2;
         }
      } else if (tickX == 0 && waveIndex == 0) {
         hitCount = 4;
         if (bestScores[1] > 200) {
            hitCount--;
         } else if (bestScores[5] >= Follower.spawnCount && bestScores[2] >= 6) {
            hitCount++;
         }
      } else if (waveIndex <= 3) {
         hitCount = 2;
      }
   }

   /**
    * In attack mode bestScores[5] is overwritten with comboCount right after the group size is
    * stored.
    */
   public static final void computeScore() {
      bestScores[5] = Follower.groupSize;
      if (attackMode) {
         tickX = comboCount;
         bestScores[3] = kills;
         bestScores[2] = currentFrame;
         bestScores[1] = facingIndex;
         bestScores[4] = bossKills;
         bestScores[5] = comboCount;
      }

      int killScore = 50;
      int bestStageScore = 100;
      int defendPenaltyScore = 1000;
      int comboScore = -500;
      // Difficulty 8 halves every weight and difficulty 2 doubles them.
      if (difficulty3 == 8) {
         killScore = 25;
         bestStageScore = 50;
         defendPenaltyScore = 500;
         comboScore = -250;
      } else if (difficulty3 == 2) {
         killScore = 100;
         bestStageScore = 200;
         defendPenaltyScore = 2000;
         comboScore = -1000;
      }

      if (!attackMode) {
         bestScores[4] = Actor.escapes - Actor.deaths;
      }

      bestScores[6] = 0;
      // With normal weights in attack mode this sums [1]*100 + [2]*200 + [3]*500 + [4]*1000 -
      // [5]*500. For example, values 1, 2, 3, 0, 1 give 100 + 400 + 1500 - 500 = 1500. Negative
      // totals are clamped to 0 below.
      bestScores[6] += attackMode ? bestScores[1] * (killScore << 1) : 0 - bestScores[1];
      bestScores[6] += attackMode ? bestScores[2] * (bestStageScore << 1) : bestScores[2] * killScore;
      bestScores[6] += attackMode ? bestScores[3] * (defendPenaltyScore >> 1) : bestScores[3] * bestStageScore;
      bestScores[6] += attackMode ? bestScores[4] * defendPenaltyScore : bestScores[4] * defendPenaltyScore;
      bestScores[6] += attackMode ? bestScores[5] * comboScore : bestScores[5] * defendPenaltyScore;
      bestScores[6] = Math.max(bestScores[6], 0);
      // updateStage reads bestScores and tickX as set above, so it must run last.
      updateStage();
   }

   public final void keyPressed(int keyCode) {
      // cameraTick keeps the raw code of the last pressed key.
      cameraTick = keyCode;
      int flag = keyToFlag(keyCode);
      bonusA |= flag;
   }

   public final void keyRepeated(int keyCode) {
      int flag = keyToFlag(keyCode);
      bonusA |= flag;
   }

   public final void keyReleased(int keyCode) {
      int flag = keyToFlag(keyCode);
      bonusB |= flag;
   }

   public static final void updateKeyFlags() {
      // A key pressed and released within one frame sits in both masks. It is kept held for this
      // update and carried in bonusB so that the next update releases it, which means a quick tap
      // is seen exactly once.
      int masks = bonusA & bonusB;
      // A press of any key in the first mask drops the held bits of the second mask before new
      // presses are merged.
      if ((bonusA & 399183) != 0) {
         idleCounter &= ~5455;
      }

      idleCounter |= bonusA;
      idleCounter &= ~bonusB;
      idleCounter |= masks;
      bonusA = 0;
      bonusB = masks;
      if (cooldowns[19] != -1 && paused && gameState2 == 0 && (cooldowns[19] & 79) >= 64) {
         if (cooldowns[19] >= 66) {
            if (!paused) {
               idleCounter &= -513;
            }
         } else if (cooldowns[19] >= 65) {
            idleCounter &= -129;
         } else {
            idleCounter &= -129;
         }

         // -17 is ~16, the bit keyToFlag gives key 0. -129 and -513 likewise clear the key 3 and
         // key 5 bits.
         idleCounter &= -17;
      }
   }

   /**
    * Maps a key code to one bit of the input word. Two codes share each of the negative-code bits,
    * digits 0 to 9 take 16 to 8192, '*' takes 16384 and '#' takes 32768. Unknown codes give 0 and
    * so change nothing.
    */
   public static final int keyToFlag(int keyCode) {
      int bit = 0;
      switch (keyCode) {
         case -2200:
         case -7:
            bit = 65536;
            return bit;
         case -2100:
         case -6:
            bit = 131072;
            return bit;
         case -2000:
         case -5:
            bit = 262144;
            return bit;
         case -600:
         case -2:
            bit = 2;
            return bit;
         case -500:
         case -4:
            bit = 8;
            return bit;
         case -200:
         case -3:
            bit = 4;
            return bit;
         case -100:
         case -1:
            bit = 1;
            return bit;
         case 35:
            bit = 32768;
            return bit;
         case 42:
            bit = 16384;
            return bit;
         case 48:
            bit = 16;
            return bit;
         case 49:
            bit = 32;
            return bit;
         case 50:
            bit = 64;
            return bit;
         case 51:
            bit = 128;
            return bit;
         case 52:
            bit = 256;
            return bit;
         case 53:
            bit = 512;
            return bit;
         case 54:
            bit = 1024;
            return bit;
         case 55:
            bit = 2048;
            return bit;
         case 56:
            bit = 4096;
            return bit;
         case 57:
            bit = 8192;
            return bit;
         default:
            return bit;
      }
   }

   /**
    * Returns true if any bit of flag is held; consume then clears all of those bits.
    */
   public static final boolean takeFlag(int flag, boolean consume) {
      boolean result = false;
      if ((result = (idleCounter & flag) != 0) && consume) {
         idleCounter &= ~flag;
      }

      return result;
   }

   public static final boolean clearAllFlags() {
      if (idleCounter != 0) {
         idleCounter = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Snapshots level state for restartLevel, which does nothing until lockInput is set here. Saved
    * values are narrowed to short.
    */
   public static final void initLevel(int index) {
      if (index >= 0) {
         deltaX = sprites[index].params[3];
         if (deltaX >= 0) {
            sprites[deltaX].flags |= 16;
            sprites[deltaX].flags |= 512;
            sprites[deltaX].linkToGrid();
         }
      }

      savedFields[11] = (short)tickX;
      savedFields[0] = (short)index;
      savedFields[1] = (short)Follower.groupSize;
      savedFields[2] = backgroundSprite.id;
      savedFields[6] = (short)Actor.selected;
      savedFields[7] = (short)Follower.sideCounts[0];
      savedFields[8] = (short)Follower.sideCounts[1];
      savedFields[9] = (short)Actor.deaths;
      if (ally != null) {
         savedFields[10] = ally.id;
      } else {
         savedFields[10] = -1;
      }

      savedFields[15] = (short)dirty;
      savedFields[16] = (short)scrollSpeed;
      // After this copy, savedScores[k] holds bestScores[k + 1] for k 0..8.
      System.arraycopy(bestScores, 1, savedScores, 0, 9);
      System.arraycopy(Follower.slots, 0, savedSlots, 0, 4);
      lockInput = true;
      Actor.activeCount = 0;

      for (int k = 0; k < sprites.length; k++) {
         if (sprites[k] != null) {
            sprites[k].saveState();
         }
      }
   }

   public static final void restartLevel() {
      if (lockInput) {
         resetState();
         flagM = false;
         layoutWidth = 0;
         if (attackMode) {
            hasBonus = false;
            comboCount = 0;
            lastHitTime = 0;
            kills = 0;
            currentFrame = 0;
            facingIndex = 0;
            bossKills = 0;
            dirty = 0;
            attackLevel = 1;
            canRestart = false;
            flagO = false;
            bonusTierB = 0;
            bonusTierA = 0;
            alertActive = false;
            nextSlot = -1;
            activeMenuItem = -1;
            attackTimer = 0;
            attackStage = 1;
            bossPhase = 0;

            for (int i = 0; i < cooldowns2.length; i++) {
               cooldowns2[i] = -1;
            }

            if (difficulty == 10) {
               altMode = true;
            }
         }

         Follower.flagO = false;
         Follower.engagedIndex = -1;
         Follower.regroupTarget = -1;

         // The grid is emptied before restoreState so that restored actors link into an empty
         // grid.
         for (int row = 0; row < actorGrid.length; row++) {
            for (int col = 0; col < actorGrid[row].length; col++) {
               actorGrid[row][col] = null;
            }
         }

         Actor.activeCount = 0;

         int k;
         for (k = 0; k < sprites.length; k++) {
            if (sprites[k] != null) {
               sprites[k].restoreState();
            }
         }

         for (Follower node = Follower.leader; node != null; node = node.next) {
            node.unlinkFromGrid();
         }

         Follower.leader = null;

         Follower fo;
         short entry;
         for (k = 0; k < savedSlots.length; k++) {
            if ((entry = savedSlots[k]) >= 0) {
               (fo = (Follower)sprites[entry & -2049]).unlinkFromGrid();
               fo.flags |= 520;
               fo.flags &= -33793;
               fo.reset2(true);
               fo.dir = 0;
            }
         }

         Actor actor;
         for (k = 0; k < savedSlots.length; k++) {
            // Entries with bit 2048 set name followers that are hit and removed from the active
            // list. The sprite index is the entry with that bit cleared (& -2049).
            if ((entry = savedSlots[k]) > 0 && (entry & 2048) == 2048) {
               fo = (Follower)sprites[entry & -2049];
            } else {
               continue;
            }

            actor = fo;
            fo.takeHit(null, 200);
            actor.flags |= 16777216;
            activeEntities.removeElement(actor);
         }

         // Follower.leader was cleared above and is dereferenced here, so the restore steps before
         // this must have set it again.
         if (Follower.leader.state3 != 9) {
            Follower.regroup();
         }

         if (Follower.rallyPoint == null) {
            Follower.mode = (byte)Follower.leader.params[8];
         }

         // Each restart raises waveIndex, which lowers the rating updateStage gives.
         waveIndex++;
         backgroundSprite = sprites[savedFields[2]];
         actionCode = 0;
         Actor.deaths = savedFields[9];
         tickX = savedFields[11];
         dirty = savedFields[15];
         scrollSpeed = savedFields[16];
         Actor.selected = savedFields[6];
         Follower.sideCounts[0] = savedFields[7];
         Follower.sideCounts[1] = savedFields[8];
         drawHud(2, 0, Follower.sideCounts[0]);
         drawHud(2, 1, Follower.sideCounts[1]);
         System.arraycopy(savedSlots, 0, Follower.slots, 0, 4);
         if (waveIndex == 1) {
            // savedScores[k] mirrors bestScores[k + 1], so this takes 2000 off bestScores[6] on
            // the first restart only. Because savedScores itself is changed, later restarts keep
            // the deduction.
            savedScores[5] -= 2000;
         }

         // This copies back bestScores[2..9]; bestScores[1] keeps its current value.
         System.arraycopy(savedScores, 1, bestScores, 2, 8);
         if (!attackMode && Follower.leader != null && Follower.leader.state3 == 9) {
            Follower.cursor.posX = Follower.leader.posX;
            Follower.cursor.posY = (short)(Follower.leader.posY + 48);
            if (easyMode) {
               Follower.cursor.posX += 30;
            }

            cameraX = (short)(Follower.cursor.posX - Viewport.centerX);
            cameraY2 = (short)(Follower.cursor.posY - Viewport.centerY);
            Follower.leader.processInput();
         } else {
            // Otherwise the cursor sits 48 pixels ahead in the leader's facing direction and the
            // camera centres on the leader.
            Follower.cursor.posX = (short)(Follower.leader.posX + 48 * Actor.dirX[Follower.leader.dir]);
            Follower.cursor.posY = (short)(Follower.leader.posY + 48 * Actor.dirY[Follower.leader.dir]);
            cameraX = (short)(Follower.leader.posX - Viewport.centerX);
            cameraY2 = (short)(Follower.leader.posY - Viewport.centerY);
         }

         // The camera is clamped to 0..maxX2 and 0..maxY2.
         if (cameraX < 0) {
            cameraX = 0;
         } else if (cameraX > maxX2) {
            cameraX = maxX2;
         }

         if (cameraY2 < 0) {
            cameraY2 = 0;
         } else if (cameraY2 > maxY2) {
            cameraY2 = maxY2;
         }

         cooldowns[3] = 0;
         cooldowns[15] = 0;
         cooldowns[4] = 0;
         cooldowns[16] = -1;
         cooldowns[5] = -1;
         cooldowns[21] = -1;
         cooldowns[11] = 0;
         cooldowns[9] = 0;
         justArrived = true;
         gameState2 = 0;
         setState((byte)0, 0);
         loadingDone = false;

         for (k = 0; k < 4; k++) {
            roundFlags[k] = 0;
         }

         if (backgroundSprite == dialogPanel) {
            backgroundSprite = dialogPanel.nextNode;
         } else if (savedFields[10] >= 0) {
            ally = sprites[savedFields[10]];
         }

         hitCount = 0;
         delayTicks = 1;
         cooldowns[5] = backgroundSprite.params[7];
         lastLevelFlag = backgroundSprite.params[10];
         setState((byte)3, -30);
         Enemy.queueACount = 0;
         Enemy.queueBCount = 0;
      }
   }

   public static final void resetState() {
      Actor.kills = 0;
      Actor.pendingCount = 0;
      cooldowns[2] = 0;
      effectSlotsA[0] = 0;
      effectSlotsC[0] = 0;
      effectSlotsB[0] = 0;

      // Entry k's marker is at k*3 + 3, so each effect array needs at least 31 elements.
      for (int k = 0; k < 10; k++) {
         effectSlotsA[k * 3 + 3] = -1;
         effectSlotsC[k * 3 + 3] = -1;
         effectSlotsB[k * 3 + 3] = -1;
      }

      ally = null;
      idleTicks = -1;
      levelData = (short[][])null;
      activeMenu = null;
      activeWorld = null;
      Follower.spawnCount = 0;
      Follower.leader = null;
      Follower.rallyPoint = null;
      Follower.isFollowing = false;
      if (paused) {
         switchView(false);
      }

      Follower.actionTimer = -1;
      activeEntities.removeAllElements();
      spriteList.removeAllElements();
      Actor.queuedList.removeAllElements();
      Actor.waitingList.removeAllElements();
      // The lists are emptied, then garbage is collected, then the lists are trimmed so their
      // spare capacity is released.
      System.gc();
      activeEntities.trimToSize();
      spriteList.trimToSize();
      Actor.queuedList.trimToSize();
      Actor.waitingList.trimToSize();
      shakeOffsetX = 0;
      shakeOffsetY = 0;
      Enemy.trailLength = 0;
      Follower.lastTarget = null;

      for (int k = 0; k < 3; k++) {
         Follower.squad[k] = null;
      }

      Follower.squadCount = 0;
      cooldowns[23] = -1;
      mode = -1;
      alertActive = false;
   }

   public static final void updateTracks(short[][] tracks, int time) {
      for (int i = 0; i < tracks.length; i++) {
         updateTrack(tracks[i], time);
      }
   }

   // A track is the actor index followed by keyframes of four values: time, x, y, flags.
   private static void updateTrack(short[] track, int time) {
      // Tracks whose index word has the top bit set are skipped.
      if ((track[0] & 32768) == 0) {
         Actor actor = sprites[track[0]];
         int i = -1;
         int nextIdx = -1;

         // This leaves i on the last keyframe already started and nextIdx on the first one still
         // ahead, or -1 after the final keyframe. Time must be at least the first keyframe's time,
         // or i stays -1.
         for (int j = 1; j < track.length; j += 4) {
            if (time < track[j + 0]) {
               nextIdx = j;
               break;
            }

            i = j;
         }

         short flagWord;
         // Bit 16384 removes the actor from the grid and skips positioning for this tick.
         if (((flagWord = track[i + 3]) & 16384) != 0) {
            actor.unlinkFromGrid();
         } else {
            if ((flagWord & 32768) != 0) {
               actor.flags &= -513;
            } else {
               actor.flags |= 512;
               if ((actor.flags & 32768) != 0) {
                  actor.linkToGrid();
               }
            }

            if ((flagWord & 8192) != 0) {
               actor.flags |= 1;
            } else {
               actor.flags &= -2;
            }

            int curX = actor.posX;
            int curY = actor.posY;
            if ((actor.flags & 32) != 0 && nextIdx > 0) {
               // Each tick moves 1/(ticks left) of the remaining distance, so the actor lands
               // exactly on the keyframe. For example, at x=100 with a target of 160 at time 20,
               // time 17 gives 100 + 60/3 = 120. The divisor is at least 1, because nextIdx is
               // only set when time is below that keyframe's time.
               curX += (track[nextIdx + 1] - curX) / (track[nextIdx + 0] - time);
               curY += (track[nextIdx + 2] - curY) / (track[nextIdx + 0] - time);
            }

            // The low eight flag bits and the ticks elapsed since the keyframe are passed to
            // placeAt.
            actor.placeAt(track[i + 3] & 255, time - track[i + 0], curX, curY);
            actor.updateGridCell();
            // For type 22, passing the last keyframe marks the level loaded, and a segment of one
            // tick or less sets justArrived.
            if (actor.type == 22) {
               if (nextIdx < 0) {
                  levelLoaded = true;
               } else if (track[nextIdx + 0] - track[i + 0] <= 1) {
                  justArrived = true;
               }
            }
         }
      }
   }
}
