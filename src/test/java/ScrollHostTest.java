/*
 * Checks ScrollHost's fixed-point maths and motion without the emulator. One pixel is PX, 16384
 * units, and a full turn is 256 angle units, with 64 as a quarter turn. The tests cover the sine
 * and cosine tables, multiplication, division and square root, kicked and steered motion, pushing
 * overlapping units apart, and a pointer driven by a step table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScrollHostTest {
    private static final int PX = 16384;

    @Test
    public void anglesAgreeWithSinAndCos() {
        // The eight multiples of an eighth turn plus one uneven angle; for each, angleOf must
        // invert sinOf and cosOf.
        int[] dirs = { 0, 32, 64, 96, 128, 160, 192, 224, 20 };
        for (int i = 0; i < dirs.length; ++i) {
            int a = dirs[i];
            assertEquals(a, ScrollHost.angleOf(ScrollHost.sinOf(a), ScrollHost.cosOf(a)));
        }
        assertEquals(-PX, ScrollHost.cosOf(0));
        assertEquals(PX, ScrollHost.sinOf(64));
        assertEquals(PX, ScrollHost.cosOf(128));
        assertEquals(-PX, ScrollHost.sinOf(192));
        // Only the direction counts here: sine 5 and cosine -5 give 32, an eighth turn, the same
        // as unit values would.
        assertEquals(32, ScrollHost.angleOf(5 * PX, -5 * PX));
        assertEquals(160, ScrollHost.angleOf(-5 * PX, 5 * PX));
    }

    @Test
    public void fixedPointMultiplyDivideAndRoot() {
        // projectDelta multiplies two fixed-point values: 3 times 2 gives 6, and 1 times -0.5
        // gives -0.5.
        assertEquals(6 * PX, ScrollHost.projectDelta(3 * PX, 2 * PX));
        assertEquals(-PX / 2, ScrollHost.projectDelta(PX, -PX / 2));
        // headingOf divides the first by the second: 3 / 12 = 0.25 and 8 / -4 = -2.
        assertEquals(PX / 4, ScrollHost.headingOf(3 * PX, 12 * PX));
        assertEquals(-2 * PX, ScrollHost.headingOf(8 * PX, -4 * PX));
        // The root is taken in fixed point: the root of 9 × PX is 3 × PX, not the root of the raw
        // int.
        assertEquals(3 * PX, ScrollHost.sqrt(9 * PX));
        assertEquals(0, ScrollHost.sqrt(0));
        // Far apart on the whole field, without overflow.
        ScrollHost a = new ScrollHost();
        ScrollHost b = new ScrollHost();
        b.setPosition(192, 360);
        // From (0, 0) to (192, 360) is sqrt(36864 + 129600) = 408 pixels; squaring 192 × PX
        // directly would not fit in an int.
        assertEquals(408, a.distanceTo(b));
    }

    @Test
    public void kickedBallSlowsAndComesToRest() {
        ScrollHost ball = new ScrollHost();
        ball.maxSpeed = 24 * PX;
        ball.setup();
        // setPosition takes whole pixels, so px becomes 96 × PX.
        ball.setPosition(96, 300);
        // The kick asks for 40 × PX, but boost stops at maxSpeed, 24 × PX.
        ball.aimAt(0, 40 * PX);
        assertEquals(24 * PX, ball.boost);
        int last = ball.boost;
        int frames = 0;
        while (ball.boost > 0) {
            int y = ball.py;
            ball.step();
            // Each frame the ball moves toward smaller y and loses speed; the limit of 200 frames
            // ends the loop if the ball never stops.
            assertTrue(ball.py < y);
            assertTrue(ball.boost < last);
            last = ball.boost;
            assertTrue(++frames < 200);
        }
        int y = ball.py;
        ball.step();
        // Once boost is 0 the ball stays put, and it never drifted sideways.
        assertEquals(y, ball.py);
        assertEquals(96 * PX, ball.px);
    }

    @Test
    public void unitSentAwayRunsAtItsOwnSpeed() {
        ScrollHost unit = new ScrollHost();
        unit.setup();
        unit.setVelocity(100 * PX, -100 * PX);
        // boost takes the unit's own speed, not the length of the 100, -100 vector, while the
        // heading comes from that vector: 32.
        assertEquals(unit.speed, unit.boost);
        assertEquals(32, unit.heading);
        unit.update();
        // One update carries it at most its speed, plus one for rounding, from the origin.
        assertTrue(unit.gapTo(new ScrollHost()) <= unit.speed + 1);

        // Sent to a place, it stops there.
        unit.moveTo(10 * PX, 0);
        for (int i = 0; i < 20 && !unit.hasArrived(); ++i) {
            unit.update();
            if (!unit.hasArrived()) {
                unit.steer();
            }
        }
        unit.update();
        assertEquals(10 * PX, unit.px);
        assertEquals(0, unit.py);
        assertEquals(0, unit.boost);
    }

    @Test
    public void overlappingUnitsArePushedApart() {
        ScrollHost[] units = { new ScrollHost(), new ScrollHost(), new ScrollHost() };
        units[0].setPosition(50, 50);
        units[1].setPosition(52, 50);
        units[2].setPosition(50, 50);
        // Units 0 and 2 coincide exactly and unit 1 is 2 pixels to the right; afterwards each pair
        // is more than 2 pixels apart, and unit 1 is still on the right.
        ScrollHost.separate(units);
        for (int i = 0; i < units.length; ++i) {
            for (int j = i + 1; j < units.length; ++j) {
                assertTrue(units[i].gapTo(units[j]) > 2 * PX);
            }
        }
        assertTrue(units[1].px > units[0].px);
    }

    @Test
    public void pointerSweepsAcrossTheGoalAndBack() {
        ScrollHost pointer = new ScrollHost();
        pointer.homeX = 96;
        pointer.homeY = 14;
        pointer.steps = new byte[] { 1, 7, 0, 4, -7, 0, 10, 7, 0, 12, 7, 0 };
        pointer.reset();
        int min = 96;
        int max = 96;
        // Twelve steps make one sweep: x reaches 21 pixels either side of 96 and ends back home,
        // and the thirteenth step starts again 7 pixels to the right.
        for (int i = 0; i < 12; ++i) {
            pointer.step();
            min = Math.min(min, pointer.centerX());
            max = Math.max(max, pointer.centerX());
        }
        assertEquals(75, min);
        assertEquals(117, max);
        assertEquals(96, pointer.centerX());
        assertEquals(14, pointer.centerY());
        pointer.step();
        assertEquals(103, pointer.centerX());
    }
}
