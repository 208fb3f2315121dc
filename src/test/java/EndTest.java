import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: winning the last campaign stage goes through the tally to the end screen and the credits. */
public class EndTest {

    @Test
    public void theLastStageEndsInTheCredits() throws Exception {
        MidletHost.toMainMenu();
        // As loadRecords leaves it once stages 0 to 9 are unlocked.
        GameCanvas.maxChoice = 9;
        GameCanvas.updateUnlockFlags();
        MidletHost.press(MidletHost.DOWN);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("select mission", MidletHost.waitForScreen(18, 2000));
        MidletHost.press(MidletHost.UP);
        MidletHost.startNewGame();
        assertEquals(9, GameCanvas.difficulty);

        MidletHost.moveCursorTo(140, 20);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("won", MidletHost.waitFor(() -> GameCanvas.actionCode == 1 && GameCanvas.actionTimer <= 0, 30000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("debrief", MidletHost.waitForScreen(28, 3000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("tally", MidletHost.waitForScreen(26, 10000));
        MidletHost.press(MidletHost.KEY_5);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("the end", MidletHost.waitForScreen(27, 5000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("credits", MidletHost.waitForScreen(21, 3000));
        MidletHost.press(MidletHost.LEFT_SOFT);
        assertTrue(MidletHost.waitForScreen(35, 3000));
        MidletHost.press(MidletHost.RIGHT_SOFT);
        assertTrue("main menu", MidletHost.waitForScreen(2, 3000));
    }
}
