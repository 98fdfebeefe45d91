/*
 * Cuts one image into equal frames and draws any one of them by clipping to the frame and shifting
 * the whole sheet.
 */
package Worms2007;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames in columns and rows, numbered row by row.
 */
public final class Sprite {
    public int width;
    public int height;
    public int columns;
    public int rows;
    private Image image;

    public Sprite(Image image, int columns, int rows) {
        this.image = image;
        this.columns = columns;
        this.rows = rows;
        // Frame sizes use integer division, so any extra pixels at the right or bottom are never
        // shown.
        this.width = image.getWidth() / columns;
        this.height = image.getHeight() / rows;
    }

    /**
     * Draws one frame with its top-left at x, y. The clip is left on the frame for the caller
     * to reset.
     */
    public void draw(Graphics g, int frame, int x, int y) {
        g.setClip(x, y, width, height);
        // Example: with 22 columns, frame 25 is at column 3, row 1; the sheet is shifted left and
        // up so that frame lands on x, y.
        g.drawImage(image, x - (frame % columns) * width, y - (frame / columns) * height, Graphics.TOP | Graphics.LEFT);
    }
}
