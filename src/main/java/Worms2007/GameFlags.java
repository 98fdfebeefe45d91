/*
 * The full-screen canvas owns the battle and runs the frame loop on its own thread. Each frame
 * measures the real elapsed time, turns it into a fixed point step for the battle, switches to the
 * requested screen and then either loads the battle or advances it, before repainting
 * synchronously. Painting and keys go only to the screen that is current. Pausing stops updates,
 * and on resume the paused time is added to Game.pausedTime.
 */
package Worms2007;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full screen canvas and its loop of about 20 frames a second. Screens: 9 loads a
 * battle, 11 shows it, 12 leaves the game.
 */
public final class GameFlags extends Canvas implements Runnable {
    public int width;
    public int height;
    /**
     * Milliseconds since the previous frame.
     */
    public long frameTime;
    public int nextScreen = 9;
    public int screen;
    public BattleScreen match;
    public Game game;
    public static boolean paused;
    public static boolean confirmingQuit;
    boolean running;
    private GameMidlet midlet;
    private long pauseStart;
    private long lastFrame;

    public GameFlags(GameMidlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        width = getWidth();
        height = getHeight();
        game = new Game(this);
        match = new BattleScreen(this, game);
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            try {
                // Each frame aims for 50 ms in total, but the thread always sleeps at least 5 ms,
                // even after a slow frame.
                Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame of the loop: the step time, the screen's work and a repaint.
     */
    void frame() {
        long now = System.currentTimeMillis();
        // The first frame has no previous time, so 50 ms is assumed.
        frameTime = lastFrame == 0 ? 50 : now - lastFrame;
        lastFrame = now;
        // Milliseconds become fixed point seconds: 50 ms gives 50 x 4096 / 1000 = 204.
        match.timeStep = (int) ((frameTime << 12) / 1000);
        // The screen changes only here, at the start of a frame, so paint and the key handlers see
        // one screen for the whole frame.
        screen = nextScreen;
        if (screen == 12) {
            midlet.exit();
            return;
        }
        if (screen == 9) {
            if (match.loadStep()) {
                nextScreen = 11;
            } else if (Terrain.loadStage >= 2 && Terrain.loadStage <= 88) {
                game.camera.setPosition(Terrain.loadStage * 5, 320);
                Terrain.loadStep();
            }
        } else if (!paused) {
            match.update();
            match.updateState();
        }
        repaint();
        // Waits for paint to finish, so that drawing never overlaps the next frame's update.
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        if (screen == 11) {
            match.paint(g);
        } else if (screen == 9) {
            g.setColor(Game.skyColor);
            g.fillRect(0, 0, width, height);
            game.camera.draw(g);
        }
    }

    protected void keyPressed(int key) {
        if (screen == 11) {
            match.onKey(key);
        }
    }

    protected void keyReleased(int key) {
        if (screen == 11) {
            match.releaseAim();
        }
    }

    /**
     * Pauses the battle.
     */
    public void showMenu() {
        paused = true;
        pauseStart = System.currentTimeMillis();
    }

    /**
     * Resumes the battle; the time spent paused is left out of every game clock.
     */
    public void showScreen() {
        if (paused) {
            // A resume without a pause adds nothing.
            Game.pausedTime += System.currentTimeMillis() - pauseStart;
        }
        paused = false;
    }
}
