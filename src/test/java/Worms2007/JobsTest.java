/*
 * Plays the game as a user would. Each test sets up a battle through Harness, presses keys on the
 * shared canvas, runs frames, and checks the game's static and private state. All tests share one
 * running game, so each begins with battle or aiming, which replace the match. Tests that change
 * global settings such as teamKinds restore them in a finally block. Worm positions are fixed
 * point and are shifted right by 12 to get whole pixels.
 */
package Worms2007;

import static Worms2007.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job the game offers, each through the game as GameMidlet starts it.
 */
public class JobsTest {

    @Test
    public void startBuildsTheLandUnderTheTitlePlacesBothTeamsAndOpensTheFirstTurn() {
        GameFlags canvas = start();
        canvas.match = new BattleScreen(canvas, canvas.game);
        canvas.nextScreen = 9;
        // Stage 40 falls about halfway through loading, while the land is still being built behind
        // the title.
        until(() -> Terrain.loadStage > 40, 100);
        assertEquals(0, Terrain.mode);
        assertEquals(Boolean.TRUE, get(Camera.class, canvas.game.camera, "titleShown"));
        until(() -> canvas.match.state == 16, 400);
        assertEquals(1, Terrain.mode);
        assertEquals(Boolean.FALSE, get(Camera.class, canvas.game.camera, "titleShown"));
        assertEquals(2, Game.teamCount);
        for (int t = 0; t < 2; t++) {
            assertEquals(3, team(t).worms.size());
            for (int i = 0; i < 3; i++) {
                Projectile worm = worm(t, i);
                // Flags bit 2 is the ground bit: the jump test sees it drop in the air and come
                // back on landing.
                assertEquals(2, worm.flags & 2);
                // Each worm has come down onto land, since the point 5 pixels above its position
                // is land.
                assertTrue(Terrain.solidAt(worm.physics.position.x >> 12, (worm.physics.position.y >> 12) - 5));
            }
        }
        assertEquals("RED TO PLAY", message());
        // The side cannot act until the first key is pressed.
        assertEquals(Boolean.TRUE, get(BattleScreen.class, null, "cannotAct"));
    }

    @Test
    public void pauseFreezesTheWorldResumesAndLeavesOnlyAfterTheQuestion() {
        battle();
        // Key 48 starts the turn and star makes the worm jump, so its y is still changing when the
        // pause comes.
        key(48);
        Projectile worm = team(0).worm;
        key(42);
        frames(2);
        key(-7);
        assertTrue(GameFlags.paused);
        int y = worm.physics.position.y;
        long pausedTime = Game.pausedTime;
        // Ten frames of 45 ms sleeps: the worm's height must not change while paused.
        frames(10);
        assertEquals(y, worm.physics.position.y);
        key(-7);
        assertFalse(GameFlags.paused);
        // The time spent paused, at least those 450 ms less slack, is added to Game.pausedTime.
        assertTrue(Game.pausedTime >= pausedTime + 400);
        frames(2);
        assertNotEquals(y, worm.physics.position.y);

        // Pause, then -6 asks to quit, a second -6 backs out but stays paused, and -6 then -7
        // confirms and ends the MIDlet.
        key(-7);
        key(-6);
        assertTrue(GameFlags.confirmingQuit);
        key(-6);
        assertFalse(GameFlags.confirmingQuit);
        assertTrue(GameFlags.paused);
        key(-6);
        key(-7);
        // A different current MIDlet means the game has ended; the next test's start launches a
        // new one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Pixel x of each side's three worms, all inside the 28..419 land strip that flatLand builds.
     */
    private static final int[] RED = {100, 150, 200};
    private static final int[] BLUE = {260, 320, 380};

    @Test
    public void humanTurnWaitsForAKeyThenItsClockRunsAndEndsTheTurnAtZero() {
        BattleScreen match = battle();
        frames(5);
        assertEquals(16, match.state);
        // Key 48 leaves waiting state 16 for aiming state 2 and starts the 45 second clock.
        key(48);
        assertEquals(2, match.state);
        assertEquals(Boolean.FALSE, get(BattleScreen.class, null, "cannotAct"));
        assertEquals((byte) 45, get(BattleScreen.class, null, "turnSecondsLeft"));
        // 25 frames of 45 ms is 1125 ms, just over one second.
        frames(25);
        assertEquals((byte) 44, get(BattleScreen.class, null, "turnSecondsLeft"));
        set(BattleScreen.class, null, "turnSecondsLeft", (byte) 1);
        // From one second left, the clock reaches zero within 30 frames and the turn moves to
        // state 15.
        until(() -> match.state == 15, 30);
    }

    @Test
    public void upAndDownTurnTheAimByTenDegreesWithinNinetyAndTheArrowFollows() {
        BattleScreen match = aiming(RED, BLUE);
        // Each press moves the aim 10 degrees: -1 and 50 raise it, and 56 and -2 lower it.
        key(-1);
        assertEquals(10, BattleScreen.aimAngle);
        key(56);
        key(56);
        assertEquals(-10, BattleScreen.aimAngle);
        // Twelve frames of -2 from -10 would go past -90 if the aim were not held there.
        hold(-2, 12);
        assertEquals(-90, BattleScreen.aimAngle);
        // Twenty frames of 50 from -90 would likewise pass 90.
        hold(50, 20);
        assertEquals(90, BattleScreen.aimAngle);
        // The aim arrow (pure red) stands straight above the worm.
        Image image = Image.createImage(canvas.width, canvas.height);
        match.paint(image.getGraphics());
        Projectile worm = team(0).worm;
        // The first match in scan order is the arrow's topmost pixel.
        int[] arrow = find(image, 0xFF2020);
        assertTrue(arrow[1] < worm.screenY - 10);
        assertTrue(Math.abs(arrow[0] - (worm.screenX + 2)) <= 6);
    }

    /**
     * The top-left of the first pixel of the colour in the image, or -1s.
     */
    private static int[] find(Image image, int colour) {
        // getRGB fills the array row by row, so index i is column i % width, row i / width. The
        // mask drops alpha so only the colour is compared.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == colour) {
                return new int[] {i % image.getWidth(), i / image.getWidth()};
            }
        }
        return new int[] {-1, -1};
    }

    @Test
    public void leftAndRightWalkTheWormOverTheLandAndReleasingStopsIt() {
        aiming(RED, BLUE);
        Projectile worm = team(0).worm;
        // a 2 px step on the way right
        for (int x = 110; x < 240; x++) {
            Terrain.setCell(x / 2, 149, 0x8A5A2B);
        }
        int y = worm.physics.position.y >> 12;
        // Holding -4 walks right: flags bit 1 clears and the worm climbs onto the step.
        hold(-4, 30);
        int x = worm.physics.position.x >> 12;
        assertTrue(x > 110);
        assertEquals(0, worm.flags & 1);
        assertEquals(y - 2, worm.physics.position.y >> 12);
        // Once the key is released, the worm comes to state 0 and keeps its x.
        frames(3);
        assertEquals(0, worm.state);
        assertEquals(x, worm.physics.position.x >> 12);
        // Key 52 walks left and sets flags bit 1, the facing-left bit the fire punch test sets by
        // hand.
        hold(52, 10);
        assertEquals(1, worm.flags & 1);
        assertTrue((worm.physics.position.x >> 12) < x);
    }

    @Test
    public void hashJumpsForwardOrBackAndStarJumpsUpOrFlipsOnlyFromTheGround() {
        BattleScreen match = aiming(RED, BLUE);
        Projectile worm = team(0).worm;
        // On the press the worm is still grounded; eight frames later it is in the air moving
        // forward.
        key(35);
        assertEquals(2, worm.flags & 2);
        frames(8);
        assertTrue(worm.physics.velocity.x > 0);
        assertEquals(0, worm.flags & 2);
        until(() -> worm.state == 0 && (worm.flags & 2) == 2, 60);

        // Two presses of hash, one frame apart, make a backward jump.
        key(35);
        key(35);
        assertTrue(worm.physics.velocity.x < 0);
        // in the air a jump key does nothing
        int velocityX = worm.physics.velocity.x;
        key(42);
        assertEquals(velocityX, worm.physics.velocity.x);
        until(() -> worm.state == 0 && (worm.flags & 2) == 2, 60);

        // A single star jumps straight up with no sideways speed.
        key(42);
        assertEquals(0, worm.physics.velocity.x);
        assertTrue(worm.physics.velocity.y < 0);
        until(() -> worm.state == 0 && (worm.flags & 2) == 2, 60);
        // Two stars make the flip: state 14, moving backward, while the battle stays in aiming
        // state 2.
        key(42);
        key(42);
        assertEquals(14, worm.state);
        assertTrue(worm.physics.velocity.x < 0);
        assertEquals(2, match.state);
    }

    @Test
    public void weaponMenuMovesOverFiveSlotsAndPicksOnlyOnesWithRoundsLeft() {
        BattleScreen match = aiming(RED, BLUE);
        // Key -6 opens the menu in state 3. From slot 0, -3 wraps back to slot 4, then -4 wraps on
        // to 0 and 54 moves to 1.
        key(-6);
        assertEquals(3, match.state);
        key(-3);
        assertEquals((byte) 4, get(BattleScreen.class, null, "weaponIndex"));
        key(-4);
        key(54);
        assertEquals((byte) 1, get(BattleScreen.class, null, "weaponIndex"));
        // Slot 2 has no rounds left: -4 moves onto it, but -5 does not pick it and the menu stays
        // open.
        team(0).ammo[2] = 0;
        key(-4);
        key(-5);
        assertEquals(3, match.state);
        // Move on to slot 3; key 53 picks it and closes the menu.
        key(-4);
        key(53);
        assertEquals(2, match.state);
        assertEquals(3, team(0).weapon);
        // Reopened on slot 3, two -3 presses pass the empty slot 2 to reach slot 1, and -6 picks
        // it.
        key(-6);
        key(-3);
        key(-3);
        key(-6);
        assertEquals(1, team(0).weapon);
    }

    @Test
    public void sevenCyclesTheDifficultyAndNineTurnsTheSoundOnAndOff() {
        aiming(RED, BLUE);
        // Difficulty runs 0..3, and key 7 wraps from 3 back to 0.
        Game.difficulty = 2;
        key(55);
        assertEquals(3, Game.difficulty);
        key(55);
        assertEquals(0, Game.difficulty);
        // Key 9 flips soundOn on each press.
        boolean sound = Game.soundOn;
        key(57);
        assertEquals(!sound, Game.soundOn);
        key(57);
        assertEquals(sound, Game.soundOn);
    }

    @Test
    public void oneFreesTheCameraWhoseArrowsMoveItAndOneAgainGoesBackToAiming() {
        BattleScreen match = aiming(RED, BLUE);
        // The frames let the camera come to the worm, because x is compared again after aiming
        // resumes.
        frames(20);
        key(49);
        assertEquals(4, match.state);
        int x = Terrain.offsetX();
        hold(-4, 10);
        frames(10);
        // Ten frames held plus ten to settle must move the view more than 40 pixels.
        assertTrue(Terrain.offsetX() > x + 40);
        int y = Terrain.offsetY();
        hold(-1, 10);
        frames(10);
        assertTrue(Terrain.offsetY() < y - 40);
        // Back in aiming, the camera returns to the same x it had on the worm.
        key(49);
        assertEquals(2, match.state);
        frames(20);
        assertEquals(x, Terrain.offsetX());
    }

    /**
     * Picks the weapon slot from the menu.
     */
    private static void pick(int slot) {
        // Opens the menu, moves slot times with -4 and picks with -5. This assumes the menu opens
        // on slot 0, as in a new battle.
        key(-6);
        for (int i = 0; i < slot; i++) {
            key(-4);
        }
        key(-5);
    }

    private static java.util.Vector objects() {
        // The match world's list of objects, read by reflection; each entry is cast to Projectile.
        return (java.util.Vector) get(PhysicsWorld.class, canvas.match.world, "objects");
    }

    private static int count(int type) {
        int count = 0;
        // Calls objects() on each pass, so it counts the list as it is at the moment of the call.
        for (int i = 0; i < objects().size(); i++) {
            if (((Projectile) objects().elementAt(i)).type == type) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void threeCyclesTheFuseAndTheThrownGrenadeExplodesWhenItRunsOut() {
        aiming(RED, BLUE);
        pick(1);
        // Each press of key 3 moves the fuse on by one second, wrapping from 5 to 1.
        String[] seconds = {"4", "5", "1"};
        for (int i = 0; i < seconds.length; i++) {
            key(51);
            assertEquals(seconds[i] + " SECOND FUSE", message());
        }
        key(-5);
        frames(2);
        Projectile grenade = BattleScreen.activeSprite;
        assertEquals(14, grenade.type);
        // fuseTime is in milliseconds, so one second is 1000.
        assertEquals(1000, grenade.fuseTime);
        long thrown = System.currentTimeMillis();
        // Flags bit 8 is set when the fuse runs out, and a single type 3 object, the blast,
        // appears.
        until(() -> (grenade.flags & 8) == 8, 60);
        long fuse = System.currentTimeMillis() - thrown;
        // Wall-clock check: 1000 ms, with slack for the 45 ms frame steps.
        assertTrue(fuse > 850 && fuse < 1600);
        assertEquals(1, count(3));
    }

    @Test
    public void holdingFireChargesTheShotAndEachWeaponFlies() {
        // bazooka: charged by the frames the key is held, drifted by the wind
        aiming(RED, BLUE);
        // Holding 50 for 20 frames raises the aim to 90, so the rocket goes straight up.
        hold(50, 20);
        canvas.keyPressed(-5);
        frames(12);
        assertEquals(110, get(BattleScreen.class, null, "power"));
        // A strong wind set just before release drifts the rising rocket to the right of its worm
        // at 100.
        PhysicsWorld.wind.x = FixedMath.fromInt(300);
        canvas.keyReleased(-5);
        frame();
        Projectile rocket = BattleScreen.activeSprite;
        assertEquals(13, rocket.type);
        assertTrue(rocket.physics.velocity.y < FixedMath.fromInt(-80));
        until(() -> (rocket.flags & 8) == 8, 80);
        assertTrue((rocket.physics.position.x >> 12) > 110);

        // bazooka fired left into a wall: it blasts there, as one fired right does
        aiming(new int[] {200, 60, 110}, BLUE);
        for (int column = 85; column < 95; column++) {
            for (int row = 100; row < 150; row++) {
                Terrain.setCell(column, row, 0x8A5A2B);
            }
        }
        // Facing left with no wind, the worm aims 10 degrees up with one press of 50 and fires
        // after a 12-frame charge.
        team(0).worm.flags |= 1;
        PhysicsWorld.wind.x = 0;
        key(50);
        hold(-5, 12);
        // Point 188, 293 lies in the wall and becomes sky only if the rocket blew up against it.
        until(() -> !Terrain.solidAt(188, 293), 60);

        // cluster bomb: five bomblets when its fuse runs out, which blast where they land
        aiming(RED, BLUE);
        // Slot 2 is the cluster bomb, fired at once by -5.
        pick(2);
        key(-5);
        frames(2);
        Projectile cluster = BattleScreen.activeSprite;
        until(() -> (cluster.flags & 8) == 8, 90);
        // One frame after its blast the five type 17 bomblets are in the world, and all are gone
        // within 120 frames.
        frame();
        assertEquals(5, count(17));
        until(() -> count(17) == 0, 120);

        // shotgun: two straight shells at power 200, aimed in 2 degree steps between them
        BattleScreen match = aiming(RED, BLUE);
        // Slot 4 is the shotgun. Fired at aim 0, the shell flies flat right at speed 200, within 8
        // raw units.
        pick(4);
        key(-5);
        frame();
        Projectile shell = BattleScreen.activeSprite;
        assertEquals(1, shell.type);
        assertEquals(FixedMath.fromInt(200), shell.physics.velocity.x, 8);
        assertEquals(0, shell.physics.velocity.y);
        // State 9 waits for the second shell; one press of 50 there moves the aim 2 degrees, not
        // 10.
        until(() -> match.state == 9, 150);
        key(50);
        assertEquals(2, BattleScreen.aimAngle);
        key(-5);
        frame();
        // The second shot is a new shell object, and the turn then ends in state 15.
        assertNotSame(shell, BattleScreen.activeSprite);
        assertEquals(1, BattleScreen.activeSprite.type);
        until(() -> match.state == 15, 150);

        // fire punch: the worm leaps up; facing left it shows mirrored frames of the sheet's 44
        aiming(RED, BLUE);
        // Slot 3 is the fire punch; facing left is set by hand through flags bit 1.
        pick(3);
        Projectile worm = team(0).worm;
        worm.flags |= 1;
        key(-5);
        // Each of the first eight frames must show the upper half, 22..43.
        for (int i = 0; i < 8; i++) {
            frame();
            assertTrue(worm.frame >= 22 && worm.frame < 44);
        }
        assertEquals(15, worm.state);
        assertTrue(worm.physics.velocity.y < 0);
    }

    @Test
    public void aBlastCarvesShakesThrowsDebrisAndHurtsWormsInReachThenTheHealthFalls() {
        // Red worm 0 at 200 and blue worm 0 at 225 stand close together; the other worms are far
        // off.
        BattleScreen match = aiming(new int[] {200, 60, 110}, new int[] {225, 340, 400});
        Projectile red = worm(0, 0);
        Projectile blue = worm(1, 0);
        pick(1);
        // Three presses of key 3 bring the fuse to 1 second.
        key(51);
        key(51);
        key(51);
        key(-5);
        frames(2);
        Projectile grenade = BattleScreen.activeSprite;
        until(() -> (grenade.flags & 8) == 8, 60);
        // The blast centre in pixels, taken on the frame the grenade goes off.
        int x = grenade.physics.position.x >> 12;
        int y = grenade.physics.position.y >> 12;
        // Four frames let the carve happen: the centre is then sky, while 40 pixels below is still
        // land.
        frames(4);
        assertFalse(Terrain.solidAt(x, y));
        assertTrue(Terrain.solidAt(x, y + 40));
        assertTrue((Integer) get(BattleScreen.class, null, "shakeDuration") > 0);
        // Live particles are counted as the thrown debris.
        int[] life = (int[]) get(Particles.class, canvas.game.particles, "life");
        int pieces = 0;
        for (int i = 0; i < life.length; i++) {
            pieces += life[i] > 0 ? 1 : 0;
        }
        assertTrue(pieces > 0);
        // healthChange holds a pending change, negative for damage, so negating it gives the
        // damage.
        int redDamage = -red.healthChange;
        int blueDamage = -blue.healthChange;
        assertTrue(redDamage > blueDamage && blueDamage > 0);
        assertEquals(0, worm(1, 1).healthChange);
        assertEquals(3, blue.state);
        // The pending changes run down to 0 as they move into value, the health, which starts at
        // 100.
        until(() -> blue.healthChange == 0 && red.healthChange == 0, 200);
        assertEquals(100 - redDamage, red.value);
        assertEquals(100 - blueDamage, blue.value);
        // Blue's side total was three worms of 100, less the damage.
        assertEquals(300 - blueDamage, match.teamHealth[1][0]);
    }

    @Test
    public void aWormHurtInItsOwnTurnEndsItAndTheNextSidePlaysWithNewWind() {
        BattleScreen match = aiming(RED, BLUE);
        // A pending loss on the active worm ends its turn, giving state 8 on the next frame.
        team(0).worm.healthChange = -5;
        frame();
        assertEquals(8, match.state);
        // State 17 starts the next side's turn; blue plays, with a new wind within 300 pixels
        // either way.
        until(() -> match.state == 17, 200);
        assertEquals(1, BattleScreen.currentTeam);
        assertEquals("BLUE TO PLAY", message());
        assertTrue(Math.abs(PhysicsWorld.wind.x >> 12) <= 300);
        // The 5 has been taken from 100.
        assertEquals(95, worm(0, 0).value);
    }

    /**
     * Ends the human turn the way its clock does.
     */
    private static void runOutTheClock() {
        set(BattleScreen.class, null, "turnSecondsLeft", (byte) 1);
    }

    @Test
    public void theComputerAimsAtTheNearestEnemyAndFiresOrWalksWhenNoShotReaches() {
        // Blue stands at 300, 360 and 410. After red's clock runs out, blue's computer turn
        // starts.
        BattleScreen match = aiming(RED, new int[] {300, 360, 410});
        runOutTheClock();
        until(() -> match.state == 17, 250);
        // Wind is zeroed before the shot so that it does not drift.
        PhysicsWorld.wind.x = 0;
        until(() -> match.state == 31, 10);
        // Red worm 2, at 200, is the red worm nearest blue worm 0 at 300.
        assertSame(worm(0, 2), team(1).target);
        Projectile shot = BattleScreen.activeSprite;
        assertTrue(shot.type == 13 || shot.type == 14);
        until(() -> (shot.flags & 8) == 8, 150);
        // The shot comes down within 100 pixels of that target.
        assertTrue(Math.abs((shot.physics.position.x >> 12) - 200) < 100);

        // an enemy 20 px away is in reach of no weapon: the worm walks on until a wall stops it
        BattleScreen next = aiming(new int[] {60, 110, 200}, new int[] {220, 360, 410});
        // A wall at cell 80 covers pixels 160..161 by 280..299. It is 20 pixels high, far above
        // the 4 a worm can climb.
        for (int row = 140; row < 150; row++) {
            Terrain.setCell(80, row, 0x8A5A2B);
        }
        runOutTheClock();
        // State 20 is the walk, and the worm ends near x 169, stopped against the wall.
        until(() -> next.state == 20, 250);
        until(() -> next.state != 20, 250);
        assertEquals(169, worm(1, 0).physics.position.x >> 12, 4);

        // walled in toward the enemy, the worm walks the other way, up to a wall at x 300
        BattleScreen walled = aiming(new int[] {60, 110, 200}, new int[] {220, 360, 410});
        // Walls at cells 109 and 150, pixels 218 and 300, 60 pixels high, box blue worm 0 in at
        // 220. State 21 walks it to the right wall.
        for (int row = 120; row < 150; row++) {
            Terrain.setCell(109, row, 0x8A5A2B);
            Terrain.setCell(150, row, 0x8A5A2B);
        }
        runOutTheClock();
        until(() -> walled.state == 20 || walled.state == 21, 250);
        assertEquals(21, walled.state);
        until(() -> walled.state != 21, 250);
        assertEquals(291, worm(1, 0).physics.position.x >> 12, 4);

        // a computer team that plays first hands the next turn to the other side
        int[] kinds = Game.teamKinds;
        try {
            // Kind 1 in slot 0 makes the first team the computer; kind 4 leaves a slot empty, as
            // in RulesTest's packing case.
            Game.teamKinds = new int[] {1, 0, 4, 4};
            canvas.match = new BattleScreen(canvas, canvas.game);
            canvas.nextScreen = 9;
            until(() -> canvas.match.state == 17, 400);
            assertEquals(0, BattleScreen.currentTeam);
            // Flat land and the usual places give the computer's turn a known field.
            flatLand(300);
            for (int i = 0; i < 3; i++) {
                place(worm(0, i), RED[i]);
                place(worm(1, i), BLUE[i]);
            }
            // The computer has 600 frames to play its turn and hand over to team 1, waiting in
            // state 16.
            until(() -> BattleScreen.currentTeam == 1 && canvas.match.state == 16, 600);
        } finally {
            Game.teamKinds = kinds;
        }
    }

    @Test
    public void aWormBelowTheWaterLineDrownsAndItsSideLosesItsHealth() {
        BattleScreen match = aiming(RED, BLUE);
        Projectile worm = worm(1, 2);
        // x 440 lies past the land strip's right edge at 420, so the worm falls into the water.
        worm.physics.position.x = FixedMath.fromInt(440);
        worm.physics.position.y = FixedMath.fromInt(200);
        until(() -> worm.state == 5, 60);
        assertEquals(0, worm.value);
        // Blue's side total loses the drowned worm's whole 100.
        assertEquals(200, match.teamHealth[1][0]);
    }

    @Test
    public void aWormAtNoHealthDiesWithABlastAndLeavesItsTeamWhoseTurnMovesOn() {
        BattleScreen match = aiming(RED, BLUE);
        Projectile worm = worm(1, 0);
        // 150 of pending damage is more than the worm's 100 health.
        worm.healthChange = -150;
        runOutTheClock();
        until(() -> worm.state == 4, 150);
        int x = worm.physics.position.x >> 12;
        // The point 5 pixels above the foot is noted before the death blast carves it.
        int y = (worm.physics.position.y >> 12) - 5;
        until(() -> worm.state == 5, 40);
        // One type 3 blast object marks the death.
        assertEquals(1, count(3));
        frames(3);
        assertFalse(Terrain.solidAt(x, y));
        until(() -> match.state == 17, 200);
        // The dead worm keeps flag 0x1000. aliveMask 6 is bits 1 and 2, so only worms 1 and 2
        // remain, and the turn passes to worm 1.
        assertEquals(0x1000, worm.flags & 0x1000);
        assertEquals(6, team(1).aliveMask);
        assertEquals(2, team(1).aliveCount);
        assertSame(worm(1, 1), team(1).worm);
    }

    @Test
    public void whenOneSideIsLeftItCelebratesAndPlayAgainLoadsABattleTheOtherSideStarts() {
        BattleScreen match = aiming(new int[] {60, 160, 260}, new int[] {330, 370, 410});
        for (int i = 0; i < 3; i++) {
            // 120 damage on each kills every red worm.
            worm(0, i).healthChange = -120;
        }
        runOutTheClock();
        until(() -> match.state == 11, 500);
        for (int i = 0; i < 3; i++) {
            // Every surviving blue worm is in state 99, the celebration.
            assertEquals(99, worm(1, i).state);
        }
        // In end state 11, -6 asks for screen 12 and -7 asks for a new battle on screen 9.
        canvas.keyPressed(-6);
        assertEquals(12, canvas.nextScreen);
        canvas.keyPressed(-7);
        assertEquals(9, canvas.nextScreen);
        until(() -> canvas.screen == 11 && match.state == 17, 400);
        // The side that did not start the last battle plays first in the new one.
        assertEquals(1, BattleScreen.currentTeam);
        assertEquals("BLUE TO PLAY", message());
    }

    @Test
    public void whenTheRoundClockRunsOutEveryWormDropsToOneHealth() {
        BattleScreen match = aiming(RED, BLUE);
        // A round timer of 0 starts sudden death at the next end of turn.
        BattleScreen.roundTimer = 0;
        runOutTheClock();
        until(() -> BattleScreen.suddenDeath, 200);
        assertEquals("SUDDEN DEATH", message());
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 3; i++) {
                // Every worm at 100 gets -99 pending, which leaves it 1.
                assertEquals(-99, worm(t, i).healthChange);
            }
        }
        until(() -> worm(0, 0).healthChange == 0, 100);
        assertEquals(1, worm(0, 0).value);
    }

    @Test
    public void theGirderIsPlacedIntoTheLandNearTheWormWhereTheViewIsClear() {
        BattleScreen match = aiming(RED, BLUE);
        // Slot 5 is given a round and chosen by reflection, since the menu's moves cover only
        // slots 0..4.
        team(0).ammo[5] = 1;
        key(-6);
        set(BattleScreen.class, null, "weaponIndex", (byte) 5);
        key(-5);
        // State 14 places a girder, shown by a type 5 marker that the arrows move.
        assertEquals(14, match.state);
        Projectile marker = BattleScreen.activeSprite;
        assertEquals(5, marker.type);
        hold(-1, 20);
        // Hash turns the marker to its next frame.
        key(35);
        assertEquals(1, marker.frame);
        frames(20);
        int x = marker.physics.position.x >> 12;
        int y = marker.physics.position.y >> 12;
        // After 20 frames the marker rests on sky. -5 lays land there, and the turn moves to state
        // 8 within 5 frames.
        assertFalse(Terrain.solidAt(x, y));
        key(-5);
        assertTrue(Terrain.solidAt(x, y));
        until(() -> match.state == 8, 5);
    }
}
