import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Runs the MIDlet in MicroEmulator without a window and plays it through its keys. */
class Phone {

    static SuperMarblesN40 midlet;
    static SuperMarblesN40.GameCanvas canvas;

    /** Starts the MIDlet once per test JVM and waits for the title screen. */
    static synchronized void start() {
        if (midlet != null) return;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "128", "128", "SuperMarblesN40"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof SuperMarblesN40);
        midlet = (SuperMarblesN40) MIDletBridge.getCurrentMIDlet();
        waitFor("the title screen", () -> midlet.gameCanvas != null
                && midlet.gameCanvas.getState() == SuperMarblesN40.STATE_MENU);
        canvas = midlet.gameCanvas;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(5);
        }
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    /** Waits until the player's turn bar runs and no shot moves. */
    static void waitForTurn(String what) {
        waitFor(what, () -> canvas.getState() == SuperMarblesN40.STATE_PLAY && canvas.countDown != null && !canvas.shooting);
    }

    /** Waits for a quiet moment of the game, then goes back to the title screen with the settings on. */
    static void toTitle() {
        if (canvas.getState() != SuperMarblesN40.STATE_MENU) waitForTurn("a quiet turn");
        canvas.onMenuAction(12);
        canvas.highScores.setActive(false);
        midlet.soundEnabled = true;
        midlet.vibrateOn = true;
    }

    /** Opens the main menu on the title screen and runs its item at the given row. */
    static void mainMenu(int row) {
        press('1');
        for (int i = 0; i < row; i++) press(-2);
        press(-5);
    }

    static void newGame() {
        mainMenu(0);
        waitForTurn("the player's turn");
        // An earlier game may have left the aim line turned.
        aimUp();
    }

    /** Aims straight up from the player's first live marble. */
    static void aimUp() {
        canvas.aimLine.reset();
        canvas.aimLine.select(0);
    }

    static SuperMarblesN40.Marble place(SuperMarblesN40.Marble marble, int x, int y) {
        marble.move(x - marble.x(), y - marble.y());
        return marble;
    }

    /** Leaves only the given marbles 0-9 alive and places them. */
    static void layout(int[][] left, int[][] right) {
        int[][][] sides = {left, right};
        for (int side = 0; side < 2; side++) {
            for (int m = 0; m < SuperMarblesN40.MARBLES_PER_SIDE; m++) {
                SuperMarblesN40.Marble marble = canvas.marbles[side][m];
                if (m < sides[side].length) {
                    marble.setup(side, m, 1);
                    place(marble, sides[side][m][0], sides[side][m][1]);
                }
                else {
                    marble.kill();
                }
            }
        }
    }

    /** Knocks out marbles 0-9 of a side. */
    static void clear(int side) {
        for (int m = 0; m < 10; m++) canvas.marbles[side][m].kill();
    }

    /**
     * Holds fire until the power gauge has turned at the top and come down to the level, then
     * releases it. The next charge then starts after one released on the way down.
     */
    static void shoot(int level) {
        canvas.keyPressed(-5);
        waitFor("the power gauge", () -> !(Boolean) get(canvas.powerMeter, "rising")
                && (Integer) get(canvas.powerMeter, "level") <= level);
        canvas.keyReleased(-5);
    }

    /** Lets the player's turn bar run out at its next tick. */
    static void expireTurn() {
        set(canvas.countDown, "secondsLeft", 1);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        midlet.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Deletes a record store, creating it first if there is none. */
    static void deleteStore(String name) {
        try {
            RecordStore.openRecordStore(name, true).closeRecordStore();
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    /** Empties the high score list, in the store and in the game's copy of it. */
    static void clearScores() {
        deleteStore("SuperMarblesN40");
        canvas.highScores = midlet.new HighScores();
    }

    static Menu menu() {
        return (Menu) get(canvas, "menu");
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object o, String name) {
        try {
            Method m = o.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(o);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        throw new NoSuchFieldException(name);
    }
}
