import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OpenUrlTest {

    @Test
    public void openUrlHandsTheUrlToTheHostAndEndsTheMIDlet() {
        Host.start();
        GameCanvas.openUrl("http://localhost/");
        // exit() ends the MIDlet, then openUrl's own notifyDestroyed; a later exit() adds nothing.
        WoodyMIDlet.instance.exit();
        assertEquals(Arrays.asList("platformRequest http://localhost/", "notifyDestroyed", "notifyDestroyed"), Host.calls);
    }
}
