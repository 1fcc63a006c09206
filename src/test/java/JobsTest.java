/*
 * Drives the running MIDlet from JUnit the way a player would: each test presses keys through
 * Phone, moves or clears marbles, reads and sets private fields by reflection, then checks the
 * game's state or pixels of the back buffer. All tests share the one MIDlet that Phone starts.
 * Before each test the game is brought back to the title screen with sound and vibration on. The
 * digit image is also swapped for a strip of known colours, so that a drawn number can be told
 * from a single pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* One test for each job of the game, played through its keys and menus. */
public class JobsTest {

    static final int MENU = SuperMarblesN40.STATE_MENU;
    static final int SHOT = SuperMarblesN40.STATE_SHOT;
    static final int END = SuperMarblesN40.STATE_END;

    /** Colours of the placeholder images. */
    static final int LOGO = 0x468246, PRESS = 0x738ec6, LIFE = 0xff2885, CURSOR = 0x0526f3;

    SuperMarblesN40.GameCanvas canvas;

    @BeforeClass
    public static void startPhone() {
        // Phone.start returns at once when a MIDlet already runs, so test classes in the same JVM
        // share it, and whatever one test leaves in the game is still there for the next.
        Phone.start();
    }

    @Before
    public void toTitle() {
        canvas = Phone.canvas;
        // toTitle first waits for a quiet player's turn when a game is on, so a shot still rolling
        // from the test before cannot change the state under this one.
        Phone.toTitle();
        // Set on every test because the combo checks in knockOut read a pixel of a drawn number
        // and expect the colour digit(q) gives for digit q.
        showDigitColours();
    }

    int level() {
        return (Integer) Phone.get(canvas, "level");
    }

    int topScore() {
        // Reloads from the record store first, so a score written at a game's end is seen; row 0
        // holds the best score and column 1 its value.
        canvas.highScores.loadScores();
        return Integer.parseInt(canvas.highScores.scores[0][1]);
    }

    @Test
    public void startLoadsTheImagesAndShowsTheTitleScreen() throws Exception {
        assertEquals(MENU, canvas.getState());
        assertFalse(Phone.menu().isVisible());
        assertNotNull(Phone.midlet.pointerBars[1]);
        assertNotNull(canvas.marbles[1][14]);
        assertNotNull(canvas.liveImage);
        Phone.waitFor("the title with its press bar", () -> Phone.pixel(5, 5) == LOGO && Phone.pixel(64, 118) == PRESS);

        // Paused and resumed, the MIDlet keeps what it loaded.
        SuperMarblesN40.Marble marble = canvas.marbles[0][0];
        Phone.midlet.pauseApp();
        Phone.midlet.startApp();
        assertEquals(MENU, canvas.getState());
        assertSame(marble, canvas.marbles[0][0]);
    }

    @Test
    public void mainMenuOpensMovesWrapsRunsAndCloses() {
        Phone.press('1');
        assertTrue(Phone.menu().isVisible());
        assertEquals(7, canvas.menuCount);
        // With seven rows the box is (7 + 1) * 12 + 4 = 100 px high at y = (128 - 100) / 2 = 14,
        // so row 0 starts at 14 + 2 + 12 = 28 and its blue bar covers x 10 to 118; pixel (12, 30)
        // lies inside it.
        Phone.waitFor("the cursor on the first row", () -> Phone.pixel(12, 30) == CURSOR);
        // Up from row 0 wraps to the last row, 6.
        Phone.press(-1);
        assertEquals(6, canvas.menuSelection);
        // Keys -2 and 56 both move down: 6 wraps to 0, then goes to 1, then 2.
        Phone.press(-2, 56, 56);
        assertEquals(2, canvas.menuSelection);
        // Fire runs row 2, the instructions page; the first -7 closes only the page, the second
        // hides the menu too.
        Phone.press(-5);
        assertTrue(canvas.highScores.isActive());
        Phone.press(-7);
        assertFalse(canvas.highScores.isActive());
        assertTrue(Phone.menu().isVisible());
        Phone.press(-7);
        assertFalse(Phone.menu().isVisible());
    }

    @Test
    public void newGameLaysOutLevelOneForThePlayersTurn() {
        Phone.newGame();
        assertEquals(1, level());
        assertEquals(3, canvas.lives);
        assertEquals(45, canvas.marbles[0][0].x());
        assertEquals(67, canvas.marbles[0][0].y());
        // Marble 6 is out because level 1 places only marbles 0 to 5.
        assertFalse(canvas.marbles[0][6].isAlive());
        assertEquals(0, canvas.aimLine.side());
        // Lives, the aim line up from marble 0 and the first pixel of the turn bar.
        Phone.waitFor("the play screen", () -> Phone.pixel(5, 2) == LIFE && Phone.pixel(45, 58) == 0
                && Phone.pixel(43, 121) == LIFE);
    }

    @Test
    public void aimingTurnsByStepsWhileHeldAndChangesMarble() {
        Phone.newGame();
        // After aimUp the step is (0, -6); -4 turns it one step to (1, -6), and each 52 turns one
        // step the other way, so two of them give (-1, -6).
        Phone.press(-4);
        assertEquals(1, canvas.aimLine.stepX());
        assertEquals(-6, canvas.aimLine.stepY());
        Phone.press(52, 52);
        assertEquals(-1, canvas.aimLine.stepX());

        // keyPressed without keyReleased holds the key: the line keeps turning by itself until it
        // points down, and after the release it stays still for the 500 ms checked below.
        canvas.keyPressed(-1);
        Phone.waitFor("the held aim line to turn down", () -> canvas.aimLine.stepY() > 0);
        canvas.keyReleased(-1);
        int x = canvas.aimLine.stepX(), y = canvas.aimLine.stepY();
        Phone.pause(500);
        assertEquals(x, canvas.aimLine.stepX());
        assertEquals(y, canvas.aimLine.stepY());

        Phone.press(42);
        assertEquals(1, canvas.aimLine.index());
    }

    /** A strip of ten digit cells, each of its own colour. */
    static int digit(int q) {
        // Gives each digit its own colour: digit(0) = 0x102030, digit(1) = 0x204060, up to
        // digit(9) = 0xa141e0, all within 24 bits, so pixel() can match them.
        return 0x102030 * (q + 1);
    }

    void showDigitColours() {
        Image strip = Image.createImage(90, 14);
        Graphics g = strip.getGraphics();
        for (int q = 0; q < 10; q++) {
            g.setColor(digit(q));
            g.fillRect(q * 9, 0, 9, 14);
        }
        canvas.numImage = strip;
    }

    void knockOut(int[][] right, int combo) {
        Phone.waitForTurn("the player's turn");
        // Only the player's marble 0 stays, at (60, 24) straight below the first target, and only
        // the listed computer marbles stay alive.
        Phone.layout(new int[][] {{60, 24}}, right);
        Phone.aimUp();
        Phone.shoot(80);
        // The combo count is drawn with the digit strip, so pixel (46, 41) takes the colour of the
        // expected count.
        Phone.waitFor("the combo " + combo, () -> canvas.getState() == SHOT && Phone.pixel(46, 41) == digit(combo));
        assertFalse(canvas.marbles[1][0].isAlive());
        assertTrue(canvas.marbles[1][right.length - 1].isAlive());
    }

    @Test
    public void shootingMovesBouncesKnocksOutAndCounts() {
        Phone.newGame();
        // A straight shot up hits the marble near the top edge and knocks it out.
        knockOut(new int[][] {{60, 12}, {100, 80}}, 1);
        assertEquals(0, canvas.marbles[0][0].energy());
        // Two marbles either side of the path both leave the field.
        knockOut(new int[][] {{52, 14}, {68, 14}, {100, 80}}, 2);
        assertFalse(canvas.marbles[1][1].isAlive());

        // Released at the white mark, the shot has double power.
        Phone.waitForTurn("the player's turn");
        canvas.keyPressed(-5);
        // The gauge's target field is the white mark; setting it to 96 and waiting until the level
        // equals it makes the release land exactly on the mark.
        Phone.set(canvas.powerMeter, "target", 96);
        Phone.waitFor("the gauge at the mark", () -> (Integer) Phone.get(canvas.powerMeter, "level") == 96);
        canvas.keyReleased(-5);
        assertTrue((Boolean) Phone.get(Phone.midlet, "doubleShot"));

        // Fire pressed while the shot rolls starts no second charge.
        assertTrue(canvas.shooting);
        canvas.keyPressed(-5);
        assertFalse(canvas.charging);
        canvas.keyReleased(-5);
    }

    @Test
    public void turnTimerRunningOutPassesTheTurnWithoutPower() {
        Phone.newGame();
        int left = canvas.countDown.getSecondsLeft();
        Phone.waitFor("the bar to run", () -> canvas.countDown.getSecondsLeft() < left);
        int x = canvas.marbles[0][0].x(), y = canvas.marbles[0][0].y();
        // expireTurn sets secondsLeft to 1, so the next tick ends the turn; the player's marble
        // must stay where it was, as no shot is made.
        Phone.expireTurn();
        Phone.waitFor("the computer's turn", () -> canvas.getState() == SHOT);
        assertNull(canvas.countDown);
        assertEquals(x, canvas.marbles[0][0].x());
        assertEquals(y, canvas.marbles[0][0].y());
    }

    @Test
    public void computerShootsOneOfItsMarblesAtOneOfYours() {
        Phone.newGame();
        Phone.expireTurn();
        Phone.waitFor("the computer's turn", () -> canvas.getState() == SHOT);
        int[][] before = new int[10][];
        for (int m = 0; m < 10; m++) before[m] = new int[] {canvas.marbles[1][m].x(), canvas.marbles[1][m].y()};
        Phone.waitFor("the computer's shot", () -> canvas.shooting);
        // shotIndex and targetSide are private fields: the shooter is one of side 1's marbles and
        // the target is on side 0, the player's.
        int index = (Integer) Phone.get(canvas, "shotIndex");
        assertEquals(0, Phone.get(canvas, "targetSide"));
        Phone.waitForTurn("the player's turn again");
        SuperMarblesN40.Marble shooter = canvas.marbles[1][index];
        // The shooter counts as having shot if it has been knocked out or stands anywhere else.
        assertTrue(!shooter.isAlive() || shooter.x() != before[index][0] || shooter.y() != before[index][1]);
    }

    /**
     * left clears the player's marbles 0 to 9, right the computer's; the turn is then ended at
     * once and the test waits for the round-end state.
     */
    void endRound(boolean left, boolean right) {
        Phone.waitForTurn("the player's turn");
        if (left) Phone.clear(0);
        if (right) Phone.clear(1);
        Phone.expireTurn();
        Phone.waitFor("the round's end", () -> canvas.getState() == END);
    }

    @Test
    public void roundEndsMoveOnCostLivesAndEndTheGame() {
        Phone.clearScores();
        Phone.newGame();
        // Computer cleared: on to level 2 with lives kept; player cleared: the same level again
        // with a life less; both cleared also costs a life.
        endRound(false, true);
        Phone.waitForTurn("level 2");
        assertEquals(2, level());
        assertEquals(3, canvas.lives);
        assertEquals(21, canvas.marbles[0][0].x());

        endRound(true, false);
        Phone.waitForTurn("level 2 again");
        assertEquals(2, level());
        assertEquals(2, canvas.lives);

        endRound(true, true);
        Phone.waitForTurn("level 2 once more");
        assertEquals(1, canvas.lives);

        // Losing the last life ends the game, and the level reached, 2, is stored as the top
        // score.
        endRound(true, false);
        Phone.waitFor("the title after the game", () -> canvas.getState() == MENU);
        assertEquals(2, topScore());

        Phone.newGame();
        // Winning level 20 also ends the game, resets the level to 1 and records 20.
        Phone.set(canvas, "level", 20);
        endRound(false, true);
        Phone.waitFor("the title after level 20", () -> canvas.getState() == MENU);
        assertEquals(1, level());
        assertEquals(20, topScore());
    }

    @Test
    public void progressIsSavedAndContinued() {
        Phone.deleteStore("LifeStage");
        Phone.newGame();
        Phone.set(canvas, "level", 5);
        canvas.lives = 2;
        endRound(false, true);
        Phone.waitForTurn("level 6");
        // The progress record holds the lives digit, then a two-digit level: 2 lives and level 6
        // give "206".
        assertEquals("206", canvas.highScores.readLife());

        Phone.toTitle();
        Phone.mainMenu(1);
        Phone.waitForTurn("the continued game");
        assertEquals(6, level());
        assertEquals(2, canvas.lives);
        assertEquals(15, canvas.marbles[0][0].x());
    }

    @Test
    public void highScoresPageListsBestFirstAndScrolls() {
        Phone.clearScores();
        canvas.highScores.addScore(4);
        canvas.highScores.addScore(9);
        Phone.mainMenu(3);
        assertTrue(canvas.highScores.isActive());
        String[] lines = canvas.highScores.lines;
        assertEquals(10, lines.length);
        assertEquals("1. 9 Level Clear", lines[0]);
        assertEquals("2. 4 Level Clear", lines[1]);
        assertEquals("3.  - - - ", lines[2]);
        Phone.press(-2, 56);
        assertEquals(2, canvas.highScores.selected);
        // Down twice gives row 2; three steps up stop at row 0 instead of wrapping as the menu
        // does.
        Phone.press(-1, -1, -1);
        assertEquals(0, canvas.highScores.selected);
        Phone.press(-6);
        assertFalse(canvas.highScores.isActive());
    }

    @Test
    public void instructionsPageScrollsAndGoesBack() {
        Phone.mainMenu(2);
        assertTrue(canvas.highScores.isActive());
        assertEquals(canvas.instructions, canvas.highScores.lines);
        // Forty steps down stop at the last line rather than running past it.
        for (int i = 0; i < 40; i++) Phone.press(-2);
        assertEquals(canvas.instructions.length - 1, canvas.highScores.selected);
        String title = canvas.highScores.title;
        Image page = Image.createImage(128, 128);
        canvas.highScores.paint(page.getGraphics());
        canvas.highScores.paint(page.getGraphics());
        assertEquals(title, canvas.highScores.title);
        Phone.press(53);
        assertFalse(canvas.highScores.isActive());
    }

    @Test
    public void creditsPageShows() {
        Phone.mainMenu(5);
        assertTrue(canvas.highScores.isActive());
        assertEquals("Publisher : ", canvas.highScores.lines[0]);
        Phone.press(-5);
        assertFalse(canvas.highScores.isActive());
    }

    @Test
    public void settingsSwitchSoundAndVibrateAndGoBack() {
        Phone.mainMenu(4);
        assertEquals("Settings", Phone.menu().getTitle());
        assertEquals(3, canvas.menuCount);
        // Each settings row switches one option and changes its own label: row 0 now points at
        // command 4, row 1 at command 6.
        Phone.press(-5);
        assertFalse(Phone.midlet.soundEnabled);
        assertEquals(4, canvas.menuTargets[0]);
        Phone.press(-2, -5);
        assertFalse(Phone.midlet.vibrateOn);
        assertEquals(6, canvas.menuTargets[1]);
        Phone.press(-2, -5);
        assertEquals(canvas.title, Phone.menu().getTitle());
        assertEquals(7, canvas.menuCount);
        assertEquals(4, canvas.menuSelection);
    }

    @Test
    public void inGameMenuPausesResumesRestartsAndGoesBack() {
        Phone.newGame();
        // The turn's Timer is kept from before the pauses, so the test can later show that it has
        // been cancelled.
        Timer turnTimer = (Timer) Phone.get(canvas, "timer");
        Phone.press(-6);
        assertTrue(Phone.menu().isVisible());
        // -6 opens the in-game menu with the cursor on row 6 and stops the turn bar; fire on that
        // row closes the menu and the bar starts again.
        assertEquals(6, canvas.menuSelection);
        assertNull(canvas.countDown);
        Phone.press(-5);
        assertFalse(Phone.menu().isVisible());
        assertNotNull(canvas.countDown);

        // Pause, then Resume: the bar runs at double speed.
        Phone.press(-6, -2, -5);
        assertTrue(canvas.paused);
        assertNull(canvas.countDown);
        Phone.press(-6);
        assertEquals(9, canvas.menuTargets[canvas.menuSelection]);
        long start = System.currentTimeMillis();
        Phone.press(-5);
        assertFalse(canvas.paused);
        Phone.waitFor("four ticks", () -> canvas.countDown.getSecondsLeft() <= canvas.counterDown - 4);
        assertTrue(System.currentTimeMillis() - start < 2500);
        // The timer of the turn before the pauses is stopped, thread and all.
        assertThrows(IllegalStateException.class, () -> turnTimer.schedule(new TimerTask() {
            public void run() {}
        }, 0));

        Phone.set(canvas, "level", 4);
        // The same path as the pause, with one more step down, reaches the restart, which goes
        // back to level 1 with three lives.
        Phone.press(-6, -2, -2, -5);
        Phone.waitForTurn("the restarted game");
        assertEquals(1, level());
        assertEquals(3, canvas.lives);

        Phone.press(-6, -1, -1, -5);
        assertEquals(MENU, canvas.getState());
        assertFalse(Phone.menu().isVisible());
    }

    @Test
    public void soundAndVibrationOnlyWhileSwitchedOn() {
        PrintStream out = System.out;
        // The game's sound and vibration output goes to System.out with the prefixes "sound:" and
        // "vibra:", so output is captured in two buffers, one per setting.
        ByteArrayOutputStream on = new ByteArrayOutputStream(), off = new ByteArrayOutputStream();
        try {
            Phone.newGame();
            System.setOut(new PrintStream(on, true));
            knockOut(new int[][] {{60, 12}, {100, 80}}, 1);

            Phone.waitForTurn("the player's turn");
            // This key run goes through the in-game menu into the settings and switches both
            // options off, as the next asserts check.
            Phone.press(-6, -2, -2, -2, -5, -2, -5, -7);
            assertFalse(Phone.midlet.soundEnabled);
            assertFalse(Phone.midlet.vibrateOn);
            System.setOut(new PrintStream(off, true));
            knockOut(new int[][] {{60, 12}, {100, 80}}, 1);
        }
        finally {
            // Restored in finally, so that a failed wait does not leave System.out captured for
            // the later tests.
            System.setOut(out);
        }
        assertTrue(on.toString().contains("sound:"));
        assertTrue(on.toString().contains("vibra:"));
        assertFalse(off.toString().contains("sound:"));
        assertFalse(off.toString().contains("vibra:"));
    }
}
