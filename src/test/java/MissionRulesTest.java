import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the missions rest on: directions, routes between the map's regions, the orders mode of
 * key 0, line of sight over the map, and the score of a hit.
 */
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
    public void aRouteToAnotherRegionHeadsForTheCrossingFirst() {
        // The squad stands in the bottom region (1); the edge to the top one (0) crosses at
        // (200, 144).
        Actor leader = Follower.leader;
        assertEquals(1, leader.tileX);
        assertEquals(1, GameCanvas.pathCost[1][0]);
        assertEquals(0, GameCanvas.pathCost[1][1]);
        // Flag 0x2000000 lets a step turn while the walk animation runs.
        int toCrossing = GameCanvas.computeDirection(8, 200 - leader.posX, 144 - leader.posY);
        leader.flags |= 0x2000000;
        assertEquals(toCrossing, GameCanvas.findNextStep(leader, 20, 40, new byte[] {0, -1}));
        leader.flags |= 0x2000000;
        assertEquals("inside its own region, straight there",
                GameCanvas.computeDirection(8, 20 - leader.posX, 200 - leader.posY),
                GameCanvas.findNextStep(leader, 20, 200, new byte[] {1, -1}));
        assertEquals("no region given, no route", -1, GameCanvas.findNextStep(leader, 20, 40, null));
    }

    @Test
    public void zeroTurnsTheCursorToOrdersAndBack() throws Exception {
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("past the tutorial's wait", MidletHost.waitFor(() -> GameCanvas.gameState == 0, 2000));
        byte mode = Follower.inputMode;
        MidletHost.press('0');
        assertEquals(1, Follower.inputMode);
        MidletHost.press('0');
        assertEquals(mode, Follower.inputMode);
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
