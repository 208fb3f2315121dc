import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's in-game promotion (ad) module, which is not rebuilt: its screen. It
 * paints Config's links on a 240x320 screen with the selected one highlighted.
 */
public final class Overlay {

    public static void draw(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int rowHeight = font.getHeight() + 6;
        String[] links = Config.links;

        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString("More games", 120, 8, Graphics.TOP | Graphics.HCENTER);
        if (links.length == 0) {
            g.drawString("No links", 120, 160, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < links.length; i++) {
            int y = 40 + i * rowHeight;
            if (i == SessionState.selected) {
                g.setColor(0x3050A0);
                g.fillRect(4, y, 232, rowHeight);
            }
            // Long URLs are cut at the row's edge.
            g.setClip(8, y, 224, rowHeight);
            g.setColor(0xFFFFFF);
            g.drawString(links[i], 8, y + 3, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
        }
        g.drawString("Select", 4, 316, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Back", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
