/*
 * Drives the game from tests. start launches the MIDlet once through MicroEmulator's Headless
 * runner and pauses it, and every later helper works on the shared static midlet and canvas.
 * battle and aiming build a fresh BattleScreen and step frames by hand until it reaches the wanted
 * state. key, hold and frames feed input and time through the canvas. get and set reach private
 * fields by reflection, and flatLand and place rearrange the land and worms between frames.
 */
package Worms2007;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as MicroEmulator's Headless runner starts it, with its loop thread stopped so
 * that each test runs the loop's frames itself.
 */
final class Harness {
    static GameMidlet midlet;
    static GameFlags canvas;

    interface Condition {
        boolean met();
    }

    /**
     * Starts the game as MicroEmulator's Headless runner does, unless it still runs.
     */
    static synchronized GameFlags start() {
        // Starts again only when no game runs or another MIDlet has become current, as after the
        // pause test quits.
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Worms2007.GameMidlet"});
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            canvas = midlet.canvas;
            midlet.pauseApp();
            sleep(200);
        }
        return canvas;
    }

    /**
     * A new battle from the start, as the first one: team 0 (human) plays first.
     */
    static BattleScreen battle() {
        start();
        // Clears the static pause and quit flags that an earlier test may have left set.
        GameFlags.paused = false;
        GameFlags.confirmingQuit = false;
        canvas.match = new BattleScreen(canvas, canvas.game);
        // Screen 9 asks the canvas for the new battle. The following frames run its loading until
        // state 16, where the turn waits for a first key.
        canvas.nextScreen = 9;
        until(() -> canvas.match.state == 16, 400);
        return canvas.match;
    }

    /**
     * Runs frames, about 20 a second, until the condition holds; fails after the given count.
     */
    static void until(Condition condition, int frames) {
        for (int i = 0; i < frames; i++) {
            if (condition.met()) {
                return;
            }
            frame();
        }
        // Checked once more after the last frame, so a condition met by that frame still passes.
        if (!condition.met()) {
            throw new AssertionError("not reached in " + frames + " frames, state " + canvas.match.state);
        }
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /**
     * One frame; the battle's frames come about 20 a second, loading runs at once.
     */
    static void frame() {
        canvas.frame();
        // The 45 ms sleep lets wall-clock timers, such as the turn clock and the fuse, advance
        // with the frames.
        if (canvas.screen == 11) {
            sleep(45);
        }
    }

    static void key(int key) {
        hold(key, 1);
    }

    static void hold(int key, int frames) {
        // Press, run the frames, then release, so the game sees the key held through each of those
        // frames.
        canvas.keyPressed(key);
        frames(frames);
        canvas.keyReleased(key);
    }

    /**
     * A new battle on flat land with the teams' worms at the given x, waiting in the human turn's
     * aiming state.
     */
    static BattleScreen aiming(int[] red, int[] blue) {
        BattleScreen match = battle();
        // Pixel row 300 is cell row 150, which the tests build their walls and steps against.
        flatLand(300);
        for (int i = 0; i < 3; i++) {
            place(worm(0, i), red[i]);
            place(worm(1, i), blue[i]);
        }
        frames(2);
        // Key 48 takes the turn from waiting state 16 to aiming state 2.
        key(48);
        return match;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Team team(int i) {
        return Game.teams[i];
    }

    static Projectile worm(int team, int i) {
        return (Projectile) Game.teams[team].worms.elementAt(i);
    }

    /**
     * Makes the land a flat plain from the given pixel row down, over the land's columns.
     */
    static void flatLand(int top) {
        for (int row = 0; row < 256; row++) {
            for (int column = 0; column < 224; column++) {
                // Cell columns 14..209 match the strip loadStep leaves land in. Every other cell
                // is set to sky, so earlier carving and walls are wiped.
                boolean land = row * 2 >= top && column >= 14 && column < 210;
                Terrain.setCell(column, row, land ? 0x8A5A2B : Game.skyColor);
            }
        }
    }

    /**
     * Stands the worm on the land at x.
     */
    static void place(Projectile worm, int x) {
        int y = 0;
        // Scans down to the first land pixel, so x must have land somewhere below it.
        while (!Terrain.solidAt(x, y)) {
            y++;
        }
        worm.physics.position.x = FixedMath.fromInt(x);
        // Puts the worm FOOT - 1 below the land top, the same height a landed worm comes to rest
        // at in RulesTest.
        worm.physics.position.y = FixedMath.fromInt(y + PhysicsBody.FOOT - 1);
        worm.physics.velocity.x = 0;
        worm.physics.velocity.y = 0;
    }

    static Object get(Class type, Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared on type itself. Pass null as owner for a
            // static field.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class type, Object owner, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String message() {
        return (String) get(BattleScreen.class, null, "message");
    }

    static Graphics graphics() {
        // A fresh off-screen surface the size of the canvas, for draws whose pixels no one reads.
        return Image.createImage(canvas.width, canvas.height).getGraphics();
    }
}
