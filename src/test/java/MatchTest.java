/*
 * Drives whole matches through the emulated phone and checks menus, controls, scoring, periods and
 * results. Each test starts at the main menu, kicks off by key presses, then calls freeze(), lays
 * out the field by writing unit and ball fields directly, and restarts the loop with game.start().
 * It then waits for an expected phase, holder or score. That order matters: with the loop running,
 * a frame could move units between the writes. The tests wait for phase 1 after a kick-off, 5
 * after a goal and 6 to 8 at the end of each period. After each test the match is paused if
 * running and left for the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MatchTest {
    /**
     * One pixel in the 14-bit fixed point that ScrollHost positions and speeds use.
     */
    private static final int PX = 16384;
    private GameCanvas canvas;
    private GameScreen game;

    @Before
    public void atMainMenu() throws Exception {
        canvas = Phone.start();
        assertSame(canvas.mainScreen, Phone.screen());
    }

    @After
    public void backToMainMenu() throws Exception {
        // The tests wait for state 1 once play runs and see state 2 on the pause screen; SOFT2
        // pauses a running match before it is left.
        if (Phone.state() == 1) {
            Phone.press("SOFT2");
        }
        // With a match still open, the main menu action ends it; otherwise only the screen is
        // switched back.
        if (canvas.gameScreen != null) {
            canvas.handleAction(canvas.mainMenuItem, null);
        } else {
            canvas.setCurrentScreen(canvas.mainScreen);
        }
    }

    @Test
    public void newGameTakesTwoTeamsAndALengthThenKicksOff() throws Exception {
        Phone.press("SELECT");
        ItemListView teams = Phone.screen();
        assertEquals(4, teams.items.size());
        // RIGHT must move the first team from 0 to 1 and leave the second at 0; LEFT brings the
        // first back to 0 and the second to 16, as the asserts pin down.
        Phone.press("RIGHT");
        assertEquals(1, canvas.leftTeam);
        assertEquals(0, canvas.rightTeam);
        Phone.press("LEFT");
        assertEquals(0, canvas.leftTeam);
        assertEquals(16, canvas.rightTeam);
        // Two downs reach the length item, and RIGHT picks its next value, shown as the second
        // string of that item's value.
        Phone.press("DOWN", "DOWN", "RIGHT");
        assertEquals("3x 2 min", ((String[]) teams.selected.value)[1]);
        // Starting the match stores the settings; bytes 1 to 3 are checked against the choices
        // just made.
        Phone.press("DOWN", "SELECT");
        byte[] stored = MenuTest.storedSettings();
        assertEquals(1, stored[1]);
        assertEquals(16, stored[2]);
        assertEquals(0, stored[3]);
        // The loading screen: its title and the bar that the match fills when the field is built.
        ItemListView loading = Phone.screen();
        assertEquals("Loading", ((Item) loading.items.elementAt(0)).value);
        assertSame(canvas.progressBar, loading.items.elementAt(1));
        game = canvas.gameScreen;
        // Loading may take up to 15 s; by the time play runs, the first byte of the bar's value
        // must be 100.
        Phone.waitFor(() -> Phone.state() == 1 && game.phase == 1, 15000);
        assertEquals(100, ((byte[]) canvas.progressBar.value)[0]);
        assertEquals(16, game.rightTeam);
        assertEquals(0, game.leftTeam);
        // The length picked, 3x 2 min, must show up as a duration of 120.
        assertEquals(120, game.duration);
    }

    @Test
    public void playerRunsWithTheBallPassesAndShoots() throws Exception {
        kickOff();
        // One of units 7 to 11, the five that spread() and pickUnit treat as the bottom outfield.
        final Unit holder = game.units[9];
        freeze();
        clearTheField();
        holder.setPosition(96, 300);
        // aimAt(0, 0) zeroes boost and velocity, so the holder stands still, facing up.
        holder.aimAt(0, 0);
        game.selectedUnit = holder;
        give(holder);
        game.switching = false;
        game.start();
        // RIGHT turns the holder to heading 64, the right-pointing step of the 256-step circle.
        Phone.press("RIGHT");
        Phone.waitFor(() -> holder.boost > 0, 1000);
        assertEquals(64, holder.heading);
        // Key 3 must steer to 32, half-way between up and right; key 5 must stop the run, with the
        // ball kept within 12 px of the holder's centre.
        Phone.press("3");
        Phone.waitFor(() -> holder.heading == 32, 1000);
        Phone.press("5");
        Phone.waitFor(() -> holder.boost == 0, 1000);
        assertSame(holder, game.ball.target);
        assertTrue(Math.abs(game.ball.centerX() - holder.centerX()) <= 12);
        assertTrue(Math.abs(game.ball.centerY() - holder.centerY()) <= 12);

        // A team-mate ahead gets the blue ring and the pass.
        freeze();
        holder.aimAt(0, 0);
        // 10 px right and 50 px up lies close to the holder's up heading, which makes this mate
        // the pass target.
        game.units[10].setPosition(holder.centerX() + 10, holder.centerY() - 50);
        game.start();
        Phone.waitFor(() -> game.passTarget == game.units[10], 2000);
        Phone.press("SELECT");
        // Select passes: the ball leaves the holder, and the receiver is recorded as assistTarget.
        Phone.waitFor(() -> game.ball.target != holder, 1000);
        assertSame(game.units[10], game.assistTarget);
        // The receiver takes the ball and the control.
        Phone.waitFor(() -> game.selectedUnit == game.units[10], 3000);

        // With no team-mate ahead and the goal out of sight, select kicks along the heading.
        freeze();
        holder.setPosition(96, 300);
        // Heading 160 points down and to the left; with no mate ahead and the pointer off screen,
        // the kick must keep exactly that heading.
        holder.aimAt(160, 0);
        game.selectedUnit = holder;
        give(holder);
        game.start();
        Phone.waitFor(() -> !game.pointer.ready && game.passTarget == null, 1000);
        Phone.press("SELECT");
        Phone.waitFor(() -> game.ball.target == null, 1000);
        assertEquals(160, game.ball.heading);

        // Near the top goal, 0 shoots at the pointer.
        freeze();
        // At y 70 the top goal's pointer is drawn on screen, so pointer.ready turns true; key 0
        // then sends the ball upward, with vy negative.
        holder.setPosition(96, 70);
        holder.aimAt(128, 0);
        give(holder);
        game.selectedUnit = holder;
        game.start();
        Phone.waitFor(() -> game.pointer.ready, 2000);
        Phone.press("0");
        Phone.waitFor(() -> game.ball.target == null, 1000);
        assertTrue(game.ball.vy < 0);
    }

    @Test
    public void goalsCountForTheSideThatScoredThenKickOffAgain() throws Exception {
        kickOff();
        freeze();
        clearTheField();
        Unit kicker = game.units[9];
        kicker.setPosition(96, 66);
        give(kicker);
        // The kick goes straight up from y 66 at 12 px a frame; it must count for the left score
        // and show overlay 9.
        kicker.handOff(0, 12 * PX);
        game.start();
        Phone.waitFor(() -> game.phase == 5, 2000);
        assertEquals(1, game.leftScore);
        assertEquals(0, game.rightScore);
        assertEquals(9, game.overlayImage);
        // The kicker's team gathers round it.
        int spread = spread(kicker);
        Thread.sleep(1500);
        assertEquals(5, game.phase);
        assertTrue(spread(kicker) < spread);
        Phone.waitFor(() -> game.phase == 0, 5000);
        // After the goal the kick-off puts the ball back at (96, 180).
        assertEquals(96, game.ball.centerX());
        assertEquals(180, game.ball.centerY());

        Phone.waitFor(() -> game.phase == 1, 5000);
        freeze();
        clearTheField();
        // A shot from y 300 at direction 128, straight down, must score at the bottom goal for the
        // right side.
        shoot(96, 300, 128);
        game.start();
        Phone.waitFor(() -> game.phase == 5, 2000);
        assertEquals(1, game.rightScore);
    }

    @Test
    public void goalLineCrossingIsProjectedFromThePath() throws Exception {
        kickOff();
        // Wide at the frame after the line, but crossing it 8 px right of the centre: a goal.
        freeze();
        clearTheField();
        game.ball.target = null;
        // At heading 48 and 12 px a frame, the ball moves about 11.1 px right (15137 * 12 / 16384)
        // and 4.6 px up (6270 * 12 / 16384) each frame. So a check only on the frame after the
        // line would miss what the path shows.
        game.ball.px = (int) (89.5 * PX);
        game.ball.py = 30 * PX;
        game.ball.aimAt(48, 12 * PX);
        game.start();
        Phone.waitFor(() -> game.phase == 5, 2000);
        assertEquals(1, game.leftScore);
        Phone.waitFor(() -> game.phase == 1, 10000);

        // Straight up 24 px off the centre: no goal, and the ball comes back off the end line.
        freeze();
        clearTheField();
        // Straight up from x 120: the score must stay 1, play stays in phase 1, and the ball comes
        // back with vy positive and y no less than 0.
        shoot(120, 60, 0);
        game.start();
        Phone.waitFor(() -> game.ball.vy > 0, 2000);
        assertEquals(1, game.leftScore);
        assertEquals(1, game.phase);
        assertTrue(game.ball.centerY() >= 0);
    }

    @Test
    public void aTackleTakesTheBallButNotRightAfterAKick() throws Exception {
        kickOff();
        freeze();
        clearTheField();
        Unit holder = game.units[9];
        Unit foe = game.units[3];
        // The ball at the feet of a holder facing up, and a foe on the ball.
        holder.setPosition(103, 206);
        holder.kitSlot = 0;
        game.ball.setPosition(96, 196);
        foe.setPosition(96, 196);
        game.ball.target = holder;
        game.selectedUnit = holder;
        game.lockTimer = -1;
        game.start();
        Phone.waitFor(() -> game.ball.target == foe, 1000);

        // Kicked at no speed with the selected unit standing on it: it is locked for 3 frames.
        freeze();
        clearTheField();
        holder.setPosition(96, 200);
        holder.aimAt(0, 0);
        game.selectedUnit = holder;
        game.switching = false;
        game.assistTarget = null;
        game.ball.target = null;
        game.ball.setPosition(96, 196);
        game.ball.aimAt(0, 0);
        // With lockTimer 3, the holder standing on the ball must not take it until at least 3
        // frames have passed, counted by the static GameScreen.frames.
        game.lockTimer = 3;
        int kicked = GameScreen.frames;
        game.start();
        Phone.waitFor(() -> game.ball.target == holder, 2000);
        assertTrue(GameScreen.frames - kicked >= 3);
    }

    @Test
    public void topTeamCarriesTheBallDownByItself() throws Exception {
        kickOff();
        freeze();
        clearTheField();
        // Unit 3 belongs to the top team; left alone, the carrier must lose the ball or bring it
        // below y 140, 40 px further down.
        final Unit carrier = game.units[3];
        carrier.setPosition(96, 100);
        give(carrier);
        game.start();
        Phone.waitFor(() -> game.ball.target != carrier || carrier.centerY() > 140, 3000);
    }

    @Test
    public void topKeeperHoldsTheBallInFrontOfItself() throws Exception {
        kickOff();
        freeze();
        game.assistTarget = null;
        Unit keeper = game.units[0];
        give(keeper);
        int x = keeper.px, y = keeper.py;
        // One update of the keeper must place the ball at the same x and 20 px lower.
        keeper.update();
        // Facing down the field, the ball lies 20 px below the keeper.
        assertEquals(x, game.ball.px);
        assertEquals(y + 20 * PX, game.ball.py);
    }

    @Test
    public void passGoesToTheBestPlacedTeamMateAhead() throws Exception {
        kickOff();
        freeze();
        clearTheField();
        Unit holder = game.units[9];
        holder.setPosition(96, 250);
        holder.aimAt(0, 0);
        game.selectedUnit = holder;
        give(holder);
        game.switching = false;
        // Too far ahead, behind, then one well off the heading and one close to it.
        game.units[7].setPosition(96, 135);
        game.units[8].setPosition(96, 290);
        game.units[10].setPosition(150, 225);
        game.units[11].setPosition(98, 170);
        game.start();
        Phone.waitFor(() -> game.passTarget == game.units[11], 1000);
        // Within a third of a quarter turn of each other, the nearer wins.
        freeze();
        holder.setPosition(96, 250);
        // Unit 10 is now about 49 px away and about 31 steps off the heading; unit 11 is about 81
        // px away and about 7 steps off. The nearer one must be picked.
        game.units[10].setPosition(130, 215);
        game.units[11].setPosition(110, 170);
        game.start();
        Phone.waitFor(() -> game.passTarget == game.units[10], 1000);
    }

    @Test
    public void pickUnitModes() throws Exception {
        kickOff();
        freeze();
        ScrollHost src = new ScrollHost();
        src.setPosition(96, 200);
        for (int i = 7; i < 12; ++i) {
            // Units 7 and 8 stand at (30, 150) and (60, 150), units 10 and 11 at (120, 260) and
            // (150, 260); unit 9 is then put at (100, 220), near the source at (96, 200).
            game.units[i].setPosition(30 * (i - 6), i < 9 ? 150 : 260);
        }
        game.units[9].setPosition(100, 220);
        // Mode 0 must return the nearest of the five units from index 7: unit 9, about 20 px away.
        assertSame(game.units[9], game.pickUnit(src, 7, 5, 0));
        // Bottom team, mode 1: the nearest below.
        assertSame(game.units[9], game.pickUnit(src, 7, 5, 1));
        game.units[9].setPosition(100, 190);
        // Moved to y 190, unit 9 lies above the source, so mode 1 must fall to unit 10, about 65
        // px away.
        assertSame(game.units[10], game.pickUnit(src, 7, 5, 1));
        // Mode 2 follows the vertical speed: up takes units above.
        src.vy = -PX;
        assertSame(game.units[9], game.pickUnit(src, 7, 5, 2));
        src.vy = PX;
        assertSame(game.units[10], game.pickUnit(src, 7, 5, 2));
        // Mode 3: the first within 100 px in pool order, not the nearest.
        assertSame(game.units[7], game.pickUnit(src, 7, 5, 3));
        assertNull(game.pickUnit(src, 7, 5, 4));
    }

    @Test
    public void periodsSkipPausesAndTheThirdEndsTheMatch() throws Exception {
        kickOff();
        // The 2.5 s spent on the pause screen must not end the 5-long period: after resuming, play
        // is still in phase 1.
        game.duration = 5;
        Phone.press("SOFT2");
        assertSame(canvas.pauseScreen, Phone.screen());
        Thread.sleep(2500);
        Phone.press("SOFT2");
        assertEquals(1, Phone.state());
        Thread.sleep(500);
        assertEquals(1, game.phase);
        // Longer than the kick-off countdown, which the clock counts until play starts.
        game.duration = 4;
        Phone.waitFor(() -> game.phase == 6, 3000);
        // The first break shows overlay 8, and the third period ends in phase 8 with overlay 13.
        // After it the match returns to state 2 and drops the game screen.
        assertEquals(8, game.overlayImage);
        assertEquals(1, game.periodsPlayed);
        Phone.waitFor(() -> game.phase == 1, 10000);
        Phone.waitFor(() -> game.phase == 7, 6000);
        Phone.waitFor(() -> game.phase == 1, 10000);
        Phone.waitFor(() -> game.phase == 8, 6000);
        assertEquals(13, game.overlayImage);
        assertEquals(3, game.periodsPlayed);
        Phone.waitFor(() -> Phone.state() == 2, 6000);
        assertNull(canvas.gameScreen);
    }

    @Test
    public void resultsShowTheScoreAndRestartWithTheSameTeams() throws Exception {
        kickOff();
        // With a 2 to 1 score, the results list each team's message after two spaces, followed by
        // its score.
        game.leftScore = 2;
        game.rightScore = 1;
        game.duration = 1;
        Phone.waitFor(() -> Phone.state() == 2 && canvas.gameScreen == null, 40000);
        ItemListView results = Phone.screen();
        assertEquals("  " + canvas.messages[game.leftTeam],
                ((Object[]) ((Item) results.items.elementAt(0)).value)[0]);
        assertEquals("2", ((Item) results.items.elementAt(1)).value);
        assertEquals("  " + canvas.messages[game.rightTeam],
                ((Object[]) ((Item) results.items.elementAt(2)).value)[0]);
        assertEquals("1", ((Item) results.items.elementAt(3)).value);
        assertEquals("Menu", Phone.get(results, "rightLabel"));
        assertEquals("Restart", Phone.get(results, "leftLabel"));
        // SOFT1, labelled Restart, must build a new GameScreen with the same two teams.
        Phone.press("SOFT1");
        assertNotNull(canvas.gameScreen);
        assertNotSame(game, canvas.gameScreen);
        assertEquals(game.leftTeam, canvas.gameScreen.leftTeam);
        assertEquals(game.rightTeam, canvas.gameScreen.rightTeam);
        game = canvas.gameScreen;
        Phone.waitFor(() -> Phone.state() == 1, 10000);
    }

    @Test
    public void pauseScreenLeadsBackToTheMatchOrOut() throws Exception {
        kickOff();
        Phone.press("SOFT2");
        ItemListView pause = Phone.screen();
        assertSame(canvas.pauseScreen, pause);
        assertEquals("Resume", Phone.get(pause, "rightLabel"));
        assertEquals(2, Phone.state());
        // Screens opened from pause items must return to the pause screen on SOFT2.
        Phone.press("DOWN", "DOWN", "SELECT");
        Phone.press("SOFT2");
        assertSame(pause, Phone.screen());
        Phone.press("UP", "SELECT", "SOFT2");
        assertSame(pause, Phone.screen());
        int frames = GameScreen.frames;
        Phone.press("SOFT2");
        assertEquals(1, Phone.state());
        // The frame counter must pass 3 beyond its value at resume, showing that the loop runs
        // again.
        Phone.waitFor(() -> GameScreen.frames > frames + 3, 2000);

        // Pausing the MIDlet pauses the same way; Main menu ends the match.
        Phone.midlet.pauseApp();
        Phone.settle();
        assertSame(pause, Phone.screen());
        Phone.press("DOWN", "DOWN", "SELECT");
        assertSame(canvas.mainScreen, Phone.screen());
        assertNull(canvas.gameScreen);
    }

    private void kickOff() throws Exception {
        // Select opens the team screen, and three downs and select start a match with whatever
        // teams and length that screen holds.
        Phone.press("SELECT", "DOWN", "DOWN", "DOWN", "SELECT");
        game = canvas.gameScreen;
        Phone.waitFor(() -> Phone.state() == 1 && game.phase == 1, 15000);
    }

    /** Stops the loop between two frames so the test can set up the field. */
    private void freeze() throws Exception {
        // The 200 ms sleep after pause() lets any frame in progress finish before the test writes
        // to the field.
        game.pause();
        Thread.sleep(200);
    }

    /** Sends every unit to the far corners, out of the way of the ball. */
    private void clearTheField() {
        for (int i = 0; i < game.units.length; ++i) {
            // Even units go to x 40 and odd ones to x 150; units 0 to 5 go to y 130 and 6 to 11 to
            // y 230. Each one stands still.
            game.units[i].setPosition(i % 2 == 0 ? 40 : 150, i < 6 ? 130 : 230);
            game.units[i].aimAt(0, 0);
        }
        game.assistTarget = null;
    }

    /** Sum of the distances from the kicker to its outfield team-mates, in px. */
    private int spread(Unit kicker) {
        int sum = 0;
        for (int i = 7; i < 12; ++i) {
            sum += kicker.distanceTo(game.units[i]);
        }
        return sum;
    }

    private void give(Unit holder) {
        game.ball.target = holder;
        // The ball is given by making the holder its target and putting it on the holder's centre.
        game.ball.setPosition(holder.centerX(), holder.centerY());
    }

    private void shoot(int x, int y, int dir) {
        game.ball.target = null;
        game.ball.setPosition(x, y);
        // aimAt caps the speed at the ball's maxSpeed, so 12 px a frame holds only where that cap
        // is no lower.
        game.ball.aimAt(dir, 12 * PX);
    }
}
