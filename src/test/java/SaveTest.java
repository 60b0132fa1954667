/*
 * Drives the running game through Harness key presses and field reads to check the pause menu,
 * Save and quit followed by Continue, and the win after the last level. All three tests share one
 * game session, so the name-ascending method order matters: each test starts from where the one
 * before it left off. Test a ends by resuming play, b saves and restores record "B", and c checks
 * that winning removes that record.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The pause menu, Save and quit, Continue, and the ending after level 23. In this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * Runs once for the whole class, so every test sees the same game and the same stored records.
     */
    @BeforeClass
    public static void start() throws Exception {
        Harness.start(-7);
        Harness.newGame();
    }

    @Test
    public void a_pauseMenuContinuesRestartsAndOpensSoundSettings() throws Exception {
        Harness.press(-7);
        assertEquals(4, GameScreen.gameState);
        // Pressing 54 steps the selection forward from 0 and wraps after entry 3, so the menu has
        // four entries in a ring.
        int[] rightward = {1, 2, 3, 0};
        for (int expected : rightward) {
            Harness.press(54);
            assertEquals(expected, Harness.getInt("menuSelection"));
        }
        // Pressing 52 from entry 0 wraps backward to entry 3.
        Harness.press(52);
        assertEquals(3, Harness.getInt("menuSelection"));
        // Pressing 54 from entry 3 wraps to entry 0, and confirming that entry leaves the menu for
        // state 5.
        Harness.press(54);
        Harness.press(53);
        assertEquals(5, GameScreen.gameState);

        // Reopens the menu, then two steps forward reach entry 2, which leads to state 19.
        Harness.press(-6);
        Harness.press(54);
        Harness.press(54);
        Harness.press(53);
        assertEquals(19, GameScreen.gameState);
        // Coming back from state 19 lands on the menu with the selection reset to 0.
        Harness.press(-7);
        assertEquals(4, GameScreen.gameState);
        assertEquals(0, Harness.getInt("menuSelection"));

        // The clock must fall after entry 0 is confirmed, which shows that play really resumed.
        int time = Harness.getInt("timeLeft");
        Harness.press(53);
        Harness.waitFor("the clock to run", () -> Harness.getInt("timeLeft") < time);
        // A restart resets the clock to 120000 and leaves no monster alive.
        Harness.restartLevel(0);
        assertEquals(120000, Harness.getInt("timeLeft"));
        assertEquals(0, Harness.alive());
        Harness.play();
    }

    @Test
    public void b_saveAndQuitThenContinueBringsTheLevelBack() throws Exception {
        Harness.restartLevel(1);
        Harness.play();
        Harness.press(42);
        int m = Harness.select(OrdersTest::onHighLedge);
        // Turns a pixel x into a tile column; for example, x 130 gives column 6.
        int column = Harness.ints("monsterX")[m] / 20;
        Harness.hold(53, "the dig", () -> ((byte[]) Harness.get("monsterState"))[m] == 5);
        Harness.waitFor("the dug cell", () -> ((byte[][]) Harness.get("tileGrid"))[column][6] == 0);
        // a second basket with another amount, and a selected monster, go into the save
        Harness.ints("itemY")[98] = 20;
        ((char[]) Harness.get("itemKind"))[98] = 5;
        ((char[]) Harness.get("itemAmount"))[98] = 3;
        Harness.ints("itemX")[98] = 30;
        Harness.select((x, y, right) -> true);

        Harness.press(-6);
        assertEquals(4, GameScreen.gameState);
        int time = Harness.getInt("timeLeft");
        // Copies are taken so the snapshot holds the values from before the save.
        int[] counts = Harness.ints("inventoryCounts").clone();
        int[] posX = Harness.ints("monsterPosX").clone();
        int[] posY = Harness.ints("monsterPosY").clone();
        // From entry 0, one step back reaches entry 3 (Save and quit), which stores record "B" and
        // returns to state 3.
        Harness.press(52);
        assertEquals(3, Harness.getInt("menuSelection"));
        Harness.press(53);
        assertEquals(3, GameScreen.gameState);
        assertNotNull(Harness.record("B"));
        assertEquals(0, Harness.getInt("menuSelection"));

        Harness.press(53);
        assertEquals(14, GameScreen.gameState);
        assertEquals(1, Harness.getInt("levelNumber"));
        assertEquals(time, Harness.getInt("timeLeft"));
        assertArrayEquals(counts, Harness.ints("inventoryCounts"));
        assertEquals(0, ((byte[][]) Harness.get("tileGrid"))[column][6]);
        // Layer 0 is flat with 20 cells per row, so the dug cell at row 6, column 4 sits at index
        // 124.
        assertEquals(0, ((ScrollingMap) Harness.get("mapView")).layers[0][column + 6 * 20]);
        // each monster comes back in its own slot, so the selection stays on the same monster
        assertArrayEquals(posX, Harness.ints("monsterPosX"));
        assertArrayEquals(posY, Harness.ints("monsterPosY"));
        int[] itemX = Harness.ints("itemX");
        char[] amounts = (char[]) Harness.get("itemAmount");
        for (int i = 0; i < itemX.length; i++) {
            // Slots whose x is -1979 are skipped; the basket placed at x 30 must keep amount 3,
            // and every other basket must have 1.
            if (itemX[i] != -1979) {
                assertEquals(itemX[i] == 30 ? 3 : 1, amounts[i]);
            }
        }
        Harness.play();
    }

    @Test
    public void c_winningTheLastLevelShowsTheEnding() throws Exception {
        Harness.restartLevel(23);
        // With no spawns left, the level can be won straight away.
        Harness.set("remainingSpawns", 0);
        Harness.press(53);
        Harness.waitState(6);
        assertEquals(24, Harness.getInt("levelNumber"));
        assertNotNull(Harness.record("B"));
        // Entering the ending deletes save "B", so nothing is left to Continue.
        Harness.press(53);
        assertEquals(15, GameScreen.gameState);
        assertNull(Harness.record("B"));
        assertNotNull(Harness.get("gameOverImage"));
        assertTrue(Harness.getInt("pageCount") >= 1);
        Harness.press(53);
        assertEquals(3, GameScreen.gameState);
        assertEquals(1, Harness.getInt("menuSelection"));
    }
}
