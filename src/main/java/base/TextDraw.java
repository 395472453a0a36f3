/*
 * Draws white text and measures it with one shared small bold system font, so the widths and
 * heights worked out match what is drawn.
 */
package base;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screens' text drawer: white text in the small bold system font.
 */
public final class TextDraw {

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Leaves g's font and colour changed for later drawing; (x, y) is the text's top-left corner.
     */
    public static void drawText(Graphics g, String text, int x, int y) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public static int getFontHeight() {
        return font.getHeight();
    }
}
