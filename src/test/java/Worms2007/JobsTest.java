package Worms2007;

import static Worms2007.Harness.*;
import static org.junit.Assert.*;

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
                assertEquals(2, worm.flags & 2);
                assertTrue(Terrain.solidAt(worm.physics.position.x >> 12, (worm.physics.position.y >> 12) - 5));
            }
        }
        assertEquals("RED TO PLAY", message());
        assertEquals(Boolean.TRUE, get(BattleScreen.class, null, "cannotAct"));
    }

    @Test
    public void pauseFreezesTheWorldResumesAndLeavesOnlyAfterTheQuestion() {
        battle();
        key(48);
        Projectile worm = team(0).worm;
        key(42);
        frames(2);
        key(-7);
        assertTrue(GameFlags.paused);
        int y = worm.physics.position.y;
        long pausedTime = Game.pausedTime;
        frames(10);
        assertEquals(y, worm.physics.position.y);
        key(-7);
        assertFalse(GameFlags.paused);
        assertTrue(Game.pausedTime >= pausedTime + 400);
        frames(2);
        assertNotEquals(y, worm.physics.position.y);

        key(-7);
        key(-6);
        assertTrue(GameFlags.showingHelp);
        key(-6);
        assertFalse(GameFlags.showingHelp);
        assertTrue(GameFlags.paused);
        key(-6);
        key(-7);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
