/*
 * Acts as the MIDlet entry point and as a static toolkit shared by the game. On first start it
 * creates the game canvas and starts its thread. It keeps a global image table, with helpers that
 * read length-prefixed images and draw whole images, sprite-sheet frames and digit strips through
 * the shared graphics field. Sounds are loaded by readSounds into nine slots, either clips tagged
 * with a trailing content-type index or tone triples. playSound plays them while keeping one
 * Player for clips and looping slots 0 and 1. Bit 1 of soundFlags gates every sound call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GMIDlet extends MIDlet implements PlayerListener {
    public static Font boldFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Size 0 is the value of Font.SIZE_MEDIUM, so this resolves to the same face, style and size
     * as boldFont.
     */
    public static Font defaultFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, 0);

    public static Font smallFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Every draw helper below draws through this shared context, so it must be assigned before any
     * of them is called; drawImageFrame narrows its clip and restores it afterwards.
     */
    public static Graphics graphics;

    private Display display;
    private GameCanvas canvas;
    private static GMIDlet instance;

    /**
     * Global image table indexed by id; allocateImages replaces it wholesale, dropping every
     * earlier entry.
     */
    public static Image[] images;

    /**
     * Bit mask of settings: bit 1 enables sound, and changing bit 8 calls onVibrateChanged. The
     * start value 13 sets bits 1, 4 and 8.
     */
    public static byte soundFlags = 13;

    /**
     * Nine slots filled by readSounds, each holding a byte[] clip whose last byte indexes
     * mimeTypes, a short[] tone triple, or null; several slots may share one array.
     */
    private static Object[] sounds;

    /**
     * Indexed by the last byte of a clip to build its content type, so index 0 gives audio/midi.
     */
    private static final String [] mimeTypes = {
        "midi", "x-wav", "mpeg", "basic", "x-tone-seq"
    };

    /**
     * The single Player kept for clips; stopSound closes it but leaves the reference in place.
     */
    private static Player player;

    // The sound slot that player was started from.
    private static int playerSound = -1;


    public void startApp() throws MIDletStateChangeException {
        instance = this;
        display = Display.getDisplay(this);
        // Only the first start builds the canvas and its thread; a resume after pauseApp finds a
        // current displayable and changes nothing.
        if (display.getCurrent() == null) {
            canvas = new GameCanvas(this);
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        return;
    }

    public void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Reads a signed short count followed by that many modified-UTF-8 strings; a negative count
     * makes the array allocation throw.
     */
    public static String[] readStringArray(DataInputStream in)
            throws IOException
    {
        String[] arr;
        int size = in.readShort();
        arr = new String[size];
        for (int i = 0; i < size; ++i)
            arr[i] = in.readUTF();
        return arr;
    }

    /**
     * Draws num right-aligned so it ends at x0, using an 11-frame horizontal strip with one frame
     * per digit, stepping left by a frame width plus padding and leaving a double gap after every
     * third position. For num 1234 and len 6 the frames from the right are 4, 3, 2, 1, blank,
     * blank, with the wider gap between 2 and 1. A negative num matches neither branch, so every
     * position is blank.
     */
    public static void drawNumber(int id, int num, int len, int x0, int y, 
                    int padding, boolean leadingZeros)
    {
        int w = getImageWidth(id) / 11;
        // Moves to the left edge of the units digit, since each frame is drawn from its left x.
        x0 -= w;
        for (int i = 0; i < len; ++i) {
            // Frame 10 is the blank. Once num runs out, leading positions stay blank unless
            // leadingZeros is set, but the units digit always shows 0.
            int idx = 10;
            if (num > 0) {
                idx = num % 10;
            } else if (num == 0 && (leadingZeros || i == 0)) {
                idx = 0;
            }
            drawImageFrame(id, x0, y, 11, 1, idx, 0);
            x0 -= (w + (i + 1 > 0 && (i + 1) % 3 == 0 ? 2 * padding :
                        padding));
            num /= 10;
        }
    }

    public static void allocateImages(int n) {
        images = new Image[n];
    }

    public static int getImageWidth(int idx) {
        return images[idx].getWidth();
    }

    public static int getImageHeight(int idx) {
        return images[idx].getHeight();
    }

    /**
     * Reads a short byte count and then that many bytes of encoded image; a count of zero or less
     * yields null. When idx is 0 or more the slot is cleared first, so it stays null if reading or
     * decoding throws. A negative idx only returns the image.
     */
    public static Image readImage(DataInputStream in, int idx) 
        throws IOException 
    {
        Image image = null;
        if (idx >= 0) images[idx] = null;
        int dataSize = in.readShort();
        if (dataSize > 0) {
            byte [] data = new byte[dataSize];
            in.readFully(data, 0, dataSize);
            image = Image.createImage(data, 0, dataSize);
        }
        if (idx >= 0) images[idx] = image;
        return image;
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public static void drawImageById(int id, int x, int y, int anchor) {
        graphics.drawImage(images[id], x, y, anchor);
    }

    /**
     * Treats image id as a sheet of w columns and h rows of equal frames and draws the frame at
     * column idx, row idy at x, y. The clip is narrowed to one frame, the sheet is shifted so only
     * that frame shows, and then the previous clip is restored. For a 110-pixel strip with w 11,
     * frame 3 is drawn with the sheet at x - 30.
     */
    public static void drawImageFrame(int id, int x, int y, int w, int h, 
                               int idx, int idy)
    {
        Image image = images[id];
        int oldx = graphics.getClipX(),oldy = graphics.getClipY(),
            oldw = graphics.getClipWidth(),oldh = graphics.getClipHeight();
        int iw = image.getWidth() / w, ih = image.getHeight() / h;
        // clipRect intersects with the existing clip, so any part of the frame outside the
        // caller's clip stays hidden.
        graphics.clipRect(x,y,iw,ih);
        graphics.drawImage(image, x - idx * iw, y - idy * ih, 
                Graphics.TOP | Graphics.LEFT);
        graphics.setClip(oldx,oldy,oldw,oldh);
    }

    /**
     * Sets or clears flag in soundFlags and applies it at once. Turning bit 1 on starts the loop
     * in slot 1 when the canvas has a game screen, or slot 0 otherwise. Turning it off stops a
     * running player.
     */
    public void setSoundFlag(int flag, boolean state) {
        if (state) soundFlags |= flag;
        else       soundFlags &= ~flag;
        if (flag == 8) {
            GMIDlet.onVibrateChanged();
        } else if (flag == 1) {
            if (state) {
                GMIDlet.playSound(canvas.gameScreen != null ? 1 : 0);
            } else if (player != null && 
                       player.getState() == Player.STARTED) 
            {
                Thread.yield();
                GMIDlet.stopSound();
            }
        }
    }
    public static final boolean isSoundFlagSet(int flag) {
        return (flag & soundFlags) > 0;
    }

    public static final void onVibrateChanged() {
    }

    /**
     * Stops a started player and closes any player not already closed, ignoring MediaException.
     * player still points at the closed instance afterwards, so the null checks in replayLoop and
     * playSound still pass.
     */
    public static final void stopSound() {
        if (player != null) {
            int state = player.getState();
            try {
                if (state == Player.STARTED)
                    player.stop();
                if (state != Player.CLOSED)
                    player.close();
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Restarts the looping slot last started while sound is on. playSound returns at once if that
     * slot's player is still running, so this only has an effect once it has stopped.
     */
    public static final void replayLoop() {
        if ((soundFlags & 1) > 0 && player != null) {
            if (playerSound == 0) {
                GMIDlet.playSound(0);
            } else if (playerSound == 1) {
                GMIDlet.playSound(1);
            }
        }
    }

    /**
     * Plays slot soundIdx only while bit 1 of soundFlags is set. A tone goes to Manager.playTone
     * with the note, duration and volume from its triple. A clip replaces any running player.
     * Asking again for slot 0 or 1 while it is already running leaves that loop playing untouched.
     */
    public static final void playSound(int soundIdx) {
        if ((soundFlags & 1) > 0) {
            if (soundIdx < 0 || soundIdx >= sounds.length || 
                sounds[soundIdx] == null)
            {
                // An empty slot 1 still stops a running player and drops the reference, so asking
                // for it silences the current track.
                if (soundIdx == 1 && player != null && 
                    player.getState() == Player.STARTED)
                { 
                    GMIDlet.stopSound();
                    player = null;
                }
                return;
            }
            if (player != null && player.getState() == Player.STARTED) {
                if (playerSound == soundIdx && (soundIdx == 0 || 
                            soundIdx == 1)) 
                {
                    return;
                }
                GMIDlet.stopSound();
            }
            // A tone leaves player and playerSound untouched, so they still describe the last
            // clip, which the code above has already stopped if it was running.
            if (sounds[soundIdx] instanceof short[]) {
                short [] stuff = (short[]) sounds[soundIdx];
                try {
                    Manager.playTone((int) stuff[0], (int) stuff[1],
                                     (int) stuff[2]);
                } catch (MediaException e) {
                }
                return;
            }
            // The last byte is the content-type index, so only the bytes before it are handed to
            // the Player.
            byte [] data = (byte[]) sounds[soundIdx];
            InputStream in = new ByteArrayInputStream(data, 0, 
                                                      data.length - 1);
            Player p = null;
            try {
                p = Manager.createPlayer(in, "audio/" + 
                                mimeTypes[data[data.length - 1]]);
                p.addPlayerListener(instance);
                p.realize();
                p.prefetch();
                if (soundIdx == 1 || soundIdx == 0) {
                    // A loop count of -1 repeats the clip indefinitely.
                    p.setLoopCount(-1);
                }
                Thread.sleep(80);
                p.start();
                // player is assigned only after start succeeds; on any failure the new Player is
                // closed and player keeps its previous value.
                player = p;
                playerSound = soundIdx;
            } catch (Exception e) {
                if (p != null)
                    p.close();
            } finally {
                try{ in.close(); }catch(IOException e) { }
            }
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
    }
    
    /**
     * Rebuilds the nine slots from a record stream: a short record count, then for each record a
     * type byte, its payload, a short count of slot bytes that receive that payload, and a
     * trailing short that is read and discarded. Type 4 is a clip holding a short length, that
     * many bytes and one extra content-type byte. Type 5 is a tone of byte, short, byte. Any other
     * type ends reading, and an exception inside a record is swallowed before the next record is
     * tried.
     */
    public static final void readSounds(DataInputStream in) 
                throws IOException 
    {
        sounds = new Object[9];
        Object dataObj = null;
        int cnt = in.readShort();
        while (cnt-- > 0) {
            try {
                int sz;
                switch (in.readByte()) {
                    case 4:
                        sz = in.readShort();
                        byte [] arr = new byte[sz + 1];
                        in.readFully(arr);
                        dataObj = arr;
                        break;
                    case 5:
                        short [] snd = new short[3];
                        snd[0] = (short) in.readByte();
                        snd[1] = (short) in.readShort();
                        snd[2] = (short) in.readByte();
                        dataObj = snd;
                        break;
                    default:
                        return;
                }
                sz = in.readShort();
                while (sz-- > 0) {
                    int idx = in.readByte();
                    // Every listed slot receives the same array object.
                    sounds[idx] = dataObj;
                }
                in.readShort();
            } catch (Exception e) {
            }
        }
    }
}
