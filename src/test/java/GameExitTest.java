/*
 * Checks that the game's two endings, the host's destroyApp and GameCanvas.stop, both end the loop
 * through cleanup, and that only the second reports notifyDestroyed to the host.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GameExitTest {

    private static void assertCleanedUp() {
        // cleanup sets state to 0.
        Host.waitFor("the loop's cleanup", () -> GameEngine.state != 4);
        assertNull(TouchControls.layout);
        assertNull(GameEngine.touchOverlay);
    }

    @Test
    public void endingTheMIDletOrStoppingTheGameEndsTheLoopThroughCleanup() throws Exception {
        Host.start();
        MIDletBridge.getMIDletAccess(WoodyMIDlet.instance).destroyApp(true);
        assertCleanedUp();
        // The host ended the MIDlet itself, so exit() has nothing to tell it.
        WoodyMIDlet.instance.exit();
        assertEquals(0, Host.calls.size());

        Host.start();
        GameCanvas.stop();
        assertCleanedUp();
        // The exit follows the loop's cleanup, so it is awaited.
        Host.waitFor("the MIDlet's exit", () -> Host.calls.contains("notifyDestroyed"));
    }
}
