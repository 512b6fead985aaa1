/**
 * On-screen keys of control mode 2, in logical (halved) screen coordinates.
 */
public final class TouchControls {

    /**
     * One row a key: x, y, width, height and the key bits it stands for. Null when there is none.
     */
    public static int[][] layout;
    public static boolean softKeysVisible = false;

    /**
     * The bits of the layout key under pointerX/pointerY, 0 when none.
     */
    public static int getPressedKey() {
        int[][] keys = layout;
        if (keys == null) {
            return 0;
        }
        for (int i = 0; i < keys.length; i++) {
            int[] key = keys[i];
            if (GameCanvas.pointerX >= key[0] && GameCanvas.pointerX < key[0] + key[2] &&
                    GameCanvas.pointerY >= key[1] && GameCanvas.pointerY < key[1] + key[3]) {
                return key[4];
            }
        }
        return 0;
    }

    /**
     * A layout key stays down while the pointer is held on it; pointerReleased releases all keys
     * after the next update.
     */
    public static void update() {
        if (GameCanvas.pointerDown) {
            GameCanvas.keyState |= getPressedKey();
        }
    }

    public static void hideSoftKeys() {
        softKeysVisible = false;
    }
}
