/*
 * Holds the state that every part of a battle reads: teams, settings, strings and the sprites
 * loaded at start-up, all static. The single instance that the canvas builds loads that art, then
 * builds the camera and the particle pool and gives them a reference to itself. It also offers the
 * drawing helpers the other classes share: outlined text, arrow icons, tones and a time-based
 * lerp.
 */
package Worms2007;

import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game's shared data, art and drawing helpers. The teams, settings and art are static; the
 * canvas builds one instance, which holds the camera, the particles and the random numbers.
 */
public final class Game {
    /**
     * Only the first teamCount slots are filled.
     */
    public static Team[] teams = new Team[4];
    public static int teamCount;
    /**
     * 0 human, 1..3 computer, 4 no team.
     */
    public static int[] teamKinds = {0, 1, 4, 4};
    public static int[] teamColors = {0xE03030, 0x3070F0, 0x30B030, 0xE0C020};
    public static String[] teamNames = {"Red", "Blue", "Green", "Yellow"};
    public static int[] teamShots = new int[4];
    public static String[] strings = {
        "Artillery Battle", "", "", "", "Yes", "No", "Quit", "", "", "", "", "",
        "Bazooka", "Grenade", "Cluster bomb", "Fire punch", "Shotgun",
        "to play", "Sudden death", "second fuse", "Play again?", "", "", "", "",
        "Paused", "Resume", "Quit the game?"
    };
    /**
     * Pi in 12-bit fixed point: 3.14159 x 4096 is about 12868.
     */
    public static final int pi = 12868;
    /**
     * The longest physics sub-step: 0.01 s.
     */
    public static final int maxStep = 41;
    /**
     * The eight frames of a worm's roll.
     */
    public static byte[] walkFrames = {7, 8, 9, 10, 11, 12, 13, 14};
    public static int defaultTint = 0xFFFFFF;
    public static int skyColor = 0x9CD0F8;
    public static int labelMode = 0;
    public static boolean debugMode = false;
    public static int difficulty;
    public static boolean soundOn = true;
    public static boolean busy;
    public static Projectile focus;
    public static int shotCount;
    public static long lastShotTime;
    public static long pausedTime;

    public static GameFont font;
    public static Sprite wormSprite;
    public static Sprite dyingSprite;
    public static Sprite rocketSprite;
    public static Sprite grenadeSprite;
    public static Sprite clusterSprite;
    public static Sprite bombletSprite;
    public static Sprite launcherSprite;
    public static Sprite gunSprite;
    public static Sprite iconBazooka;
    public static Sprite iconGrenade;
    public static Sprite iconCluster;
    public static Sprite iconPunch;
    public static Sprite iconShotgun;
    public static Image imgArrow;
    public static Image imgHelp;

    private GameFlags display;
    public Camera camera;
    public Particles particles;
    public Random random = new Random();
    /**
     * Worm names, three for each team colour.
     */
    public String[] wormNames = {
        "Ash", "Blaze", "Cinder", "Dash", "Echo", "Flint",
        "Gale", "Haze", "Ivy", "Jade", "Kite", "Lark"
    };
    public Image arrowImage;
    private Sprite icons;

    /**
     * The static sprites are assigned here, so building another Game replaces them for everyone.
     * The camera and particles are built last because they take this instance.
     */
    public Game(GameFlags display) {
        this.display = display;
        font = new GameFont();
        wormSprite = new Sprite(image("worm"), 22, 2);
        dyingSprite = new Sprite(image("dying"), 3, 1);
        rocketSprite = new Sprite(image("rocket"), 4, 2);
        grenadeSprite = new Sprite(image("grenade"), 1, 1);
        clusterSprite = new Sprite(image("cluster"), 1, 1);
        bombletSprite = new Sprite(image("bomblet"), 1, 1);
        launcherSprite = new Sprite(image("launcher"), 5, 2);
        gunSprite = new Sprite(image("gun"), 5, 2);
        iconBazooka = new Sprite(image("icon_bazooka"), 1, 1);
        iconGrenade = new Sprite(image("icon_grenade"), 1, 1);
        iconCluster = new Sprite(image("icon_cluster"), 1, 1);
        iconPunch = new Sprite(image("icon_punch"), 1, 1);
        iconShotgun = new Sprite(image("icon_shotgun"), 1, 1);
        icons = new Sprite(image("arrows"), 4, 1);
        imgArrow = image("marker");
        imgHelp = image("help");
        arrowImage = image("aim");
        camera = new Camera(display, this);
        particles = new Particles(this);
    }

    /**
     * Images are read from the root of the application's resources; a missing or unreadable file
     * becomes a RuntimeException that carries the name.
     */
    private static Image image(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            throw new RuntimeException(name);
        }
    }

    /**
     * A whole number from min to max, both included.
     */
    public int random(int min, int max) {
        // Example: random(-6, 6) calls nextInt(13) and gives -6..6. If max is less than min the
        // bound is not positive and nextInt throws.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Text in colour with a black outline; centred 1 centres it across the screen and ignores x.
     */
    public void drawText(Graphics g, int x, int y, String text, int colour, int centred) {
        if (centred == 1) {
            // Centring uses the pixel width of the game font, which is the font set just below.
            x = (display.width - font.width(text)) / 2;
        }
        g.setFont(font.font);
        // The four black copies offset by one pixel form the outline, and the coloured text drawn
        // last sits on top of them.
        g.setColor(0);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(colour);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Frame n of the arrow icons: 0 up, 1 right, 2 down, 3 left.
     */
    public void drawIcon(Graphics g, int n, int x, int y) {
        icons.draw(g, n, x, y);
        // Sprite.draw leaves the clip on the frame, so the clip is put back to the whole screen
        // here.
        g.setClip(0, 0, display.width, display.height);
    }

    public void playSound(int n) {
        if (soundOn) {
            try {
                // MIDP playTone takes a MIDI note, a length in milliseconds and a volume; 60 is
                // middle C, and each step of n lowers the tone by an octave. Any failure is
                // swallowed, so sound never stops the game.
                Manager.playTone(60 - n * 12, 150, 80);
            } catch (Exception e) {
            }
        }
    }

    public static void drawBox(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    /**
     * Moves linearly from 'from' at start to 'to' at start + duration, and holds at either end.
     */
    public static int lerp(long now, long start, int duration, int from, int to) {
        if (now <= start) {
            return from;
        }
        // This test also covers a duration of 0, because any now past start returns to before the
        // division is reached.
        if (now >= start + duration) {
            return to;
        }
        // Example: 25 ms into 100, from 0 to 200, gives 50. The product is a long, so it does not
        // overflow.
        return from + (int) ((to - from) * (now - start) / duration);
    }
}
