import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The scope stages play by keys: the scope is aimed with the digit keys, 0 steadies it and
 * 5 shoots. Stage 2 (index 1) is lost when its covered squad member is left to the hostile,
 * and won when the hostile is shot and the escort's wave ends; stage 11 (index 10) is won when
 * the timer runs out with the hostage alive, and dropped, leaves nothing behind for the next
 * mission.
 */
public class ScopeStageTest {

    /** Holds 2/4/6/8 toward (x, y) while the scope is far from it, then taps the rest of the way. */
    private static void aimAt(int x, int y) throws Exception {
        // Rows first, then columns. 8 is pressed when the target's y is larger, so it moves the
        // scope down.
        steer(y - Follower.cursor.posY > 0 ? '8' : '2', () -> Math.abs(y - Follower.cursor.posY) > 40);
        steer(x - Follower.cursor.posX > 0 ? '6' : '4', () -> Math.abs(x - Follower.cursor.posX) > 40);
        MidletHost.moveCursorTo(x, y);
    }

    /**
     * The waitFor result is ignored: after 5 s the key is released anyway and moveCursorTo covers
     * what is left.
     */
    private static void steer(int key, java.util.function.BooleanSupplier far) throws Exception {
        if (far.getAsBoolean()) {
            GloftRSVE.gameCanvas.keyPressed(key);
            MidletHost.waitFor(() -> !far.getAsBoolean(), 5000);
            GloftRSVE.gameCanvas.keyReleased(key);
            Thread.sleep(200);
        }
    }

    @Test
    public void scopeStagesAreAimedAndShotByKeys() throws Exception {
        MidletHost.toMainMenu();
        MidletHost.selectMission(1, 2);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("briefing", MidletHost.waitForScreen(25, 15000));
        assertEquals(1, GameCanvas.currentStage);
        assertTrue(GameCanvas.attackMode);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitForScreen(0, 3000));

        // Left uncovered, the squad member walks into the hostile's window and is shot down.
        assertTrue("the stage is lost", MidletHost.waitFor(() -> GameCanvas.missionResult == -1, 30000));
        // sprites follows the record order of MakeData's scope stages: 2 is the covered member, 3
        // the hostile.
        assertEquals(0, GameCanvas.sprites[2].health);
        assertTrue("loss debrief", MidletHost.waitForScreen(29, 5000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("retry question", MidletHost.waitForScreen(33, 3000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("the stage starts again", MidletHost.waitForScreen(0, 5000));

        // 5 ends the look at the wave; the scope is aimed at the hostile and 5 shoots it.
        Actor member = GameCanvas.sprites[2];
        Actor hostile = GameCanvas.sprites[3];
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("the scope is in hand", MidletHost.waitFor(() -> !GameCanvas.cursorMode, 5000));
        // 15 px above posY lands inside the hostile, whose bounds run from 32 px above its
        // position down to it.
        aimAt(hostile.posX, hostile.posY - 15);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("the hostile falls", MidletHost.waitFor(() -> hostile.health == 0, 2000));
        // 20 px below the hostile is past the window in which it shoots the member.
        assertTrue("the member walks past it", MidletHost.waitFor(() -> member.posY > hostile.posY + 20, 20000));
        // 200 is the Follower template's health, so the member was never hit.
        assertEquals(200, member.health);
        assertTrue("the escort's wave ends: won", MidletHost.waitFor(() -> GameCanvas.missionResult == 1, 40000));
        assertTrue(MidletHost.waitFor(() -> GameCanvas.actionTimer <= 0, 5000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("win debrief", MidletHost.waitForScreen(28, 5000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("score tally", MidletHost.waitForScreen(26, 5000));

        // Back to the main menu, and stage 11, the row after Select mission.
        MidletHost.press(MidletHost.RIGHT_SOFT);
        assertTrue("quit asks", MidletHost.waitForScreen(31, 2000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("main menu", MidletHost.waitForScreen(2, 10000));
        assertNotNull("the menu's panel sheet is loaded again", GameCanvas.spriteSheets[0]);
        MidletHost.press(MidletHost.DOWN);
        MidletHost.press(MidletHost.DOWN);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("briefing", MidletHost.waitForScreen(25, 15000));
        assertEquals(10, GameCanvas.currentStage);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitForScreen(0, 3000));

        // The scope starts steadied and slow: 0 frees it, 0 steadies it again for the shot.
        Actor hostage = GameCanvas.sprites[2];
        // In stage 11, record 2 is the hostage and 3 its captor.
        Actor captor = GameCanvas.sprites[3];
        MidletHost.press('0');
        aimAt(captor.posX, captor.posY - 15);
        MidletHost.press('0');
        assertTrue("steadied", GameCanvas.introTimer > 0);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("the hostile falls", MidletHost.waitFor(() -> captor.health == 0, 2000));
        assertTrue("the timer runs out: won", MidletHost.waitFor(() -> GameCanvas.missionResult == 1, 40000));
        assertEquals(100, hostage.health);
        assertTrue(MidletHost.waitFor(() -> GameCanvas.actionTimer <= 0, 5000));
        MidletHost.press(MidletHost.KEY_5);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("score tally", MidletHost.waitForScreen(26, 5000));

        // Stage 11 again, dropped while its timer runs. The next mission, stage 3, has no round
        // timer and does not end at once, and it is the one to continue.
        MidletHost.press(MidletHost.RIGHT_SOFT);
        assertTrue("main menu", MidletHost.waitForScreen(2, 10000));
        while (GameCanvas.selectedRow != 2) {
            MidletHost.press(MidletHost.DOWN);
        }
        MidletHost.startNewGame();
        assertTrue("its timer runs", MidletHost.waitFor(() -> GameCanvas.timerVisible, 3000));
        MidletHost.press(MidletHost.LEFT_SOFT);
        assertTrue(MidletHost.waitForScreen(30, 2000));
        // Two DOWN from the first row reach Quit, row 2 as in PauseMenuTest.
        MidletHost.press(MidletHost.DOWN);
        MidletHost.press(MidletHost.DOWN);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("quit asks", MidletHost.waitForScreen(31, 2000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("main menu", MidletHost.waitForScreen(2, 10000));
        MidletHost.selectMission(2, 2);
        MidletHost.startNewGame();
        assertEquals("Continue points at it", 2, GameCanvas.continueStage);
        // Still 0 after 2 s: no timer left over from stage 11 ended this mission.
        Thread.sleep(2000);
        assertEquals(0, GameCanvas.missionResult);
    }
}
