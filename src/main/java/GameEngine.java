import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Engine core that the canvas drives: settings, play state, pause and resume, and a frame that
 * shows what the canvas feeds it. The settings are plain defaults; a device's port changes them here.
 */
public final class GameEngine {

    public static boolean useDoubleBuffer = false;
    public static boolean keyTranslation = false;
    public static boolean ignoreVisibilityChanges = false;
    public static boolean clearKeysOnRelease = false;
    public static boolean swapSoftKeys = false;
    public static Integer selectKeyOverride = null;
    public static Integer leftSoftKeyOverride = null;
    public static Integer rightSoftKeyOverride = null;
    public static boolean resumeOnShow = true;
    // A gap between frames longer than this (ms) is an interruption.
    public static int frameTimeout = 2000;

    // The canvas reads only the first digit of cheatCodeOne; 1, 3, 7, 9 and 0 move nothing.
    public static boolean cheatsEnabled = true;
    public static int[] cheatCodeOne = {1, 3};
    public static int[] cheatCodeTwo = {1, 7};
    public static int[] cheatCodeThree = {1, 9};

    // 0 keys only, 1 the on-screen number keypad, 2 the touch layout of TouchControls.
    public static int controlMode = 2;

    // 4 while the game is played.
    public static int state = 0;
    public static boolean paused = false;
    public static int cheatProgress = 0;
    public static boolean cheatOneActive = false;
    public static boolean cheatOneUnlocked = false;
    public static boolean cheatTwoActive = false;
    public static boolean cheatThreeActive = false;
    public static Image touchOverlay;

    private static int playerX;
    private static int playerY;
    private static final int PLAYER_SIZE = 6;
    // Logical pixels a second.
    private static final int PLAYER_SPEED = 60;
    private static final int TOUCH_KEY_SIZE = 12;

    public static void init() {
        GameCanvas.loadKeyMap();
        if (controlMode == 2) {
            // A pad on the left and FIRE on the right, above the 30-row soft-key strip.
            int k = TOUCH_KEY_SIZE;
            int top = GameCanvas.height - 30 - 3 * k;
            TouchControls.layout = new int[][] {
                {2 + k, top, k, k, 4},
                {2, top + k, k, k, 1},
                {2 + 2 * k, top + k, k, k, 2},
                {2 + k, top + 2 * k, k, k, 8},
                {GameCanvas.width - 2 - k, top + k, k, k, 16}};
            touchOverlay = drawLayout(TouchControls.layout);
        }
        playerX = (GameCanvas.width - PLAYER_SIZE) / 2;
        playerY = (GameCanvas.height - PLAYER_SIZE) / 2;
        state = 4;
    }

    /**
     * Key bits: LEFT 1, RIGHT 2, UP 4, DOWN 8, FIRE 16, left soft 64, right soft 128.
     */
    public static void update(int elapsed, int keys) {
        if (state != 4) {
            return;
        }
        if (paused) {
            if ((keys & (16 | 64)) != 0) {
                paused = false;
                TouchControls.hideSoftKeys();
            }
            return;
        }
        int step = elapsed * PLAYER_SPEED / 1000;
        if ((keys & 1) != 0) {
            playerX -= step;
        }
        if ((keys & 2) != 0) {
            playerX += step;
        }
        if ((keys & 4) != 0) {
            playerY -= step;
        }
        if ((keys & 8) != 0) {
            playerY += step;
        }
        playerX = Math.max(0, Math.min(playerX, GameCanvas.width - PLAYER_SIZE));
        playerY = Math.max(0, Math.min(playerY, GameCanvas.height - PLAYER_SIZE));
    }

    public static void paint(Graphics g) {
        int width = GameCanvas.width;
        int height = GameCanvas.height;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0x205020);
        g.fillRect(0, 0, width, height);
        if (touchOverlay != null) {
            g.drawImage(touchOverlay, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xFFCC00);
        g.fillRect(playerX, playerY, PLAYER_SIZE, PLAYER_SIZE);

        g.setColor(0xFFFFFF);
        StringBuffer cheats = new StringBuffer("CHEAT");
        if (cheatOneActive) {
            cheats.append(" 1");
        }
        if (cheatTwoActive) {
            cheats.append(" 2");
        }
        if (cheatThreeActive) {
            cheats.append(" 3");
        }
        if (cheats.length() > 5) {
            g.drawString(cheats.toString(), 1, 1, Graphics.TOP | Graphics.LEFT);
        }
        if (paused) {
            g.drawString("PAUSED", width / 2, height / 4, Graphics.TOP | Graphics.HCENTER);
            // The zones where GameCanvas.pointerPressed takes the soft keys.
            g.drawRect(0, height - 30, 39, 29);
            g.drawRect(width - 40, height - 30, 39, 29);
            g.drawString("PLAY", 20, height - 15, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (isKeypadVisible()) {
            // Two rows of five keys, where GameCanvas.pointerPressed tests them.
            int spacing = (width + 15) / 5;
            for (int i = 0; i < 10; i++) {
                int x = 3 + (i % 5) * spacing;
                int y = height - 100 + (i / 5) * 30;
                g.drawRect(x, y, 30, 30);
                g.drawString(String.valueOf((i + 1) % 10), x + 15, y + 8, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public static void pause(int elapsedMillis, boolean flag) {
        paused = true;
    }

    public static void pauseForInterrupt(int elapsedMillis) {
        paused = true;
    }

    /**
     * True where a long frame gap is no interruption: the game is not played or already paused.
     */
    public static boolean isBusy() {
        return state != 4 || paused;
    }

    public static boolean isKeypadVisible() {
        return controlMode == 1 && state == 4 && !paused;
    }

    public static void cleanup() {
        touchOverlay = null;
        TouchControls.layout = null;
        state = 0;
    }

    /**
     * The touch layout as an image with alpha: each key a faint square with a white edge.
     */
    private static Image drawLayout(int[][] keys) {
        int width = GameCanvas.width;
        int[] pixels = new int[width * GameCanvas.height];
        for (int i = 0; i < keys.length; i++) {
            int[] key = keys[i];
            for (int y = key[1]; y < key[1] + key[3]; y++) {
                for (int x = key[0]; x < key[0] + key[2]; x++) {
                    boolean edge = x == key[0] || y == key[1] || x == key[0] + key[2] - 1 || y == key[1] + key[3] - 1;
                    pixels[y * width + x] = edge ? 0xFFFFFFFF : 0x40FFFFFF;
                }
            }
        }
        return Image.createRGBImage(pixels, width, GameCanvas.height, true);
    }
}
