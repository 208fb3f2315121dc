/*
 * Reaches the main menu with sound answered on and checks that the menu track (15) plays, built
 * from the /s data. Then it turns sound off in Options and checks that the MIDI player is gone and
 * that no track plays after returning to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With sound on the menus play their music from /s; switched off in Options, none plays. */
public class SoundTest {

    @Test
    public void menuMusicPlaysOnlyWhileSoundIsOn() throws Exception {
        MidletHost.toMainMenu(true);
        assertTrue("menu music, track 15", MidletHost.waitFor(() -> GameCanvas.currentSound == 15, 2000));
        assertNotNull("made from the bytes of /s", GameCanvas.soundData[15]);
        assertNotNull(GameCanvas.midiPlayer);

        MidletHost.press(MidletHost.DOWN);
        MidletHost.press(MidletHost.KEY_5);
        // Screen 34 is Options; its first row is the sound toggle that the next 5 flips.
        assertTrue(MidletHost.waitForScreen(34, 2000));
        MidletHost.press(MidletHost.KEY_5);
        assertEquals("sound off", false, GameCanvas.soundOn);
        assertNull("the music player is stopped and dropped", GameCanvas.midiPlayer);
        MidletHost.press(MidletHost.RIGHT_SOFT);
        assertTrue(MidletHost.waitForScreen(2, 2000));
        // Gives the main menu frames time to start music again if sound were still on.
        Thread.sleep(500);
        assertNull(GameCanvas.midiPlayer);
        assertEquals(-1, GameCanvas.currentSound);
    }
}
