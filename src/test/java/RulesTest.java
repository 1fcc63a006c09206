/*
 * Checks the game's rules on its own inner classes, one rule per test: aim steps, the shot code
 * and its replay, how a bounce splits energy, the field edges, who wins a round, the power mark,
 * the score list, the saved progress and how the computer aims. Most tests build fresh marbles
 * with field() and a fresh Simulation, PowerMeter or HighScores, reaching private methods and
 * fields through Phone's reflection helpers. The shot-code and computer-aim tests use the running
 * canvas instead.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/* The rules the jobs rest on, tried on the game's own classes. */
public class RulesTest {

    static SuperMarblesN40 midlet;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        midlet = Phone.midlet;
    }

    /** Both sides laid out for a level. */
    static SuperMarblesN40.Marble[][] field(int level) {
        SuperMarblesN40.Marble[][] marbles = new SuperMarblesN40.Marble[2][SuperMarblesN40.MARBLES_PER_SIDE];
        for (int side = 0; side < 2; side++) {
            // The last constructor argument is null, and these marbles are built apart from the
            // running game's own.
            for (int m = 0; m < marbles[side].length; m++) marbles[side][m] = midlet.new Marble(side, m, level, null);
        }
        return marbles;
    }

    static void assertMotion(SuperMarblesN40.Marble marble, int vx, int vy, int energy) {
        // Compared as one array, so a failure shows velocity and energy together.
        assertArrayEquals(new int[] {vx, vy, energy}, new int[] {marble.vx(), marble.vy(), marble.energy()});
    }

    static void assertStep(SuperMarblesN40.AimLine aim, int stepX, int stepY) {
        assertArrayEquals(new int[] {stepX, stepY}, new int[] {aim.stepX(), aim.stepY()});
    }

    static void turn(SuperMarblesN40.AimLine aim, String way, int steps) {
        // stepForward and stepBack are private, so they are called by name through reflection.
        for (int i = 0; i < steps; i++) Phone.call(aim, way);
    }

    @Test
    public void aimLineTurnsAndChangesMarble() {
        SuperMarblesN40.Marble[][] marbles = field(1);
        SuperMarblesN40.AimLine aim = midlet.new AimLine(marbles);
        aim.select(0);
        assertStep(aim, 0, -6);
        turn(aim, "stepForward", 1);
        assertStep(aim, -1, -6);
        turn(aim, "stepBack", 2);
        assertStep(aim, 1, -6);
        turn(aim, "stepForward", 5);
        assertStep(aim, -4, -6);
        turn(aim, "stepForward", 8);
        // Forward runs the tip along a square of half-side 6: 12 steps from (0, -6) reach (-6, 0),
        // and 36 more, 48 in all, bring it back to the start.
        assertStep(aim, -6, 0);
        turn(aim, "stepForward", 36);
        assertStep(aim, 0, -6);

        // Marbles 6-9 have no place on level 1, and a knocked-out one is skipped.
        marbles[0][2].kill();
        aim.nextMarble();
        // From marble 0 the next is 1, then 3, as marble 2 is out.
        aim.nextMarble();
        assertEquals(3, aim.index());
        aim.setTarget(0, 5);
        // From marble 5 the next wraps to 0; select(0) on a dead marble 0 moves on to marble 1.
        aim.nextMarble();
        assertEquals(0, aim.index());
        marbles[0][0].kill();
        aim.select(0);
        assertEquals(1, aim.index());
    }

    @Test
    public void shotCodeIsReadBackBySimulation() {
        SuperMarblesN40.GameCanvas canvas = Phone.canvas;
        canvas.aimLine.reset();
        canvas.aimLine.setTarget(0, 3);
        turn(canvas.aimLine, "stepBack", 4);
        Phone.set(canvas.powerMeter, "level", 64);
        Phone.set(canvas.powerMeter, "target", 200);
        String code = canvas.buildShotCode();
        // Side 0, marble 3, step (4, -6) and level 64 come out as "03", "P4", "-6" and "064".
        assertEquals("03P4-6064", code);

        SuperMarblesN40.Marble[][] marbles = field(1);
        // Replaying the code sets marble 3 of side 0 moving with that step and energy, while
        // marble 3 of side 1 gets none.
        midlet.new Simulation(canvas).setup(marbles, code);
        assertMotion(marbles[0][3], 4, -6, 64);
        assertEquals(0, marbles[1][3].energy());
    }

    @Test
    public void bounceSharesTheEnergy() {
        SuperMarblesN40.Simulation sim = midlet.new Simulation(Phone.canvas);
        SuperMarblesN40.Marble[][] m = field(1);

        // Straight hit from below: 80 % passes on and the mover stops.
        Phone.place(m[0][0], 60, 40).setVelocity(0, -6);
        m[0][0].setEnergy(100);
        sim.bounce(m[0][0], Phone.place(m[1][0], 60, 30));
        assertMotion(m[1][0], 0, -6, 80);
        assertMotion(m[0][0], 0, -6, 0);

        // Angled hit in the same column: 60 % passes on, the mover keeps 10/70 and turns back.
        Phone.place(m[0][1], 60, 40).setVelocity(3, -6);
        m[0][1].setEnergy(100);
        sim.bounce(m[0][1], Phone.place(m[1][1], 60, 30));
        assertMotion(m[1][1], 0, -6, 60);
        // The kept energy is 100 * 10 / 70 = 14 with integer division.
        assertMotion(m[0][1], 3, 6, 14);

        // Glancing diagonal hit: 40 % passes on, the mover keeps 60 % with its steps swapped.
        Phone.place(m[0][2], 50, 40).setVelocity(6, 3);
        m[0][2].setEnergy(100);
        sim.bounce(m[0][2], Phone.place(m[1][2], 60, 30));
        assertMotion(m[1][2], 6, -1, 40);
        assertMotion(m[0][2], 3, 6, 60);

        // A direction that matches no case leaves both as they were.
        Phone.place(m[0][3], 50, 40).setVelocity(-6, 3);
        m[0][3].setEnergy(100);
        sim.bounce(m[0][3], Phone.place(m[1][3], 60, 30));
        assertMotion(m[1][3], 0, 0, 0);
        assertMotion(m[0][3], -6, 3, 100);
    }

    @Test
    public void marblesOnOrPastTheFieldEdgesAreOut() {
        SuperMarblesN40.Simulation sim = midlet.new Simulation(Phone.canvas);
        SuperMarblesN40.Marble[][] m = field(1);
        // setup links the simulation to these marbles before removeIfOut looks them up by side and
        // index.
        sim.setup(m, "00P0-6000");
        // x 10 and 115 and y 7 are out while 11, 114 and 94 are in; for the player's side y 95 is
        // out as well.
        int[][] out = {{10, 50}, {115, 50}, {60, 7}};
        int[][] in = {{11, 50}, {114, 50}, {60, 94}};
        for (int i = 0; i < 3; i++) {
            Phone.place(m[1][i], out[i][0], out[i][1]).setEnergy(20);
            assertTrue(sim.removeIfOut(1, i));
            assertFalse(m[1][i].isAlive());
            assertEquals(0, m[1][i].energy());
            Phone.place(m[1][i + 3], in[i][0], in[i][1]);
            assertFalse(sim.removeIfOut(1, i + 3));
        }
        Phone.place(m[0][0], 60, 95);
        assertTrue(sim.removeIfOut(0, 0));
        // Only the computer's marbles count for the combo.
        assertEquals((byte) 3, Phone.get(midlet, "hitCount"));
    }

    int winner(SuperMarblesN40.Marble[][] marbles) {
        SuperMarblesN40.Simulation sim = midlet.new Simulation(Phone.canvas);
        sim.setup(marbles, "00P0-6000");
        // checkWinner is private: -1 while both sides keep live marbles among 0 to 9, 0 when the
        // computer's are gone, 1 when the player's are, 10 when both are.
        return (Integer) Phone.call(sim, "checkWinner");
    }

    @Test
    public void roundResultComesFromTheClearedSides() {
        // Level 10 gives the computer marbles 11 and 12, which are not needed to win.
        SuperMarblesN40.Marble[][] m = field(10);
        assertEquals(-1, winner(m));
        for (int i = 0; i < 10; i++) m[1][i].kill();
        assertEquals(0, winner(m));
        for (int i = 0; i < 10; i++) m[0][i].kill();
        assertEquals(10, winner(m));
        m = field(10);
        for (int i = 0; i < 10; i++) m[0][i].kill();
        assertEquals(1, winner(m));
    }

    @Test
    public void releaseAtTheMarkDoublesThePower() {
        SuperMarblesN40.PowerMeter meter = midlet.new PowerMeter();
        // With the mark at 96, levels 88 and 104, 8 away, come back with 200 added; 80 and 112, 16
        // away, come back unchanged.
        Phone.set(meter, "target", 96);
        int[] levels = {80, 88, 104, 112};
        int[] shots = {80, 288, 304, 112};
        for (int i = 0; i < levels.length; i++) {
            Phone.set(meter, "level", levels[i]);
            assertEquals(shots[i], meter.release());
        }
    }

    @Test
    public void scoresAreKeptBestFirstCappedAtTwenty() {
        Phone.deleteStore("SuperMarblesN40");
        SuperMarblesN40.HighScores scores = midlet.new HighScores();
        scores.addScore(5);
        scores.addScore(25);
        scores.addScore(12);
        scores.addScore(5);
        SuperMarblesN40.HighScores read = midlet.new HighScores();
        read.loadScores();
        // 25 is stored as 20, equal scores both stay, and the fifth row holds the empty marker.
        String[] expected = {"20", "12", "5", "5", read.emptyScore};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], read.scores[i][1]);

        // The list keeps ten places; the lowest drops off.
        for (int i = 0; i < 8; i++) scores.addScore(8);
        read.loadScores();
        assertEquals("8", read.scores[9][1]);
    }

    @Test
    public void progressIsStoredAsLivesAndTwoDigitLevel() throws Exception {
        Phone.deleteStore("LifeStage");
        SuperMarblesN40.HighScores store = midlet.new HighScores();
        // With no record the default is 3 lives on level 01.
        assertEquals("301", store.readLife());
        store.saveLife(3, 5);
        assertEquals("305", store.readLife());
        store.saveLife(2, 12);
        assertEquals("212", store.readLife());
        store.saveLife(1, 25);
        // Levels above 20 are saved as 20.
        assertEquals("120", store.readLife());
        // No lives or the first level: nothing is saved.
        store.saveLife(0, 7);
        store.saveLife(2, 1);
        assertEquals("120", store.readLife());

        RecordStore records = RecordStore.openRecordStore("LifeStage", true);
        // A four-character record is not taken as progress, and the default comes back.
        records.setRecord(1, "2120".getBytes(), 0, 4);
        records.closeRecordStore();
        assertEquals("301", store.readLife());
    }

    String aiShot(int sx, int sy, int tx, int ty) {
        SuperMarblesN40.GameCanvas canvas = Phone.canvas;
        // Puts the computer's marble 0 at the shooter's place and the player's marble 0 at the
        // target, then fills the private fields computeShotCode reads.
        Phone.place(canvas.marbles[1][0], sx, sy);
        Phone.place(canvas.marbles[0][0], tx, ty);
        Phone.set(canvas, "shotSide", 1);
        Phone.set(canvas, "shotIndex", 0);
        Phone.set(canvas, "targetSide", 0);
        Phone.set(canvas, "targetIndex", 0);
        Phone.call(canvas, "computeShotCode");
        return "" + Phone.get(canvas, "dxCode") + Phone.get(canvas, "dyCode") + Phone.get(canvas, "powerCode");
    }

    @Test
    public void computerAimsItsShotAtTheTarget() {
        // The longer axis gets step 6 and the other is scaled: 30 right and 12 up give P6 and -2,
        // and a gap of 1 still gives a full step of 6.
        assertEquals("P6-2199", aiShot(30, 40, 60, 28));
        assertEquals("P0P6160", aiShot(60, 20, 60, 60));
        assertEquals("-6-6160", aiShot(80, 80, 40, 40));
        assertEquals("P6P0240", aiShot(20, 50, 110, 50));
        assertEquals("P6P0104", aiShot(60, 50, 61, 50));
    }
}
