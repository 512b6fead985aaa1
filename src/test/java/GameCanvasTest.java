/*
 * Drives one running WoodyMIDlet in the headless host through the canvas's key, pointer,
 * visibility and size callbacks and through the MIDlet lifecycle. It checks the results in
 * GameEngine's static fields and in the player's box, which Host.player finds by colour on the
 * host's screen. The MIDlet starts once for the whole class, so every test shares one canvas and
 * one game loop. @Before clears the pause, the soft keys and any held keys, and the tests that
 * change controlMode, useDoubleBuffer or the app properties put them back in finally. The loop
 * runs on its own thread, so effects on the screen or the pause are awaited with Host.waitFor.
 */
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

import app.table.SizeTable;
import app.table.codec.ValueTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GameCanvasTest {

    /**
     * The one canvas the MIDlet shows, shared by every test.
     */
    private static GameCanvas canvas;
    private static int[] firstFrame;

    @BeforeClass
    public static void startMIDlet() {
        canvas = Host.start();
        // Taken before any test moves the player, for the centring check.
        firstFrame = wholePlayer();
    }

    /** The player's box once a whole frame shows it, 6 logical pixels doubled. */
    private static int[] wholePlayer() {
        Host.waitFor("a whole frame", () -> {
            int[] player = Host.player();
            // Six logical pixels doubled cover 12 screen pixels, and the box edges are inclusive,
            // so they differ by 11; a smaller box means the player is not fully drawn yet.
            return player[2] - player[0] == 11 && player[3] - player[1] == 11;
        });
        return Host.player();
    }

    @Before
    public void play() {
        // The game state is static and outlives each test, so a pause, shown soft keys or held
        // keys left by one test would change the next.
        GameEngine.paused = false;
        TouchControls.softKeysVisible = false;
        GameCanvas.resetKeys();
    }

    /** The key bits of one press, less the double-tap bit that an earlier release may give. */
    private int press(int keyCode) {
        GameCanvas.resetKeys();
        canvas.keyPressed(keyCode);
        return GameCanvas.keyState & ~256;
    }

    @Test
    public void startShowsTheGameFullScreenAndTheLoopRunsIt() {
        assertSame(canvas, Display.getDisplay(WoodyMIDlet.instance).getCurrent());
        // Equal to the device's full height, so no title or command bar takes rows.
        assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(), canvas.getHeight());
        // The player starts in the middle of the screen.
        assertEquals(canvas.getWidth() / 2, (firstFrame[0] + firstFrame[2] + 1) / 2, 2);
        // (left + right + 1) / 2 is the box's centre: on a 240-pixel-wide screen the logical
        // player sits at (120 - 6) / 2 = 57, which is screen 114 to 125, centre 120.
        assertEquals(canvas.getHeight() / 2, (firstFrame[1] + firstFrame[3] + 1) / 2, 2);
        int[] before = Host.player();
        canvas.keyPressed(Canvas.KEY_NUM6);
        // The loop moves the player on its own thread, so the move is awaited.
        Host.waitFor("the player to move right", () -> Host.player()[0] > before[0]);
        canvas.keyReleased(Canvas.KEY_NUM6);
    }

    @Test
    public void theHalfSizeFrameIsDoubledOntoTheScreen() {
        wholePlayer();
        Host.waitFor("a whole doubled frame", () -> doubled(Host.screen()));
    }

    /**
     * Each pass copies two pixels from source x to 2x, so screen columns (and rows) 2i-1 and 2i
     * both show source pixel i.
     */
    private static boolean doubled(BufferedImage screen) {
        for (int y = 1; y < canvas.getHeight() - 4; y += 2) {
            for (int x = 1; x < canvas.getWidth() - 4; x += 2) {
                int rgb = screen.getRGB(x, y);
                // A pixel of a block that differs from its top-left one fails the check, and
                // waitFor tries again on a later frame.
                if (rgb != screen.getRGB(x + 1, y) || rgb != screen.getRGB(x, y + 1) || rgb != screen.getRGB(x + 1, y + 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void keyCodesGiveKeyBits() {
        // Pairs of {key code, expected key bits}: the number keys 2, 8 and 5 stand for UP, DOWN
        // and FIRE, while star and 32 give no bit.
        int[][] bits = {{-1, 4}, {-2, 8}, {-5, 16}, {-6, 64}, {-7, 128}, {Canvas.KEY_NUM2, 4},
            {Canvas.KEY_NUM8, 8}, {Canvas.KEY_NUM5, 16}, {Canvas.KEY_STAR, 0}, {116, 4}, {104, 16}, {32, 0}};
        for (int i = 0; i < bits.length; i++) {
            assertEquals("key " + bits[i][0], bits[i][1], press(bits[i][0]));
        }

        // A key pressed and released before the next update is still seen once.
        int[] before = Host.player();
        press(Canvas.KEY_NUM4);
        canvas.keyReleased(Canvas.KEY_NUM4);
        // Waiting for the cleared keys and then for the move shows that a press released before
        // the loop read it still moved the player.
        Host.waitFor("the release", () -> GameCanvas.keyState == 0);
        Host.waitFor("the player to move left", () -> Host.player()[0] < before[0]);

        canvas.keyPressed(Canvas.KEY_NUM4);
        canvas.keyReleased(Canvas.KEY_NUM4);
        canvas.keyPressed(Canvas.KEY_NUM4);
        // A press, a release and another press in quick succession set 256, the double-tap bit
        // that press() masks.
        assertEquals(256, GameCanvas.keyState & 256);
    }

    @Test
    public void keyCodesAreTranslatedByGluKeyTrans() {
        // The suite's map turns the joystick's -3/-4 into the 4 and 6 keys.
        assertEquals(1, press(-3));
        assertEquals(2, press(-4));

        // Codes are read in pairs, from and to, so -6 and -7 swap; lastKey still holds the raw
        // code.
        Host.properties.put("Glu-Key-Trans", "-6 -7 -7 -6");
        GameCanvas.loadKeyMap();
        try {
            // Reloading the map during play leaves the game running with cheats on.
            assertTrue(GameEngine.cheatsEnabled && GameEngine.state == 4);
            assertEquals(128, press(-6));
            assertEquals(-6, GameCanvas.lastKey);
            assertEquals(64, press(-7));
            // An odd count or a bad number keeps the map before.
            Host.properties.put("Glu-Key-Trans", "-6 -7 -7");
            GameCanvas.loadKeyMap();
            Host.properties.put("Glu-Key-Trans", "-6  -7");
            GameCanvas.loadKeyMap();
            // After both rejected maps, -6 still gives the right soft key's bit.
            assertEquals(128, press(-6));
        } finally {
            // Dropping the overrides and reloading gives later tests the manifest's map again.
            Host.properties.clear();
            GameCanvas.loadKeyMap();
        }
    }

    @Test
    public void cheatCodesTypedWhilePlayingTurnCheatsOn() {
        press(Canvas.KEY_NUM3);
        // 3 alone matches no code, since each code begins with 1.
        assertFalse(GameEngine.cheatOneActive);
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM3);
        // 1 then 3 is cheatCodeOne, which both turns the cheat on and unlocks it.
        assertTrue(GameEngine.cheatOneActive && GameEngine.cheatOneUnlocked);
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM7);
        assertTrue(GameEngine.cheatTwoActive);
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM9);
        assertTrue(GameEngine.cheatThreeActive);
    }

    @Test
    public void softKeyZonesReactWhileShownAndTheLeftOneResumes() {
        // While the soft keys are down, a tap in their zone is the star key.
        canvas.pointerPressed(20, 200);
        assertEquals(Canvas.KEY_STAR, GameCanvas.lastKey);
        canvas.pointerReleased(20, 200);

        // Hiding pauses the game and shows the soft keys, after which the same tap is the left
        // soft key.
        canvas.hideNotify();
        Host.waitFor("the pause", () -> GameEngine.paused && TouchControls.softKeysVisible);
        canvas.pointerPressed(20, 200);
        assertEquals(-6, GameCanvas.lastKey);
        // The soft keys are hidden at the press, while the resume waits for the loop's next
        // update, where bit 64 ends the pause.
        assertFalse(TouchControls.softKeysVisible);
        Host.waitFor("the resume", () -> !GameEngine.paused);
        canvas.pointerReleased(20, 200);
        // Waiting for the cleared keys keeps this tap from reaching the next test.
        Host.waitFor("the release", () -> GameCanvas.keyState == 0);
    }

    @Test
    public void theOnScreenKeypadPressesNumberKeysWhilePlaying() {
        GameEngine.controlMode = 1;
        try {
            // In control mode 1 this point is on the keypad's 6, which also sets RIGHT, bit 2.
            canvas.pointerPressed(20, 100);
            assertEquals(Canvas.KEY_NUM6, GameCanvas.lastKey);
            assertEquals(2, GameCanvas.keyState & 2);
            canvas.pointerReleased(20, 100);

            canvas.hideNotify();
            Host.waitFor("the pause", () -> GameEngine.paused);
            canvas.pointerPressed(20, 100);
            // The keypad shows only while the game is unpaused, so the same point now gives the
            // star key.
            assertEquals(Canvas.KEY_STAR, GameCanvas.lastKey);
            canvas.pointerReleased(20, 100);
        } finally {
            // Back to the touch layout that the other tests expect.
            GameEngine.controlMode = 2;
        }
    }

    @Test
    public void holdingATouchKeyMovesThePlayerAndASecondTapIsADoubleTap() {
        int[] before = Host.player();
        // The layout's LEFT key.
        canvas.pointerPressed(16, 124);
        Host.waitFor("the player to move left", () -> Host.player()[0] < before[0]);
        canvas.pointerReleased(16, 124);
        Host.waitFor("the release", () -> GameCanvas.keyState == 0);
        canvas.pointerPressed(16, 124);
        // A tap soon after a release adds the double-tap bit 256 to LEFT, 1.
        assertEquals(1 | 256, GameCanvas.keyState);
        canvas.pointerReleased(16, 124);
    }

    @Test
    public void hidingOrPausingPausesAndShowingOrStartingResumes() throws Exception {
        canvas.hideNotify();
        Host.waitFor("the pause on hide", () -> GameEngine.paused);
        // showNotify resumes because resumeOnShow is true by default.
        canvas.showNotify();
        Host.waitFor("the resume on show", () -> !GameEngine.paused);

        MIDletAccess host = MIDletBridge.getMIDletAccess(WoodyMIDlet.instance);
        // Held before pauseApp, so the check below shows the key was dropped.
        canvas.keyPressed(Canvas.KEY_NUM6);
        host.pauseApp();
        Host.waitFor("the pause on pauseApp", () -> GameEngine.paused);
        // The keys held were dropped and the soft keys shown.
        assertEquals(0, GameCanvas.keyState);
        assertTrue(TouchControls.softKeysVisible);
        // startApp on a MIDlet that already has its canvas resumes the game instead of starting it
        // again.
        host.startApp();
        Host.waitFor("the resume on startApp", () -> !GameEngine.paused);
    }

    @Test
    public void aLongFrameGapPausesTheGameAndFireResumes() {
        // The game thread waits in serviceRepaints while the host's event thread is held up.
        Display.getDisplay(WoodyMIDlet.instance).callSerially(() -> {
            try {
                // Sleeping 500 ms past frameTimeout makes the frame gap count as an interruption.
                Thread.sleep(GameEngine.frameTimeout + 500);
            } catch (InterruptedException e) {
            }
        });
        Host.waitFor("the interruption", () -> GameEngine.paused);
        // FIRE, bit 16, ends the pause.
        canvas.keyPressed(-5);
        Host.waitFor("the resume", () -> !GameEngine.paused);
        canvas.keyReleased(-5);
    }

    @Test
    public void landscapePausesAndPortraitRebuildsTheFrame() {
        // With Glu-Use-Double-Buffer too: a landscape frame is painted and painting goes on.
        GameEngine.useDoubleBuffer = true;
        try {
            // Swapped width and height give a landscape screen, which pauses at once.
            canvas.sizeChanged(canvas.getHeight(), canvas.getWidth());
            assertTrue(GameEngine.paused);
            canvas.repaint();
            // A frame painted in landscape while paused must not stop later painting.
            canvas.serviceRepaints();
            canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
            canvas.keyPressed(-5);
            Host.waitFor("the resume", () -> !GameEngine.paused);
            canvas.keyReleased(-5);
            // Waits for the rebuilt frame to show the player whole again.
            int[] before = wholePlayer();
            canvas.keyPressed(Canvas.KEY_NUM6);
            Host.waitFor("the player to move right", () -> Host.player()[0] > before[0]);
            canvas.keyReleased(Canvas.KEY_NUM6);
        } finally {
            GameEngine.useDoubleBuffer = false;
        }
    }

    @Test
    public void sizeTableEntriesAreValueTableCodes() {
        // assertSame needs the very same array, not just equal contents.
        assertSame(ValueTable.codes, SizeTable.entries);
    }
}
