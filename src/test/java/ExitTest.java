import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** The menu's Exit ends the MIDlet; it runs in a JVM of its own. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Harness.start(-7);
        MenuTest.selectEntry(5);
        // no Harness.sync: the host's queue goes with the MIDlet
        MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess().keyPressed(53);
        // The host drops the MIDlet's context once it has been destroyed.
        Harness.waitFor("the host to destroy the MIDlet",
                () -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
        // Exit leaves gameState at 0.
        assertEquals(0, GameScreen.gameState);
    }
}
