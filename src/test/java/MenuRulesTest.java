import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the menus rest on: key codes to input bits, the text tables' split, the wrapping of their
 * lines, and the loaders of their data.
 */
public class MenuRulesTest {

    @BeforeClass
    public static void host() throws Exception {
        // Only started: these tests call the game's statics without going through the menus.
        MidletHost.start();
        // Past the start's loading: the menus' images are read.
        MidletHost.waitForScreen(16, 20000);
    }

    @Test
    public void bothCodesOfAKeyGiveOneBitAndUnknownCodesNone() {
        // -7 and -2200 are two codes for one key and give the same bit.
        assertEquals(65536, GameCanvas.keyToFlag(-7));
        assertEquals(65536, GameCanvas.keyToFlag(-2200));
        assertEquals(131072, GameCanvas.keyToFlag(-6));
        assertEquals(262144, GameCanvas.keyToFlag(-5));
        assertEquals(GameCanvas.keyToFlag(-1), GameCanvas.keyToFlag(-100));
        // Digits take consecutive bits from 16: '9' gives 16 << 9 = 8192, and '*' the next bit,
        // 16384.
        assertEquals(16, GameCanvas.keyToFlag('0'));
        assertEquals(8192, GameCanvas.keyToFlag('9'));
        assertEquals(16384, GameCanvas.keyToFlag('*'));
        // 120 is 'x', which is no key.
        assertEquals(0, GameCanvas.keyToFlag(120));
    }

    @Test
    public void textTablesSplitOnTheSeparatorKeepingEmptyEntries() {
        // An empty string between two separators is kept.
        assertArrayEquals(new String[] {"New game", "", "Exit"}, GameCanvas.splitString("New game~~Exit", '~'));
        assertArrayEquals(new String[] {"Only"}, GameCanvas.splitString("Only", '~'));
    }

    /**
     * The timeout turns a line loop that makes no progress into a failure rather than a hang.
     */
    @Test(timeout = 10000)
    public void aWordWiderThanTheLineGoesOnOnTheNextLine() {
        String text = GameCanvas.messages[0];
        try {
            // Font 0's letters are 5 px and a pixel apart: nine of them fit in 60 px, and the
            // tenth, which does not, starts the next line.
            GameCanvas.messages[0] = "aaaaaaaaaaaaaaaaaaaa";
            // Twenty letters at nine a line: 9 + 9 + 2, three lines.
            assertEquals(3, GameCanvas.countLines(0, 0, 60, 4));
            GameCanvas.messages[0] = "aa aaaaaaaaaaaaaaaaaa";
            // "aa" takes the first line and the 18 letters split 9 and 9: three lines again.
            assertEquals(3, GameCanvas.countLines(0, 0, 60, 4));
        } finally {
            GameCanvas.messages[0] = text;
        }
    }

    /** A resource stream may hand out fewer bytes than asked for, as a compressed jar entry does. */
    private static DataInputStream inPieces(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // At most 3 bytes a read, so a loader that reads only once ends up with part of
                // its data.
                return super.read(b, off, Math.min(len, 3));
            }
        });
    }

    @Test
    public void dataHandedOutInPiecesIsReadWhole() throws Exception {
        // The font data is read both as raw bytes and as a sprite sheet.
        byte[] fonts = Files.readAllBytes(Paths.get("src/main/resources/f"));
        assertArrayEquals(fonts, GameCanvas.readByteArray(inPieces(fonts), fonts.length));

        SpriteSheet whole = new SpriteSheet();
        whole.readFrom(new DataInputStream(new ByteArrayInputStream(fonts)));
        SpriteSheet pieces = new SpriteSheet();
        pieces.readFrom(inPieces(fonts));
        assertArrayEquals(whole.pixelIndices, pieces.pixelIndices);
        assertArrayEquals(whole.frameSizes, pieces.frameSizes);
        assertArrayEquals(whole.frameOffsets, pieces.frameOffsets);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(entry);
        // The header is index 0, kind 0 and the size, followed by the PNG bytes.
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(png.size());
        png.writeTo(out);
        assertEquals(16, loadImageEntry(inPieces(entry.toByteArray())).getWidth());
    }

    /**
     * Loads one image entry into slot 0 of image lists of its own, leaving the game's lists as
     * they were.
     */
    private static Image loadImageEntry(DataInputStream entry) {
        // Restored in finally, so a failing load never leaves the game with one-slot lists.
        Image[] images = GameCanvas.images;
        SpriteSheet[] sheets = GameCanvas.spriteSheets;
        try {
            GameCanvas.images = new Image[1];
            GameCanvas.spriteSheets = new SpriteSheet[1];
            assertTrue(GameCanvas.loadImageChunk(-1L, entry, false));
            return GameCanvas.images[0];
        } finally {
            GameCanvas.images = images;
            GameCanvas.spriteSheets = sheets;
        }
    }

    @Test
    public void aPaletteImageTakesItsIndexBytesUnsigned() throws Exception {
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(entry);
        // Index 0, kind 5, size; 2 x 1 pixels, 200 colours; pixel indices 199 and 1.
        out.writeByte(0);
        out.writeByte(5);
        // Width and height 2 + 2, colour count 1, 200 colours at 4 bytes each, 2 index bytes: 807
        // bytes.
        out.writeShort(2 + 2 + 1 + 200 * 4 + 2);
        out.writeShort(2);
        out.writeShort(1);
        out.writeByte(200);
        for (int c = 0; c < 200; c++) {
            // Colour c is 0xFF000000 | c, so index 199 gives 0xFF0000C7.
            out.writeInt(0xFF000000 | c);
        }
        // 199 is above 127: read as a signed byte it would be -57.
        out.writeByte(199);
        out.writeByte(1);
        int[] rgb = new int[2];
        loadImageEntry(new DataInputStream(new ByteArrayInputStream(entry.toByteArray()))).getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] {0xFF0000C7, 0xFF000001}, rgb);
    }
}
