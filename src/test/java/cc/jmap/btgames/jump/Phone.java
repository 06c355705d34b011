package cc.jmap.btgames.jump;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: one real MIDlet in the headless MicroEmulator of this class loader, driven by
 * taps through the emulator's event thread. Plain Java (no JUnit), so a versus test can load
 * it once per phone in its own class loader and call it by reflection.
 */
public final class Phone {
    /** Texts of the emulator's messages, among them every URL the MIDlet hands to the phone. */
    public static final List<String> messages = new Vector<String>();

    public static void start() {
        Message.addListener((level, title, text, t) -> messages.add(text));
        Headless.main(new String[] {"--resizableDevice", "640", "360", "--appclassloader", "system",
                "--propertiesjad", "BallJump.jad", "cc.jmap.btgames.jump.BallJumpMidlet"});
        check(waitFor(() -> BallJumpCanvas.instance != null && screen() == 0, 20000), "welcome screen");
    }

    /** Starts and picks a language on the welcome screen: 0 left, 1 centre, 2 right button. */
    public static void startIn(int button) {
        start();
        tap(new int[] {100, 320, 540}[button], 330);
        check(waitFor(() -> screen() == 1, 5000), "main menu");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void tap(int x, int y) {
        DisplayAccess d = display();
        d.pointerPressed(x, y);
        d.pointerReleased(x, y);
        settle();
    }

    public static void swipe(int x1, int y1, int x2, int y2) {
        display().pointerPressed(x1, y1);
        display().pointerDragged(x2, y2);
        display().pointerReleased(x2, y2);
        settle();
    }

    /** Waits until the emulator's event thread has handled everything queued so far. */
    public static void settle() {
        if (!(MIDletBridge.getCurrentMIDlet() instanceof BallJumpMidlet)) {
            return;
        }
        final Object done = new Object();
        synchronized (done) {
            Display.getDisplay(BallJumpMidlet.instance).callSerially(() -> {
                synchronized (done) {
                    done.notifyAll();
                }
            });
            try {
                done.wait(5000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    public static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException("not reached: " + what + " (menu screen " + screen()
                    + ", game state " + GameLogic.state + ")");
        }
    }

    public static int screen() {
        return BallJumpCanvas.instance.getScreenState();
    }

    public static int state() {
        return GameLogic.state;
    }

    public static boolean sawMessage(String part) {
        return waitFor(() -> messages.stream().anyMatch(m -> m.contains(part)), 3000);
    }

    /** A copy of the screen as the phone shows it now. */
    public static BufferedImage frame() {
        final BufferedImage[] copy = new BufferedImage[1];
        Display.getDisplay(BallJumpMidlet.instance).callSerially(() -> {
            java.awt.Image shown = ((J2SEMutableImage) ((DeviceDisplayImpl) DeviceFactory.getDevice()
                    .getDeviceDisplay()).getDisplayImage()).getImage();
            BufferedImage c = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
            c.getGraphics().drawImage(shown, 0, 0, null);
            synchronized (copy) {
                copy[0] = c;
                copy.notifyAll();
            }
        });
        synchronized (copy) {
            try {
                while (copy[0] == null) {
                    copy.wait(5000);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return copy[0];
        }
    }
}
