import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts and goes from the logo through the legal pages and sound question to the main menu. */
public class StartTest {

    @Test
    public void startReachesMainMenuWithItsDataLoaded() throws Exception {
        MidletHost.start();
        // Screen 15 shows the legal pages that follow the logo.
        assertTrue("logo, then legal pages", MidletHost.waitForScreen(15, 15000));
        assertTrue("sound question", MidletHost.waitForScreen(16, 20000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("title", MidletHost.waitForScreen(17, 3000));
        assertTrue("5 answers yes to sound", GameCanvas.soundOn);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("main menu", MidletHost.waitForScreen(2, 5000));
        // Fonts, texts and menu art were loaded on the way; the version replaced X.X.X.
        assertNotNull(GameCanvas.fonts[0].palettes);
        assertNotNull(GameCanvas.messages);
        assertNotNull(GameCanvas.panels);
        // MakeData stores "Version X.X.X" at extra entry 23; loadGameData puts the MIDlet-Version
        // in its place.
        assertEquals(-1, GameCanvas.extraStringTable[23].indexOf("X.X.X"));
        assertTrue(GameCanvas.extraStringTable[23].indexOf("1.0.0") >= 0);
    }
}
