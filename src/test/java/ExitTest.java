import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/* Exit ends the MIDlet, so it has a JVM of its own. */
public class ExitTest {

    @Test
    public void exitStoresTheLevelReachedAndEndsTheMidlet() {
        Phone.start();
        Phone.set(Phone.canvas, "level", 7);
        Phone.mainMenu(6);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.canvas.highScores.loadScores();
        assertEquals("7", Phone.canvas.highScores.scores[0][1]);
    }
}
