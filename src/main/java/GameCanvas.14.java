import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Static state shared by the menus, loaders and renderers. setState resets most of the per-screen
 * fields here, so a new screen starts from known values.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static Actor playerSprite;
   public static Actor aimSprite;
   public static Actor overlayPanel;
   public static byte gameState;
   public static boolean debugMode = false;
   public static byte[][] tileFlags;
   public static Actor backgroundSprite;
   public static Actor dialogPanel;
   public static int actionCode;
   public static byte gameState2 = 8;
   public static byte nextMode = 0;
   public static byte difficulty;
   public static Image backBuffer;
   public static Graphics bufferGraphics;
   public static byte maxChoice = 0;
   public static byte subMenu = 0;
   public static Image[] images;
   public static SpriteSheet[] audioClips;
   public static String[] messages;
   public static String[] extraStringTable;
   public static short[] animFramesAlt;
   public static int terrainHeight;
   public static int dialogY;
   public static int dialogHeight;
   public static int cameraX;
   public static int cameraTick;
   public static int cameraY;
   public static int seconds;
   public static boolean attackMode;
   public static int messageTimer;
   public static int pendingAction;
   public static int fadeStep;
   public static int fadeLimit;
   public static boolean compactLayout;
   public static int idleCounter;
   public static Actor[] panels;
   public static int[] bestScores;
   public static int animFrame;
   public static int creditsTimer;
   public static boolean recordStoreOk;
   public static boolean recordsSaved;
   public static int scrollOffset;
   public static Image backBufferImage;
   public static Graphics backBufferGraphics;
   public static boolean freeScroll;
   public static int inputLocked;
   public static int lastChoice;
   public static boolean demoMode;
   public static boolean hasOptionalItemB;
   public static boolean hasOptionalItemC;
   public static byte controlMode;

   public static final boolean checkRecordStore(boolean create) {
      System.out.println("checking....");

      try {
         // With create false this only probes whether the store exists, since opening a missing
         // store then throws. With true, each call appends another marker record.
         RecordStore store = RecordStore.openRecordStore("igp", create);
         recordStoreOk = true;
         if (create) {
            byte[] record = "IGP Visited".getBytes();
            store.addRecord(record, 0, record.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         recordStoreOk = false;
      }

      return recordStoreOk;
   }

   public static final void updateMenu() {
      animFrame++;
      if (dialogHeight % 30 == 0) {
         System.gc();
      }

      if (inputLocked == 0) {
         if (takeFlag(5130, true)) {
            creditsTimer++;
         } else if (takeFlag(325, true)) {
            creditsTimer--;
         }
      }

      int lastItem = 8;
      if (demoMode) {
         lastItem++;
      }

      if (!hasOptionalItemB) {
         lastItem--;
      }

      if (!hasOptionalItemC) {
         lastItem--;
      }

      // lastItem becomes the last valid row index, and the cursor wraps at both ends. With neither
      // B nor C unlocked and no demo, 8 - 2 - 1 = 5 gives rows 0..5.
      lastItem--;
      if (creditsTimer < 0) {
         creditsTimer = lastItem;
      } else if (creditsTimer > lastItem) {
         creditsTimer = 0;
      }

      if (takeFlag(393728, true)) {
         // the text id of the selected row depends on which entries are unlocked
         int itemId;
         if (creditsTimer == 0) {
            itemId = hasOptionalItemB ? 1026 : 1025;
         } else if (creditsTimer == 1) {
            itemId = hasOptionalItemB ? 1027 : 1029;
         } else if (creditsTimer == 2) {
            if (!hasOptionalItemB) {
               itemId = demoMode ? 1030 : 1031;
            } else {
               itemId = hasOptionalItemC ? 1028 : 1029;
            }
         } else {
            int firstId;
            if (hasOptionalItemC) {
               firstId = 1029;
               if (creditsTimer == 3 && !demoMode) {
                  firstId--;
               }
            } else if (hasOptionalItemB) {
               firstId = 1030;
            } else {
               firstId = 1031;
            }

            // Rows from 3 on are numbered consecutively from firstId. Outside demo mode they are
            // shifted by one, so id 1030 appears only in demo mode. With B and C unlocked and no
            // demo, rows 3..6 give 1029, 1031, 1032, 1033.
            itemId = (demoMode ? firstId : firstId + 1) + creditsTimer - 3;
         }

         // Ids start at 1025, so action runs 0..9. The mapping above must stay identical to the
         // one in drawMainMenu, or the highlighted row and the chosen action differ.
         int action = itemId - 1025;
         switch(action) {
         case 0:
            difficulty = 0;
            dialogY = 0;
            setState((byte)24);
            break;
         case 1:
            difficulty = subMenu;
            dialogY = 0;
            setState((byte)24);
            break;
         case 2:
            setState((byte)18);
            creditsTimer = 0;
            break;
         case 3:
            difficulty = 10;
            dialogY = 0;
            setState((byte)24);
            break;
         case 4:
            setState((byte)34);
            creditsTimer = 0;
            break;
         case 5:
            setState((byte)10);
            break;
         case 6:
            setState((byte)19);
            break;
         case 7:
            setState((byte)20);
            creditsTimer = 0;
            break;
         case 8:
            setState((byte)21);
            break;
         case 9:
            setState((byte)23);
         }

         if (action < 2 || action == 5 || action == 3) {
            stopSound(10);
         }

         playSound(0);
      }

   }

   public static final void setState(byte state) {
      System.gc();
      lastChoice = creditsTimer;
      inputLocked = 0;
      idleCounter = 0;
      nextMode = gameState2;
      gameState2 = state;
      Follower.updatePending = false;
      // debugMode is decided by the state being left, not the one entered. Entering state 2 always
      // forces it on.
      switch(nextMode) {
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 30:
      case 34:
         debugMode = false;
         break;
      default:
         debugMode = true;
      }

      if (state == 2) {
         debugMode = true;
      }

      // 999 is the "not started" marker that the drawAnim helpers test to restart their scrolling.
      scrollOffset = 999;
      pendingAction = 0;
      // -1 makes the menu drawers clear the whole screen on their first frame.
      animFrame = -1;
      freeScroll = false;
      fadeStep = 0;
      fadeLimit = 0;
   }

   private static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int step, int direction) {
      if (!freeScroll || animFrame % 1 == 0) {
         // A non-positive step would never advance the loops, so it is clamped to 1.
         if (step <= 0) {
            step = 1;
         }

         // colour channels are kept in 16.16 fixed point
         int red = fromColor & 16711680;
         int green = (fromColor & '\uff00') << 8;
         int blue = (fromColor & 255) << 16;
         int endRed = toColor & 16711680;
         int endGreen = (toColor & '\uff00') << 8;
         int endBlue = (toColor & 255) << 16;
         int right = x + width;
         int bottom = y + height;
         if (direction == 1) {
            // The rectangle is filled first so rows skipped when step > 1 still show a colour. The
            // vertical branch has no such fill.
            g.setColor(fromColor);
            g.fillRect(x, y, width, height);
            // height must be non-zero here, and width in the other branch, or the division throws
            // ArithmeticException.
            int stepRed = (endRed - red) / height;
            int stepGreen = (endGreen - green) / height;
            int stepBlue = (endBlue - blue) / height;

            for(int lineY = y; lineY < bottom; lineY += step) {
               g.setColor(red >> 16, green >> 16, blue >> 16);
               g.drawLine(x, lineY, right, lineY);
               red += stepRed * step;
               green += stepGreen * step;
               blue += stepBlue * step;
            }
         } else {
            int stepRed = (endRed - red) / width;
            int stepGreen = (endGreen - green) / width;
            int stepBlue = (endBlue - blue) / width;

            for(int lineX = x; lineX < right; lineX += step) {
               g.setColor(red >> 16, green >> 16, blue >> 16);
               g.drawLine(lineX, y, lineX, bottom);
               red += stepRed * step;
               green += stepGreen * step;
               blue += stepBlue * step;
            }
         }
      }

   }

   private static void drawAnimStep(Graphics g, int textId, int x, int y, int width, int height, int lineHeight, int anchor, int speed, int delay, int font, int selected) {
      if (textId != -1) {
         if (0 == speed) {
            scrollOffset = 0;
         } else {
            if (scrollOffset == 999) {
               // On a restart the text begins speed*delay pixels below the box. For example,
               // height 85, speed 2 and delay 24 give 133.
               scrollOffset = height + speed * delay;
            }

            scrollOffset -= speed;
         }

         // When drawAnimFrame returns true the scroll restarts from the same start offset, so the
         // text loops.
         if (drawAnimFrame(g, textId, scrollOffset, x, y, width, height, lineHeight, anchor, font, selected, -1)) {
            scrollOffset = height + speed * delay;
         }

      }
   }

   private static void drawAnimRun(Graphics g, int textId, int x, int y, int width, int height, int lineHeight, int anchor, int speed, int advance, int font, int selected) {
      if (textId != -1) {
         if (0 == speed) {
            scrollOffset = 0;
         } else if (scrollOffset == 999) {
            scrollOffset = 0;
         }

         if (drawAnimFrames(g, textId, scrollOffset, x, y, width, height, lineHeight, anchor, font, selected, 1) >= 1) {
            scrollOffset += advance;
         }

      }
   }

   private static void drawScanlines(Graphics g, int x, int y, int width, int height, int color, int flags) {
      if (!freeScroll || animFrame % 2 == 0) {
         for(int lineY = y; lineY < y + height; lineY += 2) {
            g.setColor(color);
            g.drawLine(x, lineY, x + width, lineY);
         }

      }
   }

   public static final void drawPanel(Graphics g, int x, int y, int panelIndex, int animation, int flags) {
      // While freeScroll is set, panels are drawn only on even frames. setState clears it.
      if (!freeScroll || animFrame % 2 == 0) {
         Actor panel;
         if (panelIndex == -1) {
            panel = overlayPanel;
         } else {
            panel = panels[panelIndex];
         }

         panel.flags = flags;
         // Sheet 17 with animation 0 is drawn only while animFrame is at most 1. It goes over a
         // full black screen. -16777216 sets the colour to black because setColor uses only the
         // low 24 bits.
         if (panel.sheetId == 17 && animation == 0) {
            if (animFrame > 1) {
               return;
            }

            g.setClip(0, 0, 240, 320);
            g.setColor(-16777216);
            g.fillRect(0, 0, 240, 320);
         }

         panel.placeAt(animation, ++panel.frameTick, x, y);
         panel.paintSprite(g, true);
      }
   }

   public static final void renderFrame(Graphics g, int x, int y, int width, int height, boolean direct) {
      // The buffer is created once, at the size of the first call. Later calls reuse it whatever
      // width and height they pass.
      if (backBufferImage == null) {
         backBufferImage = Image.createImage(width, height);
         backBufferGraphics = backBufferImage.getGraphics();
         int offsetX = (Viewport.screenWidth - width) / 2;
         int offsetY = (Viewport.footerY - height) / 2;
         // The translation centres the width x height area inside the viewport and maps world
         // coordinates to buffer pixels.
         backBufferGraphics.translate(-(Viewport.baseOffset + offsetX), -Viewport.fontHeight - offsetY);
         if (attackMode) {
            updateGame();
            paintWorld(backBufferGraphics);
         }
      }

      if (actionCode == 1 || actionCode == -1) {
         gameState = 4;
      }

      // Setting freeScroll here switches the panel, scanline and gradient drawing to their
      // reduced-frame mode.
      freeScroll = true;
      updateGame();
      if (!direct) {
         paintWorld(backBufferGraphics);
         // Anchor 20 is TOP | LEFT.
         g.drawImage(backBufferImage, x, y, 20);
      } else {
         paintWorld(g);
      }

   }

   public static final void drawMainMenu(Graphics g) {
      if (animFrame < 0) {
         animFrame++;
         clearArea(g, 0, 0, 240, 320);
      }

      Actor sidePanel = panels[1];
      sidePanel.facing = 1;
      sidePanel.placeAt(0, 0, 52, 80);
      sidePanel.paintSprite(g, true);
      sidePanel.placeAt(0, 1, 52, 240);
      sidePanel.paintSprite(g, true);
      clearArea(g, 83, 0, 157, 320);
      g.setClip(0, 0, 240, 320);
      g.setColor(1927317);
      g.drawLine(83, 0, 83, 320);
      drawFooterLabels(g, 15, -1);
      drawPanel(g, 120, 316, 4, 0, 0);
      int itemCount = 8;
      if (demoMode) {
         itemCount++;
      }

      if (!hasOptionalItemB) {
         itemCount--;
      }

      if (!hasOptionalItemC) {
         itemCount--;
      }

      // Rows are 24 pixels high and centred vertically. For example, 7 rows give (320 - 168) / 2 =
      // 76.
      int top = (320 - itemCount * 24) / 2;
      int panelTop = top + 1 * 10;

      for(int row = 0; row < itemCount; ++row) {
         // the text id of each row depends on which entries are unlocked
         int itemId;
         if (row == 0) {
            itemId = hasOptionalItemB ? 1026 : 1025;
         } else if (row == 1) {
            itemId = hasOptionalItemB ? 1027 : 1029;
         } else if (row == 2) {
            if (!hasOptionalItemB) {
               itemId = demoMode ? 1030 : 1031;
            } else {
               itemId = hasOptionalItemC ? 1028 : 1029;
            }
         } else {
            int firstId;
            if (hasOptionalItemC) {
               firstId = 1029;
               if (row == 3 && !demoMode) {
                  firstId--;
               }
            } else if (hasOptionalItemB) {
               firstId = 1030;
            } else {
               firstId = 1031;
            }

            itemId = (demoMode ? firstId : firstId + 1) + row - 3;
         }

         int selected;
         int textStyle;
         if (creditsTimer != row) {
            selected = 0;
            textStyle = 16;
            drawPanel(g, 83, row * 24 + panelTop, 3, 1, 0);
         } else {
            selected = 1;
            textStyle = 17;
            g.setColor(2171169);
            g.setClip(0, 0, 240, 320);
            g.fillRect(84, row * 24 + top - 2, 157, 23);
            drawPanel(g, 83, row * 24 + panelTop, 3, 0, 0);
         }

         if (demoMode && itemId == 1030) {
            selected = 1;
            if (recordsSaved && !recordStoreOk) {
               // The icon alternates between x 48 and x 46 for 3 of every 5 frames. This happens
               // only when records were saved but the store check failed.
               drawPanel(g, animFrame % 5 < 3 ? 48 : 46, row * 24 + top + 2 + 4, 2, 0, 0);
            }
         }

         g.setClip(0, 0, 240, 320);
         drawText(g, itemId, 97, row * 24 + top - 2 - 1, 20, textStyle, selected);
      }

   }

   public static final void drawLevelMenu(Graphics g) {
      if (!(animFrame >= 0)) {
         ++animFrame;
         clearArea(g, 0, 0, 240, 320);
      }

      Actor sidePanel = panels[1];
      sidePanel.facing = 1;
      sidePanel.placeAt(0, 0, 52, 80);
      sidePanel.paintSprite(g, true);
      sidePanel.placeAt(0, 1, 52, 240);
      sidePanel.paintSprite(g, true);
      clearArea(g, 83, 0, 157, 320);
      g.setClip(0, 0, 240, 320);
      g.setColor(1927317);
      g.drawLine(83, 0, 83, 320);
      drawPanel(g, 120, 316, 4, 0, 0);

      // maxChoice is an inclusive last index, so maxChoice + 1 rows are drawn.
      for(int row = 0; row <= maxChoice; ++row) {
         int textId = 101 + row;
         int selected;
         int textStyle;
         if (creditsTimer != row) {
            selected = 0;
            textStyle = 16;
            drawPanel(g, 83, row * 24 + 46, 3, 1, 0);
         } else {
            selected = 1;
            textStyle = 17;
            g.setColor(2171169);
            g.setClip(0, 0, 240, 320);
            g.fillRect(84, row * 24 + 39 - 2, 157, 23);
            drawPanel(g, 83, row * 24 + 46, 3, 0, 0);
         }

         g.setClip(0, 0, 240, 320);
         drawText(g, textId, 97, row * 24 + 39 - 2 - 1, 20, textStyle, selected);
      }

      drawFooterLabels(g, 15, 16);
   }

   public static final void drawIconRow(Graphics g) {
      g.setClip(0, 0, 240, 320);

      for(int row = 0; row < 6; ++row) {
         int textId = 8 + row;
         // In the full layout the fifth row shows text 14 instead of 12.
         if (!compactLayout && row == 4) {
            textId += 2;
         }

         int selected;
         if (creditsTimer != row) {
            selected = 0;
         } else {
            selected = 1;
         }

         drawText(g, textId, 120, row * 24 + 80, 17, 16, selected);
      }

   }

   /**
    * Splits text at every separator char. The first pass counts separators plus one, and the
    * second fills the slots. For example, "a~~b" gives "a", "", "b". A trailing separator leaves
    * the last slot null, and so does empty text.
    */
   public static final String[] splitString(String text, int separator) {
      // first pass counts the parts
      int count = 0;
      int length = text.length();
      int index;
      for (int start = 0; length >= start; start = index + 1) {
         index = text.indexOf(separator, start);
         count++;
         if (index == -1) {
            break;
         }
      }

      String[] parts = new String[count];
      int start = 0;

      for(int part = 0; start < length; ++part) {
         int end = text.indexOf(separator, start);
         if (end < start) {
            end = length;
         }

         parts[part] = text.substring(start, end);
         start = end + 1;
      }

      return parts;
   }

   public static final void readStrings(DataInputStream stream, boolean mainTable) {
      // The extra table is cleared first, so a failed read leaves it null rather than stale.
      if (!mainTable) {
         extraStringTable = null;
         animFramesAlt = null;
      }

      try {
         String text = stream.readUTF();
         if (!mainTable) {
            extraStringTable = splitString(text, 126);
         } else {
            messages = splitString(text, 126);
         }
      } catch (Exception e) {
      }

   }

   public static final void loadGameData() {
      try {
         init();
         DataInputStream textStream;
         // Both tables come from the same stream in this order: the main table first, then the
         // extra table.
         readStrings(textStream = new DataInputStream("/t".getClass().getResourceAsStream("/t")), true);
         readStrings(textStream, false);
         textStream.close();
         String version;
         if ((version = ((MIDlet)GloftRSVE.instance).getAppProperty("MIDlet-Version")) != null) {
            String versionText = extraStringTable[23];
            if (version != null) {
               // The entry must contain "X.X.X". That five-character marker is replaced by the
               // version. Without it, substring throws and the outer catch skips all the loading
               // after this point.
               int marker = versionText.indexOf("X.X.X");
               extraStringTable[23] = new StringBuffer().append(versionText.substring(0, marker)).append(version).append(versionText.substring(marker + 5)).toString();
            }
         }

         Enemy.actorQueueA = new Actor[10];
         Enemy.actorQueueB = new Actor[10];
         loadSounds(-1);
         loadRecords();
         DataInputStream spriteStream = new DataInputStream("/m".getClass().getResourceAsStream("/m"));
         // These two headers from /m are needed later to read the image chunks and layers from /o.
         long imageHeader = spriteStream.readLong();
         long layerHeader = spriteStream.readLong();
         int spriteCount = readValue(spriteStream, 1);
         panels = new Actor[spriteCount];

         for(int i = 0; i < spriteCount; ++i) {
            int spriteType = readValue(spriteStream, 3);
            panels[i] = readSprite(i, spriteStream, spriteType);
         }

         spriteStream.close();
         DataInputStream dataStream;
         int imageCount = readValue(dataStream = new DataInputStream("/o".getClass().getResourceAsStream("/o")), 1);
         images = new Image[imageCount];
         audioClips = new SpriteSheet[imageCount];

         // Each call loads one chunk and returns false after the last one.
         do {
         } while(loadImageChunk(imageHeader, dataStream, false));

         int layerCount = readValue(dataStream, 1);
         Actor.spriteIndex = new int[layerCount];
         Actor.colorData = new byte[layerCount][];
         Actor.regionData = new byte[layerCount][];
         Actor.frameData = new byte[layerCount][];
         Actor.regionOffsets = new short[layerCount][];
         Actor.frameIndexTable = new short[layerCount][];

         do {
         } while(readLayers(layerHeader, dataStream, true));

         dataStream.close();
         SpriteSheet.initCache(0, 90);
         SpriteSheet.initCache(0, attackMode ? 120 : 90);
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final void drawTitleScreen(Graphics g) {
      drawPanel(g, 120, 150, -1, 0, 0);
      drawPanel(g, 120, 150, -1, 1, 0);
      fillGradient(g, 0, 25, 125, 18, 6292822, 12846083, 1, 0);
      fillGradient(g, -3, 187, 243, 24, 12846083, 1639573, 1, 0);
      fillGradient(g, 0, 211, 240, 90, 1511244, 1639573, 1, 1);
      g.setColor(16724736);
      g.fillTriangle(172, 204, 164, 194, 180, 194);
      g.setColor(16777215);
      g.drawLine(0, 25, 125, 25);
      g.drawLine(0, 43, 125, 43);
      g.drawLine(-3, 187, 243, 187);
      g.drawLine(-3, 211, 243, 211);
      g.drawLine(127, 187, 127, 211);
      renderFrame(g, 125, 25, 107, 110, false);
      g.drawRect(125, 25, 107, 110);
      g.setColor(0);
      g.fillRect(0, 309, 240, 11);
      g.fillRect(0, 0, 240, 10);
      drawText(g, bestScores[9], 21, 192, 20, 32, 0);
      drawText(g, bestScores[8], 21, 29, 20, 32, 0);
      drawText(g, 89, 151, 192, 17, 32, 0);
      drawText(g, 90, 197, 192, 17, 32, 0);
      drawText(g, 87, 120, 304, 17, 32, 0);
      int scoreText;
      if ((scoreText = bestScores[7]) == 0) {
         scoreText = -1;
      }

      drawAnimRun(g, scoreText, 4, 214, 232, 85, 12, 20, 2, 24, 32, 0);
   }

   public static final void updateUnlockFlags() {
      hasOptionalItemB = false;
      hasOptionalItemC = false;
      controlMode = 0;
      // The unlocks follow maxChoice. Above 0 unlocks B and control mode 1, above 1 adds C, and
      // above 5 sets control mode 2. For example, maxChoice 3 gives B, C and mode 1.
      if (maxChoice > 0) {
         controlMode = 1;
         hasOptionalItemB = true;
      }

      if (maxChoice > 1) {
         hasOptionalItemC = true;
      }

      if (maxChoice > 5) {
         controlMode = 2;
      }

   }
}
