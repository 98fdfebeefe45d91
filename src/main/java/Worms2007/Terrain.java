/*
 * Keeps the land as a bit grid and builds it in slices over many calls. loadStep fills columns
 * from a height curve, and setCell is the one writer, so the bits and the land image always change
 * together. Reads go through solidAt, which halves world pixels into a cell and passes the word,
 * row and bit to isSolid; anything outside the grid reads as sky. carve clears discs through
 * setCell. The view fields, set from outside, give the camera offsets and the clear-centre test.
 */
package Worms2007;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The land of the 448 x 512 world, kept at half resolution: 256 rows of 224 cells, each row as 7
 * ints of 32 cells. An image of the land, with sky where there is none, is kept beside the cells
 * and changed with them.
 */
public final class Terrain {
    /**
     * The next slice loadStep builds. Setting it to 2 makes the next call start a new land.
     */
    public static int loadStage;
    /**
     * 0 while the land is built, 1 once it is.
     */
    public static int mode;
    public static int waterLevel = 496;
    /**
     * Bit b of cells[row * 7 + w] is cell column w * 32 + b of that row, and a set bit is land.
     * The 224 cell columns fill the 7 words exactly, since 7 x 32 = 224.
     */
    static int[] cells = new int[256 * 7];
    /**
     * Each cell paints a 2 x 2 block of this 448 x 512 image. A new image is made for every new
     * land, so graphics must be taken from it again.
     */
    static Image image;
    static Graphics graphics;
    /**
     * The top land row for each cell column, set at stage 2 and read by every later slice. A value
     * of 256 leaves the column empty.
     */
    static int[] heights = new int[224];
    static Random random = new Random();
    /**
     * The view's top-left in the world and its size, kept by the camera.
     */
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;

    /**
     * Takes a word column 0..6, a cell row 0..255 and a bit 0..31. Any index out of range reads as
     * not land, rather than throwing or running into the next row's words.
     */
    public static boolean isSolid(int column, int row, int offset) {
        if (column < 0 || column >= 7 || row < 0 || row >= 256 || offset < 0 || offset >= 32) {
            return false;
        }
        return (cells[row * 7 + column] & (1 << offset)) != 0;
    }

    /**
     * Whether the world pixel x, y is land.
     */
    static boolean solidAt(int x, int y) {
        if (x < 0) {
            return false;
        }
        // Example: x 100, y 300 gives cell 50, which is word 1, bit 18, row 150.
        return isSolid((x >> 1) >> 5, y >> 1, (x >> 1) & 31);
    }

    /**
     * Sets or clears one cell and paints it on the land image: land where colour is not the sky.
     */
    static void setCell(int column, int row, int colour) {
        // Columns here are cell columns 0..223, not words. A call out of range changes neither the
        // bits nor the image.
        if (column < 0 || column >= 224 || row < 0 || row >= 256) {
            return;
        }
        // Only the exact sky colour clears the cell; any other colour, grass included, makes it
        // land.
        if (colour == Game.skyColor) {
            cells[row * 7 + (column >> 5)] &= ~(1 << (column & 31));
        } else {
            cells[row * 7 + (column >> 5)] |= 1 << (column & 31);
        }
        // Needs graphics, which loadStep creates at stage 2.
        graphics.setColor(colour);
        graphics.fillRect(column * 2, row * 2, 2, 2);
    }

    /**
     * Builds one slice of the land per call, from stage 2 to 88, and moves on one stage. The first
     * call starts a new land of random hills; mode becomes 1 once the last slice is next.
     */
    public static void loadStep() {
        // Stage 2 resets everything before drawing: mode goes back to 0, every cell is cleared,
        // and a new image is painted sky.
        if (loadStage == 2) {
            mode = 0;
            cells = new int[256 * 7];
            image = Image.createImage(448, 512);
            graphics = image.getGraphics();
            graphics.setColor(Game.skyColor);
            graphics.fillRect(0, 0, 448, 512);
            // Two random phases in 0..6.27 radians shift the two waves independently for each
            // land.
            double wide = random.nextInt(628) / 100.0;
            double narrow = random.nextInt(628) / 100.0;
            for (int column = 0; column < 224; column++) {
                // Two sine waves around row 160, with amplitudes 40 and 14, keep the land top
                // between rows 106 and 214. For example, column 0 with both phases 0 gives 160.
                heights[column] = 160 + (int) (40 * Math.sin(column / 30.0 + wide) + 14 * Math.sin(column / 9.0 + narrow));
                // The land keeps clear of the left and right edges.
                if (column < 14 || column >= 210) {
                    heights[column] = 256;
                }
            }
        }
        // Stage s builds columns (s-2)*224/87 up to (s-1)*224/87, so stages 2..88 cover columns
        // 0..223 with no gap. Stage 2 builds columns 0..1 and stage 88 builds 221..223.
        for (int column = (loadStage - 2) * 224 / 87; column < (loadStage - 1) * 224 / 87; column++) {
            for (int row = heights[column]; row < 256; row++) {
                // The top three cell rows of each column take the grass colour and the rest take
                // the soil colour; both count as land.
                setCell(column, row, row < heights[column] + 3 ? 0x3C9A32 : 0x8A5A2B);
            }
        }
        loadStage++;
        // Mode is already 1 while columns 221..223 still wait for the stage 88 call. Those columns
        // lie in the edge strip with height 256, so nothing is drawn there anyway.
        if (loadStage >= 88) {
            mode = 1;
        }
    }

    /**
     * Clears a round hole of the given radius in pixels around x, y.
     */
    static void carve(int x, int y, int radius) {
        // Works in cells, so a radius of 20 pixels is a reach of 10 cells. Example: carve(224,
        // 460, 20) clears within 10 cells of cell 112, 230, so pixel 236 (6 cells away) is cleared
        // and pixel 246 (11 away) is not.
        int reach = radius >> 1;
        for (int row = -reach; row <= reach; row++) {
            for (int column = -reach; column <= reach; column++) {
                // Only land cells are repainted, so the image is left untouched where there is
                // nothing to remove.
                if (row * row + column * column <= reach * reach && solidAt(x + column * 2, y + row * 2)) {
                    // Uses the halved centre plus the offset, which is the same cell solidAt has
                    // just tested.
                    setCell((x >> 1) + column, (y >> 1) + row, Game.skyColor);
                }
            }
        }
    }

    public static int offsetX() {
        return viewX;
    }

    public static int offsetY() {
        return viewY;
    }

    /**
     * Whether the point at the centre of the view is free of land.
     */
    public static boolean isClear() {
        return !solidAt(viewX + viewWidth / 2, viewY + viewHeight / 2);
    }
}
