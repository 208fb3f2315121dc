import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes every data file the game reads into src/main/resources (the jar root).
 * Run from the project directory:  java tools/MakeData.java
 *
 * All art is a blank placeholder (plain single-colour blocks), all sounds are silence, and
 * every map is the smallest one on which its stage runs (stage 3 adds a larger second area).
 * Comments name the methods that read each file; every number is big-endian (DataInputStream).
 *
 * Files: g f t s m o i b l1..l11 ms a.gli
 *
 * The actor records refer to rows of the actor template table (GameCanvas.actorTemplates, read
 * through GameCanvas.templates). The rows these files need are listed in TEMPLATES below; the
 * code must hold the same rows. Row layout (see the actorTemplates javadoc):
 * flags, animation set, first animation, bounds left/top/right/bottom, params[0..15]
 * (params[0] is the type).
 */
public class MakeData {

    static final Path OUT = Paths.get("src/main/resources");

    // ---------------------------------------------------------------------------------------
    // Actor template table: the rows the records below use (read by GameCanvas.readSprite).
    // "-1" in a link slot means "no linked actor".
    // ---------------------------------------------------------------------------------------

    static final int T_TITLE_PANEL = 0;   // menu panel 1: the two title halves (menu set 0)
    static final int T_PANEL = 1;         // menu panels 0,2,3,4 and the level overlay panel (set 3)
    static final int T_FOLLOWER = 2;      // squad member, class Follower (flag 0x1000)
    static final int T_TARGET = 3;        // enemy, class Enemy (flag 0x100); params[7]=3 = win target
    static final int T_HOSTAGE = 4;       // type 5: rescued with 5/Fire, its death loses the stage
    static final int T_MISSION = 5;       // type 28: objective / mission rules actor
    static final int T_PICKUP = 6;        // type 19: two frag grenades for the leader (type 20: flash)
    static final int T_HOSTILE = 7;       // type 46: scope-stage hostile
    static final int T_WAVE = 8;          // type 49: scope-stage wave spawner
    static final int T_GLOBAL = 9;        // global helper actors of /b (type set per record)
    static final int T_DOOR = 10;         // type 7: door into a room, opens the door menu
    static final int T_ROOM = 11;         // type 6: room interior behind a door, roofed until opened
    static final int T_ENTRY = 12;        // type 40: entry point inside a room, where the squad goes
    static final int T_EXIT = 13;         // type 42: exit into another area of the stage's map

    // Level text ids used by the params below (entries 14..17 of each level table, see levelTexts).
    static final int TXT_OBJECTIVE = 1038, TXT_KEY_HINT = 1039, TXT_WON = 1040, TXT_LOST = 1041;

    /**
     * Each row has 23 values: flags, set, first animation, four bounds and params[0..15]. main
     * rejects any other length. params[n] sits at index 7 + n.
     */
    static final short[][] TEMPLATES = {
        // flags,  set, anim, bounds,            params[0..15]
        row(0x0000, 0, 0, 0, 0, 0, 0, 31, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1),
        row(0x0000, 3, 0, 0, 0, 0, 0, 31, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1),
        // Follower: drawn as a sprite (4), active (8), bounds follow position (0x20), grid (0x200),
        // Follower (0x1000). Actors without flag 4 are painted into the map backdrop instead.
        // [5] hold-mode link none, [6] health 200, [7] 0 = not "controlled", [8] input mode 0,
        // [11] debrief text when the round is lost through this member.
        row(0x122C, 2, 0, -6, -20, 6, 0, 2, -1, -1, -1, -1, -1, 200, 0, 0, -1, -1, TXT_LOST, -1, -1, -1, -1),
        // Enemy: active, grid, Enemy (0x100). [5] palette 0, [7] 3 = killing it wins
        // (Enemy.onHit), [8] no post, [10] no path, [11] health 100, [12]/[13] no patrol step,
        // [14] subType 0 (Enemy.stats row 0), [15] 0.
        row(0x030C, 0, 0, -10, -32, 10, 0, 0, -1, -1, -1, -1, 0, -1, 3, -1, -1, -1, 100, 0, 0, 0, 0),
        // Hostage: active, relative bounds, grid, counted (0x400). [7] stand-off heading 4,
        // [11] debrief text when it dies, [12] no link.
        row(0x062C, 3, 0, -6, -16, 6, 0, 5, -1, -1, -1, -1, -1, -1, 4, -1, -1, -1, TXT_LOST, -1, -1, -1, -1),
        // Mission actor, inactive (registered records override flags with 8): [3] no completion
        // link, [5] scope stages: hostages (type 47) hit that lose the stage / objective kind,
        // [6] actor index for
        // the timer-end blasts (sprites[0]) / taught key, [7] objective text, [8] text inside
        // the area, [9] time limit in seconds (scope stages: the wave timer), [10] debrief text
        // when won, [11] when lost.
        row(0x0000, 3, 0, -16, -16, 16, 16, 28, -1, -1, -1, -1, 1, 0, TXT_OBJECTIVE, TXT_OBJECTIVE, 60, TXT_WON, TXT_LOST, -1, -1, -1, -1),
        // Grenade pickup: active, grid, counted; [1] no link.
        row(0x060C, 3, 0, -8, -8, 8, 8, 19, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1),
        // Hostile: counted (selectable), registered by its wave. [6] mode 0 (stands),
        // [7] no target, [8] no partner, [9..11] 0 waits, [12] no marker.
        row(0x0404, 0, 0, -10, -32, 10, 0, 46, -1, -1, -1, -1, -1, 0, -1, -1, 0, 0, 0, -1, -1, -1, -1),
        // Wave: active. [1..3] no next wave, [4] 30 s (also the escort countdown), [5] no
        // message, [6] no repeat, [7..12] linked actors (records set 7 and 8), [13] wave id 0,
        // [14] no camera hold, [15] 0.
        row(0x0008, 3, 0, 0, 0, 0, 0, 49, -1, -1, -1, 30, -1, 0, -1, -1, -1, -1, -1, -1, 0, -1, 0),
        // Global helper: type in slot 0 (and the projectile slot in [1] for type 14) per record.
        row(0x0000, 3, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1),
        // Door: drawn, active, walked to on 5/Fire (0x10), grid, selectable (0x400); its bounds
        // (absolute) are snapped to whole tiles, which get flag 16 (blocked) while it is shut
        // (Actor.reset). [1] the entry point it activates when it opens and [2] the room behind
        // it (per record), [7] 4 = the squad stands below it, [13] 128 = snake cam help bar
        // text 126 with every key free (GameCanvas.cooldowns[19]; 64 would hold back 3 until a
        // target is tagged, and 0 throughout), [14] -1 = every entry order allowed, [15] 1 = 8
        // opens the snake cam.
        row(0x061C, 3, 0, -8, -8, 8, 8, 7, -1, -1, -1, -1, -1, -1, 4, -1, -1, -1, -1, -1, 128, -1, 1),
        // Room: active; its bounds (absolute, set per record) are roofed (tile flag 32: drawn
        // black, actors hidden) and, while the snake cam looks in, flagged 64 instead. Opening
        // the door (link [2]) removes it. [2] no second room.
        row(0x0008, 3, 0, -56, -40, 56, 40, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1),
        // Entry point: inactive until its door opens; then 3 in the snake cam (or a menu order
        // while targets are tagged) sends a squad member there (Follower.dispatchFollowers); a
        // menu order with none tagged only opens the door. [1] no next entry point,
        // [3] heading 0 (up, into the room), [4] 1 = on arrival hold and engage the tagged or
        // visible enemies (Follower.recruitNearby), [5] -1 = no camera pan, [6] 0 = the leader
        // stays at the door.
        row(0x0000, 3, 0, 0, 0, 0, 0, 40, -1, -1, 0, 1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1),
        // Exit: active; the leader inside its bounds (absolute) starts screen 9, which loads area
        // [1] and puts the squad at entry tile ([2], [3]) (per record), [4] 1 = restarts stay
        // allowed, [5] heading 0 (up) on arrival.
        row(0x0008, 3, 0, -16, -16, 16, 16, 42, -1, -1, -1, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1),
    };

    /**
     * Values are cast to short, so anything outside -32768..32767 wraps without warning.
     */
    static short[] row(int... v) {
        short[] r = new short[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (short) v[i];
        return r;
    }

    // Colours are ARGB4444 (SpriteSheet.readPalettes).
    static final int WHITE = 0xFFFF, YELLOW = 0xFFF0, RED = 0xFF00, GREY = 0xF888,
            DARK_BLUE = 0xF235, LIGHT_GREY = 0xFCCC, GREEN = 0xF0C0, ENEMY_RED = 0xFC00,
            FLOOR = 0xF444;

    // Map: 15 x 18 tiles of 16 px = 240 x 288 px, at least one screen (GameCanvas.setLevel).
    static final int MAP_W = 15, MAP_H = 18, TILE = 16;

    // Stage 3 has a second area: the same ground grown to 24 x 30 tiles = 384 x 480 px, so the
    // camera follows the squad across it. Its exit (the last actor) is left of the squad's start
    // and leads to entry tile (19, 27) = (304, 432), near the far corner.
    static final int EXIT_STAGE = 3, AREA_W = 24, AREA_H = 30;

    // Scope map (/ms): the scope shows the world at full size in a 96 x 96 inset that sits at a
    // third of the cursor's position (Follower.processInput, GameCanvas.paintWorld), and
    // the cursor keeps within x 144..561, y 144..702 (Follower.processInput), so this map is
    // three screens each way: 45 x 60 tiles = 720 x 960 px. Scope-stage positions below are in
    // these coordinates; a cursor put left of or above that range is set to 36 and stays there.
    static final int SCOPE_MAP_W = 45, SCOPE_MAP_H = 60;

    // Level image slots (/i) and animation sets (/b). Slots 0..3 are dropped in scope stages
    // (GameCanvas.loadImageChunk) and 5 and 16 on an area change (GameCanvas.runLoadStep).
    static final int IMG_SQUAD = 4, IMG_ENEMY = 6, IMG_MISC = 7, LEVEL_IMAGE_COUNT = 8;
    /**
     * 29 is above both the highest set index written (28) and the five set records, as loadStage
     * needs.
     */
    static final int LEVEL_SET_COUNT = 29;
    /**
     * Bits 4, 6 and 7: 16 + 64 + 128 = 208, the slots that levelImages writes.
     */
    static final long LEVEL_IMAGE_MASK = (1L << IMG_SQUAD) | (1L << IMG_ENEMY) | (1L << IMG_MISC);
    /**
     * Sets 0, 2, 3, 27 and 28, the five that levelSets writes.
     */
    static final long LEVEL_SET_MASK = (1L << 0) | (1L << 2) | (1L << 3) | (1L << 27) | (1L << 28);

    public static void main(String[] args) throws IOException {
        // Print the template rows in Java syntax, for the code that must hold them.
        System.out.println("Actor template rows (flags, set, anim, 4 bounds, params[0..15]):");
        for (int i = 0; i < TEMPLATES.length; i++) {
            // Catches a row with a missing or extra value before it is printed for the code.
            if (TEMPLATES[i].length != 23) throw new IllegalStateException("row " + i);
            StringBuilder sb = new StringBuilder("  /* " + i + " */ {");
            for (int j = 0; j < TEMPLATES[i].length; j++) sb.append(j > 0 ? ", " : "").append(TEMPLATES[i][j]);
            System.out.println(sb.append("},"));
        }
        Files.createDirectories(OUT);
        write("g", logo());
        write("f", fonts());
        write("t", texts());
        write("s", sounds());
        write("m", menuPanels());
        write("o", menuPack());
        write("i", levelImages());
        write("b", levelSets());
        write("a.gli", tileSheet());
        write("ms", mapHeader(SCOPE_MAP_W, SCOPE_MAP_H));
        // Stage index 0..10 goes to files l1..l11.
        for (int stage = 0; stage < 11; stage++) {
            write("l" + (stage + 1), level(stage));
        }
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.println(name + ": " + data.length + " bytes");
    }

    // ---------------------------------------------------------------------------------------
    // /g: the logo sheet of the boot screen. Read in updateFrame, screen 8, with
    // SpriteSheet.readFrom; frame 0 is drawn at (15,133) (paint, screen 8).
    // One grey block 210 x 54, centred on the 240 x 320 screen.
    // ---------------------------------------------------------------------------------------
    static byte[] logo() throws IOException {
        // 210 x 54 = 11340 pixels: 44 runs of 256 and one of 76, so 45 data bytes for the frame.
        return blockSheet(GREY, new int[][] {{210, 54}});
    }

    // ---------------------------------------------------------------------------------------
    // /f: two fonts back to back (loadFontData). charIndex answers frames 0..163 and charWidth
    // reads the frame size table (SpriteSheet.getFrameSize), so each font has 164 frames, all the
    // same block. Palettes: 0 white, 1 yellow (selected rows), 2 red (warnings); drawText passes
    // 0..2.
    // Font 0 (HUD, in-game text) 5 x 8; font 1 (menus, flag 0x10) 6 x 10.
    // ---------------------------------------------------------------------------------------
    static byte[] fonts() throws IOException {
        Buf b = new Buf();
        b.bytes(font(5, 8));
        b.bytes(font(6, 10));
        return b.toBytes();
    }

    static byte[] font(int w, int h) throws IOException {
        // 164 frames, so every index in charIndex's range 0..163 finds a frame.
        int[][] frames = new int[164][];
        // 5 x 8 = 40 pixels and 6 x 10 = 60, each a single run byte per frame.
        for (int i = 0; i < frames.length; i++) frames[i] = new int[] {w, h};
        return sheet(new int[] {WHITE, YELLOW, RED}, frames);
    }

    // ---------------------------------------------------------------------------------------
    // /t: two '~'-separated tables (readStrings). Ids with bit 0x8400 take the second table
    // (getString). Extra entry 23 holds "X.X.X", which loadGameData replaces by MIDlet-Version.
    // Text may use only space and ASCII 33..125: other characters have no glyph and break the
    // width measure (charIndex -1). '~' separates entries and '#' breaks lines.
    // ---------------------------------------------------------------------------------------
    static byte[] texts() throws IOException {
        String[] main = new String[128];
        // Every entry gets a placeholder, since String.join would write a null as the text "null".
        for (int i = 0; i < main.length; i++) main[i] = "Text " + i;
        // Pause menu rows (drawPauseMenu; actions in updateFrame, screen 30).
        main[8] = "Resume";
        main[9] = "Restart stage";
        main[10] = "Quit to menu";
        main[11] = "Help";                  // also the Help screen title (paint, screen 20)
        main[12] = "Sound: on";             // row 4 while sound is on
        main[13] = "Exit game";
        main[14] = "Sound: off";            // row 4 while sound is off
        main[15] = "Select";                // left soft key label
        main[16] = "Back";                  // right soft key label
        main[17] = "Loading";               // loading screen (paint, screen 24)
        main[19] = "Erase all progress?";   // state 22
        main[20] = "Exit the game?";        // state 23
        main[21] = "Quit to the menu?";     // state 31
        main[22] = "Restart this stage?";   // state 32
        main[24] = "Yes";
        main[25] = "No";
        main[26] = "Stage failed";          // retry screen title, debrief title after a loss
        main[27] = "Stage complete";        // result card, debrief title after a win
        for (int s = 0; s < 10; s++) main[28 + s] = "Stage " + (s + 1); // result card label 28+stage
        main[38] = "Objective";             // objective panel header (paintFrame)
        main[40] = "Retry this stage?";     // state 33
        main[46] = "A squad member is down";          // Follower.onHit
        main[48] = "Hostage rescued";                 // Actor.onFinished
        main[49] = "Frag grenades picked up";         // type 19 pickup, Actor.onFinished
        main[50] = "Flash grenades picked up";        // type 20 pickup
        main[52] = "hostages left";                   // after the count, paintFrame
        main[57] = "hostage left";                    // after the count of 1, paintFrame
        main[58] = "Kills";                           // before the kill count, paintFrame
        main[61] = "All hostages rescued";            // Actor.onFinished
        main[62] = "Score";                           // score tally title (state 26)
        for (int r = 0; r < 5; r++) main[63 + r] = "Score row " + (r + 1);
        main[68] = "Total";                           // last tally row
        for (int r = 0; r < 5; r++) main[69 + r] = "Scope score row " + (r + 1);
        main[76] = "Continue";                        // soft key label
        main[77] = "Finish";                          // soft key label after the last stage
        main[85] = "All squad members are down";      // debrief text (updateGame, gameState 5)
        main[93] = ":";                               // clock separator (drawHud(Graphics))
        main[98] = "Help page 1";
        main[99] = "Help page 2";
        for (int s = 0; s < 11; s++) main[101 + s] = "Stage " + (s + 1);          // stage names
        for (int s = 0; s < 11; s++) main[112 + s] = "Loading screen text for stage " + (s + 1);
        for (int r = 0; r < 5; r++) main[123 + r] = "Snake cam help " + (r + 1); // drawHelpBar

        // 43 entries cover ids 1024..1066; 1065 is the last one named below.
        String[] extra = new String[43];
        for (int i = 0; i < extra.length; i++) extra[i] = "Text " + (1024 + i);
        extra[0] = "Press any key";         // 1024 title screen
        extra[1] = "New game";              // 1025..1034: main menu rows, action = id - 1025
        extra[2] = "Continue";
        extra[3] = "Select stage";
        extra[4] = "Stage 11";              // 1028 loads stage index 10
        extra[5] = "Options";
        extra[6] = "More games";
        extra[7] = "Records";               // also the Records title
        extra[8] = "Help";
        extra[9] = "About";                 // also the About title
        extra[10] = "Exit";
        extra[11] = "Sound: on";            // 1035 options row 0
        extra[12] = "Reset data";           // 1036 options row 2
        extra[13] = "Sound: off";           // 1037 options row 0
        extra[16] = "Difficulty: easy";     // 1040 difficultyLevel 8
        extra[17] = "Difficulty: normal";   // 1041 difficultyLevel 4
        extra[18] = "Difficulty: hard";     // 1042 difficultyLevel 2
        extra[19] = "Enable sound?";        // 1043 state 16
        extra[22] = "Game complete";        // 1046 state 27 title
        extra[23] = "Version X.X.X";        // 1047 About text
        extra[24] = "Splash page 2";        // 1048..1050 state 15 pages 2..4
        extra[25] = "Splash page 3";
        extra[26] = "Splash page 4";
        extra[27] = "Splash page 1";        // 1051 state 15 page 1
        extra[41] = "Game complete text";   // 1065 state 27 text block

        Buf b = new Buf();
        // writeUTF takes at most 65535 encoded bytes and throws UTFDataFormatException beyond
        // that.
        b.out.writeUTF(String.join("~", main));
        b.out.writeUTF(String.join("~", extra));
        return b.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // /s: u8 count, then count x {u16 length, bytes} (loadSounds).
    // Ids 0..9 become WAV players, ids 10..20 MIDI (15 menu, 16 briefing, 17..20 stage music).
    // All are silence.
    // ---------------------------------------------------------------------------------------
    static byte[] sounds() throws IOException {
        Buf b = new Buf();
        // The count is one byte, so at most 255 sounds. Ids 0..9 get the WAV clip, 10..20 the MIDI
        // one.
        b.u8(21);
        for (int id = 0; id < 21; id++) {
            byte[] clip = id < 10 ? silentWav() : silentMidi();
            // Each clip length is a u16. The WAV is 244 bytes and the MIDI 33.
            b.u16(clip.length);
            b.bytes(clip);
        }
        return b.toBytes();
    }

    /** PCM, mono, 8 bit, 8000 Hz, 200 samples (25 ms) of silence (0x80). */
    static byte[] silentWav() throws IOException {
        int samples = 200;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write("RIFF".getBytes("US-ASCII"));
        // RIFF size counts everything after this field: 4 ("WAVE") + 24 (fmt chunk) + 8 (data
        // header) + 200 samples = 236.
        le32(bo, 36 + samples);
        bo.write("WAVEfmt ".getBytes("US-ASCII"));
        le32(bo, 16);
        le16(bo, 1);        // PCM
        le16(bo, 1);        // mono
        le32(bo, 8000);     // sample rate
        // Bytes per second = 8000 samples x 1 byte per block.
        le32(bo, 8000);     // bytes per second
        le16(bo, 1);        // block align
        le16(bo, 8);        // bits per sample
        bo.write("data".getBytes("US-ASCII"));
        le32(bo, samples);
        // 0x80 is the zero level of unsigned 8-bit PCM, so every sample is silent.
        for (int i = 0; i < samples; i++) bo.write(0x80);
        return bo.toByteArray();
    }

    /** Standard MIDI file, format 0, one track: a tempo and one silent beat, no notes. */
    static byte[] silentMidi() throws IOException {
        Buf b = new Buf();
        b.bytes("MThd".getBytes("US-ASCII"));
        b.s32(6);
        b.u16(0);           // format 0
        b.u16(1);           // one track
        // 96 ticks per beat, so the 0x60 delta before the end-of-track event is exactly one beat.
        b.u16(96);          // ticks per beat
        byte[] track = {
            0x00, (byte) 0xFF, 0x51, 0x03, 0x07, (byte) 0xA1, 0x20,   // tempo 500000 us per beat
            0x60, (byte) 0xFF, 0x2F, 0x00,                            // one beat later: end of track
        };
        b.bytes("MTrk".getBytes("US-ASCII"));
        // Track length 11: the 7-byte tempo event and the 4-byte end event with its delta.
        b.s32(track.length);
        b.bytes(track);
        return b.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // /m: s64 image mask, s64 set mask, s16 panel count, panels as actor records
    // (loadGameData). Panels used: 0 splash, 1 title halves,
    // 2 blinking badge, 3 menu row marker (animations 0 and 1), 4 footer.
    // ---------------------------------------------------------------------------------------
    static byte[] menuPanels() throws IOException {
        Buf b = new Buf();
        // The masks must name the /o images (0, 1) and sets (0, 3) that menuPack writes.
        b.s64((1L << 0) | (1L << 1));   // /o images 0 and 1
        b.s64((1L << 0) | (1L << 3));   // /o animation sets 0 and 3
        b.s16(5);
        // Only panel 1 uses T_TITLE_PANEL (set 0, the title art); the others use the small block
        // of set 3.
        b.bytes(actor(T_PANEL, 0, 0));
        b.bytes(actor(T_TITLE_PANEL, 0, 0));
        b.bytes(actor(T_PANEL, 0, 0));
        b.bytes(actor(T_PANEL, 0, 0));
        b.bytes(actor(T_PANEL, 0, 0));
        return b.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // /o: s16 image count, image entries (loadImageChunk), u8 255, s16 set count, animation sets
    // in ascending order (readAnimationSet), u8 255 (loadGameData).
    // Image 0: the title art, one dark 240 x 160 block; panel 1 draws it at (120,80) and
    //          (120,240), so the two halves fill the screen (paint, screen 17).
    // Image 1: a light 8 x 8 block for the small panels.
    // ---------------------------------------------------------------------------------------
    static byte[] menuPack() throws IOException {
        Buf b = new Buf();
        b.s16(2);
        b.bytes(imageEntry(0, blockSheet(DARK_BLUE, new int[][] {{240, 160}})));
        b.bytes(imageEntry(1, blockSheet(LIGHT_GREY, new int[][] {{8, 8}})));
        // 255 ends the image list before the set count.
        b.u8(255);
        // The set count 4 is above the highest set index written, 3.
        b.s16(4);
        // Set 0: title art, block centred on the anchor; animation 0 has 2 frames, since panel 1
        // is placed with seeds 0 and 1.
        b.bytes(animSet(0, 0, -120, -80, 1, 2));
        // Set 3: small block standing on its anchor; animations 0 and 1 (row marker).
        b.bytes(animSet(3, 1, -4, -8, 2, 1));
        b.u8(255);
        return b.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // /i: s16 image count, image entries in ascending order, u8 255 (loadStage steps 36-70).
    // The count must exceed the number of entries, or the load bar leaves the image phase early
    // (loadStage steps 46-70): 8 slots, 3 entries. Each is one block standing on its anchor.
    // ---------------------------------------------------------------------------------------
    static byte[] levelImages() throws IOException {
        Buf b = new Buf();
        // Eight slots against three entries, highest slot 7; the count must stay above the entry
        // count.
        b.s16(LEVEL_IMAGE_COUNT);
        b.bytes(imageEntry(IMG_SQUAD, blockSheet(GREEN, new int[][] {{12, 20}})));
        b.bytes(imageEntry(IMG_ENEMY, blockSheet(ENEMY_RED, new int[][] {{20, 32}})));
        b.bytes(imageEntry(IMG_MISC, blockSheet(WHITE, new int[][] {{8, 8}})));
        b.u8(255);
        return b.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // /b: s16 set count, animation sets, u8 255, then s16 global count and the global actors
    // (loadStage steps 70-96). The set count must exceed the number of set records
    // (loadStage steps 71-95): 29 sets, 5 records.
    // Sets: 0 enemies and hostiles, 2 squad, 3 everything else, 27 the hover copy of a hostile
    // (Follower.handleTargets), 28 squad in scope stages (runLoadStep, loadStage).
    // Every set has 256 animations (indices up to 255 via setAnimationFacing) of 4 frames: a
    // grenade blasts on its 2nd frame (Actor.update, type 14) and a hostile scores on its 4th
    // (Actor.update, type 46).
    // Globals, sorted by type (loadStage step 95): 31 overlay panel, 13 effect,
    // 15 cursor, 8, 23, 18, 14 x3 (projectile templates 0 frag, 1 flash, 2), 24 HUD icons,
    // 4 icon actor.
    // ---------------------------------------------------------------------------------------
    static byte[] levelSets() throws IOException {
        Buf b = new Buf();
        b.s16(LEVEL_SET_COUNT);
        // Each of these sets is 13 header bytes + 256 frame counts + 1024 frame numbers = 1293
        // bytes, inside the u16 size.
        b.bytes(animSet(0, IMG_ENEMY, -10, -32, 256, 4));
        b.bytes(animSet(2, IMG_SQUAD, -6, -20, 256, 4));
        b.bytes(animSet(3, IMG_MISC, -4, -8, 256, 4));
        // 27 and 28 reuse the enemy and squad images with the same offsets as sets 0 and 2.
        b.bytes(animSet(27, IMG_ENEMY, -10, -32, 256, 4));
        b.bytes(animSet(28, IMG_SQUAD, -6, -20, 256, 4));
        b.u8(255);
        int[][] globals = {
            {13}, {15}, {8}, {23}, {18}, {14, 0}, {14, 1}, {14, 2}, {24}, {4},
        };
        // The count includes the type 31 panel written first: 1 + 10 = 11 records.
        b.s16(1 + globals.length);
        b.bytes(actor(T_PANEL, 0, 0));                  // type 31: briefing/debrief panel
        for (int[] g : globals) {
            if (g.length == 1) {
                b.bytes(actor(T_GLOBAL, null, 0, 0, new int[][] {{0, g[0]}}));
            } else {
                b.bytes(actor(T_GLOBAL, null, 0, 0, new int[][] {{0, g[0]}, {1, g[1]}}));
            }
        }
        return b.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // a.gli: the tile sheet both map layers name (initLayer -> SpriteSheet.loadFromResource).
    // Tiled sheet (flag 0x400), 16 x 16, one floor tile, one byte per pixel; tile offsets use
    // the map's tileSize (SpriteSheet.readFrom).
    // ---------------------------------------------------------------------------------------
    static byte[] tileSheet() throws IOException {
        Buf b = new Buf();
        // 0x400 marks a tiled sheet, read with the map's tileSize.
        b.s32(0x400);
        b.u8(TILE);
        b.u8(TILE);
        b.u16(1);
        // 16 x 16 = 256 data bytes, one palette index per pixel, all 0: the single colour FLOOR.
        b.s32(TILE * TILE);
        b.u8(1);
        b.u8(1);
        b.u16(FLOOR);
        b.bytes(new byte[TILE * TILE]);
        return b.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // Map header (loadStage steps 10-12): s64 image mask (/i),
    // s64 set mask (/b), s32 area count, then per area (width, height pairs given; origin 0, 0,
    // so each area holds the ones before it): s16 originX, originY, width, height,
    // tileSize, (ignored); layer 1 tiles (all tile 0, floor), layer 0 tiles (all 0xFF, empty),
    // flip bits (none), s8, cell flags (all 0 = open ground), s8, s8 0 = one sheet name per
    // side: UTF name for side 1, then side 0 ("/a.gli").
    // Normal stages start their /l file with it; scope stages 1, 4, 6, 10 read it from /ms.
    // ---------------------------------------------------------------------------------------
    static byte[] mapHeader(int... sizes) throws IOException {
        Buf b = new Buf();
        b.s64(LEVEL_IMAGE_MASK);
        b.s64(LEVEL_SET_MASK);
        // One area per width-height pair; an odd number of sizes drops the last one.
        b.s32(sizes.length / 2);
        for (int a = 0; a < sizes.length; a += 2) {
            int width = sizes[a], height = sizes[a + 1], cells = width * height;
            // Every area starts at origin 0, 0, so a larger later area covers the earlier ones.
            b.s16(0);
            b.s16(0);
            b.s16(width);
            b.s16(height);
            b.s16(TILE);
            b.s16(0);
            b.bytes(new byte[cells]);                       // layer 1: tile 0 everywhere
            byte[] empty = new byte[cells];
            Arrays.fill(empty, (byte) 0xFF);
            b.bytes(empty);                                 // layer 0: empty
            // Half a byte per cell, rounded up: 15 x 18 = 270 cells give 135 bytes, 45 x 60 = 2700
            // give 1350.
            b.bytes(new byte[(cells >> 1) + cells % 2]);    // flip bits
            b.s8(0);
            b.bytes(new byte[cells]);                       // cell flags
            b.s8(0);
            b.s8(0);                                        // no palette lists
            b.out.writeUTF("a");                            // side 1
            b.out.writeUTF("a");                            // side 0
        }
        return b.toBytes();
    }

    static boolean isScopeStage(int stage) {
        // Must match the game's list: these four stages get no map header in /l and read theirs
        // from /ms.
        return stage == 1 || stage == 4 || stage == 6 || stage == 10;   // loadStage
    }

    // ---------------------------------------------------------------------------------------
    // /l<stage+1>: [map header, normal stages only], s16 actor count and actor records
    // and navigation regions and edges (loadStage steps 12-14), s16 (ignored), paths, posts,
    // cutscene tracks, level text table (steps 15-19).
    //
    // Normal stages (0, 2, 3, 5, 7, 8, 9):
    //   0 mission actor (type 28, inactive) - objective and debrief texts
    //   1..4 squad, four Followers (type 2) at the bottom, facing up
    //   5 target enemy (type 0, params[7]=3) at the top, facing away: killing it wins
    //   6 hostage (type 5): 5/Fire on it rescues it, its death (a frag grenade) loses
    //   7 frag grenade pickup (type 19) near the squad
    //   8 stage 0: tutorial objective (type 28, active) waiting for 5/Fire; other stages: an
    //     inactive objective (type 28), the one a restart returns to (initLevel, restartLevel)
    //   stage 5 only: 9 flash grenade pickup (type 20) near the squad; 7 throws them, and the
    //     flash stuns the enemies it reaches (Enemy.stunTimer)
    //   stage 2 only: 9 room (type 6) around the target, 10 its door (type 7) below it, 11 the
    //     entry point (type 40) inside: 5/Fire on the door walks the squad there and opens the
    //     door menu (sub-state 1)
    //   stage 3 only: 9 exit (type 42) into area 1, see EXIT_STAGE
    // Scope stages 1, 4, 6 (an escort; the end of its wave wins, Actor.update, type 49):
    //   0 mission actor (type 28, inactive) - texts
    //   1 leader (type 2, the shooter: glued to the scope), 2 covered member (type 2, joins
    //     with the wave and steps 36 px down every 30 ticks while the escort runs)
    //   3 hostile (type 46): when the member comes within 76 px above to 20 px below it, it
    //     aims, and 60 ticks later the member is down and the stage lost (Actor.update, type 46);
    //     one shot (5) kills it
    //   4 wave (type 49, active) at the scope's start: brings in 3 and 2, starts the escort
    //     countdown (30 beats of 15 ticks); [14] 1 holds the camera on it until 5 is pressed
    //     or 4 beats pass, then the scope takes over (Actor.update, type 49)
    //   5 inactive objective (type 28), the one a restart returns to
    // Scope stage 10 (altMode: the end of the timer wins, drawHud(Graphics)):
    //   0 mission actor: [9] 30 s on the timer
    //   1 leader; 2 hostage (type 47) that stays put ([7] 1, [5] -1), its death loses ([8] 1);
    //   3 hostile (type 46) holding it: waits [11] 8 s, aims [10] 3 s, then shoots it (mode 6)
    //   4 wave (type 49): brings in 2 and 3 and, with [15] 1 and a type 47, shows the timer;
    //     [4] 60 beats outlasts the timer
    //   5 inactive objective (type 28)
    // ---------------------------------------------------------------------------------------
    static byte[] level(int stage) throws IOException {
        Buf b = new Buf();
        boolean scope = isScopeStage(stage);
        // Stage 3 carries two areas, 15 x 18 and 24 x 30 tiles.
        if (stage == EXIT_STAGE) b.bytes(mapHeader(MAP_W, MAP_H, AREA_W, AREA_H));
        else if (!scope) b.bytes(mapHeader(MAP_W, MAP_H));

        byte[][] actors;
        if (!scope) {
            List<byte[]> list = new ArrayList<>();
            // List order is the sprite index the game and the tests use. A record added in the
            // middle shifts every later index and the params that name them.
            list.add(actor(T_MISSION, 8, 8));
            // The squad stands at y 256, near the bottom of the 288 px map.
            list.add(actor(T_FOLLOWER, 60, 256));
            list.add(actor(T_FOLLOWER, 90, 256));
            list.add(actor(T_FOLLOWER, 120, 256));
            list.add(actor(T_FOLLOWER, 150, 256));
            // With bounds reaching 32 px up, the target covers y 16..48 at the top.
            list.add(actor(T_TARGET, 120, 48));
            list.add(actor(T_HOSTAGE, 40, 150));
            list.add(actor(T_PICKUP, 200, 232));
            if (stage == 0) {
                // Active objective, kind 7 (wait for a key, Actor.update, type 28), key 3 = 5/Fire
                // (Actor.flagMasks), hint text in [7] and [8].
                list.add(actor(T_MISSION, 0x0008, 120, 200, new int[][] {
                    {5, 7}, {6, 3}, {7, TXT_KEY_HINT}, {8, TXT_KEY_HINT}}));
            } else {
                list.add(actor(T_MISSION, 120, 200));    // the objective restarts go back to
            }
            if (stage == 5) {
                // Same pickup template, with type 20 in slot 0 instead of 19.
                list.add(actor(T_PICKUP, null, 40, 232, new int[][] {{0, 20}}));  // flash grenades
            }
            if (stage == 2) {
                list.add(actor(T_ROOM, 120, 56));                                 // x 64..176, y 16..96
                // [1] 11 and [2] 9 name this list's records, the entry point and the room. They
                // stay right only while these three follow the eight common records in this order.
                list.add(actor(T_DOOR, null, 120, 104, new int[][] {{1, 11}, {2, 9}})); // tile x 112..127, y 96..111
                list.add(actor(T_ENTRY, 120, 80));
            }
            if (stage == EXIT_STAGE) {
                list.add(actor(T_EXIT, null, 24, 216, new int[][] {{1, 1}, {2, 19}, {3, 27}})); // x 8..40, y 200..232
            }
            actors = list.toArray(new byte[0][]);
        } else if (stage == 10) {
            // Record 2 is a T_HOSTILE made the hostage by type 47 in slot 0. Record 3's [7] 2
            // points at it, and the wave's [7] 2 and [8] 3 bring both in. All positions lie inside
            // the cursor range 144..561 x 144..702.
            actors = new byte[][] {
                actor(T_MISSION, null, 8, 8, new int[][] {{9, 30}}),
                actor(T_FOLLOWER, 360, 300),
                actor(T_HOSTILE, null, 440, 560, new int[][] {{0, 47}, {7, 1}, {8, 1}}),
                actor(T_HOSTILE, null, 400, 560, new int[][] {{6, 1}, {7, 2}, {10, 3}, {11, 8}}),
                actor(T_WAVE, null, 360, 300, new int[][] {{4, 60}, {7, 2}, {8, 3}, {15, 1}}),
                actor(T_MISSION, 120, 200),                    // the objective restarts go back to
            };
        } else {
            // 0x1224 is the Follower flags 0x122C without 8 (active), so the member waits for its
            // wave. At 36 px a step from y 200, it reaches y 416 on the sixth step (180 ticks).
            // That is inside the hostile's window, y 404..500 around 480.
            actors = new byte[][] {
                actor(T_MISSION, 8, 8),
                actor(T_FOLLOWER, 360, 300),
                actor(T_FOLLOWER, 0x1224, 360, 200, null),   // inactive until its wave
                actor(T_HOSTILE, 420, 480),
                actor(T_WAVE, null, 360, 300, new int[][] {{7, 3}, {8, 2}, {14, 1}}),
                actor(T_MISSION, 120, 200),                    // the objective restarts go back to
            };
        }
        b.s16(actors.length);
        for (byte[] a : actors) b.bytes(a);

        // Navigation (loadStage steps 12-14): regions (u8 max links, s16 x1 y1 x2 y2), then edges
        // (u8 ignored, s16 crossing x y, u8 from, u8 to). Normal stages: the top (region 0) and
        // the bottom (1) of the map, overlapping in rows 128..159 and joined by one edge crossing
        // at (200, 144); in stage 3 they reach across its second area. Scope stages: one region
        // over the whole map, no edges.
        if (!scope) {
            // Stage 3's regions span area 1: x up to 24 x 16 - 1 = 383, y up to 479.
            int w = stage == EXIT_STAGE ? AREA_W : MAP_W, h = stage == EXIT_STAGE ? AREA_H : MAP_H;
            b.s16(2);
            // Region 0 covers y 0..159 and region 1 starts at y 128. They overlap in 128..159,
            // where the edge at (200, 144) sits.
            b.u8(1); b.s16(0); b.s16(0); b.s16(w * TILE - 1); b.s16(159);
            b.u8(1); b.s16(0); b.s16(128); b.s16(w * TILE - 1); b.s16(h * TILE - 1);
            b.s16(1);
            b.u8(0); b.s16(200); b.s16(144); b.u8(0); b.u8(1);
        } else {
            b.s16(1);
            b.u8(0);
            b.s16(0);
            b.s16(0);
            b.s16(SCOPE_MAP_W * TILE - 1);
            b.s16(SCOPE_MAP_H * TILE - 1);
            b.s16(0);
        }

        b.s16(0);                        // ignored
        b.s16(0);                        // paths
        b.s16(0);                        // posts: byte length 0
        b.u8(0);                         // cutscenes

        // Same 65535-byte writeUTF limit as the /t tables.
        b.out.writeUTF(String.join("~", levelTexts(stage)));
        return b.toBytes();
    }

    /**
     * Level text table: ids 1024.. during the stage (loadStage, through readStrings). Entries 3..13
     * (1027..1037) are shown by the code itself (result card, banners); 14..17 are the texts the
     * actor params above name.
     */
    static String[] levelTexts(int stage) {
        // 18 entries: ids 1024..1041, so TXT_OBJECTIVE..TXT_LOST (1038..1041) are entries 14..17.
        String[] t = new String[18];
        for (int i = 0; i < t.length; i++) t[i] = "Text " + (1024 + i);
        int n = stage + 1;
        String objective;
        if (stage == 10) {
            objective = "shoot the hostile before it shoots the hostage, then hold out until the timer ends";
        } else if (isScopeStage(stage)) {
            objective = "shoot the hostile before the covered squad member passes it";
        } else {
            objective = "kill the target enemy at the top, keep the hostage alive";
        }
        t[14] = "Stage " + n + " objective: " + objective;
        // Only stage 0's tutorial objective names the key hint; other stages keep the placeholder.
        if (stage == 0) t[15] = "Press 5 or Fire";
        t[16] = "Stage " + n + " won";
        t[17] = "Stage " + n + " lost";
        return t;
    }

    // ---------------------------------------------------------------------------------------
    // Record builders
    // ---------------------------------------------------------------------------------------

    static byte[] actor(int template, int x, int y) throws IOException {
        return actor(template, null, x, y, null);
    }

    static byte[] actor(int template, int flags, int x, int y, int[][] params) throws IOException {
        return actor(template, Integer.valueOf(flags), x, y, params);
    }

    /**
     * One actor record with its leading u8 size (readSprite):
     * u8 template, u8 overrides (0x80 = flags follow), [s16 flags], s16 x, s16 y, then packed
     * parameter overrides: bits 11-14 slot, bits 0-10 value, bit 15 negative.
     */
    static byte[] actor(int template, Integer flags, int x, int y, int[][] params) throws IOException {
        Buf r = new Buf();
        r.u8(template);
        // 0x80 says the s16 flags follow.
        r.u8(flags != null ? 0x80 : 0);
        if (flags != null) r.s16(flags);
        r.s16(x);
        r.s16(y);
        if (params != null) {
            for (int[] p : params) {
                int v = Math.abs(p[1]);
                // 11 bits of magnitude, so values run -2047..2047, in sign and magnitude, not
                // two's complement. {7, 1038} packs to (7 << 11) | 1038 = 0x3C0E, and -1 in slot 0
                // to 0x8001. The slot must be 0..15 or it reaches bit 15.
                if (v > 2047) throw new IllegalArgumentException("param value too large: " + p[1]);
                r.s16((p[0] << 11) | v | (p[1] < 0 ? 0x8000 : 0));
            }
        }
        byte[] body = r.toBytes();
        Buf b = new Buf();
        // The size is one byte, so a record body may be at most 255 bytes; u8 throws beyond that.
        b.u8(body.length);
        b.bytes(body);
        return b.toBytes();
    }

    /** Image entry: u8 index, u8 kind 1 (SpriteSheet), u16 size, sheet bytes. */
    static byte[] imageEntry(int index, byte[] sheet) throws IOException {
        Buf b = new Buf();
        b.u8(index);
        b.u8(1);
        // The sheet size is a u16. The 240 x 160 title block needs only 150 run bytes.
        b.u16(sheet.length);
        b.bytes(sheet);
        return b.toBytes();
    }

    /**
     * Animation set (readAnimationSet): u8 index, u16 size, s16 image slot,
     * u16 module count (0: the slot holds a SpriteSheet, whose frames are the modules), u16 frame
     * count 1, u8 placements 1, placement (module 0, transform 0, s8 dx, s8 dy), u16 animation
     * count, one u8 frame count per animation, then the frame numbers (all frame 0).
     */
    static byte[] animSet(int index, int imageSlot, int dx, int dy, int anims, int framesPerAnim)
            throws IOException {
        Buf body = new Buf();
        body.s16(imageSlot);
        // 0 modules: the frames of the slot's SpriteSheet serve as the modules.
        body.u16(0);
        body.u16(1);
        body.u8(1);
        // The one placement uses module 0 with no transform, shifted by (dx, dy) from the anchor.
        body.u8(0);
        body.u8(0);
        body.s8(dx);
        body.s8(dy);
        body.u16(anims);
        for (int a = 0; a < anims; a++) body.u8(framesPerAnim);
        // Every frame number is 0, the only frame, so each animation repeats the same block
        // framesPerAnim times.
        body.bytes(new byte[anims * framesPerAnim]);
        byte[] bytes = body.toBytes();
        Buf b = new Buf();
        b.u8(index);
        b.u16(bytes.length);
        b.bytes(bytes);
        return b.toBytes();
    }

    /** Sheet of single-colour blocks, one palette. */
    static byte[] blockSheet(int colour, int[][] frames) throws IOException {
        return sheet(new int[] {colour}, frames);
    }

    /**
     * SpriteSheet (readFrom, readPalettes) with the frame size table (flag 0x80000): s32 flags,
     * u8 bitShift 0 (every byte is a run of colour 0 of value+1 pixels), s32 data length,
     * u8 palette count, u8 palette size 1, colours, run bytes, u16 frame count, (u8 w, u8 h) per
     * frame, u8 data length per frame. Each palette is one colour, so each frame is a plain block.
     */
    static byte[] sheet(int[] palettes, int[][] frames) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] lengths = new int[frames.length];
        for (int f = 0; f < frames.length; f++) {
            int pixels = frames[f][0] * frames[f][1];
            int start = data.size();
            while (pixels > 0) {
                // A run covers 1..256 pixels and is written as its length minus 1 (0..255).
                int run = Math.min(pixels, 256);
                data.write(run - 1);
                pixels -= run;
            }
            lengths[f] = data.size() - start;
            // Per-frame lengths are bytes, so a frame may need at most 255 runs, 65280 pixels.
            if (lengths[f] > 255) throw new IllegalArgumentException("frame too large");
        }
        Buf b = new Buf();
        // 0x80000 says the frame size table follows the data.
        b.s32(0x80000);
        b.u8(0);
        b.s32(data.size());
        b.u8(palettes.length);
        b.u8(1);
        // One ARGB4444 colour per palette, in palette order.
        for (int c : palettes) b.u16(c);
        b.bytes(data.toByteArray());
        b.u16(frames.length);
        for (int[] f : frames) {
            b.u8(f[0]);
            b.u8(f[1]);
        }
        for (int len : lengths) b.u8(len);
        return b.toBytes();
    }

    static void le16(ByteArrayOutputStream o, int v) {
        o.write(v & 0xFF);
        o.write((v >> 8) & 0xFF);
    }

    static void le32(ByteArrayOutputStream o, int v) {
        // Little-endian, low 16 bits first, as WAV needs.
        le16(o, v & 0xFFFF);
        le16(o, (v >>> 16) & 0xFFFF);
    }

    /** Big-endian writer. */
    static final class Buf {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        /**
         * s8 and s16 take any int and keep its low bits; only u8 and u16 check their range.
         */
        void s8(int v) throws IOException { out.writeByte(v); }
        void u8(int v) throws IOException {
            if (v < 0 || v > 255) throw new IllegalArgumentException("u8 " + v);
            out.writeByte(v);
        }
        void s16(int v) throws IOException { out.writeShort(v); }
        void u16(int v) throws IOException {
            if (v < 0 || v > 65535) throw new IllegalArgumentException("u16 " + v);
            out.writeShort(v);
        }
        void s32(int v) throws IOException { out.writeInt(v); }
        void s64(long v) throws IOException { out.writeLong(v); }
        void bytes(byte[] b) throws IOException { out.write(b); }
        byte[] toBytes() throws IOException {
            out.flush();
            return bytes.toByteArray();
        }
    }
}
