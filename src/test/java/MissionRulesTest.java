/*
 * Starts one mission for the whole class, then calls the game's rules directly against its live
 * state. The rules covered are the directions, routes through a region crossing, key 0's orders
 * mode, line tracing over tile flags, the draw list, an enemy's reset and burst fire, and the
 * score of a hit. Changes to the map, an enemy's flags and state, Enemy.subType, difficulty and
 * the leader's health are put back afterwards, mostly in finally blocks, because later tests in
 * this JVM read the same statics. The burst test pauses the MIDlet so the world stays still while
 * the enemy fires, then resumes play through the pause menu.
 */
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
        // With 8 sectors, directions are numbered clockwise from up, and y grows downward. For
        // example, (5, -5) is up-right, 1, and (-5, 0) is left, 6. A zero vector gets the sector
        // count itself, 8.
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
        assertEquals(1, leader.firstRegion);
        // pathCost is indexed [from][to]: one step from region 1 to region 0, and none within
        // region 1.
        assertEquals(1, GameCanvas.pathCost[1][0]);
        assertEquals(0, GameCanvas.pathCost[1][1]);
        // Flag 0x2000000 lets a step turn while the walk animation runs.
        int toCrossing = GameCanvas.computeDirection(8, 200 - leader.posX, 144 - leader.posY);
        leader.flags |= 0x2000000;
        // The byte array lists the target's regions, with -1 for none. The target at (20, 40) lies
        // in region 0, so the first step points at the crossing, not at the target.
        assertEquals(toCrossing, GameCanvas.findNextStep(leader, 20, 40, new byte[] {0, -1}));
        leader.flags |= 0x2000000;
        assertEquals("inside its own region, straight there",
                GameCanvas.computeDirection(8, 20 - leader.posX, 200 - leader.posY),
                GameCanvas.findNextStep(leader, 20, 200, new byte[] {1, -1}));
        leader.flags |= 0x2000000;
        assertEquals("only the second exit given", toCrossing, GameCanvas.findNextStep(leader, 20, 40, new byte[] {-1, 0}));
        assertEquals("no region given, no route", -1, GameCanvas.findNextStep(leader, 20, 40, null));
    }

    private static void pastTheTutorial() throws Exception {
        // The first mission opens on a tutorial wait (gameState other than 0), which 5 dismisses.
        // Later tests find it already gone.
        if (GameCanvas.gameState != 0) {
            MidletHost.press(MidletHost.KEY_5);
        }
        assertTrue("past the tutorial's wait", MidletHost.waitFor(() -> GameCanvas.gameState == 0, 2000));
    }

    @Test
    public void zeroTurnsTheCursorToOrdersAndBack() throws Exception {
        pastTheTutorial();
        byte mode = Follower.inputMode;
        MidletHost.press('0');
        assertEquals(1, Follower.inputMode);
        MidletHost.press('0');
        assertEquals(mode, Follower.inputMode);
    }

    @Test
    public void aLineIsBlockedOnlyByAFlaggedTileAndStopsBeforeIt() {
        int[] last = new int[2];
        // last receives the last free point with 12 fraction bits, so last[0] >> 12 is its x in
        // pixels.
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
        // A rectangle reaching past the map's left edge flags only its own tiles, 0 and 1.
        GameCanvas.fillRect(-16, 64, 31, 64, 16, false);
        try {
            assertEquals(16, GameCanvas.getTileFlags(0, 64, true, 16));
            assertEquals(16, GameCanvas.getTileFlags(16, 64, true, 16));
            // The part of the rectangle left of x 0 wrote nothing at the map's right edge.
            assertEquals(0, GameCanvas.getTileFlags(GameCanvas.mapRight - 1, 3, false, 16));
        } finally {
            GameCanvas.fillRect(-16, 64, 31, 64, 16, true);
        }
    }

    /**
     * Returns the first Enemy in sprites; the test fails if the mission has none.
     */
    private static Enemy enemy() {
        for (Actor actor : GameCanvas.sprites) {
            if (actor instanceof Enemy) {
                return (Enemy) actor;
            }
        }
        throw new AssertionError("no enemy");
    }

    @Test
    public void anActorOutOfTheCursorsReachIsStillDrawn() throws Exception {
        pastTheTutorial();
        Enemy enemy = enemy();
        // Without flag 0x200 the cursor passes over the enemy, as over a body that has fallen.
        enemy.flags &= ~0x200;
        try {
            // This gives the game loop ticks to rebuild the draw list without the flag.
            Thread.sleep(300);
            assertTrue(MidletHost.waitFor(() -> {
                // Walks the list from drawHead through drawNext until -1. The count bound stops
                // the walk even if the links form a loop.
                short slot = GameCanvas.drawHead;
                for (int n = 0; slot >= 0 && n < GameCanvas.activeActors.length; n++, slot = GameCanvas.drawNext[slot]) {
                    if (GameCanvas.activeActors[slot] == enemy) {
                        return true;
                    }
                }
                return false;
            }, 2000));
        } finally {
            enemy.flags |= 0x200;
        }
    }

    @Test
    public void aMirroredEnemyPlacedFacingUpStillFacesUp() {
        Enemy enemy = enemy();
        int flags = enemy.flags;
        short state = enemy.state;
        // Flag 1 with state 0 is an enemy placed mirrored, facing up. reset(false) has to leave
        // its direction at 0.
        enemy.flags |= 1;
        enemy.state = 0;
        enemy.reset(false);
        assertEquals(0, enemy.direction);
        // The flags and state are put back, and reset is called again so the enemy is left as
        // placed.
        enemy.flags = flags;
        enemy.state = state;
        enemy.reset(false);
    }

    @Test
    public void aBurstOfTheLightGunsMissesOnlyItsMiddleShots() throws Exception {
        Enemy enemy = enemy();
        Follower leader = Follower.leader;
        // The world stands still in the pause menu while the enemy is made to fire.
        GloftRSVE.instance.pauseApp();
        Thread.sleep(200);
        int subType = Enemy.subType;
        int health = leader.health;
        try {
            // subType 1 selects the light guns. With patternIdx and burstCount at 0, the burst
            // starts from its first shot.
            Enemy.subType = 1;
            enemy.patternIdx = 0;
            enemy.burstCount = 0;
            StringBuilder hits = new StringBuilder();
            for (int shot = 0; shot < 3; shot++) {
                int before = leader.health;
                // Clearing the reload timer and marking the animation done lets each call fire at
                // once, without waiting for ticks.
                enemy.reloadTimer = 0;
                enemy.animDone = true;
                enemy.fireAt(leader, leader.posX, leader.posY);
                hits.append(leader.health < before ? 'x' : '-');
            }
            // Of the three shots, the first and third hit and the middle one misses.
            assertEquals("x-x", hits.toString());
        } finally {
            Enemy.subType = subType;
            leader.health = health;
            GloftRSVE.instance.startApp();
            assertTrue(MidletHost.waitFor(() -> GameCanvas.resetTimer == 0, 3000));
            // 5 on the pause menu resumes play.
            MidletHost.press(MidletHost.KEY_5);
            assertTrue("Resume", MidletHost.waitForScreen(0, 3000));
        }
    }

    @Test
    public void aHitScoresByItsRatingAndAnOutlawHitCosts() {
        byte weights = GameCanvas.difficultyLevel;
        int kills = GameCanvas.kills;
        try {
            GameCanvas.difficultyLevel = 4;
            // computeScore(true) is an outlaw hit: a flat -500 at these weights.
            assertEquals(-500, GameCanvas.computeScore(true));
            assertEquals("no rating for it", kills, GameCanvas.kills);
            GameCanvas.lastShotHits = 0;
            GameCanvas.hitOffsetY = 5;
            // At difficultyLevel 4, a hit with lastShotHits 0 and offset 5 earns 500 and counts
            // one more kill.
            assertEquals("a close hit, the top rating", 500, GameCanvas.computeScore(false));
            assertEquals(kills + 1, GameCanvas.kills);
            GameCanvas.difficultyLevel = 8;
            GameCanvas.hitOffsetY = 30;
            // At difficultyLevel 8 with the offset raised to 30, the same call earns 50.
            assertEquals("a far hit at halved weights", 50, GameCanvas.computeScore(false));
        } finally {
            GameCanvas.difficultyLevel = weights;
        }
    }
}
