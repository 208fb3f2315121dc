/*
 * Calls the MIDlet's pauseApp and startApp directly to check two interruptions. On the menus,
 * pausing marks the canvas hidden, drops the MIDI player and keeps its track, 15, in pendingMidi;
 * startApp plays it again and resets pendingMidi to -1. In play, pausing switches to the pause
 * menu (30), which is still shown after the return, and 5 there resumes play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** pauseApp and startApp reach hideNotify and showNotify; play is interrupted into the pause menu. */
public class InterruptTest {

    @Test
    public void musicStopsAndReturnsAndAMissionGoesToItsPauseMenu() throws Exception {
        // Sound is answered on so that track 15 plays and there is music to stop.
        MidletHost.toMainMenu(true);
        assertTrue(MidletHost.waitFor(() -> GameCanvas.currentSound == 15, 2000));

        GloftRSVE.instance.pauseApp();
        assertTrue("the game loop waits", GameCanvas.hidden);
        assertEquals("the music is stopped", null, GameCanvas.midiPlayer);
        assertEquals("and its track kept for the return", 15, GameCanvas.pendingMidi);
        Thread.sleep(500);
        GloftRSVE.instance.startApp();
        assertTrue(MidletHost.waitFor(() -> !GameCanvas.hidden && GameCanvas.pendingMidi == -1, 3000));
        // Keys are ignored for the first ticks after a return.
        assertTrue(MidletHost.waitFor(() -> GameCanvas.resetTimer == 0, 3000));

        // 5 on the main menu's first row starts a new game through its briefing (25).
        MidletHost.press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitForScreen(25, 10000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitForScreen(0, 3000));
        GloftRSVE.instance.pauseApp();
        assertEquals("pause menu", 30, GameCanvas.screenState);
        Thread.sleep(500);
        GloftRSVE.instance.startApp();
        assertTrue(MidletHost.waitFor(() -> GameCanvas.resetTimer == 0, 3000));
        assertEquals(30, GameCanvas.screenState);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("Resume", MidletHost.waitForScreen(0, 3000));
    }
}
