/*
 * Plays from the main menu into a new game, opens the pause menu (screen 30) and checks each row
 * in turn: Help opens screen 20, Sound flips GameCanvas.soundOn in place, Restart and Quit each
 * ask first (screens 32 and 31). Every step starts from the pause menu, so the calls must stay in
 * this order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Left soft in play opens the pause menu: Help, Sound, Restart (asks), Quit (asks) to the main menu. */
public class PauseMenuTest {

    /**
     * Moves down until GameCanvas.selectedRow equals row, then presses 5; the row must be one the
     * menu can reach, or the loop never ends.
     */
    private static void choose(int row) throws Exception {
        while (GameCanvas.selectedRow != row) {
            MidletHost.press(MidletHost.DOWN);
        }
        MidletHost.press(MidletHost.KEY_5);
    }

    @Test
    public void pauseMenuRows() throws Exception {
        MidletHost.toMainMenu();
        MidletHost.startNewGame();
        // The first 5 lets play start, so the left soft key that follows opens the pause menu.
        MidletHost.press(MidletHost.KEY_5);
        MidletHost.press(MidletHost.LEFT_SOFT);
        assertTrue(MidletHost.waitForScreen(30, 2000));

        choose(3);
        assertTrue("help", MidletHost.waitForScreen(20, 2000));
        MidletHost.press(MidletHost.RIGHT_SOFT);
        assertTrue("back to the pause menu", MidletHost.waitForScreen(30, 2000));

        boolean sound = GameCanvas.soundOn;
        // The toggle stays on the pause menu, so there is no screen to wait for.
        choose(4);
        assertEquals(!sound, GameCanvas.soundOn);

        choose(1);
        assertTrue("restart asks", MidletHost.waitForScreen(32, 2000));
        // Right soft declines the question and goes back to screen 30.
        MidletHost.press(MidletHost.RIGHT_SOFT);
        assertTrue(MidletHost.waitForScreen(30, 2000));

        choose(2);
        assertTrue("quit asks", MidletHost.waitForScreen(31, 2000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("main menu", MidletHost.waitForScreen(2, 10000));
    }
}
