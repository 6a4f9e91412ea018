/*
 * A MIDP canvas that runs the loading sequence, the menus and the running game, switching between
 * them with an integer state. run() loads text, a splash image, the images, sounds and sprites
 * while advancing a progress bar, then restores saved settings and builds the main and pause
 * menus. paint and keyPressed dispatch on state: 0 shows the loading view, 1 hands drawing and
 * keys to gameScreen, 2 hands them to currentScreen. Menu choices come back through handleAction,
 * which changes screens through setCurrentScreen, where passing null returns to the game. Settings
 * persist as a four-byte record in the store "s_", written by saveSettings and read back in run.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {
    private final boolean locked = false;

    /**
     * Filled from the "/st" resource in run; menu items take their text from fixed indices of this
     * array.
     */
    public static String[] labels;
    public GMIDlet midlet;
    
    public GameScreen gameScreen;
    public Display display;
    
    /**
     * Controls
     */
    // Main screen items
    public Item startItem;
    public Item helpItem;
    public Item settingsItem;
    public Item quitItem;
    public Item backItem;
    public Item aboutItem;
    public Item creditsItem;
    public Item mainMenuItem;
    public Item gameMenuItem;
    public Item resumeItem;
    
    private Item confirmItem;
    private Item soundOptions;
    private Item speedOptions;
    private Item confirmDialog;

    public ItemListView mainScreen;
    public ItemListView pauseScreen;
    private ItemListView currentScreen;

    /**
     * State
     * 
     * 0 = loading
     * 1 = game
     * 2 = menu
     */
    private int state;
    private boolean needsRedraw;

    /**
     * Layout
     */
    public int topMargin;
    /**
     * Stored as the second byte of each progress item's value and split across the remaining
     * images to size each progress step in run.
     */
    private final int fixedWidth = 70;
    private final int rowHeight = 20;

    /**
     * Read from "/msg" in run; handleAction builds one team entry per string.
     */
    public String[] messages;

    /**
     * Intro
     */
    private Image splashImage;
    public Item progressBar;

    private int speedIndex;
    /**
     * Play-time choices in minutes per period; speedIndex selects one, and the speed labels are
     * built from these values.
     */
    private byte[] multipliers = { 1, 2, 3 };

    /**
     * Team choice
     */
    private Item rightSelector;
    private Item leftSelector;

    public int leftTeam;
    public int rightTeam;

    /**
     * speedIndex comes from the saved record or the speed option, so it must stay within 0..2; for
     * example index 1 gives 2 * 60 = 120.
     */
    public int getDuration() {
        return multipliers[speedIndex] * 60;
    }

    /**
     * Midlet
     * 
     * @param midlet The midlet
     */
    public GameCanvas(GMIDlet midlet) {
        // Defaults differ so the two team selectors start distinct; run overwrites both if a saved
        // record exists.
        leftTeam = 0;
        rightTeam = 1;

        this.midlet = midlet;
        display = Display.getDisplay(midlet);
    }

    public final void paint(Graphics g) {
        GMIDlet.graphics = g;
        // Translation accumulates between calls, so subtracting the current offset returns the
        // origin to the top-left before anything is drawn.
        g.translate(-g.getTranslateX(), -g.getTranslateY());

        g.setClip(0, 0, getWidth(), getHeight());
        // Draw the game layer if the game is running
        if (state == 1) {
            gameScreen.paint(g);
        } else if (currentScreen != null) {
            if (state != 0) {
                // Image 12 is tiled over the whole canvas; the loops step by its size and start a
                // partial tile at each right and bottom edge.
                int h = GMIDlet.getImageHeight(12);
                int w = GMIDlet.getImageWidth(12);

                for (int y = 0; y < getHeight(); y += h) {
                    for (int x = 0; x < getWidth(); x += w) {
                        GMIDlet.drawImageById(12, x, y, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // Image 0 is centred at the top; topMargin is its height plus 2 (set in run), so
                // the list view is shifted down below it.
                GMIDlet.drawImageById(0, getWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);

                g.translate(-g.getTranslateX(), topMargin - g.getTranslateY());
            } else {
                // State 0 with a screen set is the loading view, drawn on plain white.
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            // Shifts 3 pixels right while keeping the vertical offset, matching the views built 6
            // pixels narrower than the canvas.
            g.translate(3 - g.getTranslateX(), 0);
            this.currentScreen.paint(g);
        } else if (splashImage != null) {
            // Reached only before any screen is set, while run shows the splash image.
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            GMIDlet.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);

            g.setFont(GMIDlet.boldFont);
        }
    }

    /**
     * Show notify
     * 
     * Called when the canvas becomes visible; restarts a running game
     */
    public void showNotify() {
        this.needsRedraw = true;

        // Only a running game is restarted; menu states just get a redraw flag.
        if (state == 1) {
            gameScreen.start();
        }

        GMIDlet.replayLoop();
    }

    /**
     * Hide notify
     * 
     * Called when the canvas is put in the background; pauses a running game
     * and shows the pause screen
     */
    public void hideNotify() {
        // Only a running game is paused and swapped for the pause menu; from any other state only
        // the sound stops.
        if (state == 1) {
            gameScreen.pause();
            this.needsRedraw = true;
            this.setCurrentScreen(pauseScreen);
            this.state = 2;
            repaint();
        }

        GMIDlet.stopSound();
    }

    /**
     * Reads a resource holding a short count followed by that many UTF strings and shows them as a
     * list with a back command. Any exception, including a missing resource, is swallowed before
     * setCurrentScreen, so the current screen stays.
     */
    private void openScreen(final String file) {
        try {
            final DataInputStream settings =
                new DataInputStream(getClass().getResourceAsStream("/" + file));
            final ItemListView screen = new ItemListView(getWidth() - 6, getHeight() - topMargin);

            // "ab" is shown in the small font centred horizontally; any other file is left aligned
            // one pixel in.
            if (file.equals("ab")) {
                screen.font = GMIDlet.smallFont;
                screen.anchor = Graphics.TOP | Graphics.HCENTER;
                screen.x = screen.width >> 1;
            }
            else {
                screen.anchor = Graphics.TOP | Graphics.LEFT;
                screen.x = 1;
            }
            
            final short count = settings.readShort();
            for (short i = 0; i < count; ++i) {
                screen.append(2, settings.readUTF());
            }
            settings.close();
            
            screen.rightCommand = ItemListView.backItem;
            screen.updateLayout();

            setCurrentScreen(screen);
        }
        catch (Exception e) { }
    }

    /**
     * Save settings
     * 
     * Saves all the settings to the record store 
     */
    public void saveSettings() {
        // Record layout is four bytes: sound flags, speed index, right team, left team. The read
        // in run() depends on this order.
        byte[] data = new byte[4];
        int index = 0;

        data[index++] = GMIDlet.soundFlags;
        data[index++] = (byte)speedIndex;
        data[index++] = (byte)rightTeam;
        data[index++] = (byte)leftTeam;

        RecordStore settings = null;
        try {
            // Creates the store if needed; the first save adds the record, which takes ID 1 in a
            // new store, and later saves overwrite record 1.
            settings = RecordStore.openRecordStore("s_", true);

            if (settings.getNumRecords() == 0) {
                settings.addRecord(data, 0, data.length);
            } else {
                settings.setRecord(1, data, 0, data.length);
            }
            settings.closeRecordStore();
        } catch (RecordStoreException ex) {
            try {
                if (settings != null) {
                    settings.closeRecordStore();
                }
            } catch (RecordStoreException e) { }
        }
    }

    /**
     * Show screen
     * 
     * Shows a screen that replaces the running game and ends the game
     */
    public void showScreen(ItemListView screen, boolean menu) {
        // Requires gameScreen to be non-null, since the game is destroyed here; the flag picks
        // sound 2 for a menu and 3 otherwise.
        this.needsRedraw = true;

        screen.rightCommand = this.gameMenuItem;
        screen.leftCommand = this.backItem;
        screen.listener = this;

        this.setCurrentScreen(screen);

        this.state = 2;

        gameScreen.destroy();
        gameScreen = null;
        GMIDlet.playSound(menu ? 2 : 3);
    }

    /* Runnable */
    public void run() {
        DataInputStream input = null;

        // Deadline that keeps the loading view up for at least three seconds after the splash.
        long splashTimeout = 0;

        // Read from the "/l" stream after the images; picks the ScrollHost used to set up the game
        // and as the menus' selection marker.
        byte hostIndex = 0;

        try {
            ItemListView screen;

            input = new DataInputStream(getClass().getResourceAsStream("/st"));
            GameCanvas.labels = GMIDlet.readStringArray(input);
            input.close();
            
            input =  new DataInputStream(getClass().getResourceAsStream("/msg"));
            this.messages = GMIDlet.readStringArray(input);
            input.close();
            
            // Static references let every ItemListView reach the display and this canvas.
            ItemListView.display = this.display;
            ItemListView.canvas = this;

            // Try to show the splash logo
            try {
                // Any failure in this inner block skips the splash and loading continues; on
                // success the image shows for two seconds and is then cleared, so paint moves on
                // to the loading view.
                input = new DataInputStream(getClass().getResourceAsStream("/br"));
                this.splashImage = GMIDlet.readImage(input, -1);
                input.close();

                if (this.display.getCurrent() != this) {
                    this.display.setCurrent(this);
                } else {
                    repaint();
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) { }

                this.splashImage = null;
            } catch (Exception e) { }

            splashTimeout = System.currentTimeMillis() + 3000;

            int i = 0;

            // "/l" holds a short image count, the images, one host index byte and then the sounds,
            // read in that order.
            input = new DataInputStream(getClass().getResourceAsStream("/l"));
            final short imageCount = input.readShort();

            GMIDlet.allocateImages(imageCount);

            // The first two images are read before the loading layout because image 0 sets
            // topMargin and image 1 is the logo on the loading view.
            GMIDlet.readImage(input, i++);
            GMIDlet.readImage(input, i++);

            this.topMargin = GMIDlet.getImageHeight(0) + 2;

            // Loading screen with the logo and a progress bar
            screen = new ItemListView(this.getWidth() - 6, this.getHeight());
            screen.topMargin = 0;

            // The logo sits one third of the way down the free height; for a 320-pixel canvas and
            // a 60-pixel logo, (320 - 60 - 8) / 3 = 84.
            Item tempItem = new Item(6, new byte[]{1, Graphics.TOP | Graphics.HCENTER});
            screen.addItem(tempItem);
            tempItem.baseline = (this.getHeight() - GMIDlet.getImageHeight(1) - 8) / 3;

            // The first byte of the value is the fill counter that the loops below advance.
            this.progressBar = new Item(7, new byte[]{ 0, fixedWidth, 8 });
            progressBar.baseline = tempItem.baseline;

            screen.addItem(progressBar);

            screen.updateLayout();
            
            if (this.display.getCurrent() != this) {
                this.display.setCurrent(this);
            }

            this.setCurrentScreen(screen);

            // Integer division spreads 70 over the images still to load; with 12 images and 2
            // already read, 70 / 10 = 7 per image. Any remainder leaves the bar short until the
            // fixed values set later.
            int imgStep = fixedWidth / (imageCount - i);
            // images.length equals imageCount after allocateImages; the 200 ms pause per image
            // keeps the bar visibly moving.
            while (i < GMIDlet.images.length) {
                GMIDlet.readImage(input, i++);

                ((byte[]) progressBar.value)[0] += imgStep;
                repaint();

                try {
                    Thread.sleep(200);
                }
                catch (InterruptedException e) { }
            }

            hostIndex = input.readByte();
            GMIDlet.readSounds(input);
            input.close();

            input = new DataInputStream(getClass().getResourceAsStream("/spr"));
            final short spriteCount = input.readShort();

            ScrollHost.allocate(spriteCount);

            // The sprites share 20 more units; with 4 sprites each adds 5, reaching 90 after the
            // image steps.
            int sprStep = 20 / spriteCount;
            for (i = 0; i < spriteCount; ++i) {
                ScrollHost.loadSprite(input);

                ((byte[]) progressBar.value)[0] += sprStep;
                repaint();
            }
            input.close();
        } catch (IOException e) { }

        ((byte[]) progressBar.value)[0] = 90;

        // Fields are read in the order saveSettings writes them. A missing store throws a
        // RecordStoreException, so the defaults remain.
        RecordStore settings = null;
        try {
            settings = RecordStore.openRecordStore("s_", false);
            
            byte[] data = settings.getRecord(1);
            if (data != null) {
                int index = 0;
                
                GMIDlet.soundFlags = data[index++];
                speedIndex = data[index++];
                rightTeam = data[index++];
                leftTeam = data[index++];
            }
            settings.closeRecordStore();
        }
        catch (RecordStoreException e) {
            try {
                if (settings != null) {
                    settings.closeRecordStore();
                }
            }
            catch (RecordStoreException ex) { }
        }

        ((byte[]) progressBar.value)[0] = 94;
        repaint();

        // ScrollHost draws against the full canvas size until a game switches it to the game's
        // size.
        ScrollHost.screenWidth = this.getWidth();
        ScrollHost.screenHeight = this.getHeight();

        ScrollHost host = ScrollHost.hosts[hostIndex];
        host.reset();
        host.setEnabled(true);
        host.setup();
        host.index = -1;

        // Menus are 6 pixels narrower than the canvas and leave topMargin at the top for the
        // header image.
        this.mainScreen = new ItemListView(this.getWidth() - 6, this.getHeight() - topMargin);
        this.mainScreen.selectionMarker = ScrollHost.hosts[hostIndex];

        this.startItem = new Item(0, labels[4]);
        this.settingsItem = new Item(0, labels[3]);
        this.aboutItem = new Item(0, labels[7]);
        this.creditsItem = new Item(0, labels[8]);
        this.quitItem = new Item(0, labels[1]);

        this.mainScreen.addItem(this.startItem);
        this.mainScreen.addItem(this.settingsItem);
        this.mainScreen.addItem(this.aboutItem);
        this.mainScreen.addItem(this.creditsItem);
        this.mainScreen.addItem(this.quitItem);

        this.mainScreen.updateLayout();
        this.mainScreen.listener = this;
        this.mainScreen.running = true;

        // gameMenuItem carries a label and mainScreen as its value; screens that show it as their
        // right command lead back to the main menu.
        this.resumeItem = new Item(0, labels[20]);
        this.helpItem = new Item(0, labels[6]);
        this.gameMenuItem = new Item(5,
                new Object[]{labels[2], this.mainScreen});
        this.backItem = new Item(0, labels[5]);
        this.mainMenuItem = new Item(0, labels[9]);

        // The pause menu reuses the same settingsItem and aboutItem objects, so the identity
        // checks in handleAction serve both menus.
        this.pauseScreen = new ItemListView(this.getWidth() - 6, this.getHeight() - topMargin);
        this.pauseScreen.selectionMarker = ScrollHost.hosts[hostIndex];

        this.pauseScreen.addItem(this.backItem);
        this.pauseScreen.addItem(this.settingsItem);
        this.pauseScreen.addItem(this.aboutItem);
        this.pauseScreen.addItem(this.mainMenuItem);

        this.pauseScreen.rightCommand = this.resumeItem;

        this.pauseScreen.updateLayout();
        this.pauseScreen.listener = this;
        this.pauseScreen.running = true;

        ((byte[]) progressBar.value)[0] = 97;
        repaint();

        // Sound option index 0 means the sound flag is on, as set and read in handleAction.
        final String[] soundOptionItems = new String[] { labels[18], labels[19] };
        soundOptions = new Item(0, soundOptionItems);

        // Produces labels such as "3x 1 min" and "3x 3 min", one per multiplier.
        final String[] speedOptionItems = new String[multipliers.length];
        for (int i = 0; i < speedOptionItems.length; ++i) {
            speedOptionItems[i] = new StringBuffer()
                .append("3x ")
                .append(multipliers[i])
                .append(" min").toString();
        }
        this.speedOptions = new Item(0, speedOptionItems);

        ((byte[]) progressBar.value)[0] = 100;
        repaint();

        // Waits only for what remains of the three-second minimum; if loading took longer, the
        // wait is skipped.
        long timeout = splashTimeout - System.currentTimeMillis();
        if (timeout > 0) {
            try {
                Thread.sleep(timeout);
            }
            catch (InterruptedException e) { }
        }

        // Reaching the main menu from state 0 moves to state 2 and releases image 1; see
        // setCurrentScreen.
        this.setCurrentScreen(this.mainScreen);
        GMIDlet.onVibrateChanged();
    }

    public void keyPressed(int keyCode) {
        if (state == 1) {
            // Key code -4 during play opens the pause menu; any other key goes to the game.
            if (keyCode == -4) {
                gameScreen.pause();
                pauseScreen.updateLayout();
                setCurrentScreen(pauseScreen);

                needsRedraw = true;
                state = 2;
                repaint();
            }
            else {
                gameScreen.keyPressed(keyCode);
            }
        }
        else if (currentScreen != null) {
            currentScreen.keyPressed(keyCode);
        }
    }

    /**
     * Actions are matched by object identity against the item fields; a null item does nothing.
     */
    public void handleAction(final Item item, final ItemListView view) {
        ItemListView screen;

        if (item == null) { }
        else if (item == startItem) {
            // Builds the match setup: two selectors over the same team array, the shared speed
            // option and a confirm entry.
            currentScreen = new ItemListView(this.getWidth() - 6, this.getHeight() - this.topMargin);

            Item[] teamList = new Item[messages.length];

            for (int i = 0; i < teamList.length; ++i) {
                // Each entry pairs indented team text with a byte pair whose first value is 21
                // plus the team index.
                teamList[i] = new Item(6, new Object[] {
                    "  " + messages[i], new byte[] { (byte)(21 + i), 6 } });
            }

            leftSelector = currentScreen.append(0, teamList);
            leftSelector.setSelection(leftTeam);

            rightSelector = currentScreen.append(0, teamList);
            rightSelector.setSelection(rightTeam);

            speedOptions.setSelection(speedIndex);
            currentScreen.addItem(speedOptions);

            this.confirmItem = currentScreen.append(0, labels[23]);

            currentScreen.rightCommand = this.gameMenuItem;
            currentScreen.running = true;
            currentScreen.updateLayout();
            currentScreen.listener = this;

            this.setCurrentScreen(currentScreen);
        }
        else if (item == leftSelector) {
            leftTeam = leftSelector.getSelection();

            // The two team selections must never be equal; when the left pick collides, the
            // right one steps back and wraps to the last entry.
            if (leftTeam == rightTeam) {
                // For example, with 4 teams and right on 0, picking left 0 moves right to -1,
                // which wraps to 3.
                rightTeam--;
                if (rightTeam < 0) {
                    rightTeam = ((Object[])rightSelector.value).length - 1;
                }
                rightSelector.setSelection(rightTeam);
            }
        }
        else if (item == rightSelector) {
            rightTeam = rightSelector.getSelection();
            // Here right moves forward instead; with 4 teams and left on 3, picking right 3 gives
            // 4, which wraps to 0.
            if (leftTeam == rightTeam) {
                rightTeam++;
                if (rightTeam >= ((Object[])rightSelector.value).length) {
                    rightTeam = 0;
                }
                rightSelector.setSelection(rightTeam);
            }
        }
        else if (item == this.confirmItem || item == this.backItem) {
            // Confirm and back both save the settings, replace any existing game with a new
            // GameScreen, show the progress screen built around the loading bar and then call
            // begin.
            this.saveSettings();

            confirmItem = null;
            rightSelector = null;

            if (gameScreen != null) {
                gameScreen.destroy();
                gameScreen = null;
            }

            gameScreen = new GameScreen(this);

            ItemListView menuView = buildScreen(progressBar);
            setCurrentScreen(menuView);

            gameScreen.begin();

        } else if (item == this.resumeItem) {
            // A null screen sets state 1 and calls showNotify, which restarts the paused game.
            this.setCurrentScreen(null);

            gameScreen.start();
        } else if (item == this.creditsItem) {
            // Credits come from "ab" and the about text from "he", both through openScreen.
            this.openScreen("ab");
        } else if (item == this.aboutItem) {
            this.openScreen("he");
        } else if (item == this.quitItem) {
            this.midlet.quit();
        } else if (item == this.mainMenuItem) {
            // The game is destroyed before showing the main menu, so resume is not possible
            // afterwards.
            gameScreen.destroy();
            gameScreen = null;

            this.setCurrentScreen(mainScreen);
        } else if (item == this.settingsItem) {
            // The settings screen holds a heading and the sound option, with a confirm command on
            // the right.
            screen = new ItemListView(this.getWidth() - 6, this.getHeight() - this.topMargin);
            screen.running = true;

            screen.append(1, labels[14]);

            // Selection 0 when sound flag 1 is set, 1 when it is not.
            this.soundOptions.setSelection(GMIDlet.isSoundFlagSet(1) ? 0 : 1);
            screen.addItem(this.soundOptions);

            confirmDialog = new Item(0, labels[10]);
            screen.rightCommand = confirmDialog;

            screen.listener = this;
            screen.updateLayout();

            this.setCurrentScreen(screen);
        } else if (item == this.soundOptions) {
            // Takes effect at once; it is written to the record store only when confirmDialog is
            // chosen.
            this.midlet.setSoundFlag(1,
                    this.soundOptions.getSelection() == 0);
        } else if (item == this.confirmDialog) {
            this.confirmDialog = null;

            saveSettings();

            // backView is the screen open when the settings screen was shown, as recorded by
            // setCurrentScreen.
            this.setCurrentScreen(view.backView);
        } else if (item == speedOptions) {
            // Stored only in memory until saveSettings runs on confirm.
            speedIndex = speedOptions.getSelection();
        }
    }

    /**
     * Builds a title-and-progress screen; a null progress argument gets a fresh four-byte bar and
     * marks the screen running, while a passed bar is reused and its fill reset.
     */
    private ItemListView buildScreen(Item progress) {
        ItemListView screen = new ItemListView(
                getWidth() - 6, getHeight() - topMargin);

        Item titleItem = new Item(1, labels[0]);
        screen.addItem(titleItem);

        if (progress == null) {
            progress = new Item(7, new byte[] { 0, fixedWidth, 8, 10 });
            screen.running = true;
        }
        // Splits the leftover height into three equal spaces: above the title, between title and
        // progress bar, and below. The title's own gap is subtracted before it is overwritten, so
        // it must be read first; the bar's gap is left out, as a reused bar still holds the one
        // set before.
        titleItem.baseline =
            (screen.height - screen.topMargin - titleItem.baseline - titleItem.getHeight()
                    - progress.getHeight()) / 3;

        // For example, a height of 280, topMargin 10, old title gap 0, title height 20 and bar
        // height 8 give (280 - 10 - 0 - 20 - 8) / 3 = 80 for both gaps.
        progress.baseline = titleItem.baseline;
        screen.addItem(progress);
        ((byte[]) progress.value)[0] = 0;

        screen.listener = this;
        screen.updateLayout();

        return screen;
    }

    /**
     * Maps each key to a small action number; device-specific negative codes and the digit keys
     * '6', '4', '8', '2' and '#' give 2, 1, 4, 3 and 9, while the other digit keys have their own
     * codes. Anything else returns 0.
     */
    public int keyToAction(final int keyCode) {
        switch (keyCode) {
            case -62:
            case 54:
            {
                return 2;
            }
            case -61:
            case 52:
            {
                return 1;
            }
            case -60:
            case 56:
            {
                return 4;
            }
            case -59:
            case 50:
            {
                return 3;
            }
            case -26:
            case 35:
            {
                return 9;
            }
            case 48:
            {
                return 10;
            }
            case 49:
            {
                return 5;
            }
            case 51:
            {
                return 6;
            }
            case 53:
            {
                return 11;
            }
            case 55:
            {
                return 7;
            }
            case 57:
            {
                return 8;
            }
            default:
            {
                return 0;
            }
        }
    }

    /**
     * Set current screen
     * 
     * Change the current screen to the passed in ItemListView. The current
     * screen may be set to null to resume the game after a menu
     * screen is shown
     *
     * @param screen The view to switch to
     */
    public void setCurrentScreen(ItemListView screen) {
        // Clearing the outgoing screen's link keeps back history to a single step, so chains of
        // old views are not held.
        if (this.currentScreen != null) {
            if (this.currentScreen.backView != null) {
                this.currentScreen.backView = null;
            }
        }

        if (screen != null) {
            screen.backView = this.currentScreen;
            if (screen == mainScreen) {
                GMIDlet.playSound(0);
                // The first switch to the main menu ends loading: state becomes 2 and the loading
                // logo image is released.
                if (this.state == 0) {
                    this.state = 2;
                    GMIDlet.images[1] = null;
                }
            }
            this.currentScreen = screen;
            this.currentScreen.show();
            
            // Menus are drawn at canvas size, so ScrollHost is reset here for every screen change.
            ScrollHost.screenWidth = getWidth();
            ScrollHost.screenHeight = getHeight();

            repaint();
        } else {
            // The null path requires an existing gameScreen: state 1, game dimensions for
            // ScrollHost, then showNotify restarts the game.
            GMIDlet.playSound(1);

            ItemListView.thread = null;

            this.state = 1;
            ScrollHost.screenWidth = gameScreen.width;
            ScrollHost.screenHeight = gameScreen.height;

            showNotify();
        }
    }
}
