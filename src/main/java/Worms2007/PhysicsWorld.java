/*
 * Holds every battle object in one Vector and runs their physics, blasts and updates. step first
 * applies any pending blasts, then splits the frame time into equal sub-steps and moves each
 * active object by walking or by flying. tick calls each object's update, marks finished ones and
 * drops those that are not worms. isReady tells the battle when everything has settled, and draw
 * places each object on screen relative to the view and adds the debris.
 */
package Worms2007;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Every object of the battle: worms, shots and blasts. step moves them, tick runs their updates,
 * and draw shows them with the debris.
 */
public final class PhysicsWorld {
    /**
     * 300 pixels per second squared, pointing down.
     */
    public static Vector2 gravity = new Vector2(0, FixedMath.fromInt(300));
    /**
     * Set by the battle to -300..300 whole units; it pushes objects without flag 32.
     */
    public static Vector2 wind = new Vector2();
    private GameFlags display;
    private Game renderer;
    private Vector objects = new Vector();

    public PhysicsWorld(GameFlags display, Game renderer) {
        this.display = display;
        this.renderer = renderer;
    }

    public void add(Projectile p) {
        objects.addElement(p);
    }

    public Projectile lastAdded() {
        return (Projectile) objects.lastElement();
    }

    /**
     * Moves every unfinished object over dt fixed point seconds, in sub-steps no longer than
     * Game.maxStep. Blasts that have reached flag 512 act first.
     */
    public void step(int dt) {
        for (int i = 0; i < objects.size(); i++) {
            Projectile p = (Projectile) objects.elementAt(i);
            // Only types 2 to 4 can blast. Their value is the one-shot trigger, because blast sets
            // it to 0.
            if (p.type >= 2 && p.type <= 4 && (p.flags & 512) == 512 && p.value != 0) {
                blast(p);
            }
        }
        // Example: a 50 ms frame is dt 204, and 204 / 41 gives 4, so 5 sub-steps of 40 each. There
        // is always at least one sub-step.
        int steps = (FixedMath.div(dt, Game.maxStep) >> 12) + 1;
        dt = FixedMath.div(dt, FixedMath.fromInt(steps));
        for (int s = 0; s < steps; s++) {
            for (int i = 0; i < objects.size(); i++) {
                Projectile p = (Projectile) objects.elementAt(i);
                // Objects with flag 2048 are finished and no longer move.
                if ((p.flags & 2048) == 2048) {
                    continue;
                }
                p.physics.step();
                if ((p.flags & 64) != 64) {
                    p.physics.applyForce(gravity);
                }
                if ((p.flags & 32) != 32) {
                    p.physics.applyForce(wind);
                }
                // Type 0 is a worm and walks with move; every other type flies.
                if (p.type == 0) {
                    p.physics.move(p, dt);
                } else {
                    p.physics.fly(p, dt);
                }
            }
        }
    }

    /**
     * A blast acts once (its value goes to 0): it clears a hole of half its hit width, and each
     * living worm within its hit width takes up to 50 damage into its healthChange, more near the
     * centre, and is thrown away from it, tumbling.
     */
    private void blast(Projectile blast) {
        int x = FixedMath.toInt(blast.physics.position.x);
        int y = FixedMath.toInt(blast.physics.position.y);
        blast.value = 0;
        // The hole is carved before any damage is dealt.
        Terrain.carve(x, y, blast.hitWidth / 2);
        for (int i = 0; i < objects.size(); i++) {
            Projectile worm = (Projectile) objects.elementAt(i);
            // Only worms count, and only those without any of the flags 1024, 2048 or 0x1000.
            if (worm.type != 0 || (worm.flags & (1024 | 2048 | 0x1000)) != 0) {
                continue;
            }
            int dx = FixedMath.toInt(worm.physics.position.x) - x;
            int dy = FixedMath.toInt(worm.physics.position.y) - y;
            // The distance is in whole pixels, measured between the two positions.
            int distance = FixedMath.toInt(Vector2.distance(worm.physics.position, blast.physics.position));
            if (distance < blast.hitWidth) {
                int nearness = blast.hitWidth - distance;
                // Example: hitWidth 40 at distance 10 gives nearness 30, damage 1 + 49 x 30 / 40 =
                // 37 and speed 40 + 120 x 30 / 40 = 130.
                worm.healthChange -= 1 + 49 * nearness / blast.hitWidth;
                int speed = 40 + 120 * nearness / blast.hitWidth;
                worm.physics.velocity.x = FixedMath.fromInt(distance == 0 ? 0 : dx * speed / distance);
                // The upward speed is at least half the speed, 65 in the example, so a worm below
                // the blast is still thrown up. At distance 0 the worm goes straight up at full
                // speed.
                worm.physics.velocity.y = FixedMath.fromInt(Math.min(-speed / 2, distance == 0 ? -speed : dy * speed / distance));
                // Clearing flag 2 makes move treat the worm as airborne from the next sub-step on.
                worm.flags &= ~2;
                worm.flags |= 512;
            }
        }
    }

    /**
     * Runs each object's update once; objects added meanwhile join. Flag 8 becomes 2048, and
     * finished objects other than worms leave the world.
     */
    public void tick() {
        // The size is read on every pass, so objects that an update adds are updated in the same
        // tick.
        for (int i = 0; i < objects.size(); i++) {
            Projectile p = (Projectile) objects.elementAt(i);
            p.update(this);
            if ((p.flags & 8) == 8) {
                p.flags |= 2048;
            }
        }
        // Removing from the end keeps the remaining indices valid. Worms are never removed.
        for (int i = objects.size() - 1; i >= 0; i--) {
            Projectile p = (Projectile) objects.elementAt(i);
            if (p.type != 0 && (p.flags & 2048) == 2048) {
                objects.removeElementAt(i);
            }
        }
        renderer.particles.tick();
    }

    /**
     * True when no object is busy (flag 32768) and every living worm stands on land.
     */
    public boolean isReady() {
        for (int i = 0; i < objects.size(); i++) {
            Projectile p = (Projectile) objects.elementAt(i);
            if ((p.flags & 32768) == 32768) {
                return false;
            }
            // A worm is settled when it stands on land (flag 2) or has flag 1024, 2048 or 0x1000.
            if (p.type == 0 && (p.flags & (2 | 1024 | 2048 | 0x1000)) == 0) {
                return false;
            }
        }
        return true;
    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        for (int i = 0; i < objects.size(); i++) {
            Projectile p = (Projectile) objects.elementAt(i);
            // The object's position is its centre, so half its size and the view offset are
            // subtracted.
            p.screenX = FixedMath.toInt(p.physics.position.x) - p.halfWidth - offsetX;
            p.screenY = FixedMath.toInt(p.physics.position.y) - p.halfHeight - offsetY;
            p.draw(g, display.width, display.height);
        }
        // The debris is drawn after the objects, on top of them.
        renderer.particles.draw(g, offsetX, offsetY);
    }
}
