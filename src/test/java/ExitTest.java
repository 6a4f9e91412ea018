/*
 * Moves the main menu four steps down to the quit item, selects it, and expects the running MIDlet
 * to stop being current within half a second.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.press("DOWN", "DOWN", "DOWN", "DOWN");
        assertSame(canvas.quitItem, canvas.mainScreen.selected);
        Phone.press("SELECT");
        Thread.sleep(500);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
