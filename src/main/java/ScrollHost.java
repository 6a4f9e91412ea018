import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite that moves: the menu marker, the ball, the goal pointer and, through Unit, every
 * player. Positions and speeds (px, py, vx, vy, boost, speed) are 14-bit fixed point, so 16384 is
 * one pixel; angles take 256 steps a turn, 0 is up (-y) and 64 is right (+x). The static part
 * holds the sprites read from /spr and the fixed-point helpers.
 */
public class ScrollHost {
    /**
     * The sprites of /spr in file order: ball, goal pointer, menu marker, bottom team.
     */
    public static ScrollHost[] hosts;
    /**
     * Count of sprites read into hosts; loadSprite fills the next slot and allocate sets it back
     * to 0.
     */
    private static int loaded;

    /**
     * The visible area in px; draw() marks a sprite that lies outside it.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * x of the centre of the bottom goal and of the top goal, in px.
     */
    public static short goalX = 96;
    public static short startX = 96;

    // A player's pace, 3 px a frame.
    private static final int RUN_SPEED = 49152;
    // A free sprite loses a quarter of a pixel of speed each frame.
    private static final int FRICTION = 4096;
    // Units closer than 10 px are pushed apart.
    private static final int MIN_GAP = 163840;

    // sin of 0..64 steps in 14-bit; the other quadrants mirror it.
    private static final short[] SIN = {
        0, 402, 804, 1205, 1606, 2006, 2404, 2801, 3196, 3590, 3981, 4370, 4756, 5139, 5520,
        5897, 6270, 6639, 7005, 7366, 7723, 8076, 8423, 8765, 9102, 9434, 9760, 10080, 10394,
        10702, 11003, 11297, 11585, 11866, 12140, 12406, 12665, 12916, 13160, 13395, 13623,
        13842, 14053, 14256, 14449, 14635, 14811, 14978, 15137, 15286, 15426, 15557, 15679,
        15791, 15893, 15986, 16069, 16143, 16207, 16261, 16305, 16340, 16364, 16379, 16384
    };

    private Image image;
    private int cols = 1;
    private int rows = 1;
    /**
     * Size of one frame in px.
     */
    public int width;
    private int height;
    public int col;
    public int row;
    /**
     * Frames shown so far; nextFrame() moves it on and picks the column from it.
     */
    public int index;
    public int offsetX;
    public int offsetY;
    public boolean visible;
    public boolean active;
    /**
     * Set by draw() while the sprite lies on screen.
     */
    public boolean marked;
    /**
     * Set by draw() while a sprite on key frames (the goal pointer) lies on screen.
     */
    public boolean ready;
    /**
     * The facing octant, 0 up and clockwise to 7; it picks the ball's place at a holder's feet.
     */
    public int kitSlot;
    // Frames of the loop between two frames of the rolling look, 0 while still.
    private int tempo;
    private int tempoCount;

    /**
     * Start place in px; reset() puts the sprite there.
     */
    public short homeX;
    public short homeY;

    public int px;
    public int py;
    public int vx;
    public int vy;
    /**
     * 0..255 once aimAt has set it.
     */
    public int heading;
    /**
     * The current speed along heading.
     */
    public int boost;
    /**
     * The pace the sprite runs at when sent somewhere.
     */
    public int speed;
    /**
     * Ceiling on the speed aimAt sets.
     */
    public int maxSpeed;
    /**
     * For the ball, the unit that holds it.
     */
    public ScrollHost target;
    /**
     * Frames since the sprite was last kicked or taken.
     */
    public int idleTicks;
    /**
     * While set, update() stops the sprite at (destX, destY), 14-bit; chase, when set, moves that
     * place along with it on each steer().
     */
    private boolean hasDest;
    private ScrollHost chase;
    private int destX;
    private int destY;

    /**
     * Key frames (frame, dx px, dy px) of a sprite moved along a path, and the frame it is on.
     */
    public byte[] steps;
    /**
     * Frames into steps; reset() and the end of the path set it to 0.
     */
    public int lane;
    // Set by the pointer's and the keepers' set-up; nothing reads them.
    public int goal;
    public int moveState;

    public ScrollHost() {
    }

    /**
     * Takes the look of source: its image, frames and draw offsets.
     */
    public ScrollHost(ScrollHost source) {
        copyLook(source);
    }

    /**
     * n must cover every record read after it; one loadSprite more throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void allocate(int n) {
        hosts = new ScrollHost[n];
        loaded = 0;
    }

    public static void loadSprite(DataInputStream in) throws IOException {
        ScrollHost host = new ScrollHost();
        host.load(in);
        hosts[loaded++] = host;
    }

    /**
     * Reads one sprite record: frames across, frames down, then the draw offset x and y from the
     * frame's centre (a byte each), then the image as GMIDlet.readImage reads it.
     */
    public void load(DataInputStream in) throws IOException {
        // cols and rows must be at least 1, as each divides the image size below.
        cols = in.readByte();
        rows = in.readByte();
        offsetX = in.readByte();
        offsetY = in.readByte();
        image = GMIDlet.readImage(in, -1);
        // E.g. a 64 px wide image with 4 columns gives 16 px frames.
        width = image.getWidth() / cols;
        height = image.getHeight() / rows;
    }

    /**
     * Takes the look of sprite n of hosts.
     */
    public void setKind(int n) {
        // n must be below the number of sprites loaded so far.
        copyLook(hosts[n]);
    }

    private void copyLook(ScrollHost source) {
        image = source.image;
        cols = source.cols;
        rows = source.rows;
        width = source.width;
        height = source.height;
        offsetX = source.offsetX;
        offsetY = source.offsetY;
    }

    /**
     * Called once configured: a sprite given no speed runs at its maxSpeed, or at a player's
     * pace, and may go up to twice that.
     */
    public void setup() {
        if (speed == 0) {
            // With neither set, speed is 49152 (3 px) and maxSpeed 98304 (6 px).
            speed = maxSpeed > 0 ? maxSpeed : RUN_SPEED;
        }
        if (maxSpeed == 0) {
            maxSpeed = speed << 1;
        }
    }

    public void setEnabled(boolean enabled) {
        active = enabled;
        visible = enabled;
    }

    /**
     * Puts the sprite at home, at rest, holding nothing and at the start of its key frames.
     */
    public void reset() {
        // E.g. homeX 96 gives px 1572864.
        px = homeX << 14;
        py = homeY << 14;
        vx = 0;
        vy = 0;
        boost = 0;
        target = null;
        hasDest = false;
        idleTicks = 0;
        lane = 0;
    }

    public void setPosition(int x, int y) {
        px = x << 14;
        py = y << 14;
    }

    public int centerX() {
        // The shift floors, so a sprite half a pixel left of 0 is at -1.
        return px >> 14;
    }

    public int centerY() {
        return py >> 14;
    }

    /**
     * Distance in px.
     */
    public int distanceTo(ScrollHost s) {
        return gapTo(s) >> 14;
    }

    /**
     * Distance in 14-bit.
     */
    public int gapTo(ScrollHost u) {
        return length(u.px - px, u.py - py);
    }

    /**
     * Runs along dir at spd, at most maxSpeed, and forgets any place it was sent to.
     */
    public void aimAt(int dir, int spd) {
        heading = dir & 255;
        // A negative speed stops the sprite. For heading 64, vx = boost and vy = 0.
        boost = spd < 0 ? 0 : Math.min(spd, maxSpeed);
        vx = projectDelta(sinOf(heading), boost);
        vy = projectDelta(cosOf(heading), boost);
        hasDest = false;
    }

    /**
     * Sets the velocity from a vector, or from a displacement still to cover: one longer than
     * the sprite's speed is cut down to it. Heading and boost follow the vector.
     */
    public void setVelocity(int x, int y) {
        int len = length(x, y);
        if (len > speed) {
            // The product is taken in long: 10 px times a 3 px speed is about 8e9 in 14-bit, past
            // int.
            x = (int) ((long) x * speed / len);
            y = (int) ((long) y * speed / len);
            len = speed;
        }
        vx = x;
        vy = y;
        boost = len;
        // A zero vector keeps the old heading, so a sprite brought to rest still faces its way.
        if (len > 0) {
            heading = angleOf(x, y);
        }
        hasDest = false;
    }

    /**
     * Turns the heading toward s.
     */
    public void attach(ScrollHost s) {
        // Speed and velocity stay as they are; at no distance the heading turns to 0.
        heading = angleOf(s.px - px, s.py - py);
    }

    public void push(int dx, int dy) {
        px += dx;
        py += dy;
    }

    /**
     * Runs once toward where s is now.
     */
    public void lockOn(ScrollHost s) {
        // aimAt clears hasDest, so the sprite keeps this direction after s moves on and never
        // stops at it.
        aimAt(angleOf(s.px - px, s.py - py), speed);
    }

    /**
     * Runs after u until it reaches it, turning each frame that steer() is called.
     */
    public void follow(ScrollHost u) {
        // The chase stays set; each steer() reads u's place anew.
        chase = u;
        steer();
    }

    /**
     * Runs to the place (x, y), 14-bit.
     */
    public void moveTo(int x, int y) {
        chase = null;
        destX = x;
        destY = y;
        steer();
    }

    /**
     * Turns toward the place the sprite was sent to, or toward the sprite it follows.
     */
    public void steer() {
        if (chase != null) {
            destX = chase.px;
            destY = chase.py;
        }
        aimAt(angleOf(destX - px, destY - py), speed);
        // Set after aimAt, which clears it.
        hasDest = true;
    }

    /**
     * True when the sprite was sent nowhere, or when its next move reaches the place.
     */
    public boolean hasArrived() {
        // Within one frame's speed, so update() can land on the place exactly instead of passing
        // it.
        return !hasDest || length(destX - px, destY - py) <= boost;
    }

    /**
     * Shows the standing frame.
     */
    public void idle() {
        col = 0;
    }

    public void nextFrame() {
        ++index;
        // The mask keeps the column non-negative once index wraps past Integer.MAX_VALUE.
        col = (index & 0x7fffffff) % cols;
    }

    public boolean isFast() {
        return tempo == 1;
    }

    /**
     * Makes the rolling look turn faster, up to a frame every frame.
     */
    public void accelerate() {
        // From rest the look moves on every 3rd frame, then every 2nd, then every frame.
        tempo = tempo == 0 ? 3 : tempo - 1;
    }

    public void brake() {
        tempo = 0;
    }

    /**
     * One frame of a sprite that is moved rather than running: along its key frames when it has
     * them, else along its velocity, slowing by FRICTION until it rests.
     */
    public void step() {
        if (steps != null) {
            // The move of the last key frame reached is taken each frame; after the frame of the
            // last key frame the path starts again.
            ++lane;
            // steps must hold whole triples with frames rising. E.g. {0,1,0, 10,0,1, 20,0,0}:
            // lanes 1..9 move 1 px right, 10..19 move 1 px down, and at 20 the path starts again.
            int k = 0;
            while (k + 3 < steps.length && steps[k + 3] <= lane) {
                k += 3;
            }
            // The moves are signed bytes in px, so a path can run any way.
            px += steps[k + 1] << 14;
            py += steps[k + 2] << 14;
            if (lane >= steps[steps.length - 3]) {
                lane = 0;
            }
            return;
        }
        px += vx;
        py += vy;
        ++idleTicks;
        if (boost > 0) {
            // E.g. a ball kicked at 12 px a frame (196608) comes to rest after 48 frames.
            boost = boost > FRICTION ? boost - FRICTION : 0;
            vx = projectDelta(sinOf(heading), boost);
            vy = projectDelta(cosOf(heading), boost);
        }
        if (tempo > 0 && ++tempoCount >= tempo) {
            tempoCount = 0;
            nextFrame();
        }
    }

    /**
     * One frame of a running sprite: it moves by its velocity and stops on the place it was sent
     * to once it gets there. Its kit slot follows its heading and its frames run while it moves.
     */
    public void update() {
        if (hasDest && hasArrived()) {
            // Snapping to the place keeps the sprite from passing it and swinging back.
            px = destX;
            py = destY;
            vx = 0;
            vy = 0;
            boost = 0;
            hasDest = false;
        } else {
            px += vx;
            py += vy;
        }
        // Each octant spans 32 steps centred on its direction: headings 240..255 and 0..15 give 0,
        // 16..47 give 1, 64 gives 2.
        kitSlot = ((heading + 16) >> 5) & 7;
        if (boost > 0) {
            nextFrame();
        }
    }

    /**
     * Draws the current frame centred on the sprite and moved by its offsets, shifted by (x, y)
     * px.
     */
    public void draw(int x, int y) {
        // E.g. centre 96, a 16 px frame, no offsets and no shift: left is 88.
        int left = centerX() + x - (width >> 1) + offsetX;
        int top = centerY() + y - (height >> 1) + offsetY;
        marked = left + width > 0 && top + height > 0 && left < screenWidth && top < screenHeight;
        ready = marked && steps != null;
        Graphics g = GMIDlet.graphics;
        // clipRect only narrows the clip, so the old clip is saved here and put back after the
        // draw.
        int clipX = g.getClipX(), clipY = g.getClipY(),
            clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(left, top, width, height);
        // The whole sheet is drawn shifted so frame (col, row) lands on (left, top); the clip
        // hides the rest.
        g.drawImage(image, left - col * width, top - row * height, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Moves every unit one frame, then pushes apart any two closer than MIN_GAP, each by half of
     * what is missing.
     */
    public static void separate(ScrollHost[] units) {
        for (int i = 0; i < units.length; ++i) {
            // All units move before any gap is measured; pairs are then parted in index order, so
            // a later push can close an earlier gap again.
            units[i].update();
        }
        for (int i = 0; i < units.length; ++i) {
            ScrollHost a = units[i];
            for (int j = i + 1; j < units.length; ++j) {
                ScrollHost b = units[j];
                int dx = b.px - a.px;
                int dy = b.py - a.py;
                // A test on each axis skips the square root for pairs plainly apart.
                if (Math.abs(dx) >= MIN_GAP || Math.abs(dy) >= MIN_GAP) {
                    continue;
                }
                int gap = length(dx, dy);
                if (gap >= MIN_GAP) {
                    continue;
                }
                // Two units on the same spot are parted sideways.
                if (gap == 0) {
                    // A 1 px gap along x gives each unit 4.5 px, leaving them 9 px apart.
                    dx = 16384;
                    gap = 16384;
                }
                // E.g. 6 px apart: each moves 2 px along the line between them, ending 10 px
                // apart.
                int half = (MIN_GAP - gap) >> 1;
                int ox = (int) ((long) dx * half / gap);
                int oy = (int) ((long) dy * half / gap);
                a.push(-ox, -oy);
                b.push(ox, oy);
            }
        }
    }

    /**
     * Draws the units from the top of the field down, so a nearer unit overlaps the ones behind
     * it; units on the same row keep their order.
     */
    public static void drawUnits(ScrollHost[] units, int x, int y) {
        // A selection by py with n * n compares; the (py, index) of the last unit drawn is the
        // floor for the next.
        int lastY = Integer.MIN_VALUE;
        int last = -1;
        for (int n = 0; n < units.length; ++n) {
            int next = -1;
            for (int i = 0; i < units.length; ++i) {
                int uy = units[i].py;
                if ((uy > lastY || uy == lastY && i > last)
                        && (next < 0 || uy < units[next].py)) {
                    next = i;
                }
            }
            units[next].draw(x, y);
            lastY = units[next].py;
            last = next;
        }
    }

    /**
     * a * b for 14-bit a or b.
     */
    public static int projectDelta(int a, int b) {
        // E.g. sinOf(64) = 16384 times any b gives b.
        return (int) (((long) a * b) >> 14);
    }

    /**
     * a / b in 14-bit, so headingOf(vx, vy) is the slope of a path.
     */
    public static int headingOf(int a, int b) {
        // b must not be 0; e.g. a = 1 px and b = 2 px give 8192, a half.
        return (int) (((long) a << 14) / b);
    }

    /**
     * Square root, 14-bit in and out.
     */
    public static int sqrt(int v) {
        // E.g. v = 4 px (65536) gives 2 px (32768).
        return v > 0 ? (int) isqrt((long) v << 14) : 0;
    }

    private static int length(int x, int y) {
        // Squares are summed in long; e.g. (3 px, 4 px) gives 5 px (81920), rounded down.
        return (int) isqrt((long) x * x + (long) y * y);
    }

    /**
     * Floor of the square root of n, one result bit per pass; bit starts at the largest power of 4
     * not above n.
     */
    private static long isqrt(long n) {
        long root = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * The x part of direction a, 14-bit.
     */
    public static int sinOf(int a) {
        a &= 255;
        // E.g. 96 gives SIN[32] and 160 gives -SIN[32].
        if (a <= 64) {
            return SIN[a];
        }
        if (a <= 128) {
            return SIN[128 - a];
        }
        if (a <= 192) {
            return -SIN[a - 128];
        }
        return -SIN[256 - a];
    }

    /**
     * The y part of direction a, 14-bit: -16384 for 0, which is up.
     */
    public static int cosOf(int a) {
        // E.g. 128, down, gives 16384.
        return -sinOf(a + 64);
    }

    /**
     * The direction of (dx, dy), 0 for no length.
     */
    public static int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // Held as long so the products with SIN below cannot overflow.
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        // a is the angle off the vertical axis, 0..64: the last step whose tangent stays within
        // ax / ay, or the next one when that lies nearer.
        int lo = 0;
        int hi = 64;
        while (lo < hi) {
            int mid = (lo + hi + 1) >> 1;
            // SIN[64 - mid] is the cosine of mid, so this tests tan(mid) <= ax / ay without
            // dividing.
            if (SIN[mid] * ay <= SIN[64 - mid] * ax) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        int a = lo;
        if (a < 64 && SIN[a + 1] * ay - SIN[63 - a] * ax < SIN[64 - a] * ax - SIN[a] * ay) {
            ++a;
        }
        // E.g. (1 px, -1 px) gives 32, (1 px, 1 px) 96, (-1 px, 1 px) 160 and (-1 px, -1 px) 224.
        if (dx >= 0) {
            return dy <= 0 ? a : 128 - a;
        }
        // The mask turns 256 into 0, so straight up is always 0.
        return dy > 0 ? 128 + a : (256 - a) & 255;
    }
}
