/*
 * Runs one battle as a state machine kept in the byte state: human turns use states 1 to 16 and
 * computer turns use 17 to 33. On each frame, paint first calls tickTimers and then draws the sky,
 * terrain, physics world and HUD through drawFrame and drawHud, moving the turn forward as it
 * goes. onKey handles single presses, update repeats held actions from the stored lastKey, and
 * updateState drives computer turns. Most fields are static and shared by every method:
 * currentTeam picks the team in Game.teams, activeSprite is what the camera follows, and
 * stateLocked with stateTimer holds a state for about 3 s. loadStep has to return true before
 * play, because it creates world and teamHealth, which paint reads.
 */
package Worms2007;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
    /**
     * Source of the screen width and height, nextScreen, the menu calls and frameTime, which feeds
     * the 3000 ms waits in states 7, 8, 31 and 32.
     */
    private GameFlags display;
    /**
     * Supplies the camera, text and icon drawing, arrowImage, random numbers and wormNames used
     * throughout this class.
     */
    private Game renderer;
    /**
     * Time of the last 100 ms tick counted by tickTimers.
     */
    long lastTick;
    /**
     * Milliseconds summed from display.frameTime while a shot is out; states 7, 8, 31 and 32 stop
     * waiting once it passes 3000. update state 5 and updateState state 29 set it back to 0 just
     * before the shot.
     */
    public int elapsedTime;

    /**
     * Counts 100 ms ticks; each tenth one is treated as a second of turn time.
     */
    private static byte tickCounter;

    /**
     * Aim in degrees from -90 to 90, measured up from the way the worm faces; getAimAngle turns it
     * into an absolute angle using the worm's facing bit 0x01.
     */
    public static int aimAngle;
    /**
     * Last key passed to onKey. update reads it on each call, so walking, aiming, charging and
     * camera scrolling repeat until another key arrives or releaseAim sets it to -99, the value
     * for no key.
     */
    private static int lastKey;
    /**
     * Index into Game.teams of the team whose turn it is. Several loops declare a local of the
     * same name; there the static field is reached as BattleScreen.currentTeam.
     */
    public static int currentTeam;
    /**
     * Sprite the camera follows in updateCamera, and the sprite whose bit 0x08 ends the wait in
     * states 7 and 31.
     */
    public static Projectile activeSprite;
    /**
     * Set to the new projectile when one is fired; after a 3000 ms timeout in state 7 or 31,
     * activeSprite is pointed back at it.
     */
    public static Projectile currentWorm;

    /**
     * Camera centre in world pixels. moveCamera keeps it within 0 to 448 across and 0 to 512 down,
     * the same bounds update state 14 uses for the piece being placed.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Cursor of the weapon menu, 0 to 4; state 1 also sets it to the slot the new turn starts
     * with.
     */
    private static byte weaponIndex;

    /**
     * When true, the camera stays at cameraX and cameraY instead of tracking activeSprite, and
     * drawHud shows the help image. moveCamera sets it as soon as the view is scrolled.
     */
    private static boolean cursorVisible;
    /**
     * While false, both drawFrame and drawPauseScreen draw the terrain through renderer.camera.
     */
    private static boolean overlayHidden;
    /**
     * True until the first pass of state 1, which then keeps the team chosen by loadStep instead
     * of calling switchTeam.
     */
    private static boolean firstTurn;
    
    /**
     * Counts 100 ms ticks while stateLocked is true, and tickTimers clears the lock at 30, so a
     * lock lasts about 3 s. The lock is set on each move to 8 or 32 and when world is not ready in
     * state 1 or 15; states 1, 8 and 32 wait until it clears.
     */
    public static int stateTimer;
    public static boolean stateLocked;
    /**
     * Shots taken this turn. The shotgun (weapon 4) gets a second aim in state 9 or 33 only while
     * this is below 2. switchTeam and loadStep reset it.
     */
    private static byte shotsFired;
    /**
     * Time step passed to world.step and to the computer's walk and flight simulations; loadStep
     * sets it to 0.
     */
    public int timeStep;
    /**
     * Whole seconds left in the turn; switchTeam and loadStep set it to 45 and tickTimers counts
     * it down.
     */
    private static byte turnSecondsLeft;
    /**
     * Set when the turn time runs out; the next drawHud call then moves to state 15.
     */
    private static boolean timeExpired;
    /**
     * Opened by the first press of key 42. A second press while it is open adds the sideways flip,
     * and tickTimers closes it after 7 ticks, about 0.7 s.
     */
    private static boolean flipWindow;
    private static byte flipWindowTicks;
    /**
     * Armed by a first press of key 35; onKey and tickTimers decide between its two outcomes.
     */
    private static boolean jumpPending;
    private static byte jumpPendingTicks;
    /**
     * Charge for weapons 0 to 2, raised by 10 per spawnWeapon call up to 400. drawPowerBar draws
     * power >> 2, so 400 fills the 100 pixel bar, and it resets power to 0 in any state other than
     * 6.
     */
    private static int power;
    /**
     * True from the start of a human turn until its first key; update then moves state 16 to 2.
     * While it is true the HUD shows -- instead of the seconds.
     */
    private static boolean cannotAct;
    /**
     * Banner at the top of the screen, stored in upper case. messageTicks counts it down in 100 ms
     * ticks, and null hides it.
     */
    private static String message;
    private static byte messageTicks;    
    /**
     * Physics world created by loadStep. drawFrame steps and draws it on every frame, and its
     * isReady gates states 1 and 15.
     */
    public PhysicsWorld world; 
    /**
     * Current state; the comment at the switch in paint lists what each value does.
     */
    public byte state;
    /**
     * Result read by state 10: 1 goes straight to the end menu, and 2 first marks the surviving
     * worms.
     */
    private byte turnOutcome;
    /**
     * Start time of the damage display running in showDamageNumbers; 0 means none is running.
     */
    private long damageStartTime;
    /**
     * Fuse in ms given to weapons 1 and 2. Key 51 cycles it from 1000 to 5000, and each new turn
     * sets it back to 3000.
     */
    private static int shotTimeout;
    /**
     * Largest per-side health total seen by loadStep.
     */
    private static int maxTeamTotal;
    /**
     * Set by setShake. updateCamera jitters the camera until shakeDuration ms have passed since
     * shakeStartTime, then sets the duration to 0.
     */
    private static long shakeStartTime;
    private static int shakeDuration;
    /**
     * Seconds of acting time left in the round, counted down once per second in the acting states,
     * so 1800 gives 30 minutes of such time. At 0 or below, state 15 starts sudden death.
     */
    public static int roundTimer;
    /**
     * Set once sudden death has begun; from then on, state 15 waits for the camera instead of
     * checking roundTimer.
     */
    public static boolean suddenDeath;
    /**
     * One row for each side that has health: [0] is the summed health of the side's worms and [1]
     * is the side id (wormTeam). loadStep builds it and applyDamage lowers it.
     */
    public int[][] teamHealth;
    public byte selectedMode = 0;

    /**
     * Sets the values the first loadStep relies on; loadStage 0 makes the next loadStep build the
     * battle from scratch.
     */
    public BattleScreen(GameFlags display, Game renderer) {
        this.display = display;
        this.renderer = renderer;
        shotTimeout = 3000;

        maxTeamTotal = 0;
        currentTeam = 0;
        firstTurn = true;
        damageStartTime = 0;
        elapsedTime = 0;
        Terrain.loadStage = 0;
        roundTimer = 1800;
        lastTick = System.currentTimeMillis();
    }

    /**
     * Asks the VM to collect garbage; called between large steps such as loading and turn changes.
     */
    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Draws the scene for pause: sky and terrain, but no world.step, so nothing moves. While
     * confirmingQuit is set, the texts change to the quit question and its answers.
     */
    private void drawPauseScreen(Graphics g) {        
        drawBackground(g);
        updateCamera();
               
        if (!overlayHidden) {
            renderer.camera.draw(g);
        }
   
        if (!GameFlags.confirmingQuit) {
            renderer.drawText(g, display.width / 2, display.height / 2, Game.strings[25], 0xFFFFFF, 1);
            renderer.drawText(g, display.width - Game.font.width(Game.strings[26]) - 5, display.height - 14, Game.strings[26], 0xFFFFFF, 0);
            renderer.drawText(g, 2, display.height - 14, Game.strings[6].toUpperCase(), 0xFFFFFF, 0);
        } else {
            renderer.drawText(g, display.width / 2, display.height / 2, Game.strings[27], 0xFFFFFF, 1);
            renderer.drawText(g, display.width - Game.font.width(Game.strings[4]) - 5, display.height - 14, Game.strings[4], 0xFFFFFF, 0);
            renderer.drawText(g, 2, display.height - 14, Game.strings[5], 0xFFFFFF, 0);
        }
    }

    /**
     * Advances and draws one frame. tickTimers runs first, so messages, jump windows, the turn
     * clock and the state hold are up to date before the state is read. Any exception thrown
     * during the frame is caught below, and the rest of that frame is skipped.
     */
    public final void paint(Graphics g) {
        tickTimers();

        try {            
            if (!GameFlags.paused) {
                // Human turn: 1 starts it, 16 waits for a key, 2 aims, 3 is the weapon menu, 4
                // scrolls the camera, 5 and 6 fire or charge, 7 waits for the shot, 8 lets things
                // settle, 9 is the shotgun's second aim, 14 places a type 5 piece, and 15 ends the
                // turn. States 10 and 11 end the game, and computer turns use 17 to 33.
                switch (state) {
                    case 1: // Entering next turn
                        // Waits until physics has settled and no hold is running.
                        if (world.isReady() && !stateLocked) {
                            // The first turn goes to the team loadStep chose. Later turns go
                            // through switchTeam, which also sets the next state to 17, 16 or 10.
                            if (firstTurn) {
                                collectGarbage();
                                if (Game.teams[currentTeam].ai) {
                                    enterTargetMode();
                                    firstTurn = false;
                                } else {
                                    cannotAct = true;
                                    state = 16;
                                    firstTurn = false;
                                }
                            } else {
                                switchTeam();                              
                            }
                            
                            // Runs even when switchTeam has ended the game, so the banner and the
                            // fields below are set for whichever team is now current.
                            showMessage(Game.teams[currentTeam].name + " " + Game.strings[17], (byte) 3);
                            
                            // Keeps the team's last weapon if it still has ammo; otherwise the
                            // cursor goes to slot 0.
                            if (Game.teams[currentTeam].ammo[Game.teams[currentTeam].weapon] > 0) {
                                weaponIndex = Game.teams[currentTeam].weapon;
                            } else {
                                weaponIndex = 0;
                            }
                            
                            aimAngle = 0;
                            // The new team's worm becomes both the camera target and currentWorm,
                            // and the fuse returns to 3000 ms.
                            activeSprite = currentWorm = Game.teams[currentTeam].worm;
                            shotTimeout = 3000;
                        } else {
                            // Not ready yet, so a hold starts. State 1 then waits at least 3 s,
                            // until tickTimers clears the lock, even if physics settles sooner.
                            if (!stateLocked) {
                                stateTimer = 0;
                                stateLocked = true;
                            }
                        }
                        
                        drawFrame(g);
                        drawHud(g, 0);
                        break;
                    case 2: // Aiming weapon
                        drawFrame(g);
                            
                        // The aim arrow shows only while the worm is in state 0, so not while it
                        // walks (state 1) or jumps (state 2).
                        if (Game.teams[currentTeam].worm.state == 0) {
                            drawAimArrow(g);
                        }
                            
                        drawHud(g, 1);
                        break;
                    case 3: // Choosing weapon
                        drawFrame(g);
                        drawWeaponMenu(g);
                        break;
                    case 4: // Camera
                        drawFrame(g);
                        drawHud(g, 1);
                        break;
                    case 5:
                        drawFrame(g);
                        drawHud(g, 1);
                        break;
                    case 6:
                        drawFrame(g);
                        drawHud(g, 1);
                        break;
                    case 7: // Waiting for projectile
                        drawFrame(g);
                        // Counts the time since the shot; after 3000 ms the game stops waiting for
                        // the projectile and moves on to 8.
                        elapsedTime = (int) (elapsedTime + display.frameTime);

                        if (elapsedTime > 3000) {
                            releaseAim();
                            state = 8;
                            activeSprite = currentWorm;
                            break;
                        }

                        // Bit 0x08 on the followed sprite, the bit the flight simulation sets when
                        // a flight ends, moves on to 8 with a 3 s hold.
                        if ((activeSprite.flags & 0x08) == 0x08) {
                            state = 8;
                            stateTimer = 0;
                            stateLocked = true;
                        }
                        
                        drawHud(g, 1);
                        break;
                    case 8:
                        drawFrame(g);
                        
                        // Runs only once the hold set on entry has cleared.
                        if (!stateLocked) {
                            if (!isHurt()) {
                                // Weapons 0, 2 and 3 wait until elapsedTime, still counting from
                                // state 7, passes 3000 ms.
                                switch (Game.teams[currentTeam].weapon) {
                                    case 0:
                                    case 2:
                                    case 3:
                                        elapsedTime = (int) (elapsedTime + display.frameTime);
                                        if (elapsedTime > 3000) {                                        
                                            releaseAim();
                                            Game.teams[currentTeam].endTurn();
                                            state = 15;
                                        }

                                        break;
                                    // Shotgun: after the first shot, wait until every damage
                                    // number has been shown, then give a second aim in state 9.
                                    // After the second shot the turn ends.
                                    case 4:
                                        if (shotsFired < 2) {
                                            if (showDamageNumbers(g)) {
                                                state = 9;
                                                activeSprite = Game.teams[currentTeam].worm;
                                            }

                                            break;
                                        } else {
                                            Game.teams[currentTeam].endTurn();
                                            state = 15;

                                            break;
                                        }

                                    // Any other weapon, including 1 and 5, ends the turn at once.
                                    default:                                    
                                        releaseAim();
                                        Game.teams[currentTeam].endTurn();
                                        state = 15;
                                        break;
                                }
                            } else {
                                // Pending damage on the acting worm ends the turn, skipping the
                                // weapon logic.
                                state = 15;
                            }
                        
                            // Slot 5 is not kept as the team's weapon for the next turn.
                            switch (Game.teams[currentTeam].weapon) {
                                case 5:
                                    Game.teams[currentTeam].weapon = 0;
                                    break;
                            }

                            // A decided game overrides the state chosen above.
                            if (checkTurnOver()) {
                                state = 10;
                            }
                        }
                        
                        drawHud(g, 1);
                        break;
                    case 9:
                        drawFrame(g);
                        
                        if (Game.teams[currentTeam].worm.state == 0) {
                            drawAimArrow(g);
                        }
                        
                        drawHud(g, 1);
                        break;
                    case 10: // Checking turn
                        // Outcome 2 puts every living worm in state 99 with bit 0x01 set and makes
                        // the last team that still has one current, so the camera ends on a
                        // survivor. Outcome 1 goes straight to the end menu.
                        switch (turnOutcome) {            
                            case 1:
                                state = 11;
                                break;
                            case 2:
                                // This loop variable hides the static currentTeam, which is
                                // written as BattleScreen.currentTeam below.
                                for (int currentTeam = 0; currentTeam < Game.teamCount; currentTeam++) {
                                    for (int i = 0; i < Game.teams[currentTeam].worms.size(); i++) {
                                        if ((Game.teams[currentTeam].aliveMask & (1 << i)) == (1 << i)) {
                                            activeSprite = (Projectile) Game.teams[currentTeam].worms.elementAt(i);
                                           
                                            activeSprite.setState(99);
                                            activeSprite.flags |= 0x01;                                           
                                           
                                            if (BattleScreen.currentTeam != currentTeam) {
                                                BattleScreen.currentTeam = currentTeam;
                                                Game.teams[currentTeam].worm = (Projectile) Game.teams[currentTeam].worms.elementAt(i);
                                            }
                                        }
                                    }
                                }
                                
                                state = 11;
                                break;
                        }
                        
                        drawFrame(g);
                        // Stops the camera from following anything and shows the help image for
                        // the end menu.
                        cursorVisible = true;
                        break;
                    case 11: // wait for input
                        drawFrame(g);
                        drawMenuButtons(g);
                        break;
                    case 14: // place constructed weapon before firing                
                        drawFrame(g);                        
               
                        // The piece being placed is not in world, so its screen position is worked
                        // out here: fixed point >> 12 gives pixels, half the sprite size is taken
                        // off to centre it, and the terrain scroll is taken off last.
                        activeSprite.screenX = (activeSprite.physics.position.x >> 12) - activeSprite.halfWidth - Terrain.offsetX();
                        activeSprite.screenY = (activeSprite.physics.position.y >> 12) - activeSprite.halfHeight - Terrain.offsetY();                         

                        activeSprite.update(null);
                        activeSprite.draw(g, display.width, display.height);                        
                        
                        drawHud(g, 1);
                        break;            
                    case 15: // Turn over
                        drawFrame(g);
                        drawHud(g, 0);
                                        
                        // The turn ends in three stages: wait for physics, show each pending
                        // damage through showDamageNumbers, then go to state 1. The round clock is
                        // checked before the last stage.
                        if (world.isReady()) {
                            if (showDamageNumbers(g)) {
                                if (!suddenDeath) {
                                    // The first time the round clock runs out, sudden death is set
                                    // up and the state stays 15, so the next frames show the
                                    // damage it creates before the turn moves on.
                                    if (roundTimer <= 0) {
                                        suddenDeath = true;
                                    
                                        for (int currentTeam = 0; currentTeam < Game.teamCount; currentTeam++) {
                                            for (int i = 0; i < Game.teams[currentTeam].worms.size(); i++) {
                                                if ((Game.teams[currentTeam].aliveMask & (1 << i)) == (1 << i)) {
                                                    Projectile worm = (Projectile) Game.teams[currentTeam].worms.elementAt(i);

                                                    // Sudden death leaves every living worm at 1 health:
                                                    // value 80 gets healthChange -79. Worms at 1 or
                                                    // below are left alone. showDamageNumbers applies these
                                                    // changes on the following frames, which keeps the
                                                    // state at 15 until all are shown.
                                                    if (worm.value > 1) {
                                                        worm.healthChange = -(worm.value - 1);
                                                    }
                                                }
                                            }
                                        }

                                        showMessage(Game.strings[18], (byte) 5);
                                    } else {
                                        state = 1;
                                    }
                                } else {
                                    // During sudden death the next turn also waits for
                                    // renderer.camera.isDone.
                                    if (renderer.camera.isDone()) {
                                        state = 1;
                                    }
                                }
                            }
                        } else {
                            // The player may scroll the view while waiting, and a hold is started.
                            moveCamera();
                            if (!stateLocked) {
                                stateTimer = 0;
                                stateLocked = true;
                            }
                        }
                        
                        break;
                    case 16: // wait for the player to press a key
                        drawFrame(g);
                        drawHud(g, 1);
                        break;
                    case 17: // computer taking turn
                        drawFrame(g);
                        drawHud(g, 0);
                        // State 17 only moves to 18, so the arrow over the computer's worm is
                        // drawn for one frame before the search begins.
                        enterAimMode();
                        break;
                    case 18: // AI choosing a target
                        drawFrame(g);
                        drawHud(g, 0);                        
                        
                        // Picks a target, an attack or a walk, and leaves state 18 in the same
                        // call. tickTimers also forces state 15 if this state lasts too long.
                        runAiTurn();
                        break;                    
                    // updateState advances the computer's walking (20, 21) and aiming (29, 30)
                    // states; paint only draws them.
                    case 19:
                    case 20:
                    case 21:
                    case 28:
                    case 29:
                    case 30:
                        drawFrame(g);
                        if (Game.teams[currentTeam].worm.state == 0) {
                            drawAimArrow(g);
                        }
                        drawHud(g, 0);
                        break;                    
                    // Computer version of state 7: wait for bit 0x08 on the followed sprite or for
                    // 3000 ms.
                    case 31:
                        drawFrame(g);
                        elapsedTime = (int) (elapsedTime + display.frameTime);

                        if (elapsedTime > 3000) {
                            releaseAim();
                            state = 32;
                            activeSprite = currentWorm;
                            break;
                        }

                        if ((activeSprite.flags & 0x08) == 0x08) {
                            state = 32;
                            stateTimer = 0;
                            stateLocked = true;
                        }
                        
                        drawHud(g, 0);
                        break;
                    // Computer version of state 8. Here the 3000 ms limit only releases the aim
                    // and points the camera back at the worm; the state changes below still wait
                    // for the hold.
                    case 32:
                        elapsedTime = (int) (elapsedTime + display.frameTime);

                        if (elapsedTime > 3000) {                                        
                            releaseAim();
                            activeSprite = Game.teams[currentTeam].worm;
                        }
                        
                        drawFrame(g);
                        
                        if (!stateLocked) {
                            if (!isHurt()) {
                                switch (Game.teams[currentTeam].weapon) {
                                    // A shotgun with one shot taken goes to 33, which asks for a
                                    // new target, without waiting for the damage numbers.
                                    case 4:
                                        if (shotsFired < 2) {
                                            state = 33;
                                        
                                            break;
                                        } else {
                                            Game.teams[currentTeam].endTurn();
                                            state = 15;

                                            break;
                                        }

                                    default:
                                        Game.teams[currentTeam].endTurn();
                                        state = 15;
                                        break;
                                }
                            } else {
                                state = 15;
                            }
                        
                            switch (Game.teams[currentTeam].weapon) {
                                case 5:
                                    Game.teams[currentTeam].weapon = 0;
                                    break;
                            }

                            if (checkTurnOver()) {
                                state = 10;
                            }
                        }
                        
                        drawHud(g, 0);
                        break;
                    case 33: // retarget for shotgun
                        drawFrame(g);
                        
                        if (Game.teams[currentTeam].worm.state == 0) {
                            drawAimArrow(g);
                        }
                        
                        drawHud(g, 0);
                        break;
                }
                
                // Drawn after the state's frame so that it sits on top; outside state 6 the call
                // only resets power.
                drawPowerBar(g);
            } else {
                drawPauseScreen(g);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The outline is 101 pixels wide and the red fill is power >> 2 pixels, so power 200 fills 50
     * pixels and 400 fills 100.
     */
    private void drawPowerBar(Graphics g) {
        if (state == 6) {
            g.setColor(0);
            g.fillRect(14, 3, 101, 6);
            g.setColor(0xFF0000);
            g.fillRect(14, 4, power >> 2, 4);
            g.setColor(0xFFFFFF);
            g.drawRect(14, 3, 101, 6);
        } else {
            power = 0;
        }
    }

    private void drawBackground(Graphics g) {
        g.setColor(Game.skyColor);
        g.fillRect(0, 0, display.width, display.height);
    }

    /**
     * duration is in seconds, and messageTicks counts 100 ms ticks, so duration 3 gives 30 ticks,
     * about 3 s. The byte cast limits useful durations to 12 s.
     */
    private static void showMessage(String text, byte duration) {
        message = text.toUpperCase();
        messageTicks = (byte) (duration * 10);
    }

    /**
     * Draws the HUD over the frame. showTimer 1 adds the turn seconds at the bottom left, and the
     * wind gauge is drawn in every case. An expired turn is also ended here, since tickTimers only
     * sets the flag.
     */
    private void drawHud(Graphics g, int showTimer) {
        // Arrow above the computer's worm while it picks a move.
        if (state == 17 || state == 18) {
            g.drawImage(Game.imgArrow, activeSprite.screenX + 10, activeSprite.screenY - 16, 0);
        }
        
        if (cursorVisible) {
            g.drawImage(Game.imgHelp, 2, display.height - 41, Graphics.TOP | Graphics.LEFT);
        }

        if (message != null) {
            renderer.drawText(g, display.width / 2, 4, message, 0xFFFFFF, 1);
        }
        
        if (showTimer == 1) {
            if (cannotAct) {
                renderer.drawText(g, 3, display.height - 13, "--", 0xFFFFFF, 0);
            } else {
                renderer.drawText(g, 3, display.height - 13, "" + turnSecondsLeft, 0xFFFFFF, 0);
            }
        }        
        
        // Wind gauge in the bottom right corner.
        drawBar(g, display.width - 48, display.height - 14, 40, 10);
        
        int count = 0;

        for (int i = 0; i < teamHealth.length; i++) {
            if (teamHealth[i][0] > 0) {
                count++;
            }
        }

        int[][] winning = new int[count][2];
        int[][] health = new int[count][2];
        int index = 0;

        for (int i = 0; i < teamHealth.length; i++) {
            if (teamHealth[i][0] > 0) {
                health[index][0] = teamHealth[i][0];
                health[index][1] = teamHealth[i][1];
                index++;
            }
        }

        int[] temp = new int[2];

        for (int i = 0; i < health.length; i++) {
            for (int x = 0; x < health.length; x++) {
                if (health[i][0] > winning[x][0]) {
                    temp[0] = winning[x][0];
                    temp[1] = winning[x][1];

                    winning[x][0] = health[i][0];
                    winning[x][1] = health[i][1];

                    health[i][0] = temp[0];
                    health[i][1] = temp[1];
                        
                    x = 0;
                }
            }
        }

        // Ends the turn once the clock has run out. States that draw no HUD, such as the weapon
        // menu, are not affected until they return to one that does.
        if (timeExpired && state != 15) {
            state = 15;
        }            
    }
    
    /**
     * Wind gauge: a centre line with a bar that grows left or right from it, reaching about half
     * the box at full wind.
     */
    private void drawBar(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xffffff);
        Game.drawBox(g, x, y, width, height);
        g.setColor(0x000000);
        g.fillRect(x + 1, y + 1, width - 1, height - 1);
        
        g.setColor(0x0FA3FF);
        // Wind in whole units, -300 to 300 as drawn by switchTeam. For width 40: (40 << 8) / 300 =
        // 34; times wind 150 that is 5100, and >> 8 gives 19, drawn at half size, 9 pixels right
        // of centre.
        int wind = PhysicsWorld.wind.x >> 12;
        int barLength = ((width << 8) / 300) * wind;
        barLength = barLength >> 8;

        // The shift rounds toward minus infinity, so wind -150 gives -5100 >> 8 = -20, which is
        // flipped to 20 and drawn 10 pixels left of centre.
        if (wind < 0) {
            barLength = -barLength;
            g.fillRect(x + (width >> 1) - (barLength >> 1), y + 1, barLength >> 1, height - 1);
        }
              
        if (wind > 0) {
            g.fillRect(x + (width >> 1), y + 1, barLength >> 1, height - 1);
        }
        
        g.setColor(0xffffff);
        g.drawLine(x + (width >> 1), y + 1, x + (width >> 1), y + height - 1);
    }

    /**
     * True while the current worm has pending damage (healthChange not 0). Any such damage ends an
     * acting turn.
     */
    private boolean isHurt() {
        if (Game.teams[currentTeam].worm.healthChange != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes dead worms and decides whether the game is over. It returns true, with turnOutcome
     * set, when only one side or none is left. When the acting worm itself dies, it sets state 15
     * and returns false, so the turn ends but the game goes on.
     */
    private boolean checkTurnOver() {
        int count = 0;
        int sameTeam = 1;
        int aliveTeam = -1;
        
        for (int t = 0; t < Game.teamCount; t++) {         
            int deadCount = 0;         
            
            for (int i = 0; i < Game.teams[t].worms.size(); i++) {                  
                Projectile projectile = (Projectile) Game.teams[t].worms.elementAt(i);
                
                // A worm counts as dead when bit 0x800 or 0x08 is set or its value is 0 or below.
                // Bit 0x1000 marks a worm already removed, so each worm is removed and counted
                // once.
                if (((projectile.flags & 0x800) == 0x800 || (projectile.flags & 0x08) == 0x08 || projectile.value <= 0)
                        && ((projectile.flags & 0x1000) != 0x1000)) {
                    
                    projectile.flags |= 0x1000;
                    Game.teams[t].removeWorm(i);
                    
                    deadCount++;      
                    
                    if (currentTeam == t) {
                        if (Game.teams[currentTeam].wormIndex == i) {                        
                            // Stops at once, leaving the teams after this one to the next call.
                            Game.teams[t].aliveCount -= deadCount;
                            state = 15;
                            return false;
                        }
                    }
                }
            }
            
            Game.teams[t].aliveCount -= deadCount;
        }
        
        // Second pass: counts the teams with at least one living worm (the break stops at the
        // first) and clears sameTeam when those teams belong to more than one side.
        for (int t = 0; t < Game.teamCount; t++) {
            for (int i = 0; i < Game.teams[t].worms.size(); i++) {
                if ((Game.teams[t].aliveMask & (1 << i)) == (1 << i)) {
                    count++;                    
                    
                    if (aliveTeam == -1) {
                        aliveTeam = Game.teams[t].wormTeam;
                    }
                    
                    if (Game.teams[t].wormTeam != aliveTeam) {
                        sameTeam = 0;
                    }
                    
                    break;
                }
            }
        }
        
        // Example: teams on sides 0, 1 and 0, where the side 1 team has no living worm, leave
        // sameTeam at 1, so the result is outcome 2.
        if (sameTeam != 0) {
            turnOutcome = 2;
            return true;
        }

        if (count == 1) {
            turnOutcome = 2;
            return true;
        }
                
        if (count == 0) {
            turnOutcome = 1;
            return true;
        }
        
        return false;
    }
    
    /**
     * Physics advances once per paint, so game speed follows the frame rate. After stepping, an
     * acting human state is cut short to 8, or a computer state to 32, when the current worm has
     * pending healthChange or checkTurnOver decides the game. The 3 s hold starts in both cases.
     */
    private void drawFrame(Graphics g) {        
        drawBackground(g);
        updateCamera();
        
        if (!overlayHidden) {
            renderer.camera.draw(g);
        }
        
        // Physics moves one step of timeStep per drawFrame call, before the world is drawn, so
        // each frame shows the state after this step.
        world.step(timeStep);        
        world.tick();        
        world.draw(g, Terrain.offsetX(), Terrain.offsetY());
        
        // When checkTurnOver ends the turn itself, it sets state 15 and returns false; with no
        // pending damage, the break then keeps that 15.
        switch (state) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 14:
                if (!isHurt() && !checkTurnOver()) {
                    break;
                }

                state = 8;
                stateTimer = 0;
                stateLocked = true;
                break;
            case 19:
            case 20:
            case 21:
            case 28:
            case 29:
            case 30:
            case 31:
            case 33:
                if (!isHurt() && !checkTurnOver()) {
                    break;
                }

                state = 32;
                stateTimer = 0;
                stateLocked = true;
                return;
        }        
    }

    /**
     * Places the camera. Normally it follows activeSprite in whole pixels; with cursorVisible set
     * it keeps the scrolled position. A running shake adds 2 to 8 pixels in a random direction on
     * each axis, on every frame.
     */
    private void updateCamera() {
        if (activeSprite == null) {
            return;
        }

        if (cursorVisible) {
            renderer.camera.setPosition(cameraX, cameraY);
        } else {
            cameraX = activeSprite.physics.position.x >> 12;
            cameraY = activeSprite.physics.position.y >> 12;
        }

        // Once the shake time has passed, shakeDuration is set to 0, so later frames skip the time
        // check.
        if (shakeDuration != 0) {
            if (System.currentTimeMillis() - shakeStartTime < shakeDuration) {
                if (renderer.random(0, 1) == 1) {
                    cameraX += renderer.random(2, 8);
                } else {
                    cameraX -= renderer.random(2, 8);
                }

                if (renderer.random(0, 1) == 1) {
                    cameraY += renderer.random(2, 8);
                } else {
                    cameraY -= renderer.random(2, 8);
                }
            } else {
                shakeDuration = 0;
            }
        }

        renderer.camera.setPosition(cameraX, cameraY);
    }

    /**
     * End menu for state 11: in onKey, -6 leads to screen 12 and -7 to screen 9.
     */
    private void drawMenuButtons(Graphics g) {
        renderer.drawText(g, 0, display.height >> 1, Game.strings[20], 0xFFFFFF, 1);
        renderer.drawText(g, 2, display.height - 12, Game.strings[5], 0xFFFFFF, 0);
        renderer.drawText(g, display.width - Game.font.width(Game.strings[4]) - 5, display.height - 12, Game.strings[4], 0xFFFFFF, 0);
    }

    /**
     * Weapon menu for state 3: five icons in 16 pixel steps, a yellow box on the cursor, the
     * weapon name from Game.strings[12 + cursor] and its ammo count.
     */
    private void drawWeaponMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(16, 16, 96, 28);
        g.setColor(0xF9393C);
        g.drawRect(16, 16, 96, 16);
        g.drawRect(16, 32, 96, 12);

        Game.iconBazooka.draw(g, 0, 26, 19);        
        Game.iconGrenade.draw(g, 0, 42, 19);
        Game.iconCluster.draw(g, 0, 58, 19);
        Game.iconPunch.draw(g, 0, 75, 19);
        Game.iconShotgun.draw(g, 0, 91, 22);

        g.setClip(0, 0, display.width, display.height);
        g.setColor(0xFFFF00);
        // The box x is 25 + 16 * weaponIndex, which gives 25 for slot 0 and 89 for slot 4, next to
        // the icons placed from x 26.
        g.drawRect((16 + 9) + (16 * weaponIndex), 17, 14, 14);

        String text = Game.strings[12 + weaponIndex];
        g.setColor(0xFFFFFF);
        g.fillRect(18, 34, Game.font.width(text), 8);
        Game.font.draw(g, text, 18, 34);
        
        // A negative count is shown as 99. Counts below 10 get a leading space, so the field
        // always holds two characters.
        if (Game.teams[currentTeam].ammo[weaponIndex] < 0) {
            g.fillRect(100, 34, 9, 8);
            Game.font.draw(g, "99", 100, 34);
        } else {
            g.fillRect(100, 34, 9, 8);

            if (Game.teams[currentTeam].ammo[weaponIndex] < 10) {
                Game.font.draw(g, " " + Game.teams[currentTeam].ammo[weaponIndex], 100, 34);
            } else {
                Game.font.draw(g, "" + Game.teams[currentTeam].ammo[weaponIndex], 100, 34);
            }
        }
        
        renderer.drawIcon(g, 3, 2, 16);
        renderer.drawIcon(g, 1, 108, 16);
    }

    /**
     * Builds the battle over several calls, one stage per call, and returns true only in the final
     * stage. Stage 0 makes the physics world and stage 1 resets turn state. Stages 2 to 88 only
     * show or hide the title, and this method does not raise loadStage in that range. Above 88,
     * the teams, the worms in world and the health tables are built, and state 1 begins.
     */
    public final boolean loadStep() {        
        if (Terrain.loadStage == 0) {
            collectGarbage();
            Game.busy = false;

            world = new PhysicsWorld(display, renderer);

            if (Game.debugMode) {
                renderer.camera.setMode(1);
            } else {
                renderer.camera.setMode(0);
            }
            collectGarbage();
            Terrain.loadStage++;

            return false;
        } else if (Terrain.loadStage == 1) {
            lastTick = System.currentTimeMillis();
            tickCounter = 0;
            cameraX = 0;
            cameraY = 0;
            
            cursorVisible = false;
            overlayHidden = false;
            
            aimAngle = 0;
            weaponIndex = 0;
            turnOutcome = 0;
            stateTimer = 0;
            stateLocked = false;
            turnSecondsLeft = 45;
            timeExpired = false;
            
            shotsFired = 0;
            lastKey = -99;
            Game.shotCount = 0;
            roundTimer = 1800;
            suddenDeath = false;
            
            PhysicsWorld.wind.x = FixedMath.fromInt(0);
            
            if (!firstTurn) {
                // When firstTurn is already false, the starting team moves on by one and wraps at
                // teamCount.
                currentTeam++;
    
                if (currentTeam >= Game.teamCount) {
                    currentTeam = 0;
                }
            }
            
            timeStep = 0;
            Game.lastShotTime = 0L;
            Terrain.loadStage++;

            return false;
        } else if ((Terrain.loadStage < 89) && (Terrain.loadStage > 1)) {
            if (Terrain.mode == 0) {
                renderer.camera.showTitle();
            } else if (Terrain.mode == 1) {
                renderer.camera.hideTitle();
            }

            return false;
        } else if (Terrain.loadStage > 88) {
            // The teams are rebuilt from the four slots. Slots whose kind is below 4 are packed
            // from index 0, so kinds 0, 4, 1, 4 give two teams, at indices 0 and 1.
            for (int i = 0; i < 4; i++) {
                Game.teams[i] = null;
            }

            Game.teamCount = 0;

            for (int i = 0; i < 4; i++) {
                if (Game.teamKinds[i] < 4) {
                    Game.teams[Game.teamCount] = new Team(display, renderer, renderer.camera, 
                            Game.teamKinds[i], 
                            Game.teamColors[i], 
                            Game.teamNames[i]);
                    Game.teamCount++;
                }
            }

            // When slots 0 and 1 share a colour, every team starts with hasTurn false and active
            // true.
            if (Game.teamColors[0] == Game.teamColors[1]) {
                for (int i = 0; i < Game.teamCount; i++) {
                    Game.teams[i].hasTurn = false;
                    Game.teams[i].active = true;
                }
            }
            
            int index = 0;        
            int[] teamTotals = new int[4];
            
            // Adds each worm to world, stores its index and team on it, and sums health per team
            // and per side. Side ids index teamTotals, so they must be 0 to 3.
            for (int currentTeam = 0; currentTeam < Game.teamCount; currentTeam++) {
                int total = 0;

                for (int i = 0; i < Game.teams[currentTeam].worms.size(); i++) {
                    Projectile projectile;
                    projectile = (Projectile) Game.teams[currentTeam].worms.elementAt(i);

                    world.add(projectile);
                    projectile.wormIndex = i;
                    projectile.teamIndex = currentTeam;
                    
                    total += projectile.value;
                }
                
                Game.teams[currentTeam].totalHealth = total;
                teamTotals[Game.teams[currentTeam].wormTeam] += total;
            }
            
            // index counts the sides that have health, which sets the size of teamHealth.
            for (int i = 0; i < 4; i++) {
                int maxTotal = teamTotals[i];

                if (maxTotal != 0) {
                    index++;
                }

                if (maxTotal > maxTeamTotal) {
                    maxTeamTotal = maxTotal;
                }
            }
            
            teamHealth = new int[index][2];
            index = 0;

            // Store total healths for sorting.
            for (int i = 0; i < 4; i++) {
                // Sides keep their order 0 to 3, and a side without health gets no row.
                if (teamTotals[i] != 0) {
                    teamHealth[index][0] = teamTotals[i];
                    teamHealth[index][1] = i;

                    index++;
                }
            }

            // The starting team is marked as having had its turn, and its living worms are
            // refreshed.
            Game.teams[currentTeam].hasTurn = true;
            Game.teams[currentTeam].refreshAlive();

            // Each side's teamShots entry goes up by the number of teams on that side.
            for (int i = 0; i < Game.teamCount; i++) {
                Game.teamShots[Game.teams[i].wormTeam]++;
            }

            state = 1;
            // The camera starts on the starting team's selected worm.
            activeSprite = (Projectile) Game.teams[currentTeam].worms.elementAt(Game.teams[currentTeam].wormIndex);
        }
        
        return true;
    }
    
    /**
     * Raises the fuse by one second and wraps after 5000: 3000, 4000, 5000, 1000, 2000. The banner
     * shows the new value in seconds.
     */
    private void cycleShotTimeout() {
        shotTimeout += 1000;

        if (shotTimeout > 5000) {
            shotTimeout = 1000;
        }

        showMessage("" + (shotTimeout / 1000) + " " + Game.strings[19], (byte) 3);
    }

    /**
     * Handles one key press. Digit keys arrive as their character codes (49 to 57 for 1 to 9), 35
     * is '#' and 42 is '*'. The pairs 50/-1, 56/-2, 52/-3 and 54/-4 are treated alike, as up,
     * down, left and right. Repeating actions are left to update, which reads lastKey.
     */
    public final void onKey(int key) {
        if (!GameFlags.paused) {
            // Keys 55 and 57 work in any state: 55 cycles the difficulty through 0 to 3, and 57
            // toggles sound.
            if (key == 55) {
                Game.difficulty++;

                if (Game.difficulty > 3) {
                    Game.difficulty = 0;
                }
            }

            if (key == 57) {
                Game.soundOn = !Game.soundOn;
            }

            // -7 opens the menu, except in state 11 and in the computer states 17 to 19, 28 to 30,
            // 32 and 33.
            if (key == -7) {
                switch (state) {
                    case 11:
                    case 17:
                    case 18:
                    case 19:
                    case 28:
                    case 29:
                    case 30:
                    case 32:
                    case 33:
                        break;
                    default:
                        this.display.showMenu();
                        break;
                }
            }

            switch (state) {
                case 2:
                    if (key == -6) {
                        // Bit 0x02 on the worm gates most actions here; the jump code clears it
                        // when it launches the worm.
                        if ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                            state = 3;
                        }
                    }

                    // Key 49 switches to the free camera, and key 49 in state 4 switches back.
                    if ((key == 49) && ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02)) {
                        state = 4;
                        cursorVisible = true;
                    }

                    // Key 51 changes the fuse only for weapons 1 and 2, the ones whose projectile
                    // takes fuseTime = shotTimeout.
                    if (key == 51) {
                        switch (Game.teams[currentTeam].weapon) {
                            case 1:
                            case 2:
                                cycleShotTimeout();
                                break;
                        }
                    }

                    if (((key == -5) || (key == 53))
                            && ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02)) {
                        // Firing needs an ammo count other than 0, so a negative count, shown as
                        // 99 in the menu, is allowed.
                        if (Game.teams[currentTeam].ammo[Game.teams[currentTeam].weapon] != 0) {
                            state = 5;
                            cursorVisible = false;
                        }
                    }
                    
                    // Key 35 works as a single or double press. The first press only arms
                    // jumpPending. A second press before tickTimers acts launches the worm at
                    // power 90, at 110 degrees, or 70 when bit 0x01 is set. Without the second
                    // press, tickTimers launches it at power 120 instead.
                    if ((key == 35) && (!Game.teams[currentTeam].ai) 
                            && ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02)) {
                        if (jumpPending) {
                            jumpPending = false;
                            Game.teams[currentTeam].worm.flags &= ~0x02;
                            Game.teams[currentTeam].worm.setState(2);                            
                            
                            if ((Game.teams[currentTeam].worm.flags & 0x01) == 0x01) {
                                Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(70));
                            } else {
                                Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(110));
                            }
                        } else {
                            jumpPending = true;
                            jumpPendingTicks = 0;
                        }
                    }

                    // Key 42: the first press launches the worm straight up (power 120, 90
                    // degrees) and opens flipWindow. A second press inside the window
                    // replaces that with power 100 at 110 or 70 degrees and worm state 14.
                    if ((key == 42) && (!Game.teams[currentTeam].ai)) {
                        if ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                            Game.teams[currentTeam].worm.flags &= ~0x02;
                            Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(120), FixedMath.fromInt(90));                            
                            Game.teams[currentTeam].worm.setState(2);
                            
                            flipWindow = true;
                            flipWindowTicks = 0;
                        } else {
                            if (flipWindow) {
                                flipWindow = false;
                                
                                if ((Game.teams[currentTeam].worm.flags & 0x01) == 0x01) {
                                    Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(70));
                                } else {
                                    Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(110));
                                }

                                Game.teams[currentTeam].worm.setState(14);
                            }
                        }
                    }

                    break;
                case 3:
                    // The cursor wraps, so 0 moves to 4 and 4 moves to 0.
                    if ((key == 52) || (key == -3)) {
                        weaponIndex--;

                        if (weaponIndex < 0) {
                            weaponIndex = 4;
                        }
                    }

                    if ((key == 54) || (key == -4)) {
                        weaponIndex++;

                        if (weaponIndex > 4) {
                            weaponIndex = 0;
                        }
                    }

                    // With no ammo in the slot, the break leaves the key handling: the menu stays
                    // open and the weapon is unchanged.
                    if ((key == -6) || (key == 53) || (key == -5)) {
                        if (Game.teams[currentTeam].ammo[weaponIndex] == 0) {
                            break;
                        }

                        Game.teams[currentTeam].weapon = weaponIndex;
                        
                        // For slot 5, placement starts in state 14 with a new type 5 sprite at the
                        // worm's pixel position; every other slot returns to aiming.
                        switch (Game.teams[currentTeam].weapon) {
                            case 5:
                                state = 14;
                                activeSprite = new Projectile(display, renderer, 5, 
                                        Game.teams[currentTeam].worm.physics.position.x >> 12, 
                                        Game.teams[currentTeam].worm.physics.position.y >> 12, 0);
                                
                                break;
                            default:
                                state = 2;
                                break;
                        }
                    }

                    break;
                case 4:
                    if (key == 49) {
                        // Returns to the second aim if a shot has already been fired this turn.
                        if (shotsFired > 0) {
                            state = 9;                        
                        } else {
                            state = 2;                        
                        }
                        
                        cursorVisible = false;
                    }

                    break;
                case 7:
                    // While a shot is out, the worm may still jump for weapons 0 to 2, unless
                    // damage or the end of the game has come. Both checks can change the state
                    // themselves.
                    if (!isHurt() && !checkTurnOver()) {
                        switch (Game.teams[currentTeam].weapon) {
                            case 0:
                            case 1:
                            case 2:
                                // Same two-press jump rules as in state 2; the press also points
                                // the camera back at the worm.
                                if ((key == 35) && ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02)) {
                                    activeSprite = Game.teams[currentTeam].worm;
                                    if (jumpPending) {
                                        jumpPending = false;
                                        Game.teams[currentTeam].worm.flags &= ~0x02;
                                        Game.teams[currentTeam].worm.setState(2);                            

                                        if ((Game.teams[currentTeam].worm.flags & 0x01) == 0x01) {
                                            Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(70));
                                        } else {
                                            Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(110));
                                        }
                                    } else {
                                        jumpPending = true;
                                        jumpPendingTicks = 0;
                                    }
                                }                            
                            
                                // Same flip rules as in state 2, with the camera pointed back at
                                // the worm.
                                if (key == 42) {
                                    if ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                                        activeSprite = Game.teams[currentTeam].worm;

                                        Game.teams[currentTeam].worm.flags &= ~0x02;
                                        Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(120), FixedMath.fromInt(90));                            
                                        Game.teams[currentTeam].worm.setState(2);

                                        flipWindow = true;
                                        flipWindowTicks = 0;
                                    } else {
                                        if (flipWindow) {
                                            flipWindow = false;

                                            if ((Game.teams[currentTeam].worm.flags & 0x01) == 0x01) {
                                                Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(70));
                                            } else {
                                                Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(110));
                                            }

                                            Game.teams[currentTeam].worm.setState(14);
                                        }
                                    }
                                } 
                                
                                break;
                        }
                    }                   
                    
                    break;
                case 8:
                    // As in state 7, and here weapons 4 and 5 are included too.
                    if (!isHurt() && !checkTurnOver()) {
                        switch (Game.teams[currentTeam].weapon) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                if ((key == 35) && ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02)) {
                                    activeSprite = Game.teams[currentTeam].worm;
                                                                     
                                    if (jumpPending) {
                                        jumpPending = false;
                                        Game.teams[currentTeam].worm.flags &= ~0x02;
                                        Game.teams[currentTeam].worm.setState(2);                            

                                        if ((Game.teams[currentTeam].worm.flags & 0x01) == 0x01) {
                                            Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(70));
                                        } else {
                                            Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(110));
                                        }
                                    } else {
                                        jumpPending = true;
                                        jumpPendingTicks = 0;
                                    }
                                }
                            
                                if (key == 42) {
                                    if ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                                        activeSprite = Game.teams[currentTeam].worm;
                                        
                                        Game.teams[currentTeam].worm.flags &= ~0x02;
                                        Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(120), FixedMath.fromInt(90));                            
                                        Game.teams[currentTeam].worm.setState(2);

                                        flipWindow = true;
                                        flipWindowTicks = 0;
                                    } else {
                                        if (flipWindow) {
                                            flipWindow = false;
                                            
                                            if ((Game.teams[currentTeam].worm.flags & 0x01) == 0x01) {
                                                Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(70));
                                            } else {
                                                Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(110));
                                            }

                                            Game.teams[currentTeam].worm.setState(14);
                                        }
                                    }
                                } 
                                
                                break;
                        }
                    }                   
                    
                    break;
                // Second shotgun aim: the camera, fire and jump keys work as in state 2, without
                // the weapon menu or the fuse key.
                case 9:
                    if ((key == 49) && ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02)) {
                        state = 4;
                        cursorVisible = true;
                    }

                    // Fire moves to 5 only when bit 0x02 is set, but the camera returns to the
                    // worm in either case.
                    if ((key == -5) || (key == 53)) {
                        activeSprite = Game.teams[currentTeam].worm;

                        if ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                            state = 5;
                            cursorVisible = false;
                        }
                    }

                    if (key == 35) {
                        activeSprite = Game.teams[currentTeam].worm;

                        if ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                            if (jumpPending) {
                                jumpPending = false;
                                Game.teams[currentTeam].worm.flags &= ~0x02;
                                Game.teams[currentTeam].worm.setState(2);

                                if ((Game.teams[currentTeam].worm.flags & 0x01) == 0x01) {
                                    Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(70));
                                } else {
                                    Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(110));
                                }
                            } else {
                                jumpPending = true;
                                jumpPendingTicks = 0;
                            }
                        }
                    }

                    if (key == 42) {
                        activeSprite = Game.teams[currentTeam].worm;

                        if ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                            Game.teams[currentTeam].worm.flags &= ~0x02;
                            Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(120), FixedMath.fromInt(90));
                            Game.teams[currentTeam].worm.setState(2);

                            flipWindow = true;
                            flipWindowTicks = 0;
                        } else {
                            if (flipWindow) {
                                flipWindow = false;

                                if ((Game.teams[currentTeam].worm.flags & 0x01) == 0x01) {
                                    Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(70));
                                } else {
                                    Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(110));
                                }

                                Game.teams[currentTeam].worm.setState(14);
                            }
                        }
                    }

                    break;
                // -6 leads to screen 12. -7 resets loadStage, so the next battle is built again
                // from stage 0, and leads to screen 9.
                case 11:
                    if (key == -6) {
                        display.nextScreen = 12;
                        collectGarbage();
                    }
                    
                    if (key == -7) {
                        Terrain.loadStage = 0;
                        display.nextScreen = 9;
                        collectGarbage();
                    }
                    
                    break;
                case 14: // constructed weapon adjustment
                    switch (Game.teams[currentTeam].weapon) {
                        case 5:
                            // Reverse
                            if (key == 42) {
                                // Keys 42 and 35 turn the piece through its four frames, 0 to 3,
                                // wrapping in either direction.
                                activeSprite.frame--;
                                
                                if (activeSprite.frame < 0) {
                                    activeSprite.frame = 3;
                                }
                            }

                            // Forward
                            if (key == 35) {
                                activeSprite.frame++;
                                
                                if (activeSprite.frame > 3) {
                                    activeSprite.frame = 0;
                                }
                            }
                            
                            if ((key == -5) || (key == 53)) {
                                // The piece is accepted only within 100 pixels of the worm and
                                // where Terrain.isClear allows; otherwise the key does nothing.
                                boolean validTarget = true;

                                if ((Vector2.distance(Game.teams[currentTeam].worm.physics.position, activeSprite.physics.position) >> 12) > 100) {
                                    validTarget = false;
                                }

                                if (validTarget) {
                                    validTarget = Terrain.isClear();
                                }

                                if (validTarget) {
                                    // placeGirder draws the piece into the terrain, and a type 9
                                    // object 16 pixels below it joins world. State 5 then counts
                                    // the shot and goes to 8 with a hold.
                                    renderer.camera.placeGirder(
                                            activeSprite.physics.position.x >> 12, 
                                            activeSprite.physics.position.y >> 12, 
                                            activeSprite.frame, 1);
                                
                                    Projectile projectile = new Projectile(display, renderer, 9, 
                                            activeSprite.physics.position.x >> 12, 
                                            (activeSprite.physics.position.y >> 12) + 16, 0);
                                     
                                    world.add(projectile);
                                    state = 5;
                                }
                            }
                            break;
                    }
                    
                    // -6 cancels back to the weapon menu, unless the piece has just been placed.
                    if (key == -6) {
                        if (state != 5) {
                            state = 3;
                        }
                    }
                    
                    break;
            }

        } else {
            // While paused, -6 asks whether to quit; a second press leaves for screen 11.
            if (key == -6) {
                if (GameFlags.confirmingQuit) {
                    display.nextScreen = 11;
                    GameFlags.confirmingQuit = false;
                } else {
                    GameFlags.confirmingQuit = true;
                }
            }

            // Paused -7: with the quit question up, it shows the screen and leads to screen 12;
            // otherwise it leads to screen 11.
            if (key == -7) {
                if (GameFlags.confirmingQuit) {
                    this.display.showScreen();                    
                    display.nextScreen = 12;
                    collectGarbage();                    
                } else {
                    display.nextScreen = 11;
                    this.display.showScreen();
                }
            }
        }

        // Stored last, so update sees this key on its next call; presses made while paused are
        // stored too.
        lastKey = key;
    }
    
    /**
     * Starts a camera shake lasting duration ms from now; a new call restarts it.
     */
    public static void setShake(int duration) {
        shakeDuration = duration;
        shakeStartTime = System.currentTimeMillis();
    }

    /**
     * Stops held input. It clears lastKey so update repeats nothing, and a walking worm (state 1)
     * is set to state 0 with no sideways speed.
     */
    protected final void releaseAim() {
        lastKey = -99;

        switch (Game.teams[currentTeam].worm.state) {
            case 1:
                Game.teams[currentTeam].worm.setState(0);
                Game.teams[currentTeam].worm.physics.velocity.x = FixedMath.fromInt(0);
                break;
        }
    }

    /**
     * Applies the held key once per call. The first key of a human turn, any value other than -99,
     * moves state 16 to 2; since lastKey keeps that key, it is applied from the next call on.
     */
    public final void update() {        
        if (cannotAct && state == 16 && lastKey != -99) {
            cannotAct = false;
            state = 2;

            return;
        }
        
        switch (state) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                // The aim moves 10 degrees per call and stops at 90 or -90: 80 goes to 90, and 90
                // stays 90.
                if (lastKey == 50 || lastKey == -1) {
                    aimAngle += 10;

                    if (aimAngle > 90) {
                        aimAngle = 90;
                    }
                }

                if (lastKey == 56 || lastKey == -2) {
                    aimAngle -= 10;

                    if (aimAngle < -90) {
                        aimAngle = -90;
                    }
                }

                // Left makes the worm walk: bit 0x01 marks it as facing left, state 1 walks, and
                // the camera follows it. Right clears the bit. Both need bit 0x02.
                if ((lastKey == 52 || lastKey == -3) && ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02)) {
                    Game.teams[currentTeam].worm.flags |= 0x01;
                    Game.teams[currentTeam].worm.setState(1);

                    activeSprite = Game.teams[currentTeam].worm;
                }
                
                if ((lastKey == 54 || lastKey == -4) && ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02)) {
                    Game.teams[currentTeam].worm.flags &= ~0x01;
                    Game.teams[currentTeam].worm.setState(1);

                    activeSprite = Game.teams[currentTeam].worm;
                    return;
                }

                break;
            case 3:
                return;
            case 4:
                moveCamera();
                return;
            // Weapons 0 to 4 go to state 6 to charge or fire. Slot 5 was already placed in state
            // 14, so that counts as the shot and the turn goes to 8 with a hold. elapsedTime
            // restarts for the 3000 ms waits that follow.
            case 5:
                switch (Game.teams[currentTeam].weapon) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        state = 6;
                        break;
                    case 5:
                        state = 8;
                        stateTimer = 0;
                        stateLocked = true;
                        shotsFired++;
                        break;
                }
                
                elapsedTime = 0;
                return;
            case 6:                
                switch (Game.teams[currentTeam].weapon) {
                    // Weapons 0 to 2 charge through spawnWeapon, so a given call may not fire yet.
                    case 0:                
                        Game.focus = Game.teams[currentTeam].worm;
                        spawnWeapon(0);
                        return;
                    case 1:
                        Game.focus = Game.teams[currentTeam].worm;
                        spawnWeapon(1);
                        
                        // activeSprite becomes type 14 only in the call that fires, so the fuse is
                        // set once, on the new projectile.
                        if (activeSprite.type == 14) {
                            activeSprite.fuseTime = shotTimeout;
                            return;
                        }
                        
                        break;
                    case 2:
                        Game.focus = Game.teams[currentTeam].worm;
                        spawnWeapon(2);
                        
                        if (activeSprite.type == 16) {
                            activeSprite.fuseTime = shotTimeout;
                            return;
                        }
                        
                        break;
                    // Weapon 3 has no projectile: worm state 15 carries out the attack, and the
                    // turn goes straight to 8.
                    case 3:
                        Game.teams[currentTeam].worm.setState(15);
                        state = 8;
                        return;
                    case 4:
                        Game.focus = Game.teams[currentTeam].worm;
                        // Shotgun: fires at once at a fixed power of 200, 12 pixels above the
                        // worm, with no charging.
                        Projectile shell = new Projectile(display, renderer, 1, 
                                Game.teams[currentTeam].worm.physics.position.x >> 12, 
                                (Game.teams[currentTeam].worm.physics.position.y >> 12) - 12, 0);

                        shell.setVelocity(FixedMath.fromInt(200), FixedMath.fromInt(getAimAngle()));

                        world.add(shell);
                        activeSprite = currentWorm = world.lastAdded();

                        state = 7;
                        shotsFired++;
                        
                        break;
                }                
                return;
            // While a shot is out, the worm may still walk for weapons 0, 1, 2 and 4, as in state
            // 2 but without aiming.
            case 7:                
                if (!isHurt() && !checkTurnOver()) {
                    switch (Game.teams[currentTeam].weapon) {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                            if ((lastKey == 52 || lastKey == -3) 
                                    && (Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                                activeSprite = Game.teams[currentTeam].worm;
                                Game.teams[currentTeam].worm.flags |= 0x01;                            
                                Game.teams[currentTeam].worm.setState(1);
                            }
                        
                            if ((lastKey == 54 || lastKey == -4) 
                                    && (Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                                activeSprite = Game.teams[currentTeam].worm;
                                Game.teams[currentTeam].worm.flags &= ~0x01;
                                Game.teams[currentTeam].worm.setState(1);
                            
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                }
                
                break;
            case 8:                
                if (!isHurt() && !checkTurnOver()) {
                    switch (Game.teams[currentTeam].weapon) {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                            if ((lastKey == 52 || lastKey == -3) 
                                    && (Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                                activeSprite = Game.teams[currentTeam].worm;
                                Game.teams[currentTeam].worm.flags |= 0x01;                            
                                Game.teams[currentTeam].worm.setState(1);
                            }
                        
                            if ((lastKey == 54 || lastKey == -4) 
                                    && (Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                                activeSprite = Game.teams[currentTeam].worm;
                                Game.teams[currentTeam].worm.flags &= ~0x01;
                                Game.teams[currentTeam].worm.setState(1);
                            
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                }
                
                break;
            // Second shotgun aim: finer steps of 2 degrees, so 30 goes to 32, still kept within
            // -90 to 90.
            case 9:
                if (lastKey == 50 || lastKey == -1) {
                    activeSprite = Game.teams[currentTeam].worm;
                            
                    aimAngle += 2;                            
                            
                    if (aimAngle > 90) {
                        aimAngle = 90;
                    }
                }

                if (lastKey == 56 || lastKey == -2) {
                    activeSprite = Game.teams[currentTeam].worm;
                            
                    aimAngle -= 2;
                            
                    if (aimAngle < -90) {
                        aimAngle = -90;
                    }
                }

                if (lastKey == 52 || lastKey == -3) {
                    activeSprite = Game.teams[currentTeam].worm;
                            
                    if ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                        Game.teams[currentTeam].worm.flags |= 0x01;
                        Game.teams[currentTeam].worm.setState(1);
                    }
                }

                if (lastKey == 54 || lastKey == -4) {
                    activeSprite = Game.teams[currentTeam].worm;
                            
                    if ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                        Game.teams[currentTeam].worm.flags &= ~0x01;
                        Game.teams[currentTeam].worm.setState(1);
                        return;
                    }
                }
                
                break;
            case 10:
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            // Moves the piece by 2 pixels per call for slot 5, otherwise by 4, within 0 to 448
            // across and 0 to 512 down. Positions are in fixed point, so the clamps compare whole
            // pixels taken with >> 12.
            case 14:
                int step = 4;
                
                if (Game.teams[currentTeam].weapon == 5) {
                    step = 2;
                }
                
                if (lastKey == 50 || lastKey == -1) {
                    activeSprite.physics.position.y = FixedMath.sub(activeSprite.physics.position.y, FixedMath.fromInt(step));

                    if ((activeSprite.physics.position.y >> 12) < 0) {
                        activeSprite.physics.position.y = FixedMath.fromInt(0);
                    }
                }

                if (lastKey == 56 || lastKey == -2) {
                    activeSprite.physics.position.y = FixedMath.add(activeSprite.physics.position.y, FixedMath.fromInt(step));

                    if ((activeSprite.physics.position.y >> 12) > 512) {
                        activeSprite.physics.position.y = FixedMath.fromInt(512);
                    }
                }

                if (lastKey == 52 || lastKey == -3) {
                    activeSprite.physics.position.x = FixedMath.sub(activeSprite.physics.position.x, FixedMath.fromInt(step));

                    if ((activeSprite.physics.position.x >> 12) < 0) {
                        activeSprite.physics.position.x = FixedMath.fromInt(0);
                    }
                }

                if (lastKey == 54 || lastKey == -4) {
                    activeSprite.physics.position.x = FixedMath.add(activeSprite.physics.position.x, FixedMath.fromInt(step));

                    if ((activeSprite.physics.position.x >> 12) > 448) {
                        activeSprite.physics.position.x = FixedMath.fromInt(448);
                    }
                }
            
                break;
        }        
    }

    /**
     * Scrolls the free camera 8 pixels per call in the held direction, within 0 to 448 and 0 to
     * 512, and stops it following the worm.
     */
    private void moveCamera() {
        if ((lastKey == 50 || lastKey == -1)) {
            cameraY -= 8;

            if (cameraY < 0) {
                cameraY = 0;
            }

            cursorVisible = true;
        }

        if (lastKey == 56 || lastKey == -2) {
            cameraY += 8;

            if (cameraY > 512) {
                cameraY = 512;
            }

            cursorVisible = true;
        }

        if ((lastKey == 52 || lastKey == -3)) {
            cameraX -= 8;

            if (cameraX < 0) {
                cameraX = 0;
            }

            cursorVisible = true;
        }

        if ((lastKey == 54 || lastKey == -4)) {
            cameraX += 8;

            if (cameraX > 448) {
                cameraX = 448;
            }

            cursorVisible = true;
        }
    }

    /**
     * Runs at most one 100 ms tick per call. A longer gap still counts as one tick, because
     * lastTick is reset to now. While paused, lastTick still moves on, so nothing catches up after
     * resuming.
     */
    private void tickTimers() {
        long delta = System.currentTimeMillis() - lastTick;

        if (delta >= 100) {
            lastTick = System.currentTimeMillis();

            if (!GameFlags.paused) {
                if (message != null) {
                    // The banner is removed once messageTicks reaches 0.
                    messageTicks--;

                    if (messageTicks <= 0) {
                        message = null;
                        messageTicks = 0;
                    }
                }

                if (flipWindow) {
                    // The post-increment closes the window on the seventh tick after it opened,
                    // about 0.7 s.
                    if (flipWindowTicks++ >= 6) {
                        flipWindow = false;
                    }
                }

                if (jumpPending) {
                    // Post-increment: with jumpPendingTicks reset to 0 by onKey, this fires on the
                    // third tick, about 0.3 s after the first press of key 35. No second press
                    // arrived, so the pending press launches the worm at power 120. Angles 130 and
                    // 50 mirror each other about 90 degrees, chosen by the facing bit 0x01.
                    if (jumpPendingTicks++ >= 2) {
                        Game.teams[currentTeam].worm.flags &= ~0x02;
                        Game.teams[currentTeam].worm.setState(2);
                        
                        if ((Game.teams[currentTeam].worm.flags & 0x01) == 0x01) {
                            Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(120), FixedMath.fromInt(130));
                        } else {
                            Game.teams[currentTeam].worm.setVelocity(FixedMath.fromInt(120), FixedMath.fromInt(50));
                        }
                        
                        jumpPending = false;
                    }
                }

                tickCounter++;

                // Every tenth tick, about once a second, runs the turn and round clocks.
                if (tickCounter >= 10) {
                    tickCounter = 0;

                    switch (state) {
                        // The human acting states count down. At 0, timeExpired lets drawHud end
                        // the turn, and slot 5 is dropped so the next turn does not start with it.
                        case 2:
                        case 5:
                        case 8:
                        case 9:
                        case 14:
                            turnSecondsLeft--;

                            if (turnSecondsLeft <= 0) {
                                turnSecondsLeft = 0;
                                timeExpired = true;

                                switch (Game.teams[currentTeam].weapon) {
                                    case 5:
                                        Game.teams[currentTeam].weapon = 0;
                                        break;
                                }
                            }

                            roundTimer--;                            
                            break;
                        // The computer's search state is cut off once the count reaches 30, which
                        // is 15 seconds after starting from 45, and the turn ends directly.
                        case 18:
                            turnSecondsLeft--;

                            if (turnSecondsLeft <= 30) {
                                turnSecondsLeft = 0;
                                timeExpired = true;

                                switch (Game.teams[currentTeam].weapon) {
                                    case 5:
                                        Game.teams[currentTeam].weapon = 0;
                                        break;
                                }
                                
                                state = 15;
                            }

                            roundTimer--;
                            break;
                    }
                }

                // Hold: after 30 ticks, about 3 s, stateLocked clears and states 1, 8 and 32 may
                // go on.
                if (stateLocked) {
                    stateTimer++;

                    if (stateTimer >= 30) {
                        stateTimer = 0;
                        stateLocked = false;
                    }
                }
            }
        }
    }
    
    /**
     * Passes the turn. It resets the per-turn values, draws a new wind, removes dead worms,
     * refreshes each team's active flag, and ends the game with state 10 if fewer than two teams
     * have living worms. Otherwise it walks through the teams in order from the current one and
     * takes the first team that qualifies.
     */
    private void switchTeam() {
        int aliveTeams = 0;
        boolean found = false;
        int teamIndex = currentTeam;
        int teamCount = 0;
        
        Game.teams[currentTeam].aiDone = false;
        Game.shotCount++;
        Game.teams[currentTeam].weapon = 0;
        // The wind is 0 to 300 whole units and is made negative half the time, so it ranges from
        // -300 to 300.
        PhysicsWorld.wind.x = FixedMath.fromInt(renderer.random(0, 300));
        
        if (renderer.random(0, 1) == 0) {
            PhysicsWorld.wind.x = -PhysicsWorld.wind.x;
        }
        
        shotsFired = 0;
        turnSecondsLeft = 45;
        timeExpired = false;
        
        // A worm still walking from the last turn is stopped.
        if (Game.teams[currentTeam].worm.state == 1) {
            Game.teams[currentTeam].worm.setState(0);
            Game.teams[currentTeam].worm.physics.velocity.x = FixedMath.fromInt(0);                            
        }
        
        cursorVisible = false;

        // Iterate through teams search for dying worms.
        for (int t = 0; t < Game.teamCount; t++) {         
            int deadCount = 0;         
            
            for (int i = 0; i < Game.teams[t].worms.size(); i++) {                  
                Projectile projectile = (Projectile) Game.teams[t].worms.elementAt(i);
                
                // Same dead-worm rule and 0x1000 marking as in checkTurnOver.
                if (((projectile.flags & 0x800) == 0x800 || (projectile.flags & 0x08) == 0x08 || projectile.value <= 0)
                        && ((projectile.flags & 0x1000) != 0x1000)) {
                    
                    projectile.flags |= 0x1000;
                    Game.teams[t].removeWorm(i);
                    
                    deadCount++;      
                }
            }
            
            Game.teams[t].aliveCount -= deadCount;
        }
        
        // Set the active teams for this game.
        for (int t = 0; t < Game.teamCount; t++) {
            Game.teams[t].active = Game.teams[t].computeActive();
        }
        
        // Counts teams, not sides, with at least one living worm, so two teams on the same side
        // count as two.
        for (int t = 0; t < Game.teamCount; t++) {
            for (int i = 0; i < Game.teams[t].worms.size(); i++) {
                if ((Game.teams[t].aliveMask & (1 << i)) == (1 << i)) {
                    aliveTeams++;                   
                    break;
                }
            }
        }
        
        // See if game is over by any chance.
        if (aliveTeams == 1) {
            state = 10;
            turnOutcome = 2;
            
            return;
        }
        
        if (aliveTeams == 0) {
            state = 10;
            turnOutcome = 1;
            
            return;
        }
        
        while (found == false) {
            // advance to the next team in order
            teamIndex++;

            // Each pass moves on by one team, wrapping at teamCount.
            if (teamIndex == Game.teamCount) {
                teamIndex = 0;
            }
           
            // ready check
            int readyCount = 0;
            
            for (int i = 0; i < Game.teamCount; i++) {
                if (Game.teams[i].hasTurn) {
                    readyCount++;
                }
            }
            
            // When every team has had its turn, all hasTurn flags are cleared so a new round
            // starts.
            if (readyCount == Game.teamCount) {
                for (int i = 0; i < Game.teamCount; i++) {
                    Game.teams[i].hasTurn = false;
                }
            }
            
            // game over when all teams checked.
            if (teamIndex == currentTeam) {
                // The first return to the current team clears all hasTurn flags and allows one
                // more lap. A second return means no team on another side can play, so the game
                // ends with outcome 2; two living teams on the same side, for example, end up
                // here.
                if (teamCount != 0) {
                    state = 10;
                    turnOutcome = 2;
                    
                    return;
                }
                
                teamCount = 1;
                
                for (int i = 0; i < Game.teamCount; i++) {
                    Game.teams[i].hasTurn = false;
                }
            }
            
            // A team qualifies when hasTurn is false or active is true, it has living worms, and
            // it is on a different side from the current team. It then starts in state 17 if it is
            // computer-run, otherwise in 16.
            if (!Game.teams[teamIndex].hasTurn || Game.teams[teamIndex].active) {
                if (Game.teams[teamIndex].aliveCount > 0) {
                    if (Game.teams[teamIndex].wormTeam != Game.teams[currentTeam].wormTeam) {
                        currentTeam = teamIndex;
                        Game.teams[currentTeam].hasTurn = true;

                        Game.teams[currentTeam].refreshAlive();

                        if (Game.teams[currentTeam].ai) {
                            enterTargetMode();
                        } else {
                            cannotAct = true;
                            state = 16;
                        }

                        found = true;
                    }
                }
            }
        }
        
        // Calculate team healths for new turn.
        for (int i = 0; i < Game.teamCount; i++) {
            Game.teams[i].refreshHealth();
        }
        
        collectGarbage();
    }

    /**
     * Draws the aim arrow 30 pixels from the worm for weapons 0, 1, 2 and 4.
     */
    private void drawAimArrow(Graphics g) {
        switch (Game.teams[currentTeam].weapon) {
            case 0:
            case 1:
            case 2:
            case 4:
                // Degrees to radians in fixed point with 12 fraction bits: fromInt(d) / 360 * 2,
                // times pi, equals d * pi / 180. For 45 degrees: 184320 / 360 = 512, times 2 gives
                // 1024, and times pi gives about 3217, which is close to 0.785 * 4096.
                int angle = FixedMath.fromInt(getAimAngle());
                angle = (angle / 360) * 2;
                angle = FixedMath.mul(angle, Game.pi);
                int power = FixedMath.fromInt(30);
                int ax = FixedMath.mul(power, (FixedMath.cos(angle)));
                // The sine is negated because screen y grows downward.
                int ay = FixedMath.mul(power, (-FixedMath.sin(angle)));

                // Anchor 0x14 is Graphics.TOP | Graphics.LEFT (16 | 4).
                g.drawImage(renderer.arrowImage, Game.teams[currentTeam].worm.screenX + 2 + (ax >> 12), 
                    Game.teams[currentTeam].worm.screenY + 6 + (ay >> 12), 0x14);

                break;
        }
    }
    
    /**
     * Turns the signed aim into an absolute angle from 0 to 359, counted from the right. Facing
     * right, 30 stays 30 and -30 becomes 330. Facing left (bit 0x01), the angle is mirrored: 30
     * becomes 150, and -30 becomes 180 + 30 = 210.
     */
    private int getAimAngle() {
        int scanAngle = 0;

        if (aimAngle < 0) {
            scanAngle = 360 + aimAngle;
        } else {
            scanAngle = aimAngle;
        }

        if ((Game.teams[currentTeam].worm.flags & 0x01) == 0x01) {
            if (scanAngle < 180) {
                scanAngle = 180 - scanAngle;
            } else {
                scanAngle = 180 + (360 - scanAngle);
            }
        }

        return scanAngle;
    }

    /**
     * Reverse of getAimAngle without the facing bit: it maps an absolute angle to -90..90. 150
     * gives 30, 210 gives -30 and 300 gives -60. An angle of 360 or more counts as 0, and a
     * negative input matches no range and returns 0.
     */
    private static int toSignedAngle(int angle) {
        int scanAngle = 0;

        if (angle >= 360) {
            angle = 0;
        }

        if (angle >= 0 && angle <= 90) {
            scanAngle = angle;
        }

        if ((angle > 90) && (angle <= 180)) {
            scanAngle = FixedMath.abs(angle - 180);
        }

        if ((angle > 180) && (angle <= 270)) {
            scanAngle = -(angle - 180);
        }

        if ((angle > 270) && (angle <= 359)) {
            scanAngle = angle - 360;
        }

        return scanAngle;
    }

    /**
     * Fires a human shot for weapons 0, 1, 2 and 4, first mapping the slot to a projectile type: 0
     * to 13, 1 to 14, 2 to 16 and 4 to 1.
     */
    private void spawnWeapon(int weapon) {
        switch (weapon) {
            case 0:
                weapon = 13;
                break;
            case 1:
                weapon = 14;
                break;
            case 2:
                weapon = 16;
                break;
            case 4:
                weapon = 1;
                break;
        }

        // While the fire key (-5 or 53) is still lastKey, each call adds 10 to power; any other
        // key fires at the current power. State 5 is entered with a fire key, so charging starts
        // at once.
        if ((lastKey != -5) && (lastKey != 53)) {
            Projectile projectile = new Projectile(display, renderer, weapon, Game.teams[currentTeam].worm.physics.position.x >> 12, 
                    (Game.teams[currentTeam].worm.physics.position.y >> 12) - 12, 0);

            currentWorm = projectile;
            activeSprite = projectile;

            // The projectile starts 12 pixels above the worm, with the charged power and the
            // absolute aim angle, and state 7 then waits for it.
            projectile.setVelocity(FixedMath.fromInt(power), FixedMath.fromInt(getAimAngle()));
            world.add(projectile);
            
            state = 7;
            shotsFired++;
        } else {
            power += 10;

            // At 400, after 40 calls of holding, the shot fires by itself.
            if (power >= 400) {
                power = 400;

                Projectile projectile = new Projectile(display, renderer, weapon, Game.teams[currentTeam].worm.physics.position.x >> 12, 
                        (Game.teams[currentTeam].worm.physics.position.y >> 12) - 12, 0);

                currentWorm = projectile;
                activeSprite = projectile;

                projectile.setVelocity(FixedMath.fromInt(power), FixedMath.fromInt(getAimAngle()));
                world.add(projectile);
                
                state = 7;
                shotsFired++;

                return;
            }
        }
    }
    
    /**
     * Handles one living worm with a pending healthChange at a time, across many calls, and returns
     * true only when none is left. First call: records the start time, updates teamHealth, and
     * redraws the worm with value plus healthChange before value is put back. For the next 2000 ms:
     * draws -healthChange rising from 13 to 60 pixels above the worm. After that: commits value +=
     * healthChange, starts worm state 4 at zero or below, and clears healthChange.
     */
    private boolean showDamageNumbers(Graphics g) {
        // This local currentTeam hides the static one, and applyDamage receives this loop's team.
        for (int currentTeam = 0; currentTeam < Game.teamCount; currentTeam++) {
            for (int i = 0; i < Game.teams[currentTeam].worms.size(); i++) {
                if ((Game.teams[currentTeam].aliveMask & (1 << i)) == (1 << i)) {
                    Projectile worm = (Projectile) Game.teams[currentTeam].worms.elementAt(i);

                    // A worm without a sprite is skipped. Its healthChange stays pending and does not
                    // stop this method returning true.
                    if (worm.sprite == null) {
                        continue;
                    }

                    if (worm.healthChange != 0) {
                        activeSprite = worm;
                        cursorVisible = false;

                        if (damageStartTime == 0L) {
                            damageStartTime = System.currentTimeMillis();

                            applyDamage(worm, currentTeam);

                            worm.value += worm.healthChange;

                            // The clamp is for the redraw only. Value 10 with healthChange -30 is shown
                            // as 0, then value becomes 0 - (-30) = 30. The final phase adds -30
                            // again, so the worm still ends at 0.
                            if (worm.value < 0) {
                                worm.value = 0;
                            }

                            worm.renderLabels();
                            worm.value -= worm.healthChange;

                            return false;
                        } else if (System.currentTimeMillis() - damageStartTime <= 2000L) {
                            // The number is drawn as a positive value, -healthChange, centred over
                            // the sprite and shifted 4 pixels left.
                            int width = Game.font.width("" + -worm.healthChange);

                            int top = Game.lerp(System.currentTimeMillis(), damageStartTime, 2000, worm.screenY - 13, worm.screenY - 60);
                            renderer.drawText(g, worm.screenX + (worm.sprite.width >> 1) - (width >> 1) - 4, top, "" + -worm.healthChange, 0xFFFFFF, 0);
                        
                            return false; 
                        } else {
                            worm.value += worm.healthChange;

                            if (worm.value <= 0) {
                                // Worm state 4 is set at 0 or below; checkTurnOver or switchTeam
                                // later removes the worm because its value is not above 0.
                                worm.setState(4);
                            }

                            worm.healthChange = 0;
                            damageStartTime = 0L;

                            return false;
                        }
                    }
                }
            }
        }
       
        return true;
    }

    /**
     * Lowers the side's total in teamHealth by the damage, but never by more than the worm has
     * left. Value 20 with healthChange -35 subtracts 20; healthChange -5 subtracts 5.
     */
    public final void applyDamage(Projectile worm, int currentTeam) {
        for (int i = 0; i < teamHealth.length; i++) {
            if (teamHealth[i][1] == Game.teams[currentTeam].wormTeam) {
                if ((worm.value + worm.healthChange) <= 0) {
                    teamHealth[i][0] -= worm.value;
                } else {
                    teamHealth[i][0] += worm.healthChange;
                }
            }
        }
    }

    /**
     * Starts a computer turn; Game.busy stays true until clearTargetMode clears it.
     */
    private void enterTargetMode() {
        state = 17;
        Game.busy = true;
    }
    
    private void enterAimMode() {
        state = 18;
    }

    /**
     * Makes one computer decision. It attacks (state 29) if findTarget and chooseAttack both
     * succeed. Otherwise it walks, but only once per turn: the first failure sets aiDone and tries
     * a walk, and the next failure in the same turn ends it. A walk that cannot move either way
     * also ends the turn.
     */
    private void runAiTurn() {
        if (findTarget()) {           
            if (chooseAttack()) {
                state = 29;
                
                clearTargetMode();

            } else {
                if (!Game.teams[currentTeam].aiDone) {
                    Game.teams[currentTeam].aiDone = true;
                } else {
                    state = 15;
                    clearTargetMode(); 
                    
                    return;
                }
                
                boolean walkLeft = false;
                Projectile activeWorm = (Projectile) Game.teams[currentTeam].worms.elementAt(Game.teams[currentTeam].wormIndex);

                // aiDir flips between 0 and 1 on every call, so repeated attempts alternate the
                // preferred side.
                if ((Game.teams[currentTeam].target.physics.position.x >> 12) < (activeWorm.physics.position.x >> 12)) {
                    if (Game.teams[currentTeam].aiDir != 1) {
                        walkLeft = true;
                        Game.teams[currentTeam].aiDir = 1;
                    } else {
                        walkLeft = false;
                        Game.teams[currentTeam].aiDir = 0;
                    }
                } else {
                    if (Game.teams[currentTeam].aiDir == 0) {
                        walkLeft = true;
                        Game.teams[currentTeam].aiDir = 1;
                    } else {
                        walkLeft = false;
                        Game.teams[currentTeam].aiDir = 0;
                    }
                }

                // The preferred side is tried first, then the other side. The state follows the
                // direction that worked: 20 walks left and 21 walks right.
                boolean reachable = tryWalk(activeWorm, walkLeft);

                if (reachable) {
                    if (walkLeft) {
                        state = 20;
                        clearTargetMode();
                    } else {
                        state = 21;
                        clearTargetMode();
                    }
                } else {
                    reachable = tryWalk(activeWorm, !walkLeft);

                    if (!reachable) {
                        state = 15;
                        clearTargetMode();
                    } else {
                        if (!walkLeft) {
                            state = 20;
                            clearTargetMode();
                        } else {
                            state = 21;
                            clearTargetMode();
                        }
                    }
                }
            }
        } else {
            // No target found end turn.
            state = 15;
            clearTargetMode();
        }
    }

    /**
     * Clears Game.busy, except while paused.
     */
    private void clearTargetMode() {
        if (!GameFlags.paused) {
            Game.busy = false;
        }        
    }

    /**
     * Stores on the team the nearest enemy worm that is on a different side, not yet removed and
     * more than 14 pixels away, along with its distance. The search stops early at the first such
     * enemy within 100 pixels, so that one may not be the nearest. Returns false when no enemy
     * qualifies.
     */
    private boolean findTarget() {
        Game.teams[currentTeam].distance = 1000;
        boolean targetFound = false;
        int distance = 1000;
        Projectile currentWorm = (Projectile) Game.teams[currentTeam].worms.elementAt(Game.teams[currentTeam].wormIndex);
        
        for (int t = 0; t < Game.teamCount; t++) {
            // skip teams on the same side
            if (Game.teams[t].wormTeam != Game.teams[currentTeam].wormTeam) {
                for (int i = 0; i < Game.teams[t].worms.size(); i++) {
                    Projectile enemy = (Projectile) Game.teams[t].worms.elementAt(i);
                    
                    if ((enemy.flags & 0x1000) == 0x1000) {
                        continue;
                    }

                    distance = Math.abs(FixedMath.toInt(Vector2.distance(currentWorm.physics.position, enemy.physics.position)));
                    
                    if (distance < Game.teams[currentTeam].distance) {
                        if (distance > 14) {
                            Game.teams[currentTeam].distance = distance;
                            targetFound = true;
                            Game.teams[currentTeam].target = enemy;
                            
                            if (distance <= 100) {
                                break;
                            }
                        }
                    }
                }
            }
            
            // distance holds the last measured value, so the outer loop also stops after the inner
            // break.
            if (distance <= 100) {
                break;
            }
        }
        
        return targetFound;
    }

    /**
     * Simulates a walk with a throwaway worm from the active worm's position. walkLeft true sets
     * bit 0x01, the side simulateWalk moves toward smaller x. The end x goes to aiMove, and the
     * walk counts as possible only if it ends on a different whole pixel. Also sets the real
     * worm's facing bit to match.
     */
    private boolean tryWalk(Projectile projectile, boolean walkLeft) {
        Projectile worm = new Projectile(display, renderer, renderer.wormNames[0], 0, projectile.physics.position.x >> 12, projectile.physics.position.y >> 12, 100);

        worm.label = projectile.label;

        if (walkLeft) {
            projectile.flags |= 0x01;
            worm.flags |= 0x01;
            worm.setState(1);
            
            Game.teams[currentTeam].aiMove = simulateWalk(worm, timeStep);
        } else {
            projectile.flags &= ~0x01;
            worm.flags &= ~0x01;
            worm.setState(1);
            
            Game.teams[currentTeam].aiMove = simulateWalk(worm, timeStep);
        }
        
        if ((Game.teams[currentTeam].aiMove >> 12) != (projectile.physics.position.x >> 12)) {
            return true;
        }
        
        return false;
    }

    /**
     * Walks the throwaway worm at a fixed sideways speed of 60 until it stops. It stops on bit
     * 0x80, on a downward speed above 80, on bit 0x400000, or after 20 sub-steps without a change
     * in x. The position is then rolled back one sub-step and 0x08 is set, and the next loop pass
     * sets 0x800 and returns x in fixed point.
     */
    private int simulateWalk(Projectile worm, int timeStep) {
        int lastX = worm.physics.position.x;
        int depth = 0;

        while ((worm.flags & 0x800) != 0x800) {
            int power = timeStep;

            if ((worm.flags & 0x01) == 0x01) {
                worm.physics.velocity.x = -FixedMath.fromInt(60);
            } else {
                worm.physics.velocity.x = FixedMath.fromInt(60);
            }

            if ((worm.flags & 0x08) == 0x08) {
                worm.flags |= 0x800;
                return worm.physics.position.x;
            }
            
            if ((worm.flags & 0x80) != 0x80) {
                int step;

                // split the time step into smaller sub-steps
                if ((step = (FixedMath.div(power, Game.maxStep) >> 12) + 1) != 0) {
                    power = FixedMath.div(power, FixedMath.fromInt(step));
                }

                for (int i = 0; i < step; i++) {                    
                    worm.physics.step();
                    
                    if ((worm.flags & 0x40) != 0x40) {
                        worm.physics.applyForce(PhysicsWorld.gravity);
                    }
                    
                    // depth counts the sub-steps where x did not change; 20 of them count as
                    // stuck.
                    if (worm.physics.position.x == lastX) {
                        depth++;
                    }
                    
                    lastX = worm.physics.position.x;
                    
                    int lastY = worm.physics.position.y;                    
                    worm.physics.move(worm, power);                   
                    
                    if ((worm.flags & 0x80) == 0x80) {
                        worm.physics.position.x = lastX;
                        worm.physics.position.y = lastY;
                        
                        worm.flags |= 0x08;
                        break;
                    }

                    // A downward speed above 80 whole units ends the walk at the last spot
                    // reached.
                    if ((worm.physics.velocity.y >> 12) > 80) {
                        worm.physics.position.x = lastX;
                        worm.physics.position.y = lastY;
                        
                        worm.flags |= 0x08;
                        break;
                    }
                    
                    if ((worm.physics.position.x >> 12) == (lastX >> 12) && (worm.physics.position.y >> 12) == (lastY >> 12)) {
                        if ((worm.flags & 0x400000) == 0x400000) {
                            worm.physics.position.x = lastX;
                            worm.physics.position.y = lastY;
                            
                            worm.flags |= 0x08;
                            break;
                        }
                    }

                    if ((worm.flags & 0x400000) == 0x400000) {
                        worm.physics.position.x = lastX;
                        worm.physics.position.y = lastY;
                        
                        worm.flags |= 0x08;
                        break;
                    }

                    if (depth >= 20) {
                        worm.physics.position.x = lastX;
                        worm.physics.position.y = lastY;
                            
                        worm.flags |= 0x08;
                            
                        break;
                    }                    
                }
            }
        }

        return 0;
    }

    /**
     * Tries each weapon by simulating shots and keeps the best by a fixed score: 25 for weapon 0,
     * 35 for weapon 1, 100 for weapon 3 at 15 px or less. A weapon is tried only when its score is
     * at least the best so far, so a later weapon with a higher score replaces an earlier one. The
     * choice is stored on the team as aimAngle, aimPower and aimFuse, the value fireProjectile puts
     * in fuseTime.
     */
    private boolean chooseAttack() {
        boolean found = false;

        int attack = -1;
        int range = 1000;
        int power = 0;

        Projectile projectile = (Projectile) Game.teams[currentTeam].worms.elementAt(Game.teams[currentTeam].wormIndex);

        for (byte i = 0; i < 6; i++) {
            // Skips slots with exactly 0 ammo, so both negative and positive counts are tried.
            // Only slots 0, 1 and 3 have cases below.
            if ((Game.teams[currentTeam].ammo[i] >= 0) && (Game.teams[currentTeam].ammo[i] <= 0)) {
                continue;
            }

            switch (i) {
                case 0:
                    // Weapon 0 needs the target more than 40 pixels away. Facing right, the angle
                    // starts at -5 and rises by 10, to 5, 15, up to 315; facing left, it starts at
                    // 185 and falls to 175, 165, down to -135. Each angle is tried at powers 200,
                    // 150, 100 and 50.
                    if ((attack <= 25) && (Game.teams[currentTeam].distance > 40)) {                        
                        int aimAngle;
                        
                        if (projectile.physics.position.x <= Game.teams[currentTeam].target.physics.position.x) {                            
                            projectile.flags &= ~0x01;
                            aimAngle = -5;
                        } else {
                            projectile.flags |= 0x01;
                            aimAngle = 185;
                        }
                    
                        Projectile weapon = new Projectile(display, renderer, 13, 
                                (projectile.physics.position.x >> 12), 
                                (projectile.physics.position.y >> 12) - 12, 0);
                        
                        for (int aimStep = 0; aimStep < 32; aimStep++) {
                            if ((projectile.flags & 0x01) == 0x01) {
                                aimAngle -= 10;
                            } else {
                                aimAngle += 10;
                            } 
                            
                            for (power = 200; power > 0; power -= 50) {
                                weapon.setVelocity(FixedMath.fromInt(power), FixedMath.fromInt(aimAngle));
                                // Each trial restarts from the worm's own position with the end
                                // bits cleared, so the flags left by the previous trial do not cut
                                // it short.
                                weapon.physics.position.x = projectile.physics.position.x;
                                weapon.physics.position.y = projectile.physics.position.y;
                                weapon.flags &= ~0x04;
                                weapon.flags &= ~0x08;
                                weapon.flags &= ~0x80;
                                weapon.flags &= ~0x800;
                                
                                simulateMovement(weapon, timeStep);                               
                                
                                int distance;

                                // A trial is kept if it lands closer to the target than the best
                                // so far, within 100 pixels of the target, and more than 100
                                // pixels from the shooter.
                                if (((distance = FixedMath.abs(Vector2.distance(weapon.physics.position, Game.teams[currentTeam].target.physics.position) >> 12)) < range) 
                                        && (distance < 100) 
                                        && (FixedMath.abs(Vector2.distance(weapon.physics.position, projectile.physics.position) >> 12) > 100) 
                                        && (25 >= attack)) {                                        
                                    attack = 25;
                                    range = distance;
                                    Game.teams[currentTeam].aimAngle = aimAngle;
                                    Game.teams[currentTeam].aimPower = power;
                                    Game.teams[currentTeam].aimFuse = 3000;
                                    Game.teams[currentTeam].weapon = i;
                                    found = true;

                                    // The worm is turned to match the chosen angle: above 90 up to
                                    // 270 means facing left.
                                    if (aimAngle > 90 && aimAngle <= 270) {
                                        projectile.flags |= 0x01;
                                    } else {
                                        projectile.flags &= ~0x01;
                                    }
                                    
                                    // Landing within 32 pixels is close enough: the break ends the
                                    // power loop, and aimStep 32 ends the angle loop.
                                    if (range <= 32) {
                                        power = 350;
                                        aimStep = 32;    
                                        break;
                                    }
                                }
                            }
                        }
                    }                    
                                                            
                    break;
                case 1:
                    // Weapon 1 tries 12 angles in 5 degree steps from 0, up to 60 facing right or
                    // down to -60 facing left, at the same powers. A trial must land more than 80
                    // pixels from the shooter.
                    if ((attack <= 35) && (Game.teams[currentTeam].distance > 40)) {
                        int aimAngle;
                        
                        if (projectile.physics.position.x <= Game.teams[currentTeam].target.physics.position.x) {                            
                            projectile.flags &= ~0x01;
                            aimAngle = 0;
                        } else {
                            projectile.flags |= 0x01;
                            aimAngle = 0;
                        }
                    
                        Projectile weapon = new Projectile(display, renderer, 14, 
                                (Game.teams[currentTeam].worm.physics.position.x >> 12), 
                                (Game.teams[currentTeam].worm.physics.position.y >> 12) - 12, 0);
                        
                        for (int aimStep = 0; aimStep < 12; aimStep++) {
                            if ((projectile.flags & 0x01) == 0x01) {
                                aimAngle -= 5;
                            } else {
                                aimAngle += 5;
                            } 
                            
                            for (power = 200; power > 0; power -= 50) {
                                weapon.setVelocity(FixedMath.fromInt(power), FixedMath.fromInt(aimAngle));
                                weapon.physics.position.x = projectile.physics.position.x;
                                weapon.physics.position.y = projectile.physics.position.y;
                                weapon.flags &= ~0x04;
                                weapon.flags &= ~0x08;
                                weapon.flags &= ~0x80;
                                weapon.flags &= ~0x800;
                                
                                // simulateMovement returns the flight time, which becomes the fuse
                                // so that it matches the simulated flight; it is kept within 1000
                                // to 5000 ms below.
                                int fuse = simulateMovement(weapon, timeStep);
                                int distance;
                                
                                if (((distance = FixedMath.abs(Vector2.distance(weapon.physics.position, Game.teams[currentTeam].target.physics.position) >> 12)) < range) 
                                        && (distance < 100) 
                                        && (FixedMath.abs(Vector2.distance(weapon.physics.position, projectile.physics.position) >> 12) > 80) 
                                        && (35 >= attack)) {
                                    attack = 35;
                                    range = distance;
                                    Game.teams[currentTeam].aimAngle = aimAngle;
                                    Game.teams[currentTeam].aimPower = power;
                                    Game.teams[currentTeam].aimFuse = fuse;                                    
                                    
                                    if (Game.teams[currentTeam].aimFuse <= 0) {
                                        Game.teams[currentTeam].aimFuse = 1000;
                                    }
                                    
                                    if (Game.teams[currentTeam].aimFuse > 5000) {
                                        Game.teams[currentTeam].aimFuse = 5000;
                                    }
                                    
                                    Game.teams[currentTeam].weapon = i;
                                    found = true;
                                    
                                    if (range <= 32) {
                                        power = 350;
                                        // aimStep 16 is past the limit of 12, so the angle loop
                                        // ends as well.
                                        aimStep = 16;   
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    
                    break;
                case 3:
                    // Weapon 3 needs no simulation: it scores 100 when the target is 15 pixels
                    // away or closer, and the worm is turned to face it.
                    if ((attack <= 100) && (Game.teams[currentTeam].distance <= 15)) {                        
                        if (projectile.physics.position.x <= Game.teams[currentTeam].target.physics.position.x) {
                            projectile.flags &= ~0x01;
                        } else {
                            projectile.flags |= 0x01;
                        }

                        attack = 100;
                        Game.teams[currentTeam].aimAngle = 0;
                        Game.teams[currentTeam].aimPower = power;
                        Game.teams[currentTeam].aimFuse = 3000;
                        Game.teams[currentTeam].weapon = i;
                        found = true;
                    }

                    break;
            }
        }
        
        return found;
    }
    
    private static int getDirectionInput() {
        return 0;
    }

    private void retryTargetMode() {
        enterTargetMode();
    }

    /**
     * Advances the computer states once per call. States 20 and 21 walk toward aiMove, 29 and 30
     * turn the chosen aim into a shot, and 33 restarts the search for the second shotgun shot.
     */
    public final void updateState() {
        switch (state) {
            case 19:
                return;
            case 20:
                // Bit 0x400000 stops the walk early: the worm is set down at aiMove + 8 with no
                // speed, and the turn ends.
                if ((Game.teams[currentTeam].worm.flags & 0x400000) == 0x400000) {                    
                    Game.teams[currentTeam].worm.setState(0);                    
                    Game.teams[currentTeam].worm.physics.position.x = FixedMath.add(Game.teams[currentTeam].aiMove, FixedMath.fromInt(8));                    
                    Game.teams[currentTeam].worm.physics.velocity.x = FixedMath.fromInt(0);
                    Game.teams[currentTeam].worm.physics.velocity.y = FixedMath.fromInt(0);
                    
                    state = 15;
                    return;
                }

                // Walks left while x is beyond aiMove + 8; once there, the worm stops at aiMove +
                // 8 and the turn ends. Without bit 0x02 the call does nothing, and the check runs
                // again on the next call.
                if (Game.teams[currentTeam].worm.physics.position.x > FixedMath.add(Game.teams[currentTeam].aiMove, FixedMath.fromInt(8))) {                        
                    if ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                        Game.teams[currentTeam].worm.flags |= 0x01;
                        Game.teams[currentTeam].worm.setState(1);                            
                        return;
                    }

                    break;
                }

                Game.teams[currentTeam].worm.setState(0);
                Game.teams[currentTeam].worm.physics.position.x = FixedMath.add(Game.teams[currentTeam].aiMove, FixedMath.fromInt(8));
                Game.teams[currentTeam].worm.physics.velocity.x = FixedMath.fromInt(0);
                Game.teams[currentTeam].worm.physics.velocity.y = FixedMath.fromInt(0);
                        
                state = 15;
                return;
            case 21:
                if ((Game.teams[currentTeam].worm.flags & 0x400000) == 0x400000) {                    
                    Game.teams[currentTeam].worm.setState(0);                    
                    Game.teams[currentTeam].worm.physics.position.x = FixedMath.add(Game.teams[currentTeam].aiMove, FixedMath.fromInt(8));                    
                    Game.teams[currentTeam].worm.physics.velocity.x = FixedMath.fromInt(0);
                    Game.teams[currentTeam].worm.physics.velocity.y = FixedMath.fromInt(0);
                    
                    state = 15;                    
                    return;                    
                }

                // Mirror of state 20: walks right until x reaches aiMove - 8.
                if (Game.teams[currentTeam].worm.physics.position.x < FixedMath.sub(Game.teams[currentTeam].aiMove, FixedMath.fromInt(8))) {                        
                    if ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                        Game.teams[currentTeam].worm.flags &= ~0x01;
                        Game.teams[currentTeam].worm.setState(1);                            
                        return;
                    }

                    break;
                }

                Game.teams[currentTeam].worm.setState(0);
                Game.teams[currentTeam].worm.physics.position.x = FixedMath.sub(Game.teams[currentTeam].aiMove, FixedMath.fromInt(8));                    
                Game.teams[currentTeam].worm.physics.velocity.x = FixedMath.fromInt(0);
                Game.teams[currentTeam].worm.physics.velocity.y = FixedMath.fromInt(0);
                        
                state = 15;                        
                return;
            case 28:
                return;
            case 29:
                // Converts the stored absolute angle into the signed aimAngle, which getAimAngle
                // and the worm's facing bit turn back into an absolute angle: 150 becomes 30, and
                // facing left turns 30 back into 150. It then moves on to 30 for any weapon from 0
                // to 4.
                aimAngle = toSignedAngle(Game.teams[currentTeam].aimAngle);
                        
                switch (Game.teams[currentTeam].weapon) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        state = 30;
                        break;
                }
                        
                elapsedTime = 0;
                return;
            case 30:
                switch (Game.teams[currentTeam].weapon) {
                    case 0:
                        Game.focus = Game.teams[currentTeam].worm;
                        fireProjectile(0);
                        return;
                    case 1:
                        Game.focus = Game.teams[currentTeam].worm;
                        fireProjectile(1);
                        return;
                    case 2:
                        Game.focus = Game.teams[currentTeam].worm;
                        fireProjectile(2);
                        return;
                    case 3:
                        // Weapon 3 attacks through the worm's state 15 instead of a projectile.
                        beginThrow();
                        return;
                    case 4:
                        Game.focus = Game.teams[currentTeam].worm;
                        fireProjectile(4);
                        break;
                }                        
                return;
            case 31:
            case 32:
                if (!isHurt() && !checkTurnOver()) {
                    switch (Game.teams[currentTeam].weapon) {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                            int direction = getDirectionInput();
                                    
                            if (direction == -1) {
                                if ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                                    activeSprite = Game.teams[currentTeam].worm;
                                    Game.teams[currentTeam].worm.flags |= 0x01;
                                    Game.teams[currentTeam].worm.setState(1);
                                }
                            }
                                    
                            if (direction == 1) {
                                if ((Game.teams[currentTeam].worm.flags & 0x02) == 0x02) {
                                    activeSprite = Game.teams[currentTeam].worm;
                                    Game.teams[currentTeam].worm.flags &= ~0x01;
                                    Game.teams[currentTeam].worm.setState(1);
                                }
                            }

                            return;
                    }
                }

                break;
            case 33:
                retryTargetMode();
                break;
        }
    }

    /**
     * Flies a test projectile, without drawing it, under gravity and wind until its flight ends,
     * and returns the flight time in ms for chooseAttack. Types 1 and 13 end on bit 0x80 or 0x04,
     * and type 14 only on 0x80. It returns 3000 for null or after more than 200 steps; fly is not
     * called here for other types, so they run to that limit.
     */
    private int simulateMovement(Projectile worm, int timeStep) {
        int steps = 0;
        
        if (worm == null) {
            return 3000;
        }
        
        while ((worm.flags & 0x800) != 0x800) {
            int power = timeStep;
            
            if ((worm.flags & 0x08) == 0x08) {
                worm.flags |= 0x800;
                // The flight time is timeStep times the step count, taken as a whole number, times
                // 1000.
                return FixedMath.mul(timeStep, FixedMath.fromInt(steps) >> 12) * 1000;
            }
            
            if ((worm.flags & 0x80) != 0x80) {
                int step;

                // split the time step into smaller sub-steps
                if ((step = (FixedMath.div(power, Game.maxStep) >> 12) + 1) != 0) {
                    power = FixedMath.div(power, FixedMath.fromInt(step));
                }
                
                for (int i = 0; i < step; i++) {
                    worm.physics.step();
                
                    if ((worm.flags & 0x40) != 0x40) {
                        worm.physics.applyForce(PhysicsWorld.gravity);
                    }
                
                    // Wind applies unless bit 0x20 is set, so the chosen aim allows for it;
                    // simulateWalk applies no wind.
                    if ((worm.flags & 0x20) != 0x20) {
                        worm.physics.applyForce(PhysicsWorld.wind);
                    }
                
                    // Resolve projectile collisions and movement according to its type.
                    switch (worm.type) {
                        case 1:
                        case 13:
                            worm.physics.fly(worm, power);
                        
                            if ((worm.flags & 0x80) == 0x80 || (worm.flags & 0x04) == 0x04) {
                                worm.flags |= 0x08;
                            }
                        
                            break;
                        case 14:
                            worm.physics.fly(worm, power);
                        
                            if ((worm.flags & 0x80) == 0x80) {
                                worm.flags |= 0x08;
                            }
                        
                            break;
                    }    
                }
            
                steps++;
            
                if (steps > 200) {
                    return 3000;
                }
            }
        }

        return 3000;
    }

    /**
     * Computer weapon 3: the worm's state 15 attacks, state 31 waits, and the shot is counted.
     */
    private void beginThrow() {
        Game.teams[currentTeam].worm.setState(15);
        state = 31;
        shotsFired++;
    }

    /**
     * Computer version of spawnWeapon with no charging. Power and angle come from chooseAttack,
     * and aimFuse becomes the fuse.
     */
    private void fireProjectile(int weapon) {
        switch (weapon) {
            case 0:
                weapon = 13;
                break;
            case 1:
                weapon = 14;
                break;
            case 2:
                weapon = 16;
                break;
            case 4:
                weapon = 1;
                break;
        }
        
        Projectile projectile = new Projectile(display, renderer, weapon, Game.teams[currentTeam].worm.physics.position.x >> 12,
                (Game.teams[currentTeam].worm.physics.position.y >> 12) - 12, 0);
        
        currentWorm = projectile;
        activeSprite = projectile;
        // Unlike spawnWeapon, power and angle come straight from the team, so the shot leaves on
        // the first call.
        projectile.setVelocity(FixedMath.fromInt(Game.teams[currentTeam].aimPower), FixedMath.fromInt(Game.teams[currentTeam].aimAngle));
        projectile.fuseTime = Game.teams[currentTeam].aimFuse;
                
        world.add(projectile);
        // State 31 then waits for bit 0x08 on the projectile or for 3000 ms.
        state = 31;
        shotsFired++;
    }
}
