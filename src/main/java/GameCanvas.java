/*
 * Runs the game loop on its own thread, draws the game at half resolution into an offscreen image
 * and stretches it two times onto the screen, and turns key and pointer events into a bit mask in
 * keyState. The constructor sizes the buffers and starts the thread; run() calls GameEngine.init,
 * then on each tick applies any pendingEvent, updates touch controls and the engine with a clamped
 * elapsed time and the key mask, and repaints. Presses set bits in keyState at once, while
 * releases collect in releasedKeys and are cleared only after the next engine update, unless
 * clearKeysOnRelease wipes keyState. render, sizeChanged, keyReleased and the loop's key clearing
 * synchronize on the canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

    /**
     * Event code taken once by the run loop: 1 or 2 unpause when resumeOnShow is set, 4 and 8
     * pause, 16 pauses as an interrupt, 0 means nothing pending.
     */
    private static int pendingEvent;
    /**
     * Bit mask built by mapKey: 1 left, 2 right, 4 up, 8 down, 16 fire, 64 and 128 the soft keys,
     * 256 a double tap.
     */
    public static int keyState;
    /**
     * Bits released since the last engine update; the loop removes them from keyState only after
     * GameEngine.update has seen them held.
     */
    private static int releasedKeys;
    public static int lastKey;
    /**
     * Time and code of the last release, compared by keyPressed and pointerPressed to detect
     * double taps.
     */
    private static long lastReleaseTime;
    private static int lastReleasedKey;
    private static Thread gameThread;
    private static boolean running;
    /**
     * Set while render runs so that render and requestRepaint do not start a second paint.
     */
    private static boolean painting = false;
    /**
     * Half-resolution image the engine paints into.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Intermediate image stretched along one axis only; render stretches it along the other onto
     * the screen.
     */
    private static Image frontBuffer;
    private static Graphics frontGraphics;
    /**
     * After initBuffers these hold the half-resolution size, not the canvas size.
     */
    public static int width;
    public static int height;
    public static int halfWidth;
    public static int halfHeight;
    /**
     * Extra milliseconds added to frameTimeout for the next stall check only; the loop resets it
     * to 0 after each check.
     */
    public static long timeoutAllowance = 0;
    private static int spare = 0;
    /**
     * Pointer position in half-resolution units, zeroed on release.
     */
    public static boolean pointerDown = false;
    public static int pointerX = 0;
    public static int pointerY = 0;
    /**
     * Flat table of pairs, source code at even index and target code after it; loadKeyMap replaces
     * it.
     */
    private static int[] keyMap = new int[50];
    /**
     * Set by sizeChanged for a landscape size; render then swaps the axes it stretches.
     */
    private static boolean rotated = false;

    public GameCanvas() {
        // Only the exact string "true" enables double buffering.
        if (WoodyMIDlet.instance.getAppProperty("Glu-Use-Double-Buffer") != null &&
                WoodyMIDlet.instance.getAppProperty("Glu-Use-Double-Buffer").equals("true")) {
            GameEngine.useDoubleBuffer = true;
        }
        // Buffers must exist before the first repaint below; run() builds them again on the game
        // thread.
        initBuffers();
        requestRepaint();
        running = true;
        gameThread = new Thread(this);
        gameThread.setPriority(Thread.MAX_PRIORITY);
        gameThread.start();
    }

    /**
     * Example: a 240x320 canvas gives a 120x160 back image and a 240x160 front image (full width,
     * half height, for the horizontal stretch), then width 120, height 160, halfWidth 60,
     * halfHeight 80.
     */
    private synchronized void initBuffers() {
        width = getWidth();
        height = getHeight();
        halfWidth = width >> 1;
        halfHeight = height >> 1;

        backBuffer = Image.createImage(halfWidth, halfHeight);
        backGraphics = backBuffer.getGraphics();
        frontBuffer = Image.createImage(width, halfHeight);
        frontGraphics = frontBuffer.getGraphics();

        // From here on width and height describe the back image, which render and the pointer code
        // rely on.
        width = halfWidth;
        height = halfHeight;
        halfWidth = width >> 1;
        halfHeight = height >> 1;

        if (GameEngine.useDoubleBuffer) {
            backBuffer = Image.createImage(width, height);
            backGraphics = backBuffer.getGraphics();
        }
    }

    public final void showNotify() {
        if (GameEngine.ignoreVisibilityChanges) {
            return;
        }
        // Event 2 lets run() unpause on the next tick if resumeOnShow is set.
        pendingEvent = 2;
    }

    public final void hideNotify() {
        if (GameEngine.ignoreVisibilityChanges) {
            return;
        }
        // Keys are dropped so nothing stays held while the canvas is hidden; event 8 pauses on the
        // next tick.
        keyState = 0;
        lastKey = -1;
        pendingEvent = 8;
    }

    public final synchronized void render(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;

        try {
            // Engine failures are swallowed so the stretch below still runs and painting is reset.
            GameEngine.paint(backGraphics);
        } catch (Exception e) {
        }

        // Scale the half-size buffer up by two, first horizontally, then vertically
        if (!rotated) {
            // Each column x is copied as a 2-pixel strip to column 2x; stopping at width-2 keeps
            // the strip inside the image. With width 120 the loop covers 0 to 118 and the call
            // below copies columns 118 and 119 to 238 and 239.
            for (int x = 0; x < width - 1; x++) {
                frontGraphics.drawRegion(backBuffer, x, 0, 2, height, 0, x << 1, 0, 0);
            }
            frontGraphics.drawRegion(backBuffer, width - 2, 0, 2, height, 0, (width << 1) - 2, 0, 0);
            // Same step vertically: each 2-row strip of the front image goes to row 2y on the
            // screen, and the last two rows go to the bottom.
            for (int y = 0; y < height - 1; y++) {
                graphics.drawRegion(frontBuffer, 0, y, width << 1, 2, 0, 0, y << 1, 0);
            }
            graphics.drawRegion(frontBuffer, 0, height - 2, width << 1, 2, 0, 0, (height << 1) - 2, 0);
        } else {
            // In landscape the back image is height wide and width tall (see sizeChanged), so rows
            // are doubled first into the front image, then columns onto the screen.
            for (int y = 0; y < width - 1; y++) {
                frontGraphics.drawRegion(backBuffer, 0, y, height, 2, 0, 0, y << 1, 0);
            }
            frontGraphics.drawRegion(backBuffer, 0, width - 2, height, 2, 0, 0, (width << 1) - 2, 0);
            for (int x = 0; x < height - 1; x++) {
                graphics.drawRegion(frontBuffer, x, 0, 2, width << 1, 0, x << 1, 0, 0);
            }
            graphics.drawRegion(frontBuffer, height - 2, 0, 2, width << 1, 0, (height << 1) - 2, 0, 0);
        }
        painting = false;
    }

    public final void run() {
        // Sized again on the game thread before GameEngine.init, so the engine starts with the
        // current canvas size.
        initBuffers();

        int elapsed = 0;
        long prevTime = 0;
        long lastFrameTime = 0;
        int stalledFrames = 0;
        int elapsedMillis = 0;
        releasedKeys = 0;
        long frameStartTime = 0;
        int renderReady = 0;
        GameEngine.init();

        while (running) {
            long currentTime = System.currentTimeMillis();
            // lastFrameTime starts on the first timed tick so the first gap is not measured from
            // zero.
            if (GameEngine.frameTimeout > 0 && lastFrameTime == 0) {
                lastFrameTime = currentTime;
            }
            // With frameTimeout off, the first tick measures from zero and is clamped to 80 below.
            elapsed = (int) (currentTime - lastFrameTime);

            // A frame that took too long is treated as an interruption
            if (GameEngine.frameTimeout > 0) {
                // Example: frameTimeout 500 and allowance 0, a 700 ms gap queues event 16 with
                // elapsedMillis 700, unless the engine reports itself busy.
                if (elapsed > GameEngine.frameTimeout + timeoutAllowance) {
                    if (!GameEngine.isBusy()) {
                        elapsedMillis = elapsed;
                        lastKey = -1;
                        pendingEvent = 16;
                    }
                }
                timeoutAllowance = 0;
            }

            // The engine never sees a step outside 10 to 80 ms; a 200 ms gap becomes 80 and a 3 ms
            // gap becomes 10.
            if (elapsed > 80) {
                elapsed = 80;
            } else if (elapsed < 10) {
                elapsed = 10;
            }

            lastFrameTime = currentTime;

            if (pendingEvent != 0) {
                // The event is read and cleared before it is handled, so one set during handling
                // waits for the next tick.
                int action = pendingEvent;
                pendingEvent = 0;
                switch (action) {
                    case 1:
                    case 2:
                        if (GameEngine.resumeOnShow) {
                            GameEngine.paused = false;
                        }
                        break;
                    case 4:
                    case 8:
                    case 16:
                        // The screen is suspended before the engine pauses; elapsedMillis is set
                        // only by the stall check above and is reset after every pause.
                        ScreenManager.suspend();
                        if (action == 16) {
                            GameEngine.pauseForInterrupt(elapsedMillis);
                        } else {
                            GameEngine.pause(elapsedMillis, true);
                        }
                        elapsedMillis = 0;
                        break;
                }
            }

            try {
                TouchControls.update();
                GameEngine.update(elapsed, keyState);
                // Locked with keyReleased so a release arriving during the clear is neither lost
                // nor cleared unseen.
                synchronized (this) {
                    keyState &= ~releasedKeys;
                    releasedKeys = 0;
                }
                // renderReady marks a completed update; exceptions and out-of-memory errors are
                // swallowed and leave it at 0 so the loop keeps going.
                requestRepaint();
                renderReady = 1;
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }

            // Aims at 50 ms per tick, measured from frameStartTime; if update and repaint took 30
            // ms the thread sleeps 20, and if they overran it only yields.
            long sleepTime = 50 - (System.currentTimeMillis() - frameStartTime);
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {
                }
            } else {
                Thread.yield();
            }

            // frameStartTime moves only after a completed update, so after a failed tick the next
            // sleep is measured from the last good one.
            if (renderReady != 0) {
                frameStartTime = System.currentTimeMillis();
            }
            renderReady = 0;
        }

        // Reached after stop(); the engine is cleaned up before the application exits.
        gameThread = null;
        GameEngine.cleanup();
        WoodyMIDlet.instance.exit();
    }

    public static void openUrl(String url) {
        try {
            // The application exits after asking the platform to open the URL, and also exits if
            // the request throws.
            WoodyMIDlet.instance.platformRequest(url);
            WoodyMIDlet.instance.exit();
            WoodyMIDlet.instance.notifyDestroyed();
        } catch (Exception e) {
            WoodyMIDlet.instance.exit();
        }
    }

    public static void setPendingAction(int action) {
        // Takes the same codes as pendingEvent; the run loop applies it on its next tick.
        pendingEvent = action;
    }

    public final void requestRepaint() {
        if (!painting) {
            // serviceRepaints waits for the queued paint, so the caller returns after a frame is
            // drawn; nothing is queued while painting is set.
            repaint();
            serviceRepaints();
        }
    }

    public final void keyPressed(int keyCode) {
        // Same key pressed again shortly after release counts as a double tap
        if (keyCode == lastReleasedKey && System.currentTimeMillis() - lastReleaseTime < 100) {
            keyState |= 256;
        }

        // Two-key cheat sequences
        if (GameEngine.cheatsEnabled && GameEngine.state == 4) {
            // Only the cheat check reads the translated code; mapKey translates the code as it came.
            int pressedKey = keyCode;
            if (GameEngine.keyTranslation) {
                for (int i = 0; i < keyMap.length; i += 2) {
                    if (keyMap[i] == keyCode) {
                        keyCode = keyMap[i + 1];
                        break;
                    }
                }
            }

            // Subtracting 48 turns the digit key codes KEY_NUM0 to KEY_NUM9 into 0 to 9; this test
            // comes first, so a second press of the first digit restarts the sequence instead of
            // completing one.
            if ((keyCode - 48) == GameEngine.cheatCodeOne[0]) {
                GameEngine.cheatProgress = 1;
            } else if (GameEngine.cheatProgress == 1) {
                if ((keyCode - 48) == GameEngine.cheatCodeOne[GameEngine.cheatProgress]) {
                    GameEngine.cheatOneActive = true;
                    GameEngine.cheatOneUnlocked = true;
                    GameEngine.cheatProgress = 0;
                } else if ((keyCode - 48) == GameEngine.cheatCodeTwo[GameEngine.cheatProgress]) {
                    GameEngine.cheatTwoActive = true;
                    GameEngine.cheatProgress = 0;
                } else if ((keyCode - 48) == GameEngine.cheatCodeThree[GameEngine.cheatProgress]) {
                    GameEngine.cheatThreeActive = true;
                    GameEngine.cheatProgress = 0;
                }
            } else {
                GameEngine.cheatProgress = 0;
            }
            keyCode = pressedKey;
        }

        // Bits stay set until the run loop processes the release.
        keyState |= mapKey(keyCode);
        lastKey = keyCode;
    }

    public final void keyRepeated(int keyCode) {
    }

    public final synchronized void keyReleased(int keyCode) {
        // When set, a release drops every held key at once, not only the released one.
        if (GameEngine.clearKeysOnRelease) {
            keyState = 0;
        }
        releasedKeys |= mapKey(keyCode);
        lastReleaseTime = System.currentTimeMillis();
        lastReleasedKey = keyCode;
    }

    protected final void pointerPressed(int x, int y) {
        // Halved to match the half-resolution image that width and height describe.
        pointerX = (x / 2);
        pointerY = (y / 2);
        pointerDown = true;

        // Touch overlay double tap: the same overlay key pressed within 200 ms of its release
        // replaces keyState with that key plus bit 256.
        if (GameEngine.controlMode == 2 && TouchControls.layout != null && GameEngine.touchOverlay != null &&
                TouchControls.getPressedKey() == lastReleasedKey &&
                System.currentTimeMillis() - lastReleaseTime < 200) {
            keyState = TouchControls.getPressedKey();
            keyState |= 256;
        }

        // Soft key zones start 30 half-pixels above the bottom; a tap there while the soft keys
        // are shown sends -6 or -7 and hides them.
        int softKeyTop = (getHeight() / 2) - 30;

        if (hasPointerEvents()) {
            if (pointerX > 0 && pointerX < 40 && pointerY > softKeyTop && pointerY < height && TouchControls.softKeysVisible) {
                keyPressed(-6);
                TouchControls.hideSoftKeys();
                TouchControls.softKeysVisible = false;
            } else if (pointerX > width - 40 && pointerX < width && pointerY > softKeyTop && pointerY < height && TouchControls.softKeysVisible) {
                keyPressed(-7);
                TouchControls.hideSoftKeys();
                TouchControls.softKeysVisible = false;
            } else if (GameEngine.isKeypadVisible()) {
                // On-screen keypad of two rows with five keys each
                int startY = height - 100;
                // Example with width 120: spacing 27, so the five keys start at x 3, 30, 57, 84
                // and 111, each 30 wide, in rows at height-100 and height-70; the bounds are
                // strict, so a tap on an edge misses.
                int spacing = (width + 15) / 5;
                int rowHeight = 30;
                int keyIndex = 1;

                for (int row = 0; row < 2; row++) {
                    for (int keyIdx = 0; keyIdx < 5; keyIdx++) {
                        int x1 = 3 + (keyIdx * spacing);
                        int y1 = startY + (row * rowHeight);
                        int x2 = x1 + 30;
                        int y2 = y1 + 30;

                        if (pointerX > x1 && pointerX < x2 && pointerY > y1 && pointerY < y2) {
                            // Keys are numbered 1 to 10 across both rows; the tenth sends
                            // KEY_NUM0.
                            switch (keyIndex) {
                                case 1:
                                    keyPressed(Canvas.KEY_NUM1);
                                    break;
                                case 2:
                                    keyPressed(Canvas.KEY_NUM2);
                                    break;
                                case 3:
                                    keyPressed(Canvas.KEY_NUM3);
                                    break;
                                case 4:
                                    keyPressed(Canvas.KEY_NUM4);
                                    break;
                                case 5:
                                    keyPressed(Canvas.KEY_NUM5);
                                    break;
                                case 6:
                                    keyPressed(Canvas.KEY_NUM6);
                                    break;
                                case 7:
                                    keyPressed(Canvas.KEY_NUM7);
                                    break;
                                case 8:
                                    keyPressed(Canvas.KEY_NUM8);
                                    break;
                                case 9:
                                    keyPressed(Canvas.KEY_NUM9);
                                    break;
                                case 10:
                                    keyPressed(Canvas.KEY_NUM0);
                                    break;
                            }
                        }
                        keyIndex++;
                    }
                }
            } else {
                // A tap outside every zone is sent as the star key, which mapKey turns into no
                // bits.
                keyPressed(Canvas.KEY_STAR);
            }
        }
    }

    protected final synchronized void pointerReleased(int x, int y) {
        int offsetX = x / 2;
        int offsetY = y / 2;
        pointerDown = false;
        // The release zones differ from the press zones: a band from 20 half-pixels above the
        // bottom, 30 tall, split at half the screen width into left and right soft keys.
        int softKeyTop = (getHeight() / 2) - 20;
        int screenWidth = getWidth() / 2;

        if (hasPointerEvents()) {
            if (offsetX > 0 && offsetX < screenWidth / 2 && offsetY > softKeyTop && offsetY < softKeyTop + 30) {
                keyReleased(-6);
            } else if (offsetX > screenWidth / 2 && offsetX < screenWidth && offsetY > softKeyTop && offsetY < softKeyTop + 30) {
                keyReleased(-7);
            } else if (GameEngine.isKeypadVisible()) {
                // Same keypad geometry as pointerPressed; both must change together or presses and
                // releases hit different keys.
                int startY = height - 100;
                int itemSpacing = (width + 15) / 5;
                int keyIndex = 1;

                for (int row = 0; row < 2; row++) {
                    for (int keyIdx = 0; keyIdx < 5; keyIdx++) {
                        int x1 = 3 + (keyIdx * itemSpacing);
                        int y1 = startY + (row * 30);
                        int x2 = x1 + 30;
                        int y2 = y1 + 30;

                        if (offsetX > x1 && offsetX < x2 && offsetY > y1 && offsetY < y2) {
                            switch (keyIndex) {
                                case 1:
                                    keyReleased(Canvas.KEY_NUM1);
                                    break;
                                case 2:
                                    keyReleased(Canvas.KEY_NUM2);
                                    break;
                                case 3:
                                    keyReleased(Canvas.KEY_NUM3);
                                    break;
                                case 4:
                                    keyReleased(Canvas.KEY_NUM4);
                                    break;
                                case 5:
                                    keyReleased(Canvas.KEY_NUM5);
                                    break;
                                case 6:
                                    keyReleased(Canvas.KEY_NUM6);
                                    break;
                                case 7:
                                    keyReleased(Canvas.KEY_NUM7);
                                    break;
                                case 8:
                                    keyReleased(Canvas.KEY_NUM8);
                                    break;
                                case 9:
                                    keyReleased(Canvas.KEY_NUM9);
                                    break;
                                case 10:
                                    keyReleased(Canvas.KEY_NUM0);
                                    break;
                            }
                        }
                        keyIndex++;
                    }
                }
            } else {
                keyReleased(Canvas.KEY_STAR);
            }
        }

        // Records the overlay key and time that pointerPressed uses for its 200 ms double tap
        // test.
        if (GameEngine.controlMode == 2 && TouchControls.layout != null && GameEngine.touchOverlay != null) {
            lastReleaseTime = System.currentTimeMillis();

            if (TouchControls.getPressedKey() != 0) {
                lastReleasedKey = TouchControls.getPressedKey();
            }
        }

        // Every release queues all held keys for release after the next update, whichever zone was
        // touched.
        pointerX = 0;
        pointerY = 0;
        releasedKeys |= keyState;
    }

    /**
     * Returns the bit for one key code; overrides apply in a fixed order: soft key swap, then the
     * select and soft key overrides, then the translation table, then game actions, digits and the
     * fixed codes at the end.
     */
    private int mapKey(int keyCode) {
        int result = 0;

        if (GameEngine.swapSoftKeys) {
            if (keyCode == -6) {
                keyCode = -7;
            } else if (keyCode == -7) {
                keyCode = -6;
            }
        }

        // The overrides are boxed values, null meaning none; -9997 is replaced only when the
        // select override is set.
        if (GameEngine.selectKeyOverride != null && keyCode == -9997) {
            keyCode = GameEngine.selectKeyOverride;
        }
        if (GameEngine.leftSoftKeyOverride != null && keyCode == -6) {
            keyCode = GameEngine.leftSoftKeyOverride;
        }
        if (GameEngine.rightSoftKeyOverride != null && keyCode == -7) {
            keyCode = GameEngine.rightSoftKeyOverride;
        }

        if (GameEngine.keyTranslation) {
            // Only the first matching pair is used, so a duplicate source code later in the table
            // has no effect.
            for (int i = 0; i < keyMap.length; i += 2) {
                if (keyMap[i] == keyCode) {
                    keyCode = keyMap[i + 1];
                    break;
                }
            }
        }

        // Soft keys return at once, before getGameAction, so they are never read as game actions.
        switch (keyCode) {
            case -7:
                return 128;
            case -6:
                return 64;
        }

        int gameAction;
        try {
            // getGameAction throws for a code the platform does not accept; that case is treated
            // as no action.
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
            gameAction = 0;
        }

        if (gameAction != 0) {
            switch (gameAction) {
                case Canvas.FIRE:
                    result = 16;
                    break;
                case Canvas.DOWN:
                    result = 8;
                    break;
                case Canvas.LEFT:
                    result = 1;
                    break;
                case Canvas.RIGHT:
                    result = 2;
                    break;
                case Canvas.UP:
                    result = 4;
                    break;
            }
        }

        // Digit keys are used only when the platform gives no game action, so a device mapping 2
        // to UP still yields 4.
        if (gameAction == 0) {
            switch (keyCode) {
                case -7:
                    result = 128;
                    break;
                case -6:
                    result = 64;
                    break;
                case Canvas.KEY_STAR:
                    result = 0;
                    break;
                case Canvas.KEY_NUM2:
                    result = 4;
                    break;
                case Canvas.KEY_NUM8:
                    result = 8;
                    break;
                case Canvas.KEY_NUM4:
                    result = 1;
                    break;
                case Canvas.KEY_NUM6:
                    result = 2;
                    break;
                case Canvas.KEY_NUM5:
                    result = 16;
                    break;
                default:
                    result = 0;
                    break;
            }
        }

        // These fixed codes win over everything above; for example 116 always yields 4 and 100
        // always yields 1.
        if (keyCode == 32) result = 0;
        if (keyCode == 101 || keyCode == 114) result = 0;
        if (keyCode == 116 || keyCode == 121 || keyCode == 122) result = 4;
        if (keyCode == 117 || keyCode == 105) result = 0;
        if (keyCode == 100 || keyCode == 102) result = 1;
        if (keyCode == 103 || keyCode == 104) result = 16;
        if (keyCode == 106 || keyCode == 107) result = 2;
        if (keyCode == 120 || keyCode == 99) result = 0;
        if (keyCode == 118 || keyCode == 98) result = 8;
        if (keyCode == 110 || keyCode == 109) result = 0;
        if (keyCode == -4) result = 0;
        if (keyCode == -3) result = 0;

        return result;
    }

    public static void clearKeys(int mask) {
        // Clears only the given bits; released keys still pending are removed by the loop later.
        keyState &= ~mask;
    }

    public static void resetKeys() {
        keyState = 0;
    }

    public static boolean isKeyDown(int mask) {
        // True if any of the given bits is held.
        return (keyState & mask) != 0;
    }

    public static void stop() {
        // The loop finishes its current tick, then cleans up and exits.
        running = false;
    }

    public static void loadKeyMap() {
        String mapString = WoodyMIDlet.instance.getAppProperty("Glu-Key-Trans");

        // A non-empty property turns translation on even if parsing then fails, which leaves the
        // previous table in use.
        if (mapString != null) {
            if (!mapString.equals("")) {
                GameEngine.keyTranslation = true;
                try {
                    // Space-separated pairs of source and target key codes
                    Vector tokens = new Vector();
                    int position = 0;
                    int indexOf;

                    // Example: "-6 53 -7 35" splits into four tokens and becomes the table {-6,
                    // 53, -7, 35}; two spaces in a row make an empty token, parseInt throws and
                    // the table is unchanged.
                    while ((indexOf = mapString.indexOf(' ', position)) != -1) {
                        tokens.addElement(mapString.substring(position, indexOf));
                        position = indexOf + 1;
                    }
                    tokens.addElement(mapString.substring(position));
                    String[] values = new String[tokens.size()];
                    tokens.copyInto(values);

                    // An odd count would leave a source without a target, so such a list is
                    // ignored.
                    if ((values.length & 1) == 0) {
                        int[] numbers = new int[values.length];
                        for (int i = 0; i < numbers.length; i++) {
                            numbers[i] = Integer.parseInt(values[i]);
                        }
                        keyMap = numbers;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public final synchronized void sizeChanged(int newWidth, int newHeight) {
        // Landscape pauses the game and sizes the buffers with the current half sizes swapped;
        // with width 120 and height 160 the back image becomes 160x120 and the front image
        // 160x240, while width and height keep their values.
        if (newWidth > newHeight) {
            ScreenManager.suspend();
            GameEngine.pauseForInterrupt(10);
            rotated = true;

            backBuffer = Image.createImage(height, width);
            backGraphics = backBuffer.getGraphics();
            frontBuffer = Image.createImage(height, width << 1);
            frontGraphics = frontBuffer.getGraphics();
        } else {
            // Back to portrait, initBuffers reads the new canvas size and rebuilds both images.
            rotated = false;
            initBuffers();
        }
    }
}
