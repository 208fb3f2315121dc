/*
 * Checks the main menu's rows and the screens they open, with one MIDlet shared by every test in
 * this JVM. atMainMenu starts the MIDlet only before the first test. Otherwise it backs out with
 * Right soft until screen 2, so each test starts at the main menu whatever screen the last one
 * left. choose steps the highlight to a row and presses 5. The mission list test changes the
 * shared maxChoice and puts it back in a finally block, because later tests read the same statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The main menu's rows and the screens they open, with Right soft going back. */
public class MainMenuTest {

    // Rows on a new profile, with the "more games" links set: New game, Options, More games,
    // Records, Help, About, Exit.
    private static final int OPTIONS = 1;
    private static final int RECORDS = 3;
    private static final int HELP = 4;
    private static final int ABOUT = 5;

    @Before
    public void atMainMenu() throws Exception {
        // gameCanvas is null only until the MIDlet's first start in this JVM.
        if (GloftRSVE.gameCanvas == null) {
            MidletHost.toMainMenu();
        }
        // There are at most three Right soft presses. If the screen is still not 2 after them, the
        // wait below fails the setup after 2 seconds.
        for (int i = 0; i < 3 && GameCanvas.screenState != 2; i++) {
            MidletHost.press(MidletHost.RIGHT_SOFT);
        }
        assertTrue(MidletHost.waitForScreen(2, 2000));
    }

    /** Moves the highlight to a row and chooses it. */
    private static void choose(int row) throws Exception {
        // The direction comes from comparing rows, so the highlight never wraps on its way to the
        // row.
        while (GameCanvas.selectedRow != row) {
            MidletHost.press(GameCanvas.selectedRow < row ? MidletHost.DOWN : MidletHost.UP);
        }
        MidletHost.press(MidletHost.KEY_5);
    }

    @Test
    public void rowsWrapAroundAtBothEnds() throws Exception {
        while (GameCanvas.selectedRow != 0) {
            MidletHost.press(MidletHost.UP);
        }
        // From row 0, Up wraps to the last of the seven rows.
        MidletHost.press(MidletHost.UP);
        assertEquals("Exit, the last row", 6, GameCanvas.selectedRow);
        MidletHost.press(MidletHost.DOWN);
        assertEquals(0, GameCanvas.selectedRow);
    }

    @Test
    public void selectMissionOffersOnlyUnlockedStages() throws Exception {
        // As loadRecords leaves it for a profile with stages 0 to 2 unlocked.
        GameCanvas.maxChoice = 2;
        // The open rows are derived from maxChoice, so this call has to follow each change to it.
        GameCanvas.updateUnlockFlags();
        try {
            choose(1);
            assertTrue(MidletHost.waitForScreen(18, 2000));
            // From row 0, three Downs pass rows 1 and 2, then wrap to 0 instead of reaching stage
            // 3.
            for (int i = 0; i < 3; i++) {
                MidletHost.press(MidletHost.DOWN);
            }
            assertEquals("stage 3 is locked: the list wraps", 0, GameCanvas.selectedRow);
            // Up from 0 wraps to the last unlocked row, 2.
            MidletHost.press(MidletHost.UP);
            assertEquals(2, GameCanvas.selectedRow);
            MidletHost.press(MidletHost.RIGHT_SOFT);
            assertTrue(MidletHost.waitForScreen(2, 2000));
        } finally {
            // This leaves later tests in this JVM with stage 0 as the only unlocked stage.
            GameCanvas.maxChoice = 0;
            GameCanvas.updateUnlockFlags();
        }
    }

    @Test
    public void optionsToggleSoundAndEraseOnlyAfterConfirmation() throws Exception {
        choose(OPTIONS);
        assertTrue(MidletHost.waitForScreen(34, 2000));
        boolean sound = GameCanvas.soundOn;
        MidletHost.press(MidletHost.KEY_5);
        assertEquals(!sound, GameCanvas.soundOn);
        // The best score is set by hand so that the tests below can tell whether an erase
        // happened.
        GameCanvas.stageBestScores[0] = 500;
        // Two rows below the sound row is the erase row. It asks first, on screen 22.
        MidletHost.press(MidletHost.DOWN);
        MidletHost.press(MidletHost.DOWN);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitForScreen(22, 2000));
        MidletHost.press(MidletHost.RIGHT_SOFT);
        assertTrue(MidletHost.waitForScreen(34, 2000));
        assertEquals("No keeps the scores", 500, GameCanvas.stageBestScores[0]);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitForScreen(22, 2000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitForScreen(34, 2000));
        assertEquals(0, GameCanvas.stageBestScores[0]);
    }

    @Test
    public void recordsAndAboutGoBackWithRightSoft() throws Exception {
        choose(RECORDS);
        assertTrue(MidletHost.waitForScreen(19, 2000));
        MidletHost.press(MidletHost.RIGHT_SOFT);
        assertTrue(MidletHost.waitForScreen(2, 2000));
        choose(ABOUT);
        assertTrue(MidletHost.waitForScreen(21, 2000));
        MidletHost.press(MidletHost.RIGHT_SOFT);
        assertTrue(MidletHost.waitForScreen(2, 2000));
    }

    @Test
    public void helpPagesFlipWith4And6() throws Exception {
        choose(HELP);
        assertTrue(MidletHost.waitForScreen(20, 2000));
        // 54 and 52 are the key codes of '6' and '4'.
        MidletHost.press(54);
        assertEquals(1, GameCanvas.selectedRow);
        MidletHost.press(54);
        assertEquals("two pages, wrapping", 0, GameCanvas.selectedRow);
        MidletHost.press(52);
        assertEquals(1, GameCanvas.selectedRow);
        MidletHost.press(MidletHost.RIGHT_SOFT);
        assertTrue(MidletHost.waitForScreen(2, 2000));
    }
}
