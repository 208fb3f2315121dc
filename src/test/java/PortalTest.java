/*
 * Opens the More games row (third on the main menu) and checks that the portal screen (12) appears
 * and the "igp" record store exists. It then captures standard output to see the chosen link
 * requested. Last, it checks that the pending URL is cleared and that right soft leads back to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** "More games" opens the portal stand-in, a chosen link reaches platformRequest, back returns. */
public class PortalTest {

    @Test
    public void moreGamesRowOpensTheLinksAndRequestsTheChosenOne() throws Exception {
        MidletHost.toMainMenu();
        assertTrue("the manifest's URL-* links turn the row on", GameCanvas.hasPortalLinks);
        MidletHost.press(MidletHost.DOWN);
        MidletHost.press(MidletHost.DOWN);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitForScreen(12, 3000));
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("igp"));

        // The real stream is kept so that finally restores it even if the wait fails; autoflush
        // sends output to the buffer at once.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            // SessionState.update moves the selection from 0 to 1, the second set link in key
            // order, and 5 makes it pending.
            MidletHost.press(MidletHost.DOWN);
            MidletHost.press(MidletHost.KEY_5);
            assertTrue(MidletHost.waitFor(() -> console.toString().contains("http://localhost/asp3"), 3000));
        } finally {
            System.setOut(out);
        }
        // Null here shows the pending URL was taken and cleared after the request.
        assertEquals(null, SessionState.pendingUrl);

        // Right soft is a back key in SessionState.update, which returns true.
        MidletHost.press(MidletHost.RIGHT_SOFT);
        assertTrue("back to the main menu", MidletHost.waitForScreen(2, 3000));
    }
}
