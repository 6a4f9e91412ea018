/*
 * Runs the game in MicroEmulator inside the test JVM and lets tests act on it and inspect it.
 * start launches the emulator only on its first call, then caches the MIDlet and canvas in static
 * fields that every later call returns. press looks up a button's key code by name, sends a press
 * and a release to the display, then calls settle, which queues a serial call behind those events
 * and waits until it runs. screen, state and get read fields by reflection.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/**
 * Starts GMIDlet once per test JVM in MicroEmulator, headless and in-process, with the Siemens
 * device of stubs/, and presses its buttons by name as a player would.
 */
final class Phone {
    static GMIDlet midlet;
    static GameCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    static GameCanvas start() throws Exception {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--device", "siemens/device.xml", "GMIDlet"});
            midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
            // Polls for up to 30 seconds until the display shows the canvas and the canvas's
            // current screen is the main menu.
            waitFor(new Condition() {
                public boolean holds() throws Exception {
                    canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
                    return canvas != null && canvas.mainScreen != null
                        && screen() == canvas.mainScreen;
                }
            }, 30000);
        }
        return canvas;
    }

    /** Presses and releases a button of the device, then waits until the MIDlet handled it. */
    static void press(String name) throws Exception {
        int code = keyCode(name);
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        settle();
    }

    static void press(String... names) throws Exception {
        for (int i = 0; i < names.length; ++i) {
            press(names[i]);
        }
    }

    static int keyCode(String name) {
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); ++i) {
            J2SEButton button = (J2SEButton) buttons.elementAt(i);
            if (button.getName().equals(name)) {
                return button.getKeyCode();
            }
        }
        // A name the device does not define fails here instead of sending an unknown code.
        throw new IllegalArgumentException(name);
    }

    /** Waits until the events queued so far, keys and paints, have run. */
    static void settle() throws Exception {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        // callSerially runs this task after the events already queued, so once it has run, the
        // earlier key presses and paints have been handled.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            // Waits in 100 ms slices for at most five seconds; on timeout it returns without
            // failing.
            while (!ran[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }

    static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Checks every 10 ms and throws AssertionError once the deadline has passed while the
        // condition still fails.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    static ItemListView screen() throws Exception {
        return (ItemListView) field(GameCanvas.class, "currentScreen").get(canvas);
    }

    static int state() throws Exception {
        return field(GameCanvas.class, "state").getInt(canvas);
    }

    static Object get(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on the target's own runtime class, not fields
        // it inherits.
        return field(target.getClass(), name).get(target);
    }

    private static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Makes non-public fields readable.
        field.setAccessible(true);
        return field;
    }
}
