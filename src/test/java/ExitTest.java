/*
 * Drives the main menu's Exit row through its question screen (23). Right soft answers No and
 * returns to the main menu (2). 5 answers Yes, after which the game loop stops and a record store
 * named RECORD is listed.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit asks first, then saves the records and ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitSavesTheRecordsAndEndsTheMidlet() throws Exception {
        MidletHost.toMainMenu();
        // From the first row, Up wraps to Exit, the last row.
        MidletHost.press(MidletHost.UP);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitForScreen(23, 2000));
        MidletHost.press(MidletHost.RIGHT_SOFT);
        assertTrue("No stays in the game", MidletHost.waitForScreen(2, 2000));
        // The highlight is still on Exit after No, so 5 asks again.
        MidletHost.press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitForScreen(23, 2000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitFor(() -> !GameCanvas.running, 3000));
        assertTrue(MidletHost.waitFor(() -> Arrays.asList(RecordStore.listRecordStores()).contains("RECORD"), 3000));
        assertFalse(GameCanvas.running);
    }
}
