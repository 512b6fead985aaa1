public final class ScreenManager {

    /**
     * Called before each pause: keys held now are dropped and the pause screen's soft keys are
     * shown, so the left soft key can resume.
     */
    public static void suspend() {
        GameCanvas.resetKeys();
        TouchControls.softKeysVisible = true;
    }
}
