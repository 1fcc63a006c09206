/*
 * Runs a two-sided marble shooting game on a MIDP phone. The MIDlet holds shared images, sounds
 * and settings flags, and its inner GameCanvas drives a state machine from the loading intro
 * through the menu, level intro, player turn, computer turn and round end. Three helper threads
 * (Mover for the aim line, PowerMeter for shot power and Simulation for marble motion) each wait()
 * until their start or setup sets a flag and calls notifyAll. A shot travels as a short text code
 * from buildShotCode or computeShotCode into Simulation.setup, and Simulation reports back through
 * endRound, which onRoundResult turns into the next turn or a round end. Every screen is composed
 * in one back buffer that paint copies out, and scores and saved progress live in two RMS record
 * stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class SuperMarblesN40 extends MIDlet {
    
    /* Main canvas and shared images */
    GameCanvas gameCanvas;
    /**
     * Display of this MIDlet; GameCanvas.run compares its current displayable with the canvas to
     * decide whether to keep repainting.
     */
    Display display;
    /**
     * Created with two slots at intro step 0. Only slot 0 is filled, by loadScreen, with the
     * backdrop of the current screen. Every painter checks it for null, because loadScreen clears
     * it before loading the next picture.
     */
    Image[] screenImages;
    /**
     * Overlay drawn at (43,113) on top of both the power meter and the countdown bar, so the two
     * gauges share one frame.
     */
    Image pointer;
    /**
     * Two 40x4 bars cut from a single strip during the intro. PowerMeter.paint draws bar 0 as the
     * background of the power gauge.
     */
    Image[] pointerBars;
    
    int counter = 0;
    
    /** Marbles of the computer's side knocked out during the current shot. */
    private byte hitCount;
    /**
     * Set by PowerMeter.release when the power lands in the double-power window, and cleared by
     * the meter's start and stop. paint reads it to show the double banner while the shot rolls.
     */
    private boolean doubleShot;
    
    public static int unitSize = 5;
    public static int maxTime = 300;
    public static int gaugeY = 50;
    /**
     * Field bounds in pixels. Simulation.removeIfOut kills a marble whose centre reaches or passes
     * any of these four edges. The repaint rectangles around the field are built from them with a
     * 2 px margin.
     */
    public static int fieldLeft = 10;
    public static int fieldRight = 115;
    public static int fieldTop = 7;
    public static int fieldBottom = 95;
    
    public static final int NONE      = 0;
    public static final int ONE       = 1;
    public static final int TWO       = 2;
    
    /**
     * Slots per side. Only indices below PLAYABLE can shoot or count toward a side being cleared;
     * the higher five are extra marbles that some level layouts place as obstacles or targets.
     */
    public static final int MARBLES_PER_SIDE = 15;
    /**
     * Ends each menuOptions row and fills unused menuTargets slots; setMenuOptions gets a row's
     * item count as its length minus one for this terminator.
     */
    public static final int NO_INDEX  = -1;
    /**
     * First ten slots of each side. nextMarble wraps at this value, and the computer draws its
     * shooter below it, so a shooter index is always one digit in the shot code.
     */
    public static final int PLAYABLE  = 10;
    /**
     * Command number of the "Sound on" item. It is used both as a case label in onMenuAction and
     * as the value written into menuTargets when sound is enabled.
     */
    public static final int SOUND_ON    = 3;
    
    /** ----- Game state constants ----- */
    public static final int MENU_LIMIT  = 10;
    /**
     * State codes read by setState, paint, keyPressed and keyReleased. The code only compares them
     * for equality, so their values just need to differ.
     */
    public static final int STATE_MENU  = 20;
    public static final int STATE_LEVEL = 30;
    public static final int STATE_PLAY  = 40;
    public static final int STATE_SHOT  = 50;
    public static final int STATE_END   = 60;
    
    /* Intro / loading state */
    public static final int STATE_START = 10;
    
    /** Sound on/off flag */
    boolean soundEnabled = true;
    
    /** Vibration on/off flag */
    boolean vibrateOn = true;

    boolean ready = true;
    /**
     * True while the Mover is rotating the line. startAim will not start a second run, and
     * keyReleased checks it before the charge branch, so releasing fire while an aim key is still
     * held does not shoot.
     */
    boolean aiming = false;
    boolean hasRun = false;

    /**
     * Selects the STATE_END picture: 1 is a round result, 2 is game over and 3 is all levels
     * cleared. setState(STATE_END) sets it before each of its repaints.
     */
    byte resultKind = 1;

    /** Result of the last round: 0 player won, 1 player lost, 10 both cleared. */
    int winner = -1;

    /** For double buffered graphics * */
    Image backBuffer;
    /**
     * Graphics of backBuffer. The helper threads' repaint requests, key handlers and paint all
     * compose into it, and paint then copies the image to the screen.
     */
    Graphics bufferGraphics;    
    
    int unusedH;
    int unusedG;
    String label = "";
    
    /* Sound handler */
    private Sound soundHit;
    /**
     * Created in GameCanvas.init from the tone arrays below. playSound stops any of them that is
     * playing before it starts another.
     */
    private Sound soundBounce;
    private Sound soundClick;
    private Sound soundFinish;
    private Sound soundSpare;
    private Sound soundRoll;

    /* Tone data for the sounds. */
    byte[] hitData = {2, 74, 58, 64, 4, 0, -87, 28, -59, 24, 97, -122, 26, 97, -86, 26, -119, -58, 28, 98, -55, -64, -116, 20,
            114, 6, 32, 97, -122, 24, 105, -122, -96, 113, -121, 24, -78, 112, 43, 2, -48, 49, 5, 26, 97, -90, 28, 97,
            -56, 28, -126, -56, -80, -117, 10, -64, -100, 8, -63, 70, -96, 105, -122, -104, 114, 7, 40, 114, 43, 34,
            -62, 44, 43, 3, 16, 49, 3, 80, 48, -61, 12, 38, -62, -84, 38, -126, 108, 81, -90, 16, 97, -90, 44, -101, 12,
            48, -86, 9, -96, -85, 20, 113, -117, 42, -61, 12, 42, -125, 76, 48, -61, 12, 42, -62, 108, 34, -62, 12, 42,
            -62, 108};
    /**
     * Each tone array is handed unchanged to a Sound in FORMAT_TONE by GameCanvas.init.
     */
    byte[] bounceData = {2, 74, 58, 64, 4, 0, 57, 28, -59, 24, 73, -122, 24, 97, -122, 26, 97, -58, 44, -118, 20, 113, 11, 34,
            -126, 104, 81, -94, 16, 97, -90, 28, 98, -56, -80, -118, 20, 113, 6, -112, 97};
    byte[] clickData = {2, 74, 58, 64, 4, 0, 37, 34, -61, 76, 56, -59, 17, 98, 78, 49, 68, 88, 77, -124, 88, 77, -123, 88,
            105, 6, -112, 65, 4, 8};
    byte[] finishData = {2, 74, 58, 64, 4, 0, 39, 32, -59, 21, 97, 56, 17, -126, 78, 49, 68, -40, 69, -119, 57, 3, 80, 56,
            -61, 76, 52, -126, 8, 32, 64};
    byte[] rollData = {2, 74, 58, -128, 64, 1, -110, 77, -88, -126, -48, 39, 0, 0, 0, 0, 65, 39, 32, 0};
    
    
    /**
     * GameCanvas's constructor runs init, so images for the intro, the helper threads and the
     * sounds all exist before startApp first shows the canvas.
     */
    public SuperMarblesN40() {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
        
    }

    /**
     * The first call draws the loading intro synchronously on this thread, which also creates the
     * marbles, and only then starts the canvas's repaint loop.
     */
    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(gameCanvas);
        // A resume after pauseApp calls startApp again; the intro and the canvas thread run once.
        if (hasRun) return;
        hasRun = true;
        gameCanvas.showIntro();
        new Thread(gameCanvas).start();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}
    
    
    /**
     * Background loop that keeps rotating the aim line while an aim key is held. start stores the
     * line and direction, sets the flag and wakes the thread; stop only clears the flag, so the
     * loop finishes its current step and then falls back to wait().
     */
    class Mover implements Runnable {

        private boolean moving = false;
        private AimLine aim;
        /**
         * Chosen by startAim: up or 2 passes 0 and turns the line with stepForward, down or 8
         * passes 1 and uses stepBack.
         */
        private int mode = 0; // 0 = forward, non 0 = back

        /**
         * Starts the continuous movement with the direction mode selected
         * 
         * @param aim
         *            the aim line.
         * @param mode
         *            the direction, 0 = forward, non 0 = back.
         */
        public void start(AimLine aim, int mode) {
            // The fields are set before the notify so the woken thread sees the new line and
            // direction on its first step.
            this.aim = aim;
            this.mode = mode;
            moving = true;
            synchronized (this) {
                notifyAll();
            }
        }

        /**
         * Stops the continuous movement.
         */
        public void stop() {
            moving = false;
        }

        /**
         * Never returns. Each pass either moves the line and sleeps, or parks in wait() until
         * start calls notifyAll.
         */
        public void run() {
            
            while (true) {
                // If we are not currently moving then lock until notified.
                if (moving) {
                    
                    // Movement means either forward steps or backward steps
                    // depending on the mode.
                    if (mode == 0) {
                        // Four single steps per tick move the line four units along its diamond of
                        // positions, a quarter of a side per tick.
                        aim.stepForward();
                        aim.stepForward();
                        aim.stepForward();
                        aim.stepForward();
                    }
                    else {
                        aim.stepBack();
                        aim.stepBack();
                        aim.stepBack();
                        aim.stepBack();
                    }
                    
                    // Repaints only the field rectangle, widened by 2 px to the left and top, so
                    // the gauges and portraits are not redrawn while aiming.
                    gameCanvas.repaint(fieldLeft - 2, fieldTop - 2,
                            fieldRight - fieldLeft + 5, fieldBottom - fieldTop + 5);
                    // Place a pause between the movement steps (this controls
                    // the speed of the continuous movement).
                    try {
                        // Sets the rotation speed: four steps every 200 ms is twenty steps a
                        // second, so a full turn of 48 positions takes about 2.4 s.
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e) {
                        // Ignore.
                    }
                }
                else {
                    try {
                        synchronized (this) {
                            // A stop() that arrives during the sleep is seen on the next pass, so
                            // at most one more tick of movement follows a key release.
                            wait();
                        }
                    }
                    catch (InterruptedException e) {
                        // Ignore.
                    }
                }
            }
        }
    }
    
    
    /**
     * The aim line helper.
     */
    class AimLine {

        /**
         * Position data model container as for Marble.
         *
         * l[s][m] where
         * s is the side as for Marble, 0 on left or 1 on right, and
         * m is the marble index as for Marble.
         */
        private Marble[][] marbles;

        /**
         * Side of the aimed marble.
         */
        private int side;

        /**
         * Index of the aimed marble on its side.
         */
        private int index;

        /**
         * Last marble picked with nextMarble(), or -1 when none.
         */
        private int lastIndex = -1;

        /**
         * The aim line X offset from the marble.
         */
        private int dx = 0;

        /**
         * The aim line Y offset from the marble.
         */
        private int dy = -12;

        /**
         * Absolute X step derived from dx and dy (at most 6).
         */
        private int magX;

        /**
         * Absolute Y step derived from dx and dy (at most 6).
         */
        private int magY;

        /**
         * Signed X step.
         */
        private int stepX;

        /**
         * Signed Y step.
         */
        private int stepY;

        private boolean dirty = false;

        /**
         * Default constructor accepts marble container.
         */
        public AimLine(Marble[][] marbles) {
            this.marbles = marbles;
        }

        /**
         * Resets to initialized state.
         */
        public void reset() {
            // Points the line straight up again and forgets the picked marble, so the next select
            // starts from marble 0. Steps are not recomputed here; select does that.
            dx = 0;
            dy = -12;
            lastIndex = -1;
        }

        /**
         * Selects the side to aim from, keeping the last picked marble
         * when it is still on the field.
         *
         * @param side the side.
         */
        
        public void select(int side) {
            // Prefers the marble last picked with nextMarble, else marble 0. If that marble is
            // gone, nextMarble walks on to a live one and records it.
            this.side = side;

            if(lastIndex != -1)
                index = lastIndex;
            else
                index = 0;

            // Relies on hasTarget(0) having been checked by setState, since nextMarble loops until
            // it finds a live marble among 0-9.
            if(!marbles[side][index].isAlive()) 
                nextMarble();

            recompute();
        }

        /**
         * Aims from the given marble.
         */
        public void setTarget(int side, int index) {
            this.side = side;
            this.index = index;
            recompute();
        }

        /**
         * Selects next marble in order.
         */
        public void nextMarble() {
            // Move to the next marble still on the field.
            do {
                index ++;
                // Only marbles 0-9 can be picked. The loop ends only on a live marble; setState
                // checks hasTarget before the turn starts.
                index %= PLAYABLE;
            }
            while(!marbles[side][index].isAlive());

            // Kept so the next turn's select starts again from the marble the player chose.
            lastIndex = index;

            setTarget(side, index);
        }

        /**
         * Recomputes all necessary parameters.
         */
        public void recompute() {
            // Scales the direction so the larger component becomes 6 and the smaller keeps its raw
            // size. Because dx and dy always satisfy |dx| + |dy| = 12, the smaller one is 0-5
            // unless both are 6. Example: dx -3, dy -9 gives magX 3, magY 6, then stepX -3 and
            // stepY -6, which buildShotCode writes as "-3-6". Equal sizes, such as (6,-6), give 6
            // and 6.
            int absDx = dx >= 0 ? dx : -dx;
            int absDy = dy >= 0 ? dy : -dy;
            // Case of dx == dy.
            if(absDx == absDy) {
                magX = 6;
                magY = 6;
            }
            // Case of dx > dy.
            else if(absDx > absDy) {
                magX = 6;
                magY = absDy;
            }
            // Case of dx < dy.
            else if(absDx < absDy) {
                magX = absDx;
                magY = 6;
            }

            // Signed.
            if(dx != 0)
                stepX = dx / Math.abs(dx) * magX;
            else
                stepX = 0;

            if(dy != 0)
                stepY = dy / Math.abs(dy) * magY;
            else
                stepY = 0;
        }

        /**
         * Rotates the aim line one step counter-clockwise.
         */
        private void stepForward() {
            // Walks (dx,dy) one unit along the diamond |dx| + |dy| = 12, counter-clockwise on
            // screen. From straight up (0,-12) the second branch gives (-1,-11); at (-12,0) the
            // third branch takes over, and so on round the four quadrants. Each branch keeps the
            // sum of magnitudes at 12, which is what recompute relies on.
            if(dy <= 0 && dx > 0) {
                dx --;
                dy --;
            }

            else if(dy < 0 && dx <= 0) {
                dx --;
                dy ++;
            }

            else if(dy >= 0 && dx < 0) {
                dx ++;
                dy ++;
            }

            else if(dy > 0 && dx >= 0){
                dx ++;
                dy --;
            }

            recompute();
        }

        /**
         * Rotates the aim line one step clockwise.
         */
        private void stepBack() {
            // Mirror of stepForward along the same diamond: from (0,-12) the first branch gives
            // (1,-11), turning the line clockwise.
            if(dy < 0 && dx >= 0) {
                dx ++;
                dy ++;
            }

            else if(dy <= 0 && dx < 0) {
                dx ++;
                dy --;
            }

            else if(dy > 0 && dx <= 0) {
                dx --;
                dy --;
            }

            else if(dy >= 0 && dx > 0){
                dx --;
                dy ++;
            }

            recompute();
        }

        /**
         * Computed aim line.
         */
        public int magX() {
            return magX;
        }

        /**
         * Computed aim line.
         */
        public int magY() {
            return magY;
        }

        /**
         * Computed aim line.
         */
        public int stepX() {
            return stepX;
        }

        /**
         * Computed aim line.
         */
        public int stepY() {
            return stepY;
        }

        /**
         * Data.
         */
        public int side() {
            return side;
        }

        /**
         * Data.
         */
        public int index() {
            return index;
        }

        /**
         * Draws the aim line.
         *
         * @param g the drawing context.
         */
        public void paint(Graphics g) {
            // A removed marble shows no line, for example right after a shot knocked out the
            // selected shooter.
            if(!marbles[side][index].isAlive()) return;
            g.setColor(0);
            // The drawn line uses the raw (dx,dy), twelve units of Manhattan length, not the
            // scaled steps sent with the shot.
            g.drawLine(marbles[side][index].x(), marbles[side][index].y(),
                    marbles[side][index].x() + dx, marbles[side][index].y() + dy);
        }
    }

    
    
    /* Counts down the turn time and shoots automatically when it runs out. */
    static class Countdown extends TimerTask {
        private Countdown spare;
        /**
         * Remaining ticks. The bar width is 40 minus this, so a fresh 40-tick countdown starts
         * empty and fills toward 40 px.
         */
        private int secondsLeft;
        private final SuperMarblesN40 midlet;

        /**
         * Default constructor.
         */
        public Countdown(SuperMarblesN40 midlet) {
            this.midlet = midlet;
            // Forty ticks per turn; startCountdown runs them once per second.
            secondsLeft = 40;
        }

        /**
         * Used on resume with the ticks saved by pauseCountdown.
         */
        public Countdown(SuperMarblesN40 midlet, int seconds) {
            this.midlet = midlet;
            secondsLeft = seconds;
        }
        
        public int getSecondsLeft() {
            return secondsLeft;
        }

        /**
         * Decrements the remaining ticks and fires the expiry when they reach zero.
         */
        public final void run() {
            // Runs on the Timer thread. The first run happens immediately at schedule time, so a
            // fresh countdown drops to 39 at once and expires about 39 s later at the one-second
            // period.
            secondsLeft --;
                        
            // Expiry fires only when the count hits exactly zero; countdownExpired cancels this
            // task, so the count does not go on below zero.
            if(secondsLeft == 0) {
                onExpired();
            }
            
            midlet.gameCanvas.repaint();
        }

        /**
         * Paints countdown meter.
         *
         * @param g the drawing context.
         */
        public void paint(Graphics g) {
            // With 30 ticks left the pink bar is 10 px wide, starting at x 43 under the pointer
            // overlay.
            g.setColor(255, 40, 133);
            g.fillRect(43, 120, 40 - secondsLeft, 4);
            g.drawImage(midlet.pointer, 43, 113, Graphics.TOP | Graphics.LEFT);
        }        
        
        private void onExpired() {
            midlet.gameCanvas.countdownExpired();
        }
    }    
    
    
    /** Power level indicator. */
    class PowerMeter implements Runnable {

        private boolean running = false;
        /**
         * Power in multiples of 8 between 0 and 168, changed by the run loop and read by release
         * and paint.
         */
        private int level;
        private boolean rising = true;

        /**
         * Centre of the double-power window, redrawn at random for each charge.
         */
        private int target = 200;

        /**
         * Starts the power animation.
         */
        public void start() {
            // Each charge starts from empty and rising, so the meter always sweeps up first.
            level = 0;
            rising = true;
            
            // The double power mark is placed randomly between 50 and 159.
            target = Math.abs(new Random().nextInt()) % 110 + 50;

            running = true;
            
            // Cleared so the banner of the previous double shot does not stay on screen.
            doubleShot = false;
            
            synchronized (this) {
                notifyAll();
            }
        }

        /**
         * Stops the animation.
         */
        public void stop() {
            running = false;
            doubleShot = false;
        }

        /**
         * Never returns. Each pass either steps the level and sleeps, or parks in wait() until
         * start calls notifyAll.
         */
        public final void run() {
            while (true) {
                if (running) {
                    // Moves 8 per tick: 0, 8, ... 168 takes 21 ticks, about 1.5 s at 70 ms, and
                    // then the level falls back to 0 the same way.
                    if (rising) {
                        level = level + 8;
                    }
                    else {
                        level = level - 8;
                    }

                    // Bounce between 0 and the maximum.
                    if (level >= 168) {
                        // Reversal is decided after the step, so 168 is reached and held for one
                        // tick before the level falls to 160.
                        rising = false;
                    }

                    else if (level <= 0) {
                        rising = true;
                    }

                    gameCanvas.repaint();
                    
                    // Place a pause between the steps (this controls the speed of the animation).
                    try {
                        Thread.sleep(70);
                    } catch (InterruptedException e) {
                        // Ignore.
                    }
                }
                else {
                    try {
                        synchronized (this) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        // Ignore.
                    }
                }
            }
        }

        /**
         * Possible promotion the level to double power.
         *
         * @return the level selected.
         */
        public int release() {
        
            // The window is target ±8. Since level is a multiple of 8 it catches two or three
            // stops: target 100 accepts 96 and 104, target 96 accepts 88, 96 and 104. A hit adds
            // 200, so normal shots carry 0-168 and double ones 200-368, always three digits.
            if(target - 8 <= level && level <= target + 8) {
                // Double shot.
                doubleShot = true;
                // Sound type 3 plays the same roll tone as a collision.
                gameCanvas.playSound(3);
                level += 200;
            }
            return level;
        }

        /**
         * Paints the power meter.
         *
         * @param g the drawing context.
         */
        public void paint(Graphics g) {
            // Redraws the whole gauge from its background bar on each tick, so no stale fill is
            // left from the previous level.
            g.drawImage(pointerBars[0], 43, 113, Graphics.TOP | Graphics.LEFT);
            
            g.setColor(5, 38, 243);
            // The blue part shrinks as power rises: level 40 gives x 49 and w 30, drawn from x 52.
            // Level 0 gives x 39, clamped to 40, so the full 40 px bar runs from 43. Above level
            // 160 the width is zero or less, and fillRect then draws nothing.
            int x = 79 - (40 - level / 4);
            int y = 113;
            int w = 40 - level / 4;
            int h = 4;
            
            if (x < 40) {
                x = 40;
            }
            
            if (w > 40) {
                w = 40;
            }
            
            g.fillRect(x + 3, y, w, h);
            
            g.setColor(0xffffff);
            // White 2 px marker for the double window: target 100 puts it at x 66, so the player
            // releases when the bar edge meets it.
            g.fillRect(41 + target / 4, y, 2, h);
            
            g.drawImage(pointer, 43, 113, Graphics.TOP | Graphics.LEFT);
        }
    }    

    
    /**
     * Backs the text page shown over the title screen (high scores, instructions or credits) and
     * keeps two RMS record stores: ten score records, one per rank, and one progress record of
     * lives and level.
     */
    class HighScores {

        /** Screen area. */
        int width, height;

        String title;
        String[] lines;
        int selected = 0;

        /**
         * Ranks 1-10; the store uses record IDs 1-10 for them in the same order.
         */
        byte maxEntries = 10;
        String[][] scores;
        /**
         * Text stored and shown for an unused rank. addScore maps it to noScore (-1), so it sorts
         * below any real level.
         */
        String emptyScore = " - - - ";
        int noScore = -1;
        
        /** Record name in RMS. */
        String storeName = "SuperMarblesN40";
        /**
         * Separate store whose record 1 holds three characters: one digit of lives followed by a
         * two-digit level.
         */
        String lifeStore = "LifeStage";
        /**
         * Shared handle reassigned by every method that opens a store; each method closes it
         * before returning or in its catch.
         */
        RecordStore store = null;
        
        /**
         * While true, STATE_MENU paints this page and routes keys to it instead of to the menu.
         */
        boolean active;
        
        public HighScores() {
            // Each rank starts numbered 1-10 with the placeholder, so the page shows ten rows even
            // before any score is saved.
            scores = new String[maxEntries][2];
            for(int i = 0; i < scores.length; i++) {
                scores[i][0] = "" + (i + 1);
                scores[i][1] = emptyScore;
            }

            width = 128;
            height = 128;
        }
        
        public void setActive(boolean val) {
            active = val;
        }
        
        public boolean isActive() {
            return active;
        }

        /**
         * The title decides the mode: exactly "High scores" reloads the store and builds ten
         * lines, any other title shows msg as given. selected goes back to 0 so the page opens at
         * the top.
         */
        void show(String title, String[] msg) {
            
            this.title = title;
            this.selected = 0;
            
            // The high scores page passes null for msg, so this string check must come first.
            if(title.equals("High scores")) {

                loadScores();

                String[] text = new String[maxEntries];
                for(int i = 0; i < scores.length; i++) {
                    // Filled ranks get the level number and a suffix, for example "1. 7 Level
                    // Clear".
                    if(scores[i][1].equals(emptyScore))
                    text[i] = scores[i][0] + ". " + scores[i][1];
                    else
                    text[i] = scores[i][0] + ". " + scores[i][1] + " Level Clear";
                }
                
                this.lines = text;
            }
            else {
                this.lines = msg;
            }
        }

        public void moveUp() {
            selected -= 1;
            if(selected < 0) selected = 0;
        }

        /**
         * selected is the first visible line rather than a cursor. It stops at lines.length - 1,
         * so with ten lines the page can scroll until only the tenth is drawn.
         */
        public void moveDown() {
            selected += 1;
            if(selected >= lines.length - 1) selected = lines.length - 1;
        }

        public void paint(Graphics g) {
            if (screenImages[0] != null) {
                g.drawImage(screenImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            
            g.setColor(0);

            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(font);

            String title = " " + this.title + " ";

            // Measures the title one character at a time with stringWidth, then centres it in the
            // 128 px width set by the constructor.
            int length = 0;
            for (int i = 0; i < title.length(); i++) {
                String s = title.substring(i, i+1);
                length = length + font.stringWidth(s);
            }

            int x = width / 2 - (length / 2);

            g.drawString(title, x, 22, Graphics.TOP | Graphics.LEFT);

            // Up to five lines from the scroll offset, 12 px apart starting at y 44.
            for(int i = selected; i < selected + 5; i++) {
                if(i < lines.length) {
                    g.drawString(lines[i], 16, 44 + (i - selected) * 12, Graphics.TOP | Graphics.LEFT);
                }
            }
            
            // Label for the soft keys, fire, space or 5, which keyPressed uses to close the page.
            g.drawString("Back", 94, 112, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * The default "301" means 3 lives at level 1 under the split used by CONTINUE. A stored
         * value of any other length is replaced by the default, and a missing record ends in the
         * catch with the default kept.
         */
        public String readLife() {
            String life = "301";             
            try {
                store = RecordStore.openRecordStore(lifeStore, true);
                life = new String(store.getRecord(1));
                // Only the length is checked here; CONTINUE parses the first character and the
                // next two as numbers.
                if (life.length() != 3) {
                    life = "301";
                }
                store.closeRecordStore();
            }
            catch (Exception e1) {
                // No saved progress yet, use the default. The store opened above is closed.
                try {
                    store.closeRecordStore();
                }
                catch (Exception e2) {
                }
            }
            
            return life;
        }
        
        /**
         * Writes the progress record read back by readLife. It is called after each won or lost
         * round that leaves lives.
         */
        public void saveLife(int life, int level) {
             
            String l = "";
            
            // Levels past 20 are saved as 20, the last layout.
            if (level >= PLAYABLE * 2) {
                level = PLAYABLE * 2;
            }
            
            // Nothing is saved without lives or on the first level.
            if (life > 0 && level != 1) {
                
                // Levels below 10 are zero-padded so the record stays three characters: 3 lives at
                // level 7 gives "307", at level 12 "312". readLife expects one digit of lives.
                if (level < 10) {
                    l = l + life + "0" + level;
                }
                else {
                    l = l + "" + life + level;
                }
                    
                try {
                    store = RecordStore.openRecordStore(lifeStore, true);
                    // An empty store has next ID 1, so the first save adds record 1 and later
                    // saves overwrite it.
                    if (store.getNextRecordID() <= 1) {
                        store.addRecord(l.getBytes(), 0, l.getBytes().length);
                    }
                    else {
                        store.setRecord(1, l.getBytes(), 0, l.getBytes().length);
                    }     
                    
                    store.closeRecordStore();
                }
                catch (Exception e1) {
                }
            }            
        }        
        
        /**
         * Overwrites the in-memory list from records 1-10. The first missing record throws and
         * ends the loop, leaving the remaining ranks as they were, which on first use are the
         * placeholders.
         */
        public void loadScores() {
            try {
                // Obtain record store for reading.
                store = RecordStore.openRecordStore(storeName, true);
                
                // Read all scores.
                for(int i = 0; i < scores.length; i++) {
                    scores[i][0] = "" + (i + 1);
                    // Record i + 1 holds rank i + 1, matching the order saveScores writes.
                    scores[i][1] = new String(store.getRecord(i + 1));
                }

                store.closeRecordStore();
            }
            catch (Exception e) {
                // No scores saved yet, or fewer than ten. The store opened above is closed.
                try {
                    store.closeRecordStore();
                }
                catch (Exception e2) {
                }
            }
        }

        /**
         * Caps the score, merges it into the sorted list of ten and saves all ten records back.
         */
        public void addScore(int score) {
            
            int[] sc = new int[maxEntries];

            if (score >= 2 * PLAYABLE) {
                score = 2 * PLAYABLE;  // Levels are capped at 20.
            }
            
            // Read the old list and convert to integer.
            loadScores();

            // Scores are stored as plain decimal text, so parseInt reverses the "" + sc[i] used
            // when writing.
            for(int i = 0; i < scores.length; i++) {
                if(scores[i][1].equals(emptyScore))
                    sc[i] = noScore;
                else
                    sc[i] = Integer.parseInt(scores[i][1]);
            }

            // Insert the new score keeping the list ordered from best to worst.
            for(int i = 0; i < sc.length; i++) {
                // One pass that carries the smaller value forward keeps the list sorted from best
                // to worst. With 9, 5, -1 and score 7: rank 1 keeps 9 and carries 7, rank 2
                // becomes 7 and carries 5, rank 3 becomes 5 and carries -1. The lowest value falls
                // off after rank 10.
                int c = sc[i];
                sc[i] = Math.max(score, c);
                score = Math.min(score, c);
            }

            // Write the integers back to the string list.
            for(int i = 0; i < sc.length; i++) {
                // Ranks still at noScore go back to the placeholder text.
                scores[i][1] = sc[i] == noScore ? emptyScore :
                    "" + sc[i];
            }

            // Save in RMS.
            saveScores();
        }

        /**
         * Failures are swallowed, so the in-memory list can hold scores that are not on disk.
         */
        public void saveScores() {
            try {
                // Obtain record store for writing.
                store = RecordStore.openRecordStore(storeName, true);
                
                // IDs below the next ID already exist and are overwritten, the rest are added. On
                // an empty store the ten adds create IDs 1-10 in rank order.
                int nextRecordID = store.getNextRecordID();
                for(int i = 1; i <= maxEntries; i++) {
                    if(i >= nextRecordID) {
                        store.addRecord(scores[i - 1][1].getBytes(), 0,
                                scores[i - 1][1].getBytes().length);
                    }
                    else {
                        store.setRecord(i, scores[i - 1][1].getBytes(), 0,
                                scores[i - 1][1].getBytes().length);
                    }
                }

                store.closeRecordStore();
            }
            catch (Exception e) {
                // Scores are not saved.
            }
        }
    }      

    
    /* Moves the marbles of a shot and resolves collisions. */
    class Simulation implements Runnable 
    {
        
        /** Distance used for the "stuck after collision" check. */
        private final int stuckRange = 4;
        
        /** This is the limit for collision detection. */
        private final int collisionRange = 10;
        
        /**
         * Receives repaint requests, sounds, vibration and the endRound callback from the
         * simulation thread.
         */
        private GameCanvas canvas;

        /**
         * Position data model container for the marbles from both sides.
         * 
         * l[s][m] where s is the side as for Marble, 0 on left or 1 on right, and
         * m is the marble index as for Marble.
         */
        private Marble[][] marbles;

        private boolean running;
        /**
         * Per-marble flag of still being on the field during the current shot. setup copies it
         * from isAlive and removeIfOut clears it; collisions skip and checkWinner counts by it.
         */
        private boolean[][] moving;

        public Simulation(GameCanvas canvas) {
            running = false;
            this.canvas = canvas;
            
            // Sized for all fifteen slots of both sides, and reused across shots.
            moving = new boolean[2][MARBLES_PER_SIDE];
        }
        
        
        /**
         * Starts a shot. The shot code is: side digit, marble digit, x step and
         * y step each as sign ('P' or '-') plus digit, then three digit energy.
         */
        public void setup(Marble[][] marbles, String shotCode) {
            // The combo counter restarts with each shot, so drawShotCounter shows only this shot's
            // removals from side 1.
            hitCount = 0;            
        
            this.marbles = marbles;
            
            String s = shotCode;

            // Dead marbles, including those the level layout left out, are marked as not moving so
            // collisions ignore them.
            for(int side = 0; side < 2; side++) {
                for(int m = 0; m < MARBLES_PER_SIDE; m ++) {
                    if(marbles[side][m].isAlive())
                        moving[side][m] = true;
                    else
                        moving[side][m] = false;
                }
            }
            
            int vx, vy;
            int energy;
            
            String tmp = "";
            int side = 0;
            int m = 0;
            // Parses the fixed-width code field by field. Example: "13P2-6150" gives side 1,
            // marble 3, vx 2, vy -6 and energy 150. Each velocity digit is 0-6 from the aim line
            // or the computer's aim, so one digit is enough.
            tmp = s.substring(0, 1);
            side = Integer.parseInt(tmp);
            s = s.substring(1);
            
            tmp = s.substring(0, 1);
            m = Integer.parseInt(tmp);
            s = s.substring(1);

            String signX = s.substring(0, 1);
            s = s.substring(1);
                    
            int mag1 = 0;
            tmp = s.substring(0, 1);
            mag1 = Integer.parseInt(tmp);
            if (signX.equals("P")) {
                vx = mag1;
            }
            else {
                vx = -1 * mag1;
            }
            s = s.substring(1);
            
            String signY = s.substring(0, 1);
            s = s.substring(1);
            
            int mag2 = 0;
            tmp = s.substring(0, 1);
            mag2 = Integer.parseInt(tmp);
            if (signY.equals("P")) {
                vy = mag2;
            }
            else {
                vy = -1 * mag2;
            }
            s = s.substring(1);

            // Energy is always three digits; the codes used for time-outs and empty sides carry
            // "000".
            tmp = s.substring(0, 3);
            energy = Integer.parseInt(tmp);
            
            
            // Only the shooter gets velocity and energy. Every other marble keeps the energy it
            // had, which after a finished shot is zero or less.
            marbles[side][m].setVelocity(vx, vy);
            marbles[side][m].setEnergy(energy);
            
            // running is set before the notify so the woken thread starts stepping at once.
            running = true;

            synchronized(this) {
                notifyAll();
            }
        }

        public void stop() {
            running = false;
        }

        /**
         * Never returns. Each pass runs one physics step every 20 ms while running is set, and
         * otherwise waits for setup.
         */
        public void run() {
            while (true) {
                if (running) {
                    // Update all moving marbles' positions.
                    updateMoving();

                    // Report the result once everything has stopped.
                    if(allStopped()) {
                        // The last field frame is requested before the result is handled.
                        canvas.repaint(fieldLeft - 2, fieldTop - 2, fieldRight - fieldLeft + 4, fieldBottom - fieldTop + 4);
                        int res = checkWinner();
                        // endRound runs on this thread and calls onRoundResult, which can sleep,
                        // show the level intro or let the computer shoot. When it starts another
                        // shot, setup sets running again before this returns, so the loop carries
                        // straight on with the new shot.
                        canvas.endRound(res);
                    }
                    
                    // Request paint.
                    if (running) {
                        // While a shot goes on only the field is repainted; after stop() the whole
                        // screen is, to show the result.
                        canvas.repaint(fieldLeft - 2, fieldTop - 2, fieldRight - fieldLeft + 4, fieldBottom - fieldTop + 4);
                    }
                    else {
                        canvas.repaint();
                    }
                    
                    try {
                        // 20 ms per step; at the top speed a velocity of 6 moves 3 px per step,
                        // about 150 px per second.
                        Thread.sleep(20);
                    }
                    catch (InterruptedException e) {
                        // Ignore.
                    }
                }
                else {
                    try {
                        synchronized(this) {
                            wait();
                        }
                    }
                    catch (InterruptedException e) {
                        // Ignore.
                    }
                }
            }
        }

        /**
         * Moves, checks and bounces every moving marble.
         */
        private void updateMoving() {
            
            // Slots are visited in order, side 0 then side 1, and each one moves before the next
            // is checked, so collisions see marbles already moved in this step.
            for(int side = 0; side < 2; side++) {
                for(int m = 0; m < MARBLES_PER_SIDE; m ++) {
                    // Skip removed or stopped marbles.
                    if(!moving[side][m] || marbles[side][m].energy() <= 0) continue;

                    // Actual step amounts.
                    int stepX, stepY;

                    // Extract components from velocity.
                    int vx = marbles[side][m].vx();
                    int vy = marbles[side][m].vy();

                    // Energy picks the speed divisor below, and the move count sets the rhythm for
                    // odd velocity components.
                    int energy = marbles[side][m].energy();
                    int moves = marbles[side][m].moves();

                    int speed;    // Velocity divisor.
                    int remains; // Turn on which odd components get one extra unit.
                    int signX = 1, signY = 1;

                    // Select speed according to energy.
                    if(energy >= 40 * 2) {
                        // Energy decides the divisor: 80 and up moves v/2, 40-79 moves v/3, below
                        // 40 moves v/6. A shot of 150 straight up (vy -6) takes 24 steps at 3 px,
                        // 13 at 2 px and 13 at 1 px, 111 px in all, before its energy reaches 0.
                        speed = 2;
                        remains = 0;
                    }
                    else if(energy >= 40) {
                        speed = 3;
                        remains = 1;
                    }
                    else {
                        speed = 6;
                        remains = 3;
                    }

                    // Signs are kept apart because Java's integer division truncates toward zero,
                    // and the extra unit must grow each component away from zero.
                    if(vx < 0) signX = -1;
                    if(vy < 0) signY = -1;
                    int absX = vx >= 0 ? vx : -vx, absY = vy >= 0 ? vy : -vy;

                    // Odd velocity components move one unit further on every speed-th turn.
                    if((absX % 2 == 1 || absY % 2 == 1) && moves % speed == remains) {
                        // vx 3 at speed 2 moves 1 px on most steps and 2 px when moves % 2 == 0,
                        // about 1.5 px per step. vy -5 at speed 3 moves -1, or -2 when moves % 3
                        // == 1. An even component in this branch keeps its plain quotient.
                        if(absX % 2 == 1)
                            stepX = vx == 0 ? 0 : (absX / speed + 1) * signX;
                        else
                            stepX = vx / speed;

                        if(absY % 2 == 1)
                            stepY = vy == 0 ? 0 : (absY / speed + 1) * signY;
                        else
                            stepY = vy / speed;

                    }
                    else {
                        // With both components even, or on the other steps, the plain truncated
                        // quotients are used.
                        stepX = vx / speed;
                        stepY = vy / speed;
                    }

                    // move also counts the step, which drives the odd-component rhythm on the next
                    // pass.
                    marbles[side][m].move(stepX, stepY);

                    // Three energy per step whatever the speed, so energy falls below the 80 and
                    // 40 thresholds after a fixed number of steps.
                    marbles[side][m].setEnergy(marbles[side][m].energy() - 3);

                    // The field check comes first, so a marble that left the field is not bounced
                    // off marbles inside it.
                    if (!removeIfOut(side, m)) {
                        collideAll(marbles[side][m]);

                        // The collision may have pushed the marble out.
                        removeIfOut(side, m);
                    }
                }
            }
        }

        /**
         * Find out if the round has ended.
         *
         * @return 10 when both sides are cleared, 1 when the left side is cleared,
         *         0 when the right side is cleared, -1 otherwise.
         */
        private int checkWinner() {
            // Count the removed marbles of each side.
            int[] removed = new int[2];
            // Counts only the first ten slots of each side, including slots the level layout left
            // empty, since those start as not moving. A layout that places six of them starts with
            // four already counted.
            for(int side = 0; side < 2; side++) {
                removed[side] = 0;
                for(int m = 0; m < PLAYABLE; m++) {
                    if(!moving[side][m])
                        removed[side]++;
                }
            }

            // Both sides cleared.
            if(removed[0] == PLAYABLE && 
                    removed[1] == PLAYABLE) {
                return 10;
            }
            // Left side cleared.
            else if(removed[0] == PLAYABLE) {
                return 1;
            }

            // Right side cleared.
            else if(removed[1] == PLAYABLE) {
                return 0;
            }

            // Round goes on.
            return -1;
        }

        /**
         * Checks all fifteen slots of both sides. removeIfOut sets a removed marble's energy to 0,
         * so it does not hold the shot open.
         */
        public boolean allStopped() {
            for(int side = 0; side < 2; side++) {
                for(int m = 0; m < MARBLES_PER_SIDE; m ++) {
                    if(marbles[side][m].energy() > 0) {
                        return false;
                    }
                }
            }

            return true;
        }        
        
        /**
         * Removes the marble when it has left the playing field.
         *
         * @param side the marble's side.
         * @param m the marble's index.
         * @return true if the marble was removed.
         */
        public boolean removeIfOut(int side, int m) {
            // Tests the centre point: a centre at x 10 or 115, or y 7 or 95, already counts as
            // out.
            if(marbles[side][m].x() <= fieldLeft ||
                    marbles[side][m].x() >= fieldRight ||
                    marbles[side][m].y() <= fieldTop ||
                    marbles[side][m].y() >= fieldBottom) {
                
                // Any side-1 marble removed counts toward the combo, on either side's turn.
                if (side == 1) {
                    ++hitCount;
                }
                
                // Each removal vibrates once, when vibration is enabled.
                canvas.vibrate();
                
                // Remove permanently.
                marbles[side][m].setEnergy(0);
                marbles[side][m].kill();
                moving[side][m] = false;
                return true;
            }
            return false;
        }
        
        /**
         * Checks the given marble against all others on the field and
         * bounces it off those it touches.
         *
         * @param m1 the moving marble.
         */
        public void collideAll(Marble m1) {

            // Checks m1 against every marble still on the field, moving or stopped, using a square
            // box: centres within 10 px on both axes count as touching. m1 can bounce off several
            // marbles in one step, each bounce starting from the velocity and energy the previous
            // one left.
            for(int side = 0; side < 2; side++) {
                for(int m = 0; m < MARBLES_PER_SIDE; m ++) {

                    // Skip removed marbles.
                    if(!moving[side][m]) continue;

                    // Skip the marble itself.
                    if(m1.side() == side && m1.index() == m) continue;

                    // Coordinates.
                    int x1 = m1.x(), y1 = m1.y();
                    int x2 = marbles[side][m].x(), y2 = marbles[side][m].y();

                    // A square test instead of a distance test needs only subtractions, and it
                    // treats diagonal neighbours up to 10 px apart on both axes as touching.
                    if(x1 - x2 <= collisionRange && x2 - x1 <= collisionRange &&
                            y1 - y2 <= collisionRange && y2 - y1 <= collisionRange) {

                        // We have a collision.
                        canvas.playSound(2);

                        // Bounce the two.
                        bounce(m1, marbles[side][m]);            

                        // A stopped marble overlapping the other one steps back.
                        if(m1.energy() <= 0 && x1 - x2 <= stuckRange &&
                                x2 - x1 <= stuckRange && y1 - y2 <= stuckRange &&
                                y2 - y1 <= stuckRange) {
                            // Uses the velocity that bounce left on m1, and the step back also
                            // counts as one more move.
                            m1.move(-m1.vx(), -m1.vy());
                        }
                        
                        canvas.repaint(fieldLeft - 2, fieldTop - 2, fieldRight - fieldLeft + 5, fieldBottom - fieldTop + 5);
                    }
                }
            }
        }
        
                            
        /**
         * Shares the energy of the moving marble with the hit one and
         * sets new velocities depending on their relative position and
         * the moving marble's direction.
         *
         * @param g1 the moving marble.
         * @param g2 the hit marble.
         */
        public void bounce(Marble g1, Marble g2) {

            // Picks the outcome from the relative position: centres within 1 px in x count as the
            // same column, within 1 px in y as the same row. Energy is split by fixed fractions of
            // e1: with e1 150 the hit marble gets 120 (40/50) when the mover stops, or 90 (30/50)
            // while the mover keeps 21 (10/70), 90 (30/50) or passes on 60 (20/50).
            int x1 = g1.x();
            int y1 = g1.y();

            int vx = g1.vx();
            int vy = g1.vy();

            int e1 = g1.energy();

            int x2 = g2.x();
            int y2 = g2.y();

            // Same column.
            if(x2 - 1 <= x1 && x1 <= x2 + 1) {
                // Mover below the hit marble: the hit one is pushed straight up. A vertical shot
                // stops the mover; an angled one keeps a little energy and has its vertical
                // direction reversed.
                if(y1 > y2) {
                    if(vx == 0) {
                        g2.setEnergy(e1 * 40 / 50);
                        g1.setEnergy(0);
                    }
                    else {
                        g2.setEnergy(e1 * 30 / 50);
                        g1.setEnergy(e1 * 10 / 70);
                        g1.setVelocity(vx, -vy);
                    }
                    g2.setVelocity(0, -6);
                }
                else if(y1 < y2) {
                    // Mover above the hit marble: the same rules pushing the hit one straight
                    // down.
                    if(vx == 0) {
                        g2.setEnergy(e1 * 40 / 50);
                        g1.setEnergy(0);
                    }
                    else {
                        g2.setEnergy(e1 * 30 / 50);
                        g1.setEnergy(e1 * 10 / 70);
                        g1.setVelocity(vx, -vy);
                    }
                    g2.setVelocity(0, 6);
                }
                else {
                    // Identical centres: the hit marble takes 40/50 and keeps whatever velocity it
                    // already had, and the mover stops.
                    g2.setEnergy(e1 * 40 / 50);
                    g1.setVelocity(vx, vy);
                    g1.setEnergy(0);
                }
            }
            // Moving marble left of the hit one.
            else if(x1 < x2 - 1) {
                // Same row.
                if(y2 - 1 <= y1 && y1 <= y2 + 1) {
                    // Mover to the left in the same row: the hit marble is pushed right at 6, and
                    // a glancing mover has its horizontal direction reversed.
                    if(y1 == y2 || vy == 0) {
                        g2.setEnergy(e1 * 40 / 50);
                        g1.setEnergy(0);
                    }
                    else {
                        g2.setEnergy(e1 * 30 / 50);
                        g1.setEnergy(e1 * 10 / 70);
                        g1.setVelocity(-vx, vy);
                    }
                    g2.setVelocity(6, 0);
                }
                else if(y1 > y2 + 1) {
                    // Mover to the left and below. Heading up-right toward the hit marble hands
                    // over its direction and stops; other listed directions split the energy and
                    // send both marbles off at diagonals. Combinations that match no branch, such
                    // as moving down-left away from it, leave both marbles unchanged.
                    if(vx >= 1 && vy <= -1) {
                        g2.setEnergy(e1 * 40 / 50);
                        g2.setVelocity(vx, vy);
                        g1.setEnergy(0);
                    }
                    else if(vx == 6 && vy == 0) {
                        g2.setEnergy(e1 * 30 / 50);
                        g2.setVelocity(6, -6);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(6, 6);
                    }
                    else if(vx == 0 && vy == -6) {
                        g2.setVelocity(6, -6);
                        g2.setEnergy(e1 * 30 / 50);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(-6, -6);
                    }
                    else if(vx >= 1 && vy >= 1) {
                        // Swapping the components turns a (3,6) heading into (6,3), deflecting the
                        // mover toward the other axis.
                        g2.setEnergy(e1 * 20 / 50);
                        g2.setVelocity(6, -1);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(vy, vx);
                    }
                    else if(vx <= -1 && vy <= -1) {
                        g2.setEnergy(e1 * 20 / 50);
                        g2.setVelocity(1, -6);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(vy, vx);
                    }
                }
                else if(y1 < y2 - 1) {
                    // Mover to the left and above: mirror of the case below, with the vertical
                    // signs flipped.
                    if(vx >= 1 && vy >= 1) {
                        g2.setEnergy(e1 * 40 / 50);
                        g2.setVelocity(vx, vy);
                        g1.setEnergy(0);
                    }
                    else if(vx == 6 && vy == 0) {
                        g2.setEnergy(e1 * 30 / 50);
                        g2.setVelocity(6, 6);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(6, -6);
                    }
                    else if(vx == 0 && vy == 6) {
                        g2.setEnergy(e1 * 30 / 50);
                        g2.setVelocity(6, 6);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(-6, 6);
                    }
                    else if(vx <= -1 && vy >= 1) {
                        g2.setEnergy(e1 * 20 / 50);
                        g2.setVelocity(1, 6);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(-vy, -vx);
                    }
                    else if(vx >= 1 && vy <= -1) {
                        g2.setEnergy(e1 * 20 / 50);
                        g2.setVelocity(6, 1);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(-vy, -vx);
                    }
                }
            }
            // Moving marble right of the hit one.
            else if(x1 > x2 + 1) {
                // Same row.
                if(y2 - 1 <= y1 && y1 <= y2 + 1) {
                    // Mover to the right in the same row: the hit marble is pushed left at 6.
                    if(y1 == y2 || vy == 0) {
                        g2.setEnergy(e1 * 40 / 50);
                        g1.setEnergy(0);
                    }
                    else {
                        g2.setEnergy(e1 * 30 / 50);
                        g1.setEnergy(e1 * 10 / 70);
                        g1.setVelocity(-vx, vy);
                    }
                    g2.setVelocity(-6, 0);
                }
                else if(y1 > y2 + 1) {
                    // Mover to the right and below: mirror of the left-hand cases with the
                    // horizontal signs flipped.
                    if(vx <= -1 && vy <= -1) {
                        g2.setEnergy(e1 * 40 / 50);
                        g2.setVelocity(vx, vy);
                        g1.setEnergy(0);
                    }
                    else if(vx == 0 && vy == -6) {
                        g2.setEnergy(e1 * 30 / 50);
                        g2.setVelocity(-6, -6);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(6, -6);
                    }
                    else if(vx == -6 && vy == 0) {
                        g2.setEnergy(e1 * 30 / 50);
                        g2.setVelocity(-6, -6);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(-6, 6);
                    }
                    else if(vx <= -1 && vy >= 1) {
                        g2.setEnergy(e1 * 20 / 50);
                        g2.setVelocity(-6, -1);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(-vy, -vx);
                    }
                    else if(vx >= 1 && vy <= -1) {
                        g2.setEnergy(e1 * 20 / 50);
                        g2.setVelocity(-1, -6);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(-vy, -vx);
                    }
                }
                else if(y1 < y2 - 1) {
                    // Mover to the right and above: mirror of the right-and-below cases with the
                    // vertical signs flipped.
                    if(vx <= -1 && vy >= 1) {
                        g2.setEnergy(e1 * 40 / 50);
                        g2.setVelocity(vx, vy);
                        g1.setEnergy(0);
                    }
                    else if(vx == -6 && vy == 0) {
                        g2.setEnergy(e1 * 30 / 50);
                        g2.setVelocity(-6, 6);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(-6, -6);
                    }
                    else if(vx == 0 && vy == 6) {
                        g2.setEnergy(e1 * 30 / 50);
                        g2.setVelocity(-6, 6);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(6, 6);
                    }
                    else if(vx <= -1 && vx <= -1) {
                        g2.setEnergy(e1 * 20 / 50);
                        g2.setVelocity(-6, 1);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(vy, vx);
                    }
                    else if(vx >= 1 && vy >= 1) {
                        g2.setEnergy(e1 * 20 / 50);
                        g2.setVelocity(-1, 6);
                        g1.setEnergy(e1 * 30 / 50);
                        g1.setVelocity(vy, vx);
                    }
                }
            }
        }        

    }    

    
    /* Main game canvas */
    class GameCanvas extends FullCanvas implements Runnable
    {        

        /**
         * One of the STATE_ codes. It is written by setState and read by paint and the key
         * handlers, which run on different threads.
         */
        int state;
        /**
         * Lives left. STATE_END ends the game at zero, and paintLives draws one icon per life, up
         * to four.
         */
        int lives;

        Marble[][] marbles;

        PowerMeter powerMeter;
        Thread powerThread;
        /**
         * True between a fire press and its release while the meter runs; keyReleased fires a shot
         * only in this state.
         */
        boolean charging;

        /**
         * One Timer per turn or resume. startCountdown and startCountdownHalf cancel the previous
         * one first, which also ends its thread.
         */
        Timer timer;
        Mover mover;
        Thread moverThread;
        Countdown countDown;
        /**
         * Ticks left when the countdown was paused; startCountdownHalf resumes from it.
         */
        int counterDown;
        /**
         * Set by the Pause command and cleared by Resume or stopRound. While set, game keys are
         * ignored and paint overlays the pause box.
         */
        boolean paused;
    
        AimLine aimLine;
        Simulation simulation;
        Thread simThread;
    
        /**
         * True from simulateShot until endRound. paint switches to redrawing only the field, and
         * fire starts no new charge.
         */
        boolean shooting;

        /**
         * The two intro logos are dropped by showIntro once drawn into the back buffer.
         */
        Image ldcLogo;
        Image barLogo;
        Image pressImage;
        Image[] marbleImages;
        Image boxImage;
        Image numImage;
        Image comboImage;
        Image doubleImage;
        Image resultImage;
        Image unusedImage;
        Image leftCharImage;
        Image rightCharImage;
        /**
         * Life icon drawn at up to four field corners by paintLives.
         */
        Image liveImage;
        
        int width, height;
        
        /** This is the options for each menu screen ie. main menu, in-game menu - use this to
           show/hide options on the menu, ie. show sound on if off, if sound is on then show off */
        byte[][] menuOptions;

        /** Commands of the menu items currently shown. */
        byte[] menuTargets;
        
        /**
         * Passed to Menu. The label at each index matches the command number of the same value in
         * onMenuAction, for example 12 and 17 are both "Back to menu".
         */
        String[] menuItems;

        /**
         * Row position of the cursor within menuTargets, not a command number.
         */
        byte menuSelection;
        /**
         * Items in the current row: the row's length minus its NO_INDEX terminator.
         */
        byte menuCount;

        private Menu menu;
        HighScores highScores;
        
        /**
         * Current level 1-20; setLevel lays out the marbles for it, and a won round raises it.
         */
        private int level;
        
        /**
         * Shown by the text page five lines at a time and scrolled with up and down.
         */
        String[] instructions = new String[] {
                "To aim you marble ",
                "left -push joystick",
                "up or left or press",
                "key 2 or 4 ",
                "To aim your marble",
                "right -push joystick",
                "down or right or",
                "press key 6 or 8",
                "To adjust power ",       
                "- click on joystick ",       
                "and release or ",       
                "press key 5 and ",       
                "release ",
                "To get maximum ",
                "power - release ",       
                "joystick or key 5",      
                "when the line on",       
                "the gauge is near",      
                "the top. ",      
                "To get 'double ",
                "power' - release",       
                "joystick or key 5",      
                "when the line is",       
                "exactly at the ",        
                "level of the line. ",
                "To change marble ",
                "you are aiming ",
                "with  - Press *."
        };

        private String[] credits = new String[] {
                "Publisher : ",              
                "games.publisher.example",    
                "Developer :",               
                "www.developer",            
                ".example"
        };        
    
        /**
         * Chosen by chooseAiShot and read by computeShotCode to aim the computer's shot.
         */
        private int shotSide, shotIndex;
        private int targetSide, targetIndex;
        /**
         * Opponent portrait 0-3, advanced at each level intro.
         */
        private int charFrame;
        /**
         * Pieces of the computer's shot code built by computeShotCode.
         */
        private String dxCode, dyCode, powerCode;
        private Random random = new Random();
        
        String title = "Super Marbles"; 

        private final SuperMarblesN40 midlet;
        
        /**
         * Builds the menus, then init creates images, threads and sounds. STATE_START only records
         * the state; the intro is drawn later by showIntro.
         */
        public GameCanvas(SuperMarblesN40 midlet) {
            this.midlet = midlet;
            
            // Rows used by setMenuOptions: 1 main menu, 2 in-game, 3 paused, 4 settings. Each row
            // lists command numbers in display order and ends with NO_INDEX.
            menuOptions = new byte[][]{
                new byte[]{NO_INDEX}, // Place holder.
                // Main menu.
                new byte[]{0, 16, 2, 1, 18, 14, 13, NO_INDEX},
                // In-game menu.
                new byte[]{10, 11, 4, 6, 12, 13, 15, NO_INDEX},
                // In-game menu - pause mode.
                new byte[]{9, 11, 4, 6, 12, 13, NO_INDEX},
                // Settings: sound, vibrate, back.
                new byte[]{4, 6, 17, NO_INDEX}
            };      
            
            // Eleven slots, enough for the longest row of seven items plus its terminator.
            menuTargets = new byte[]{NO_INDEX, NO_INDEX, NO_INDEX, NO_INDEX, NO_INDEX, NO_INDEX, NO_INDEX, NO_INDEX, NO_INDEX, NO_INDEX, NO_INDEX};
                             
            menuItems = new String[]{
                "New game",
                "High scores",
                "Instructions",
                "Sound on",
                "Sound off",
                "Vibrate on",
                "Vibrate off",
                "Controls",
                "Tip",
                "Resume",
                "Pause",
                "Restart",
                "Back to menu",
                "Exit",
                "Credits",
                "Resume",
                "Continue",
                "Back to menu",
                "Settings"
            };
            
            level = 1;
            
            init();
            setState(STATE_START);
        }

        
        public void init() {

            // The full-screen canvas size sizes the back buffer and centres the intro, banners and
            // text pages.
            width = getWidth(); 
            height = getHeight(); 

            // Slots stay null until intro step 7 creates the Marble objects, so setLevel and the
            // aim line must not be used before the intro has run.
            marbles = new Marble[2][MARBLES_PER_SIDE];
            setMenuOptions(1);
            
            // Started now and left waiting until the first startAim.
            mover = midlet.new Mover();
            moverThread = new Thread(mover);
            moverThread.start();

            // Read setting images.
            try {            
                ldcLogo = Image.createImage("/ldc.png");
                barLogo = Image.createImage("/bar.png");
            }
            catch (IOException ioe) {
                System.out.println("GameCanvas : Image load error");
            }            
            
            // Back buffer used by all screens; threads draw into it and paint() copies it.
            midlet.backBuffer = Image.createImage(width, height);
            midlet.bufferGraphics = midlet.backBuffer.getGraphics();
            
            highScores = midlet.new HighScores();
            
            // The aim line keeps this same array, so the marbles created later in loadImages are
            // visible to it.
            aimLine = midlet.new AimLine(marbles);
            
            // Both the meter and the simulation threads start now and wait for their first start
            // or setup call.
            powerMeter = midlet.new PowerMeter();
            powerThread = new Thread(powerMeter);
            powerThread.start();
            
            simulation = midlet.new Simulation(this);
            simThread = new Thread(simulation);
            simThread.start();

            // Constructs the root menu.
            menu = new Menu(menuItems);
            menu.setTitle(title);
            
            // playSound reads these, so a sound played before this point would fail.
            midlet.soundHit = new Sound(midlet.hitData, Sound.FORMAT_TONE);
            midlet.soundBounce = new Sound(midlet.bounceData, Sound.FORMAT_TONE);
            midlet.soundClick = new Sound(midlet.clickData, Sound.FORMAT_TONE);
            midlet.soundFinish = new Sound(midlet.finishData, Sound.FORMAT_TONE);
            midlet.soundRoll = new Sound(midlet.rollData, Sound.FORMAT_TONE);
        }
        
        /**
         * Screen numbers: 0 title logo, 1 playing field plus the double and combo banners, 2
         * backdrop after a lost round, 3 text page backdrop, 4 backdrop after a won round. Screens
         * 0, 2 and 4 release the opponent, double and combo images and collect garbage first, so
         * the old images can be freed before the new one is created. The opponent portrait is
         * reloaded at the next level intro.
         */
        public void loadScreen(int screen) {
            
            try {
                // Clear 
                for (int i = 0; i < midlet.screenImages.length; i++) {
                    midlet.screenImages[i] = null;
                }            
                
                System.gc();
            
                // Any other screen number leaves slot 0 empty, and the painters then skip the
                // backdrop.
                switch (screen) {
                    case 0:
                        rightCharImage = null;
                        doubleImage = null;
                        comboImage = null;
                        System.gc();
                        
                        midlet.screenImages[0] = Image.createImage("/logo.png");
                    break;
                        
                    case 1:
                        doubleImage = Image.createImage("/double.png");
                        comboImage = Image.createImage("/combo.png");                        
                        midlet.screenImages[0] = Image.createImage("/field.png");                                                
                    break;
                    
                    case 2:
                        rightCharImage = null;
                        doubleImage = null;
                        comboImage = null;
                        System.gc();                         
                        midlet.screenImages[0] = Image.createImage("/end_0.png");
                    break;
                    
                    case 3:
                        midlet.screenImages[0] = Image.createImage("/info.png");                                                
                    break;
                    
                    case 4:
                        rightCharImage = null;
                        doubleImage = null;
                        comboImage = null;
                        System.gc();
                        midlet.screenImages[0] = Image.createImage("/end_1.png");
                    break;                    
                }
            }
            catch(IOException ioe) {
                System.out.println("readField Image read error");
            }
        }

        
        // For any of the sfx purposes - play correct sound.
        private void playSound(int type) {
            // With sound off nothing is stopped either, since the checks below are skipped.
            if(!soundEnabled) return;

            // Stops every playing tone before starting a new one, so sounds never overlap.
            if(midlet.soundHit.getState() == Sound.SOUND_PLAYING) midlet.soundHit.stop();
            if(midlet.soundBounce.getState() == Sound.SOUND_PLAYING) midlet.soundBounce.stop();
            if(midlet.soundRoll.getState() == Sound.SOUND_PLAYING) midlet.soundRoll.stop();
            if(midlet.soundClick.getState() == Sound.SOUND_PLAYING) midlet.soundClick.stop();
            if(midlet.soundFinish.getState() == Sound.SOUND_PLAYING) midlet.soundFinish.stop();

            try {
                // Types 2 and 3 share the roll tone. Type -1, sent on every key press, matches no
                // case and only stops whatever is playing.
                switch(type) {
                case 0:            
                    midlet.soundHit.play(1);
                    break;
                case 1:            
                    midlet.soundBounce.play(1);
                    break;
                case 2:            
                case 3:
                    midlet.soundRoll.play(1);
                    break;
                case 4:
                    midlet.soundClick.play(1);
                    break;
                case 5:
                    midlet.soundFinish.play(1); 
                    break;
                }
            }
            catch(IllegalArgumentException e) {
                // Ignore.
            }
        }

        /**
         * Records the state and runs its entry work on the caller's thread, which may be a key
         * event, the simulation thread or the timer thread. STATE_END sleeps and then calls
         * setState again for the next level or the menu, so the call can block for several
         * seconds.
         */
        public void setState(int state) {

            this.state = state;
            if(state == STATE_START) {
                // The intro screen is drawn by showIntro().
            } 
            else if(state == STATE_MENU) { 
                repaint();
            } 
            else if(state == STATE_LEVEL) { // Level intro screen, eg 'Level 1'.
                
                // Cycle the opponent character frame.
                if (++charFrame >= 4) {
                    // Cycles through the four opponent portraits, one step per level intro.
                    charFrame = 0;
                }
                
                try {
                    // Replaces any earlier portrait; a load error leaves the old image.
                    rightCharImage = Image.createImage("/charR_" + charFrame + ".png");                                         
                }
                catch(IOException ioe) {
                    System.out.println("Com Charater read error");
                }
                    
                // The in-game menu row is used for every level intro unless the game is over.
                setMenuOptions(2);
                
                // With no lives left the main menu row returns and play restarts from level 1.
                if(lives <= 0) {
                    setMenuOptions(1);
                    level = 1; // Reset the level to 1
                }
                
                // Re-places and revives the marbles of both sides for the level.
                setLevel(level);
                
                repaint();
            } 
            else if(state == STATE_PLAY) { // Player's turn.
                // With no shooter among marbles 0-9, a zero-energy shot is simulated instead. It
                // stops at once, and checkWinner then reports the left side cleared.
                if(!hasTarget(0)) {
                    // No marble left to shoot with.
                    shootWithoutPower(0);
                    return;
                }

                // The countdown starts before the aim line is placed, so the turn timer runs from
                // the start of the turn.
                startCountdown();
                // Side 0 is the player's; select puts the line on the last chosen marble or the
                // next live one.
                aimLine.select(0);
                
                repaint();
            }            
            else if(state == STATE_SHOT) { // Computer's turn.
                  // Same check for the computer's side, using a zero-energy shot for side 1.
                  if(!hasTarget(1)) {
                      shootWithoutPower(1);
                      return;
                  }
                  
                  // Stops a Mover still rotating from a key held when the player's shot ended.
                  stopAim();
                  repaint();

                  // Let the computer take its shot.
                  chooseAiShot();
                  repaint();

            } 
            else if(state == STATE_END) {
                // Points the line straight up again for the next round.
                aimLine.reset();

                midlet.resultKind = 1;

                // A lost round only repaints the field box, where paint shows the result picture;
                // a won round repaints the whole screen with the win backdrop.
                if(midlet.winner != 0) {
                    repaint(fieldLeft - 2, fieldTop - 2, fieldRight - fieldLeft + 5, fieldBottom - fieldTop + 5);
                }
                else {
                    repaint();
                }

                // The result stays on screen for three seconds before the next step.
                sleep(3000);

                // Game over: resultKind 2 shows the end backdrop for another three seconds before
                // the title screen.
                if(lives <= 0) {
                    // Game over.
                    midlet.resultKind = 2;

                    setMenuOptions(1);

                    // The level reached is recorded as the score.
                    highScores.addScore(level);

                    // Play starts from level 1 next time.
                    level = 1;
                    repaint();
                    sleep(3000);

                    loadScreen(0);
                    setState(STATE_MENU);
                    return;
                }
                else if(level >= MENU_LIMIT * 2 + 1) {
                    // All levels cleared.
                    midlet.resultKind = 3;

                    // Reached when a won level 20 raised level to 21, since MENU_LIMIT * 2 + 1 is
                    // 21.
                    setMenuOptions(1);

                    highScores.addScore(level);

                    level = 1;
                    repaint();
                    
                    loadScreen(0);
                    setState(STATE_MENU);
                    return;
                }
                else {
                    // Save progress so the game can be continued from the menu.
                    highScores.saveLife(lives, level);
                    
                    // Reloads the field backdrop and banners dropped by the result screen.
                    loadScreen(1);
                    
                    // Shows the level intro for two seconds and then starts the player's turn;
                    // both run before setState(STATE_END) returns.
                    setState(STATE_LEVEL);
                    sleep(2000);
                    setState(STATE_PLAY);
                }
            }            
        }

        /**
         * Runs on the startApp thread before the canvas loop starts. It draws both logos once,
         * then for steps 0-10 redraws the loading bar and loads that step's resources. The bar
         * grows 8 px per step and stays at its full 72 px from step 9.
         */
        public void showIntro() {
            midlet.bufferGraphics.drawImage(ldcLogo, width / 2, 27, Graphics.HCENTER | Graphics.VCENTER);
            midlet.bufferGraphics.drawImage(barLogo, width / 2, 88, Graphics.HCENTER | Graphics.VCENTER);            
            // Drawn into the back buffer already, so the images are dropped to free heap.
            ldcLogo = null;
            barLogo = null;
        
            int barHeight = 3;
        
            for (int j = 0; j <= 10; j++) {
                // Draw the loading bar.
                midlet.bufferGraphics.setColor(115, 142, 198);
                midlet.bufferGraphics.fillRect(width / 2 - 36, height / 2 - barHeight + 55, 74, 6);
        
                midlet.bufferGraphics.setColor(0xffffff);
                midlet.bufferGraphics.fillRect(width / 2 - 35, height / 2 - barHeight + 56, 72, 4);
        
                midlet.bufferGraphics.setColor(115, 142, 198);
        
                // Step 10 would need 80 px, so the width is capped at the 72 px interior.
                if (j * 8 <= 72) {
                    midlet.bufferGraphics.fillRect(width / 2 - 35, height / 2 - barHeight + 56, j * 8, 4);
                }
                else {
                    midlet.bufferGraphics.fillRect(width / 2 - 35, height / 2 - barHeight + 56, 72, 4);
                }
        
                // Images load between bar frames so the bar shows real progress.
                loadImages(j);
        
                repaint();
                // A 1 ms sleep yields to let the repaint run between steps.
                sleep(1);
            }
        
            // Intro jingle, played once the intro has finished loading.
            playSound(0);
        
            System.gc();
            setState(STATE_MENU);
        }

        /**
         * Steps 3, 6, 9 and 10 load nothing. Step 7 needs the sprites from step 1, and step 0 must
         * come first because later loadScreen calls use the array it creates.
         */
        public void loadImages(int step) {
            
            try {            
                switch(step) {
                case 0:
                    // Two slots, of which loadScreen fills slot 0.
                    midlet.screenImages = new Image[2];
                    loadScreen(0);
                    break;
                    
                case 1:
                    marbleImages = new Image[4];
                    marbleImages[0] = Image.createImage("/Al0.png");
                    marbleImages[1] = Image.createImage("/Al01.png");
                    marbleImages[2] = Image.createImage("/Al1.png");                
                    marbleImages[3] = Image.createImage("/Al11.png");            
                    break;
                    
                case 2:
                    leftCharImage = Image.createImage("/charL.png");                                         
                    break;
                    
                case 4:
                    midlet.pointer = Image.createImage("/pt.png");
                    
                    midlet.pointerBars = new Image[2];
                    // A single strip holds both 4 px high bars one above the other.
                    Image imgs = Image.createImage("/ptb.png");
                    
                    // Cut the strip into 40x4 bars.
                    for (int i = 0; i < midlet.pointerBars.length; i++) {       
                        midlet.pointerBars[i] = Image.createImage(40, 4);
                        // Drawing at y -4 * i into a 40x4 image keeps rows 4i to 4i + 3 of the
                        // strip, so bar 1 takes rows 4-7.
                        midlet.pointerBars[i].getGraphics().drawImage(imgs, 0, -4 * i, Graphics.TOP | Graphics.LEFT);
                    } 
                    
                    imgs = null;
                break;
                
                case 5:
                    boxImage = Image.createImage("/box.png");
                    numImage = Image.createImage("/num.png");                    
                    System.gc();
                break;              
    
                // Side j's first ten marbles use sprite 2j and the extra five use sprite 2j + 1,
                // so each side has two looks. All of them are laid out for the current level, 1
                // during the intro.
                case 7:
                    for (int j = 0; j < 2; j++) {
                        for (int i = 0; i < MARBLES_PER_SIDE; i++) {
                            if (i < PLAYABLE) {
                                marbles[j][i] = midlet.new Marble(j, i, level, marbleImages[2 * j]);
                            }
                            else {
                                marbles[j][i] = midlet.new Marble(j, i, level, marbleImages[(2 * j) + 1]);
                            }
                        }
                    }     
                break;
                
                // The "press any key" prompt and the life icon.
                case 8:
                    // Press any key to continue instruction.
                    pressImage = Image.createImage("/press.png");                                    
                    liveImage = Image.createImage("/live.png");      
                break;
                
                }
            }        
            catch (IOException ioe) {
                System.out.println("GameCanvas : Image load error");
            }            
            
        }
        
        /**
         * Only slots 0-9 count, matching the shooters nextMarble and chooseAiShot can pick.
         */
        public boolean hasTarget(int side) {
            // True if the side still has one of its first ten marbles.
            for(int i = 0; i < marbles[side].length; i++) {
                if(marbles[side][i].isAlive() && i < PLAYABLE)
                    return true;
            }

            return false;        
        }
        
        public int getState() {
            return state;
        }

        // Sets the level and places the marbles for it.
        private void setLevel(int levelData) {

            // Every slot is re-placed, so marbles removed last round come back if this layout
            // places them.
            level = levelData; 
            
            for(int i = 0; i < 2; i++) {
                for(int j = 0; j < MARBLES_PER_SIDE; j++) {
                    marbles[i][j].setup(i, j, levelData);
                }
            }            
        }

        /**
         * Shows a text page (high scores, instructions or credits).
         *
         * @param title the page title.
         * @param lines the page lines, ignored for high scores.
         */
        private void showPage(String title, String[] lines) {
            // Loads the text page backdrop; keyPressed restores the title logo with loadScreen(0)
            // when the page closes.
            loadScreen(3);
            highScores.show(title, lines);
            highScores.setActive(true);
        }
        
        /**
         * Processes user actions from any menu through here.
         *
         * @param command the index selected.
         * 
         * 0 = NEW_GAME, 1 - HIGH_SCORES, 2 = INFO, 3 = SOUND_ON, 4 = SOUND_OFF, 
         * 5 = VIBRATE_ON, 6 = VIBRATE_OFF, 7 = CONTROLS, 8 = TIPS, 9 = RESUME, 
         * 10 = PAUSE, 11 = RESTART, 12 = BACK_TO_MAIN, 13 = CLOSE, 14 = CREDITS, 
         * 15 = PAUSE_RESUME, 16 = CONTINUE, 17 = PAUSE_BACK, 18 = SETTINGS
         */
        void onMenuAction(int command) {
            // Runs on the key event thread inside the synchronized keyPressed, so commands that
            // sleep also hold back other key events until they finish.
            switch(command) {
                // Loads the field, gives three lives and shows the level intro; returnToGame then
                // starts the player's turn, since the state is now STATE_LEVEL.
                case 0: // NEW_GAME.
                    menu.setVisible(false);
                
                    loadScreen(1);
                    lives = 3;
                    setState(STATE_LEVEL);
                    returnToGame();
                    menu.setTitle("Game menu");
                    break;
                case 1: // HIGH_SCORES.
                    showPage("High scores", null);
                    break;
                case 2: // INFO.
                    showPage("Instructions", instructions);
                    break;
                // The label shows the current setting: choosing item 3 ("Sound on") turns sound
                // off and puts 4 ("Sound off") in the same position, which is 0 in the settings
                // row and 2 in the in-game rows.
                case SOUND_ON:
                    soundEnabled = false;
                    if(state == STATE_MENU) {
                        menuTargets[0] = 4;
                    }
                    else {
                        // Any state other than STATE_MENU means one of the in-game rows, where
                        // sound sits at position 2.
                        menuTargets[2] = 4;
                    }
                    break;
                case 4: // SOUND_OFF.
                    soundEnabled = true;
                    if(state == STATE_MENU) {
                        menuTargets[0] = SOUND_ON;
                    }
                    else {
                        menuTargets[2] = SOUND_ON;
                    }
                    break;
                // Same swap for vibration, at position 1 in settings and 3 in the in-game rows.
                case 5: // VIBRATE_ON.
                    vibrateOn = false;
                    if(state == STATE_MENU) {
                        menuTargets[1] = 6;
                    }
                    else {
                        menuTargets[3] = 6;
                    }
                    break;
                case 6: // VIBRATE_OFF.
                    vibrateOn = true;
                    if(state == STATE_MENU) {
                        menuTargets[1] = 5;
                    }
                    else {
                        menuTargets[3] = 5;
                    }
                    break;
                // Resume puts the in-game row back and restarts the timer from the saved ticks,
                // now at 500 ms per tick.
                case 9: // RESUME.
                    setMenuOptions(2);
                    
                    paused = false;
                    
                    if(state == STATE_PLAY) {
                        startCountdownHalf();
                    }

                    menu.setVisible(false);
                    break;
                // The paused row shows Resume in place of Pause; the timer keeps its ticks in
                // counterDown.
                case 10: // PAUSE.
                    setMenuOptions(3);
                    paused = true;
                    
                    if(state == STATE_PLAY) {
                        pauseCountdown();
                    }
                    
                    menu.setVisible(false);
                    repaint();
                    break;
                // Stops any running meter, timer or shot, resets to level 1 with three lives and
                // shows the level intro for two seconds before play.
                case 11: // RESTART.
                    loadScreen(1); 
                                    
                    stopRound();
                    level = 1;
                    lives = 3;
                    setState(STATE_LEVEL);
                    
                    sleep(2000);
                    returnToGame();
                    menu.setVisible(false);
                    break;
                // Abandons the round, resets level and lives, and shows the title logo with the
                // menu hidden.
                case 12: // BACK_TO_MAIN.
                    menu.setVisible(false);
                    setMenuOptions(1);
                    stopRound();
                    
                    level = 1;
                    lives = 3;
                    menu.setTitle(title);
                    
                    loadScreen(0);
                    playSound(0);
                    setState(STATE_MENU);
                    break;
                case 13: // CLOSE.
                    menu.setVisible(false);
                    quit();
                    break;
                case 14: // CREDITS.
                    showPage("Credits", credits);
                    break;
                case 15: // PAUSE_RESUME
                    if(state == STATE_PLAY) {
                        startCountdownHalf();
                    }
                    menu.setVisible(false);
                    break;
                // Resumes from saved progress: "312" gives 3 lives at level 12, and the default
                // "301" gives 3 lives at level 1.
                case 16: // CONTINUE
                    menu.setTitle("Game menu");
                    menu.setVisible(false);
                    
                    loadScreen(1);                    
                    
                    // Saved progress: one digit lives, two digit level.
                    String gameRecord = highScores.readLife();
                    
                    lives = Integer.parseInt(gameRecord.substring(0, 1));
                    level = Integer.parseInt(gameRecord.substring(1, 3));                       
                    
                    setState(STATE_LEVEL);
                    sleep(2000);
                    returnToGame();
                    break;
                // Leaves the settings submenu for the main row with the cursor on position 4, the
                // Settings item in that row.
                case 17: // PAUSE_BACK
                    // Main Menu.
                    setMenuOptions(1);
                    
                    menuSelection = 4;
                    menu.setTitle(title);
                    menu.setVisible(true);                
                    repaint();
                    break;
                // Opens the settings row under its own title, which the back soft key uses to
                // return.
                case 18: // SETTINGS
                    setMenuOptions(4);
                    menu.setTitle("Settings");
                    menu.setVisible(true);                
                    repaint();
                    break;
                case 19:
                case 20:
                    menu.setVisible(false);
                    break;
                }
            }
        
        /**
         * From STATE_MENU or STATE_LEVEL it starts the player's turn; from STATE_END it shows the
         * level intro again.
         */
        public void returnToGame() {
            playSound(1);
            // The combo counter is cleared so no old count shows at the start of play.
            hitCount = 0;
            loadScreen(1);
            
            if (state == STATE_MENU || state == STATE_LEVEL) {
                setState(STATE_PLAY);
            }
            else if (state == STATE_END) {
                setState(STATE_LEVEL);      
            }
        }
        
        /**
         * Copies the chosen row, terminator included, into menuTargets, then patches the sound and
         * vibration positions so their labels show the current settings. The cursor goes to
         * position 6 (Resume) for the in-game row and to 0 otherwise.
         */
        void setMenuOptions(int select) {

            // State.
            for(int i = 0; i < menuTargets.length; i ++)
            menuTargets[i] = NO_INDEX;

            // Options count, skip terminator above.
            menuCount = (byte)(menuOptions[select].length - 1);

            // The earlier fill with NO_INDEX clears slots beyond a shorter row.
            System.arraycopy(menuOptions[select], 0, menuTargets, 0, menuOptions[select].length);

            // Row 0 holds only the terminator, so it stops here with menuCount 0.
            if(!(menuCount > 0)) return;

            // Show the sound and vibrate items matching the current settings.
            if (soundEnabled) {
                // The copied rows hold the "off" items 4 and 6, so only an enabled setting needs a
                // patch.
                if(select == 4) {
                    menuTargets[0] = SOUND_ON;
                } 
                else if(select == 2 || select == 3) { // In-game menu or pause menu
                    menuTargets[2] = SOUND_ON;
                }
            }
            
            if (vibrateOn) {
                if (select == 4) {
                    menuTargets[1] = 5;
                } 
                else if(select == 2 || select == 3) { // In-game menu or pause menu
                    menuTargets[3] = 5;
                }                
            }

            if(select == 2) {                    
                // The in-game menu starts with the cursor on item 6, Resume.
                menuSelection = 6;
            }
            else {
                menuSelection = 0;
            }
        }        
        
        /**
         * Key codes: -1 to -4 are joystick up, down, left and right, -5 is fire, -6 and -7 the
         * soft keys; positive codes are characters: 50, 52, 53, 54 and 56 are the keys 2, 4, 5, 6
         * and 8, 42 is '*' and 32 a space. The branches are tried in order, and each menu branch
         * returns.
         */
        protected synchronized void keyPressed(int keyCode) {
            // Common for menu and game.
            playSound(-1);
            // On the title screen with the menu hidden, any key opens the menu.
            if (state == STATE_MENU && !menu.isVisible()) {
                // Any key on the title screen opens the menu.
                if(state == STATE_PLAY) {
                    pauseCountdown();
                }
                menu.setVisible(true);
                repaint();                
                return;
            }              
            // Check if we are on the high scores page.
            else if(state == STATE_MENU && highScores.isActive()) {
                // While the text page is active, keys close or scroll it and never reach the menu.
                switch(keyCode) {
                    case -7: // RIGHT_SOFT.
                    case -6: // LEFT_SOFT.
                    case -5:
                    case 32:
                    case 53:
                        // Closing the page restores the title logo; the menu underneath stays as
                        // it was.
                        loadScreen(0);
                        highScores.setActive(false);
                    break;
                    
                    case -2: // DOWN.                        
                    case 56:
                        highScores.moveDown();
                        break;
                    case -1: // UP.                        
                    case 50:
                        highScores.moveUp();
                        break;
                }
                repaint();
                return;
            }
            // A soft key opens the menu.
            else if((state == STATE_MENU || state == STATE_PLAY) && !menu.isVisible()
                    && (keyCode == -6 || keyCode == -7)) {
                if(state == STATE_PLAY) {
                    pauseCountdown();
                }
                menu.setVisible(true);
                repaint();
                return;
            }
            else if((state == STATE_MENU || state == STATE_PLAY) && menu.isVisible()) {
                // With the menu open, keys move the cursor, run the item or go back.
                switch(keyCode) {
                case -6: // Select soft-key.                    
                case 32:
                case -5: // FIRE.
                    // Runs the command stored at the cursor's position: position 0 of the main row
                    // is command 0, New game.
                    onMenuAction(menuTargets[menuSelection]);
                    break;
                case -7: // Back soft-key.
                    // Back depends on the menu title: on the title screen it hides the menu, in
                    // the game menu it resumes, and in settings it returns to the main row.
                    if(menu.getTitle().trim().equals(title)) {
                        menu.setVisible(false);
                        repaint();
                    }
                    else if(menu.getTitle().trim().equals("Game menu")) {
                        onMenuAction(9);
                    }
                    else if(menu.getTitle().trim().equals("Settings")) {
                        onMenuAction(17);
                    }
                    return;
                case -2: // DOWN.
                case 56:
                    // The cursor wraps at both ends of the current row.
                    menuSelection ++;
                    if(menuSelection >= menuCount)
                    menuSelection = 0;
                    break;
                case -1: // UP.
                case 50:
                    menuSelection --;
                    if(menuSelection < 0)
                    menuSelection =
                        (byte)(menuCount - 1);
                    break;
                }
                repaint();
                return;
            }
            else if(state == STATE_PLAY && !paused) {
                    
                // Game keys work only on the player's turn with no menu open and the game not
                // paused.
                switch(keyCode) {
                
                case -5: // FIRE.
                case 53:
                    // No new charge while the player's shot still rolls.
                    if(!shooting) beginCharge();
                    repaint();
                    break;

                // Right or 6 turns the line one step clockwise, left or 4 one step
                // counter-clockwise.
                case -4: // RIGHT.                     
                case 54:
                    aimLine.stepBack();
                    repaint(fieldLeft - 2, fieldTop - 2, fieldRight - fieldLeft + 5, fieldBottom - fieldTop + 5);
                    break;

                case -3: // LEFT.                     
                case 52:
                    aimLine.stepForward();
                    repaint(fieldLeft - 2, fieldTop - 2, fieldRight - fieldLeft + 6, fieldBottom - fieldTop + 5);
                    break;

                case -2: // DOWN.                     
                case 56:
                    // Holding down or 8 keeps turning clockwise, holding up or 2
                    // counter-clockwise, until keyReleased stops the Mover.
                    startAim(1);
                    repaint(fieldLeft - 2, fieldTop - 2, fieldRight - fieldLeft + 5, fieldBottom - fieldTop + 5);
                    break;

                case -1: // UP.                     
                case 50:
                    startAim(0);
                    repaint(fieldLeft - 2, fieldTop - 2, fieldRight - fieldLeft + 5, fieldBottom - fieldTop + 5);
                    break;

                case 42: // Next marble.
                    // '*' switches to the next live shooter among marbles 0-9.
                    aimLine.nextMarble();
                    repaint(fieldLeft - 2, fieldTop - 2, fieldRight - fieldLeft + 5, fieldBottom - fieldTop + 5);
                    break;
                }
            }
        }

        /**
         * Synchronized with keyPressed, so a release is handled only after a press handler,
         * including its sleeps, has finished.
         */
        protected synchronized void keyReleased(int keyCode) {
            // Releases on the title or level intro screens do nothing.
            if(state == STATE_MENU || state == STATE_LEVEL) return;

            // Aiming takes precedence, so releasing fire while an aim key is still held does not
            // shoot.
            if(aiming) { 
                switch(keyCode) {
                    case -2: // DOWN.
                    case -1: // UP.                     
                    case 50:
                    case 56:
                        stopAim();
                        break;
                }
                
                // Update only aim line region.
                repaint(fieldLeft - 2, fieldTop - 2, fieldRight - fieldLeft + 5, fieldBottom - fieldTop + 5);

            }
            else if(charging) {

                switch(keyCode) {
                    case -5: // FIRE.
                    case 32:
                    case 53:
                        // Stops the meter thread first, so the level read by release no longer
                        // changes.
                        endCharge();
                        cancelCountdown();

                        // The timer is cancelled before the shot so it cannot fire a second,
                        // zero-energy shot.
                        simulateShot(buildShotCode());
                        break;
                }

                repaint();
            }
        }        
        

        /**
         * Stops the meter, countdown and simulation of any turn in progress before a restart or a
         * return to the menu. The Timer itself stays until the next startCountdown cancels it.
         */
        public void stopRound() {
            paused = false;
            powerMeter.stop();
            charging = false;
            if(countDown != null) {
                countDown.cancel();
                countDown = null;
            }

            simulation.stop();
            shooting = false;
        }
        
        /**
         * Starts the direction change.
         */
        private void startAim(int mode) {
            // Already running?
            if(aiming) return;
            // The Mover thread starts turning the line at once and keeps going until stopAim.
            mover.start(aimLine, mode);
            aiming = true;
        }

        /**
         * Stops the direction change.
         */
        private void stopAim() {
            mover.stop();
            aiming = false;
        }
                
        /**
         * Starts the power level change.
         */
        public void beginCharge() {
            // Sets charging before the meter starts so a quick release still reaches endCharge.
            charging = true;
            powerMeter.start();
        }

        /**
         * Stops the power level change.
         */
        public void endCharge() {
            powerMeter.stop();
            charging = false;
        }                

        public void simulateShot(String shotCode) {
            // shooting is set before the simulation starts, so the next paint already uses the
            // shot layout.
            shooting = true;
            simulation.setup(marbles, shotCode);
        }
        
        public void endRound(int res) {
            // Called on the simulation thread. The simulation is stopped before the result is
            // handled, because handling it may start the next shot.
            simulation.stop();
            shooting = false;
            onRoundResult(res);
        }
        
        /* Turn timer. */
        public void startCountdown() 
        {
            // The last turn's timer is stopped with its thread before a new one is made.
            if(timer != null) timer.cancel();
            // Ticks once per second, starting immediately, so a turn expires about 39 s after this
            // call.
            timer = new Timer();
            countDown = new Countdown(midlet);
            // Expiry calls countdownExpired, which fires a zero-energy shot and passes the turn.
            timer.schedule(countDown, 0, 1000);
        }
        
        public void startCountdownHalf() 
        {
            // The last turn's timer is stopped with its thread before a new one is made.
            if(timer != null) timer.cancel();
            // Resumes with half-second ticks from the saved count: with 20 saved the first tick
            // runs at once and the turn expires about 9.5 s later.
            timer = new Timer();
            countDown = new Countdown(midlet, counterDown);
            timer.schedule(countDown, 0, 500);
        }
        
        public void pauseCountdown() {
            if(countDown != null) {
                // Saves the ticks left before cancelling; with no countdown running, counterDown
                // keeps its previous value.
                counterDown = countDown.getSecondsLeft();
                countDown.cancel();
                countDown = null;
            }
        }
        
        public void cancelCountdown() {
            if(countDown != null) {
                countDown.cancel();
                countDown = null;
            }
        } 
    
        /* Time ran out: shoot with no power. */
        public void countdownExpired() { 
            // Runs on the Timer thread. The expired turn fires marble 0 with zero energy:
            // "00P0-6000" gives side 0, marble 0, velocity (0,-6) and energy 000, so nothing moves
            // and the round result arrives at once.
            countDown.cancel();
            countDown = null;
            
            // With no energy the simulation stops on its first step and checkWinner decides, which
            // passes the turn on if both sides still have shooters.
            simulateShot("00P0-6000");
            repaint();

        }
        
        public void shootWithoutPower(int side) {
            // Same zero-energy shot for either side; "10P0-6000" names side 1 for the computer.
            if(side == 0) {
                simulateShot("00P0-6000");
                repaint();
            }
            else {
                simulateShot("10P0-6000");
                repaint();
            }
        }                
                
        /**
         * Picture for the result box: 0 is a win, 1 a loss and 2 both sides cleared. Any other
         * value leaves it null.
         */
        public void loadResult(int roundWinner) {
            
            resultImage = null;
            
            try {
                switch (roundWinner) {
                case 0:
                    resultImage = Image.createImage("/cwresult1.png");                    
                    break;
                case 1:
                    resultImage = Image.createImage("/clresult1.png");                    
                    break;
                case 2:
                    resultImage = Image.createImage("/ctresult1.png");                    
                    break;
                }                
            }
            catch(IOException ioe) {
                System.out.println("result read error");
            }
        }        
        
                
        /** Status consumer, game logic. */
        public void onRoundResult(int roundWinner) {
            // The codes come from checkWinner: 0 means side 1 was cleared and the player wins; 1
            // and 10 mean side 0 was cleared and a life is lost; -1 passes the turn.
            if(roundWinner == 0) {
                loadScreen(4);
                loadResult(0);
                midlet.winner = roundWinner;
                aimLine.reset();
                playSound(4);
                vibrate();                
                // The level goes up before STATE_END, so saved progress and the next intro use the
                // new level.
                level ++;
                setState(STATE_END);
            }
            else if(roundWinner == 1) {
                loadScreen(2);
                loadResult(1);
                midlet.winner = roundWinner;
                playSound(5);
                vibrate();                
                // Both a lost round and a double clear cost a life and repeat the level.
                lives --;
                setState(STATE_END);
            }
            else if(roundWinner == 10) {
                loadScreen(2);
                loadResult(2);
                midlet.winner = roundWinner;
                playSound(5);
                vibrate();                
                lives --;
                setState(STATE_END);
            }  
            else if(roundWinner == -1) { // No winner yet, next turn.
                // The turn passes to the other side; a state other than these two is left
                // unchanged.
                if(state == STATE_PLAY) {
                    setState(STATE_SHOT);
                }
                else if(state == STATE_SHOT){
                    // The combo counter is cleared before the player's turn.
                    hitCount = 0;
                    setState(STATE_PLAY);
                }    
            }
        }        
        
        public String buildShotCode() {            
            // Shot code: side, marble, signed steps and three digit power.
            String str = "";
            
            // Side and index are written as single digits. The index stays within 0-9 because
            // nextMarble wraps at 10.
            str = str + aimLine.side();
            // Example: side 0, marble 4, steps (-3,-6) and power 56 give "04-3-6056".
            str = str + aimLine.index();
            
            int stepX = aimLine.stepX();
            if (stepX >= 0) {
                str = str + "P" + stepX;
            }
            else {
                str = str + stepX;
            }
            
            int stepY = aimLine.stepY();
            if (stepY >= 0) {
                str = str + "P" + stepY;
            }
            else {
                str = str + stepY;
            }
            
            // release may add 200 for a double shot, so the code can carry up to 368; Simulation
            // reads exactly three digits.
            int power = powerMeter.release();
            // Powers are zero-padded to three digits: 7 becomes "007" and 56 becomes "056".
            if (power < 10) {
                str = str + "00" + power;
            }
            else if (power < 100) {
                str = str + "0" + power;
            }
            else if (power >= 100) {
                str = str + power;
            }          
            
            return str;
        }
        
        /**
         * Composes the frame in the back buffer by state and copies it out. A partial repaint only
         * clips the copy to the screen; the buffer itself is redrawn as each branch decides.
         */
        public void paint(Graphics g) {
            
            // The intro frames are already in the buffer from showIntro, so they are only copied.
            if (getState() == STATE_START) {
                g.drawImage(midlet.backBuffer, 0, 0, 0);
            }                
            // Title screen and menu.
            else if(getState() == STATE_MENU) {                  
                // The text page replaces the title screen and menu entirely.
                if(highScores.isActive()) {
                    highScores.paint(midlet.bufferGraphics);
                }
                else {
                    if (midlet.screenImages[0] != null) {
                        midlet.bufferGraphics.drawImage(midlet.screenImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    
                    if(menu.isVisible()) {
                        menu.paint(midlet.bufferGraphics, menuSelection, menuCount, menuTargets);
                    }
                    else {
                        // The prompt shows while the menu is hidden.
                        midlet.bufferGraphics.drawImage(pressImage, width / 2, height - 10, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                
                g.drawImage(midlet.backBuffer, 0, 0, 0);
            }                    
            // Level intro.
            else if(getState() == STATE_LEVEL) { 
                if (midlet.screenImages[0] != null) {
                    midlet.bufferGraphics.drawImage(midlet.screenImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                paintMarbles(midlet.bufferGraphics);                 
                paintLives(midlet.bufferGraphics);
                midlet.bufferGraphics.setColor(0);
                midlet.bufferGraphics.drawImage(boxImage, width / 2, (height - 25) / 2, Graphics.HCENTER | Graphics.VCENTER);

                // A one-digit level gets an extra leading space, so both forms line up in the box.
                if(level < MENU_LIMIT) {
                    midlet.bufferGraphics.drawString("   Level " + level, width / 2 - 30, (height - 25) / 2 - 4, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    midlet.bufferGraphics.drawString("  Level " + level, width / 2 - 30, (height - 25) / 2 - 4, Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(midlet.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Player's turn.
            else if(getState() == STATE_PLAY) {
                if(!shooting) {   
                    
                    // While charging only the gauge is redrawn, and the rest of the buffer keeps
                    // the last full frame.
                    if(charging) {
                        powerMeter.paint(midlet.bufferGraphics);                        
                    }
                    else {
                        
                        // A full frame: white clear, field backdrop, marbles, portraits, aim line,
                        // timer bar, lives and combo.
                        midlet.bufferGraphics.setColor(0xffffff);
                        midlet.bufferGraphics.fillRect(0, 0, width, height);
                    
                        if (midlet.screenImages[0] != null) {
                            midlet.bufferGraphics.drawImage(midlet.screenImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    
                        paintMarbles(midlet.bufferGraphics);

                        drawCharacters(midlet.bufferGraphics, 0);
                        
                        if(!shooting) {
                            // Draw aim line.
                            aimLine.paint(midlet.bufferGraphics);
                            if(countDown != null)
                            countDown.paint(midlet.bufferGraphics);
                        }
                    
                        paintLives(midlet.bufferGraphics);
                        
                        drawShotCounter();
                        
                        // Menus.
                        if(menu.isVisible()) {
                            menu.paint(midlet.bufferGraphics, menuSelection, menuCount, menuTargets);
                        }
                    }
                }
                else { // Shot in progress.
                    // During a shot only the field box is cleared and redrawn, so the portraits,
                    // gauge and lives stay from the last full frame.
                    midlet.bufferGraphics.setColor(0xffffff);
                    midlet.bufferGraphics.fillRect(fieldLeft - 2, fieldTop - 2, fieldRight - fieldLeft + 5, fieldBottom - fieldTop + 5);
                
                    paintMarbles(midlet.bufferGraphics);
          
                    // The double banner shows for the whole shot once release has flagged a
                    // double.
                    if(doubleShot && doubleImage != null) {
                        midlet.bufferGraphics.drawImage(doubleImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                
                    drawShotCounter();
                } 
                
                g.drawImage(midlet.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Computer's turn.
            else if(getState() == STATE_SHOT) { 
                if(!shooting) {
                    // Before the computer's shot starts, paint also stops any power meter still
                    // running.
                    endCharge();
                    if (midlet.screenImages[0] != null) {
                        midlet.bufferGraphics.drawImage(midlet.screenImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    drawCharacters(midlet.bufferGraphics, 1);
                    
                    paintMarbles(midlet.bufferGraphics);          
                    paintLives(midlet.bufferGraphics);
                }
                else {
                    // During the computer's shot only the field is redrawn, as for the player's.
                    midlet.bufferGraphics.setColor(0xffffff);
                    midlet.bufferGraphics.fillRect(fieldLeft - 2, fieldTop - 2, fieldRight - fieldLeft + 5, fieldBottom - fieldTop + 5);
                    
                    paintMarbles(midlet.bufferGraphics);
                }                
                
                drawShotCounter();
                g.drawImage(midlet.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT); 
            }
            // Round result.
            else if(getState() == STATE_END) { 
                // The combo counter is cleared whenever the result screen is painted.
                midlet.hitCount = 0;
            
                if(midlet.resultKind == 1) {
                    // A lost or double-cleared round draws the result box over the field; a won
                    // round shows the full-screen win backdrop.
                    if(midlet.winner != 0) {
                        midlet.bufferGraphics.setColor(0xffffff);
                        midlet.bufferGraphics.fillRect(fieldLeft - 2, fieldTop - 2, fieldRight - fieldLeft + 5, fieldBottom - fieldTop + 5);

                        drawCharacters(midlet.bufferGraphics, 0);                        
                        paintMarbles(midlet.bufferGraphics);               
                        paintLives(midlet.bufferGraphics);  
                        midlet.bufferGraphics.drawImage(boxImage, width / 2, (height - 25) / 2, Graphics.HCENTER | Graphics.VCENTER);
                        midlet.bufferGraphics.drawImage(resultImage, width / 2, (height - 25) / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    else {
                        midlet.bufferGraphics.setColor(0);
                        midlet.bufferGraphics.fillRect(0, 0, width, height);   
                        
                        if (midlet.screenImages[0] != null) {
                            midlet.bufferGraphics.drawImage(midlet.screenImages[0], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER );
                        }
                    }
                    
                    g.drawImage(midlet.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                else if(midlet.resultKind == 2) {
                    // Game over.
                    setMenuOptions(1);
                    // Painting the game-over screen also resets the menu to the main row and title
                    // for the return to the title screen.
                    menu.setTitle(title);
                    
                    midlet.bufferGraphics.setColor(0);
                    midlet.bufferGraphics.fillRect(0, 0, width, height);
          
                    if (midlet.screenImages[0] != null) {
                        midlet.bufferGraphics.drawImage(midlet.screenImages[0], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    g.drawImage(midlet.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                else {
                    // All levels cleared.
                    setMenuOptions(1);
                    menu.setTitle(title);
          
                    midlet.bufferGraphics.setColor(0);
                    midlet.bufferGraphics.fillRect(0, 0, width, height);
              
                    if (midlet.screenImages[0] != null) {
                        midlet.bufferGraphics.drawImage(midlet.screenImages[0],  width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    
                    playSound(0);
                    
                    g.drawImage(midlet.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            }
            
            // Reached only by states that did not return above, so the pause box sits on top of
            // the frame just drawn.
            if (paused && !menu.isVisible()) {
                midlet.bufferGraphics.drawImage(boxImage, width / 2, (height - 25) / 2, Graphics.HCENTER | Graphics.VCENTER);
                midlet.bufferGraphics.drawString("Pause", (width / 2) - 15, (height - 25) / 2 - 4, Graphics.TOP | Graphics.LEFT);                

                paintLives(midlet.bufferGraphics);
                g.drawImage(midlet.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);  
            }
            
        }           
        
        public void drawShotCounter() 
        {        
            // Drawn only when at least one side-1 marble left the field this shot and the field
            // banners are loaded.
            if (midlet.hitCount > 0 && comboImage != null) {
                // Digits start 1 px inside the combo image's left edge and 25 px above centre,
                // while the combo image itself is centred 6 px lower.
                int x = width / 2 - comboImage.getWidth() / 2 + 1, y = height / 2 - 25;

                // The counter shows hitCount: with three side-1 marbles out during this shot it
                // prints 3.
                String digits = Integer.toString(midlet.hitCount);
                midlet.bufferGraphics.drawImage(comboImage, width / 2, height / 2 - 25 + 6, Graphics.HCENTER | Graphics.VCENTER);

                // Draw each digit from the digit strip.
                for (int i = 0; i < digits.length(); i++) {
                    int digit = Integer.parseInt(digits.substring(i, i + 1));

                    midlet.bufferGraphics.setClip(x + (i * 10), y, 9, 14);
                    // Each digit is cut from the numImage strip, 9 px per glyph. A 9x14 clip sits
                    // at the digit slot and the strip is shifted left by digit * 9, so digit 2
                    // shows strip columns 18-26. Slots are 10 px apart.
                    midlet.bufferGraphics.drawImage(numImage, x + (i * 10)  - (digit * 9), y, Graphics.TOP | Graphics.LEFT);                 
                }

                midlet.bufferGraphics.setClip(0, 0, width, height);
            }
        }        
        
        public void drawCharacters(Graphics gc, int type) 
        {
            // Counts live marbles over all fifteen slots, the extra ones included.
            int leftCount = 0;
            int rightCount = 0;
            
            for (int j = 0; j < 2; j++) {
                for (int i = 0; i < marbles[j].length; i++) {
                    if (marbles[j][i].isAlive()) {
                        if (j == 0) {
                            leftCount++;
                        }
                        else {
                            rightCount++;
                        }
                    }
                }
            }
            
            int leftFrame = 0;
            int rightFrame = 0;

            // Only the side whose turn it is gets a changing portrait frame; the other side shows
            // frame 0.
            if (type == 0) {
                if (leftCount > rightCount) {
                    leftFrame = 1;
                }
                else if (leftCount == rightCount) {
                    leftFrame = 0;
                }
                else {
                    leftFrame = 2;
                }                    
            }
            else {
                // On the computer's turn the right frame is 1 when side 1 has more live marbles, 0
                // on a tie and 2 when it has fewer.
                if (leftCount < rightCount) {
                    rightFrame = 1;
                }
                else if (leftCount == rightCount) {
                    rightFrame = 0;
                }
                else {
                    rightFrame = 2;
                }                  
            }
            
            int x = 4;
            int y = 105;
            int w = 25;
            int h = 23;            
            
            gc.setClip(x, y, w, h);   
            // leftCharImage and rightCharImage are strips of 25 px frames; frame n shows by
            // shifting the strip left n * 25 inside a 25x23 clip. With type 0 the left frame is 1
            // when side 0 has more live marbles, 0 on a tie and 2 when it has fewer, while the
            // right frame stays at 0.
            gc.drawImage(leftCharImage, x - (leftFrame * w), y, Graphics.TOP | Graphics.LEFT);
            
            // The opponent portrait sits at x 97 on the same row as the player's.
            x = 97;
            gc.setClip(x, y, w, h);   
            
            // The portrait is released by the result and title screens and reloaded at the level
            // intro, so it can be null here.
            if (rightCharImage != null) {
                gc.drawImage(rightCharImage, x - (rightFrame * w), y, Graphics.TOP | Graphics.LEFT);
            }
            
            gc.setClip(0, 0, width, height); 
        }
  
        /**
         * Removed marbles are skipped, so only marbles on the field are drawn.
         */
        private void paintMarbles(Graphics g) {
            for(int j = 0; j < 2; j++) {
                for(int i = 0; i < marbles[j].length; i++) {
                    if(marbles[j][i].isAlive())
                        marbles[j][i].paint(g);
                }
            }
        }
    
        private void paintLives(Graphics bufferGraphics) {
            // Falls through to draw one icon per life.
            switch (lives)  {
            // The cases fall through: lives 3 draws the icons at bottom-left, top-right and
            // top-left. Values above 4 or below 1 draw none.
            case 4:
                bufferGraphics.drawImage(liveImage, 119, 99, Graphics.HCENTER | Graphics.VCENTER);  
            case 3:
                bufferGraphics.drawImage(liveImage, 5, 99, Graphics.HCENTER | Graphics.VCENTER);
            case 2:
                bufferGraphics.drawImage(liveImage, 119, 2, Graphics.HCENTER | Graphics.VCENTER);
            case 1:
                bufferGraphics.drawImage(liveImage, 5, 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
        }
        
        /**
         * Chooses and plays the computer's shot.
         */
        public void chooseAiShot() {

          // Short pause before the computer shoots.
          sleep(2000);

          // Runs on whichever thread set STATE_SHOT, usually the simulation thread right after the
          // player's shot.
          shotSide = 1;
          
          // Pick a random marble of the computer's side to shoot with.
          do {
            // The shooter is drawn from 0-9, which also keeps its index a single digit in the shot
            // code. The loop relies on hasTarget(1), which setState checks before this turn.
            shotIndex = randomInt(0, PLAYABLE);
          }
          while(!marbles[shotSide][shotIndex].isAlive()); 
          
          // Pick a random target on the player's side.
          targetSide = 0;
          // The target can be any live player marble, extra ones included.
          int max = marbles[targetSide].length;
          do {
            targetIndex = randomInt(0, max);
          }
          while(!marbles[targetSide][targetIndex].isAlive());          

          // Fills dxCode, dyCode and powerCode from the chosen pair.
          computeShotCode();

          // Example: side 1, marble 2 and codes "-6", "P2" and "199" give "12-6P2199".
          simulateShot("" +            
              shotSide + shotIndex + dxCode + dyCode + powerCode);

        }                
        
        /**
         * Computes and formats the shot to hit from source to target.
         */
        private void computeShotCode() {
            // Current position.
            int sx = marbles[shotSide][shotIndex].x();
            // Positions are read now, after the player's shot has settled.
            int sy = marbles[shotSide][shotIndex].y();

            int tx = marbles[targetSide][targetIndex].x();
            int ty = marbles[targetSide][targetIndex].y();

            // Distance to the target.
            int  fx = tx - sx;
            int  fy = ty - sy;

            // The direction keeps its signs apart; the magnitudes choose the ratio.
            int absFx = fx >= 0 ? fx : -fx;
            int absFy = fy >= 0 ? fy : -fy;

            int resX, resY;

            // Approximate the direction with steps of at most 6.
            if(absFx >= absFy) {
                // The major axis gets 6 and the minor one 0-6 by sixths of the ratio. With |fx| 30
                // and |fy| 12: 72 is not below 30 or 60 but is below 90, so the result is (6,2).
                if(6 * absFy < absFx) {
                    resX = 6;
                    resY = 0;
                }
                else if(6 * absFy < 2 * absFx) {
                    resX = 6;
                    resY = 1;
                }
                else if(6 * absFy < 3 * absFx) {
                    resX = 6;
                    resY = 2;
                }
                else if(6 * absFy < 4 * absFx) {
                    resX = 6;
                    resY = 3;
                }
                else if(6 * absFy < 5 * absFx) {
                    resX = 6;
                    resY = 4;
                }
                else if(6 * absFy < 6 * absFx) {
                    resX = 6;
                    resY = 5;
                }
                else {
                    resX = 6;
                    resY = 6;
                }
            }
            else {
                // Same scale with the axes swapped when the vertical distance is larger.
                if(6 * absFx < absFy) {
                    resX = 0;
                    resY = 6;
                }
                else if(6 * absFx < 2 * absFy) {
                    resX = 1;
                    resY = 6;
                }
                else if(6 * absFx < 3 * absFy) {
                    resX = 2;
                    resY = 6;
                }
                else if(6 * absFx < 4 * absFy) {
                    resX = 3;
                    resY = 6;
                }
                else if(6 * absFx < 5 * absFy) {
                    resX = 4;
                    resY = 6;
                }
                else if(6 * absFx < 6 * absFy) {
                    resX = 5;
                    resY = 6;
                }
                else {
                    resX = 6;
                    resY = 6;
                }
            }

            // Signs use the same "P" or "-" prefix that Simulation.setup parses.
            if(fx >= 0)
                dxCode = "P" + resX;
            else
                dxCode = "-" + resX;

            if(fy >= 0)
                dyCode = "P" + resY;
            else
                dyCode = "-" + resY;

            // fc is the Manhattan distance, so the power below is 4 × squared distance / Manhattan
            // distance, between about 2.8 and 4 times the straight distance.
            int fc = 0;
            if(fx >= 0)
                fc += fx;
            else
                fc += -fx;

            // Add y.
            if(fy >= 0)
                fc += fy;
            else
                fc += -fy;

            // fc is 0 only when shooter and target share a position; forcing 1 avoids dividing by
            // zero, and the power is then 0.
            if(fc == 0) fc = 1;

            // With fx -30 and fy 12: 4 × (900 + 144) / 42 = 99.
            int power = 4 * (fx * fx + fy * fy) / fc;

            // Below 100 the code carries power plus 100: 99 becomes "199" and 7 becomes "107".
            // Above that the value is sent as is, up to 240.
            if(power < 10)
                powerCode = "10" + power;
            else if(power < 100)
                powerCode = "1" + power;
            else if(power >= 100) {
                // Power is capped at 240.
                if(power >= 240)
                    powerCode = "240";
                else
                    powerCode = "" + power;
            }
        }        
        
        
        /**
         * Helper.
         */
        private void sleep(int mils) {
            // Interruption is swallowed, so callers block for the full time.
            try {
                Thread.sleep(mils);
            }
            catch (InterruptedException e) {
                // Ignore.
            }
        }      
        
        public void quit() { 
            // Record the reached level before exiting.
            if(level != 1) {
                // Only a level above 1 is recorded; a game quit at level 1 adds no score.
                highScores.addScore(level);
            }
            
            // destroyApp is empty here; notifyDestroyed ends the MIDlet.
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        }
                
        private int randomInt(int min, int max) {
            // Reduces a random int modulo (max - min) and adds min; randomInt(0, 10) picks a
            // marble index.
            return Math.abs(random.nextInt()) % (max - min) + min;
        }
        
        public void run() { 
            while (true) {
                // The loop repaints every 50 ms only while another displayable is current. While
                // the canvas is shown, repaints come from the helper threads, timer and key
                // handlers.
                if (midlet.display.getCurrent() != midlet.gameCanvas) {
                    repaint();
                }
                // Polls every 50 ms for the whole life of the MIDlet.
                sleep(50); 
            }
        }
        
        public void vibrate() 
        { 
            // Called for each removed marble and each round result.
            if (midlet.vibrateOn) {
                try {
                    // startVibra(50, 50) asks for 50 ms at level 50; devices without vibration
                    // throw IllegalStateException, which is ignored.
                    DeviceControl.startVibra(50, 50);
                }
                catch (IllegalStateException e1) {
                    // Vibration not available.
                }
            }
        }
        
    }
    
    
    /* One marble on the field. */
    class Marble
    {
    
        /* The side identifier 0 (left) or 1 (right). */
        private int side;
    
    
        /* Index on side. */
        private int index;
    
    
        /* Screen coordinates at canvas in pixels. */
        private int x;
        /**
         * Centre of the sprite; the field bounds and collision boxes are all tested against it.
         */
        private int y;
    
    
        /* Position before the last move. */
        private int prevX;
        private int prevY;
    
    
        /* Speed vector. */
        private int vx;
        private int vy;
    
    
        /* Remaining energy of the current motion. */
        private int energy;
    
    
        /* Sprite. */
        private Image image;
    
    
        /* Whether the marble is still on the field. */
        private boolean alive;
    
    
        /* Level layout number. */
        private int kind;
    
    
        /* Motion count. */
        private int moves;
    
    
        /**
         * Default constructor.
         *
         * @param side
         *            the side (0 or 1).
         * @param index
         *            the index on the side.
         * @param kind
         *            the level layout number.
         * @param image
         *            the sprite.
         */
        public Marble(int side, int index, int kind, Image image) {
            // The sprite is fixed for the marble's life; setup changes only its placement.
            this.image = image;

            setup(side, index, kind);
        }
    
    
        /**
         * Places the marble for the given level layout. Marbles without a
         * position in the layout are removed.
         *
         * @param side the side (0 or 1).
         * @param index the index on the side.
         * @param kind the level layout number, 1 - 20.
         */
        public void setup(int side, int index, int kind) {
            // Each layout stores x,y pairs for up to fifteen indices per side at offsets 2i and 2i
            // + 1. In level 10, side 1, index 4 reads (47,25), indices 6-10 read zeros and are
            // killed, and index 11 reads (36,19). Energy, velocity and move count carry over from
            // earlier play.
            this.side = side;
            this.index = index;

            this.kind = kind;

            // Revived first, so a marble removed last round returns whenever the layout gives it a
            // position.
            alive = true;
            int[][] coords;

            switch(kind) {

                case 1:
                    coords = new int[][] {
                         {45, 67, 62, 67, 77, 67, 30, 87, 62, 87, 94, 87, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                         {30, 18, 62, 18, 94, 18, 45, 37, 62, 37, 77, 37, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                    };
                    // The layouts place no marble at x 0, so a zero x marks an absent slot.
                    x = coords[side][index * 2];
                    y = coords[side][index * 2 + 1];
                    break;

                case 2:
                    coords = new int[][] {
                         {21, 80, 42, 80, 62, 80, 83, 80, 104, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                         {21, 22, 42, 22, 62, 22, 83, 22, 104, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                    };
                    x = coords[side][index * 2];
                    y = coords[side][index * 2 + 1];
                    break;

                case 3:
                    coords = new int[][] {
                         {21, 64, 42, 75, 63, 88, 84, 75, 105, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                         {21, 41, 42, 29, 63, 17, 84, 29, 105, 41, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                    };
                    x = coords[side][index * 2];
                    y = coords[side][index * 2 + 1];
                    break;

                case 4:
                    coords = new int[][] {
                         {19, 63, 47, 52, 78, 52, 35, 80, 62, 88, 91, 80, 104, 63, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                         {19, 40, 35, 20, 62, 15, 62, 39, 62, 64, 89, 20, 104, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                    };
                    x = coords[side][index * 2];
                    y = coords[side][index * 2 + 1];
                    break;

                    case 5:
                        coords = new int[][] {
                             {58, 19, 79, 30, 96, 43, 79, 54, 58, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                             {36, 13, 36, 32, 36, 53, 36, 72, 36, 92, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 6:
                        coords = new int[][] {
                             {15, 92, 37, 69, 54, 50, 72, 50, 88, 31, 112, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                             {15, 11, 37, 31, 63, 43, 63, 57, 88, 69, 112, 92, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 7:
                        coords = new int[][] {
                             {21, 85, 21, 51, 45, 51, 80, 51, 105, 51, 105, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                             {21, 18, 62, 18, 62, 39, 62, 63, 62, 85, 105, 85, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 8:
                        coords = new int[][] {
                             {62, 89, 19, 89, 105, 89, 39, 51, 85, 51, 62, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                             {39, 89, 85, 89, 28, 70, 62, 70, 95, 70, 62, 51, 50, 34, 74, 34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 9:
                        coords = new int[][] {
                             {63, 20, 31, 39, 42, 26, 85, 26, 95, 39, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                             {31, 59, 48, 49, 78, 49, 95, 59, 42, 78, 63, 86, 85, 78, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 10:
                        coords = new int[][] {
                             {26, 64, 47, 64, 78, 64, 47, 84, 78, 84, 98, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                             {26, 44, 47, 44, 78, 44, 98, 44, 47, 25, 78, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 36, 19, 88, 32, 0, 0, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 11:
                        coords = new int[][] {
                             {41, 68, 62, 54, 82, 39, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 89, 28, 0, 0, 0, 0, 0, 0, 0, 0}, 
                             {30, 54, 41, 39, 62, 39, 93, 54, 62, 68, 82, 68, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 12:
                        coords = new int[][] {
                             {18, 51, 43, 51, 62, 51, 82, 51, 106, 51, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 39, 63, 83, 39, 0, 0, 0, 0, 0, 0}, 
                             {18, 14, 43, 14, 62, 14, 82, 14, 106, 14, 18, 88, 43, 88, 62, 88, 82, 88, 106, 88, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 13:
                        coords = new int[][] {
                             {43, 70, 43, 89, 64, 89, 85, 89, 85, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 34, 77, 95, 77, 0, 0, 0, 0, 0, 0}, 
                             {26, 36, 43, 23, 64, 12, 85, 23, 101, 36, 45, 36, 83, 36, 43, 55, 64, 55, 85, 55, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 14:
                        coords = new int[][] {
                             {41, 58, 52, 58, 63, 58, 74, 58, 84, 58, 52, 68, 63, 68, 74, 68, 63, 21, 0, 0, 0, 0, 75, 16, 0, 0, 0, 0, 0, 0, 0, 0}, 
                             {41, 48, 52, 48, 63, 48, 74, 48, 84, 48, 52, 39, 63, 39, 74, 39, 63, 86, 0, 0, 0, 0, 50, 91, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 15:
                        coords = new int[][] {
                             {41, 37, 46, 57, 63, 47, 82, 34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 26, 16, 54, 30, 90, 16, 0, 0, 0, 0}, 
                             {27, 50, 27, 67, 51, 76, 70, 66, 84, 50, 97, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 41, 87, 75, 79, 95, 63, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 16:
                        coords = new int[][] {
                             {32, 76, 63, 76, 93, 76, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 87, 63, 87, 93, 87, 0, 0, 0, 0}, 
                             {32, 31, 63, 31, 93, 31, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 19, 63, 19, 93, 19, 32, 43, 93, 43, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 17:
                        coords = new int[][] {
                             {63, 52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 41, 52, 63, 33, 63, 69, 83, 52, 0, 0, 0, 0}, 
                             {63, 15, 19, 52, 63, 89, 103, 52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19, 15, 19, 89, 103, 15, 103, 89, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 18:
                        coords = new int[][] {
                             {63, 65, 63, 38, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 51, 52, 75, 52, 0, 0, 0, 0, 0, 0, 0, 0}, 
                             {34, 41, 49, 25, 76, 25, 92, 41, 34, 63, 49, 78, 76, 78, 92, 63, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 19:
                        coords = new int[][] {
                             {64, 69, 64, 44, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 54, 69, 76, 69, 0, 0, 0, 0, 0, 0, 0, 0}, 
                             {54, 34, 64, 34, 76, 34, 54, 44, 76, 44, 54, 53, 64, 53, 76, 53, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

                    case 20:
                        coords = new int[][] {
                             {64, 56, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 64, 42, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
                             {21, 14, 105, 14, 21, 90, 105, 90, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        x = coords[side][index * 2];
                        y = coords[side][index * 2 + 1];
                        break;

            }

            // No position in the layout.
            if(x == 0)
                kill();

            // The previous position starts at the new placement.
            prevX = x;
            prevY = y;
        }
    
    
    
        /**
         * Draws the sprite centered on the marble position.
         *
         * @param g
         *            graphics context.
         */
        public void paint(Graphics g) {
            // The image is centred on (x,y), matching the centre-based field and collision checks.
            if(alive) g.drawImage(image, x, y, Graphics.VCENTER | Graphics.HCENTER);
        }
    
    
        /**
         * Gets the x-coordinate of the marble.
         */
        public int x() {
            return x;
        }
    
    
        /**
         * Gets the y-coordinate of the marble.
         */
        public int y() {
            return y;
        }
    
    
        /**
         * Sets current speed.
         */
        public void setVelocity(int vx, int vy) {
            this.vx = vx;
            this.vy = vy;
        }
    
    
        /**
         * The horisontal speed.
         */
        public int vx() {
            return vx;
        }
    
    
        /**
         * The vertical speed.
         */
        public int vy() {
            return vy;
        }
    
    
        /**
         * Moves the marble.
         *
         * @param dx the horizontal shift.
         * @param dy the vertical shift.
         */
        public void move(int dx, int dy) {
            // Remember last position before new move.
            moves ++;

            // The old position is kept and the shift applied without bounds checks;
            // Simulation.removeIfOut handles marbles that leave the field.
            prevX = x;
            prevY = y;
            x += dx;
            y += dy;
        }
    
    
        /**
         * Queries the movement count.
         *
         * @return amount of times has the marble moved.
         */
        public int moves() {
            return moves;
        }
    
    
        /**
         * Sets current energy.
         *
         * @param energy the new energy.
         */
        public void setEnergy(int energy) {
            // Energy can drop below zero, since updateMoving subtracts 3 per step; every check in
            // this code treats zero or less as stopped.
            this.energy = energy;
        }
    
    
        /**
         * Queries current energy.
         */
        public int energy(){
            return energy;
        }
    
    
        /**
         * Queries if the marble is alive.
         *
         * @return true while the marble is on the field.
         */
        public boolean isAlive() {
            // False for slots the level left empty and for marbles knocked off the field.
            return alive;
        }
    
    
        /**
         * Removes the marble.
         */
        public void kill() {
            alive = false;
        }
    
    
        /**
         * Queries the side.
         *
         * @return the side this marble belong to (0 or 1).
         */
        public int side() {
            return side;
        }
    
    
        /**
         * Queries the index on side.
         *
         * @return the index of this marble on its side.
         */
        public int index() {
            return index;
        }
        
    }    
    
}
