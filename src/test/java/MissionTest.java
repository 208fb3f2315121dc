import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A normal mission plays to its end; a win goes through debrief and tally to the next mission. */
public class MissionTest {

    @Test
    public void winningTheFirstMissionUnlocksAndLoadsTheNext() throws Exception {
        MidletHost.toMainMenu();
        MidletHost.startNewGame();
        // The tutorial waits for 5 before play starts.
        assertEquals(6, GameCanvas.gameState);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitFor(() -> GameCanvas.gameState == 0, 2000));

        // 5 with the cursor on the target sends the squad against it.
        MidletHost.moveCursorTo(140, 20);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("the target falls and the mission is won", MidletHost.waitFor(() -> GameCanvas.gameState == 5, 30000));
        // 1 marks a win; ScopeStageTest waits for -1 on a loss.
        assertEquals(1, GameCanvas.missionResult);
        // No key while the result card slides in: the card itself computes the total.
        assertTrue(MidletHost.waitFor(() -> GameCanvas.actionTimer <= 0, 5000));
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("debrief", MidletHost.waitForScreen(28, 3000));
        assertEquals("stage 1 is unlocked", 1, GameCanvas.maxChoice);
        // Index 6 of missionResults is the stage total; a won stage must score above 0.
        int total = GameCanvas.missionResults[6];
        assertTrue("the won stage is scored: " + total, total > 0);
        assertEquals("its total is its best score", total, GameCanvas.stageBestScores[0]);
        // The record starts with three bytes (maxChoice, continueStage, difficultyLevel, as
        // RecordsTest writes them) and then one int per stage, so skipping 3 bytes lands on stage
        // 0's best score.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("RECORD", false).getRecord(1)));
        saved.skipBytes(3);
        assertEquals("and the records keep it", total, saved.readInt());
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("score tally", MidletHost.waitForScreen(26, 10000));
        MidletHost.press(MidletHost.KEY_5);
        MidletHost.press(MidletHost.KEY_5);
        assertTrue("the next mission's briefing", MidletHost.waitForScreen(25, 15000));
        assertEquals(1, GameCanvas.currentStage);
    }
}
