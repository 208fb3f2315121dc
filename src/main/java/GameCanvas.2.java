import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas whose paint draws one screen per gameState value, on a fixed 240x320 layout.
 */
public final class GameCanvas extends Canvas implements Runnable {
  /**
   * The clip is left set to the cleared area, so callers reset it with setClip(0, 0, 240, 320)
   * before drawing outside it.
   */
  public static final void clearArea(Graphics graphics, int x, int y, int width, int height) {

    graphics.setClip(x, y, width, height);
    graphics.setColor(0);
    graphics.fillRect(x, y, width, height);
  }

  public static final void drawFooterLabels(Graphics graphics, int i, int i_8_) {
    drawText(graphics, i, 0, 298, 20, 16, 0);
    drawText(graphics, i_8_, 240, 298, 24, 16, 0);
  }

  // Outlined bar filled to fillMax percent of its width.
  public static final void drawGradientRect(Graphics graphics, int enabled, int yOffset, int width, int height, int fillMax, int fillTopColor, int borderRimColor) {
    // Width of the filled part, truncated. For example, fillMax 50 and width 160 give 80 px, and
    // fillMax 0 draws no fill.
    int fillHeight = fillMax * width / 100;
    graphics.setColor(borderRimColor);
    // The outline starts 2 px up and left and spans width + 3 (drawRect covers width + 1 pixels),
    // so it leaves a 1 px gap around the full fill area.
    graphics.drawRect(enabled - 2, yOffset - 2, width + 3, height + 3);
    graphics.setColor(fillTopColor);
    graphics.fillRect(enabled, yOffset, fillHeight, height);
  }

  public static Sprite aimSprite;
  public static Sprite glowSprite;
  public static Sprite[] sprites;
  public static short[][] glyphTable;
  public static short[] glyphIndex;
  public static Sprite menuSprite;
  public static Sprite creditSprite;
  public static byte gameState = 8;
  public static byte retryCount = 0;
  public static byte nextMode = 0;
  public static Layer currentLayer = null;
  public static int[] hudFlags;
  public static byte difficulty;
  public static Graphics bufferGraphics;
  public static int loadStep;
  public static int dialogY;
  public static String numberText;
  public static byte difficulty3;
  public static boolean attackMode;
  public static boolean easyMode;
  public static boolean compactLayout;
  public static Sprite[] panels;
  public static int[] bestScores;
  public static int animFrame;
  public static int creditsTimer;
  public static boolean demoMode;

  public final void paint(Graphics graphics) {
    switch (gameState) {
      case 2:// 2
        drawMainMenu(graphics);
        break;
      case 0:// 0
        paintWorld(graphics);
        break;
      case 6:// 6
        clearArea(graphics, 0, 0, 240, 320);
        break;
      case 25:// 25
      case 28:// 28
      case 29:// 29
        if (animFrame < 0) clearArea(graphics, 0, 0, 240, 320);
        drawTitleScreen(graphics);
        break;
      case 9:// 9
        boolean uil_4_;
        // easyMode is cleared only while the world is painted under the load bar, then restored,
        // so the stored value is unchanged after this screen.
        uil_4_ = easyMode;
        easyMode = false;
        paintWorld(graphics);
        drawLoadBar(graphics);
        easyMode = uil_4_;
        break;

      case 15:// 15
        clearArea(graphics, 0, 0, 240, 320);
        if (retryCount == 0) {
          drawStars(graphics, 120, 125, 0, 0, 0);
          drawSpriteFrame(graphics, 1051, 0, 25, 149, 191, 157, 16, 17, 32, 0, -1);
        } else
          drawSpriteFrame(graphics, 1048 + retryCount - 1, 0, 35, 80, 180, 300, 16, 17, 32, 0, -1);
        break;
      case 16:// 16
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 1043, 120, 148, 17, 16, 0);
        drawFooterLabels(graphics, 24, 25);
        break;
      case 8:// 8
        if (!drawTransition(graphics)) {
          // This full redraw happens only when drawTransition returns false.
          fillScreen(graphics, 0, false);
          if (currentLayer != null)
            currentLayer.drawFrame(graphics, 0, 15, 133, 0);
        }
        break;
      case 17:// 17
        Sprite f_10_;
        (f_10_ = panels[1])
          .facing = 0;
        f_10_.placeAt(0, 0, 120, 80);
        f_10_.paintSprite(graphics, true);
        f_10_.placeAt(0, 1, 120, 240);
        f_10_.paintSprite(graphics, true);
        // Blinks the prompt: it is shown for 6 of every 10 frames.
        if (animFrame % 10 < 6) drawText(graphics, 1024, 120, 282, 17, 16, 0);
        break;
      case 10:// 10
        Sprite f_11_;
        (f_11_ = panels[1]).
          facing = 0;
        f_11_.placeAt(0, 0, 120, 80);
        f_11_.paintSprite(graphics, true);
        f_11_.placeAt(0, 1, 120, 240);
        f_11_.paintSprite(graphics, true);
        // dialogY is passed as the fill percentage of the bar.
        drawGradientRect(graphics, 38, 280, 160, 10, dialogY, 3431020, 9290478);
        break;
      case 11:// 11
        Sprite f_12_;
        (f_12_ = panels[1]).
          facing = 1;
        f_12_.placeAt(0, 0, 120, 80);
        f_12_.paintSprite(graphics, true);
        f_12_.placeAt(0, 1, 120, 240);
        f_12_.paintSprite(graphics, true);
        drawGradientRect(graphics, 38, 280, 160, 10, dialogY, 3431020, 9290478);
        break;
      case 18:// 18
        drawLevelMenu(graphics);
        break;
      case 19:// 19
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 1031, 120, 11, 17, 16, 0);
        int i_15_ = 45;
        for (int i_16_ = 0; i_16_ < hudFlags.length; i_16_++) {
          // The last row is pushed 5 px further down to set it apart.
          if (i_16_ == hudFlags.length - 1) i_15_ += 5;
          drawText(graphics, 101 + i_16_, 24, i_15_, 20, 16, 0);
          // Reset before each value so each row shows only its own number.
          numberText = "";
          appendNumber(hudFlags[i_16_]);
          drawText(graphics, -2, 212, i_15_, 24, 16, 0);
          i_15_ += 22;
        }
        drawFooterLabels(graphics, -1, 16);
        break;

      case 35:// 35
        System.out.println("BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB");
        clearArea(graphics, 0, 0, 240, 320);
        drawSpriteFrame(graphics, 1066, 0, 38, 114, 160, 100, 20, 17, 16, 0, -1);
        graphics.setClip(0, 0, 240, 320);
        if (demoMode) drawFooterLabels(graphics, 76, 10);
        else drawFooterLabels(graphics, 76, -1);
        break;
      case 20:// 20
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 11, 120, 11, 17, 16, 0);
        System.out.println(new StringBuffer().append("sel menu:").append(creditsTimer).toString());
        drawSpriteFrame(graphics, 98 + creditsTimer, 0, 18, 57, 204, 240, 20, 17, 16, 0, -1);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(9290478);
        graphics.fillTriangle(9, 160, 12, 157, 12, 163);
        graphics.fillTriangle(229, 160, 226, 157, 226, 163);
        drawFooterLabels(graphics, -1, 16);
        break;
      case 21:// 21
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 1033, 120, 11, 17, 16, 0);
        drawTextBlock(graphics, 1047, 15, 57, 210, 226, 20, 17, 2, 0, 16, 0);
        graphics.setClip(0, 0, 240, 320);
        if (nextMode == 27) drawFooterLabels(graphics, 76, -1);
        else drawFooterLabels(graphics, -1, 16);
        break;
      case 22:// 22
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 19, 120, 150, 17, 16, 0);
        drawFooterLabels(graphics, 24, 25);
        break;
      case 33:// 33
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 26, 120, 11, 17, 16, 0);
        drawText(graphics, 40, 120, 160, 3, 16, 0);
        drawFooterLabels(graphics, 24, 25);
        break;
      case 34:// 34
        // While animFrame is negative, each paint steps it toward 0 and does a full clear.
        if (animFrame < 0) {
          animFrame++;
          clearArea(graphics, 0, 0, 240, 320);
        }
        Sprite f_17_;
        (f_17_ = panels[1])
          .facing = 1;
        f_17_.placeAt(0, 0, 52, 80);
        f_17_.paintSprite(graphics, true);
        f_17_.placeAt(0, 1, 52, 240);
        f_17_.paintSprite(graphics, true);
        // The right side is wiped after both panel halves are painted, so any panel pixels right
        // of x = 83 are removed.
        clearArea(graphics, 83, 0, 157, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1927317);
        graphics.drawLine(83, 0, 83, 320);
        int i_18_ = 16;
        drawFooterLabels(graphics, 15, i_18_);
        drawStars(graphics, 120, 316, 4, 0, 0);
        int i_19_ = 0;
        for (int i_20_ = 0; i_20_ < 3; i_20_++) {
          if (i_20_ == 0) i_19_ = 1035 + (compactLayout ? 0 : 2);
          else if (i_20_ == 1) {
            // For a difficulty3 other than 2, 4 or 8, this row keeps the text id chosen for row 0.
            if (difficulty3 == 2) i_19_ = 1042;
            else if (difficulty3 == 4) i_19_ = 1041;
            else if (difficulty3 == 8) i_19_ = 1040;
          } else i_19_ = 1036;
          int i_21_ = i_18_;
          boolean bool = false;
          // Only the row matching creditsTimer gets the highlight band (23 px tall, starting at y
          // = 122 + 24 * row) and the alternate text style.
          if (creditsTimer != i_20_) {
            drawStars(graphics, 83, i_20_ * 24 + 134, 3, 1, 0);
          } else {
            i_21_ = 17;
            bool = true;
            graphics.setColor(2171169);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(84, i_20_ * 24 + 124 - 2, 157, 23);
            drawStars(graphics, 83, i_20_ * 24 + 134, 3, 0, 0);
          }
          graphics.setClip(0, 0, 240, 320);
          drawText(graphics, i_19_, 97, i_20_ * 24 + 124 - 2 - 1, 20, i_21_, bool ? 1 : 0);
        }
        break;
      case 26:// 26
        // Forcing animFrame to 100 reveals every row at once, because 100 / 5 + 1 = 21 is clamped
        // to 6.
        if (nextMode == 31) animFrame = 100;
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 62, 120, 11, 17, 16, 0);
        graphics.setColor(16777215);
        graphics.drawLine(10, 170, 230, 170);
        drawFooterLabels(graphics, difficulty == 11 ? 77 : 76, 16);
        int i_22_ = attackMode ? 69 : 63;
        for (int i_23_ = 0; i_23_ < 6; i_23_++)
          drawText(graphics, (i_23_ == 5 ? 63 : i_22_) + i_23_, 6, i_23_ == 5 ? 184 : 66 + 20 * i_23_, 20, 16, 0);
        int i_24_;
        // Reveals one row every 5 frames, up to 6 rows. For example, animFrame 12 shows 3 rows,
        // and animFrame -5 or lower shows none.
        if ((i_24_ = animFrame / 5 + 1) > 6) i_24_ = 6;
        int i_25_ = 50;
        int i_26_ = 100;
        int i_27_ = 1000;
        int i_28_ = -500;
        // Point values scale with difficulty3: 8 halves the defaults (50/100/1000/-500) and 2
        // doubles them.
        if (difficulty3 == 8) {
          i_25_ = 25;
          i_26_ = 50;
          i_27_ = 500;
          i_28_ = -250;
        } else if (difficulty3 == 2) {
          i_25_ = 100;
          i_26_ = 200;
          i_27_ = 2000;
          i_28_ = -1000;
        }
        for (int i_29_ = 0; i_29_ < i_24_; i_29_++) {
          numberText = "";
          appendNumber(bestScores[1 + i_29_]);
          // Row 6 goes in the right column below the divider at y = 170. The other rows put their
          // count at x = 174 and the product at x = 234.
          drawText(graphics, -2, i_29_ == 5 ? 234 : 174, i_29_ == 5 ? 184 : 66 + 20 * i_29_, 24, 16, 1);
          int i_30_ = 0;
          switch (i_29_ + 1) {
            case 1:// '\001'
              // With the default values, attack mode gives count * 100 for row 1, and otherwise
              // the count is negated.
              i_30_ = attackMode ? bestScores[1] * (i_25_ << 1) : 0 - bestScores[1];
              break;
            case 2:// '\002'
              i_30_ = attackMode ? bestScores[2] * (i_26_ << 1) : bestScores[2] * i_25_;
              break;
            case 3:// '\003'
              i_30_ = attackMode ? bestScores[3] * (i_27_ >> 1) : bestScores[3] * i_26_;
              break;
            case 4:// '\004'
              i_30_ = attackMode ? bestScores[4] * i_27_ : bestScores[1 + i_29_] * i_27_;
              break;
            case 5:// '\005'
              i_30_ = attackMode ? bestScores[5] * i_28_ : bestScores[1 + i_29_] * i_27_;
              break;
          }
          // Row 6 has no product, since the switch leaves i_30_ at 0 for it.
          if (i_29_ + 1 != 6) {
            numberText = "";
            appendNumber(i_30_);
            drawText(graphics, -2, 234, 66 + 20 * i_29_, 24, 16, 1);
          }
        }
        break;
      case 27:// 27
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 1046, 120, 31, 17, 16, 0);
        drawSpriteFrame(graphics, 1065, 0, 38, 134, 160, 100, 20, 17, 16, 0, -1);
        graphics.setClip(0, 0, 240, 320);
        drawFooterLabels(graphics, 76, -1);
        break;
      case 23:// 23
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 20, 120, 150, 17, 16, 0);
        drawFooterLabels(graphics, 24, 25);
        break;
      case 31:// 31
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 21, 120, 150, 17, 16, 0);
        drawFooterLabels(graphics, 24, 25);
        break;
      case 32:// 32
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 22, 120, 150, 17, 16, 0);
        drawFooterLabels(graphics, 24, 25);
        break;
      case 24:// 24
        clearArea(graphics, 0, 0, 240, 320);
        drawSpriteFrame(graphics, 112 + difficulty, 0, 0, 106, 236, 60, 20, 17, 16, 0, -1);
        graphics.setClip(0, 0, 240, 320);
        drawText(graphics, 101 + difficulty, 120, 81, 17, 16, 0);
        drawText(graphics, 17, 120, 240, 17, 16, 0);
        drawGradientRect(graphics, 38, 280, 160, 10, dialogY, 3431020, 9290478);
        break;
      case 12:// 12
        Overlay.draw(graphics);
        break;
      case 30:// 30
        paintWorld(graphics);
        // The top 44 px and the bottom band are blanked after the world is painted, so the world
        // shows only between them.
        clearArea(graphics, 0, 0, 240, 44);
        clearArea(graphics, 0, 276, 240, 46);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(103, 129, 154);
        graphics.drawLine(0, 278, 240, 278);
        graphics.setColor(103, 129, 154);
        graphics.drawLine(0, 42, 240, 42);
        drawInsetBox(graphics, 0, 44, 240, 234, 10066329, 0);
        int i_31_;
        // A stored 0 is passed on as -1.
        if ((i_31_ = bestScores[7]) == 0) i_31_ = -1;
        drawSpriteFrame(graphics, i_31_, 0, 1, 282, 238, 36, 12, 17, 32, 0, -1);
        drawIconRow(graphics);
        drawFooterLabels(graphics, 15, -1);
    }
    // Every paint is held for 20 ms, and an interrupt while sleeping is ignored.
    try {
      Thread.sleep(20L);
    } catch (Exception exception) {
    }
  }
}
