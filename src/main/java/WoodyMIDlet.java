import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class WoodyMIDlet extends MIDlet {

    public static WoodyMIDlet instance;
    private GameCanvas canvas;
    private boolean destroyed = false;

    public WoodyMIDlet() {
        instance = this;
    }

    /**
     * The first start shows the game; a start after pauseApp posts event 1, which resumes it.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            GameCanvas.setPendingAction(1);
        }
    }

    protected void pauseApp() {
        GameCanvas.setPendingAction(4);
    }

    /**
     * The game loop ends, runs GameEngine.cleanup() and then calls exit().
     */
    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        GameCanvas.stop();
    }

    /**
     * Ends the MIDlet once: the host has no more to hear after it or after destroyApp.
     */
    public void exit() {
        if (!destroyed) {
            destroyed = true;
            notifyDestroyed();
        }
    }
}
