import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the missions rest on: directions, line of sight over the map, and the score of a hit. */
public class MissionRulesTest {

    @BeforeClass
    public static void inAMission() throws Exception {
        MidletHost.toMainMenu();
        MidletHost.startNewGame();
    }

    @Test
    public void directionsRunClockwiseFromUp() {
        assertEquals(0, GameCanvas.computeDirection(8, 0, -5));
        assertEquals(1, GameCanvas.computeDirection(8, 5, -5));
        assertEquals(2, GameCanvas.computeDirection(8, 5, 0));
        assertEquals(4, GameCanvas.computeDirection(8, 0, 5));
        assertEquals(6, GameCanvas.computeDirection(8, -5, 0));
        assertEquals("no direction", 8, GameCanvas.computeDirection(8, 0, 0));
    }

    @Test
    public void aLineIsBlockedOnlyByAFlaggedTileAndStopsBeforeIt() {
        int[] last = new int[2];
        assertFalse("open ground", GameCanvas.traceLine(40, 100, 200, 100, 6, 55, last));
        // A wall across the line at x 112..127: flag 16 is within mask 55 and above 6.
        GameCanvas.fillRect(112, 64, 127, 143, 16, false);
        try {
            assertTrue(GameCanvas.traceLine(40, 100, 200, 100, 6, 55, last));
            assertTrue("the last free point is before the wall", (last[0] >> 12) < 112);
            assertFalse("the flag is not in the mask", GameCanvas.traceLine(40, 100, 200, 100, 6, 8, last));
        } finally {
            GameCanvas.fillRect(112, 64, 127, 143, 16, true);
        }
    }

    @Test
    public void aHitScoresByItsRatingAndAnOutlawHitCosts() {
        byte weights = GameCanvas.difficulty3;
        int kills = GameCanvas.kills;
        try {
            GameCanvas.difficulty3 = 4;
            assertEquals(-500, GameCanvas.computeScore(true));
            assertEquals("no rating for it", kills, GameCanvas.kills);
            GameCanvas.hitBonus = 0;
            GameCanvas.threatLevel = 5;
            assertEquals("a close hit, the top rating", 500, GameCanvas.computeScore(false));
            assertEquals(kills + 1, GameCanvas.kills);
            GameCanvas.difficulty3 = 8;
            GameCanvas.threatLevel = 30;
            assertEquals("a far hit at halved weights", 50, GameCanvas.computeScore(false));
        } finally {
            GameCanvas.difficulty3 = weights;
        }
    }
}
