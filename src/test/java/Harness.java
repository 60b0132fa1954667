import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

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
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "GameMidlet"});
        waitFor("the game screen", () -> GameMidlet.instance != null
                && Display.getDisplay(GameMidlet.instance).getCurrent() instanceof GameScreen);
        screen = (GameScreen) Display.getDisplay(GameMidlet.instance).getCurrent();
        firstState = GameScreen.gameState;
        press(softKey);
        press(53);
        waitState(3);
    }

    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
    }

    /** Holds a key until the condition holds, as the run loop reads held keys on its own step. */
    static void hold(int keyCode, String what, Check check) throws Exception {
        screen.keyPressed(keyCode);
        try {
            waitFor(what, check);
        } finally {
            screen.keyReleased(keyCode);
        }
    }

    static void waitState(int state) throws Exception {
        waitFor("state " + state, () -> GameScreen.gameState == state);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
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
                return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
