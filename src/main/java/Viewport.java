public final class Viewport {

    public static int gridMarginX = 100;
    public static int gridMarginY = 100;
    public static int viewTop = 14;
    public static int viewLeft = 0;

    public static int viewWidth = 240;
    /**
     * The 320-pixel screen less the 14-pixel strip above the view and the 22-pixel strip below it.
     */
    public static int viewHeight = 320 - viewTop - 21 - 1;
    /**
     * Height of the footer strip below the view: 320 - (viewTop + viewHeight) = 22 in the normal
     * layout. drawHud(Graphics) draws its bottom messages at y = 320 - bottomBarHeight.
     */
    public static int bottomBarHeight = 320 - viewTop - viewHeight;
    public static int centerX = viewWidth >> 1;
    /**
     * Vertical centre is taken over the area above the footer, not the full height.
     */
    public static int centerY = viewHeight >> 1;
    public static int panRangeX = 78;
    public static int panRangeY = 92;
    public static int layoutViewTop = 102;
    public static int layoutViewHeight = 96;
    public static int layoutViewWidth = 240;

    public static short iconX = 70;
    public static short insetIconX = 188;
    public static short insetIconY = 262;
    public static final int panelBottom = layoutViewTop + 90;

    public static short gridCellWidth = 96;
    public static short gridCellHeight = 96;

}
