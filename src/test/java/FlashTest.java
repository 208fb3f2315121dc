import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Flash grenades are picked up, and 7 throws one that stuns the enemy it reaches. */
public class FlashTest {

    @Test
    public void sevenThrowsAFlashGrenadeThatStunsTheEnemy() throws Exception {
        MidletHost.toMainMenu();
        // Stage 5 has the flash grenade pickup (sprites[9]) beside the squad.
        MidletHost.selectMission(5, 5);
        MidletHost.startNewGame();
        Enemy target = (Enemy) GameCanvas.sprites[5];
        // The pickup's place; walking onto it picks up both grenades.
        MidletHost.moveCursorTo(40, 232);
        MidletHost.press(MidletHost.KEY_5);
        // sideCounts[1] counts flash grenades and sideCounts[0] frag grenades.
        assertTrue("flash grenades taken", MidletHost.waitFor(() -> Follower.sideCounts[1] == 2, 15000));
        assertEquals("no frag grenades", 0, Follower.sideCounts[0]);

        MidletHost.moveCursorTo(120, 40);
        // The throw goes at the cursor, and the count drops at once.
        MidletHost.press('7');
        assertEquals("one flash grenade thrown", 1, Follower.sideCounts[1]);
        assertTrue("the flash stuns the target", MidletHost.waitFor(() -> target.stunTimer > 0, 5000));
        // A flash stuns and does not kill.
        assertTrue(target.health > 0);
    }
}
