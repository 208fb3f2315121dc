import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the menus rest on: key codes to input bits, and the text tables' split. */
public class MenuRulesTest {

    @BeforeClass
    public static void host() throws Exception {
        MidletHost.start();
    }

    @Test
    public void bothCodesOfAKeyGiveOneBitAndUnknownCodesNone() {
        assertEquals(65536, GameCanvas.keyToFlag(-7));
        assertEquals(65536, GameCanvas.keyToFlag(-2200));
        assertEquals(131072, GameCanvas.keyToFlag(-6));
        assertEquals(262144, GameCanvas.keyToFlag(-5));
        assertEquals(GameCanvas.keyToFlag(-1), GameCanvas.keyToFlag(-100));
        assertEquals(16, GameCanvas.keyToFlag('0'));
        assertEquals(8192, GameCanvas.keyToFlag('9'));
        assertEquals(16384, GameCanvas.keyToFlag('*'));
        assertEquals(0, GameCanvas.keyToFlag(120));
    }

    @Test
    public void textTablesSplitOnTheSeparatorKeepingEmptyEntries() {
        assertArrayEquals(new String[] {"New game", "", "Exit"}, GameCanvas.splitString("New game~~Exit", '~'));
        assertArrayEquals(new String[] {"Only"}, GameCanvas.splitString("Only", '~'));
    }
}
