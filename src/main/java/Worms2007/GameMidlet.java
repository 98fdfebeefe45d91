/*
 * Builds the canvas the first time the MIDlet starts and shows it. On each start it also makes
 * sure a loop thread is running. Pausing or destroying only clears the flag that the loop checks.
 */
package Worms2007;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and runs its loop.
 */
public final class GameMidlet extends MIDlet {
    GameFlags canvas;
    private Thread loop;

    protected void startApp() {
        // The canvas is built once and reused when the MIDlet resumes, so the battle survives a
        // pause.
        if (canvas == null) {
            canvas = new GameFlags(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.running = true;
        // pauseApp stops the old loop by clearing running, so a new thread is started only when
        // the old one has ended.
        if (loop == null || !loop.isAlive()) {
            loop = new Thread(canvas);
            loop.start();
        }
    }

    protected void pauseApp() {
        canvas.running = false;
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }

    /**
     * Leaves the game.
     */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
