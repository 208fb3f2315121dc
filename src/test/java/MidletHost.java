import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet inside MicroEmulator in this JVM, on the 240x320 device, with the
 * system class loader so that tests see the same GameCanvas statics as the running game.
 */
final class MidletHost {

    private MidletHost() {
    }

    /** Starts the MIDlet once per JVM and waits for its canvas. */
    static synchronized void start() throws InterruptedException {
        if (GloftRSVE.gameCanvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
                    "--propertiesjad", "src/main/manifest/MANIFEST.MF", "GloftRSVE"});
        }
        waitFor(() -> GloftRSVE.gameCanvas != null, 10000);
    }

    /** Presses and releases a key the way the device does. */
    static void press(int keyCode) throws InterruptedException {
        GloftRSVE.gameCanvas.keyPressed(keyCode);
        Thread.sleep(120);
        GloftRSVE.gameCanvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Waits until the screen state is the given one; false on time-out. */
    static boolean waitForScreen(int state, long millis) throws InterruptedException {
        return waitFor(() -> GameCanvas.gameState2 == state, millis);
    }

    static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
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
