/*
 * Checks the rules beneath the jobs one at a time, mostly by calling game classes directly rather
 * than through keys. The areas are fixed-point maths and vectors, the land grid, the camera,
 * physics steps, team bookkeeping and text. One battle is loaded before all tests so the canvas,
 * game and teams exist. Tests that change land, teams or settings put back what later tests rely
 * on. fly and walk drive single physics steps by hand with the game's gravity and maxStep, so
 * motion can be watched without the battle's state machine.
 */
package Worms2007;

import static Worms2007.FixedMath.fromInt;
import static Worms2007.FixedMath.toInt;
import static Worms2007.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game's jobs rest on: fixed point maths, land, camera, physics, teams and drawing.
 */
public class RulesTest {
    /**
     * The soil colour loadStep gives land below the grass.
     */
    static final int BROWN = 0x8A5A2B;

    @BeforeClass
    public static void load() {
        battle();
    }

    @Test
    public void fixedMulAndDivKeepTheSignAndDoNotOverflow() {
        // Products must come out exact for every combination of signs.
        assertEquals(fromInt(-6), FixedMath.mul(fromInt(-3), fromInt(2)));
        assertEquals(fromInt(-6), FixedMath.mul(fromInt(3), fromInt(-2)));
        assertEquals(fromInt(6), FixedMath.mul(fromInt(-3), fromInt(-2)));
        // -1.5 times 2 must give exactly -3.
        assertEquals(fromInt(-3), FixedMath.mul(fromInt(-3) / 2, fromInt(2)));
        // With the 12 fraction bits the tests shift by, the raw product here is about 1.5e12, past
        // int range, so mul must not overflow.
        assertEquals(fromInt(90000), FixedMath.mul(fromInt(300), fromInt(300)));
        assertEquals(fromInt(3), FixedMath.div(fromInt(-6), fromInt(-2)));
        assertEquals(fromInt(-3), FixedMath.div(fromInt(-6), fromInt(2)));
        assertEquals(fromInt(-3), FixedMath.div(fromInt(6), fromInt(-2)));
        // -3.5 must come out exact, not rounded to either integer.
        assertEquals(-fromInt(7) / 2, FixedMath.div(fromInt(-7), fromInt(2)));
        // 1000 is scaled up before dividing and must not overflow.
        assertEquals(fromInt(250), FixedMath.div(fromInt(1000), fromInt(4)));
    }

    @Test
    public void sinAndCosAtQuadrantEdgesAndNegativeAngles() {
        int one = fromInt(1);
        // The tolerance is 1% of one.
        int tolerance = one / 100;
        // Game.pi is half a turn in the units sin takes; -pi/6 has sin -0.5 and cos about 0.866.
        int[] angles = {0, Game.pi / 2, Game.pi, 3 * Game.pi / 2, -Game.pi / 2, -Game.pi, -Game.pi / 6};
        int[] sines = {0, one, 0, -one, -one, 0, -one / 2};
        int[] cosines = {one, 0, -one, 0, 0, -one, one * 866 / 1000};
        for (int i = 0; i < angles.length; i++) {
            assertEquals("sin " + angles[i], sines[i], FixedMath.sin(angles[i]), tolerance);
            assertEquals("cos " + angles[i], cosines[i], FixedMath.cos(angles[i]), tolerance);
        }
    }

    @Test
    public void angleToIsUnsignedAcrossQuadrantsAndDistanceIsTheLengthBetweenPoints() {
        Vector2 right = new Vector2(fromInt(1), 0);
        // Vectors below and above the x axis both give 90, because the angle is unsigned.
        assertEquals(90, right.angleTo(new Vector2(0, fromInt(-1))));
        assertEquals(90, right.angleTo(new Vector2(0, fromInt(1))));
        assertEquals(180, right.angleTo(new Vector2(fromInt(-1), 0)));
        assertEquals(45, right.angleTo(new Vector2(fromInt(1), fromInt(1))));
        assertEquals(45, right.angleTo(new Vector2(fromInt(1), fromInt(-1))));
        assertEquals(135, right.angleTo(new Vector2(fromInt(-1), fromInt(-1))));

        Vector2 a = new Vector2(fromInt(1), fromInt(2));
        // A 3-4-5 triangle; the tolerance is one raw unit because the root is truncated.
        assertEquals(fromInt(5), Vector2.distance(a, new Vector2(fromInt(4), fromInt(6))), 1);
        assertEquals(fromInt(5), Vector2.distance(new Vector2(fromInt(-3), fromInt(-4)), new Vector2()), 1);
    }

    @Test
    public void setVelocityPointsByAngleAndTheRocketTurnsWithItsFlight() {
        // Type 13 is the rocket.
        Projectile rocket = new Projectile(canvas, canvas.game, 13, 200, 100, 0);
        int speed = fromInt(100);
        int slack = fromInt(1);
        // The angle is fixed-point degrees, so fromInt(90) points straight up.
        rocket.setVelocity(speed, 0);
        assertEquals(speed, rocket.physics.velocity.x, slack);
        assertEquals(0, rocket.physics.velocity.y, slack);
        // Screen y grows downward, so up is negative y.
        rocket.setVelocity(speed, fromInt(90));
        assertEquals(0, rocket.physics.velocity.x, slack);
        assertEquals(-speed, rocket.physics.velocity.y, slack);
        rocket.setVelocity(speed, fromInt(180));
        assertEquals(-speed, rocket.physics.velocity.x, slack);
        assertEquals(0, rocket.physics.velocity.y, slack);

        // One of the 8 frames per 45 degrees: each turn of the heading moves one frame on.
        int[] frames = new int[8];
        for (int k = 0; k < 8; k++) {
            // Angles 20, 65, ..., 335 stay clear of the 45-degree boundaries, so each lies well
            // inside one frame.
            rocket.setVelocity(speed, fromInt(20 + 45 * k));
            // update, here with a null world, picks the frame from the heading.
            rocket.update(null);
            frames[k] = rocket.frame;
            assertTrue("frame " + frames[k], frames[k] >= 0 && frames[k] < 8);
        }
        // turn is 1 or 7, depending on which way the frames count; every later step must match it,
        // wrapping from 7 to 0.
        int turn = (frames[1] - frames[0] + 8) % 8;
        assertTrue(turn == 1 || turn == 7);
        for (int k = 1; k < 8; k++) {
            assertEquals(turn, (frames[(k + 1) % 8] - frames[k] + 8) % 8);
        }
    }

    @Test
    public void carveClearsOnlyWithinItsRadiusAndIsSolidIsFalseOutsideTheWorld() {
        // Pixel 224, 460 lies deep in the loaded land, at cell 112, 230.
        assertTrue(Terrain.solidAt(224, 460));
        Terrain.carve(224, 460, 20);
        assertFalse(Terrain.solidAt(224, 460));
        // Pixel 236 is 6 cells from the centre and is cleared; 246 and 202 are 11 away and stay
        // land.
        assertFalse(Terrain.solidAt(236, 460));
        assertTrue(Terrain.solidAt(246, 460));
        assertTrue(Terrain.solidAt(202, 460));
        // Cell row 242 is 12 cells below, and cell 120, 238 is about 11.3 cells off the diagonal.
        assertTrue(Terrain.solidAt(224, 484));
        assertTrue(Terrain.solidAt(240, 476));

        // Row 250 is land over cells 14..209, so a missed bound would read land next door.
        assertFalse(Terrain.isSolid(-1, 250, 10));
        assertFalse(Terrain.isSolid(7, 250, 20));
        assertFalse(Terrain.isSolid(3, -1, 0));
        assertFalse(Terrain.isSolid(3, 256, 0));
        assertFalse(Terrain.isSolid(3, 250, -1));
        assertFalse(Terrain.isSolid(3, 250, 32));
        // Word 6 bit 10 is cell 202, word 0 bit 20 is cell 20, and word 3 bit 0 is cell 96, all
        // inside 14..209.
        assertTrue(Terrain.isSolid(6, 250, 10));
        assertTrue(Terrain.isSolid(0, 250, 20));
        assertTrue(Terrain.isSolid(3, 250, 0));
    }

    @Test
    public void loadingBuildsEveryColumnAndEndsInMode1() {
        // Stage 2 builds a new land over the loaded one.
        Terrain.loadStage = 2;
        // The loop ends after the stage 88 call.
        while (Terrain.loadStage < 89) {
            Terrain.loadStep();
            assertEquals("stage " + Terrain.loadStage, Terrain.loadStage >= 88 ? 1 : 0, Terrain.mode);
        }
        for (int x = 0; x < 448; x += 2) {
            // The bottom pixel row 510 is land over exactly x 28..419, the cell columns 14..209.
            assertEquals("x " + x, x >= 28 && x < 420, Terrain.solidAt(x, 510));
        }
    }

    @Test
    public void cameraKeepsTheViewInsideTheWorldAtItsCorners() {
        Camera camera = canvas.game.camera;
        // The camera's mode is saved here and restored at the end for later tests.
        int mode = (Integer) get(Camera.class, camera, "mode");
        camera.setMode(1);
        // At both corners the offsets are clamped so the view stays inside the 448 x 512 world;
        // the largest offset is world size less screen size.
        camera.setPosition(0, 0);
        camera.draw(graphics());
        assertEquals(0, Terrain.offsetX());
        assertEquals(0, Terrain.offsetY());
        camera.setPosition(448, 512);
        camera.draw(graphics());
        assertEquals(448 - canvas.width, Terrain.offsetX());
        assertEquals(512 - canvas.height, Terrain.offsetY());
        assertTrue(camera.isDone());
        camera.setMode(mode);
    }

    @Test
    public void aRocketStopsOnTheLandWithFlag4() {
        flatLand(300);
        // The rocket starts at rest at 200, 250, 50 pixels above the plain, and falls under
        // gravity.
        Projectile rocket = new Projectile(canvas, canvas.game, 13, 200, 250, 0);
        for (int i = 0; i < 300 && (rocket.flags & 4) == 0; i++) {
            fly(rocket);
        }
        assertEquals(4, rocket.flags & 4);
        int x = toInt(rocket.physics.position.x);
        int y = toInt(rocket.physics.position.y);
        assertTrue(Terrain.solidAt(x, y));
        // It must stop at the land top, not sink past row 304.
        assertTrue("y " + y, y < 304);
        assertEquals(0, rocket.physics.velocity.y);
    }

    @Test
    public void aShotAboveTheTopIsOutsideTheWorldButARocketStillFallsBack() {
        flatLand(300);
        // A separate PhysicsWorld from the match's, so stepping it leaves the battle alone.
        PhysicsWorld world = new PhysicsWorld(canvas, canvas.game);
        Projectile shell = new Projectile(canvas, canvas.game, 1, 200, 280, 0);
        // Shot straight up at 200 from y 280, the shell leaves the top of the world: flags bit 128
        // is set and state becomes 1.
        shell.setVelocity(fromInt(200), fromInt(90));
        world.add(shell);
        for (int i = 0; i < 40 && shell.state == 0; i++) {
            // Each world step is 1/20 second.
            world.step(fromInt(1) / 20);
            world.tick();
        }
        assertEquals(128, shell.flags & 128);
        assertEquals(1, shell.state);

        // A rocket fired up from y 50 also passes the top but comes back down; it ends with flag 4
        // set and 128 clear again.
        Projectile rocket = new Projectile(canvas, canvas.game, 13, 200, 50, 0);
        rocket.setVelocity(fromInt(300), fromInt(90));
        boolean above = false;
        for (int i = 0; i < 600 && (rocket.flags & 4) == 0; i++) {
            fly(rocket);
            above |= (rocket.flags & 128) != 0;
        }
        assertTrue(above);
        assertEquals(4, rocket.flags & (4 | 128));
    }

    @Test
    public void aShotTriedFromAWormsFootLeavesFlatLandButHitsARisingSlopeAsAFiredOneDoes() {
        flatLand(300);
        // The foot line of a worm standing on the plain at 300.
        int foot = 300 + PhysicsBody.FOOT - 1;
        // At 45 degrees from the foot, the ground it starts in does not stop it, and it flies past
        // x 150.
        assertTrue(toInt(rocketFrom(foot, 45).physics.position.x) > 150);
        // A slope rising 1:1 from x 110.
        for (int column = 55; column < 210; column++) {
            // Fills from cell row 205 - column: column 55, x 110, starts at row 150, the plain,
            // and each column right starts one cell higher.
            for (int row = Math.max(0, 205 - column); row < 150; row++) {
                Terrain.setCell(column, row, BROWN);
            }
        }
        for (int angle = 10; angle <= 60; angle += 10) {
            Projectile tried = rocketFrom(foot, angle);
            // The same shot fired 12 pixels higher, clear of the ground, shows where a fired
            // rocket hits; the tried one must hit within 20 pixels of that.
            int fired = toInt(rocketFrom(foot - 12, angle).physics.position.x);
            assertEquals(4, tried.flags & 4);
            assertEquals("angle " + angle, fired, toInt(tried.physics.position.x), 20);
        }
    }

    @Test
    public void aGrenadeBouncesAndThenRestsWithoutFlag4() {
        flatLand(300);
        // Type 14 is the grenade, dropped from y 250.
        Projectile grenade = new Projectile(canvas, canvas.game, 14, 200, 250, 0);
        boolean fell = false;
        boolean bounced = false;
        for (int i = 0; i < 600; i++) {
            fly(grenade);
            // Touching land never sets flag 4 on a grenade, unlike a rocket.
            assertEquals(0, grenade.flags & 4);
            fell |= grenade.physics.velocity.y > 0;
            // A bounce means rising after having fallen.
            bounced |= fell && grenade.physics.velocity.y < 0;
        }
        assertTrue(bounced);
        Vector2 rest = new Vector2(grenade.physics.position.x, grenade.physics.position.y);
        // After 600 steps the grenade is at rest: one more step leaves it in place on the plain
        // top.
        fly(grenade);
        assertEquals(rest.x, grenade.physics.position.x);
        assertEquals(rest.y, grenade.physics.position.y);
        assertTrue(toInt(rest.y) >= 296 && toInt(rest.y) < 304);
    }

    @Test
    public void aWormClimbsStepsUpTo4PixelsAndIsBlockedByHigherWalls() {
        flatLand(300);
        // Cells are 2 x 2 pixels: three rows make a 6 pixel wall at x 120.
        for (int row = 147; row < 150; row++) {
            Terrain.setCell(60, row, BROWN);
        }
        // At 60 pixels a second from x 100, the worm reaches the wall at 120 well within the
        // steps.
        Projectile worm = walk(150);
        // Flag 0x400000 records that a wall blocked the walk at some step.
        assertEquals(0x400000, blocked & 0x400000);
        assertTrue(toInt(worm.physics.position.x) < 120);

        flatLand(300);
        // A 2-pixel step at x 120 and a 4-pixel one at x 140, both low enough to climb.
        Terrain.setCell(60, 149, BROWN);
        Terrain.setCell(70, 148, BROWN);
        Terrain.setCell(70, 149, BROWN);
        worm = walk(150);
        assertEquals(0, blocked & 0x400000);
        assertTrue(toInt(worm.physics.position.x) > 145);
        // The highest foot is the plain's foot line lifted by the 4-pixel step.
        assertEquals(300 - 4 + PhysicsBody.FOOT - 1, highest);
    }

    @Test
    public void aWalkingWormDropsWhereItStepsOffAnEdge() {
        flatLand(300);
        // Clears from cell column 70 rightward over rows 150..199, so the plain ends at x 140 with
        // a 100-pixel drop.
        for (int column = 70; column < 224; column++) {
            for (int row = 150; row < 200; row++) {
                Terrain.setCell(column, row, Game.skyColor);
            }
        }
        Projectile worm = walk(130);
        // Well below the plain, yet still at x 140 within a pixel: the worm drops straight down
        // where it stepped off.
        assertTrue(toInt(worm.physics.position.y) > 330);
        assertEquals(140, toInt(worm.physics.position.x), 1);
    }

    @Test
    public void aFallingWormIsNotReadyUntilItLands() {
        flatLand(300);
        PhysicsWorld world = new PhysicsWorld(canvas, canvas.game);
        // A worm made 100 pixels above the plain, at 200, 200.
        Projectile worm = new Projectile(canvas, canvas.game, "Ash", 0, 200, 200, 100);
        world.add(worm);
        world.step(fromInt(1) / 20);
        assertEquals(0, worm.flags & 2);
        // The world is not ready while the falling worm lacks ground bit 2.
        assertFalse(world.isReady());
        for (int i = 0; i < 100 && (worm.flags & 2) == 0; i++) {
            assertFalse(world.isReady());
            world.step(fromInt(1) / 20);
        }
        assertEquals(2, worm.flags & 2);
        assertTrue(world.isReady());
        // It comes to rest on the foot line.
        assertEquals(300 + PhysicsBody.FOOT - 1, toInt(worm.physics.position.y));
    }

    @Test
    public void aTumblingWormStopsWhereItComesDownEvenBesideAWall() {
        flatLand(300);
        // A 20 pixel wall at x 150.
        for (int row = 140; row < 150; row++) {
            Terrain.setCell(75, row, BROWN);
        }
        PhysicsWorld world = new PhysicsWorld(canvas, canvas.game);
        Projectile worm = new Projectile(canvas, canvas.game, "Ash", 0, 120, 0, 100);
        place(worm, 120);
        world.add(worm);
        // Flags set by hand as for a tumbling worm: 512 on and ground bit 2 off. It moves right at
        // 80 toward the wall 30 pixels away.
        worm.flags = (worm.flags | 512) & ~2;
        worm.physics.velocity.x = fromInt(80);
        for (int i = 0; i < 20; i++) {
            world.step(fromInt(1) / 20);
            world.tick();
        }
        assertEquals(0, worm.state);
        // After 20 steps it is at rest on its starting x, and the world is ready.
        assertEquals(120, toInt(worm.physics.position.x));
        assertTrue(world.isReady());
    }

    @Test
    public void aBlastHurtsWormsInReachOnceAndNearerOnesMore() {
        PhysicsWorld world = new PhysicsWorld(canvas, canvas.game);
        // A type 3 blast at 200, 100; with flag 512 set, it hurts worms on the next world step.
        Projectile blast = new Projectile(canvas, canvas.game, 3, 200, 100, 1);
        blast.flags |= 512;
        world.add(blast);
        Projectile near = new Projectile(canvas, canvas.game, "Ash", 0, 210, 100, 100);
        Projectile far = new Projectile(canvas, canvas.game, "Blaze", 0, 170, 100, 100);
        // near is 10 pixels right of the blast, far 30 left, and edge 50 right, out of reach.
        Projectile edge = new Projectile(canvas, canvas.game, "Cinder", 0, 250, 100, 100);
        world.add(near);
        world.add(far);
        world.add(edge);
        world.step(fromInt(1) / 20);
        assertTrue(near.healthChange < far.healthChange);
        assertTrue(far.healthChange < 0);
        assertEquals(0, edge.healthChange);
        // Bit 512 stays clear on a worm out of reach.
        assertEquals(0, edge.flags & 512);
        // Worms are pushed away from the centre: near to the right, far to the left.
        assertTrue(near.physics.velocity.x > 0);
        assertTrue(far.physics.velocity.x < 0);
        int nearChange = near.healthChange;
        int farChange = far.healthChange;
        // A second step changes no health, so each worm is hurt only once per blast.
        world.step(fromInt(1) / 20);
        assertEquals(nearChange, near.healthChange);
        assertEquals(farChange, far.healthChange);
    }

    @Test
    public void endTurnPassesToTheNextLivingWorm() {
        Team team = team(0);
        // Bit i of aliveMask means worm i lives, so 7 is all three.
        team.aliveMask = 7;
        team.wormIndex = 0;
        team.worm = worm(0, 0);
        team.weapon = 0;
        team.endTurn();
        assertEquals(1, team.wormIndex);
        assertSame(worm(0, 1), team.worm);
        // With worm 2 removed, the turn from worm 1 skips it and wraps to worm 0.
        team.removeWorm(2);
        team.endTurn();
        assertEquals(0, team.wormIndex);
        assertSame(worm(0, 0), team.worm);
        // The mask is put back for later tests.
        team.aliveMask = 7;
    }

    @Test
    public void endTurnSpendsLimitedAmmoDownToZeroOnly() {
        Team team = team(0);
        // A copy of the ammo array is kept and put back at the end.
        int[] ammo = team.ammo.clone();
        team.weapon = 2;
        team.ammo[2] = 3;
        // Each endTurn spends one round of the current weapon, stopping at 0.
        for (int expected : new int[] {2, 1, 0, 0}) {
            team.endTurn();
            assertEquals(expected, team.ammo[2]);
        }
        team.weapon = 0;
        // -1 rounds is left unchanged by endTurn.
        team.ammo[0] = -1;
        team.endTurn();
        assertEquals(-1, team.ammo[0]);
        team.ammo = ammo;
    }

    @Test
    public void aTeamIsActiveOnlyWhenNoAllyHasWormsLeft() {
        Team red = team(0);
        Team blue = team(1);
        // wormTeam is the side a team plays for.
        int side = blue.wormTeam;
        int alive = blue.aliveCount;
        assertNotEquals(red.wormTeam, side);
        blue.aliveCount = 3;
        // Red is active while blue is on another side; with blue on red's side and worms left it
        // is not, and once blue has none it is again.
        assertTrue(red.computeActive());
        blue.wormTeam = red.wormTeam;
        assertFalse(red.computeActive());
        blue.aliveCount = 0;
        assertTrue(red.computeActive());
        blue.wormTeam = side;
        blue.aliveCount = alive;
    }

    @Test
    public void teamsOfOneColourAreOneSideSoTheLoneTeamPlaysEveryOtherTurn() {
        int[] kinds = Game.teamKinds;
        int colour = Game.teamColors[1];
        try {
            // Three human teams with the fourth slot empty; the first two are given one colour.
            Game.teamKinds = new int[] {0, 0, 0, 4};
            Game.teamColors[1] = Game.teamColors[0];
            BattleScreen match = battle();
            assertEquals(team(0).wormTeam, team(1).wormTeam);
            StringBuilder order = new StringBuilder();
            for (int turn = 0; turn < 4; turn++) {
                int current = BattleScreen.currentTeam;
                order.append(current);
                key(48);
                set(BattleScreen.class, null, "turnSecondsLeft", (byte) 1);
                until(() -> BattleScreen.currentTeam != current && match.state == 16, 300);
            }
            // Teams 0 and 1 form one side and team 2 the other, so turns alternate sides as 0, 2,
            // 1, 2.
            assertEquals("0212", order.toString());

            // with a slot left empty the teams are packed, and those of one colour still load
            Game.teamKinds = new int[] {0, 4, 1, 4};
            battle();
            assertEquals(2, Game.teamCount);
            assertTrue(team(0).active && team(1).active);
        } finally {
            Game.teamKinds = kinds;
            Game.teamColors[1] = colour;
            // A fresh default battle for the tests that follow.
            battle();
        }
    }

    @Test
    public void lerpRandomAndCentredText() {
        long start = 1700000000000L;
        // Before the start the first value comes out, halfway the middle and after the end the
        // last. It works from a larger value to a smaller one too: 30 to 10 at 50 of 100 gives 20.
        assertEquals(10, Game.lerp(start - 50, start, 100, 10, 30));
        assertEquals(20, Game.lerp(start + 50, start, 100, 10, 30));
        assertEquals(20, Game.lerp(start + 50, start, 100, 30, 10));
        assertEquals(30, Game.lerp(start + 500, start, 100, 10, 30));
        // Halfway from 0 to fromInt(200) over 10000 gives fromInt(100), though 5000 times the raw
        // end value is past int range.
        assertEquals(fromInt(100), Game.lerp(start + 5000, start, 10000, 0, fromInt(200)));

        boolean min = false;
        boolean max = false;
        for (int i = 0; i < 2000; i++) {
            // Both ends are included: 2000 draws must produce both -2 and 3.
            int n = canvas.game.random(-2, 3);
            assertTrue("" + n, n >= -2 && n <= 3);
            min |= n == -2;
            max |= n == 3;
        }
        assertTrue(min && max);

        int width = canvas.width;
        Image image = Image.createImage(width, 30);
        canvas.game.drawText(image.getGraphics(), 7, 5, "Sudden death", 0xFF0000, 1);
        int[] rgb = new int[width * 30];
        image.getRGB(rgb, 0, width, 0, 0, width, 30);
        int left = width;
        int right = -1;
        for (int i = 0; i < rgb.length; i++) {
            // Any pixel unlike the top-left one is taken as text.
            if (rgb[i] != rgb[0]) {
                left = Math.min(left, i % width);
                right = Math.max(right, i % width);
            }
        }
        assertTrue(right > left);
        // Centred means equal margins, so left + right + 1 equals the width within 3.
        assertEquals(width, left + right + 1, 3);
    }

    /**
     * What walk collects: every flag the worm had at any step, and its smallest y, the highest
     * foot.
     */
    private static int blocked;
    private static int highest;

    /**
     * Walks a new worm in its walking state 1 right from x 100 for the given number of 0.01 s
     * steps, noting the flags it got and the highest foot it reached.
     */
    private static Projectile walk(int steps) {
        Projectile worm = new Projectile(canvas, canvas.game, "Ash", 0, 100, 0, 100);
        place(worm, 100);
        worm.setState(1);
        worm.physics.velocity.x = fromInt(60);
        blocked = 0;
        highest = toInt(worm.physics.position.y);
        for (int i = 0; i < steps; i++) {
            // Step, then gravity, then a move limited by maxStep, as fly does for projectiles.
            worm.physics.step();
            worm.physics.applyForce(PhysicsWorld.gravity);
            worm.physics.move(worm, Game.maxStep);
            // OR keeps a flag seen at any step even if a later step clears it.
            blocked |= worm.flags;
            highest = Math.min(highest, toInt(worm.physics.position.y));
        }
        return worm;
    }

    /**
     * Flies a rocket at power 150 from x 100 and the given y until it hits land or leaves the world.
     */
    private static Projectile rocketFrom(int y, int angle) {
        Projectile rocket = new Projectile(canvas, canvas.game, 13, 100, y, 0);
        rocket.setVelocity(fromInt(150), fromInt(angle));
        // Stops on a hit, flag 4, on leaving the world, flag 128, or after 600 steps.
        for (int i = 0; i < 600 && (rocket.flags & (4 | 128)) == 0; i++) {
            fly(rocket);
        }
        return rocket;
    }

    private static void fly(Projectile p) {
        // Unlike walk, ends with physics.fly, the projectile mover whose hits set flag 4 on the
        // rocket.
        p.physics.step();
        p.physics.applyForce(PhysicsWorld.gravity);
        p.physics.fly(p, Game.maxStep);
    }
}
