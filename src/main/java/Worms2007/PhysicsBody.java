/*
 * PhysicsWorld drives each body once per sub-step: step clears the summed force, applyForce adds
 * gravity and wind, and then fly or move first turns the force into velocity and then moves
 * through the land pixel by pixel. Position and velocity are shared with the Projectile that owns
 * the body, which both methods mark through its flags. markOutside runs after every move, so flag
 * 128 always matches the latest position.
 */
package Worms2007;

/**
 * The motion of one object in fixed point: position in pixels, velocity in pixels per second.
 * Forces are summed over a sub-step and applied over its time. A worm's position is its foot,
 * which rests FOOT pixels into the land, so that a dying worm's blast 5 pixels above it meets
 * land. The land is only read here, so probe objects of the computer's turn move like real ones.
 */
public final class PhysicsBody {
    static final int FOOT = 6;
    public Vector2 position;
    public Vector2 velocity = new Vector2();
    private Vector2 force = new Vector2();
    private int weight;

    public PhysicsBody(GameFlags display, Game game, Vector2 position, int weight) {
        this.position = position;
        // A weight of 0 is replaced with 1.0, so the division in accelerate never divides by zero.
        this.weight = weight == 0 ? FixedMath.fromInt(1) : weight;
    }

    public void step() {
        force.x = 0;
        force.y = 0;
    }

    public void applyForce(Vector2 v) {
        force.x += v.x;
        force.y += v.y;
    }

    private void accelerate(int dt) {
        // Velocity grows by force / weight x dt. Example: gravity of 300 with weight 1.0 over dt
        // 41 adds 12300, about 3 pixels per second, in one sub-step.
        velocity.x += FixedMath.mul(FixedMath.div(force.x, weight), dt);
        velocity.y += FixedMath.mul(FixedMath.div(force.y, weight), dt);
    }

    private void markOutside(Projectile p) {
        int x = FixedMath.toInt(position.x);
        // Only the sides and the top count as outside; falling below the world does not set flag
        // 128.
        if (x < 0 || x > 448 || position.y < 0) {
            p.flags |= 128;
        } else {
            p.flags &= ~128;
        }
    }

    /**
     * Flies a thrown object. Entering land from the air, one without a fuse stops in the first
     * cell of land, on the cell's even pixel as explode reads it, and gets flag 4; one with a fuse
     * (flag 131072, which shows it) bounces back with half its speed, or rests there once it
     * comes slowly. An object that starts inside land flies out of it, but hits the land as from
     * the air where more than FOOT pixels of land stand above its path.
     */
    public void fly(Projectile p, int dt) {
        accelerate(dt);
        int fromX = position.x;
        int fromY = position.y;
        int toX = fromX + FixedMath.mul(velocity.x, dt);
        int toY = fromY + FixedMath.mul(velocity.y, dt);
        // Slow means that |vx| + |vy| is at most 40 pixels per second.
        boolean slow = FixedMath.abs(velocity.x) + FixedMath.abs(velocity.y) <= FixedMath.fromInt(40);
        boolean fused = (p.flags & 131072) != 0;
        boolean free = !Terrain.solidAt(FixedMath.toInt(fromX), FixedMath.toInt(fromY));
        // A fused object that is slow and already in land stays where it is and loses its speed.
        if (fused && !free && slow) {
            velocity.x = 0;
            velocity.y = 0;
            return;
        }
        // One sample for each whole pixel along the longer axis; a move of less than a pixel gives
        // 0 samples, and the body jumps straight to the target.
        int points = Math.max(Math.abs(FixedMath.toInt(toX) - FixedMath.toInt(fromX)), Math.abs(FixedMath.toInt(toY) - FixedMath.toInt(fromY)));
        for (int i = 1; i <= points; i++) {
            int x = fromX + (toX - fromX) / points * i;
            int y = fromY + (toY - fromY) / points * i;
            boolean solid = Terrain.solidAt(FixedMath.toInt(x), FixedMath.toInt(y));
            // Starting in land, the body counts a hit only where land also lies FOOT + 1 pixels
            // above the sample, so it can leave a shallow hole.
            if (solid && (free || Terrain.solidAt(FixedMath.toInt(x), FixedMath.toInt(y) - FOOT - 1))) {
                if (fused && !slow) {
                    velocity.x = -velocity.x / 2;
                    velocity.y = -velocity.y / 2;
                    // The position backs up to the previous sample, which was not a hit, so the
                    // bouncing object does not stay inside the land.
                    toX = fromX + (toX - fromX) / points * (i - 1);
                    toY = fromY + (toY - fromY) / points * (i - 1);
                } else {
                    velocity.x = 0;
                    velocity.y = 0;
                    // Example: a hit at 37.6 pixels truncates to 37 and clears the low bit to give
                    // 36.
                    toX = FixedMath.fromInt(FixedMath.toInt(x) & ~1);
                    toY = FixedMath.fromInt(FixedMath.toInt(y) & ~1);
                    if (!fused) {
                        p.flags |= 4;
                    }
                }
                break;
            }
            // Once a sample is in air the path counts as free, so land met again after that stops
            // the body.
            free = !solid;
        }
        position.x = toX;
        position.y = toY;
        markOutside(p);
    }

    /**
     * Moves a worm. Standing on land it walks (only in state 1; any other worm there keeps no
     * sideways speed), climbing steps of up to 4 pixels and following the ground down as far; a
     * higher step blocks it with flag 0x400000. Off the land it falls, stops at walls and lands
     * with no speed and flag 2; a walking worm has no sideways speed there, so it drops where it
     * steps off an edge, while any other keeps its speed.
     */
    public void move(Projectile p, int dt) {
        accelerate(dt);
        // The blocked flag is cleared at every call, so it describes only this sub-step.
        p.flags &= ~0x400000;
        int x = FixedMath.toInt(position.x);
        // foot is the pixel row just above the land that the worm's position rests in.
        int foot = FixedMath.toInt(position.y) - FOOT;
        // A worm that is rising is never standing, even with land below it, so a blast's upward
        // throw is not cancelled here.
        boolean standing = velocity.y >= 0 && Terrain.solidAt(x, foot + 1);
        if (standing) {
            velocity.y = 0;
            if (p.state != 1) {
                velocity.x = 0;
            }
            p.flags |= 2;
        } else {
            p.flags &= ~2;
            if (p.state == 1) {
                velocity.x = 0;
            }
        }
        int toX = position.x + FixedMath.mul(velocity.x, dt);
        // The loop visits every whole column that is crossed, and none when the move stays within
        // one pixel, because start and end are then equal.
        int direction = toX > position.x ? 1 : -1;
        for (int column = x + direction; column != FixedMath.toInt(toX) + direction; column += direction) {
            int rise = 0;
            // rise counts the stacked land pixels at foot level in the next column, up to 5.
            while (rise <= 4 && Terrain.solidAt(column, foot - rise)) {
                rise++;
            }
            // In the air, any land in the way stops the worm; on the ground, only a step higher
            // than 4 stops it.
            if (rise > 0 && !standing || rise > 4) {
                if (standing) {
                    p.flags |= 0x400000;
                } else {
                    velocity.x = 0;
                }
                // The worm stops in the last column it could enter.
                toX = FixedMath.fromInt(column - direction);
                break;
            }
            foot -= rise;
            // On level ground the foot follows a drop of up to 4 pixels; a deeper drop leaves the
            // worm in the air for the next sub-step.
            for (int fall = 0; standing && rise == 0 && fall < 4 && !Terrain.solidAt(column, foot + 1); fall++) {
                foot++;
            }
        }
        position.x = toX;
        x = FixedMath.toInt(toX);
        if (standing) {
            position.y = FixedMath.fromInt(foot + FOOT);
        } else {
            int toY = position.y + FixedMath.mul(velocity.y, dt);
            // Falling is checked row by row, and the worm lands at the first row whose foot
            // touches land.
            for (int y = FixedMath.toInt(position.y) + 1; y <= FixedMath.toInt(toY); y++) {
                if (Terrain.solidAt(x, y - FOOT + 1)) {
                    toY = FixedMath.fromInt(y);
                    velocity.x = 0;
                    velocity.y = 0;
                    p.flags |= 2;
                    break;
                }
            }
            // This loop runs only when the worm moves up; land 12 pixels over the foot row stops
            // the climb and keeps the worm below it.
            for (int y = FixedMath.toInt(position.y) - 1; y >= FixedMath.toInt(toY); y--) {
                if (Terrain.solidAt(x, y - FOOT - 12)) {
                    toY = FixedMath.fromInt(y + 1);
                    velocity.y = 0;
                    break;
                }
            }
            position.y = toY;
        }
        markOutside(p);
    }
}
