import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Start with sound off: the choice is stored and no music plays, in the menu or a level. */
public class SoundOffTest {

    @Test
    public void soundOffIsStoredAndNoPlayerRuns() throws Exception {
        Harness.start(-7);
        assertEquals(20, Harness.firstState);
        // Starting with -7 stores {0, 40} in record A, and no MIDI player exists either before or
        // after state 14.
        assertArrayEquals(new byte[] {0, 40}, Harness.record("A"));
        assertNull(Harness.get("midiPlayer"));
        Harness.press(53);
        Harness.waitState(14);
        assertNull(Harness.get("midiPlayer"));
    }
}
