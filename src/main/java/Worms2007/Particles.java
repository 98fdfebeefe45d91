/*
 * A fixed pool of 48 debris pieces kept in parallel arrays, where a slot is free once its life
 * reaches 0. spawn fills free slots with random upward speeds, tick moves every live piece under a
 * simple per-tick gravity, and draw paints the live pieces relative to the view.
 */
package Worms2007;

import javax.microedition.lcdui.Graphics;

/**
 * Debris thrown from blasts: each piece flies, falls and vanishes after a short life.
 */
public final class Particles {
    private Game game;
    private int[] x = new int[48];
    private int[] y = new int[48];
    private int[] speedX = new int[48];
    private int[] speedY = new int[48];
    private int[] life = new int[48];

    public Particles(Game game) {
        this.game = game;
    }

    /**
     * Throws n bursts of twelve pieces up and out from x, y; kind 0 is earth.
     */
    public void spawn(int x, int y, int kind, int n) {
        // When fewer free slots remain than the pieces asked for, the rest are dropped.
        int count = 12 * n;
        for (int i = 0; i < life.length && count > 0; i++) {
            if (life[i] <= 0) {
                this.x[i] = x;
                this.y[i] = y;
                speedX[i] = game.random(-6, 6);
                // The y speed is always negative because screen y grows downward, so pieces start
                // by rising.
                speedY[i] = game.random(-9, -3);
                life[i] = game.random(10, 20);
                count--;
            }
        }
    }

    void tick() {
        for (int i = 0; i < life.length; i++) {
            if (life[i] > 0) {
                x[i] += speedX[i];
                y[i] += speedY[i];
                // Adding 1 each tick is the pieces' own gravity, separate from the world's
                // physics.
                speedY[i]++;
                life[i]--;
            }
        }
    }

    void draw(Graphics g, int offsetX, int offsetY) {
        g.setColor(0x8A5A2B);
        for (int i = 0; i < life.length; i++) {
            if (life[i] > 0) {
                // Each piece is a 2 x 2 square, offset by the view.
                g.fillRect(x[i] - offsetX, y[i] - offsetY, 2, 2);
            }
        }
    }
}
