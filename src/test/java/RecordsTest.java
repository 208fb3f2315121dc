import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The RECORD store outlives the MIDlet. Each run loads the game's classes afresh through
 * MicroEmulator's MIDlet class loader, as a phone does, over record stores kept in files.
 */
public class RecordsTest {

    private ClassLoader game;

    /**
     * Each launch starts a new headless emulator over file-backed record stores. The game's
     * classes come from the MIDlet's own loader, so their fields are reached by reflection through
     * it, not through the test's GameCanvas.
     */
    private void launch() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", "src/main/manifest/MANIFEST.MF", "--appclasspath", "target/classes", "GloftRSVE"});
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Right soft at the sound question (16), then 5 on the title, reach the main menu (2).
        assertTrue("main menu", MidletHost.waitFor(() -> screen() == 16, 20000));
        press(MidletHost.RIGHT_SOFT);
        press(MidletHost.KEY_5);
        assertTrue("main menu", MidletHost.waitFor(() -> screen() == 2, 5000));
    }

    private Object get(String name) throws Exception {
        return field(name).get(null);
    }

    private Field field(String name) throws Exception {
        return game.loadClass("GameCanvas").getField(name);
    }

    /**
     * -1 while the class or field cannot be read yet, so waitFor keeps polling instead of
     * throwing.
     */
    private int screen() {
        try {
            return ((Number) get("screenState")).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    private void press(int keyCode) throws Exception {
        Object canvas = game.loadClass("GloftRSVE").getField("gameCanvas").get(null);
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        Thread.sleep(100);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
        Thread.sleep(200);
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("RECORD", false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return bytes;
    }

    @Test
    public void progressIsReadAtStartAndErasedProgressIsSaved() throws Exception {
        // A fresh user.home, so the file-backed stores start empty for this test.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        launch();
        // A profile from an earlier session: stages up to 3 unlocked, stage 2 last played, hard
        // scoring, best score 4321 on stage 2.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record layout: maxChoice, continueStage and difficultyLevel as bytes, eleven int best
        // scores (stages 0..10), then stageSelectUnlocked.
        out.writeByte(3);
        out.writeByte(2);
        out.writeByte(8);
        for (int i = 0; i < 11; i++) {
            out.writeInt(i == 2 ? 4321 : 0);
        }
        out.writeBoolean(true);
        RecordStore store = RecordStore.openRecordStore("RECORD", true);
        // The first record added to an empty store gets id 1, the id that the game and record()
        // read.
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        // This run stops without saving; the next one starts over from the stores on disk.
        field("hidden").set(null, true);

        launch();
        assertEquals((byte) 3, get("maxChoice"));
        assertEquals((byte) 2, get("continueStage"));
        assertEquals((byte) 8, get("difficultyLevel"));
        assertEquals(4321, ((int[]) get("stageBestScores"))[2]);
        assertEquals("Continue and Select mission are offered", true, get("stageSelectUnlocked"));

        // Options is the fourth row once Continue, Select mission and the special mission show;
        // its third row erases progress, after a confirmation.
        press(MidletHost.DOWN);
        press(MidletHost.DOWN);
        press(MidletHost.DOWN);
        press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitFor(() -> screen() == 34, 3000));
        press(MidletHost.DOWN);
        press(MidletHost.DOWN);
        press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitFor(() -> screen() == 22, 3000));
        press(MidletHost.KEY_5);
        assertTrue(MidletHost.waitFor(() -> screen() == 34, 3000));
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record()));
        // After the erase maxChoice is 0, difficulty is back to 4 and stage 2's best score is 0;
        // continueStage is skipped.
        assertEquals(0, in.readByte());
        in.readByte();
        assertEquals(4, in.readByte());
        in.readInt();
        in.readInt();
        assertEquals(0, in.readInt());
    }
}
