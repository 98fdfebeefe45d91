/*
 * Builds a team by dropping three worms onto random free spots of the land and keeps track of
 * which of them are alive and whose turn is next. The turn order cycles through aliveMask,
 * skipping dead worms, and refreshAlive rebuilds the mask from each worm's 0x1000 flag. Ammo is
 * spent per weapon slot when a turn ends. The computer-turn fields are only stored here and are
 * set elsewhere.
 */
package Worms2007;

import java.util.Vector;

/**
 * One team of three worms. Teams given the same colour are one side (wormTeam). The worm whose
 * turn comes next is worm, at wormIndex in worms; aliveMask has a bit for each living worm.
 */
public final class Team {
    public Vector worms = new Vector();
    public Projectile worm;
    public int wormIndex;
    public int aliveMask;
    public int aliveCount;
    public byte weapon;
    /**
     * Rounds left for weapon slots 0..5; a negative count is unlimited.
     */
    public int[] ammo = {-1, -1, 3, 3, 5, 0};
    public String name;
    public boolean hasTurn;
    public boolean active;
    public boolean ai;
    public int wormTeam;
    public int totalHealth;
    // The computer's turn: its target and distance, walk and aim.
    public Projectile target;
    public int distance;
    public int aiDir;
    public boolean aiDone;
    public int aiMove;
    public int aimFuse;
    public int aimAngle;
    public int aimPower;

    public Team(GameFlags display, Game renderer, Camera camera, int kind, int colour, String name) {
        this.ai = kind != 0;
        this.name = name;
        // wormTeam becomes the index of the given colour in Game.teamColors, and it also selects
        // the worms' names.
        while (Game.teamColors[wormTeam] != colour) {
            wormTeam++;
        }
        for (int i = 0; i < 3; i++) {
            int x = place(renderer);
            int y = 0;
            // Each worm is dropped from the top to the first land pixel in its column.
            while (!Terrain.solidAt(x, y)) {
                y++;
            }
            // Team colour index 1, for example, takes names 3 to 5.
            worms.addElement(new Projectile(display, renderer, renderer.wormNames[wormTeam * 3 + i], wormTeam, x, y + PhysicsBody.FOOT - 1, 100));
            aliveMask |= 1 << i;
        }
        aliveCount = 3;
        worm = (Projectile) worms.elementAt(0);
        totalHealth = 300;
    }

    /**
     * A random x over the land at least 24 pixels from every worm placed so far.
     */
    private int place(Game renderer) {
        while (true) {
            int x = renderer.random(40, 408);
            boolean free = true;
            // The last pass, t == teamCount, checks this team's own worms, because the team is not
            // yet in Game.teams; the loop retries until a spot is free.
            for (int t = 0; t <= Game.teamCount; t++) {
                Vector placed = t < Game.teamCount ? Game.teams[t].worms : worms;
                for (int i = 0; i < placed.size(); i++) {
                    if (Math.abs(FixedMath.toInt(((Projectile) placed.elementAt(i)).physics.position.x) - x) < 24) {
                        free = false;
                    }
                }
            }
            if (free) {
                return x;
            }
        }
    }

    /**
     * Spends a round of the weapon used and passes the turn to the next living worm.
     */
    public void endTurn() {
        // A negative count is unlimited and an empty slot stays at 0; only positive counts go
        // down.
        if (ammo[weapon] > 0) {
            ammo[weapon]--;
        }
        nextWorm();
    }

    private void nextWorm() {
        // The search starts at the next index and wraps around, so the current worm is taken only
        // when it is the sole living one. If none are alive, the turn stays where it was.
        for (int i = 1; i <= worms.size(); i++) {
            int index = (wormIndex + i) % worms.size();
            if ((aliveMask & (1 << index)) != 0) {
                wormIndex = index;
                worm = (Projectile) worms.elementAt(index);
                return;
            }
        }
    }

    public void refreshAlive() {
        aliveMask = 0;
        for (int i = 0; i < worms.size(); i++) {
            if ((((Projectile) worms.elementAt(i)).flags & 0x1000) == 0) {
                aliveMask |= 1 << i;
            }
        }
        // If the worm whose turn it is has died, the turn moves on to the next living worm.
        if ((aliveMask & (1 << wormIndex)) == 0) {
            nextWorm();
        }
    }

    public void removeWorm(int i) {
        // Only the mask bit is cleared; aliveCount and the worm's turn are not changed.
        aliveMask &= ~(1 << i);
    }

    public void refreshHealth() {
        totalHealth = 0;
        for (int i = 0; i < worms.size(); i++) {
            if ((aliveMask & (1 << i)) != 0) {
                // A worm's value is its health, and only worms marked alive in the mask are
                // counted.
                totalHealth += ((Projectile) worms.elementAt(i)).value;
            }
        }
    }

    /**
     * True when no other team of this side still has a living worm.
     */
    public boolean computeActive() {
        for (int t = 0; t < Game.teamCount; t++) {
            // Another team with the same colour index that still has living worms makes this one
            // inactive.
            if (Game.teams[t] != this && Game.teams[t].wormTeam == wormTeam && Game.teams[t].aliveCount > 0) {
                return false;
            }
        }
        return true;
    }
}
