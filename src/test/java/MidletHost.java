import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet inside MicroEmulator in this JVM, on the 240x320 device, with the
 * system class loader so that tests see the same GameCanvas statics as the running game. Each
 * test class runs in a JVM of its own (see the pom), so each starts a fresh MIDlet.
 */
final class MidletHost {

    /**
     * 53 is the character code of '5'; the negative codes are the device's soft keys and arrows.
     */
    static final int KEY_5 = 53;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    private MidletHost() {
    }

    /** Starts the MIDlet once per JVM and waits for its canvas. */
    static synchronized void start() throws InterruptedException {
        // Synchronized, so a second caller only waits for the canvas that is already coming.
        if (GloftRSVE.gameCanvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
                    "--propertiesjad", "src/main/manifest/MANIFEST.MF", "GloftRSVE"});
        }
        // The result is not checked; later steps fail if no canvas appeared.
        waitFor(() -> GloftRSVE.gameCanvas != null, 10000);
    }

    /** Starts the MIDlet and answers the screens up to the main menu, sound off. */
    static void toMainMenu() throws InterruptedException {
        toMainMenu(false);
    }

    /** Starts the MIDlet and answers the screens up to the main menu, sound on or off. */
    static void toMainMenu(boolean sound) throws InterruptedException {
        start();
        // Screen 16 asks about sound; 5 answers Yes and Right soft answers No.
        if (!waitForScreen(16, 20000)) {
            throw new AssertionError("no sound question, screen " + GameCanvas.screenState);
        }
        press(sound ? KEY_5 : RIGHT_SOFT);
        // Not checked: the next 5 is sent either way.
        waitForScreen(17, 3000);
        press(KEY_5);
        if (!waitForScreen(2, 5000)) {
            throw new AssertionError("no main menu, screen " + GameCanvas.screenState);
        }
    }

    /**
     * From the main menu, once stages 0 to unlocked are open: opens Select mission and moves to a
     * stage's row, to be chosen with 5.
     */
    static void selectMission(int stage, int unlocked) throws InterruptedException {
        // Stored as a byte; stages 0 to unlocked are offered.
        GameCanvas.maxChoice = (byte) unlocked;
        GameCanvas.updateUnlockFlags();
        // From row 0, one row down is Select mission.
        while (GameCanvas.selectedRow != 0) {
            press(UP);
        }
        press(DOWN);
        press(KEY_5);
        if (!waitForScreen(18, 3000)) {
            throw new AssertionError("no mission list, screen " + GameCanvas.screenState);
        }
        // Only Down is pressed and the list wraps, so any stage up to unlocked is reached; a
        // higher one never appears and the loop never ends.
        while (GameCanvas.selectedRow != stage) {
            press(DOWN);
        }
    }

    /** From the main menu, New game: waits through loading and the briefing into play. */
    static void startNewGame() throws InterruptedException {
        press(KEY_5);
        if (!waitForScreen(25, 15000)) {
            throw new AssertionError("no briefing, screen " + GameCanvas.screenState);
        }
        press(KEY_5);
        if (!waitForScreen(0, 3000)) {
            throw new AssertionError("no play, screen " + GameCanvas.screenState);
        }
    }

    /** Moves the mission cursor with 4/6/2/8 until it is within 4 pixels of (x, y). */
    static void moveCursorTo(int x, int y) throws InterruptedException {
        // Capped at 60 presses, after which the cursor's last position is reported.
        for (int i = 0; i < 60; i++) {
            int dx = x - Follower.cursor.posX;
            int dy = y - Follower.cursor.posY;
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
                return;
            }
            // x is matched first, then y; here '8' raises y and '2' lowers it.
            press(Math.abs(dx) > 4 ? (dx > 0 ? '6' : '4') : (dy > 0 ? '8' : '2'));
        }
        throw new AssertionError("cursor at " + Follower.cursor.posX + "," + Follower.cursor.posY);
    }

    /** Presses and releases a key the way the device does, one game tick each. */
    static void press(int keyCode) throws InterruptedException {
        GloftRSVE.gameCanvas.keyPressed(keyCode);
        // Held for 100 ms, then 200 ms after release, so each press lands in game ticks of its
        // own.
        Thread.sleep(100);
        GloftRSVE.gameCanvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Waits until the screen state is the given one; false on time-out. */
    static boolean waitForScreen(int state, long millis) throws InterruptedException {
        return waitFor(() -> GameCanvas.screenState == state, millis);
    }

    static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // A condition already true returns at once; otherwise it is polled every 20 ms.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
