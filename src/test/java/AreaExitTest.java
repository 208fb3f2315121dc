import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An exit takes the squad through screen 9 into a second area, where the camera follows it. */
public class AreaExitTest {

    @Test
    public void theExitLoadsTheSecondAreaAndTheCameraFollowsTheSquadAcrossIt() throws Exception {
        MidletHost.toMainMenu();
        MidletHost.selectMission(3, 3);
        MidletHost.startNewGame();
        assertEquals(0, GameCanvas.currentArea);
        assertEquals("area 0 is one screen wide", 0, GameCanvas.cameraMaxX);

        // 5 on the exit (sprites[9]) left of the start walks the squad into it: screen 9 loads
        // area 1 and puts the squad at the entry tile (19, 27) while the bars close.
        MidletHost.moveCursorTo(24, 216);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("screen 9 places the squad",
                MidletHost.waitFor(() -> GameCanvas.screenState == 9 && GameCanvas.loadingStep >= 9, 10000));
        // The lambda below reads this same leader, so its position updates between polls.
        Follower leader = Follower.leader;
        // At 16 px a tile, the entry tile (19, 27) is 304, 432; the next follower stands 20 px to
        // the right, at 324.
        assertEquals(304, leader.posX);
        assertEquals(432, leader.posY);
        assertEquals(324, leader.next.posX);
        assertTrue("play resumes", MidletHost.waitForScreen(0, 3000));
        assertEquals(1, GameCanvas.currentArea);
        assertEquals(0, GameCanvas.loadingStep);
        // Area 1 is 384 x 480: the camera starts at its bottom right corner.
        assertEquals(144, GameCanvas.cameraX);
        assertEquals(196, GameCanvas.cameraY);

        // Orders up and left: the camera follows the leader to the area's top left corner.
        for (int leg = 0; leg < 6 && (GameCanvas.cameraX > 0 || GameCanvas.cameraY > 0); leg++) {
            MidletHost.moveCursorTo(leader.posX - 90, leader.posY - 110);
            MidletHost.press(MidletHost.KEY_5);
            assertTrue("the leader reaches the cursor", MidletHost.waitFor(() -> Math.abs(leader.posX - Follower.cursor.posX) < 12
                    && Math.abs(leader.posY - Follower.cursor.posY) < 12, 10000));
            assertTrue("the leader is in view", GameCanvas.containsPoint(GameCanvas.viewBounds, leader.posX, leader.posY));
        }
        assertEquals(0, GameCanvas.cameraX);
        assertEquals(0, GameCanvas.cameraY);
    }
}
