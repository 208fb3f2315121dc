import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the maker's in-game promotion (ad) module, which is not rebuilt: its screen state.
 * It moves the selection over Config's links and sets the pending URL on select.
 */
public final class SessionState {

    /**
     * URL waiting for platformRequest; PlatformLinkThread takes it and clears it.
     */
    public static String pendingUrl;

    static int selected;
    private static boolean skipKey;

    /**
     * Resets the screen. The arguments are not used here.
     */
    public static void start(String name, int mode) {
        selected = 0;
        // The first update still gets the key that opened this screen from the main menu.
        skipKey = true;
    }

    /**
     * Takes the raw code of the last key pressed (0 for none) and returns true on back.
     */
    public static boolean update(int keyCode) {
        if (skipKey) {
            skipKey = false;
            return false;
        }
        int count = Config.links.length;
        switch (keyCode) {
            case -1:
            case -100:
            case Canvas.KEY_NUM2:
                if (count > 0) {
                    selected = (selected + count - 1) % count;
                }
                break;
            case -2:
            case -600:
            case Canvas.KEY_NUM8:
                if (count > 0) {
                    selected = (selected + 1) % count;
                }
                break;
            case -5:
            case -2000:
            case -6:
            case -2100:
            case Canvas.KEY_NUM5:
                if (count > 0) {
                    pendingUrl = Config.links[selected];
                }
                break;
            case -7:
            case -2200:
                return true;
            default:
                break;
        }
        return false;
    }
}
