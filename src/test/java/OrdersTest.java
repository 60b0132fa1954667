/*
 * Tests each of the six order keys, 49 to 54, on level 1, and the trap of each level from 1 to 8,
 * with the game at double speed. The MIDlet is started and a new game played once; before each
 * test, freshLevelOne restarts level 1 through the pause menu, so every test begins at the level's
 * banner. Tests pick monsters by position through Harness.select and check tile cells, display
 * tiles and sprite tables through reflection. Some set up their scene by moving the spawn point or
 * by writing into tileGrid directly. Each order must lower its inventory count by exactly one.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The six orders and every trap kind, on the shipped levels 1 to 8. */
public class OrdersTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start(-7);
        Harness.newGame();
    }

    @Before
    public void freshLevelOne() throws Exception {
        // restartLevel sets levelNumber before the pause menu's Restart, so the level loads from
        // scratch.
        Harness.restartLevel(1);
    }

    /** FIRE to play, * for double speed. */
    private static void play() throws Exception {
        Harness.play();
        // The intro is closed by then; key 42 turns run mode on.
        Harness.press(42);
    }

    static boolean onHighLedge(int x, int y, boolean facingRight) {
        // The pixel box of level 1's upper ledge, where monsters walk after spawning.
        return y < 130 && x > 50 && x < 140;
    }

    /** Monsters spawn on the ground left of the earth wall, walking towards it. */
    private static void spawnOnGround() throws Exception {
        // y 280 is the top of tile row 14 (14 × 20 px), the floor that the bottom-exit test
        // clears; the spawn sits 28 px above it.
        Harness.set("spawnX", 120);
        Harness.set("spawnY", 280 - 28);
    }

    /** Gives the selected monster an order and waits for it to take it. */
    private static void order(int key, int m, Harness.Check taken) throws Exception {
        // The inventory slot is the key minus 49, so 49 uses slot 0 and 54 slot 5. Taking an order
        // costs one unit and clears the selection.
        int count = Harness.ints("inventoryCounts")[key - 49];
        Harness.hold(key, "order " + (char) key, taken);
        assertEquals(count - 1, Harness.ints("inventoryCounts")[key - 49]);
        assertEquals(-1, Harness.getInt("selectedMonster"));
    }

    private static byte cell(int x, int y) throws Exception {
        // tileGrid is indexed [column][row] in 20 px cells; 0 is empty, 1 earth, 4 a plank.
        return ((byte[][]) Harness.get("tileGrid"))[x][y];
    }

    private static int tile(int x, int y) throws Exception {
        // The display layer is row-major with 20 columns, so cell (12, 13) is index 12 + 13 × 20 =
        // 272.
        return ((ScrollingMap) Harness.get("mapView")).layers[0][x + y * 20];
    }

    private static boolean placed(char kind) throws Exception {
        char[] kinds = (char[]) Harness.get("spriteKind");
        int[] xs = Harness.ints("spriteX");
        for (int i = 0; i < xs.length; i++) {
            // Entries at the free marker are unused slots and are skipped.
            if (xs[i] != -1979 && kinds[i] == kind) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyIn(int state) throws Exception {
        int[] xs = Harness.ints("monsterPosX");
        byte[] states = (byte[]) Harness.get("monsterState");
        for (int m = 0; m < xs.length; m++) {
            if (xs[m] != -1979 && states[m] == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void ropeLetsTheMonstersDownTheLedge() throws Exception {
        play();
        int m = Harness.select(OrdersTest::onHighLedge);
        // The rope order sets monsterAction to 1; after that come the rope sprite, a monster in
        // state 7 on the rope, and a walker below y 260.
        order(49, m, () -> ((byte[]) Harness.get("monsterAction"))[m] == 1);
        Harness.waitFor("the rope", () -> placed('#'));
        Harness.waitFor("a monster on the rope", () -> anyIn(7));
        Harness.waitFor("a monster on the ground", () -> Harness.walker((x, y, right) -> y > 260) != -1);
    }

    @Test
    public void bridgeLaysPlanksOverTheGap() throws Exception {
        play();
        int m = Harness.select(OrdersTest::onHighLedge);
        order(50, m, () -> ((byte[]) Harness.get("monsterAction"))[m] == 2);
        // Planks fill cells (9, 6) and (10, 6) with 4.
        Harness.waitFor("the planks", () -> cell(9, 6) == 4 && cell(10, 6) == 4);
        assertTrue(placed('"'));
        // the ledge marks on both sides are gone: the monsters cross
        assertEquals(0, cell(9, 5));
        assertEquals(0, cell(10, 5));
        Harness.waitFor("a monster over the gap", () -> Harness.walker((x, y, right) -> x > 230 && y < 130) != -1);
    }

    @Test
    public void blockTurnsTheMonstersBack() throws Exception {
        play();
        int m = Harness.select(OrdersTest::onHighLedge);
        // A blocker stays in state 8 while its block stands, then returns to state 0.
        order(51, m, () -> ((byte[]) Harness.get("monsterState"))[m] == 8);
        Harness.waitFor("the block", () -> placed('$'));
        Harness.waitFor("the blocker to walk again", () -> ((byte[]) Harness.get("monsterState"))[m] == 0);
    }

    @Test
    public void climbRisesUpTheWall() throws Exception {
        spawnOnGround();
        play();
        // A monster on the ground left of x 200, facing right towards the wall.
        int m = Harness.select((x, y, right) -> y > 260 && x < 200 && right);
        order(52, m, () -> ((byte[]) Harness.get("monsterAction"))[m] == 4);
        Harness.waitFor("the climb", () -> ((byte[]) Harness.get("monsterState"))[m] == 4);
        Harness.waitFor("the wall's top", () -> Harness.ints("monsterY")[m] < 220);
        Harness.waitFor("the far side", () -> Harness.ints("monsterX")[m] > 260
                || Harness.ints("monsterPosX")[m] == -1979);
    }

    @Test
    public void digRemovesTheEarthBelow() throws Exception {
        play();
        int m = Harness.select(OrdersTest::onHighLedge);
        order(53, m, () -> ((byte[]) Harness.get("monsterState"))[m] == 5);
        // The cell below the digger is found from its x divided by 20; row 6 is earth before the
        // dig and empty after, in both tileGrid and the display layer.
        int column = Harness.ints("monsterX")[m] / 20;
        assertEquals(1, cell(column, 6));
        Harness.waitFor("the dug cell", () -> cell(column, 6) == 0);
        assertEquals(0, tile(column, 6));
        Harness.waitFor("the fall to the ground", () -> Harness.ints("monsterY")[m] > 260);
    }

    @Test
    public void tunnelOpensTheWall() throws Exception {
        spawnOnGround();
        play();
        int m = Harness.select((x, y, right) -> y > 260 && x < 200 && right);
        order(54, m, () -> ((byte[]) Harness.get("monsterAction"))[m] == 6);
        // The tunnel empties (12, 13) and leaves the earth above it at (12, 12).
        assertEquals(1, cell(12, 13));
        Harness.waitFor("the tunnel", () -> cell(12, 13) == 0);
        assertEquals(0, tile(12, 13));
        assertEquals(1, cell(12, 12));
        Harness.waitFor("the far side", () -> Harness.ints("monsterX")[m] > 260
                || Harness.ints("monsterPosX")[m] == -1979);
    }

    @Test
    public void monstersThatLeaveTheMapAtTheBottomAreGone() throws Exception {
        spawnOnGround();
        play();
        int m = Harness.select((x, y, right) -> y > 260 && x < 200);
        byte[][] grid = (byte[][]) Harness.get("tileGrid");
        // earth down to the map's last row: the digger goes out at the bottom
        grid[Harness.ints("monsterX")[m] / 20][17] = 1;
        order(53, m, () -> ((byte[]) Harness.get("monsterState"))[m] == 5);
        Harness.waitFor("the digger to be gone", () -> Harness.ints("monsterPosX")[m] == -1979);
        // no floor: the others fall out at the bottom, and the level is won
        Harness.set("remainingSpawns", 0);
        for (int x = 1; x < 12; x++) {
            for (int y = 14; y < 18; y++) {
                grid[x][y] = 0;
            }
        }
        Harness.waitState(6);
        Harness.press(53);
        Harness.play();
    }

    @Test
    public void everyTrapKindKillsAMonsterThatWalksIntoIt() throws Exception {
        // Each level spawns at x 250 on the ground. Slot 79 of spriteKind holds the level's trap,
        // with kind 19 plus the level, so level 1 has 20 and level 8 has 27. A monster in any
        // state from 9 to 16 counts as struck.
        for (int level = 1; level <= 8; level++) {
            if (level > 1) {
                Harness.restartLevel(level);
            }
            // spawn beyond the wall, left of the trap, walking into it
            Harness.set("spawnX", 250);
            Harness.set("spawnY", 280 - 28);
            play();
            int kind = ((char[]) Harness.get("spriteKind"))[79];
            assertEquals(19 + level, kind);
            Harness.waitFor("trap " + kind + " to strike", () -> {
                for (int state = 9; state <= 16; state++) {
                    if (anyIn(state)) {
                        return true;
                    }
                }
                return false;
            });
        }
    }
}
