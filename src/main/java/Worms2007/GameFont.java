/*
 * Wraps the small plain system font, measuring text and drawing it in black at a point.
 */
package Worms2007;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text: the phone's small system font, drawn in black.
 */
public final class GameFont {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public int width(String text) {
        return font.stringWidth(text);
    }

    /**
     * Draws the text in black and leaves the colour as it was.
     */
    public void draw(Graphics g, String text, int x, int y) {
        // The colour is saved and put back so callers keep their own colour after the call.
        int colour = g.getColor();
        g.setFont(font);
        g.setColor(0);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(colour);
    }
}
