/*
 * Plays one game session through its first levels in method-name order: a new game, the cursor and
 * orders on level 0, the level won through its trap, then level 1 and its time limit. All four
 * tests share one MIDlet, and each starts where the previous one left it, so an early failure
 * leaves the later tests in the wrong state. The tests drive the game with key presses and read or
 * write GameScreen's private fields through Harness.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** New game, play on level 0 with its item and trap, level won and time up. In this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start(-7);
    }

    @Test
    public void a_newGameDeletesSavesAndOpensLevelZero() throws Exception {
        // Both stores get a one-byte record first, so the test can see New game delete them.
        for (String name : new String[] {"B", "C"}) {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(new byte[] {9}, 0, 1);
            store.closeRecordStore();
        }
        MenuTest.selectEntry(1);
        Harness.press(53);
        // Harness.press returns only after the host's queue has handled the key, so the banner
        // state can be checked at once, without waitState.
        assertEquals(14, GameScreen.gameState);
        assertNull(Harness.record("B"));
        assertNull(Harness.record("C"));
        assertEquals(0, Harness.getInt("levelNumber"));
        assertTrue((Boolean) Harness.get("dialogOpen"));
        assertTrue(Harness.getInt("pageCount") >= 2);
        // Level 0 starts with one unit in inventory slot 4; test c expects its item to raise this
        // to 2.
        assertEquals(1, Harness.ints("inventoryCounts")[4]);

        Harness.press(53);
        assertEquals(5, GameScreen.gameState);
        // Starting play writes a save to store "B" whose first byte is the level number, 0 here.
        byte[] save = Harness.record("B");
        assertNotNull(save);
        assertEquals(0, save[0]);
        Harness.press(56);
        assertEquals(1, Harness.getInt("pageIndex"));
        Harness.press(53);
        assertFalse((Boolean) Harness.get("dialogOpen"));
    }

    @Test
    public void b_cursorMovesAndSelectsAndOrdersNeedACount() throws Exception {
        int x = Harness.getInt("cursorX");
        int y = Harness.getInt("cursorY");
        // The run loop reads held keys on its own step, so the key stays down until the cursor has
        // moved more than 20 px on both axes.
        Harness.hold(51, "a slant up and right", () -> Harness.getInt("cursorX") > x + 20
                && Harness.getInt("cursorY") < y - 20);
        Harness.hold(54, "the map to scroll", () -> Harness.getInt("cameraX") > 0);

        int m = Harness.select((mx, my, right) -> true);
        assertEquals(1, ((byte[]) Harness.get("monsterSelected"))[m]);
        // order 1 is not part of level 0: its count is the free marker
        Harness.down(49);
        Thread.sleep(200);
        Harness.up(49);
        assertEquals(0, ((byte[]) Harness.get("monsterAction"))[m]);
        assertEquals(-1979, Harness.ints("inventoryCounts")[0]);
        assertEquals(m, Harness.getInt("selectedMonster"));

        // Key 42 toggles runMode on and off.
        Harness.press(42);
        assertTrue((Boolean) Harness.get("runMode"));
        Harness.press(42);
        assertFalse((Boolean) Harness.get("runMode"));
        Harness.hold(48, "the selection to drop", () -> Harness.getInt("selectedMonster") == -1);
        assertEquals(0, ((byte[]) Harness.get("monsterSelected"))[m]);
    }

    @Test
    public void c_itemRaisesItsCountAndTheTrapWinsTheLevel() throws Exception {
        // Run mode stays on for the rest of the class; the item uses slots 98 and 99, and both
        // must reach the free marker.
        Harness.press(42);
        Harness.waitFor("the item to be picked up", () -> Harness.ints("itemX")[99] == -1979
                && Harness.ints("itemX")[98] == -1979);
        assertEquals(2, Harness.ints("inventoryCounts")[4]);
        Harness.waitFor("a monster to die in the trap", () -> {
            for (byte state : (byte[]) Harness.get("monsterState")) {
                // A monster state of 9 or more counts as a death in a trap, the same range
                // OrdersTest checks.
                if (state >= 9) {
                    return true;
                }
            }
            return false;
        });
        // State 6 is the won level, and levelNumber has already moved on to 1 there.
        Harness.waitState(6);
        assertEquals(0, Harness.alive());
        assertEquals(0, Harness.getInt("remainingSpawns"));
        assertEquals(1, Harness.getInt("levelNumber"));
    }

    @Test
    public void d_wonLevelLoadsTheNextAndTimeUpTheSame() throws Exception {
        Harness.press(53);
        assertEquals(14, GameScreen.gameState);
        assertEquals(1, Harness.getInt("levelNumber"));
        assertEquals(5, Harness.getInt("remainingSpawns"));
        Harness.play();
        // With 200 left, the clock runs out into state 16; the right soft key there reloads level
        // 1 with timeLeft reset to 150000.
        Harness.set("timeLeft", 200);
        Harness.waitState(16);
        Harness.press(-7);
        assertEquals(14, GameScreen.gameState);
        assertEquals(1, Harness.getInt("levelNumber"));
        assertEquals(150000, Harness.getInt("timeLeft"));
    }
}
