import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** The menu's Exit ends the MIDlet; it runs in a JVM of its own. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Harness.start(-7);
        MenuTest.selectEntry(5);
        Harness.press(53);
        assertEquals(0, GameScreen.gameState);
        Harness.waitFor("the host to destroy the MIDlet",
                () -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
    }
}
