import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A door's menu takes an order, 8 opens the snake cam, 5 tags a target and 3 executes. */
public class DoorTest {

    @Test
    public void theSnakeCamTagsTheTargetAndThreeSendsTheSquadIn() throws Exception {
        MidletHost.toMainMenu();
        // Stage 2 has the door (sprites[10]) of a room (9) around the target (5).
        MidletHost.selectMission(2, 2);
        MidletHost.startNewGame();
        assertEquals(2, GameCanvas.currentStage);
        Actor room = GameCanvas.sprites[9];
        Actor door = GameCanvas.sprites[10];
        Actor target = GameCanvas.sprites[5];
        // Unordered, the squad stands where it starts.
        short startY = Follower.leader.posY;
        Thread.sleep(1500);
        assertEquals(startY, Follower.leader.posY);

        // 5 on the door walks the squad there and opens the door menu, which waits for a key.
        MidletHost.moveCursorTo(120, 104);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("door menu", MidletHost.waitFor(() -> GameCanvas.gameState == 1, 10000));
        assertSame(room, GameCanvas.currentRoom);
        // '4' is sent as its character code; actionTimer at -1 and gameState still 1 mean the menu
        // is still waiting.
        MidletHost.press('4');
        assertEquals("no grenades: 4 is refused and the menu stays", -1, GameCanvas.actionTimer);
        assertEquals(1, GameCanvas.gameState);

        // 8 is taken: the menu's icon moves on and the snake cam looks into the room.
        short icon = GameCanvas.commandIcon.state;
        MidletHost.press('8');
        assertTrue(GameCanvas.commandIcon.state != icon);
        // gameState 0 with paused set is the snake cam: the world stands still while a target is
        // tagged.
        assertTrue("snake cam", MidletHost.waitFor(() -> GameCanvas.gameState == 0 && GameCanvas.paused, 2000));
        assertEquals("the door is still shut", 0, door.status);

        // Inside the room, on the target; with play paused, 5 tags instead of ordering a walk.
        MidletHost.moveCursorTo(120, 36);
        MidletHost.press(MidletHost.KEY_5);
        assertSame("the target is tagged", target, Follower.squad[0]);
        assertEquals(1, Follower.squadCount);

        // 3 opens the door, and a squad member goes in and engages the tagged target.
        MidletHost.press('3');
        // 3 lifts the pause the snake cam set.
        assertFalse(GameCanvas.paused);
        assertEquals("the door is open", 1, door.status);
        // Flag 8 of the room is cleared once the door opens.
        assertEquals("the room is no longer roofed", 0, room.flags & 8);
        assertTrue("the target falls and the mission is won",
                MidletHost.waitFor(() -> target.health <= 0 && GameCanvas.missionResult == 1, 15000));
    }
}
