import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas: the game draws the soft-key zones itself in the bottom rows, which a titled
 * canvas would hide.
 */
public abstract class BaseCanvas extends Canvas {

    protected BaseCanvas() {
        setFullScreenMode(true);
    }

    protected final void paint(Graphics graphics) {
        render(graphics);
    }

    public abstract void render(Graphics graphics);
}
