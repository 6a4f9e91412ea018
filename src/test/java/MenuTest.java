/*
 * Drives the shared emulated phone through the main menu, the settings, help and credits screens,
 * and through ItemListView screens built inside the tests, checking selection, scrolling, text
 * entry and saved settings. Each test starts from the main menu with its first item selected, as
 * the setup method asserts. Phone starts the MIDlet once and every test reuses the same canvas, so
 * each test must leave it that way; that is the purpose of the trailing key presses and
 * setCurrentScreen calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    /**
     * Canvas returned by Phone.start; it is the same object in every test of the run.
     */
    private GameCanvas canvas;

    @Before
    public void atMainMenu() throws Exception {
        canvas = Phone.start();
        // Fails early if an earlier test left another screen or selection behind.
        assertSame(canvas.mainScreen, Phone.screen());
        assertSame(canvas.startItem, canvas.mainScreen.selected);
    }

    @Test
    public void mainMenuMovesTheSelectionAndOpensItems() throws Exception {
        // UP on the first item does not wrap to the last; the selection stays on the start item.
        Phone.press("UP");
        assertSame(canvas.startItem, canvas.mainScreen.selected);
        Phone.press("DOWN", "DOWN");
        assertSame(canvas.aboutItem, canvas.mainScreen.selected);
        // Opens help; its first wrapped line begins with a fixed ten-character phrase.
        Phone.press("SELECT");
        assertEquals("In a match", ((String) ((Item) Phone.screen().items.elementAt(0)).value)
                .substring(0, 10));
        // On the help screen SOFT2 goes back to the main menu.
        Phone.press("SOFT2");
        assertSame(canvas.mainScreen, Phone.screen());
        Phone.press("DOWN");
        // On the main menu SOFT2 opens the selected item as well, here the credits screen.
        Phone.press("SOFT2");
        assertEquals("Football", ((Item) Phone.screen().items.elementAt(0)).value);
        Phone.press("SOFT2");
        assertSame(canvas.mainScreen, Phone.screen());
        // Coming back keeps the item that was opened selected.
        assertSame(canvas.creditsItem, canvas.mainScreen.selected);
        // Three UP presses move the selection from credits, the fourth item, to the first, which
        // is the state the setup expects.
        Phone.press("UP", "UP", "UP");
    }

    @Test
    public void settingsChangeSoundSaveItAndGoBack() throws Exception {
        // Settings is the second item of the main menu.
        Phone.press("DOWN", "SELECT");
        ItemListView settings = Phone.screen();
        // The label row is passed over: the sound choice is selected, on, and the right key is
        // the screen's own back command.
        assertEquals(1, settings.selectedIndex);
        assertEquals("On", label(settings.selected));
        assertEquals("Back", Phone.get(settings, "rightLabel"));
        // The choice wraps both ways.
        Phone.press("LEFT");
        assertEquals("Off", label(settings.selected));
        assertFalse(GMIDlet.isSoundFlagSet(1));
        Phone.press("RIGHT");
        assertEquals("On", label(settings.selected));
        assertTrue(GMIDlet.isSoundFlagSet(1));
        // A third change wraps back to Off before SOFT2 saves and closes, so bit 0 of the first
        // byte of the stored record is 0.
        Phone.press("RIGHT", "SOFT2");
        assertSame(canvas.mainScreen, Phone.screen());
        assertEquals(0, storedSettings()[0] & 1);

        // The selection is still on Settings, so SELECT reopens that screen, and it shows the
        // saved Off.
        Phone.press("SELECT");
        assertEquals("Off", label(Phone.screen().selected));
        Phone.press("RIGHT", "SOFT2");
        assertEquals(1, storedSettings()[0] & 1);
        // Moves the selection from Settings back to the first item.
        Phone.press("UP");
    }

    @Test
    public void helpIsWrappedScrollsAndGoesBack() throws Exception {
        Phone.press("DOWN", "DOWN", "SELECT");
        ItemListView help = Phone.screen();
        assertTrue(help.items.size() > 6);
        for (int i = 0; i < help.items.size(); ++i) {
            String line = ((String) ((Item) help.items.elementAt(i)).value).trim();
            // Every trimmed line must fit the view's width in the view's own font, so no wrapped
            // line runs past the edge.
            assertTrue(line, help.font.stringWidth(line) <= help.width);
        }
        assertTrue(help.hasNext());
        assertFalse(help.hasPrevious());
        // One DOWN scrolls the long text so that an earlier line becomes reachable, and UP returns
        // to the top.
        Phone.press("DOWN");
        assertTrue(help.hasPrevious());
        Phone.press("UP");
        assertFalse(help.hasPrevious());
        Phone.press("SOFT2");
        assertSame(canvas.mainScreen, Phone.screen());
        Phone.press("UP", "UP");
    }

    @Test
    public void selectionPassesOverLabelsAndScrollsToRowsBelow() throws Exception {
        ItemListView view = show();
        for (int i = 0; i < 8; ++i) {
            // Even rows get type 1 and odd rows type 0; the selection only lands on odd rows, so
            // the type 1 rows are labels it passes over.
            view.append(i % 2 == 0 ? 1 : 0, "row " + i);
        }
        view.updateLayout();
        assertEquals(1, view.selectedIndex);
        Phone.press("DOWN");
        assertEquals(3, view.selectedIndex);
        // Steps down through rows 3, 5 and 7; after reaching row 7 the list reports rows above it.
        while (view.selectedIndex < 7) {
            Phone.press("DOWN");
        }
        assertTrue(view.hasPrevious());
        Phone.press("UP");
        assertEquals(5, view.selectedIndex);
        // Back down to a row that is in view: the list does not scroll.
        Object offset = Phone.get(view, "scrollOffset");
        Phone.press("UP", "DOWN");
        assertEquals(5, view.selectedIndex);
        assertEquals(offset, Phone.get(view, "scrollOffset"));
        // Puts the main menu back so that the next test's setup passes.
        canvas.setCurrentScreen(canvas.mainScreen);
    }

    @Test
    public void iconTextItemIsAsWideAsWhatItDraws() throws Exception {
        // Both items hold the same text, and only the second byte array differs; with it, the
        // width grows by exactly the width of image 21.
        Item plain = new Item(6, new Object[] { "Reds", new byte[] { 21, 0, 0 } });
        assertEquals(GMIDlet.defaultFont.stringWidth("Reds"), plain.getWidth());
        Item icon = new Item(6, new Object[] { "Reds", new byte[] { 21, 6 } });
        assertEquals(plain.getWidth() + GMIDlet.getImageWidth(21), icon.getWidth());
    }

    @Test
    public void textFieldTakesMultiTapLettersAndCancels() throws Exception {
        ItemListView view = show();
        view.running = true;
        // A type 3 item over an empty StringBuffer acts as a text field, and typing a digit key
        // starts editing it.
        Item field = view.append(3, new StringBuffer(8));
        view.updateLayout();
        // Multi-tap entry: two presses of 2 in a row give B, and one press of 3 gives D.
        Phone.press("2", "2");
        assertTrue(view.editing);
        assertEquals("B", field.getBuffer().toString());
        Phone.press("3");
        assertEquals("BD", field.getBuffer().toString());
        // After POUND the next letter comes out in lower case, as the g shows; the pauses let the
        // pending letter settle before the next key acts.
        Phone.press("POUND");
        Thread.sleep(1200);
        Phone.press("4");
        assertEquals("BDg", field.getBuffer().toString());
        Thread.sleep(1200);
        // While editing, SOFT1 deletes the last letter; SOFT2 then ends editing and keeps the
        // text.
        Phone.press("SOFT1");
        assertEquals("BD", field.getBuffer().toString());
        Phone.press("SOFT2");
        assertFalse(view.editing);

        // A masked field starts empty; the left key on it cancels back to the text before.
        field.flags = 2;
        Phone.press("SOFT2");
        assertTrue(view.editing);
        assertEquals("", field.getBuffer().toString());
        Phone.press("SOFT1");
        assertFalse(view.editing);
        assertEquals("BD", field.getBuffer().toString());
        canvas.setCurrentScreen(canvas.mainScreen);
    }

    private ItemListView show() throws Exception {
        // Sized like a screen of the canvas: six pixels narrower, and without the top margin.
        ItemListView view = new ItemListView(canvas.getWidth() - 6,
                canvas.getHeight() - canvas.topMargin);
        view.listener = canvas;
        canvas.setCurrentScreen(view);
        // Checks that the new view really became current.
        assertNotSame(canvas.mainScreen, Phone.screen());
        return view;
    }

    private static String label(Item choice) {
        // A choice item's value is its array of labels, and getSelection gives the index into that
        // array.
        return ((String[]) choice.value)[choice.getSelection()];
    }

    /**
     * Reads record 1 of the "s_" record store, where the settings are saved. Because of the false
     * argument, a missing store throws instead of being created, and the store is closed even when
     * reading fails.
     */
    static byte[] storedSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("s_", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
