/*
 * Keeps the view's top-left corner in Terrain.viewX and viewY and moves it toward a target that
 * setPosition clamps inside the 448 by 512 world. Each draw call first advances the view, by a
 * jump or a glide depending on the mode, and then paints the land image, the water band and the
 * title text over it. isDone reports when the glide has arrived. placeGirder writes girder cells
 * straight into the land through Terrain.setCell.
 */
package Worms2007;

import javax.microedition.lcdui.Graphics;

/**
 * The view over the world: it moves toward the point it is aimed at, and draws the land, the
 * water and, while loading, the title.
 */
public final class Camera {
    private GameFlags display;
    private Game game;
    private int targetX;
    private int targetY;
    private int mode;
    private boolean titleShown;

    public Camera(GameFlags display, Game game) {
        this.display = display;
        this.game = game;
        Terrain.viewWidth = display.width;
        Terrain.viewHeight = display.height;
    }

    /**
     * Aims the view's centre at the world point x, y, keeping the view inside the world.
     */
    public void setPosition(int x, int y) {
        // The target is the top-left corner, so half the view is subtracted from the centre and
        // the result is clamped to 0..world size minus view size; with a 240 wide view, x = 100
        // gives -20 and is clamped to 0.
        targetX = Math.max(0, Math.min(448 - display.width, x - display.width / 2));
        targetY = Math.max(0, Math.min(512 - display.height, y - display.height / 2));
    }

    /**
     * Mode 1 jumps straight to the aimed view; mode 0 glides a quarter of the way each frame.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isDone() {
        return Terrain.viewX == targetX && Terrain.viewY == targetY;
    }

    public void showTitle() {
        titleShown = true;
    }

    public void hideTitle() {
        titleShown = false;
    }

    public void draw(Graphics g) {
        // The view moves only here, once per drawn frame, so the glide speed follows the frame
        // rate.
        Terrain.viewX = glide(Terrain.viewX, targetX);
        Terrain.viewY = glide(Terrain.viewY, targetY);
        if (Terrain.image != null) {
            g.drawImage(Terrain.image, -Terrain.viewX, -Terrain.viewY, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x2850B4);
        // Everything from the water line down is covered, whatever the land image holds there.
        g.fillRect(0, Terrain.waterLevel - Terrain.viewY, display.width, display.height);
        if (titleShown) {
            game.drawText(g, 0, display.height / 3, Game.strings[0], 0xFFFFFF, 1);
        }
    }

    private int glide(int from, int to) {
        // Snapping once the gap is under 4 ends the glide; without it a step of (to - from) / 4
        // would become 0 and never reach the target.
        if (mode == 1 || Math.abs(to - from) < 4) {
            return to;
        }
        // Example: from 0 toward 100 moves to 25, then 43, 57 and so on, a quarter of what remains
        // each time.
        return from + (to - from) / 4;
    }

    /**
     * Puts a 32 x 4 girder into the land centred on x, y: lying flat, rising, upright or falling
     * for frames 0 to 3.
     */
    public void placeGirder(int x, int y, int frame, int n) {
        int[] directionX = {1, 1, 0, 1};
        int[] directionY = {0, -1, 1, 1};
        for (int along = -8; along < 8; along++) {
            for (int across = 0; across < 2; across++) {
                // Cells are addressed at half resolution (x >> 1), so 16 cells along and 2 across
                // give the 32 x 4 pixel girder; the across offset is perpendicular to the along
                // direction.
                int column = (x >> 1) + along * directionX[frame] + across * directionY[frame];
                int row = (y >> 1) + along * directionY[frame] - across * directionX[frame];
                Terrain.setCell(column, row, 0x707070);
            }
        }
    }
}
