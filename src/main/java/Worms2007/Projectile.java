/*
 * Drives every in-game object through per-type state machines: update advances state, flags and
 * animation frame once per step from physics data and elapsed time, draw paints the result at
 * screenX/screenY, and explode, which update calls, adds a blast object to the match's physics
 * world when the point is on solid terrain. The public int flags field carries, bit by bit, the
 * state these methods share, and several bits gate transitions, such as 1024 and 2048, which make
 * setState refuse changes. Worm animation is timed by adding display.frameTime to moveAccumulator
 * and stepping cycleIndex each time the sum passes 80, while grenade and cluster fuses use the
 * wall clock minus paused time. Worm name and value images are painted by renderLabels and change
 * only when it runs again.
 */
package Worms2007;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class serves both worms (type 0, built by the constructor that takes a label) and every
 * thrown, falling or exploding object. The position in physics is fixed point, while screenX and
 * screenY are the drawing coordinates, which this class reads but never sets.
 */
public final class Projectile {
    /**
     * Source of the screen width, the per-step frameTime and the match whose damage handler and
     * physics world this object feeds.
     */
    private GameFlags display;
    private Game game;
    /**
     * Set to -1 by the type constructor; together with teamIndex it decides whether drawHeldWeapon
     * treats this worm as the one being played.
     */
    public int wormIndex;
    public int teamIndex;
    /**
     * Selects the branch taken in the constructor, update and draw: 0 is a worm, and 1 to 4 and
     * 13, 14, 16, 17 have their own handling, while other codes get no sizes and do nothing in
     * update after the water check.
     */
    public int type;
    public int frameCount;
    public int hitWidth;
    public int hitHeight;
    public int spriteWidth;
    public int spriteHeight;
    public String label;
    /**
     * Index into Game.teamColors, used only by renderLabels.
     */
    private int colorIndex;
    /**
     * For a worm, the number painted in its value box and tested against zero when a fall ends;
     * drowning passes it as damage and then sets it to 0.
     */
    public int value;
    public int weight;
    public PhysicsBody physics;
    public int screenX;
    public int screenY;
    public int halfWidth;
    public int halfHeight;
    public int state;
    /**
     * Bits read here include 1 (facing left), 2 (ends landing and jump states), 4 and 128 (start a
     * detonation), 1024 and 2048 (lock the state), and 32768, which update clears each step before
     * the handler sets it again.
     */
    public int flags;
    public Sprite sprite;
    /**
     * Recomputed from flag bit 1 on every draw; worms in states 4, 5 and 10 have it cleared
     * instead.
     */
    public byte facingLeft;
    /**
     * Cell index into the sprite. draw adds sprite.columns for a mirrored pose and writes the sum
     * back, so the shift lasts until update next assigns frame.
     */
    public byte frame;
    /**
     * Highest cycleIndex the current state allows before wrapping or moving on.
     */
    private byte frameLimit;
    /**
     * Animation counter; setState resets it to 0 only when the state really changes.
     */
    public byte cycleIndex;
    public int tint;
    /**
     * Clock time minus the total paused time at creation, so now - pausedTime - spawnTime excludes
     * pauses: created at 10000 with 2000 paused gives 8000; at 14000 with 3000 paused, elapsed is
     * 14000 - 3000 - 8000 = 3000.
     */
    public long spawnTime;
    /**
     * Fuse in milliseconds; 3000 for types 14 and 16, 0 for all others.
     */
    public int fuseTime;
    /**
     * Sum of display.frameTime in milliseconds; when it exceeds 80, cycleIndex advances and the
     * sum restarts at 0. With 30 ms steps it reads 30, 60, 90, so every third step advances.
     */
    private int moveAccumulator;
    /**
     * Gains wind scaled by horizontal speed; in worm state 3 it also advances cycleIndex each time
     * it passes 80.
     */
    public int driftAccumulator;
    /**
     * Cell of the held weapon sprite, recomputed and reset to 0 on each drawHeldWeapon call.
     */
    byte bodyFrame;
    /**
     * On drowning it holds minus the worm's value while applyDamage runs, and is zeroed afterwards
     * and in states 4 and 5.
     */
    public int healthChange;
    /**
     * Set per type and copied onto the blast object by explode; this class only sets and copies
     * it.
     */
    public int yOffset;
    /**
     * Worm name and value images, painted by renderLabels and copied to the screen by draw; only
     * the label constructor creates them.
     */
    private Image labelImage;
    private Graphics labelGraphics;
    private Image valueImage;
    private Graphics valueGraphics;

    /**
     * Builds a worm at integer pixel (x, y), converted to fixed point for its PhysicsBody, with
     * the shared worm sprite and flags 32 and 16384; 16384 is what lets drawHeldWeapon draw. The
     * name image is the label's font width plus 3 wide and 13 high, the value image a fixed 18 by
     * 11, and both are painted before the constructor returns.
     */
    public Projectile(GameFlags display, Game game, String label, int colorIndex, int x, int y, int value) {
      this.display = display;
      this.game = game;
      this.type = 0;
      this.frameCount = 1;
      this.sprite = Game.wormSprite;
      this.hitWidth = 8;
      this.hitHeight = 18;
      this.spriteWidth = 16;
      this.spriteHeight = 18;
      this.halfWidth = 8;
      this.halfHeight = 17;
      this.flags = 0;
      this.flags |= 32;
      this.flags |= 16384;
      this.state = 0;
      this.frame = 0;
      this.driftAccumulator = 0;
      this.fuseTime = 0;
      this.healthChange = 0;
      this.weight = FixedMath.fromInt(1);
      this.tint = Game.defaultTint;
      this.label = label;
      this.colorIndex = colorIndex;
      this.spawnTime = System.currentTimeMillis() - Game.pausedTime;
      Vector2 position = new Vector2(FixedMath.fromInt(x), FixedMath.fromInt(y));
      this.physics = new PhysicsBody(display, game, position, this.weight);
      this.labelImage = Image.createImage(Game.font.width(label) + 3, 13);
      this.labelGraphics = this.labelImage.getGraphics();
      this.valueImage = Image.createImage(18, 11);
      this.valueGraphics = this.valueImage.getGraphics();
      // Assigned before renderLabels, which paints this number into the value box.
      this.value = value;
      this.renderLabels();
   }

   /**
    * Builds a non-worm object of the given type at pixel (x, y). The switch fixes sizes, flags and
    * sprite; for sprite types 13, 14, 16 and 17 the hit box and half sizes are half the sprite's
    * width and height. A type not in the switch keeps zero sizes, a null sprite and weight 0,
    * which is also passed to its PhysicsBody.
    */
   public Projectile(GameFlags display, Game game, int type, int x, int y, int value) {
      this.display = display;
      this.game = game;
      this.spawnTime = System.currentTimeMillis() - Game.pausedTime;
      this.fuseTime = 0;
      this.wormIndex = -1;
      this.teamIndex = -1;
      this.type = type;
      this.flags = 0;
      this.state = 0;
      this.frame = 0;
      this.driftAccumulator = 0;
      this.value = value;
      this.healthChange = 0;
      switch (type) {
         // Types 1 to 4 draw no sprite; types 2 to 4 are seen only through drawFlash.
         case 1:
            this.frameCount = 2;
            this.hitWidth = 2;
            this.hitHeight = 2;
            this.spriteWidth = 4;
            this.spriteHeight = 4;
            this.flags |= 32;
            this.flags |= 64;
            this.sprite = null;
            this.halfWidth = 8;
            this.halfHeight = 8;
            this.weight = FixedMath.fromInt(1);
            this.yOffset = -25;
            break;
         case 2:
            this.frameCount = 5;
            this.hitWidth = 24;
            this.hitHeight = 24;
            this.spriteWidth = 48;
            this.spriteHeight = 48;
            this.flags |= 32;
            this.flags |= 64;
            this.sprite = null;
            this.halfWidth = 15;
            this.halfHeight = 28;
            this.weight = FixedMath.fromInt(1);
            break;
         case 3:
            this.frameCount = 5;
            this.hitWidth = 50;
            this.hitHeight = 50;
            this.spriteWidth = 100;
            this.spriteHeight = 100;
            this.flags |= 32;
            this.flags |= 64;
            this.sprite = null;
            this.halfWidth = 32;
            this.halfHeight = 56;
            this.weight = FixedMath.fromInt(1);
            break;
         case 4:
            this.frameCount = 5;
            this.hitWidth = 60;
            this.hitHeight = 60;
            this.spriteWidth = 120;
            this.spriteHeight = 120;
            this.flags |= 32;
            this.flags |= 64;
            this.sprite = null;
            this.halfWidth = 32;
            this.halfHeight = 56;
            this.weight = FixedMath.fromInt(1);
            break;
         case 13:
            this.frameCount = 2;
            this.sprite = Game.rocketSprite;
            this.spriteWidth = this.sprite.width;
            this.spriteHeight = this.sprite.height;
            this.hitWidth = this.spriteWidth >> 1;
            this.halfWidth = this.hitWidth;
            this.hitHeight = this.spriteHeight >> 1;
            this.halfHeight = this.hitHeight;
            this.weight = FixedMath.fromInt(1);
            this.yOffset = -45;
            break;
         case 14:
            this.frameCount = 6;
            this.flags |= 32;
            this.sprite = Game.grenadeSprite;
            this.spriteWidth = this.sprite.width;
            this.spriteHeight = this.sprite.height;
            this.hitWidth = this.spriteWidth >> 1;
            this.halfWidth = this.hitWidth;
            this.hitHeight = this.spriteHeight >> 1;
            this.halfHeight = this.hitHeight;
            this.weight = FixedMath.fromInt(1);
            this.tint = Game.defaultTint;
            // Compared in update with the unpaused elapsed time; flag 131072 makes draw show the
            // countdown above the sprite.
            this.fuseTime = 3000;
            this.flags |= 131072;
            this.yOffset = -45;
            break;
         case 16:
            this.frameCount = 6;
            this.flags |= 32;
            this.sprite = Game.clusterSprite;
            this.spriteWidth = this.sprite.width;
            this.spriteHeight = this.sprite.height;
            this.hitWidth = this.spriteWidth >> 1;
            this.halfWidth = this.hitWidth;
            this.hitHeight = this.spriteHeight >> 1;
            this.halfHeight = this.hitHeight;
            this.weight = FixedMath.fromInt(1);
            this.tint = Game.defaultTint;
            this.fuseTime = 3000;
            this.flags |= 131072;
            this.yOffset = -15;
            break;
         case 17:
            this.frameCount = 2;
            this.flags |= 32;
            this.sprite = Game.bombletSprite;
            this.spriteWidth = this.sprite.width;
            this.spriteHeight = this.sprite.height;
            this.hitWidth = this.spriteWidth >> 1;
            this.halfWidth = this.hitWidth;
            this.hitHeight = this.spriteHeight >> 1;
            this.halfHeight = this.hitHeight;
            this.weight = FixedMath.fromInt(1);
            this.yOffset = -15;
      }

      Vector2 position = new Vector2(FixedMath.fromInt(x), FixedMath.fromInt(y));
      this.physics = new PhysicsBody(display, game, position, this.weight);
   }

   /**
    * Repaints both worm images from label, colorIndex and value, so it must be called again after
    * value changes or the box keeps the old number. It writes through labelGraphics and
    * valueGraphics, which exist only for worms built by the label constructor.
    */
   public final void renderLabels() {
      // Starting from text width minus 2 makes the outer frame fill the image exactly: drawRect of
      // width + 4 covers width + 5 pixels, which is the font width + 3 the image was made with,
      // and height 12 covers all 13 rows.
      int width = Game.font.width(this.label) - 2;
      this.labelGraphics.setColor(0);
      this.labelGraphics.drawRect(1, 1, width + 2, 10);
      this.labelGraphics.setColor(Game.teamColors[this.colorIndex]);
      this.labelGraphics.fillRect(2, 2, width + 1, 9);
      this.labelGraphics.drawRect(0, 0, width + 4, 12);
      Game.font.draw(this.labelGraphics, this.label, 2, 2);
      // The coloured strip and the number are centred on half the 18-pixel image; an 11-pixel-wide
      // number starts at 9 - 5 = 4.
      width = Game.font.width("" + this.value);
      this.valueGraphics.setColor(0);
      this.valueGraphics.fillRect(1, 1, this.valueImage.getWidth() - 1, 9);
      this.valueGraphics.setColor(Game.teamColors[this.colorIndex]);
      this.valueGraphics.fillRect((this.valueImage.getWidth() >> 1) - (width >> 1), 2, width, 7);
      Game.font.draw(this.valueGraphics, "" + this.value, (this.valueImage.getWidth() >> 1) - (width >> 1), 2);
      this.valueGraphics.drawRect(0, 0, this.valueImage.getWidth() - 1, 10);
   }

   /**
    * Paints the object in a fixed order: facing, blast disc, off-screen marker, sprite and held
    * weapon, then either the fuse countdown or the worm's name and value boxes. It writes frame
    * and facingLeft, which update also uses.
    */
   final void draw(Graphics graphics, int clipWidth, int clipHeight) {
      if ((this.flags & 1) == 1) {
         this.facingLeft = 1;
      } else {
         this.facingLeft = 0;
      }

      // Blast objects have no sprite; the white disc from drawFlash is their only image.
      if (this.type == 2 || this.type == 3 || this.type == 4) {
         this.drawFlash(graphics);
      }

      // off-screen marker showing the distance to the screen edge
      if ((this.flags & 128) == 128) {
         if (this.screenX > this.display.width) {
            graphics.setColor(16777215);
            String text = "" + (FixedMath.toInt(this.physics.position.x) - 448);
            graphics.drawLine(this.display.width - 5, this.screenY, this.display.width, this.screenY);
            this.game.drawText(graphics, this.display.width - 18, this.screenY - 6, text, 16777215, 0);
         }

         // Left edge: the number is minus the integer x, so an object at x = -37 shows 37.
         if (this.screenX < 0) {
            graphics.setColor(16777215);
            graphics.drawLine(0, this.screenY, 5, this.screenY);
            String text = "" + -FixedMath.toInt(this.physics.position.x);
            this.game.drawText(graphics, 5, this.screenY - 6, text, 16777215, 0);
         }
      }

      // A mirrored pose moves frame on by sprite.columns; flag 2097152, set again each update
      // while a worm is in state 16, suppresses the shift. Worms in states 4, 5 and 10 are drawn
      // unmirrored and lose facingLeft instead.
      if (this.sprite != null) {
         if (this.facingLeft != 0 && (this.flags & 2097152) != 2097152) {
            if (this.type == 0) {
               if (this.state != 4 && this.state != 5 && this.state != 10) {
                  this.frame = (byte)(this.frame + this.sprite.columns);
               } else {
                  this.facingLeft = 0;
               }
            } else {
               this.frame = (byte)(this.frame + this.sprite.columns);
            }
         }

         this.sprite.draw(graphics, this.frame, this.screenX, this.screenY);
         // The held weapon appears only in states 0, 11, 12 and 13, and not while flag 8192 is
         // set.
         if (this.type == 0) {
            switch (this.state) {
               case 0:
               case 11:
               case 12:
               case 13:
                  if ((this.flags & 8192) != 8192) {
                     this.drawHeldWeapon(graphics);
                  }
            }
         }

         // Restores the clip to the caller's full area before the text and label drawing below.
         graphics.setClip(0, 0, clipWidth, clipHeight);
      }

      // Non-worms and worms with flag 1024 or 2048 take the countdown branch, so dying and dead
      // worms lose their labels; only other worms reach the name and value boxes.
      if (this.type != 0 || (this.flags & 1024) == 1024 || (this.flags & 2048) == 2048) {
         // remaining fuse time in seconds
         if (this.fuseTime != 0 && this.sprite != null && (this.flags & 131072) == 131072) {
            // Seconds are the remaining milliseconds plus one, divided as whole numbers: with a
            // 3000 ms fuse, 0 ms elapsed shows 3 and 1200 ms shows 1801 / 1000 = 1. The text is
            // centred over the sprite and shifted 4 pixels left.
            int textWidth = Game.font.width("" + (this.fuseTime + 1 - (System.currentTimeMillis() - Game.pausedTime - this.spawnTime)) / 1000L);
            this.game.drawText(graphics, this.screenX + (this.sprite.width >> 1) - (textWidth >> 1) - 4, this.screenY - 13, "" + (this.fuseTime + 1 - (System.currentTimeMillis() - Game.pausedTime - this.spawnTime)) / 1000L, 16777215, 0);
         }
      } else if ((this.flags & 8192) != 8192 && this.sprite != null) {
         // labelMode 0 shows both boxes, 2 only the name, 1 only the value; any other mode shows
         // neither. Both are centred on screenX + 10, the name above the value.
         if (Game.labelMode == 0 || Game.labelMode == 2) {
            graphics.drawImage(this.labelImage, this.screenX + 10 - (this.labelImage.getWidth() >> 1), this.screenY - 26, 0);
         }

         if (Game.labelMode == 0 || Game.labelMode == 1) {
            graphics.drawImage(this.valueImage, this.screenX + 10 - (this.valueImage.getWidth() >> 1), this.screenY - 11, 0);
         }
      }

   }

   /**
    * Draws the playing team's selected weapon over one worm only: it needs flag 16384, which only
    * the worm constructor sets, and this worm's teamIndex and wormIndex must match the current
    * team and its selected worm.
    */
   private void drawHeldWeapon(Graphics graphics) {
      if ((this.flags & 16384) != 16384) {
         return;
      }
      Sprite weaponSprite = null;
      this.bodyFrame = 0;
      if (this.teamIndex == BattleScreen.currentTeam && this.wormIndex == Game.teams[BattleScreen.currentTeam].wormIndex) {
         // pick the aiming frame from the aim angle
         if (BattleScreen.aimAngle >= -90) {
            this.bodyFrame = 4;
         }

         if (BattleScreen.aimAngle > -54) {
            this.bodyFrame = 3;
         }

         if (BattleScreen.aimAngle > -18) {
            this.bodyFrame = 2;
         }

         if (BattleScreen.aimAngle > 18) {
            this.bodyFrame = 1;
         }

         if (BattleScreen.aimAngle > 54) {
            this.bodyFrame = 0;
         }

         byte offsetX = 0;
         byte offsetY = 0;
         // Weapons 0 and 4 use the aimed cell and, when facing left, shift it by one row of cells
         // and change the x offset; weapons 1 and 2 always draw cell 0 of the thrown object's
         // sprite; weapon 3 and any other code draw nothing.
         switch (Game.teams[BattleScreen.currentTeam].weapon) {
            case 0:
               weaponSprite = Game.launcherSprite;
               offsetY = 3;
               offsetX = -2;
               if (this.facingLeft != 0) {
                  offsetX = 4;
                  this.bodyFrame += weaponSprite.columns;
               }
               break;
            case 1:
               offsetY = 7;
               weaponSprite = Game.grenadeSprite;
               if (this.facingLeft != 0) {
                  offsetX = 3;
               }

               this.bodyFrame = 0;
               break;
            case 2:
               offsetY = 7;
               weaponSprite = Game.clusterSprite;
               if (this.facingLeft != 0) {
                  offsetX = 3;
               }

               this.bodyFrame = 0;
               break;
            case 3:
            default:
               break;
            case 4:
               weaponSprite = Game.gunSprite;
               offsetY = 3;
               offsetX = -1;
               if (this.facingLeft != 0) {
                  offsetX = 2;
                  this.bodyFrame += weaponSprite.columns;
               }
         }

         if (weaponSprite != null) {
            weaponSprite.draw(graphics, this.bodyFrame, this.screenX + offsetX, this.screenY + offsetY);
         }
      }

   }

   /**
    * Ignored while the state is 99 or flag 1024 or 2048 is set, so a held, dying or dead worm
    * refuses requests; update assigns state directly where it must move on from such a state.
    * Asking for the current state keeps cycleIndex, so repeated calls do not restart an animation.
    */
   public final void setState(int newState) {
      if (this.state != 99) {
         if ((this.flags & 1024) == 1024 || (this.flags & 2048) == 2048) {
            return;
         }

         if (this.state != newState) {
            this.cycleIndex = 0;
            this.state = newState;
         }
      }

   }

   /**
    * Advances one object by one step from its physics position and velocity; spawned receives the
    * bomblets a cluster bomb releases, while blasts go to the match's world through explode.
    */
   public final void update(PhysicsWorld spawned) {
      int x = FixedMath.toInt(this.physics.position.x);
      int y = FixedMath.toInt(this.physics.position.y);
      // fell below the water level
      if (y >= Terrain.waterLevel && this.type != 11 && (this.flags & 2048) != 2048 && this.type != 5 && this.type != 10) {
         // Types 11, 5 and 10 and objects with flag 2048 never drown. -4097 has every bit set but
         // 4096, so only that bit is cleared.
         this.flags |= 8;
         this.flags |= 32;
         this.flags |= 64;
         this.flags &= -4097;
         // A drowning worm loses its whole remaining value through healthChange before both are
         // zeroed; the null sprite keeps draw from painting it.
         if (this.type == 0) {
            this.healthChange = -this.value;
            this.display.match.applyDamage(this, this.teamIndex);
            this.setState(5);
         }

         this.healthChange = 0;
         this.value = 0;
         this.sprite = null;
      } else {
         // -32769 clears only bit 32768, so after this step the bit is set only if this step's
         // handler set it again.
         this.flags &= -32769;
         switch (this.type) {
            case 0:
               // Flag 512 sends a worm into the tumbling state 3 unless it is dying, dead or flag
               // 65536 is set; state 3 clears 65536 and state 9 sets it.
               if ((this.flags & 512) == 512 && (this.flags & 1024) != 1024 && (this.flags & 2048) != 2048 && (this.flags & 65536) != 65536) {
                  this.setState(3);
               }

               this.flags &= -2097153;
               switch (this.state) {
                  case 0:
                     this.frameLimit = 0;
                     if (this.cycleIndex > this.frameLimit) {
                        this.cycleIndex = 0;
                     }

                     this.frame = 0;
                     break;
                  // Walking: horizontal speed 60 toward the facing in flag bit 1, cycling cells 0
                  // to 2, one per 80 ms of accumulated frame time.
                  case 1:
                     this.flags |= 32768;
                     if ((this.flags & 1) == 1) {
                        this.physics.velocity.x = -FixedMath.fromInt(60);
                     } else {
                        this.physics.velocity.x = FixedMath.fromInt(60);
                     }

                     this.moveAccumulator += this.display.frameTime;
                     if (this.moveAccumulator > 80) {
                        this.moveAccumulator = 0;
                        ++this.cycleIndex;
                     }

                     this.frameLimit = 2;
                     if (this.cycleIndex > this.frameLimit) {
                        this.cycleIndex = 0;
                     }

                     this.frame = this.cycleIndex;
                     break;
                  case 2:
                     // Team indices 4 and above stop at once: zero velocity, flag 2 set and back
                     // to state 0.
                     if (this.teamIndex >= 4) {
                        this.setVelocity(FixedMath.fromInt(0), FixedMath.fromInt(0));
                        this.flags |= 2;
                        this.setState(0);
                        break;
                     }

                     this.flags |= 32768;
                     this.moveAccumulator += this.display.frameTime;
                     if (this.moveAccumulator > 80) {
                        this.moveAccumulator = 0;
                        ++this.cycleIndex;
                     }

                     this.frameLimit = 2;
                     if (this.cycleIndex > this.frameLimit) {
                        this.cycleIndex = 0;
                     }

                     // Cells 4 to 6; the state ends once flag 2 is set.
                     this.frame = (byte)(4 + this.cycleIndex);
                     if ((this.flags & 2) == 2) {
                        this.setState(0);
                     }
                     break;
                  case 3:
                     this.moveAccumulator += this.display.frameTime;
                     if (this.moveAccumulator > 80) {
                        this.moveAccumulator = 0;
                        ++this.cycleIndex;
                     }

                     this.flags &= -65537;
                     this.flags |= 32768;
                     // While flag 2 is clear the worm faces its horizontal motion (integer 0
                     // counts as left), and wind scaled by |vx| / 150 drives the eight walk cells:
                     // at vx = 150 the factor is 1, so each step adds the integer part of wind.x,
                     // and the cycle advances once the sum passes 80. moveAccumulator advances
                     // cycleIndex as well.
                     if ((this.flags & 2) != 2) {
                        if (FixedMath.toInt(this.physics.velocity.x) <= 0) {
                           this.flags |= 1;
                        } else {
                           this.flags &= -2;
                        }

                        int speedFactor = FixedMath.div(FixedMath.abs(this.physics.velocity.x), FixedMath.fromInt(150));
                        this.driftAccumulator += FixedMath.toInt(FixedMath.mul(PhysicsWorld.wind.x, speedFactor));
                        if (this.driftAccumulator > 80) {
                           ++this.cycleIndex;
                           this.driftAccumulator = 0;
                        }

                        if (this.cycleIndex > 7) {
                           this.cycleIndex = 0;
                        }

                        this.frame = Game.walkFrames[this.cycleIndex];
                     } else {
                        this.frameLimit = 0;
                        if (this.cycleIndex > this.frameLimit) {
                           this.cycleIndex = 0;
                        }

                        this.frame = 0;
                     }

                     // The fall ends only when both integer velocities are 0 and flag 2 is set; a
                     // worm with value 0 or less then starts dying in state 4, others stand in
                     // state 0.
                     if (FixedMath.toInt(this.physics.velocity.x) == 0 && FixedMath.toInt(this.physics.velocity.y) == 0 && (this.flags & 2) == 2) {
                        this.flags &= -513;
                        if (this.value <= 0) {
                           this.flags |= 8;
                           this.setState(4);
                        } else {
                           this.setState(0);
                        }
                     }
                     break;
                  // Dying swaps to the dying sprite and sets flag 1024, after which setState
                  // refuses changes; that is why the move to state 5 below assigns state directly
                  // and holds cycleIndex at 2, keeping the last cell.
                  case 4:
                     this.healthChange = 0;
                     this.moveAccumulator += this.display.frameTime;
                     if (this.moveAccumulator > 80) {
                        this.moveAccumulator = 0;
                        ++this.cycleIndex;
                     }

                     this.flags |= 32768;
                     this.sprite = Game.dyingSprite;
                     this.spriteWidth = this.sprite.width;
                     this.spriteHeight = this.sprite.height;
                     this.hitWidth = this.spriteWidth >> 1;
                     this.halfWidth = this.hitWidth;
                     this.hitHeight = this.spriteHeight;
                     this.halfHeight = this.hitHeight;
                     this.flags |= 1024;
                     this.frameLimit = 2;
                     if (this.cycleIndex == 2 && this.moveAccumulator == 0) {
                        // Once, on the step the cycle reaches 2. The blast point is 5 pixels above
                        // the body position (-15 + 10).
                        this.explode(FixedMath.toInt(this.physics.position.x), FixedMath.toInt(this.physics.position.y) - 15 + 10, (byte)100, 0);
                     }

                     if (this.cycleIndex > this.frameLimit) {
                        this.state = 5;
                        this.cycleIndex = this.frameLimit;
                     }

                     this.frame = this.cycleIndex;
                     break;
                  // Flag 2048 makes the water check and setState skip this worm from now on, and
                  // sends draw to the countdown branch, where a worm with fuse 0 shows nothing.
                  case 5:
                     this.healthChange = 0;
                     this.flags &= -32769;
                     this.flags |= 2048;
                     this.flags &= -65;
                     this.frame = 2;
                     break;
                  // Same cells and exit as state 2, without the team check.
                  case 6:
                     this.moveAccumulator += this.display.frameTime;
                     if (this.moveAccumulator > 80) {
                        this.moveAccumulator = 0;
                        ++this.cycleIndex;
                     }

                     this.flags |= 32768;
                     this.frameLimit = 2;
                     if (this.cycleIndex > this.frameLimit) {
                        this.cycleIndex = 0;
                     }

                     this.frame = (byte)(4 + this.cycleIndex);
                     if ((this.flags & 2) == 2) {
                        this.setState(0);
                     }
                     break;
                  // Cycles the eight walk cells until flag 2 is set, then moves to state 8, which
                  // picks the landing from the last cell.
                  case 7:
                     this.moveAccumulator += this.display.frameTime;
                     if (this.moveAccumulator > 80) {
                        this.moveAccumulator = 0;
                        ++this.cycleIndex;
                     }

                     this.flags |= 32768;
                     this.frameLimit = 7;
                     if (this.cycleIndex > this.frameLimit) {
                        this.cycleIndex = 0;
                     }

                     this.frame = Game.walkFrames[this.cycleIndex];
                     if ((this.flags & 2) == 2) {
                        this.setState(8);
                     }
                     break;
                  case 11:
                  case 12:
                  case 13:
                     this.frame = 0;
                     break;
                  default:
                     break;
                  // Chooses from the frame left by the previous step: below 7 goes to state 9,
                  // otherwise to state 10.
                  case 8:
                     this.flags |= 32768;
                     if (this.frame < 7) {
                        this.setState(9);
                     } else {
                        this.setState(10);
                     }
                     break;
                  // Sets 65536 so flag 512 cannot switch the worm to state 3, faces its motion and
                  // holds cell 18; this handler has no exit of its own.
                  case 9:
                     this.moveAccumulator += this.display.frameTime;
                     if (this.moveAccumulator > 80) {
                        this.moveAccumulator = 0;
                        ++this.cycleIndex;
                     }

                     this.flags |= 32768;
                     this.flags |= 65536;
                     this.frameLimit = 3;
                     if (FixedMath.toInt(this.physics.velocity.x) <= 0) {
                        this.flags |= 1;
                     } else {
                        this.flags &= -2;
                     }

                     if (this.cycleIndex > 3) {
                        this.cycleIndex = 0;
                     }

                     this.frame = 18;
                     break;
                  // Holds cell 15 until cycleIndex passes 7, which takes 8 advances of more than
                  // 80 ms each, so more than 640 ms of frame time, then returns to state 0.
                  case 10:
                     this.moveAccumulator += this.display.frameTime;
                     if (this.moveAccumulator > 80) {
                        this.moveAccumulator = 0;
                        ++this.cycleIndex;
                     }

                     this.flags |= 32768;
                     this.frameLimit = 7;
                     if (this.cycleIndex > this.frameLimit) {
                        this.cycleIndex = 0;
                        this.setState(0);
                     }

                     this.frame = 15;
                     break;
                  // Airborne: while integer vy is 0 or more the cells are 4 to 6, while rising
                  // they are 7 to 14; flag 2 ends the state.
                  case 14:
                     this.moveAccumulator += this.display.frameTime;
                     if (this.moveAccumulator > 80) {
                        this.moveAccumulator = 0;
                        ++this.cycleIndex;
                     }

                     this.flags |= 32768;
                     if (FixedMath.toInt(this.physics.velocity.y) >= 0) {
                        this.frameLimit = 2;
                        if (this.cycleIndex > this.frameLimit) {
                           this.cycleIndex = 0;
                        }

                        this.frame = (byte)(4 + this.cycleIndex);
                     } else {
                        this.frameLimit = 7;
                        if (this.cycleIndex > this.frameLimit) {
                           this.cycleIndex = 0;
                        }

                        this.frame = (byte)(this.cycleIndex + 7);
                     }

                     if ((this.flags & 2) == 2) {
                        this.setState(0);
                     }
                     break;
                  // Cell 20 for the first two cycle steps, then 21. On every update while
                  // cycleIndex is 2, vertical velocity is set to -160, toward smaller y; after
                  // that the state waits for flag 2.
                  case 15:
                     this.flags |= 32768;
                     this.moveAccumulator += this.display.frameTime;
                     if (this.moveAccumulator > 80) {
                        this.moveAccumulator = 0;
                        ++this.cycleIndex;
                     }

                     if (this.cycleIndex < 2) {
                        this.frame = 20;
                     } else if (this.cycleIndex == 2) {
                        this.frame = 21;
                        this.physics.velocity.y = FixedMath.fromInt(-160);
                     } else {
                        this.frame = 21;
                        if ((this.flags & 2) == 2) {
                           this.setState(0);
                        }
                     }
                     break;
                  // Only sets 2097152, which stops draw from mirroring the worm.
                  case 16:
                     this.flags |= 32768;
                     this.flags |= 2097152;
                     break;
                  // setState refuses to leave 99 and nothing here leaves it. Each time flag 2 is
                  // found set it is cleared, the cycle restarts and the worm gets setVelocity(60,
                  // 90); cells 15 to 17, held at 17.
                  case 99:
                     this.moveAccumulator += this.display.frameTime;
                     if (this.moveAccumulator > 80) {
                        this.moveAccumulator = 0;
                        ++this.cycleIndex;
                     }

                     if ((this.flags & 2) == 2) {
                        this.flags &= -3;
                        this.cycleIndex = 0;
                        this.setVelocity(FixedMath.fromInt(60), FixedMath.fromInt(90));
                     }

                     this.frameLimit = 2;
                     if (this.cycleIndex > this.frameLimit) {
                        this.cycleIndex = 2;
                     }

                     this.frame = (byte)(this.cycleIndex + 15);
               }

               return;
            // Detonates once flag 4 or 128 is seen: the next step explodes at the position clamped
            // to x from 0 to 765 and y of at least 0, then waits for flag 2048 before the final
            // state 3.
            case 1:
               switch (this.state) {
                  case 0:
                     this.flags |= 32768;
                     if ((this.flags & 4) != 4 && (this.flags & 128) != 128) {
                        return;
                     }

                     this.state = 1;
                     return;
                  case 1:
                     this.flags |= 32768;
                     this.flags |= 8;
                     if (x < 0) {
                        x = 0;
                     }

                     if (x > 765) {
                        x = 765;
                     }

                     if (y < 0) {
                        y = 0;
                     }

                     this.explode(x, y, (byte)100, 0);
                     this.state = 2;
                     return;
                  case 2:
                     this.flags |= 32768;
                     if ((this.flags & 2048) == 2048) {
                        this.state = 3;
                     }
                  default:
                     return;
               }
            // Blast objects count frame up once per update: flag 512 is set from frame 2 on, and
            // the ninth step takes frame from 8 to 9, which sets flag 8 and state 1. drawFlash
            // shows the disc only while frame is below 4.
            case 2:
            case 3:
            case 4:
               switch (this.state) {
                  case 0:
                     this.flags |= 32768;
                     if (this.frame >= 2) {
                        this.flags |= 512;
                     }

                     ++this.frame;
                     if (this.frame > 8) {
                        this.flags |= 8;
                        this.state = 1;
                     }
                  default:
                     return;
               }
            // Types 5 to 10 and unknown codes do nothing after the water check; 11, 12 and 15
            // return at once.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
               break;
            case 11:
               return;
            case 12:
               return;
            // Flies until flag 4 is set, explodes with kind 101 on the next step, then waits for
            // flag 2048.
            case 13:
               switch (this.state) {
                  case 0:
                     this.flags |= 32768;
                     if ((this.flags & 4) == 4) {
                        this.state = 1;
                     } else {
                        // rotation frame from the flight direction, one frame per 45 degrees
                        this.frame = (byte)FixedMath.toInt(FixedMath.div(FixedMath.fromInt(this.velocityAngle()), FixedMath.fromInt(45)));
                        // Maps the 45-degree index to a cell counted the other way: an angle of
                        // 100 gives index 2 and cell columns - 2; indices at or past columns
                        // become columns + columns * rows - index, and a result equal to columns *
                        // rows becomes 0.
                        if (this.frame < this.sprite.columns) {
                           this.frame = (byte)(this.sprite.columns - this.frame);
                        } else {
                           this.frame = (byte)(this.sprite.columns + this.sprite.columns * this.sprite.rows - this.frame);
                           if (this.frame == this.sprite.columns * this.sprite.rows) {
                              this.frame = 0;
                           }
                        }
                     }
                     return;
                  case 1:
                     this.flags |= 32768;
                     this.flags |= 8;
                     this.explode(x, y, (byte)101, 0);
                     this.state = 2;
                     return;
                  case 2:
                     this.flags |= 32768;
                     if ((this.flags & 2048) == 2048) {
                        this.state = 3;
                     }
                  default:
                     return;
               }
            // The fuse runs on unpaused wall time, not frame time: state 0 drifts with applyWind
            // until elapsed reaches fuseTime, state 2 explodes with particles, and state 3 waits
            // for flag 2048 and ends in state 4.
            case 14:
               switch (this.state) {
                  case 0:
                     this.applyWind();
                     if (System.currentTimeMillis() - Game.pausedTime - this.spawnTime >= this.fuseTime) {
                        this.state = 2;
                     }
                     return;
                  case 1:
                  default:
                     break;
                  case 2:
                     this.flags |= 32768;
                     this.flags |= 8;
                     this.explode(x, y, (byte)101, 1);
                     this.state = 3;
                     return;
                  case 3:
                     this.flags |= 32768;
                     if ((this.flags & 2048) == 2048) {
                        this.state = 4;
                     }
               }
               break;
            case 15:
               return;
            // Same fuse as the grenade; on detonation the point is rounded to even coordinates and
            // five bomblets start at (x + 2, y) with value 1.
            case 16:
               switch (this.state) {
                  case 0:
                     this.applyWind();
                     if (System.currentTimeMillis() - Game.pausedTime - this.spawnTime >= this.fuseTime) {
                        this.state = 2;
                     }
                     break;
                  case 1:
                  default:
                     break;
                  case 2:
                     this.flags |= 32768;
                     this.flags |= 8;
                     if (x % 2 == 1) {
                        ++x;
                     }

                     if (y % 2 == 1) {
                        ++y;
                     }

                     this.explode(x, y, (byte)101, 1);

                     // scatter five bomblets
                     for(int i = 0; i < 5; ++i) {
                        Projectile bomblet = new Projectile(this.display, this.game, 17, x + 2, y, 1);
                        // Java's remainder keeps the sign of its left operand, so each branch
                        // gives a horizontal speed from -99 to 99 or from -49 to 49 depending on
                        // the random values, while the vertical speed, -100 minus a remainder of
                        // 100, always lies between -199 and -1.
                        if (this.game.random.nextInt() % 2 == 0) {
                           bomblet.physics.velocity.x = FixedMath.fromInt(this.game.random.nextInt() % 100);
                        } else {
                           bomblet.physics.velocity.x = FixedMath.fromInt(-this.game.random.nextInt() % 50);
                        }

                        bomblet.physics.velocity.y = FixedMath.fromInt(-100 - this.game.random.nextInt() % 100);
                        // Bomblets are kept only when a world was passed in.
                        if (spawned != null) {
                           spawned.add(bomblet);
                        }
                     }

                     this.state = 3;
                     return;
                  case 3:
                     this.flags |= 32768;
                     if ((this.flags & 2048) == 2048) {
                        this.state = 4;
                     }
               }
               break;
            // Explodes without particles on the step after flag 4 is seen, then waits for flag
            // 2048.
            case 17:
               switch (this.state) {
                  case 0:
                     this.flags |= 32768;
                     if ((this.flags & 4) == 4) {
                        this.state = 2;
                     }
                     return;
                  case 1:
                  default:
                     return;
                  case 2:
                     this.flags |= 32768;
                     this.flags |= 8;
                     this.explode(x, y, (byte)100, 0);
                     this.state = 3;
                     return;
                  case 3:
                     this.flags |= 32768;
                     if ((this.flags & 2048) == 2048) {
                        this.state = 4;
                     }
               }
         }

      }
   }

   /**
    * Returns the flight direction in degrees from the integer parts of the velocity. The four
    * tests cover every sign pair, so exactly one sets angle: motion with vy of 0 or less is
    * measured against (1, 0), motion with positive vy against (-1, 0) plus 180. A velocity below 1
    * in both parts counts as (0, 0) and takes the first test.
    */
   private int velocityAngle() {
      int angle = 0;
      Vector2 reference = new Vector2();
      if (FixedMath.toInt(this.physics.velocity.x) >= 0 && FixedMath.toInt(this.physics.velocity.y) <= 0) {
         reference = new Vector2(FixedMath.fromInt(1), FixedMath.fromInt(0));
         angle = this.physics.velocity.angleTo(reference);
      }

      if (FixedMath.toInt(this.physics.velocity.x) < 0 && FixedMath.toInt(this.physics.velocity.y) <= 0) {
         reference = new Vector2(FixedMath.fromInt(1), FixedMath.fromInt(0));
         angle = this.physics.velocity.angleTo(reference);
      }

      if (FixedMath.toInt(this.physics.velocity.x) < 0 && FixedMath.toInt(this.physics.velocity.y) > 0) {
         reference = new Vector2(FixedMath.fromInt(-1), FixedMath.fromInt(0));
         angle = this.physics.velocity.angleTo(reference) + 180;
      }

      if (FixedMath.toInt(this.physics.velocity.x) >= 0 && FixedMath.toInt(this.physics.velocity.y) > 0) {
         reference = new Vector2(FixedMath.fromInt(-1), FixedMath.fromInt(0));
         angle = this.physics.velocity.angleTo(reference) + 180;
      }

      return angle;
   }

   /**
    * Both callers pass fixed point values, so angle / 360 * 2 is the fraction of pi: fromInt(90)
    * gives about half of pi and a velocity of about (0, -speed), since the sine is negated.
    * fromInt(0) gives (speed, 0).
    */
   final void setVelocity(int speed, int angle) {
      int radians = FixedMath.mul(angle / 360 * 2, Game.pi);
      this.physics.velocity.x = FixedMath.mul(speed, FixedMath.cos(radians));
      this.physics.velocity.y = FixedMath.mul(speed, -FixedMath.sin(radians));
   }

   /**
    * White disc centred on the world position shifted by the terrain offsets, with radius 12, 25
    * or 42 for types 2, 3 and 4, drawn only while frame is below 4.
    */
   private void drawFlash(Graphics graphics) {
      if (this.frame < 4) {
         switch (this.type) {
            case 2: {
               byte radiusX = 12;
               byte radiusY = 12;
               graphics.setColor(16777215);
               graphics.fillArc(FixedMath.toInt(this.physics.position.x) - Terrain.offsetX() - radiusX, FixedMath.toInt(this.physics.position.y) - Terrain.offsetY() - radiusY, radiusX * 2 + 1, radiusY * 2 + 1, 0, 360);
               break;
            }
            case 3: {
               byte radiusX = 25;
               byte radiusY = 25;
               graphics.setColor(16777215);
               graphics.fillArc(FixedMath.toInt(this.physics.position.x) - Terrain.offsetX() - radiusX, FixedMath.toInt(this.physics.position.y) - Terrain.offsetY() - radiusY, radiusX * 2, radiusY * 2, 0, 360);
               break;
            }
            case 4: {
               byte radiusX = 42;
               byte radiusY = 42;
               graphics.setColor(16777215);
               graphics.fillArc(FixedMath.toInt(this.physics.position.x) - Terrain.offsetX() - radiusX, FixedMath.toInt(this.physics.position.y) - Terrain.offsetY() - radiusY, radiusX * 2 + 1, radiusY * 2 + 1, 0, 360);
            }
         }
      }

   }

   /**
    * Adds wind scaled by |vx| / 200 to driftAccumulator, sets bit 32768 and keeps frame at 0, so
    * thrown objects show a single cell.
    */
   private void applyWind() {
      this.flags |= 32768;
      int speedFactor = FixedMath.div(FixedMath.abs(this.physics.velocity.x), FixedMath.fromInt(200));
      this.driftAccumulator += FixedMath.toInt(FixedMath.mul(PhysicsWorld.wind.x, speedFactor));
      this.frame = 0;
   }

   /**
    * Acts only where the terrain is solid at the rounded point; over empty terrain the call does
    * nothing at all, not even the sound.
    */
   public final void explode(int x, int y, byte kind, int withParticles) {
      // Odd coordinates move up by one; a negative odd value has remainder -1 and stays as it is.
      if (x % 2 == 1) {
         ++x;
      }

      if (y % 2 == 1) {
         ++y;
      }

      // the terrain is stored at half resolution in 32-pixel columns
      int row = y >> 1;
      // Example: x = 131 and y = 41 round to 132 and 42; half of x is 66, so column 2 with offset
      // 66 - 64 = 2 inside it, and row 21.
      int column = (x >> 1) / 32;
      if (Terrain.isSolid(column, row, (x >> 1) - column * 32)) {
         if (withParticles == 1) {
            this.game.particles.spawn(x, y, 0, 1);
         }

         // The visible blast is a type 3 object, 100 by 100 pixels, given the source's yOffset. It
         // is added only when the match has a physics world.
         Projectile explosion = new Projectile(this.display, this.game, 3, x + 2, y, 1);
         // The sound plays even when there is no world to take the blast.
         this.game.playSound(1);
         explosion.yOffset = this.yOffset;
         if (this.display.match.world != null) {
            this.display.match.world.add(explosion);
         }

         // Kinds 100 and 101, the only ones passed by this class, both shake the screen for 200;
         // only kind 2 skips the shake.
         if (kind != 2) {
            BattleScreen.setShake(200);
         }
      }

   }
}
