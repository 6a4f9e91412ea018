/*
 * Runs a top-down ball match on a 192 by 360 pixel field. A worker thread started by begin loads
 * the ball, pointer and twelve units, then ticks about every 80 ms: it takes one buffered key,
 * decides who holds the ball, moves everything, scores goals and eases a camera, while paint draws
 * field, units, score and clock relative to that camera. Positions are 14-bit fixed point (pixel
 * << 14) and angles use 256 steps per turn. The phase field drives the match: 0 countdown overlay,
 * 1 play, 5 after a goal, 6 and 7 between periods, 8 full time before the results list. keyPressed
 * only stores a key, so every change to game state happens on the loop thread.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Runnable so run can serve as the game loop; begin starts it and destroy or showResults stop it
 * by clearing th.
 */
public class GameScreen implements Runnable {
    /**
     * phase is compared with the literals 0 to 8, which match these values; STATE_PASS and
     * STATE_ROUND_END are also passed to lookup and roll as ODDS columns 3 and 5.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_START = 1;
    public static int STATE_PLAY = 2;
    public static int STATE_PASS = 3;
    public static int STATE_FAIL = 4;
    public static int STATE_ROUND_END = 5;
    public static int STATE_LOST = 6;
    public static int STATE_SWAP = 7;
    public static int STATE_DONE = 8;
    /**
     * The ODDS columns that Unit rolls, one each, apart from the two read here: a shot when in
     * range, a pass after a long run with the ball, a pass forward rather than to the nearest, a
     * burst at a near foe, a swerve of the holder, a run at the ball, and a pass kept on line.
     */
    public static int SHOOT = 0;
    public static int PRESS = 1;
    public static int PASS = 2;
    public static int ATTACK = 4;
    public static int SUPPORT = 6;
    public static int SIDE_RUN = 7;
    public static int REST = 8;

    /**
     * Team indexes copied from the canvas; each picks an ODDS row, a name in canvas.messages and
     * the crest image 21 + team.
     */
    public int rightTeam;
    public int leftTeam;
    /**
     * Id of the image drawn centred over the field, or -1 for none; run counts its display time
     * down in overlayFrames.
     */
    public int overlayImage;
    public int phase = 0;
    public int rightScore = 0;
    public int leftScore = 0;
    /**
     * Counts finished periods; the match ends when it reaches periodCount, and paint uses it to
     * pick the frame of image 20 beside the clock.
     */
    public int periodsPlayed;
    /**
     * Real seconds per period, read from the canvas; paint scales it so every period shows 20 game
     * minutes.
     */
    public int duration;
    public int periodCount = 3;

    /**
     * Sixteen bytes read in (x, y) pairs by kitSlot; followTarget shifts them by 14 to place the
     * ball next to its holder.
     */
    private static final byte[] kickOffset;
    static {
        kickOffset = new byte[] { -7, -10, 8, -11, 12, -4, 10, -4, 6, 8, -10, -2, -12, -4, -9, -12 };
    }

    public GMIDlet midlet;
    private GameCanvas canvas;
    /**
     * With 7, buildField gets s = 21 / 7 = 3 for the pointer steps.
     */
    private static byte cellSize = 7;
    private boolean paused;
    private boolean reentered;
    /**
     * Top-left of the view in field pixels, eased toward focusX and focusY each tick and clamped
     * to the min and max limits below.
     */
    private int camX;
    private int camY;
    /**
     * Set in buildField; they let the view go 3 pixels past the left edge, 23 past the top and 4
     * past the right and bottom.
     */
    private int maxCamX;
    private int maxCamY;
    private int minCamX;
    private int minCamY;
    public ScrollHost ball;
    public ScrollHost pointer;
    /**
     * Twelve units; indexes 0-5 form one side and 6-11 the other, and the keys only ever select
     * from the second side.
     */
    public Unit[] units;
    /**
     * The unit the keys steer; paint rings it in red and marks it when it is off screen.
     */
    public Unit selectedUnit;
    /**
     * Recomputed every tick while selectedUnit holds the ball; paint rings it in blue (255) and
     * action 9 passes to it.
     */
    public Unit passTarget;
    /**
     * Cleared when assistTimer counts down to 0 or when the ball changes holder.
     */
    public Unit assistTarget;
    /**
     * True while a newly chosen selectedUnit runs at the ball through lockOn; steering keys and
     * taking the ball set it false.
     */
    public boolean switching;
    /**
     * Set to 3 when the ball changes holder; while it is 0 or more only assistTarget may take the
     * ball.
     */
    public int lockTimer;
    public int assistTimer;
    /**
     * Becomes units.length / 2 = 6 at the end of buildField, the first index of the second side.
     */
    private int split;
    /**
     * Six (x, y) pixel home spots, one per slot 0-5; the second side mirrors y as 360 - y.
     */
    private static final short[] kickPoses;
    static {
        kickPoses = new short[] { 96, 29, 64, 90, 128, 90, 96, 120, 48, 158, 144, 158 };
    }
    /**
     * Point the camera eases toward, already shifted by half the screen so it is a top-left.
     */
    private int focusX;
    private int focusY;
    /**
     * Static tick time in ms, masked to a non-negative int; paint reads it for the clock.
     */
    public static int currentMs;
    public static int frames;
    /**
     * Set to currentMs when a period ends.
     */
    public static int phaseStartMs;
    /**
     * paint translates the Graphics so the field is drawn with its view starting here.
     */
    public int viewX;
    public int viewY;
    public int width;
    public int height;
    /**
     * One-key buffer: a second press before the next tick overwrites the first, and the loop
     * handles at most one key per tick.
     */
    private int pendingKey;
    private boolean keyPending;
    /**
     * The loop runs only while th is its own thread, so setting th to null or to a new thread ends
     * it at the next check.
     */
    private Thread th;
    private boolean started;
    /**
     * ms value the period clock counts from; start and phase 0 move it forward by paused spans so
     * they are not counted.
     */
    private int clockBase;
    /**
     * ms value when a pause or goal stop began, 0 when none is open.
     */
    private int pauseStart;
    /**
     * Static so a new GameScreen's loop waits until the previous one has set it back to false.
     */
    private static boolean active;
    /**
     * Static and reseeded by each constructor; random.nextInt() % n yields -(n-1) to n-1, so
     * jitters here are signed.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Taken as the carrier after a goal when the ball has no holder.
     */
    public Unit fallbackTarget;
    /**
     * Counts down each tick; chooseSelected runs from the retarget check only once it is below 0,
     * then it is reset to 5.
     */
    private int retargetTimer;
    public Unit nearestFoe;
    /**
     * Largest on-screen x and y for the marker image, so drawMarker keeps it fully visible.
     */
    private int markerMaxX;
    private int markerMaxY;

    // Success chance in percent, per team and action column.
    public static final int[][] ODDS = new int[][] {
        {95,80,95,50,85,80,95,80,95},
        {20,30,30,25,25,20,60,50,65},
        {40,50,50,30,60,50,70,60,70},
        {85,70,80,50,70,70,80,70,85},
        {95,80,95,55,85,80,95,80,95},
        {20,30,30,20,25,20,60,50,60},
        {40,50,50,35,60,50,70,60,75},
        {20,30,30,20,25,20,60,50,50},
        {20,30,30,20,25,20,60,50,50},
        {40,50,50,40,60,50,70,60,70},
        {85,70,80,50,70,70,80,70,85},
        {40,50,50,30,60,50,70,60,70},
        {85,70,80,40,70,70,80,70,85},
        {20,30,30,20,25,20,60,50,60},
        {95,80,95,50,85,80,95,80,90},
        {40,50,50,30,60,50,60,60,70},
        {85,70,80,45,70,70,80,70,80}
    };

    /**
     * Rows past ODDS.length fall back to row 0. Units with side below 6 use rightTeam's row,
     * all others leftTeam's.
     */
    public int lookup(int homeTeam, int column) {
        int home = this.rightTeam;
        if (home >= ODDS.length) {
            home = 0;
        }
        int away = this.leftTeam;
        if (away >= ODDS.length) {
            away = 0;
        }
        // Example: side 3 with rightTeam 4 reads row 4, so column 0 gives 95.
        int team = homeTeam < 6 ? home : away;
        return ODDS[team][column];
    }

    public boolean roll(int homeTeam, int column) {
        // nextInt() % 100 lies in -99..99, so Math.abs gives 0..99; a value of 95 rolls true on
        // 0..94, 0 never does and 100 always does.
        return Math.abs(random.nextInt() % 100) < this.lookup(homeTeam, column);
    }

    public GameScreen(GameCanvas gc) {
        // Only sizes, duration and teams are read here; the field and units are built later on the
        // loop thread by buildField.
        random = new Random(System.currentTimeMillis());
        this.canvas = gc;
        this.midlet = gc.midlet;
        this.width = gc.getWidth();
        this.height = gc.getHeight();
        this.duration = gc.getDuration();
        this.rightTeam = gc.rightTeam;
        this.leftTeam = gc.leftTeam;
    }

    /**
     * Puts ball and units back for a kick-off; needs buildField to have filled ball and units
     * first.
     */
    public void resetRound() {
        this.switching = false;
        this.ball.reset();
        this.ball.setVelocity(0, 0);
        this.ball.setEnabled(true);
        for (int i = 0; i < this.units.length; ++i) {
            Unit u = this.units[i];
            // Each unit faces its sideAngle at speed 0 before reset, then gets a speed jitter of
            // up to 8191 fixed-point units either way.
            u.aimAt(u.sideAngle(), 0);
            u.reset();
            u.speed += random.nextInt() % 8192;
            if (i == 4 || i == 10) {
                // 278528 is 17 << 14, so units 4 and 10 move 17 pixels right and units 5 and 11 17
                // pixels left of their homes.
                u.px += 278528;
                continue;
            }
            if (i == 5 || i == 11) {
                u.px -= 278528;
                continue;
            }
            // Unit 3 lands at pixel (103, 171) heading 160, just above the halfway line at y 180.
            if (i == 3) {
                u.heading = 160;
                u.px = 1687552;
                u.py = 2801664;
                continue;
            }
            // Only unit 9 gets past here: it is placed at pixel (89, 189) heading 32 and becomes
            // the selected unit.
            if (i != 9) continue;
            this.selectedUnit = u;
            u.heading = 32;
            u.px = 1458176;
            u.py = 3096576;
        }
        GMIDlet.playSound(8);
    }

    /**
     * Builds ball, pointer and units and the camera limits; run calls it before resetRound because
     * both that and the loop read these objects.
     */
    public void buildField() throws IOException {
        // Static screen size and Unit.game are set before any ScrollHost or Unit is created here.
        ScrollHost.screenWidth = this.width;
        ScrollHost.screenHeight = this.height;
        Unit.game = this;
        this.ball = new ScrollHost();
        this.ball.setKind(0);
        this.ball.homeX = 96;
        this.ball.homeY = 180;
        this.ball.offsetX = 0;
        this.ball.offsetY = 0;
        this.ball.maxSpeed = 393216;
        this.ball.setup();
        this.ball.setEnabled(true);
        this.ball.reset();
        this.pointer = new ScrollHost();
        this.pointer.setKind(1);
        this.pointer.homeX = 96;
        this.pointer.homeY = (short)(this.split > 0 ? 326 : 14);
        this.pointer.lane = 0;
        // s = 21 / 7 = 3, so the steps table becomes 1,7,0, 4,-7,0, 10,7,0, 12,7,0.
        byte s = (byte)(21 / GameScreen.cellSize);
        this.pointer.steps = new byte[] { 1, GameScreen.cellSize, 0, (byte)(s + 1), (byte)(-GameScreen.cellSize), 0, (byte)(3 * s + 1), GameScreen.cellSize, 0, (byte)(s << 2), GameScreen.cellSize, 0 };
        this.pointer.setup();
        this.pointer.setEnabled(true);
        this.pointer.reset();
        this.pointer.goal = this.split > 0 ? ScrollHost.goalX : ScrollHost.startX;
        this.units = new Unit[12];
        Unit proto = new Unit(-1);
        // The stream is closed in finally even if load throws; the first two bytes are skipped
        // before the prototype reads its data.
        DataInputStream sprStream = new DataInputStream(this.getClass().getResourceAsStream("/spr1"));
        try {
            sprStream.skipBytes(2);
            proto.load(sprStream);
        } finally {
            sprStream.close();
        }
        Unit u = null;
        for (int i = 0; i < this.units.length; ++i) {
            // Unit 0 copies the loaded prototype and each later unit of its side copies the one
            // before; unit 6 starts fresh with kind 3, so 7-11 copy from it.
            if (i == 0) {
                u = new Unit(proto, i);
                u.heading = 128;
            } else if (i == this.units.length / 2) {
                u = new Unit(i);
                u.setKind(3);
            } else {
                u = new Unit(u, i);
            }
            u.col = 0;
            u.row = 0;
            // slot = i % 6; each coordinate gets -4..4 pixels of jitter, e.g. slot 2 starts near
            // (128, 90).
            int slot = i % (this.units.length >> 1);
            u.homeX = (short)(kickPoses[slot << 1] + random.nextInt() % 5);
            u.homeY = (short)(kickPoses[(slot << 1) + 1] + random.nextInt() % 5);
            // Second side mirrors y, so slot 1's y of 29 becomes 331.
            if (i >= this.units.length >> 1) {
                u.homeY = (short)(360 - u.homeY);
            }
            u.setup();
            u.setEnabled(true);
            u.reset();
            // Slot 0 gets mode 0, slots 1-2 mode 1, slot 3 mode 2, slots 4-5 mode 3; mode 0 units
            // are never chosen by chooseSelected.
            if (slot == 0) {
                u.setMode(0);
            } else if (slot < 3) {
                u.setMode(1);
            } else if (slot < 4) {
                u.setMode(2);
            } else {
                u.setMode(3);
            }
            this.units[i] = u;
        }
        this.split = this.units.length / 2;
        this.minCamX = -3;
        // Example: with width 176, maxCamX = 192 - 176 + 4 = 20.
        this.maxCamX = 192 - this.width + 4;
        this.minCamY = -23;
        this.maxCamY = 360 - this.height + 4;
        this.markerMaxX = this.width - GMIDlet.getImageWidth(3);
        this.markerMaxY = this.height - GMIDlet.getImageHeight(3) / 2;
    }

    /**
     * Ends the loop by clearing th, then lists each team's name with crest and score, left team
     * first, and tells the canvas whether the left team won.
     */
    private void showResults() {
        this.th = null;
        ItemListView screen = new ItemListView(this.canvas.getWidth() - 6, this.canvas.getHeight() - this.canvas.topMargin);
        screen.addItem(new Item(6, new Object[]{"  " + this.canvas.messages[this.leftTeam], new byte[]{(byte)(21 + this.leftTeam), 6}}));
        screen.append(1, Integer.toString(this.leftScore));
        screen.addItem(new Item(6, new Object[]{"  " + this.canvas.messages[this.rightTeam], new byte[]{(byte)(21 + this.rightTeam), 6}}));
        screen.append(1, Integer.toString(this.rightScore));
        screen.updateLayout();
        this.canvas.showScreen(screen, this.leftScore > this.rightScore);
    }

    /**
     * Resumes the clock: paused at 10000 ms and resumed at 13000 ms moves clockBase forward 3000
     * so the pause is not counted.
     */
    public void start() {
        this.started = true;
        this.paused = false;
        if (this.pauseStart > 0) {
            this.clockBase += GameScreen.currentMs - this.pauseStart;
            this.pauseStart = 0;
        }
    }

    /**
     * A second call keeps the first pause time, so the whole pause is later skipped.
     */
    public void pause() {
        this.paused = true;
        if (this.pauseStart == 0) {
            this.pauseStart = GameScreen.currentMs;
        }
    }

    /**
     * Keys are dropped while paused or while the loop handles a key during an overlay frame;
     * otherwise the key waits for the next tick.
     */
    public void keyPressed(int key) {
        if (this.paused || this.reentered) {
            return;
        }
        this.pendingKey = key;
        this.keyPending = true;
    }

    /**
     * Runs on the loop thread; outside phase 1 only actions 9 and 10 pass the guard.
     */
    private void handleKey(int key) {
        int action = this.canvas.keyToAction(key);
        if (this.phase != 1 && action != 9 && action != 10) {
            return;
        }
        // Actions 1-8 aim the selected unit at one of eight headings 32 steps apart at its own
        // speed; 11 stops it facing the same way.
        switch (action) {
            case 1: {
                this.selectedUnit.aimAt(192, this.selectedUnit.speed);
                this.switching = false;
                break;
            }
            case 2: {
                this.selectedUnit.aimAt(64, this.selectedUnit.speed);
                this.switching = false;
                break;
            }
            case 3: {
                this.selectedUnit.aimAt(0, this.selectedUnit.speed);
                this.switching = false;
                break;
            }
            case 4: {
                this.selectedUnit.aimAt(128, this.selectedUnit.speed);
                this.switching = false;
                break;
            }
            case 5: {
                this.selectedUnit.aimAt(224, this.selectedUnit.speed);
                this.switching = false;
                break;
            }
            case 6: {
                this.selectedUnit.aimAt(32, this.selectedUnit.speed);
                this.switching = false;
                break;
            }
            case 7: {
                this.selectedUnit.aimAt(160, this.selectedUnit.speed);
                this.switching = false;
                break;
            }
            case 8: {
                this.selectedUnit.aimAt(96, this.selectedUnit.speed);
                this.switching = false;
                break;
            }
            case 11: {
                this.selectedUnit.aimAt(this.selectedUnit.heading, 0);
                this.switching = false;
                break;
            }
            case 9:
            case 10: {
                // Actions 9 and 10 act only when the selected unit holds the ball: 9 with a pass
                // target calls chaseTarget on it, otherwise the unit hands off at 196608 (12 <<
                // 14), along the ball's heading after attaching it to a ready pointer, else along
                // its own heading.
                if (this.ball.target != this.selectedUnit) break;
                if (action != 10 && this.passTarget != null) {
                    this.switching = false;
                    this.selectedUnit.chaseTarget(this.passTarget);
                    break;
                }
                if (this.pointer.ready) {
                    this.ball.attach(this.pointer);
                    this.selectedUnit.handOff(this.ball.heading, 196608);
                    break;
                }
                this.selectedUnit.handOff(this.selectedUnit.heading, 196608);
                break;
            }
        }
    }

    /**
     * Draws in screen space by subtracting camX and camY from field coordinates; the field is
     * redrawn fully each frame over a white fill.
     */
    public void paint(Graphics g) {
        // Translating by the difference sets the origin to viewX, viewY whatever translation the
        // Graphics already had.
        g.translate(this.viewX - g.getTranslateX(), this.viewY - g.getTranslateY());
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.width, this.height);
        // Edge borders are drawn only when the camera sits at or past a field edge, since only
        // then are they on screen.
        if (this.camX <= 0) {
            g.setColor(0);
            g.fillRect(-3 - this.camX, 0, 2, this.height);
            g.setColor(0x111111);
            g.drawLine(-this.camX, 0, -this.camX, this.height);
        } else if (this.camX >= 192 - this.width) {
            g.setColor(0);
            g.fillRect(194 - this.camX, 0, 2, this.height);
            g.setColor(0x111111);
            g.drawLine(192 - this.camX, 0, 192 - this.camX, this.height);
        }
        if (this.camY <= 0) {
            int i;
            // Image 16 is tiled along the top edge from the end of corner image 14 to x 192.
            for (i = GMIDlet.getImageWidth(14) - 4 - this.camX; i < 192 - this.camX; i += GMIDlet.getImageWidth(16)) {
                GMIDlet.drawImageById(16, i, -23 - this.camY, 20);
            }
        } else if (this.camY >= 360 - this.height) {
            g.setColor(0);
            g.fillRect(0, 362 - this.camY, this.width, 2);
            g.setColor(0x111111);
            g.drawLine(0, 360 - this.camY, this.width, 360 - this.camY);
        }
        GMIDlet.drawImageById(14, -4 - this.camX, -23 - this.camY, 20);
        GMIDlet.drawImageById(6, 196 - this.camX, -23 - this.camY, 24);
        GMIDlet.drawImageById(15, -4 - this.camX, 364 - this.camY, 36);
        GMIDlet.drawImageById(7, 196 - this.camX, 364 - this.camY, 40);
        // Red halfway line at y 180, blue lines at 120 and 240, then inset lines at 24 and 336,
        // two pixels thick each.
        g.setColor(0xC2403C);
        int y = 180 - this.camY;
        g.drawLine(1 - this.camX, y, 192 - this.camX - 1, y);
        g.drawLine(1 - this.camX, y + 1, 192 - this.camX - 1, y + 1);
        g.setColor(0x6D8498);
        y = 120 - this.camY;
        g.drawLine(1 - this.camX, y, 192 - this.camX - 1, y);
        g.drawLine(1 - this.camX, y + 1, 192 - this.camX - 1, y + 1);
        g.drawLine(1 - this.camX, y = 240 - this.camY, 192 - this.camX - 1, y);
        g.drawLine(1 - this.camX, y + 1, 192 - this.camX - 1, y + 1);
        g.setColor(0xC1906C);
        g.drawLine(10 - this.camX, y = 24 - this.camY, 192 - this.camX - 10, y);
        g.drawLine(9 - this.camX, y + 1, 192 - this.camX - 9, y + 1);
        g.drawLine(10 - this.camX, y = 336 - this.camY, 192 - this.camX - 10, y);
        g.drawLine(9 - this.camX, y + 1, 192 - this.camX - 9, y + 1);
        GMIDlet.drawImageFrame(19, (192 - GMIDlet.getImageWidth(19) >> 1) - this.camX, 24 - this.camY, 1, 2, 0, 0);
        GMIDlet.drawImageFrame(19, (192 - GMIDlet.getImageWidth(19) >> 1) - this.camX, 360 - GMIDlet.getImageHeight(19) / 2 - 24 - this.camY, 1, 2, 0, 1);
        g.setColor(0xC2403C);
        // Four red spots of radius 3 at x 48 and 144 on y 130 and 230.
        int s = 3;
        int x = 48;
        g.fillArc(x - s - this.camX, (y = 130) - s - this.camY, s << 1, s << 1, 0, 360);
        g.fillArc(x * 3 - s - this.camX, y - s - this.camY, s << 1, s << 1, 0, 360);
        g.fillArc(x - s - this.camX, (y = 230) - s - this.camY, s << 1, s << 1, 0, 360);
        g.fillArc(x * 3 - s - this.camX, y - s - this.camY, s << 1, s << 1, 0, 360);
        GMIDlet.drawImageById(17, 96 - this.camX, 180 - this.camY, 3);
        GMIDlet.drawImageById(17, 48 - this.camX, 60 - this.camY, 3);
        GMIDlet.drawImageById(18, 144 - this.camX, 60 - this.camY, 3);
        GMIDlet.drawImageById(17, 48 - this.camX, 300 - this.camY, 3);
        GMIDlet.drawImageById(18, 144 - this.camX, 300 - this.camY, 3);
        GMIDlet.drawImageFrame(4, (192 - GMIDlet.getImageWidth(4) >> 1) - this.camX, 24 - (GMIDlet.getImageHeight(4) >> 1) - this.camY, 1, 2, 0, 0);
        g.setClip(0, 0, this.width, this.height);
        // Each unit gets a grey shadow; only the selected unit and pass target also get a
        // two-pixel ring.
        for (int i = 0; i < this.units.length; ++i) {
            ScrollHost u = this.units[i];
            int tx = u.centerX() - 6 - this.camX;
            int ty = u.centerY() - 4 - this.camY;
            g.setColor(0x999999);
            g.fillArc(tx, ty, 12, 10, 0, 360);
            if (u != this.selectedUnit && u != this.passTarget) continue;
            g.setColor(u == this.selectedUnit ? 0xFF0000 : 255);
            g.drawArc(tx, ty, 12, 10, 0, 360);
            g.drawArc(tx + 1, ty + 1, 10, 8, 0, 360);
        }
        // Markers are drawn only during play, and only for a unit whose marked flag is false.
        if (this.phase == 1) {
            if (!this.selectedUnit.marked) {
                this.drawMarker(this.selectedUnit, 0);
            }
            if (this.assistTarget != null && !this.assistTarget.marked) {
                this.drawMarker(this.assistTarget, 1);
            }
        }
        if (this.ball.visible) {
            this.ball.draw(-this.camX, -this.camY);
        }
        ScrollHost.drawUnits(this.units, -this.camX, -this.camY);
        GMIDlet.drawImageFrame(4, (192 - GMIDlet.getImageWidth(4) >> 1) - this.camX, 330 - this.camY, 1, 2, 0, 1);
        g.setClip(0, 0, this.width, this.height);
        this.pointer.draw(-this.camX, -this.camY);
        // colX is one eleventh of image 10's width plus 1, the advance per digit; a score of 10 or
        // more reserves two digits.
        int colX = 1 + GMIDlet.getImageWidth(10) / 11;
        int x2 = 1;
        GMIDlet.drawImageById(21 + this.leftTeam, x2, this.height, 36);
        GMIDlet.drawNumber(10, this.leftScore, this.leftScore >= 10 ? 2 : 1, x2 += GMIDlet.getImageWidth(21) + 1 + (this.leftScore >= 10 ? 2 : 1) * colX, this.height - GMIDlet.getImageHeight(10), 1, false);
        GMIDlet.drawImageById(11, ++x2, this.height - 1, 36);
        GMIDlet.drawNumber(10, this.rightScore, this.rightScore >= 10 ? 2 : 1, x2 += GMIDlet.getImageWidth(11) + 1 + (this.rightScore >= 10 ? 2 : 1) * colX, this.height - GMIDlet.getImageHeight(10), 1, false);
        ++x2;
        GMIDlet.drawImageById(21 + this.rightTeam, x2, this.height, 36);
        if (this.phase == 1) {
            int nowMs = this.phase != 6 && this.phase != 7 && this.phase != 8 ? GameScreen.currentMs : GameScreen.phaseStartMs;
            // Game seconds = 1200 * elapsed ms / (1000 * duration); with duration 120, 60000 ms
            // elapsed gives 600, shown as 10:00.
            int elapsed = 1200 * (nowMs - this.clockBase) / (1000 * this.duration);
            x2 = this.width;
            GMIDlet.drawNumber(10, elapsed % 60, 2, x2, this.height - GMIDlet.getImageHeight(10), 1, true);
            GMIDlet.drawImageById(11, x2 -= 1 + 2 * colX, this.height - 1, 40);
            GMIDlet.drawNumber(10, elapsed / 60, 2, x2 -= GMIDlet.getImageWidth(11) + 1, this.height - GMIDlet.getImageHeight(10), 1, false);
            // Image 20 has three frames, one per period, picked by periodsPlayed.
            GMIDlet.drawImageFrame(20, x2 -= 1 + 2 * colX + GMIDlet.getImageWidth(20), this.height - (GMIDlet.getImageHeight(20) / 3), 1, 3, 0, this.periodsPlayed);
        }
        if (this.overlayImage >= 0) {
            // During the phase 0 countdown the overlay sits 20 pixels higher.
            GMIDlet.drawImageById(this.overlayImage, this.width >> 1, this.phase != 0 ? this.height >> 1 : (this.height >> 1) - 20, 3);
        }
    }

    /**
     * Clamps the unit's screen position into 0..markerMaxX and 0..markerMaxY so the marker stays
     * visible when the unit is off screen; typ 0 is used for the selected unit, 1 for the assist
     * target.
     */
    private void drawMarker(Unit u, int typ) {
        int tx = u.centerX() - this.camX;
        if (tx < 0) {
            tx = 0;
        }
        if (tx > this.markerMaxX) {
            tx = this.markerMaxX;
        }
        int ty = u.centerY() - this.camY;
        if (ty < 0) {
            ty = 0;
        }
        if (ty > this.markerMaxY) {
            ty = this.markerMaxY;
        }
        GMIDlet.drawImageFrame(3, tx, ty, 1, 2, 0, typ);
    }

    @Override
    public void run() {
        try {
            // Waits in 200 ms steps until any earlier loop has set active back to false.
            while (active) {
                Thread.sleep(200L);
            }
            active = true;
            try {
                this.buildField();
            }
            catch (Exception ex) {
                // Without a field there is no match: the loop ends here and lets a later screen's
                // loop start.
                active = false;
                return;
            }
            ((byte[])this.canvas.progressBar.value)[0] = 100;
            this.canvas.repaint();
            this.resetRound();
            this.started = true;
            this.paused = true;
            // Centres the camera on the ball before the first frame.
            this.camX = this.ball.centerX() - (this.width >> 1);
            this.camY = this.ball.centerY() - (this.height >> 1);
            this.start();
            this.canvas.repaint();
            this.clockBase = (int)(System.currentTimeMillis() & Integer.MAX_VALUE);
            GameScreen.frames = 0;
            // Kick-off overlay 5 for 40 ticks, about 3.2 s at 80 ms a tick.
            this.overlayImage = 5;
            int overlayFrames = 40;
            Unit carrier = null;
            this.periodsPlayed = 0;
            boolean firstPaint = false;
            Thread thread = Thread.currentThread();
            while (this.th == thread) {
                // After the second tick the canvas drops its current screen so the match shows.
                if (!firstPaint && GameScreen.frames > 1) {
                    firstPaint = true;
                    this.canvas.setCurrentScreen(null);
                    this.canvas.repaint();
                }
                long startedAt = System.currentTimeMillis();
                GameScreen.currentMs = (int)(startedAt & Integer.MAX_VALUE);
                ++GameScreen.frames;
                // reentered is true only while a pending key is handled during an overlay frame,
                // which makes keyPressed drop keys then.
                if (this.overlayImage >= 0) {
                    this.reentered = true;
                    if (--overlayFrames == 0) {
                        this.overlayImage = -1;
                    }
                }
                if (this.keyPending) {
                    this.keyPending = false;
                    this.handleKey(this.pendingKey);
                }
                this.reentered = false;
                if (!this.paused) {
                    // A period ends when whole seconds since clockBase reach duration; the third
                    // ends the match with overlay 13 for 50 ticks, the others go to phase 6 or 7
                    // with overlay 8.
                    if (this.phase != 8 && this.phase != 6 && this.phase != 7 && (GameScreen.currentMs - this.clockBase) / 1000 >= this.duration) {
                        overlayFrames = 50;
                        GameScreen.phaseStartMs = GameScreen.currentMs;
                        this.ball.aimAt(this.ball.heading, 0);
                        if (++this.periodsPlayed == this.periodCount) {
                            GMIDlet.playSound(7);
                            this.phase = 8;
                            this.overlayImage = 13;
                        } else {
                            GMIDlet.playSound(6);
                            if (this.periodsPlayed == 1) {
                                this.phase = 6;
                            } else {
                                this.phase = 7;
                            }
                            this.overlayImage = 8;
                        }
                    }
                    if (--this.assistTimer == 0) {
                        this.assistTarget = null;
                    }
                    --this.lockTimer;
                    // Each play tick picks who takes the ball: a unit not on the holder's side
                    // within 6 pixels on both axes (12 for mode 0 units or the assist target);
                    // score is column 5 odds plus -19..19, with 20 more for the current holder.
                    if (this.phase == 1) {
                        Unit pk = null;
                        int best = -1;
                        for (int i = 0; i < this.units.length; ++i) {
                            Unit u = this.units[i];
                            if (this.lockTimer >= 0 && u != this.assistTarget || u.sameSide((Unit) this.ball.target) || Math.abs(u.px - this.ball.px) >= (u != this.assistTarget && u.mode != 0 ? 98304 : 196608) || Math.abs(u.py - this.ball.py) >= (u != this.assistTarget && u.mode != 0 ? 98304 : 196608)) continue;
                            int score = this.lookup(u.side, STATE_ROUND_END) + random.nextInt() % 20;
                            if (u == this.ball.target) {
                                score += 20;
                            }
                            if (best >= score) continue;
                            best = score;
                            pk = u;
                        }
                        // The winner takes the ball if it is not mode 0, if the ball has idled
                        // over 7 ticks, or on a column-3 roll; lockTimer 3 then holds off others
                        // for the next ticks.
                        if (pk != null && (pk.mode != 0 || this.ball.idleTicks > 7 || this.roll(pk.side, STATE_PASS))) {
                            this.lockTimer = 3;
                            if (this.ball.target != pk) {
                                this.assistTarget = null;
                                this.ball.target = pk;
                                this.ball.idleTicks = 0;
                                if (pk == this.selectedUnit) {
                                    this.chooseSelected();
                                }
                            }
                        }
                    }
                    --this.retargetTimer;
                    // Reselects at most every six ticks, when the selected unit is not marked,
                    // when the ball is with neither it nor the assist target's side, or when the
                    // ball is free with no boost.
                    if (this.phase == 1 && this.retargetTimer < 0 && (!this.selectedUnit.marked || this.ball.target != this.selectedUnit && !this.selectedUnit.sameSide(this.assistTarget) || this.ball.target == null && this.ball.boost == 0)) {
                        this.retargetTimer = 5;
                        this.chooseSelected();
                    }
                    // Once the switched-to unit holds the ball it turns to its sideAngle; until
                    // then it keeps locking on.
                    if (this.switching) {
                        if (this.ball.target == this.selectedUnit) {
                            this.selectedUnit.aimAt(this.selectedUnit.sideAngle(), this.selectedUnit.speed);
                            this.switching = false;
                        } else {
                            this.selectedUnit.lockOn(this.ball);
                        }
                    }
                    if (this.ball.target == null || this.selectedUnit.sameSide((Unit) this.ball.target)) {
                        // With split at 6 this searches units 1-5, ahead of the ball when held; if
                        // none is found and the ball is above y 102 (1671168 = 102 << 14), any
                        // nearest of the five is used.
                        this.nearestFoe = this.pickUnit(this.ball, this.split < 6 ? 7 : 1, 5, this.ball.target == null ? 0 : 1);
                        if (this.nearestFoe == null && (this.split < 6 ? 5898240 - this.ball.py : this.ball.py) < 1671168) {
                            this.nearestFoe = this.pickUnit(this.ball, this.selectedUnit.side < 6 ? 7 : 1, 5, 0);
                        }
                    }
                    // Pass target: units 7-11 within 96 pixels (1572864 = 96 << 14) and within 64
                    // angle steps of the holder's heading; a smaller angle wins, but an angle
                    // within 32 of the best wins only if nearer.
                    this.passTarget = null;
                    if (this.ball.target == this.selectedUnit) {
                        int bestDist = Integer.MAX_VALUE;
                        int bestGap = Integer.MAX_VALUE;
                        for (int i = this.split + 1; i < this.split + this.units.length / 2; ++i) {
                            Unit u = this.units[i];
                            if (u == this.selectedUnit) continue;
                            int dist = this.selectedUnit.gapTo(u);
                            if (dist >= 1572864) continue;
                            int bearing = ScrollHost.angleOf(u.px - this.selectedUnit.px, u.py - this.selectedUnit.py);
                            int a = Math.abs(this.selectedUnit.heading - bearing);
                            if (a > 128) {
                                a = 256 - a;
                            }
                            if (a >= 64) continue;
                            // Example: heading 0, unit A at angle 10 and 50 px sets the best; unit
                            // B at angle 30 and 20 px is within 32 of 10 and nearer, so B becomes
                            // the target.
                            if (Math.abs(a - bestDist) < 32) {
                                if (dist >= bestGap) continue;
                                bestDist = a;
                                this.passTarget = u;
                                bestGap = dist;
                                continue;
                            }
                            if (a >= bestDist) continue;
                            bestDist = a;
                            this.passTarget = u;
                            bestGap = dist;
                        }
                    }
                    // The pointer moves first, then followTarget glues the ball to its holder
                    // before ball.step runs.
                    this.pointer.step();
                    if (this.phase == 1) {
                        this.followTarget();
                    }
                    this.ball.step();
                    // While the ball or its holder has boost, the ball is pushed -2048 in y unless
                    // both a holder and an assist target exist, and speeds up until fast;
                    // otherwise it brakes.
                    if (this.ball.target == null && this.ball.boost > 0 || this.ball.target != null && ((Unit) this.ball.target).boost > 0) {
                        if (this.ball.target == null || this.assistTarget == null) {
                            this.ball.push(0, -2048);
                        }
                        if (!this.ball.isFast()) {
                            this.ball.accelerate();
                        }
                    } else {
                        this.ball.brake();
                    }
                    switch (this.phase) {
                        case 0: {
                            // Play starts when the kick-off overlay ends, adding the countdown
                            // span to clockBase so it is not on the clock.
                            if (overlayFrames > 0) break;
                            this.phase = 1;
                            if (this.pauseStart <= 0) break;
                            this.clockBase += GameScreen.currentMs - this.pauseStart;
                            this.pauseStart = 0;
                            break;
                        }
                        case 1: {
                            // Units are pushed apart before the ball checks, so goals use this
                            // tick's final positions.
                            ScrollHost.separate(this.units);
                            int sx = this.ball.centerX();
                            int sy = this.ball.centerY();
                            boolean impact = false;
                            if (sy < 24) {
                                if (this.ball.vy < 0) {
                                    // When the ball crosses y 24 moving up, its x at the line is
                                    // projected from its heading (393216 = 24 << 14); within 12
                                    // pixels of centre x 96 it is a goal.
                                    int bx = ScrollHost.projectDelta(ScrollHost.headingOf(this.ball.vx, this.ball.vy), 393216 - this.ball.py);
                                    bx = this.ball.px + bx >> 14;
                                    if (Math.abs(bx - 96) < 12) {
                                        impact = true;
                                        this.ball.setPosition(bx, 24);
                                        this.ball.aimAt(this.ball.heading, 0);
                                    }
                                }
                                // A free ball inside the mouth but not a goal is moved back by its
                                // last velocity and stopped.
                                if (!impact && this.ball.target == null && Math.abs(sx - 96) < 12 && sy > 14) {
                                    this.ball.px -= this.ball.vx;
                                    this.ball.py -= this.ball.vy;
                                    this.ball.aimAt(this.ball.heading, 0);
                                }
                            }
                            if (sy > 336) {
                                if (this.ball.vy > 0) {
                                    // Bottom goal mirrors the top at y 336 (5505024 = 336 << 14),
                                    // with the mouth ending at y 346.
                                    int bx = ScrollHost.projectDelta(ScrollHost.headingOf(this.ball.vx, this.ball.vy), 5505024 - this.ball.py);
                                    bx = this.ball.px + bx >> 14;
                                    if (Math.abs(bx - 96) < 12) {
                                        impact = true;
                                        this.ball.setPosition(bx, 336);
                                        this.ball.aimAt(this.ball.heading, 0);
                                    }
                                }
                                if (!impact && this.ball.target == null && Math.abs(sx - 96) < 12 && sy < 346) {
                                    this.ball.px -= this.ball.vx;
                                    this.ball.py -= this.ball.vy;
                                    this.ball.aimAt(this.ball.heading, 0);
                                }
                            }
                            if (impact) {
                                // Scorer is unit 0 when the ball is in the upper half and unit 6
                                // otherwise; its side decides which score rises.
                                Unit scorer = this.units[this.ball.centerY() < 180 ? 0 : 6];
                                for (int i = 0; i < this.units.length; ++i) {
                                    ScrollHost other = this.units[i];
                                    other.setVelocity(0, 0);
                                    other.brake();
                                }
                                // Stops every unit, freezes the clock via pauseStart, shows
                                // overlay 9 for 30 ticks and disables the ball; the carrier's
                                // non-mode-0 teammates follow it.
                                carrier = this.ball.target != null ? (Unit) this.ball.target : this.fallbackTarget;
                                GMIDlet.playSound(4);
                                this.phase = 5;
                                this.pauseStart = GameScreen.currentMs;
                                overlayFrames = 30;
                                this.overlayImage = 9;
                                this.ball.setEnabled(false);
                                this.ball.aimAt(this.ball.heading, 0);
                                for (int i = 0; i < this.units.length; ++i) {
                                    Unit other = this.units[i];
                                    if (!other.sameSide(carrier) || other.mode == 0) continue;
                                    other.follow(carrier);
                                }
                                if (scorer.side == 0) {
                                    ++this.leftScore;
                                    break;
                                }
                                ++this.rightScore;
                                break;
                            }
                            // Corner cut-offs: push the ball back onto the diagonal and deflect it.
                            if (sx < 38 && sy < 38 && sy < 38 - sx) {
                                // 622592 is 38 << 14, so py = 38 px - px puts the ball on the line
                                // x + y = 38; the heading then turns off that edge, to 160 or 32
                                // depending on the heading it had.
                                this.ball.py = 622592 - this.ball.px;
                                int angle = this.ball.heading;
                                int heading = angle >= 160 && angle <= 224 ? 160 : 32;
                                this.ball.aimAt(heading, this.ball.boost);
                                break;
                            }
                            if (sx > 154 && sy < 38 && sy < -154 + sx) {
                                // Top-right cut: 2523136 is 154 << 14, placing the ball on y = x -
                                // 154.
                                this.ball.py = -2523136 + this.ball.px;
                                int angle = this.ball.heading;
                                int heading = angle >= 32 && angle <= 96 ? 96 : 224;
                                this.ball.aimAt(heading, this.ball.boost);
                                break;
                            }
                            if (sx < 38 && sy > 322 && sy > 322 + sx) {
                                // Bottom-left cut: 5275648 is 322 << 14, placing the ball on y = x
                                // + 322.
                                this.ball.py = 5275648 + this.ball.px;
                                int angle = this.ball.heading;
                                int heading = angle >= 96 && angle <= 160 ? 96 : 224;
                                this.ball.aimAt(heading, this.ball.boost);
                                break;
                            }
                            if (sx > 154 && sy > 322 && sy > 514 - sx) {
                                // Bottom-right cut: 8421376 is 514 << 14, placing the ball on y =
                                // 514 - x.
                                this.ball.py = 8421376 - this.ball.px;
                                int angle = this.ball.heading;
                                int heading = angle >= 96 && angle <= 160 ? 160 : 32;
                                this.ball.aimAt(heading, this.ball.boost);
                                break;
                            }
                            // Past the top or bottom the ball is clamped to y 0 or 360 (5898240 =
                            // 360 << 14) and its y speed reversed at one eighth.
                            if (sy < 0 || sy > 360) {
                                if (this.ball.py < 0) {
                                    this.ball.py = 0;
                                } else {
                                    this.ball.py = 5898240;
                                }
                                this.ball.setVelocity(this.ball.vx, -(this.ball.vy >> 3));
                                break;
                            }
                            // Past the sides the ball is clamped to x 0 or 192 (3145728 = 192 <<
                            // 14) and its x speed reversed at one eighth.
                            if (sx < 0 || sx > 192) {
                                if (this.ball.px < 0) {
                                    this.ball.px = 0;
                                } else {
                                    this.ball.px = 3145728;
                                }
                                this.ball.setVelocity(-(this.ball.vx >> 3), this.ball.vy);
                            }
                            break;
                        }
                        case 5: {
                            // After the 30-tick goal overlay, a new kick-off starts; until then
                            // teammates move near the carrier with -69..69 fixed-point jitter.
                            if (overlayFrames <= 0) {
                                carrier = null;
                                this.switching = false;
                                this.passTarget = null;
                                this.nearestFoe = null;
                                this.overlayImage = 5;
                                overlayFrames = 40;
                                this.phase = 0;
                                this.ball.setEnabled(true);
                                this.resetRound();
                                break;
                            }
                            for (int i = 0; i < this.units.length; ++i) {
                                Unit other = this.units[i];
                                if (!other.sameSide(carrier) || other.mode == 0) continue;
                                other.moveTo(carrier.px + random.nextInt() % 70, carrier.py + random.nextInt() % 70);
                            }
                            ScrollHost.separate(this.units);
                            break;
                        }
                        case 6: 
                        case 7: {
                            // After the break overlay clockBase and pauseStart are both set to
                            // now, so the clock restarts at zero and phase 0 adds the countdown
                            // span back.
                            if (overlayFrames <= 0) {
                                this.overlayImage = 5;
                                overlayFrames = 40;
                                this.phase = 0;
                                this.clockBase = GameScreen.currentMs;
                                this.pauseStart = GameScreen.currentMs;
                                this.resetRound();
                                break;
                            }
                            break;
                        }
                        case 8: {
                            if (overlayFrames > 0) break;
                            // showResults clears th, so the loop exits after this tick.
                            this.showResults();
                            break;
                        }
                    }
                    // While the selected unit holds the ball the camera looks 10 pixels ahead
                    // along its heading (163840 = 10 << 14), otherwise at the ball.
                    if (this.selectedUnit == this.ball.target) {
                        this.focusX = this.selectedUnit.centerX() + (ScrollHost.projectDelta(ScrollHost.sinOf(this.selectedUnit.heading), 163840) >> 14);
                        this.focusY = this.selectedUnit.centerY() + (ScrollHost.projectDelta(ScrollHost.cosOf(this.selectedUnit.heading), 163840) >> 14);
                    } else {
                        this.focusX = this.ball.centerX();
                        this.focusY = this.ball.centerY();
                    }
                    this.focusX -= this.width >> 1;
                    this.focusY -= this.height >> 1;
                    // Moves half the gap when it exceeds 3 pixels, else the whole gap: a gap of 20
                    // closes as 10, 5, 2, then 3.
                    int half = this.focusX - this.camX;
                    if (Math.abs(half) > 3) {
                        half >>= 1;
                    }
                    this.camX += half;
                    if (this.camX < this.minCamX) {
                        this.camX = this.minCamX;
                    }
                    if (this.camX > this.maxCamX) {
                        this.camX = this.maxCamX;
                    }
                    if (Math.abs(half = this.focusY - this.camY) > 3) {
                        half >>= 1;
                    }
                    this.camY += half;
                    if (this.camY < this.minCamY) {
                        this.camY = this.minCamY;
                    }
                    if (this.camY > this.maxCamY) {
                        this.camY = this.maxCamY;
                    }
                    this.canvas.repaint();
                }
                // Sleeps the rest of an 80 ms tick; a tick that ran longer goes straight on.
                long wait = startedAt + 80L - System.currentTimeMillis();
                if (wait > 0L) {
                    synchronized (this) {
                        this.wait(wait);
                    }
                }
            }
        }
        catch (InterruptedException ex) {
        }
        // Cleared on every exit path so a waiting loop can start.
        active = false;
    }

    /**
     * Places the ball at its holder's position plus the kitSlot pair from kickOffset, shifted into
     * fixed point, and zeroes its velocity; a free ball is left alone.
     */
    private void followTarget() {
        ScrollHost u = (Unit)this.ball.target;
        if (u != null) {
            this.ball.px = u.px + (kickOffset[2 * u.kitSlot] << 14);
            this.ball.py = u.py + (kickOffset[2 * u.kitSlot + 1] << 14);
            this.ball.setVelocity(0, 0);
        }
    }

    /**
     * If the ball is held by a non-mode-0 unit on the selected unit's side, that holder becomes
     * selected and turns to its sideAngle; otherwise the nearest of units 7-11 (ahead of the ball
     * when it is held) locks on and switching starts, unless it is already selected or none is
     * found.
     */
    public void chooseSelected() {
        if (this.selectedUnit.sameSide((Unit)this.ball.target) && ((Unit)this.ball.target).mode != 0) {
            this.selectedUnit = (Unit)this.ball.target;
            this.selectedUnit.aimAt(this.selectedUnit.sideAngle(), this.selectedUnit.speed);
            this.switching = false;
        } else {
            Unit best = this.pickUnit(this.ball, this.split + 1, 5, this.ball.target == null ? 0 : 1);
            if (best != null && best != this.selectedUnit) {
                this.selectedUnit = best;
                this.selectedUnit.lockOn(this.ball);
                this.switching = true;
            }
        }
    }

    /**
     * Only clears th; the loop notices at its next check and the thread is not interrupted.
     */
    public void destroy() {
        this.th = null;
    }

    /**
     * Each call starts a new thread, which waits on active until any earlier loop ends.
     */
    public void begin() {
        this.th = new Thread(this);
        this.th.start();
    }

    /**
     * Scans units[pool] to units[pool + count - 1], skipping src, and returns the nearest match or
     * null; on equal distance the first found is kept. Mode 0 takes any unit; mode 1 only units
     * below src for side under 6 or above it otherwise; mode 2 only units on the side src moves
     * toward in y; mode 3 returns the first within distance 100.
     */
    public Unit pickUnit(ScrollHost src, int pool, int count, int mode) {
        int bestDist = Integer.MAX_VALUE;
        Unit best = null;
        for (int i = pool; i < pool + count; ++i) {
            Unit u = this.units[i];
            if (u == src) continue;
            switch (mode) {
                case 2: {
                    if ((src.vy < 0 || u.py <= src.py) && (src.vy >= 0 || u.py >= src.py)) break;
                    int dist = src.distanceTo(u);
                    if (dist >= bestDist) break;
                    bestDist = dist;
                    best = u;
                    break;
                }
                case 1: {
                    if ((u.side >= 6 || u.py >= src.py) && (u.side < 6 || u.py <= src.py)) break;
                    int dist = src.distanceTo(u);
                    if (dist >= bestDist) break;
                    bestDist = dist;
                    best = u;
                    break;
                }
                case 0: {
                    int dist = src.distanceTo(u);
                    if (dist >= bestDist) break;
                    bestDist = dist;
                    best = u;
                    break;
                }
                case 3: {
                    if (src.distanceTo(u) >= 100) break;
                    return u;
                }
            }
        }
        return best;
    }

    /**
     * Checks the five opposing non-mode-0 units for one within 15 pixels sideways (245760 = 15 <<
     * 14) and up to 20 pixels (327680) ahead, below for side under 6 and above otherwise; returns
     * false on the first found.
     */
    public boolean isClear(Unit target) {
        int lo = target.side < 6 ? 7 : 1;
        for (int i = lo; i < lo + 5; ++i) {
            ScrollHost u = this.units[i];
            if (Math.abs(target.px - u.px) < 245760 && (target.side < 6 && u.py > target.py && u.py < target.py + 327680 || target.side >= 6 && u.py < target.py && u.py > target.py - 327680)) {
                return false;
            }
        }
        return true;
    }
}
