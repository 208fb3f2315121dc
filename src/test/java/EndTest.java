import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Winning the last campaign stage goes through the tally to the end screen and the credits. */
public class EndTest {

    @Test
    public void theLastStageEndsInTheCredits() throws Exception {
        MidletHost.toMainMenu();
        // All ten stages are opened so stage 9, the last, can be chosen.
        MidletHost.selectMission(9, 9);
        MidletHost.startNewGame();
        assertEquals(9, GameCanvas.currentStage);
        winToTheTally();
        assertTrue("the end", MidletHost.waitForScreen(27, 5000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("credits", MidletHost.waitForScreen(21, 3000));
        MidletHost.press(MidletHost.LEFT_SOFT);
        assertTrue(MidletHost.waitForScreen(35, 3000));
        MidletHost.press(MidletHost.RIGHT_SOFT);
        assertTrue("main menu", MidletHost.waitForScreen(2, 3000));

        // After the end, a stage won again goes on to the next briefing.
        MidletHost.selectMission(3, 9);
        MidletHost.startNewGame();
        winToTheTally();
        assertTrue("the next briefing", MidletHost.waitForScreen(25, 15000));
        assertEquals(4, GameCanvas.currentStage);
    }

    /** Wins the stage in play by sending the squad at its target, and leaves the tally. */
    private static void winToTheTally() throws InterruptedException {
        MidletHost.moveCursorTo(140, 20);
        MidletHost.press(MidletHost.KEY_5);
        // actionTimer at 0 or below waits for play to stop acting, so the next 5 reaches the
        // debrief.
        assertTrue("won", MidletHost.waitFor(() -> GameCanvas.missionResult == 1 && GameCanvas.actionTimer <= 0, 30000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("debrief", MidletHost.waitForScreen(28, 3000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("tally", MidletHost.waitForScreen(26, 10000));
        // Two presses leave the tally.
        MidletHost.press(MidletHost.KEY_5);
        MidletHost.press(MidletHost.KEY_5);
    }
}
