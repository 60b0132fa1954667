/*
 * Checks start-up with sound on: the sound prompt answered by the left soft key, the sprites built
 * during loading, the main menu's entries, Instructions and About pages, saving or discarding the
 * sound settings, and the menu's MIDI player. All tests share one MIDlet, started once, and JUnit
 * does not fix their order here. Each test therefore ends back on the main menu (state 3), with no
 * save in "B" and record "A" holding the settings the prompt stored. The other test classes use
 * selectEntry to move the menu cursor.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Start with sound on, loading, the main menu, its pages, sound settings and menu music. */
public class MenuTest {

    /**
     * Read right after the prompt, before any test can change the settings.
     */
    private static byte[] settingsAfterPrompt;

    @BeforeClass
    public static void startWithSoundOn() throws Exception {
        Harness.start(-6);
        settingsAfterPrompt = Harness.record("A");
    }

    @Test
    public void startShowsSoundPromptAndStoresSoundOn() {
        // Harness captures the state as soon as the screen is current: 20, the sound prompt.
        assertEquals(20, Harness.firstState);
        // Record "A" holds sound on as 1, then the volume, 40.
        assertArrayEquals(new byte[] {1, 40}, settingsAfterPrompt);
        assertEquals(3, GameScreen.gameState);
    }

    @Test
    public void loadingBuildsEverySprite() throws Exception {
        Sprite[] sprites = (Sprite[]) Harness.get("sprites");
        // Pairs of image resource number and frame count: each sprite's width is the image width
        // divided by the count, and its height is the whole image height.
        int[][] framed = {{20, 2}, {21, 2}, {22, 2}, {23, 2}, {24, 1}, {25, 3}, {26, 2}, {27, 1},
            {32, 4}, {34, 2}, {35, 2}, {36, 4}, {40, 7}, {41, 2}, {42, 7}, {43, 6}, {44, 6}, {45, 2}};
        for (int[] f : framed) {
            Image image = Image.createImage("/" + f[0]);
            assertEquals("sprite " + f[0], image.getWidth() / f[1], sprites[f[0]].getWidth());
            assertEquals("sprite " + f[0], image.getHeight(), sprites[f[0]].getHeight());
        }
        // Paletted strips, built through loadImageStrip and encodePng: a monster frame is 16 px
        // wide, 18 high, the build strip (sprite 7) 9 px shorter.
        for (int i = 2; i <= 16; i++) {
            assertEquals("sprite " + i, 16, sprites[i].getWidth());
            assertEquals("sprite " + i, i == 7 ? 9 : 18, sprites[i].getHeight());
        }
        Image[] images = (Image[]) Harness.get("images");
        for (int i : new int[] {33, 37, 38, 39, 50}) {
            assertNotNull("image " + i, images[i]);
        }
        assertNotNull(Harness.get("mapTileImage"));
        assertEquals(2, ((Sprite) Harness.get("hudSprite")).getFrameSequenceLength());
        assertEquals(2, ((Sprite) Harness.get("menuSprite")).getFrameSequenceLength());
        assertTrue((Boolean) Harness.get("initialized"));
    }

    @Test
    public void menuWalksSixEntriesAndOffersContinueOnlyWithASave() throws Exception {
        // With no save in "B", the selection starts at 1, and key 54 steps right through 1 to 5
        // and wraps back to 1, skipping 0.
        assertEquals(1, Harness.getInt("menuSelection"));
        int[] rightward = {2, 3, 4, 5, 1};
        for (int expected : rightward) {
            Harness.press(54);
            assertEquals(expected, Harness.getInt("menuSelection"));
        }
        // Key 52 steps left, wrapping from 1 to 5.
        Harness.press(52);
        assertEquals(5, Harness.getInt("menuSelection"));
        Harness.press(54);
        assertEquals(1, Harness.getInt("menuSelection"));

        // A record in "B" makes entry 0 reachable; the finally block deletes it so later tests see
        // no save.
        RecordStore store = RecordStore.openRecordStore("B", true);
        store.addRecord(new byte[] {0}, 0, 1);
        store.closeRecordStore();
        try {
            // Leaving the sound settings goes back through showMainMenu, which looks for a save.
            selectEntry(4);
            Harness.press(53);
            // State 8 is the sound settings; the right soft key leaves them and rebuilds the menu.
            Harness.waitState(8);
            Harness.press(-7);
            Harness.waitState(3);
            // With a save, the menu opens on 0, and the walk wraps between 0 and 5.
            assertEquals(0, Harness.getInt("menuSelection"));
            Harness.press(52);
            assertEquals(5, Harness.getInt("menuSelection"));
            Harness.press(54);
            assertEquals(0, Harness.getInt("menuSelection"));
        } finally {
            RecordStore.deleteRecordStore("B");
        }
        // Once the save is gone, leaving the settings again puts the cursor back on 1.
        selectEntry(4);
        Harness.press(53);
        Harness.press(-7);
        assertEquals(1, Harness.getInt("menuSelection"));
    }

    @Test
    public void instructionsAndAboutTurnPagesAndReturnToTheirEntry() throws Exception {
        selectEntry(2);
        Harness.press(53);
        assertEquals(11, GameScreen.gameState);
        int pages = Harness.getInt("pageCount");
        assertTrue(pages >= 2);
        // One press more than there are pages shows that the index stops at the last page; the
        // same holds going back to 0 with key 50.
        for (int i = 0; i < pages + 1; i++) {
            Harness.press(56);
        }
        assertEquals(pages - 1, Harness.getInt("pageIndex"));
        for (int i = 0; i < pages + 1; i++) {
            Harness.press(50);
        }
        assertEquals(0, Harness.getInt("pageIndex"));
        // Leaving returns to the menu with the selection still on the entry that was opened.
        Harness.press(53);
        assertEquals(3, GameScreen.gameState);
        assertEquals(2, Harness.getInt("menuSelection"));

        selectEntry(3);
        Harness.press(53);
        assertEquals(12, GameScreen.gameState);
        // About has a single page, so key 56 leaves the index at 0; the left soft key also leaves.
        assertEquals(1, Harness.getInt("pageCount"));
        Harness.press(56);
        assertEquals(0, Harness.getInt("pageIndex"));
        Harness.press(-6);
        assertEquals(3, GameScreen.gameState);
        assertEquals(3, Harness.getInt("menuSelection"));
    }

    @Test
    public void soundSettingsSaveWithRightSoftAndDiscardWithLeftSoft() throws Exception {
        openSettings();
        // Key 56 moves to the volume row. Each press changes the volume by 5, clamped: from 40,
        // twenty presses would reach 140 but stop at 100, and twenty-five down stop at 0. One
        // press up then gives 5; key 50 returns to the sound row, and FIRE turns sound off.
        Harness.press(56);
        for (int i = 0; i < 20; i++) {
            Harness.press(54);
        }
        assertEquals(100, Harness.getInt("volume"));
        for (int i = 0; i < 25; i++) {
            Harness.press(52);
        }
        assertEquals(0, Harness.getInt("volume"));
        Harness.press(54);
        Harness.press(50);
        Harness.press(53);
        assertFalse((Boolean) Harness.get("soundOn"));
        // The right soft key saves the settings as {0, 5}.
        Harness.press(-7);
        assertEquals(3, GameScreen.gameState);
        assertArrayEquals(new byte[] {0, 5}, Harness.record("A"));

        openSettings();
        // Sound goes back on and the volume up to 10; the left soft key then restores off and 5
        // and leaves "A" unwritten.
        Harness.press(53);
        Harness.press(56);
        Harness.press(54);
        assertTrue((Boolean) Harness.get("soundOn"));
        assertEquals(10, Harness.getInt("volume"));
        Harness.press(-6);
        assertEquals(3, GameScreen.gameState);
        assertFalse((Boolean) Harness.get("soundOn"));
        assertEquals(5, Harness.getInt("volume"));
        assertArrayEquals(new byte[] {0, 5}, Harness.record("A"));

        // back to the settings the prompt stored
        openSettings();
        Harness.press(53);
        Harness.press(56);
        // Seven steps of 5 take the volume from 5 to 40, and the right soft key stores {1, 40}
        // again.
        for (int i = 0; i < 7; i++) {
            Harness.press(54);
        }
        Harness.press(-7);
        assertArrayEquals(new byte[] {1, 40}, Harness.record("A"));
    }

    @Test
    public void menuMusicPlaysOnlyWithSoundOn() throws Exception {
        assertTrue((Boolean) Harness.get("soundOn"));
        Player player = (Player) Harness.get("midiPlayer");
        assertNotNull(player);
        assertEquals(Player.STARTED, player.getState());
        // The player runs at the volume stored in the second byte of "A".
        assertEquals(Harness.record("A")[1], Harness.getInt("volume"));

        openSettings();
        // FIRE on the sound row turns sound off and drops the player to null; a second FIRE turns
        // it on with a newly started player, and the left soft key discards the change.
        Harness.press(53);
        assertNull(Harness.get("midiPlayer"));
        Harness.press(53);
        player = (Player) Harness.get("midiPlayer");
        assertEquals(Player.STARTED, player.getState());
        Harness.press(-6);
        assertEquals(3, GameScreen.gameState);
    }

    private static void openSettings() throws Exception {
        selectEntry(4);
        Harness.press(53);
        assertEquals(8, GameScreen.gameState);
        // the settings keep the row they were left on
        if (Harness.getInt("settingsSelection") != 0) {
            Harness.press(50);
        }
    }

    static void selectEntry(int entry) throws Exception {
        // Six presses cover the whole wrapping menu; if the entry is never reached, for example 0
        // without a save, the assert fails.
        for (int i = 0; i < 6 && Harness.getInt("menuSelection") != entry; i++) {
            Harness.press(54);
        }
        assertEquals(entry, Harness.getInt("menuSelection"));
    }
}
