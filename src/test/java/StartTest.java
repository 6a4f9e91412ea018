/*
 * Checks what the shared canvas shows once start returns: the main menu is current, loading has
 * ended, and the labels, selection, marker sprite and top margin are as expected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startEndsOnTheMainMenuWithItsFiveItems() throws Exception {
        GameCanvas canvas = Phone.start();
        ItemListView menu = Phone.screen();
        assertSame(canvas.mainScreen, menu);
        assertEquals(2, Phone.state());
        // The progress bar must have reached 100.
        assertEquals(100, ((byte[]) canvas.progressBar.value)[0]);
        String[] labels = { "New game", "Settings", "Help", "Credits", "Exit" };
        assertEquals(labels.length, menu.items.size());
        for (int i = 0; i < labels.length; ++i) {
            assertEquals(labels[i], ((Item) menu.items.elementAt(i)).value);
        }
        assertSame(canvas.startItem, menu.selected);
        // The marker is the sprite that the byte after the images of /l names.
        assertSame(ScrollHost.hosts[2], menu.selectionMarker);
        assertTrue(menu.running);
        // The top margin is the height of image 0 plus two pixels.
        assertEquals(GMIDlet.getImageHeight(0) + 2, canvas.topMargin);
    }
}
