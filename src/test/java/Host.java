import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Starts WoodyMIDlet in MicroEmulator's headless host, with the suite's own manifest as its
 * attributes, and watches what the MIDlet asks of the host.
 */
final class Host {

    /** App properties that a test puts in place of the manifest's. */
    static final Hashtable properties = new Hashtable();
    /** The platform requests and MIDlet ends that the host was asked for, in order. */
    static final Vector calls = new Vector();

    static GameCanvas start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "src/main/midlet/MANIFEST.MF", "WoodyMIDlet"});
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("getAppProperty") && properties.containsKey(args[0])) {
                    return properties.get(args[0]);
                }
                if (method.getName().equals("platformRequest")) {
                    calls.addElement("platformRequest " + args[0]);
                } else if (method.getName().equals("notifyDestroyed")) {
                    calls.addElement("notifyDestroyed");
                }
                return method.invoke(host, args);
            }
        }));
        waitFor("the game to be played", () -> GameEngine.state == 4 && player() != null);
        return (GameCanvas) Display.getDisplay(WoodyMIDlet.instance).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** What the host shows on the device's screen, null before the first frame. */
    static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }

    /** The box {left, top, right, bottom} of the player's colour on the screen, null when not shown. */
    static int[] player() {
        BufferedImage screen = screen();
        int[] box = null;
        if (screen == null) {
            return null;
        }
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFFCC00) {
                    box = box == null ? new int[] {x, y, x, y}
                            : new int[] {Math.min(box[0], x), box[1], Math.max(box[2], x), y};
                }
            }
        }
        return box;
    }
}
