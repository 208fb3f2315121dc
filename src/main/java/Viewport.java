public final class Viewport {

    public static int menuX = 100;
    public static int menuY = 100;
    public static int fontHeight = 14;
    public static int baseOffset = 0;

    public static int screenWidth = 240;
    /**
     * Bottom row sits one font line plus margins above a 320-pixel screen.
     */
    public static int footerY = 320 - fontHeight - 21 - 1;
    /**
     * Height of the footer strip below the view: 320 - (fontHeight + footerY) = 22 in the normal
     * layout. drawHud(Graphics) draws its bottom messages at y = 320 - bottomBarHeight.
     */
    public static int bottomBarHeight = 320 - fontHeight - footerY;
    public static int centerX = screenWidth >> 1;
    /**
     * Vertical centre is taken over the area above the footer, not the full height.
     */
    public static int centerY = footerY >> 1;
    public static int buttonWidth = 78;
    public static int buttonHeight = 92;
    public static int listTop = 102;
    public static int rowHeight = 96;
    public static int viewportHeight = 240;

    public static short iconX = 70;
    public static short iconY = 188;
    public static short panelWidth = 262;
    public static final int panelBottom = listTop + 90;

    public static short panelHeight = 96;
    public static short thumbSize = 96;

}
