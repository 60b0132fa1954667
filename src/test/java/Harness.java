import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts GameMidlet once per JVM in MicroEmulator's Headless host and drives the real
 * GameScreen with its own key handlers.
 */
final class Harness {

    static GameScreen screen;
    static int firstState;

    private Harness() {
    }

    /** Starts the MIDlet, answers the sound prompt with the given soft key, waits for the menu. */
    static void start(int softKey) throws Exception {
        // The record store lives in memory, so every JVM starts with no saves. With the system
        // class loader, the tests and the MIDlet share GameMidlet's static fields.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "GameMidlet"});
        waitFor("the game screen", () -> GameMidlet.instance != null
                && Display.getDisplay(GameMidlet.instance).getCurrent() instanceof GameScreen);
        screen = (GameScreen) Display.getDisplay(GameMidlet.instance).getCurrent();
        // This is the state before any key, kept for the prompt check.
        firstState = GameScreen.gameState;
        // The soft key answers the sound prompt, then 53, FIRE, goes on to the menu, state 3.
        press(softKey);
        press(53);
        waitState(3);
    }

    /** A key goes through the host's own event queue, where paints run too, as a key on the phone. */
    static void press(int keyCode) throws Exception {
        down(keyCode);
        up(keyCode);
    }

    static void down(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess().keyPressed(keyCode);
        // Each half waits for the queue, so a key's effect can be seen as soon as press returns.
        sync();
    }

    static void up(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess().keyReleased(keyCode);
        sync();
    }

    /** Waits until the host's event queue has handled what was put in it so far. */
    static void sync() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch only falls once those
        // are handled.
        Display.getDisplay(GameMidlet.instance).callSerially(done::countDown);
        assertTrue("the host's event queue is stuck", done.await(60, TimeUnit.SECONDS));
    }

    /** Holds a key until the condition holds, as the run loop reads held keys on its own step. */
    static void hold(int keyCode, String what, Check check) throws Exception {
        down(keyCode);
        try {
            waitFor(what, check);
        } finally {
            up(keyCode);
        }
    }

    static void waitState(int state) throws Exception {
        waitFor("state " + state, () -> GameScreen.gameState == state);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // The limit is 60 s, polled every 10 ms. The failure message names the state at timeout.
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            assertTrue("timed out waiting for " + what + " (state " + GameScreen.gameState + ")",
                    System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(screen);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(screen, value);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(screen, args);
    }

    /** The first record of a record store, or null when the store is missing or empty. */
    static byte[] record(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Only the first record found is read. An empty store makes nextRecordId throw,
                // which ends in null.
                return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** From the main menu: New game, then FIRE to play and FIRE to close the intro text. */
    static void newGame() throws Exception {
        MenuTest.selectEntry(1);
        press(53);
        waitState(14);
        play();
    }

    /** From play: the pause menu's Restart level loads the given level. */
    static void restartLevel(int level) throws Exception {
        set("levelNumber", level);
        // -6 opens the pause menu, state 4. 54 then moves to entry 1, Restart, and FIRE loads
        // levelNumber.
        press(-6);
        waitState(4);
        press(54);
        assertTrue(getInt("menuSelection") == 1);
        press(53);
        waitState(14);
    }

    /** From a level's banner (state 14): FIRE starts play, FIRE closes the intro text. */
    static void play() throws Exception {
        press(53);
        waitState(5);
        // The intro text is closed only when one is open.
        if ((Boolean) get("dialogOpen")) {
            press(53);
        }
    }

    static int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    static int alive() throws Exception {
        // Counts live monsters with the screen's own countUsed over monsterPosX.
        return (Integer) call("countUsed", new Class<?>[] {int[].class}, get("monsterPosX"));
    }

    /** The first live monster that walks with no order and passes the given test. */
    static int walker(MonsterCheck check) throws Exception {
        int[] posX = ints("monsterPosX");
        byte[] state = (byte[]) get("monsterState");
        byte[] action = (byte[]) get("monsterAction");
        for (int m = 0; m < posX.length; m++) {
            // -1979 marks a free slot. State 0 with action 0 is a plain walker, and facing 1 is
            // rightward.
            if (posX[m] != -1979 && state[m] == 0 && action[m] == 0
                    && check.holds(ints("monsterX")[m], ints("monsterY")[m],
                            ((byte[]) get("monsterFacing"))[m] == 1)) {
                return m;
            }
        }
        return -1;
    }

    interface MonsterCheck {
        boolean holds(int x, int y, boolean facingRight);
    }

    /** Puts the cursor over a walking monster that passes the test and selects it with FIRE. */
    static int select(MonsterCheck check) throws Exception {
        // the run loop moves the cursor while it has speed, which would undo the set below
        waitFor("the cursor to stop", () -> getInt("cursorVelX") == 0 && getInt("cursorVelY") == 0);
        waitFor("a walking monster to select", () -> {
            int m = walker(check);
            if (m == -1) {
                return false;
            }
            set("cursorX", ints("monsterX")[m] - 13);
            set("cursorY", ints("monsterY")[m] - 22);
            // The hold ends when any monster is selected, which may not be m.
            hold(53, "the selection", () -> getInt("selectedMonster") != -1);
            if (getInt("selectedMonster") == m) {
                return true;
            }
            // a neighbour was nearer the cursor: drop it and try again
            hold(48, "the selection to drop", () -> getInt("selectedMonster") == -1);
            return false;
        });
        return getInt("selectedMonster");
    }
}
