import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A lost mission goes through its debrief to the retry question, and Yes restarts it. */
public class MissionLossTest {

    @Test
    public void losingTheHostageAsksToRetryAndRetryRestarts() throws Exception {
        MidletHost.toMainMenu();
        // Without selectMission, New game starts the first stage.
        MidletHost.startNewGame();
        // Passes the tutorial's wait at the start of the stage.
        MidletHost.press(MidletHost.KEY_5);
        // The squad picks up the grenades, and one thrown with 9 kills the hostage.
        MidletHost.moveCursorTo(200, 232);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitFor(() -> GameCanvas.sprites[7].health == 100 && (GameCanvas.sprites[7].flags & 8) == 0, 15000));
        MidletHost.moveCursorTo(40, 140);
        // 9 throws a grenade at the cursor; sprites[6] is the hostage it kills.
        MidletHost.press('9');
        assertTrue("the mission is lost", MidletHost.waitFor(() -> GameCanvas.missionResult == -1, 5000));
        assertEquals(0, GameCanvas.sprites[6].health);
        assertTrue("loss debrief", MidletHost.waitForScreen(29, 5000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("retry question", MidletHost.waitForScreen(33, 3000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("the mission starts again", MidletHost.waitForScreen(0, 5000));
        // Retry restores the hostage's health and clears the result.
        assertEquals(100, GameCanvas.sprites[6].health);
        assertEquals(0, GameCanvas.missionResult);
    }
}
