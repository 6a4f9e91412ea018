/*
 * Saves sound, teams and match length through the menus of the shared canvas, then checks that a
 * second GameCanvas built for the same MIDlet reads them back from storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SettingsKeptTest {
    @Test
    public void savedSettingsAreReadBackOnTheNextStart() throws Exception {
        GameCanvas canvas = Phone.start();
        // Sound off in the settings; bottom team 2, top team 3, 2 minutes on the team screen.
        Phone.press("DOWN", "SELECT", "RIGHT", "SOFT2", "UP", "SELECT");
        Phone.press("RIGHT", "RIGHT", "DOWN", "RIGHT", "RIGHT", "DOWN", "RIGHT", "DOWN", "SELECT");
        assertEquals(2, canvas.leftTeam);
        assertEquals(3, canvas.rightTeam);
        assertEquals(120, canvas.getDuration());

        // The sound flags are overwritten first, so the last check passes only if run reloads the
        // saved sound choice.
        GMIDlet.soundFlags = 13;
        GameCanvas next = new GameCanvas(Phone.midlet);
        next.run();
        assertEquals(2, next.leftTeam);
        assertEquals(3, next.rightTeam);
        assertEquals(120, next.getDuration());
        assertFalse(GMIDlet.isSoundFlagSet(1));
    }
}
