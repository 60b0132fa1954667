/*
 * Runs the whole game on one full-screen 240 by 320 canvas. A background thread, started once the
 * first sound prompt is answered, ticks every 40 ms and advances splash, asset loading, menus and
 * play according to the integer gameState. paint draws the same states, and keyPressed/keyReleased
 * turn keypad events into flags, held-direction bits and state changes. During play, monsters,
 * placed sprites, pickup items and particles live in parallel fixed-size static arrays indexed by
 * slot, and monsters move over a per-cell collision grid that digging and building rewrite. Levels
 * come from resource files, text from a keyed string table, and settings and saves from record
 * stores; sprite strips become images by building paletted image bytes in memory. Nearly all state
 * is static and shared by the tick thread and the key callbacks, so call order matters, for
 * example loadLevel must run before saved values are restored.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run can serve as the 40 ms tick loop. The GameCanvas constructor is
 * called with false, so ordinary keypad events still reach keyPressed and keyReleased.
 */
final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Full-screen picture behind the splash, loading screen and main-menu screens. The splash
     * countdown replaces it with /s.png, and the drawing code checks it for null before use.
     */
    static Image splashImage;
    /**
     * Ending artwork for state 15. It is loaded when the last level is passed and set back to null
     * when that screen is left.
     */
    private static Image gameOverImage;
    /**
     * Shared scratch text buffer used by HUD numbers, dialog loading, justifyLine and page
     * drawing. Callers reset it with setLength(0) first, so its contents only last until the next
     * user.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Image bank indexed by fixed resource numbers. 50 holds the digit strip, 33 the cursor, 37
     * the bottom bar and 38/39 the top HUD corners. Slots 2 to 16 hold images only briefly, while
     * their strips are turned into sprites during loading.
     */
    private static Image[] images = new Image[52];
    /**
     * Sprite bank of 52 slots filled in state 17. A placed sprite's kind char doubles as its index
     * here ('"' is 34, '#' is 35, '$' is 36, and chars 20 to 27 use slots 20 to 27). Monster
     * animations sit in slots 2 to 16.
     */
    private static Sprite[] sprites = null;
    /**
     * Two-frame arrow pair drawn on both sides of the current menu entry; its height centres it
     * vertically in a panel.
     */
    private static Sprite hudSprite = null;
    private static int hudSpriteHeight;
    /**
     * Two-frame end cap for panels and buttons. Its width and height set menuSpriteWidth and
     * panelHeight, which most layouts use.
     */
    private static Sprite menuSprite = null;
    private static int menuSpriteWidth;
    /**
     * Panel height taken from the cap sprite; the half height is used when sizing text pages.
     */
    private static int panelHeight;
    private static int panelHalfHeight;
    /**
     * Cursor box size in map pixels, set to 26 by 26 during loading. Used to clamp the cursor to
     * the map and to find its centre when selecting a monster.
     */
    private static int cursorWidth;
    private static int cursorHeight;
    /**
     * Tile sheet for the level map, loaded from /0. Its width divided by 20 gives the number of
     * tiles in one sheet row.
     */
    private static Image mapTileImage;
    /**
     * Expected loading steps. State 17 shows loadProgress against this total as a percentage.
     */
    private static int loadTotal = 0;
    /**
     * Loading steps done so far, counted by pumpFrame.
     */
    private static int loadProgress = 0;
    /**
     * Memo of string-table lookups, filled by getCachedText so repeated paints do not rescan the
     * resource.
     */
    private Hashtable stringCache = new Hashtable();
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Font last set through setFont. Width measurements use it, so it has to match the font on the
     * Graphics being drawn.
     */
    private static Font currentFont = smallFont;
    /**
     * Text row height, fixed once from the small font: baseline plus 2. Page layouts add 1 more
     * pixel per row.
     */
    private int lineHeight = currentFont.getBaselinePosition() + 2;
    /**
     * Current screen. In the code below, 20 is the sound prompt and 1 the splash, 17 loading, 3
     * the main menu, 8 settings from the menu and 11/12 text pages. During a level, 14 is the
     * level banner, 5 play, 4 the pause menu, 19 settings, 6 level cleared, 16 time out and 15 the
     * ending. 0 is used while switching, and run and paint then do nothing for it.
     */
    static int gameState;
    /**
     * Millisecond countdown for the splash and loading screens. Each tick subtracts 40, so 3000
     * lasts 75 ticks, and pressing select sets it to 0 to skip the wait.
     */
    private static int delayTicks = 3000;
    /**
     * Time at which the last tick finished. run waits until 40 ms have passed since then.
     */
    private static long lastFrameTime = 0L;
    /**
     * Thread running the tick loop. run keeps looping only while this field refers to the thread
     * executing it.
     */
    private Thread gameThread;
    /**
     * Game action of the last key, with 9999 meaning none. Soft keys are given 9999 because they
     * have no game action.
     */
    private static int lastGameAction = 9999;
    /**
     * Held directions and fire during play, stored as GameCanvas *_PRESSED constants used as bit
     * flags. They are set and cleared by key events, not read from getKeyStates.
     */
    private static int moveKeyBits = 0;
    /**
     * True between a key press and its release. updateKeyFlags reports no key at all while it is
     * false.
     */
    private static boolean keyHeld = false;
    /**
     * Raw code of the last press, or 9999 after clearKeyState.
     */
    private static int lastKeyCode = 0;
    /**
     * Per-press flags derived by updateKeyFlags from lastKeyCode and lastGameAction. Handlers test
     * these rather than raw key codes.
     */
    private static boolean keySoftLeft;
    private static boolean keySoftRight;
    private static boolean keySelect;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyUp;
    private static boolean keyDown;
    /**
     * Digit flags used in play: 0 deselects the monster and 1 to 6 spend the matching tool.
     */
    private static boolean key0;
    private static boolean key1;
    private static boolean key2;
    private static boolean key3;
    private static boolean key4;
    private static boolean key5;
    private static boolean key6;
    /**
     * Ping-pong counter from -3 to 3 advanced on each paint of the level banner. Its absolute
     * value makes the arrows bob by up to 3 px.
     */
    private static int animFrame = 0;
    /**
     * Arrow nudge after a menu move. It is set to -3, run adds 1 per tick until it reaches 0, and
     * paint shifts the arrow by its absolute value: 3, 2, 1, then 0 px.
     */
    private int menuSlideLeft = 0;
    private int menuSlideRight = 0;
    /**
     * Fade phase: 0 none, 1 bars closing, 2 bars opening. paint advances both the phase and
     * fadeStep.
     */
    private static int fadeMode = 0;
    /**
     * Bar progress from 0 to 10; at 10 the bars cover the whole screen.
     */
    private static int fadeStep = 0;
    /**
     * Store "A", holding one settings record.
     */
    private static RecordStore settingsStore = null;
    /**
     * Store of the current save operation. hasSave sets it back to null after its check.
     */
    private static RecordStore saveStore = null;
    /**
     * CRC-32 lookup table with 256 entries, built once in the static initializer.
     */
    private static int[] crcTable;
    /**
     * Write position in pngBuffer, advanced by writeInt32 and encodePng.
     */
    private static int pngPos;
    /**
     * Offset of the current chunk's type field. Each chunk CRC covers the bytes from here up to
     * pngPos.
     */
    private static int chunkStart;
    /**
     * Scratch buffer for one generated image; it is set to null after the image is created.
     */
    private static byte[] pngBuffer;
    /**
     * Fixed leading bytes copied to the start of each generated image. encodePng then overwrites
     * offsets 19 and 23 with the frame width and height.
     */
    private static byte[] pngHeader = new byte[]{
        (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
        0, 0, 0, 0x0D,
        0x49, 0x48, 0x44, 0x52,
        0, 0, 0, 0, 0, 0, 0, 0,
        (byte) 0x08, 3, 0, 0, 0,
    };
    /**
     * Fixed closing bytes appended after the last chunk of each generated image.
     */
    private static byte[] pngTrailer = new byte[]{
        0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82,
    };
    /**
     * Shared random source for spawn timing, item phases and particle scatter.
     */
    private static Random random;
    /**
     * Sound setting. When it is false, playMidi returns without creating a player.
     */
    private static boolean soundOn;
    /**
     * Music volume, 0 to 100 in steps of 5, passed straight to VolumeControl.
     */
    private static byte volume;
    /**
     * Current music player, or null. stopMusic stops it and releases it.
     */
    private Player midiPlayer = null;
    /**
     * Collision grid size in cells. It equals the map size in tiles because both use 20-pixel
     * cells.
     */
    private static int mapCols;
    private static int mapRows;
    /**
     * Collision cells indexed [x][y]. Game code writes through setCell so that changes are
     * recorded for saving.
     */
    private static byte[][] tileGrid;
    /**
     * Indices y*mapCols+x of collision cells changed since the level loaded. Free entries hold
     * -1979, and setCell fills the first free entry, so used entries sit at the front.
     */
    private static int[] changedCells;
    /**
     * Tile renderer for the current level; resetMap sets it back to null.
     */
    private ScrollingMap mapView = null;
    /**
     * Wrapped lines of the open dialog, text page or ending text.
     */
    private static Vector textLines;
    /**
     * Rows that fit on one page of the current text.
     */
    private static int linesPerPage;
    /**
     * Zero-based page shown.
     */
    private static int pageIndex;
    /**
     * Number of pages, rounded up from lines divided by linesPerPage.
     */
    private static int pageCount;
    /**
     * True while a level's intro dialog is shown during play. Simulation stops and keys page
     * through the dialog instead.
     */
    private static boolean dialogOpen;
    /**
     * Width of the dialog text area; 220 leaves 10 px on each side.
     */
    private static int panelWidth;
    /**
     * Height of the last drawn dialog box, recomputed by drawDialog.
     */
    private static int textBlockHeight;
    /**
     * Left edge of the dialog text area: (240 - 220) / 2 = 10.
     */
    private static int panelX;
    /**
     * Top of the last drawn dialog box. The ending screen also offsets its text by this value.
     */
    private static int textBlockY;
    /**
     * Capacity of the placed-sprite table; every sprite* array shares the same slot index.
     */
    private static final int MAX_SPRITES = 80;
    /**
     * Map x of each placed sprite, with -1979 marking a free slot.
     */
    private static int[] spriteX;
    private static int[] spriteY;
    /**
     * x where a bridge sprite started extending; the bridge line is drawn from here to spriteX.
     */
    private static int[] spriteStartX;
    private static int[] spriteStartY;
    private static int[] spriteTimer;
    /**
     * Lower end, in map pixels, of the vertical line a '#' sprite extends downward; monsters in
     * state 7 descend to it.
     */
    private static int[] spriteLimitY;
    /**
     * 1 for right, 0 for left. For the bridge kind it is also the sprite frame.
     */
    private static byte[] spriteFacing;
    /**
     * Sprite kind. The char code is also the slot in the sprites bank that gives its image.
     */
    private static char[] spriteKind;
    private static byte[] spriteAux1;
    /**
     * Animation counter. Depending on the kind, it counts up to a limit or swings between -3 and 3
     * and is halved to get a frame.
     */
    private static byte[] spriteFrame;
    private static byte[] spriteAux2;
    /**
     * Behaviour phase: 0 initial or playing its trigger animation, 2 growing or returning, 1
     * finished and able to react to monsters.
     */
    private static byte[] spriteMode;
    /**
     * Sprite object shared from the bank for each slot, so painting sets its position and frame
     * every time before drawing.
     */
    private static Sprite[] spriteImages;
    /**
     * Frame size of the kind's sprite, stored as bytes, so frames wider than 127 px would wrap.
     */
    private static byte[] spriteWidth;
    private static byte[] spriteHeight;
    /**
     * Capacity of the monster table; every monster* array shares the same slot index.
     */
    private static final int MAX_MONSTERS = 30;
    /**
     * Horizontal position in eighths of a pixel (pixel << 3), with -1979 marking a free slot.
     */
    private static int[] monsterPosX;
    private static int[] monsterPosY;
    /**
     * Pixel position of the monster's bottom centre, kept equal to monsterPosX >> 3 and
     * monsterPosY >> 3.
     */
    private static int[] monsterX;
    private static int[] monsterY;
    /**
     * Horizontal step per walking tick in eighths of a pixel, so ±8 means 1 px per tick;
     * flipMonsterFacing sets the sign.
     */
    private static byte[] monsterStepX;
    /**
     * Sideways push in eighths of a pixel, added on falling ticks and cleared on landing.
     */
    private static byte[] monsterPushX;
    /**
     * Downward speed in eighths of a pixel per tick. It grows by 4 each airborne tick until it is
     * 20 or more and is reset on the floor.
     */
    private static byte[] monsterFallSpeed;
    /**
     * Animation tick within the current state. It runs up to the state's frame count minus one,
     * and paint divides it to get the frame.
     */
    private static int[] monsterTimer;
    /**
     * 1 faces right (positive x), 0 faces left (sprite mirrored).
     */
    private static byte[] monsterFacing;
    /**
     * Sprite slot of the '#' line a monster in state 7 is descending.
     */
    private static int[] monsterTarget;
    /**
     * Behaviour state. 0 walks and falls; 1, 2 and 8 place sprites when their animation ends; 4
     * climbs, 5 digs down, 6 digs sideways and 7 descends a line. 9 to 16 are terminal and free
     * the slot after their animation.
     */
    private static byte[] monsterState;
    /**
     * Queued tool from 1 to 6, applied when moveMonster finds the matching terrain; paint shows it
     * as a balloon.
     */
    private static byte[] monsterAction;
    /**
     * 1 on the monster currently controlled, drawn with a yellow box.
     */
    private static byte[] monsterSelected;
    private static boolean[] monsterOnLedge;
    /**
     * Whether the last moveMonster call found floor below the target; this decides between falling
     * and walking.
     */
    private static boolean[] monsterOnFloor;
    /**
     * Size of the current animation frame, refreshed by setMonsterFrame. Half the width centres
     * the sprite on monsterX.
     */
    private static byte[] monsterWidth;
    private static byte[] monsterHalfWidth;
    private static byte[] monsterHeight;
    /**
     * Animation sprite chosen for each monster's state, shared from the bank.
     */
    private static Sprite[] monsterSprites;
    /**
     * Slot of the controlled monster, or -1 when the cursor is active.
     */
    private static int selectedMonster;
    /**
     * Top-left of the spawner in map pixels; monsters appear 13 px right and 27 px down from it.
     */
    private static int spawnX;
    private static int spawnY;
    /**
     * Milliseconds until the next spawn, reduced by 40 per simulation step.
     */
    private static int spawnCooldown;
    /**
     * Spawner animation counter from 0 to 6, halved to give frames 0 to 3.
     */
    private static int animTick;
    /**
     * Monsters still to spawn this level. The level counts as cleared only after it reaches 0.
     */
    private static int remainingSpawns;
    private static int spawnParam;
    /**
     * Tool counts for keys 1 to 6. -1979 means the tool is absent this level, and the HUD skips
     * it.
     */
    private static int[] inventoryCounts;
    /**
     * Capacity of the pickup table.
     */
    private static final int MAX_ITEMS = 100;
    /**
     * Map x of each pickup, with -1979 marking a free slot.
     */
    private static int[] itemX;
    private static int[] itemY;
    /**
     * Pickup kind, used both as the icon frame and as the inventoryCounts index it adds to.
     */
    private static char[] itemKind;
    /**
     * How much of the tool a pickup grants.
     */
    private static char[] itemAmount;
    /**
     * Bob counter swinging between -4 and 4; its absolute value offsets the drawn y.
     */
    private static byte[] itemPhase;
    /**
     * Capacity of the particle table.
     */
    private static final int MAX_PARTICLES = 200;
    /**
     * Particle position in pixels, with -1979 marking a free slot.
     */
    private static int[] particleX;
    private static int[] particleY;
    /**
     * Particle velocity in tenths of a pixel per tick.
     */
    private static int[] particleVelX;
    private static int[] particleVelY;
    /**
     * Amount added to the velocity on each tick.
     */
    private static int[] particleAccX;
    private static int[] particleAccY;
    /**
     * Fill colour for plain square particles.
     */
    private static int[] particleColor;
    /**
     * Edge length of the particle square in pixels.
     */
    private static int[] particleSize;
    /**
     * Ticks left before the slot is freed.
     */
    private static int[] particleLife;
    /**
     * Optional image per particle, drawn centred; spawnParticle clears it.
     */
    private static Image[] particleImages;
    /**
     * Frame counter from 0 to 3 for sprite particles, halved when drawn.
     */
    private static int[] particleFrame;
    /**
     * Optional animated sprite per particle; it takes precedence over the image and the colour
     * square.
     */
    private static Sprite[] particleSprites;
    /**
     * Three colours picked at random for dig-down particles.
     */
    private static int[] digDownColors;
    /**
     * Three colours picked at random for sideways-dig particles and state-10 particles.
     */
    private static int[] debrisColors;
    /**
     * Set once state 17 has loaded every asset, so the next pass only waits.
     */
    private static boolean initialized;
    /**
     * Whether store "B" holds a save. The main menu enables item 0 only when it does.
     */
    private static boolean hasSave;
    /**
     * Direction and fire flags copied from moveKeyBits at the start of each play tick.
     */
    private static boolean moveLeft;
    private static boolean moveRight;
    private static boolean moveUp;
    private static boolean moveDown;
    private static boolean actionHeld;
    /**
     * Top-left of the cursor box in map pixels.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Cursor velocity in pixels per tick; it decays by 1 toward 0 on every tick.
     */
    private static int cursorVelX;
    private static int cursorVelY;
    /**
     * When true, each tick runs the simulation twice and the camera follows twice as fast; '*'
     * toggles it.
     */
    private static boolean runMode;
    private static int deathCount;
    /**
     * Zero-based level index. It picks the resource /n.b and the intro dialog /n.d.
     */
    private static int levelNumber;
    /**
     * Level time left in milliseconds; play subtracts 40 per simulation step.
     */
    private static int timeLeft;
    /**
     * Map size in tiles, read from the level header.
     */
    private static int mapWidthTiles;
    private static int mapHeightTiles;
    /**
     * Map size in pixels, 20 per tile.
     */
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * Requests a redraw of the bottom tool bar on the next play frame.
     */
    private static boolean needsRedraw;
    /**
     * Top-left of the view in map pixels.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Colour handed to the tile renderer as its background.
     */
    private static int mapBackgroundColor;
    /**
     * Highlighted entry of whichever menu is open, main or pause.
     */
    private static int menuSelection;
    /**
     * Highlighted settings row: 0 sound, 1 volume.
     */
    private static int settingsSelection;
    /**
     * Menu labels read once in the constructor. The index matches the actions in keyPressed.
     */
    private Vector mainMenuItems = null;
    private Vector optionMenuItems = null;
    /**
     * Entry counts, used for wrap-around when moving through the menus.
     */
    private static int mainMenuCount;
    private static int optionMenuCount;
    /**
     * Countdown from 250 in steps of 40 per paint. While positive, it lifts the end-of-level
     * banner above centre.
     */
    private int fadeOffset;

    // Free slots in all object tables hold -1979.
    static {
        // Table-driven CRC-32 with the reflected polynomial. Each entry is one byte value run
        // through eight shift steps, so crc32 can then process a whole byte per lookup.
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            int bit = 8;
            // Eight steps per byte: shift right and xor in the polynomial when the bit shifted out
            // was 1.
            while (--bit >= 0) {
                if ((c & 1) != 0) {
                    c = 0xEDB88320 ^ c >>> 1;
                    continue;
                }
                c >>>= 1;
            }
            crcTable[i] = c;
        }
        random = new Random();
        tileGrid = null;
        changedCells = null;
        dialogOpen = false;
        panelWidth = 220;
        textBlockHeight = 0;
        // Centres the 220-px dialog area: x 10.
        panelX = (240 - panelWidth) / 2;
        textBlockY = 0;
        // All object tables are allocated once here at their fixed maximum sizes and reused for
        // every level; loadLevel only marks their slots free.
        spriteX = new int[MAX_SPRITES];
        spriteY = new int[MAX_SPRITES];
        spriteStartX = new int[MAX_SPRITES];
        spriteStartY = new int[MAX_SPRITES];
        spriteTimer = new int[MAX_SPRITES];
        spriteLimitY = new int[MAX_SPRITES];
        spriteFacing = new byte[MAX_SPRITES];
        spriteKind = new char[MAX_SPRITES];
        spriteAux1 = new byte[MAX_SPRITES];
        spriteFrame = new byte[MAX_SPRITES];
        spriteAux2 = new byte[MAX_SPRITES];
        spriteMode = new byte[MAX_SPRITES];
        spriteImages = new Sprite[MAX_SPRITES];
        spriteWidth = new byte[MAX_SPRITES];
        spriteHeight = new byte[MAX_SPRITES];
        monsterPosX = new int[MAX_MONSTERS];
        monsterPosY = new int[MAX_MONSTERS];
        monsterX = new int[MAX_MONSTERS];
        monsterY = new int[MAX_MONSTERS];
        monsterStepX = new byte[MAX_MONSTERS];
        monsterPushX = new byte[MAX_MONSTERS];
        monsterFallSpeed = new byte[MAX_MONSTERS];
        monsterTimer = new int[MAX_MONSTERS];
        monsterFacing = new byte[MAX_MONSTERS];
        monsterTarget = new int[MAX_MONSTERS];
        monsterState = new byte[MAX_MONSTERS];
        monsterAction = new byte[MAX_MONSTERS];
        monsterSelected = new byte[MAX_MONSTERS];
        monsterOnLedge = new boolean[MAX_MONSTERS];
        monsterOnFloor = new boolean[MAX_MONSTERS];
        monsterWidth = new byte[MAX_MONSTERS];
        monsterHalfWidth = new byte[MAX_MONSTERS];
        monsterHeight = new byte[MAX_MONSTERS];
        monsterSprites = new Sprite[MAX_MONSTERS];
        // Six tool slots, matching keys 1 to 6 in play.
        inventoryCounts = new int[6];
        itemX = new int[MAX_ITEMS];
        itemY = new int[MAX_ITEMS];
        itemKind = new char[MAX_ITEMS];
        itemAmount = new char[MAX_ITEMS];
        itemPhase = new byte[MAX_ITEMS];
        particleX = new int[MAX_PARTICLES];
        particleY = new int[MAX_PARTICLES];
        particleVelX = new int[MAX_PARTICLES];
        particleVelY = new int[MAX_PARTICLES];
        particleAccX = new int[MAX_PARTICLES];
        particleAccY = new int[MAX_PARTICLES];
        particleColor = new int[MAX_PARTICLES];
        particleSize = new int[MAX_PARTICLES];
        particleLife = new int[MAX_PARTICLES];
        particleImages = new Image[MAX_PARTICLES];
        particleFrame = new int[MAX_PARTICLES];
        particleSprites = new Sprite[MAX_PARTICLES];
        digDownColors = new int[]{0x593A2C, 0xC4803B, 0x724A29};
        debrisColors = new int[]{0x08FDFF, 0x60F9FF, 0x16AEB0};
        initialized = false;
    }

    /**
     * Counts one loading step and forces an immediate repaint, so the percentage in state 17
     * updates while the tick thread is busy loading.
     */
    private void pumpFrame() {
        loadProgress++;
        repaint();
        serviceRepaints();
    }

    /**
     * Fills several bank slots from one strip file; slot indices[i] receives the strip's i-th
     * frame, so the strip needs at least indices.length frames. The load is skipped when the first
     * slot already holds an image, and a strip that fails to load leaves every slot as it was.
     */
    private void loadImageSet(int[] indices, String path, byte[] palette) {
        int length = indices.length;
        if (images[indices[0]] != null) {
            return;
        }
        Image[] loaded;
        if ((loaded = loadImageStrip(path, palette)) != null) {
            for (int i = 0; i < length; i++) {
                images[indices[i]] = loaded[i];
            }
        }
    }

    /**
     * Looks up a key in the /s.b table by linear scan: an int entry count, then that many
     * key/value pairs in DataInput UTF form. Returns the trimmed value, or null when the key is
     * absent or reading fails. The resource is reopened and rescanned on every call, which is why
     * getCachedText exists for repeated keys.
     */
    private String loadText(String key) {
        InputStream stream = null;
        failed:
        {
            DataInputStream dataStream;
            int count;
            Throwable e;
            try {
                stream = getClass().getResourceAsStream("/s.b");
                // The first int is the number of key/value pairs that follow.
                count = (dataStream = new DataInputStream(stream)).readInt();
            } catch (Throwable e1) {
                e = e1;
                break failed;
            }
            while (true) {
                notFound:
                {
                    String value;
                    try {
                        // A count of 0 means every pair was read without a match.
                        if (count <= 0) {
                            break notFound;
                        }
                        String entryKey = dataStream.readUTF();
                        String entryValue = dataStream.readUTF();
                        // Both strings of each pair have to be read to reach the next key, even
                        // when the key does not match.
                        if (!entryKey.equals(key)) {
                            count--;
                            continue;
                        }
                        value = entryValue.trim();
                    } catch (Throwable e1) {
                        e = e1;
                        break;
                    }
                    // Closes the stream before returning the match; a failure to close is ignored.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Throwable e1) {
                        }
                    }
                    return value;
                }
                // Reached when the table ran out without a match: close and return null.
                if (stream != null) {
                    try {
                        stream.close();
                        return null;
                    } catch (Throwable e1) {
                        return null;
                    }
                }
                return null;
            }
        }
        // Reached when opening or reading the header failed; e holds the cause but is only used to
        // leave the block.
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable e) {
            }
        }
        return null;
    }

    /**
     * Memoizes loadText by key so per-frame paint code does not rescan the string table. The first
     * lookup of a key does the scan; later ones are a Hashtable hit.
     */
    private String getCachedText(String key) {
        if (stringCache.containsKey(key)) {
            return (String) stringCache.get(key);
        }
        String value = loadText(key);
        stringCache.put(key, value);
        return value;
    }

    /**
     * Starts /mm.mid looping without end unless a player is already in STARTED state, so repeated
     * calls from menu code do not restart the tune. playMidi itself does nothing when sound is
     * off.
     */
    private void playMenuMusic() {
        if (!(midiPlayer != null && midiPlayer.getState() == Player.STARTED)) {
            playMidi("/mm.mid", -1);
        }
    }

    /**
     * Keeps currentFont in step with the Graphics font so stringWidth measurements match what gets
     * drawn.
     */
    private static void setFont(Graphics graphics, Font font) {
        currentFont = font;
        graphics.setFont(currentFont);
    }

    /**
     * Draws the text once 1 px lower in a dark shade and then in the caller's colour at y,
     * restoring that colour afterwards, which gives a drop shadow under the glyphs.
     */
    private static void drawOutlinedString(String text, int x, int y,
            Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0x770B2C);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres within the current clip, not the screen. With clip x 0 and width 240, a 100-px
     * string starts at x 70.
     */
    private static void drawCenteredOutlined(String text, int y, Graphics graphics) {
        drawOutlinedString(text,
                graphics.getClipX()
                        + (graphics.getClipWidth() - currentFont.stringWidth(text))
                                / 2, y, graphics);
    }

    /**
     * images[50] is a strip of 12 equal glyphs in the order of the lookup string. Each glyph is
     * shown by clipping to its cell and drawing the whole strip shifted left by index times glyph
     * width; for '7' with 8-px glyphs the strip goes to x - 56. Characters outside the set only
     * advance x by 3, and glyphs advance by width plus 1. The clip is left on the last glyph.
     */
    private static void drawDigits(String text, int x, int y, Graphics graphics) {
        Image image = images[50];
        int digitWidth = images[50].getWidth() / 12;
        int height = images[50].getHeight();
        for (int i = 0; i < text.length(); i++) {
            int index;
            // indexOf returns -1 for spaces or other characters, which become narrow gaps.
            if ((index = "0123456789/:".indexOf(text.charAt(i))) < 0) {
                x += 3;
            } else {
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(image, x - digitWidth * index, y, Graphics.TOP | Graphics.LEFT);
                x += digitWidth + 1;
            }
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars and drops U+FEFF marks. Any
     * lead byte from 0xE0 up is read as a three-byte sequence. Example: bytes C3 A9 give (0x03 <<
     * 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] bytes) {
        int length;
        char[] chars = new char[length = bytes.length];
        int count = 0;
        for (int i = 0; i < length; i++) {
            int code;
            if ((code = bytes[i] & 0xFF) >= 0x80) {
                if (code < 0xE0) {
                    i++;
                    code = (code & 0x1F) << 6 | bytes[i] & 0x3F;
                } else {
                    i++;
                    int partial = (code & 0xF) << 12 | (bytes[i] & 0x3F) << 6;
                    i++;
                    // A decoded U+FEFF is skipped and does not take a slot in chars.
                    if ((code = partial | bytes[i] & 0x3F) == 0xFEFF) {
                        continue;
                    }
                }
            }
            chars[count++] = (char) code;
        }
        // Only the filled part of the array is used, because multi-byte sequences produce fewer
        // chars than bytes.
        return new String(chars, 0, count);
    }

    /**
     * Tick loop of the thread started from the sound prompt. It spins with yield and acts only
     * when at least 40 ms have passed and this canvas is the displayed one, so nothing advances
     * while another screen is shown. Each tick handles the current gameState, and lastFrameTime is
     * taken after the work, so the 40 ms gap runs from the end of the previous tick.
     */
    public final void run() {
        while (gameThread == Thread.currentThread()) {
            Thread.yield();
            // Display.getCurrent comparison pauses the loop while another Displayable is shown.
            if (System.currentTimeMillis() - lastFrameTime >= 40L
                    && Display.getDisplay(GameMidlet.instance).getCurrent() == this) {
                switch (gameState) {
                    case 1:
                        // Splash countdown: 3000 ms at 40 per tick gives about 75 ticks.
                        if (delayTicks > 0) {
                            delayTicks -= 40;
                            break;
                        }
                        // Switches to loading. /s.png replaces the splash, and delayTicks 0 lets
                        // state 17 open the menu as soon as loading ends.
                        gameState = 17;
                        splashImage = null;
                        System.gc();
                        splashImage = loadImage("/s.png");
                        delayTicks = 0;
                        repaint();
                        break;
                    case 2:
                        // Particle-only animation over the splash; it hands over to loading once
                        // every particle slot is free.
                        updateParticles();
                        if (countUsed(particleX) == 0) {
                            gameState = 17;
                        }
                        repaint();
                        break;
                    case 3:
                        // The main menu repaints from here only while an arrow nudge is running;
                        // key handlers repaint on their own.
                        if (menuSlideLeft == 0 && menuSlideRight == 0) {
                            break;
                        }
                        if (menuSlideLeft != 0) {
                            menuSlideLeft++;
                        }
                        if (menuSlideRight != 0) {
                            menuSlideRight++;
                        }
                        repaint();
                        break;
                    case 4:
                        // The pause menu repaints every tick because the game frame is drawn
                        // behind it.
                        if (menuSlideLeft != 0) {
                            menuSlideLeft++;
                        }
                        if (menuSlideRight != 0) {
                            menuSlideRight++;
                        }
                        repaint();
                        break;
                    case 5: {
                        // Play advances only while no intro dialog is open; the frame is still
                        // repainted below.
                        if (!dialogOpen && gameState != 4 && gameState != 19) {
                            handleInput:
                            {
                                if (gameState == 5) {
                                    // Takes this tick's held-key state from the bits that
                                    // keyPressed and keyReleased maintain.
                                    moveLeft = (moveKeyBits & LEFT_PRESSED) != 0;
                                    moveRight = (moveKeyBits & RIGHT_PRESSED) != 0;
                                    moveUp = (moveKeyBits & UP_PRESSED) != 0;
                                    moveDown = (moveKeyBits & DOWN_PRESSED) != 0;
                                    actionHeld = (moveKeyBits & FIRE_PRESSED) != 0;
                                    // With a monster selected, the camera follows it instead of
                                    // the cursor, and digit keys spend tools on it.
                                    if (selectedMonster != -1) {
                                        // Camera scroll per tick: 1 px, 2 in run mode, plus 1 more
                                        // when the monster faces the edge being approached.
                                        int step = 1;
                                        if (runMode) {
                                            step++;
                                        }
                                        // Keeps the monster at least 120 px from the left edge of
                                        // the view. Monster at 300 with camera at 200 gives 180 <
                                        // 200, so the camera moves to 199, or further if the
                                        // monster faces left.
                                        if (monsterX[selectedMonster] - 120 < cameraX) {
                                            cameraX -= step;
                                            if (monsterFacing[selectedMonster] == 0
                                                    && monsterX[selectedMonster] - 120 < cameraX) {
                                                cameraX--;
                                            }
                                        }
                                        if (monsterX[selectedMonster] + 120 > cameraX + 240) {
                                            cameraX += step;
                                            if (monsterFacing[selectedMonster] == 1
                                                    && monsterX[selectedMonster] + 120 > cameraX + 240) {
                                                cameraX++;
                                            }
                                        }
                                        // Vertical margins are 160 px. The bottom test adds the
                                        // monster height because monsterY is the monster's feet.
                                        if (monsterY[selectedMonster] - 160 < cameraY) {
                                            cameraY -= step;
                                        }
                                        if (monsterY[selectedMonster] + monsterHeight[selectedMonster] + 160 > cameraY + 320) {
                                            cameraY += step;
                                        }
                                        // Clamping after the scroll keeps the follow from
                                        // revealing space outside the map.
                                        clampCamera();
                                        // Key 0 hands control back to the cursor, placed on the
                                        // monster.
                                        if (key0) {
                                            centerCameraOnMonster();
                                            clearMonsterSelection();
                                            clearKeyState();
                                        } else if (monsterState[selectedMonster] == 0
                                                && monsterAction[selectedMonster] == 0) {
                                            // Tools are only applied to an idle monster (state 0,
                                            // nothing queued). Key n spends inventoryCounts[n-1].
                                            // Actions 1, 2, 4 and 6 are queued for moveMonster to
                                            // start at the right terrain; keys 3 and 5 start their
                                            // state at once. Each use also gives control back to
                                            // the cursor.
                                            if (key1) {
                                                // <= 0 also catches the -1979 marker of a tool that
                                                // is absent from this level; input handling ends
                                                // without spending anything.
                                                if (inventoryCounts[0] <= 0) {
                                                    break handleInput;
                                                }
                                                inventoryCounts[0]--;
                                                monsterAction[selectedMonster] = 1;
                                                centerCameraOnMonster();
                                                clearMonsterSelection();
                                                // Clearing the held bits stops a still-held
                                                // direction key from moving the cursor once control
                                                // returns to it.
                                                moveKeyBits = 0;
                                            }
                                            if (key2) {
                                                if (inventoryCounts[1] <= 0) {
                                                    break handleInput;
                                                }
                                                inventoryCounts[1]--;
                                                monsterAction[selectedMonster] = 2;
                                                centerCameraOnMonster();
                                                clearMonsterSelection();
                                                moveKeyBits = 0;
                                            }
                                            if (key3) {
                                                if (inventoryCounts[2] <= 0) {
                                                    break handleInput;
                                                }
                                                inventoryCounts[2]--;
                                                // Key 3 starts state 8 at once. When its animation
                                                // ends, updateMonsters places a '$' sprite ahead if
                                                // there is floor there.
                                                monsterState[selectedMonster] = 8;
                                                setMonsterFrame(selectedMonster);
                                                centerCameraOnMonster();
                                                clearMonsterSelection();
                                                moveKeyBits = 0;
                                            }
                                            if (key4) {
                                                if (inventoryCounts[3] <= 0) {
                                                    break handleInput;
                                                }
                                                inventoryCounts[3]--;
                                                monsterAction[selectedMonster] = 4;
                                                centerCameraOnMonster();
                                                clearMonsterSelection();
                                                moveKeyBits = 0;
                                            }
                                            if (key5) {
                                                if (inventoryCounts[4] <= 0) {
                                                    break handleInput;
                                                }
                                                inventoryCounts[4]--;
                                                // snap to the middle of the current tile column
                                                int oldX = monsterX[selectedMonster];
                                                // For non-negative x the floor is never above oldX,
                                                // so the else branch runs: 47 floors to 40 and
                                                // becomes 50.
                                                monsterX[selectedMonster] = oldX / 20 * 20;
                                                if (oldX < monsterX[selectedMonster]) {
                                                    monsterX[selectedMonster] -= 10;
                                                } else {
                                                    monsterX[selectedMonster] += 10;
                                                }
                                                // Keep the fixed-point position in step: 50 px is
                                                // 400 eighths.
                                                monsterPosX[selectedMonster] = monsterX[selectedMonster] << 3;
                                                // Moving 2 px down puts the feet inside the tile
                                                // below, where the dig-down state tests and clears
                                                // cells.
                                                monsterY[selectedMonster] += 2;
                                                monsterPosY[selectedMonster] = monsterY[selectedMonster] << 3;
                                                // Key 5 starts digging down (state 5) at once.
                                                monsterState[selectedMonster] = 5;
                                                setMonsterFrame(selectedMonster);
                                                centerCameraOnMonster();
                                                clearMonsterSelection();
                                                moveKeyBits = 0;
                                            }
                                            if (key6) {
                                                // Key 6 queues a sideways dig, which moveMonster
                                                // starts when the monster meets a wall.
                                                if (inventoryCounts[5] > 0) {
                                                    inventoryCounts[5]--;
                                                    monsterAction[selectedMonster] = 6;
                                                    centerCameraOnMonster();
                                                    clearMonsterSelection();
                                                    moveKeyBits = 0;
                                                    clearKeyState();
                                                }
                                            } else {
                                                clearKeyState();
                                            }
                                        }
                                    } else {
                                        // Cursor mode: the cursor moves with velocity that gains 2
                                        // per tick while held, capped near ±6, and decays by 1 per
                                        // tick. Action selects the nearest monster under its
                                        // centre.
                                        clampCursorCamera();
                                        if (cursorVelX != 0) {
                                            // Clamp to the map's pixel bounds after each move.
                                            if ((cursorX += cursorVelX) < 0) {
                                                cursorX = 0;
                                            }
                                            if (cursorX + cursorWidth > mapPixelWidth) {
                                                cursorX = mapPixelWidth - cursorWidth;
                                            }
                                            // Decay toward zero by 1 per tick, so releasing a key
                                            // stops the cursor within a few ticks.
                                            if (cursorVelX < 0) {
                                                cursorVelX++;
                                            } else {
                                                cursorVelX--;
                                            }
                                        }
                                        if (cursorVelY != 0) {
                                            if ((cursorY += cursorVelY) < 0) {
                                                cursorY = 0;
                                            }
                                            if (cursorY + cursorHeight > mapPixelHeight) {
                                                cursorY = mapPixelHeight - cursorHeight;
                                            }
                                            if (cursorVelY < 0) {
                                                cursorVelY++;
                                            } else {
                                                cursorVelY--;
                                            }
                                        }
                                        // A held key adds 2 per tick while under the cap. Net of
                                        // the decay, speed climbs by 1 per tick.
                                        if (moveLeft && cursorVelX > -6) {
                                            cursorVelX -= 2;
                                        }
                                        if (moveRight && cursorVelX < 6) {
                                            cursorVelX += 2;
                                        }
                                        if (moveUp && cursorVelY > -6) {
                                            cursorVelY -= 2;
                                        }
                                        if (moveDown && cursorVelY < 6) {
                                            cursorVelY += 2;
                                        }
                                        // Fire selects the monster nearest the cursor centre, if
                                        // any is close enough.
                                        if (actionHeld) {
                                            int monster;
                                            if ((monster = findMonsterAt(cursorX + cursorWidth / 2,
                                                    cursorY + cursorHeight / 2)) != -1) {
                                                clearMonsterSelection();
                                                monsterSelected[monster] = 1;
                                                needsRedraw = true;
                                                selectedMonster = monster;
                                            }
                                            // The press is consumed whether or not a monster was
                                            // found.
                                            moveKeyBits = 0;
                                            clearKeyState();
                                        }
                                    }
                                }
                            }
                            // One simulation step. Run mode repeats the whole sequence, so
                            // monsters, effects and the level clock all run twice as fast.
                            updateMonsters();
                            ageItems();
                            updateSprites();
                            updateParticles();
                            updateTimer();
                            if (runMode) {
                                updateMonsters();
                                ageItems();
                                updateSprites();
                                updateParticles();
                                updateTimer();
                            }
                        }
                        // Repaints even while a dialog is open, since the dialog is drawn over the
                        // game frame.
                        repaint();
                        break;
                    }
                    case 6:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 19:
                        // These states animate only through paint, for example banner slides and
                        // arrow bobbing.
                        repaint();
                        break;
                    case 17:
                        // Asset loading runs on the first pass only; later visits just wait out
                        // delayTicks.
                        if (!initialized) {
                            playMenuMusic();
                            // 75 is the expected number of loading steps for the percentage;
                            // pumpFrame counts one step for each image and sprite.
                            loadTotal = 75;
                            playMenuMusic();
                            // Plain images loaded under their own numbers: the digits, the
                            // bottom-bar icons, the cursor and the HUD pieces.
                            int[] indices = {50, 51, 33, 37, 38, 39};
                            int length = indices.length;
                            for (int i = 0; i < length; i++) {
                                pumpFrame();
                                System.gc();
                                images[indices[i]] = loadImage(new StringBuffer().append("/").append(indices[i]).toString());
                            }
                            (sprites = new Sprite[52])[35] = loadSprite("/35", 2, 1);
                            sprites[36] = loadSprite("/36", 4, 1);
                            sprites[34] = loadSprite("/34", 2, 1);
                            sprites[42] = loadSprite("/42", 7, 1);
                            sprites[40] = loadSprite("/40", 7, 1);
                            sprites[41] = loadSprite("/41", 2, 1);
                            sprites[44] = loadSprite("/44", 6, 1);
                            sprites[45] = loadSprite("/45", 2, 1);
                            sprites[43] = loadSprite("/43", 6, 1);
                            sprites[32] = loadSprite("/32", 4, 1);
                            sprites[20] = loadSprite("/20", 2, 1);
                            sprites[21] = loadSprite("/21", 2, 1);
                            sprites[22] = loadSprite("/22", 2, 1);
                            sprites[23] = loadSprite("/23", 2, 1);
                            sprites[24] = loadSprite("/24", 1, 1);
                            sprites[25] = loadSprite("/25", 3, 1);
                            sprites[26] = loadSprite("/26", 2, 1);
                            sprites[27] = loadSprite("/27", 1, 1);
                            // The run-mode indicator has a fixed spot at the top right and is only
                            // repositioned here.
                            sprites[45].setPosition(204, 1);
                            System.gc();
                            hudSprite = loadSprite("/sma.png", 2, 1);
                            hudSpriteHeight = hudSprite.getHeight();
                            // 75 bytes give 25 palette colours for /s.p. Its strips become monster
                            // animation sprites 2 to 8.
                            byte[] palette = loadResourceBytes("s.pal", 75);
                            loadImageSet(new int[]{2, 3, 4, 5, 6, 7, 8}, "/s.p", palette);
                            sprites[2] = makeSprite(images[2], 4, 1);
                            sprites[3] = makeSprite(images[3], 2, 1);
                            sprites[4] = makeSprite(images[4], 2, 1);
                            sprites[5] = makeSprite(images[5], 2, 1);
                            sprites[6] = makeSprite(images[6], 1, 1);
                            sprites[7] = makeSprite(images[7], 2, 1);
                            sprites[8] = makeSprite(images[8], 2, 1);
                            // The source images can be dropped because each Sprite keeps its own
                            // reference; only the bank slots are cleared.
                            images[2] = null;
                            images[3] = null;
                            images[4] = null;
                            images[5] = null;
                            images[6] = null;
                            images[7] = null;
                            images[8] = null;
                            System.gc();
                            // 45 bytes give 15 colours for the second monster strip set, which
                            // becomes sprites 9 to 16.
                            byte[] palette2 = loadResourceBytes("sd.pal", 45);
                            loadImageSet(new int[]{9, 10, 11, 12, 13, 14, 15, 16}, "/sd.p", palette2);
                            sprites[9] = makeSprite(images[9], 2, 1);
                            sprites[10] = makeSprite(images[10], 2, 1);
                            sprites[11] = makeSprite(images[11], 2, 1);
                            sprites[12] = makeSprite(images[12], 1, 1);
                            sprites[13] = makeSprite(images[13], 3, 1);
                            sprites[14] = makeSprite(images[14], 2, 1);
                            sprites[15] = makeSprite(images[15], 2, 1);
                            sprites[16] = makeSprite(images[16], 3, 1);
                            images[9] = null;
                            images[10] = null;
                            images[11] = null;
                            images[12] = null;
                            images[13] = null;
                            images[14] = null;
                            images[15] = null;
                            images[16] = null;
                            System.gc();
                            mapTileImage = loadImage("/0");
                            loadImage("/b.png");
                            // Cursor size matches the 26 by 26 fallback rectangle drawn when image
                            // 33 is missing.
                            cursorWidth = 26;
                            cursorHeight = 26;
                            initialized = true;
                        }
                        if (delayTicks > 0) {
                            delayTicks -= 40;
                            break;
                        }
                        // After the menu opens, continue skips the lastFrameTime update, so state
                        // 3 is handled on the very next loop pass.
                        showMainMenu();
                        continue;
                    default:
                        break;
                }
                lastFrameTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * -6 and -7 are the left and right soft keys. Digit keys share codes with directions, so key2
     * is also up, key4 left, key5 select and key6 right.
     */
    private static void updateKeyFlags(int code) {
        // Every flag requires keyHeld, so a call made after release clears them all. Abs also
        // matches a positive code of the same number.
        keySoftLeft = keyHeld && Math.abs(code) == Math.abs(-6);
        keySoftRight = keyHeld && Math.abs(code) == Math.abs(-7);
        // Select, arrows and keypad keys 4, 6, 2 and 8 count either by raw code or through the
        // device's game-action mapping.
        keySelect = keyHeld && (code == KEY_NUM5 || lastGameAction == FIRE);
        keyLeft = keyHeld && (code == KEY_NUM4 || lastGameAction == LEFT);
        keyRight = keyHeld && (code == KEY_NUM6 || lastGameAction == RIGHT);
        keyUp = keyHeld && (code == KEY_NUM2 || lastGameAction == UP);
        keyDown = keyHeld && (code == KEY_NUM8 || lastGameAction == DOWN);
        key0 = keyHeld && code == KEY_NUM0;
        key1 = keyHeld && code == KEY_NUM1;
        key2 = keyHeld && code == KEY_NUM2;
        key3 = keyHeld && code == KEY_NUM3;
        key4 = keyHeld && code == KEY_NUM4;
        key5 = keyHeld && code == KEY_NUM5;
        key6 = keyHeld && code == KEY_NUM6;
    }

    /**
     * Sets the "no key" code 9999 and recomputes the flags, which makes every flag false even
     * while keyHeld is still true. keyPressed re-reads lastKeyCode between its passes, so clearing
     * here also stops a later pass from acting on the same press after a state change.
     */
    private static void clearKeyState() {
        lastKeyCode = 9999;
        lastGameAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Handles a press in three passes over gameState, refreshing the flags from lastKeyCode before
     * each one. A pass may change gameState, and the next pass then sees the new state. That is
     * why handlers call clearKeyState once they act: the press must not be used twice.
     */
    protected final void keyPressed(int keyCode) {
        keyHeld = true;
        lastKeyCode = keyCode;
        lastGameAction = 9999;
        // Soft keys (±6, ±7) are kept out of getGameAction so they never double as a direction or
        // fire.
        if (Math.abs(lastKeyCode) != Math.abs(-6)
                && Math.abs(lastKeyCode) != Math.abs(-7)) {
            lastGameAction = getGameAction(lastKeyCode);
        }
        int code = lastKeyCode;
        // First pass: screens that exist before the tick thread runs or while it is loading.
        switch (gameState) {
            case 1:
            case 17:
                updateKeyFlags(code);
                // Select skips the splash or loading wait.
                if (keySelect) {
                    delayTicks = 0;
                }
                break;
            // Sound prompt: left soft key turns sound on, right turns it off. Either answer is
            // saved and starts the splash.
            case 20:
                if (Math.abs(code) == Math.abs(-6)) {
                    soundOn = true;
                    saveSettings();
                    gameState = 1;
                    delayTicks = 3000;
                    playMenuMusic();
                }
                if (Math.abs(code) == Math.abs(-7)) {
                    soundOn = false;
                    saveSettings();
                    gameState = 1;
                    delayTicks = 3000;
                    repaint();
                    serviceRepaints();
                }
                clearKeyState();
                repaint();
                // The tick thread is created here, once the prompt is answered. Before that only
                // paint and key events run.
                if (gameState == 1) {
                    gameThread = new Thread(this);
                    gameThread.start();
                }
                break;
            default:
                break;
        }
        // Second pass: menus and text pages.
        code = lastKeyCode;
        updateKeyFlags(code);
        switch (gameState) {
            case 3:
                if (keyLeft) {
                    menuSlideLeft = -3;
                    // Wrap left. The lowest index is 0 only when a save exists, otherwise 1, so
                    // item 0 is skipped; without a save, moving left from 1 goes to mainMenuCount
                    // - 1 = 5.
                    if (menuSelection > (hasSave ? 0 : 1)) {
                        menuSelection--;
                    } else {
                        menuSelection = mainMenuCount - 1;
                    }
                    clearKeyState();
                    repaint();
                    break;
                }
                if (keyRight) {
                    menuSlideRight = -3;
                    // Wrap right, back to 0 or 1 by the same rule.
                    menuSelection = menuSelection < mainMenuCount - 1
                            ? menuSelection + 1
                            : hasSave ? 0 : 1;
                    clearKeyState();
                    repaint();
                    break;
                }
                if (keySelect) {
                    // Entries by index: 0 loads save "B", 1 deletes stores "B" and "C" and starts
                    // level 0, 2 opens the instructions page, 3 the credits page, 4 settings, 5
                    // exits.
                    if (menuSelection == 0) {
                        // waitFade blocks until the closing bars cover the screen; gameState 0
                        // then keeps run and paint idle while the level loads.
                        waitFade();
                        gameState = 0;
                        // loadGame calls loadLevel itself, which leaves gameState at the level
                        // banner (14).
                        loadGame("B");
                    }
                    if (menuSelection == 1) {
                        waitFade();
                        gameState = 0;
                        try {
                            RecordStore.deleteRecordStore("B");
                        } catch (Exception e) {
                        }
                        try {
                            RecordStore.deleteRecordStore("C");
                        } catch (Exception e) {
                        }
                        stopMusic();
                        levelNumber = 0;
                        deathCount = 0;
                        needsRedraw = true;
                        loadLevel();
                    } else if (menuSelection == 2) {
                        // The page height leaves room for two and a half panel heights: 320 minus
                        // 2 * panelHeight minus half of it.
                        loadDialog("/ins.d", 320 - (2 * panelHeight + panelHalfHeight));
                        gameState = 11;
                    } else if (menuSelection == 3) {
                        textLines = null;
                        System.gc();
                        // The credits page is built in code from six fixed lines and paged like a
                        // dialog.
                        textLines = new Vector();
                        // Rows per page as in loadDialog: height over row height, minus one.
                        linesPerPage = (320 - (2 * panelHeight + panelHalfHeight)) / (lineHeight + 1) - 1;
                        textLines.addElement("Easter Nightmare");
                        textLines.addElement("(c)2009");
                        textLines.addElement("");
                        textLines.addElement("Developed by");
                        textLines.addElement("Example Studio");
                        textLines.addElement("www.studio.example");
                        // Rounds pages up: 6 lines with 5 per page give 1 + 1 = 2 pages.
                        pageCount = textLines.size() / linesPerPage
                                + (textLines.size() % linesPerPage > 0 ? 1 : 0);
                        pageIndex = 0;
                        gameState = 12;
                    } else if (menuSelection == 4) {
                        gameState = 8;
                    } else if (menuSelection == 5) {
                        gameState = 0;
                        GameMidlet.exitApp();
                    }
                    // gameState is still 0 only after the exit request, which skips the repaint.
                    if (gameState != 0) {
                        clearKeyState();
                        repaint();
                    }
                }
                break;
            case 4:
                // Pause menu with wrap-around at both ends. Entries: 0 resumes, 1 restarts the
                // level, 2 opens settings during play (19), 3 saves to "B" and returns to the main
                // menu.
                if (keyLeft) {
                    menuSlideLeft = -3;
                    if (menuSelection > 0) {
                        menuSelection--;
                    } else {
                        menuSelection = optionMenuCount - 1;
                    }
                    clearKeyState();
                    repaint();
                    break;
                }
                if (keyRight) {
                    menuSlideRight = -3;
                    if (menuSelection < optionMenuCount - 1) {
                        menuSelection++;
                    } else {
                        menuSelection = 0;
                    }
                    clearKeyState();
                    repaint();
                    break;
                }
                if (keySelect) {
                    if (menuSelection == 0) {
                        gameState = 5;
                    }
                    if (menuSelection == 1) {
                        loadLevel();
                    }
                    if (menuSelection == 2) {
                        gameState = 19;
                    }
                    if (menuSelection == 3) {
                        // Fade out before saving and tearing down the level.
                        waitFade();
                        saveGame("B");
                        stopMusic();
                        showMainMenu();
                    }
                    if (gameState != 0) {
                        clearKeyState();
                        repaint();
                    }
                }
                break;
            // One settings screen serves both the main menu (8) and play (19). Turning sound on
            // restarts menu music only from 8, because no menu tune should start during play.
            case 8:
            case 19:
                if (keyUp) {
                    if (settingsSelection > 0) {
                        settingsSelection--;
                    } else {
                        settingsSelection = 1;
                    }
                    clearKeyState();
                    repaint();
                }
                if (keyDown) {
                    if (settingsSelection < 1) {
                        settingsSelection++;
                    } else {
                        settingsSelection = 0;
                    }
                    clearKeyState();
                    repaint();
                }
                if (keyRight) {
                    if (settingsSelection == 0) {
                        // Toggles and tests in one step: turning sound off stops the music
                        // immediately.
                        if (!(soundOn = !soundOn)) {
                            stopMusic();
                        } else if (gameState == 8) {
                            playMenuMusic();
                        }
                    }
                    if (settingsSelection == 1) {
                        // Volume moves in steps of 5 within 0 to 100: 95 goes to 100, and 100
                        // stays. The new level is applied to the running player.
                        if (volume < 100) {
                            volume += 5;
                        }
                        setVolume(volume);
                    }
                    clearKeyState();
                    repaint();
                }
                if (keyLeft) {
                    if (settingsSelection == 0) {
                        if (!(soundOn = !soundOn)) {
                            stopMusic();
                        } else if (gameState == 8) {
                            playMenuMusic();
                        }
                    }
                    if (settingsSelection == 1) {
                        if (volume > 0) {
                            volume -= 5;
                        }
                        setVolume(volume);
                    }
                    clearKeyState();
                    repaint();
                }
                if (keySelect) {
                    if (settingsSelection == 0) {
                        if (!(soundOn = !soundOn)) {
                            stopMusic();
                        } else if (gameState == 8) {
                            playMenuMusic();
                        }
                    }
                    clearKeyState();
                    repaint();
                }
                if (keySoftLeft) {
                    // discard changes by reloading the stored settings
                    stopMusic();
                    // Reloading from store "A" puts back the values from before this visit.
                    loadSettings();
                    if (gameState == 8) {
                        // Back on the main menu the highlight returns to the settings entry, set
                        // after showMainMenu has chosen its default.
                        menuSelection = 4;
                        showMainMenu();
                    }
                    if (gameState == 19) {
                        openSubMenu();
                    }
                    clearKeyState();
                    repaint();
                }
                if (keySoftRight) {
                    // Right soft key keeps the current values and writes them to store "A".
                    saveSettings();
                    if (gameState == 8) {
                        menuSelection = 4;
                        showMainMenu();
                    }
                    if (gameState == 19) {
                        openSubMenu();
                    }
                }
                break;
            case 11:
                // Instructions page: up and down turn pages within range, and select or left soft
                // key returns to the main menu.
                if (keyDown) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        clearKeyState();
                        repaint();
                    }
                    break;
                }
                if (keyUp) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        clearKeyState();
                        repaint();
                    }
                    break;
                }
                if (!keySelect && !keySoftLeft) {
                    break;
                }
                clearText();
                showMainMenu();
                // Set after showMainMenu, which would otherwise pick entry 0 or 1, so the
                // highlight returns to the entry that opened the page.
                menuSelection = 2;
                clearKeyState();
                repaint();
                break;
            case 12:
                // Credits page, handled like the instructions page but returning to entry 3.
                if (keyDown) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        clearKeyState();
                        repaint();
                    }
                    break;
                }
                if (keyUp) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        clearKeyState();
                        repaint();
                    }
                    break;
                }
                if (!keySelect && !keySoftLeft) {
                    break;
                }
                clearText();
                showMainMenu();
                menuSelection = 3;
                clearKeyState();
                repaint();
                break;
            default:
                break;
        }
        // Third pass: play and the end-of-level screens.
        code = lastKeyCode;
        updateKeyFlags(code);
        switch (gameState) {
            case 5:
                // While an intro dialog is open, keys only turn its pages or close it, and play
                // input is ignored. Select clears the text and asks for the bottom bar to be
                // redrawn.
                if (dialogOpen) {
                    if (keyDown) {
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                            clearKeyState();
                            repaint();
                            return;
                        }
                    } else if (keyUp) {
                        if (pageIndex > 0) {
                            pageIndex--;
                            clearKeyState();
                            repaint();
                            return;
                        }
                    } else if (keySelect) {
                        clearText();
                        dialogOpen = false;
                        needsRedraw = true;
                    }
                    return;
                }
                // Keys 1, 3, 7 and 9 set two direction bits and clear the opposite pair. 4 and 6
                // clear the opposite horizontal bit; 2 and 8 add their bit without clearing the
                // other.
                if (code == KEY_NUM9) {
                    moveKeyBits = (moveKeyBits | DOWN_PRESSED | RIGHT_PRESSED) & ~(UP_PRESSED | LEFT_PRESSED);
                } else if (code == KEY_NUM3) {
                    moveKeyBits = (moveKeyBits | UP_PRESSED | RIGHT_PRESSED) & ~(LEFT_PRESSED | DOWN_PRESSED);
                } else if (code == KEY_NUM7) {
                    moveKeyBits = (moveKeyBits | DOWN_PRESSED | LEFT_PRESSED) & ~(UP_PRESSED | RIGHT_PRESSED);
                } else if (code == KEY_NUM1) {
                    moveKeyBits = (moveKeyBits | UP_PRESSED | LEFT_PRESSED) & ~(RIGHT_PRESSED | DOWN_PRESSED);
                } else if (code == KEY_NUM8 || lastGameAction == DOWN) {
                    moveKeyBits |= DOWN_PRESSED;
                } else if (code == KEY_NUM2 || lastGameAction == UP) {
                    moveKeyBits |= UP_PRESSED;
                } else if (code == KEY_NUM4 || lastGameAction == LEFT) {
                    moveKeyBits = (moveKeyBits | LEFT_PRESSED) & ~RIGHT_PRESSED;
                } else if (code == KEY_NUM6 || lastGameAction == RIGHT) {
                    moveKeyBits = (moveKeyBits | RIGHT_PRESSED) & ~LEFT_PRESSED;
                } else if (code == KEY_NUM5 || lastGameAction == FIRE) {
                    // Fire is added rather than OR-ed; keyReleased masks it back off.
                    moveKeyBits += FIRE_PRESSED;
                }
                // The '*' key toggles run mode (double updates per frame).
                if (code == KEY_STAR) {
                    // Toggling run mode also redraws the bottom bar, whose indicator changes.
                    runMode = !runMode;
                    needsRedraw = true;
                    return;
                }
                // Either soft key pauses into the pause menu.
                if (!keySoftLeft && !keySoftRight) {
                    break;
                }
                openSubMenu();
                return;
            // Level cleared (6) or time out (16). For 6, levelNumber was already advanced, so
            // loadLevel starts the next level; for 16 it replays the same one. Once levelNumber
            // reaches 24, both saves are removed and the ending screen (15) is shown instead.
            case 6:
            case 16:
                if (!keySoftRight && !keySelect) {
                    break;
                }
                if (levelNumber < 24) {
                    loadLevel();
                } else {
                    try {
                        RecordStore.deleteRecordStore("B");
                    } catch (Exception e) {
                    }
                    try {
                        RecordStore.deleteRecordStore("C");
                    } catch (Exception e) {
                    }
                    gameOverImage = loadImage("/e.png");
                    // The ending text fills the space under the artwork and above the bottom
                    // panel.
                    loadDialog("/cng.d", 320 - gameOverImage.getHeight() - panelHeight);
                    gameState = 15;
                }
                repaint();
                return;
            case 14:
                // Level banner: select starts play and autosaves the freshly loaded level to "B".
                if (keySelect) {
                    needsRedraw = true;
                    gameState = 5;
                    saveGame("B");
                    clearKeyState();
                    repaint();
                    return;
                }
                break;
            case 15:
                // Ending screen: pages turn with up and down, and select or left soft key goes
                // back to the main menu.
                if (keyDown) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        clearKeyState();
                        repaint();
                    }
                } else if (keyUp && pageIndex > 0) {
                    pageIndex--;
                    clearKeyState();
                    repaint();
                }
                if (!keySoftLeft && !keySelect) {
                    break;
                }
                gameOverImage = null;
                System.gc();
                showMainMenu();
                // Highlights the first usable main-menu entry. The saves were deleted before this
                // screen, so it is normally 1.
                menuSelection = hasSave ? 0 : 1;
                break;
            default:
                break;
        }
    }

    /**
     * Clears the direction bits for the released key, with diagonals clearing both of theirs. It
     * then marks no key held, so every edge flag becomes false.
     */
    protected final void keyReleased(int keyCode) {
        lastGameAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6)
                && Math.abs(keyCode) != Math.abs(-7)) {
            // The same soft-key exclusion as in keyPressed, so the game action matches the press.
            lastGameAction = getGameAction(keyCode);
        }
        if (keyCode == KEY_NUM9) {
            moveKeyBits &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == KEY_NUM3) {
            moveKeyBits &= ~(UP_PRESSED | RIGHT_PRESSED);
        } else if (keyCode == KEY_NUM7) {
            moveKeyBits &= ~(LEFT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == KEY_NUM1) {
            moveKeyBits &= ~(UP_PRESSED | LEFT_PRESSED);
        } else if (keyCode == KEY_NUM8 || lastGameAction == DOWN) {
            moveKeyBits &= ~DOWN_PRESSED;
        } else if (keyCode == KEY_NUM2 || lastGameAction == UP) {
            moveKeyBits &= ~UP_PRESSED;
        } else if (keyCode == KEY_NUM4 || lastGameAction == LEFT) {
            moveKeyBits &= ~LEFT_PRESSED;
        } else if (keyCode == KEY_NUM6 || lastGameAction == RIGHT) {
            moveKeyBits &= ~RIGHT_PRESSED;
        } else if (keyCode == KEY_NUM5 || lastGameAction == FIRE) {
            moveKeyBits &= ~FIRE_PRESSED;
        }
        keyHeld = false;
        updateKeyFlags(keyCode);
    }

    /**
     * Bottom-left soft-key panel, 102 px wide from x -2, with cap frame 1 at x 100. The label is
     * centred in those 102 px and vertically in the panel.
     */
    private void drawLeftButton(Graphics graphics, String text) {
        int panelH = panelHeight;
        int y = 320 - panelH;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(-2, y, 102, panelH);
        graphics.setColor(0xD4003B);
        graphics.fillRect(-2, y + 2, 102, panelH - 5);
        graphics.setColor(0xD4003B);
        graphics.drawRect(-2, y + 2, 102, panelH - 5);
        menuSprite.setFrame(1);
        menuSprite.setPosition(100, y);
        menuSprite.paint(graphics);
        int textWidth = currentFont.stringWidth(text);
        graphics.setColor(0xFFFFFF);
        drawOutlinedString(text, (102 - textWidth) / 2,
                y + (panelHeight - lineHeight) / 2, graphics);
    }

    /**
     * Bottom-right soft-key panel from x 138 to 240, with the cap just left of it. The label
     * centre is 240 - (width + 102) / 2; a 40-px label starts at 169.
     */
    private void drawRightButton(Graphics graphics, String text) {
        int panelH = panelHeight;
        int y = 320 - panelH;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(138, y, 102, panelH);
        graphics.setColor(0xD4003B);
        graphics.fillRect(138, y + 2, 102, panelH - 5);
        graphics.setColor(0xD4003B);
        graphics.drawRect(138, y + 2, 102, panelH - 5);
        menuSprite.setFrame(0);
        menuSprite.setPosition(138 - menuSpriteWidth + 2, y);
        menuSprite.paint(graphics);
        int textWidth = currentFont.stringWidth(text);
        graphics.setColor(0xFFFFFF);
        drawOutlinedString(text, 240 - (textWidth + 102) / 2,
                y + (panelHeight - lineHeight) / 2, graphics);
    }

    private void drawTitleBar(Graphics graphics) {
        // Every caller draws the same label ("18") on the left soft key.
        drawLeftButton(graphics, loadText("18"));
    }

    /**
     * Clears to black and draws the splash picture at the top-left.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (splashImage != null) {
            graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Bar spanning between two caps. With 10-px caps, x = 20, so the bar fills 19 to 220 (240 - 40
     * + 1 wide), and the caps sit at 10 and 220.
     */
    private static void drawPanelBar(Graphics graphics, int y) {
        int x = menuSpriteWidth << 1;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(x - 1, y, 240 - (x << 1) + 1, panelHeight);
        graphics.setColor(0xD4003B);
        graphics.fillRect(x - 1, y + 2, 240 - (x << 1) + 1, panelHeight - 5);
        graphics.setColor(0xD4003B);
        graphics.drawRect(x - 1, y + 2, 240 - (x << 1) + 1, panelHeight - 5);
        menuSprite.setFrame(0);
        menuSprite.setPosition(menuSpriteWidth, y);
        menuSprite.paint(graphics);
        menuSprite.setFrame(1);
        menuSprite.setPosition(240 - x, y);
        menuSprite.paint(graphics);
    }

    /**
     * Right-aligned title tab drawn in the large font. It is 102 px wide unless text plus 10 px
     * padding plus cap plus 2 needs more, in which case it grows leftward from the right edge. A
     * 120-px title with 10-px caps gives 142 px starting at 98. The small font is restored at the
     * end.
     */
    private void drawLabelPanel(Graphics graphics, int y, String text) {
        setFont(graphics, largeFont);
        // lineHeight comes from the small font even though the large font is active, so the label
        // sits slightly off the panel's middle.
        int textY = lineHeight + 2;
        int panelW = 102;
        int panelH = panelHeight;
        int panelLeft = 138;
        int textWidth = currentFont.stringWidth(text) + 10;
        if (102 < textWidth + menuSpriteWidth + 2) {
            panelW = textWidth + menuSpriteWidth + 2;
            panelLeft = 240 - panelW;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(panelLeft, y, panelW, panelH);
        graphics.setColor(0xD4003B);
        graphics.fillRect(panelLeft, y + 2, panelW, panelH - 5);
        graphics.setColor(0xD4003B);
        graphics.drawRect(panelLeft, y + 2, panelW, panelH - 5);
        menuSprite.setFrame(0);
        menuSprite.setPosition(panelLeft - menuSpriteWidth + 2, y);
        menuSprite.paint(graphics);
        int stringWidth = currentFont.stringWidth(text);
        graphics.setColor(0xFFFFFF);
        drawOutlinedString(text, 240 - (panelW + stringWidth) / 2,
                y + (panelH - textY) / 2, graphics);
        setFont(graphics, smallFont);
    }

    /**
     * One settings row: label on the left and value on the right within the dialog margins, both
     * lower-cased. A highlighted row gets a dark full-width band behind it first.
     */
    private void drawTwoLabelRow(Graphics graphics, String left, String right,
            int y, boolean highlight) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        if (highlight) {
            graphics.setColor(0x6C0C29);
            graphics.fillRect(2, y - 1, 236, lineHeight + 1);
            graphics.setColor(0xFFFFFF);
        }
        // Clipped to x 20 to 220 (panelX + 10, width 200), so long labels are cut off rather than
        // overlapping.
        graphics.setClip(panelX + 10, 0, panelWidth - 20, 320);
        String lowerLeft = left.toLowerCase();
        drawOutlinedString(lowerLeft, graphics.getClipX() + 3, y, graphics);
        String lowerRight = right.toLowerCase();
        drawOutlinedString(lowerRight,
                graphics.getClipX()
                        + (graphics.getClipWidth() - currentFont.stringWidth(lowerRight) - 3), y,
                graphics);
    }

    /**
     * Settings screen: two rows in a box three rows high, centred vertically, with a title tab
     * above. Each row is highlighted when its y falls inside the selection band, so
     * settingsSelection 0 marks the sound row and 1 the volume row.
     */
    private void drawOptionsMenu(Graphics graphics) {
        int rowHeight = lineHeight + 1;
        drawTitleBar(graphics);
        drawRightButton(graphics, loadText("17"));
        graphics.setClip(0, 0, 240, 320);
        int blockHeight = rowHeight + rowHeight + rowHeight;
        int blockY = (320 - blockHeight) / 2;
        drawLabelPanel(graphics, blockY - panelHeight - 2, getCachedText("4"));
        drawTextBox(graphics, blockY, blockHeight);
        int row1Y = blockY + rowHeight / 2;
        // The band starts 1 px above the selected row and is one row tall, so only that row's y
        // falls inside it.
        int selectedY = row1Y + settingsSelection * rowHeight - 1;
        graphics.setColor(0xFFFFFF);
        drawTwoLabelRow(graphics, loadText("13"), soundOn ? loadText("19") : loadText("20"), row1Y,
                row1Y >= selectedY && row1Y <= selectedY + rowHeight);
        int row2Y = row1Y + rowHeight;
        drawTwoLabelRow(graphics, loadText("14"), new StringBuffer().append(volume).append("%").toString(), row2Y,
                row2Y >= selectedY && row2Y <= selectedY + rowHeight);
    }

    /**
     * Tests whether a rectangle in map pixels overlaps a 240 by 320 window at the camera. Touching
     * an edge counts as visible.
     */
    private static boolean isOnScreen(int x, int y, int w, int h) {
        if (x > cameraX + 240) {
            return false;
        }
        if (x + w < cameraX) {
            return false;
        }
        if (y > cameraY + 320) {
            return false;
        }
        if (y + h < cameraY) {
            return false;
        }
        return true;
    }

    /**
     * Draws one play frame clipped to the 286-px play area: tile buffer, pickups, placed sprites,
     * spawner, monsters, particles, cursor and top HUD. The bottom tool bar is redrawn only when
     * needsRedraw is set or the state is not plain play, and the flag is cleared afterwards.
     */
    private void drawGame(Graphics graphics) {
        // The renderer works with a negated view origin, so the camera at (100, 40) is view (-100,
        // -40).
        mapView.viewX = -cameraX;
        mapView.viewY = -cameraY;
        graphics.setClip(0, 0, 240, 286);
        ScrollingMap map = mapView;
        int absX = Math.abs(map.viewX);
        int absY = Math.abs(map.viewY);
        // A move of three tiles or more to the left or up cannot be patched a row at a time, so
        // the whole buffer is redrawn.
        int maxStepX = map.tileWidth * 3;
        int maxStepY = map.tileHeight * 3;
        // scroll the wrap-around tile buffer by at most one tile row/column
        scroll:
        {
            // Only when the buffer is valid and the view moved since the last frame. The dirty
            // bits record which edge needs fresh tiles: 1 left, 2 right, 4 up, 8 down.
            if (map.bufferValid && (map.lastViewX != map.viewX || map.lastViewY != map.viewY)) {
                int dirtyX = 0;
                int dirtyY = 0;
                int dirty = 0;
                // View moved left: once it passes the buffer origin by a tile, shift the origin
                // one tile and reuse the column slot that has just gone out of view.
                if (map.lastViewX > map.viewX) {
                    if (map.bufferOriginX - map.tileWidth >= map.viewX) {
                        if (map.bufferOriginX - maxStepX >= map.viewX) {
                            map.bufferValid = false;
                            break scroll;
                        }
                        dirty = 1;
                        map.bufferOriginX -= map.tileWidth;
                        dirtyX = map.bufferOffsetX;
                        // The offset wraps around the circular buffer: with a 260-px buffer,
                        // offset 240 plus 20 reaches 260 and returns to 0.
                        if ((map.bufferOffsetX += map.tileWidth) == map.bufferWidth) {
                            map.bufferOffsetX = 0;
                        }
                    }
                } else if (map.viewX > map.bufferOriginX) {
                    // Moving right by a whole tile or more in one frame makes the buffer invalid
                    // instead.
                    if (map.viewX - map.tileWidth >= map.bufferOriginX) {
                        map.bufferValid = false;
                        break scroll;
                    }
                    dirty = 2;
                    map.bufferOriginX += map.tileWidth;
                    // Wrapping the other way: 0 minus 20 goes to 240 for a 260-px buffer.
                    if ((map.bufferOffsetX -= map.tileWidth) < 0) {
                        map.bufferOffsetX = map.bufferWidth - map.tileWidth;
                    }
                    dirtyX = map.bufferOffsetX;
                }
                if (map.lastViewY > map.viewY) {
                    if (map.bufferOriginY - map.tileHeight >= map.viewY) {
                        if (map.bufferOriginY - maxStepY >= map.viewY) {
                            map.bufferValid = false;
                            break scroll;
                        }
                        dirty |= 4;
                        map.bufferOriginY -= map.tileHeight;
                        dirtyY = map.bufferOffsetY;
                        if ((map.bufferOffsetY += map.tileHeight) == map.bufferHeight) {
                            map.bufferOffsetY = 0;
                        }
                    }
                } else if (map.viewY > map.bufferOriginY) {
                    if (map.viewY - map.tileHeight >= map.bufferOriginY) {
                        map.bufferValid = false;
                        break scroll;
                    }
                    dirty |= 8;
                    map.bufferOriginY += map.tileHeight;
                    if ((map.bufferOffsetY -= map.tileHeight) < 0) {
                        map.bufferOffsetY = map.bufferHeight - map.tileHeight;
                    }
                    dirtyY = map.bufferOffsetY;
                }
                if (dirty != 0) {
                    int firstCol;
                    int firstRow;
                    // Tile index of the top-left visible tile, counted row by row: column plus row
                    // times map columns.
                    int firstTile = (firstCol = absX / map.tileWidth) + (firstRow = absY / map.tileHeight) * map.columns;
                    int bufferCols = map.bufferWidth / map.tileWidth;
                    int bufferRows = map.bufferHeight / map.tileHeight;
                    // Columns and rows to redraw are limited by the map edge, so the last buffer
                    // strip is never filled past the map.
                    int cols = firstCol + bufferCols <= map.columns ? bufferCols : map.columns - firstCol;
                    int rows = firstRow + bufferRows <= map.rows ? bufferRows : map.rows - firstRow;
                    if ((dirty & 3) != 0) {
                        if ((dirty & 2) != 0) {
                            map.drawTiles(dirtyX, map.bufferOffsetY, 1, rows, firstTile);
                        } else {
                            map.drawTiles(dirtyX, map.bufferOffsetY, 1, rows, firstTile + cols - 1);
                        }
                    }
                    if ((dirty & 0xC) != 0) {
                        if ((dirty & 8) != 0) {
                            map.drawTiles(map.bufferOffsetX, dirtyY, cols, 1, firstTile);
                        } else {
                            map.drawTiles(map.bufferOffsetX, dirtyY, cols, 1, firstTile + (rows - 1) * map.columns);
                        }
                    }
                }
            }
        }
        // Full redraw from the view's top-left tile, limited to what remains of the map. For a
        // 600-px map at x 400 with a 260-px buffer, 400 + 260 > 600, so 200 / 20 = 10 columns.
        if (!map.bufferValid) {
            int viewAbsX;
            int cols;
            if ((viewAbsX = Math.abs(map.viewX)) + map.bufferWidth <= map.pixelWidth) {
                cols = map.bufferWidth / map.tileWidth;
            } else {
                cols = (map.pixelWidth - viewAbsX) / map.tileWidth;
                if ((map.pixelWidth - viewAbsX) % map.tileWidth != 0) {
                    cols++;
                }
            }
            int viewAbsY;
            int rows;
            if ((viewAbsY = Math.abs(map.viewY)) + map.bufferHeight <= map.pixelHeight) {
                rows = map.bufferHeight / map.tileHeight;
            } else {
                rows = (map.pixelHeight - viewAbsY) / map.tileHeight;
                if ((map.pixelHeight - viewAbsY) % map.tileHeight != 0) {
                    rows++;
                }
            }
            map.bufferOffsetX = 0;
            map.bufferOffsetY = 0;
            map.drawTiles(0, 0, cols, rows, viewAbsX / map.tileWidth + viewAbsY / map.tileHeight * map.columns);
            // The origin snaps to the tile containing the view: viewX -47 gives -40. Storing
            // lastViewX here also marks this view as drawn.
            map.bufferOriginX = -(Math.abs(map.lastViewX = map.viewX) / 20) * 20;
            map.bufferOriginY = -(Math.abs(map.lastViewY = map.viewY) / 20) * 20;
            map.bufferValid = true;
        }
        // Source rectangle in the buffer: the ring offset plus the position inside the tile (20-px
        // tiles, as set in loadLevel). When it runs past the buffer edge the view is split: a 260
        // buffer with srcX 245 and a 240 view gives a 15-px part, then 225 px from x 0.
        int srcX = map.bufferOffsetX + absX % 20;
        int srcY = map.bufferOffsetY + absY % 20;
        int wrapHeight = 0;
        int wrapWidth = 0;
        int partWidth;
        if (srcX + map.viewWidth > map.bufferWidth) {
            partWidth = map.bufferWidth - srcX;
            wrapWidth = map.viewWidth - partWidth;
        } else {
            partWidth = map.viewWidth;
        }
        int partHeight;
        if (srcY + map.viewHeight > map.bufferHeight) {
            partHeight = map.bufferHeight - srcY;
            wrapHeight = map.viewHeight - partHeight;
        } else {
            partHeight = map.viewHeight;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Up to four copies, one for each quadrant formed by the horizontal and vertical wrap.
        ScrollingMap.drawRegion(map.buffer, graphics, srcX, srcY, partWidth, partHeight, clipX, clipY);
        if (wrapWidth != 0) {
            ScrollingMap.drawRegion(map.buffer, graphics, 0, srcY, wrapWidth, partHeight, clipX + partWidth, clipY);
        }
        if (wrapHeight != 0) {
            ScrollingMap.drawRegion(map.buffer, graphics, srcX, 0, partWidth, wrapHeight, clipX, clipY + partHeight);
            if (wrapWidth != 0) {
                ScrollingMap.drawRegion(map.buffer, graphics, 0, 0, wrapWidth, wrapHeight, clipX + partWidth, clipY + partHeight);
            }
        }
        // drawRegion may change the clip, so the play-area clip is put back for the sprites.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        map.lastViewX = map.viewX;
        map.lastViewY = map.viewY;
        int length = itemX.length;
        // Pickups are drawn from the highest slot down, so lower slots paint over higher ones.
        for (int i = length - 1; i >= 0; i--) {
            if (itemX[i] != -1979) {
                // Bob: the phase swings between -4 and 4, so its absolute value gives 4, 3, 2, 1,
                // 0, 1, 2, 3, 4 px of drop.
                int phase = Math.abs(itemPhase[i]);
                int ix = itemX[i];
                int iy = itemY[i] + phase;
                if (isOnScreen(ix, iy, 17, 16)) {
                    int sx = ix - cameraX;
                    int sy = iy - cameraY;
                    sprites[43].setFrame(itemKind[i]);
                    sprites[43].setPosition(sx, sy);
                    sprites[43].paint(graphics);
                }
            }
        }
        for (int i = spriteX.length - 1; i >= 0; i--) {
            if (spriteX[i] != -1979) {
                int ix = spriteX[i];
                int iy = spriteY[i];
                char kind;
                // Bridge ('"') and '#' sprites are painted even when their box is off screen,
                // because the lines they draw can reach into view.
                if ((kind = spriteKind[i]) == '#'
                        || kind == '"'
                        || isOnScreen(ix, iy, spriteWidth[i], spriteHeight[i])) {
                    spriteImages[i].setPosition(ix - cameraX, iy - cameraY);
                    // '$' counts 0 to 7 while appearing, halved to frames 0 to 3.
                    if (kind == '$') {
                        spriteImages[i].setFrame(spriteFrame[i] / 2);
                    }
                    // These kinds swing between -3 and 3; halving and taking the absolute value
                    // gives frames 1, 1, 0, 0, 0, 1, 1.
                    if (kind == '\u0014') {
                        spriteImages[i].setFrame(Math.abs(spriteFrame[i] / 2));
                    }
                    if (kind == '\u0015') {
                        spriteImages[i].setFrame(Math.abs(spriteFrame[i] / 2));
                    }
                    if (kind == '\u0016') {
                        spriteImages[i].setFrame(Math.abs(spriteFrame[i] / 2));
                    }
                    if (kind == '\u0017') {
                        spriteImages[i].setFrame(Math.abs(spriteFrame[i] / 2));
                    }
                    if (kind == '\u0019') {
                        spriteImages[i].setFrame(Math.abs(spriteFrame[i] / 2));
                    }
                    if (kind == '\u001A') {
                        spriteImages[i].setFrame(Math.abs(spriteFrame[i] / 2));
                    }
                    // The bridge is a brown line at sprite y from its start x to the moving head,
                    // and the head's frame follows its facing.
                    if (kind == '"') {
                        if (spriteMode[i] == 2 || spriteMode[i] == 1) {
                            int lineY = spriteY[i] - cameraY;
                            graphics.setColor(0x653C13);
                            graphics.drawLine(spriteStartX[i] - cameraX, lineY,
                                    spriteX[i] - cameraX, lineY);
                        }
                        spriteImages[i].setFrame(spriteFacing[i]);
                    }
                    spriteImages[i].paint(graphics);
                    // The '#' line runs down from the sprite bottom to spriteLimitY, 2 px inside
                    // the side it faces, drawn both as a line and as a 2-px bar.
                    if (kind == '#' && (spriteMode[i] == 2 || spriteMode[i] == 1)) {
                        int lineX = spriteX[i] + spriteWidth[i] - 2 - cameraX;
                        if (spriteFacing[i] == 0) {
                            lineX = spriteX[i] + 2 - cameraX;
                        }
                        int lineTop = spriteY[i] + spriteHeight[i] - cameraY;
                        int lineBottom = spriteLimitY[i] - cameraY;
                        graphics.setColor(0x653C13);
                        graphics.drawLine(lineX, lineTop, lineX, lineBottom);
                        graphics.fillRect(lineX, lineTop, 2, lineBottom - lineTop);
                    }
                }
            }
        }
        // The spawner counter runs 0 to 6, halved to frames 0 to 3 of its 4-frame strip.
        sprites[32].setFrame(animTick / 2);
        sprites[32].setPosition(spawnX - cameraX, spawnY - cameraY);
        sprites[32].paint(graphics);
        for (int i = monsterPosX.length - 1; i >= 0; i--) {
            if (monsterPosX[i] != -1979) {
                // The stored position is the bottom centre; drawing needs the top-left corner.
                int ix = monsterX[i] - monsterHalfWidth[i];
                int iy = monsterY[i] - monsterHeight[i];
                if (isOnScreen(ix, iy, monsterWidth[i], monsterHeight[i])) {
                    int sx = ix - cameraX;
                    int sy = iy - cameraY;
                    // The artwork faces right, and left-facing monsters are mirrored.
                    if (monsterFacing[i] == 1) {
                        monsterSprites[i].setTransform(Sprite.TRANS_NONE);
                    } else {
                        monsterSprites[i].setTransform(Sprite.TRANS_MIRROR);
                    }
                    // State 2 frames are drawn 9 px lower, so they sit lower than the walk frames.
                    if (monsterState[i] == 2) {
                        sy += 9;
                    }
                    // Frame = timer divided per state, matching the frame counts in
                    // updateMonsters. State 0 counts 0 to 7, giving frames 0 to 3; state 11 counts
                    // 0 to 11 divided by 12, giving frame 0; state 15 counts 0 to 8 divided by 3,
                    // giving 0 to 2.
                    int frame = monsterTimer[i];
                    switch (monsterState[i]) {
                        case 0:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                        case 10:
                        case 14:
                            frame /= 2;
                            break;
                        case 8:
                            frame = 0;
                            break;
                        case 11:
                            frame /= 12;
                            break;
                        case 12:
                            frame /= 6;
                            break;
                        case 13:
                            frame /= 4;
                            break;
                        case 15:
                            frame /= 3;
                            break;
                        case 16:
                            frame /= 4;
                            break;
                        default:
                            break;
                    }
                    monsterSprites[i].setFrame(frame);
                    monsterSprites[i].setPosition(sx, sy + 1);
                    monsterSprites[i].paint(graphics);
                    // A queued tool shows as a balloon above the head, using frame action - 1 of
                    // the 6-frame strip.
                    if (monsterAction[i] != 0) {
                        int bx = monsterX[i] - cameraX;
                        int by = monsterY[i] - monsterHeight[i] - cameraY;
                        sprites[44].setFrame(monsterAction[i] - 1);
                        sprites[44].setPosition(bx - 8, by - 16 - 2);
                        sprites[44].paint(graphics);
                    }
                    // The selection box is drawn 2 px outside the monster's frame on every side.
                    if (monsterSelected[i] == 1) {
                        graphics.setColor(0xFFFF00);
                        graphics.drawRect(
                                monsterX[i] - monsterHalfWidth[i] - cameraX - 2,
                                monsterY[i] - monsterHeight[i] - cameraY - 2,
                                monsterWidth[i] + 4, monsterHeight[i] + 4);
                    }
                }
            }
        }
        drawParticles(graphics);
        graphics.setClip(0, 0, 240, 286);
        // The cursor is drawn only while no monster is selected; a plain 26-px rectangle stands in
        // if its image failed to load.
        if (selectedMonster == -1) {
            if (images[33] != null) {
                graphics.drawImage(images[33], cursorX - cameraX, cursorY - cameraY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(0xFFFF);
                graphics.drawRect(cursorX - cameraX, cursorY - cameraY, 26, 26);
            }
        }
        graphics.drawImage(images[38], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[39], 240, 0, Graphics.TOP | Graphics.RIGHT);
        sprites[45].setFrame(runMode ? 0 : 1);
        sprites[45].paint(graphics);
        textBuffer.setLength(0);
        // Live monster count at the top left, shifted 4 px left per digit: "12" starts at 17.
        textBuffer.append(countUsed(monsterPosX));
        drawDigits(textBuffer.toString(), 25 - (textBuffer.length() << 2), 4, graphics);
        int seconds;
        // Time shown as m:ss. 125000 ms is 125 s, giving "2:05", drawn at 240 - 4 * 4 - 5 = 219.
        int minutes = (seconds = timeLeft / 1000) / 60;
        int secs = seconds % 60;
        textBuffer.setLength(0);
        textBuffer.append(minutes);
        textBuffer.append(":");
        if (secs < 10) {
            textBuffer.append("0");
        }
        textBuffer.append(secs);
        drawDigits(textBuffer.toString(), 240 - (textBuffer.length() << 2) - 5, 4, graphics);
        // The tool bar sits outside the play clip and is redrawn only on request or when not in
        // plain play.
        if (needsRedraw || gameState != 5) {
            graphics.setClip(0, 0, 240, 320);
            if (images[37] != null) {
                graphics.drawImage(images[37], 0, 286, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(0x0A4885);
                graphics.fillRect(0, 286, 240, 34);
                graphics.setColor(0);
                graphics.fillRect(0, 286, 240, 1);
            }
            int x = 2;
            // Only tools present this level (not -1979) get an icon, 18 px apart from x 2, so the
            // icons close up when tools are missing.
            for (int i = 0; i < 6; i++) {
                if (inventoryCounts[i] != -1979) {
                    sprites[42].setFrame(i);
                    sprites[42].setPosition(x, 289);
                    sprites[42].paint(graphics);
                    x += 18;
                }
            }
            // After the tool icons comes an extra icon (frame 6) while a monster is selected.
            // Highlighted tool icons appear only when that monster is idle, which is exactly when
            // the digit keys take effect.
            int selected = selectedMonster;
            if (selected != -1) {
                sprites[42].setPosition(x, 289);
                sprites[42].setFrame(6);
                sprites[42].paint(graphics);
                if (monsterState[selected] == 0
                        && monsterAction[selected] == 0) {
                    int activeX = 2;
                    for (int i = 0; i < 6; i++) {
                        if (inventoryCounts[i] != -1979) {
                            sprites[40].setFrame(i);
                            sprites[40].setPosition(activeX, 289);
                            sprites[40].paint(graphics);
                            activeX += 18;
                        }
                    }
                }
            }
            sprites[41].setFrame(runMode ? 1 : 0);
            sprites[41].setPosition(221, 289);
            sprites[41].paint(graphics);
            // Counts are drawn under the icons, 6 px in, at the same 18-px spacing.
            int countX = 2;
            for (int i = 0; i < 6; i++) {
                if (inventoryCounts[i] != -1979) {
                    textBuffer.setLength(0);
                    textBuffer.append(inventoryCounts[i]);
                    drawDigits(textBuffer.toString(), countX + 6, 299, graphics);
                    countX += 18;
                }
            }
            needsRedraw = false;
        }
    }

    /**
     * Starts the closing fade and pumps synchronous paints until paint switches fadeMode to 2,
     * about 11 frames later, with the screen fully covered. This relies on serviceRepaints calling
     * paint before it returns.
     */
    private void waitFade() {
        fadeMode = 1;
        fadeStep = 0;
        do {
            repaint();
            serviceRepaints();
        } while (fadeMode == 1);
    }

    /**
     * Three switches run one after another so the layers stack: play-based screens first, then
     * menus over the background, then full-screen splash, loading and prompt screens. The fade
     * bars go over everything last. Each state appears in one switch only.
     */
    public final void paint(Graphics graphics) {
        setFont(graphics, smallFont);
        switch (gameState) {
            case 4: {
                drawGame(graphics);
                graphics.setClip(0, 0, 240, 320);
                // Pause menu: a centred bar with the highlighted entry and sliding arrows over the
                // frozen game frame.
                int y = (320 - panelHeight) / 2;
                drawPanelBar(graphics, y);
                graphics.setColor(0xFFFFFF);
                drawCenteredOutlined(optionMenuItems.elementAt(menuSelection).toString(),
                        y + (panelHeight - lineHeight) / 2, graphics);
                hudSprite.setFrame(0);
                // The arrows move outward by the absolute value of the slide counters, 3 px just
                // after a press.
                hudSprite.setPosition((menuSpriteWidth << 1) + Math.abs(menuSlideLeft),
                        y + (panelHeight - hudSpriteHeight) / 2);
                hudSprite.paint(graphics);
                hudSprite.setFrame(1);
                hudSprite.setPosition(240 - menuSpriteWidth * 3 + Math.abs(menuSlideRight),
                        y + (panelHeight - hudSpriteHeight) / 2);
                hudSprite.paint(graphics);
                break;
            }
            case 5:
                drawGame(graphics);
                if (dialogOpen) {
                    drawDialog(graphics);
                }
                break;
            case 6: {
                drawGame(graphics);
                graphics.setClip(0, 0, 240, 320);
                int y = (320 - panelHeight) / 2;
                if (fadeOffset > 0) {
                    // Slide-in: fadeOffset 250 lifts the bar by (250 << 16) / 64000 = 256, times
                    // 43520 >> 16 = 170 px. Each paint lowers fadeOffset by 40, so at 130 the lift
                    // is 88 px, and the bar reaches the centre after seven paints.
                    y -= (fadeOffset << 8 << 8) / 64000 * 43520 >> 8 >> 8;
                }
                drawPanelBar(graphics, y);
                textBuffer.setLength(0);
                // The cleared banner shows the already advanced levelNumber, which equals the
                // one-based number of the level just finished.
                textBuffer.append(getCachedText("24"));
                textBuffer.append(" ");
                textBuffer.append(levelNumber);
                textBuffer.append(" ");
                textBuffer.append(getCachedText("25"));
                graphics.setColor(0xFFFFFF);
                drawCenteredOutlined(textBuffer.toString(), y + (panelHeight - lineHeight) / 2, graphics);
                fadeOffset -= 40;
                break;
            }
            case 14: {
                drawGame(graphics);
                // Arrow bob from -3 to 3 for the level banner, advanced once per paint.
                if (animFrame < 3) {
                    animFrame++;
                } else {
                    animFrame = -3;
                }
                graphics.setClip(0, 0, 240, 320);
                int y = (320 - panelHeight) / 2;
                drawPanelBar(graphics, y);
                graphics.setColor(0xFFFFFF);
                drawCenteredOutlined(getCachedText("23"), y + (panelHeight - lineHeight) / 2, graphics);
                hudSprite.setFrame(1);
                hudSprite.setPosition((menuSpriteWidth << 1) - Math.abs(animFrame),
                        y + (panelHeight - hudSpriteHeight) / 2);
                hudSprite.paint(graphics);
                hudSprite.setFrame(0);
                hudSprite.setPosition(240 - menuSpriteWidth * 3 + Math.abs(animFrame),
                        y + (panelHeight - hudSpriteHeight) / 2);
                hudSprite.paint(graphics);
                break;
            }
            case 15:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(gameOverImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
                // Ending text starts below the artwork, corrected by textBlockY from the last
                // dialog layout.
                drawDialogLines(graphics, gameOverImage.getHeight() - textBlockY);
                drawPageNumber(graphics);
                drawLeftButton(graphics, loadText("3"));
                break;
            case 16: {
                drawGame(graphics);
                graphics.setClip(0, 0, 240, 320);
                int y = (320 - panelHeight) / 2;
                if (fadeOffset > 0) {
                    y -= (fadeOffset << 8 << 8) / 64000 * 43520 >> 8 >> 8;
                }
                drawPanelBar(graphics, y);
                textBuffer.setLength(0);
                textBuffer.append(getCachedText("24"));
                textBuffer.append(" ");
                // Time-out banner: levelNumber was not advanced, so + 1 gives the one-based number
                // of the failed level.
                textBuffer.append(levelNumber + 1);
                textBuffer.append(" ");
                textBuffer.append(getCachedText("26"));
                graphics.setColor(0xFFFFFF);
                drawCenteredOutlined(textBuffer.toString(), y + (panelHeight - lineHeight) / 2, graphics);
                fadeOffset -= 40;
                break;
            }
            case 19:
                drawGame(graphics);
                drawOptionsMenu(graphics);
                break;
            case 21:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                drawCenteredOutlined(getCachedText("22"), 320 - 2 * lineHeight, graphics);
                break;
            default:
                break;
        }
        switch (gameState) {
            case 3: {
                drawBackground(graphics);
                graphics.setClip(0, 0, 240, 320);
                // Menu bar raised above the bottom by one cap width.
                int y = 320 - panelHeight - menuSpriteWidth;
                drawPanelBar(graphics, y);
                graphics.setColor(0xFFFFFF);
                drawCenteredOutlined(mainMenuItems.elementAt(menuSelection).toString(),
                        y + (panelHeight - lineHeight) / 2, graphics);
                hudSprite.setFrame(0);
                hudSprite.setPosition((menuSpriteWidth << 1) + Math.abs(menuSlideLeft),
                        y + (panelHeight - hudSpriteHeight) / 2);
                hudSprite.paint(graphics);
                hudSprite.setFrame(1);
                hudSprite.setPosition(240 - menuSpriteWidth * 3 + Math.abs(menuSlideRight),
                        y + (panelHeight - hudSpriteHeight) / 2);
                hudSprite.paint(graphics);
                break;
            }
            case 8:
                drawBackground(graphics);
                drawOptionsMenu(graphics);
                break;
            case 11:
            case 12:
                drawBackground(graphics);
                drawDialog(graphics);
                graphics.setClip(0, 0, 240, 320);
                drawTitleBar(graphics);
                break;
            default:
                break;
        }
        switch (gameState) {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 240, 0, Graphics.TOP | Graphics.RIGHT);
                }
                drawParticles(graphics);
                break;
            case 17: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                int y = 320 - panelHeight - menuSpriteWidth;
                drawPanelBar(graphics, y);
                if (loadTotal != 0) {
                    textBuffer.setLength(0);
                    // Percent in fixed point: (p << 16) / (T << 8) = p * 256 / T, times 25600 >>
                    // 16 = times 100 / 256. With 30 of 75 steps: 102 * 25600 >> 16 = 39.
                    textBuffer.append((loadProgress << 8 << 8) / (loadTotal << 8) * 25600 >> 8 >> 8);
                    textBuffer.append("%");
                    graphics.setColor(0xFFFFFF);
                    drawCenteredOutlined(textBuffer.toString(), y + (panelHeight - lineHeight) / 2, graphics);
                }
                break;
            }
            case 20:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                drawCenteredOutlined(loadText("29"), (320 - lineHeight) / 2, graphics);
                drawLeftButton(graphics, getCachedText("30"));
                drawRightButton(graphics, getCachedText("31"));
                break;
            default:
                break;
        }
        // Phase 1 raises fadeStep to 10 and then switches to 2; phase 2 lowers it back to 0 and
        // then ends the fade. Bars grow from every edge: step 10 gives 120-px side bars and 160-px
        // top and bottom bars, covering the screen; step 5 gives 60 and 80.
        if (fadeMode != 0) {
            if (fadeMode == 1) {
                if (fadeStep < 10) {
                    fadeStep++;
                } else {
                    fadeMode = 2;
                }
            } else if (fadeStep > 0) {
                fadeStep--;
            } else {
                fadeMode = 0;
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            int barWidth = (fadeStep << 8 << 8) / 2560 * 30720 >> 8 >> 8;
            int barHeight = (fadeStep << 8 << 8) / 2560 * 40960 >> 8 >> 8;
            graphics.fillRect(0, 0, 240, barHeight);
            graphics.fillRect(0, 320 - barHeight, 240, barHeight);
            graphics.fillRect(0, 0, barWidth, 320);
            graphics.fillRect(240 - barWidth, 0, barWidth, 320);
        }
    }

    /**
     * Defaults used before the first save: sound on at 40.
     */
    private static void initSettingsDefaults() {
        soundOn = true;
        volume = 40;
    }

    /**
     * Reads the sound flag and volume from the first record of store "A". If the store is missing
     * or unreadable, defaults are used, and when the store has no records a record holding them is
     * added, so saveSettings can later rewrite record 1.
     */
    private void loadSettings() {
        boolean ok = true;
        try {
            RecordEnumeration enumeration = (settingsStore = RecordStore.openRecordStore("A", false))
                    .enumerateRecords(null, null, false);
            int recordId = enumeration.nextRecordId();
            byte[] record = settingsStore.getRecord(recordId);
            DataInputStream stream;
            soundOn = (stream = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
            volume = stream.readByte();
            settingsStore.closeRecordStore();
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) {
            initSettingsDefaults();
            try {
                // Opening with create true makes the store on first run; an existing unreadable
                // record is left as it is.
                if ((settingsStore = RecordStore.openRecordStore("A", true)).getNumRecords() == 0) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream out;
                    (out = new DataOutputStream(stream)).writeBoolean(soundOn);
                    out.writeByte(volume);
                    settingsStore.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
                }
                settingsStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Overwrites record 1, the id RMS gives the first record added to a new store. Errors are
     * ignored, for example when store "A" does not exist yet.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).writeBoolean(soundOn);
            out.writeByte(volume);
            settingsStore.setRecord(1, stream.toByteArray(), 0, stream.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Save format, read back by loadGame in the same order. It holds the level byte, the time,
     * cursor and camera values, then the selected monster, spawn values and six inventory counts.
     * Next come all 30 monster slots including free ones, then the used sprites with their slot
     * numbers, then the used items, then the changed collision cells as index and value. Any field
     * order change must be made in both methods.
     */
    private void saveGame(String name) {
        try {
            // Deleting first makes the new store hold exactly one record, which loadGame reads as
            // the first enumerated record.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        try {
            saveStore = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeByte(levelNumber);
            out.writeInt(timeLeft);
            out.writeInt(cursorX);
            out.writeInt(cursorY);
            out.writeInt(cursorVelX);
            out.writeInt(cursorVelY);
            out.writeInt(deathCount);
            out.writeInt(cameraX);
            out.writeInt(cameraY);
            try {
                out.writeInt(selectedMonster);
                out.writeInt(remainingSpawns);
                out.writeInt(spawnParam);
                for (int i = 0; i < inventoryCounts.length; i++) {
                    out.writeInt(inventoryCounts[i]);
                }
                // The count is written for the format, but all 30 slots follow, free ones
                // included, so slot numbers survive the round trip.
                out.writeInt(countUsed(monsterPosX));
                for (int i = 0; i < MAX_MONSTERS; i++) {
                    out.writeInt(monsterPosX[i]);
                    out.writeInt(monsterPosY[i]);
                    out.writeByte(monsterStepX[i]);
                    out.writeByte(monsterPushX[i]);
                    out.writeByte(monsterFallSpeed[i]);
                    // The timer is stored as a single byte.
                    out.writeByte(monsterTimer[i]);
                    out.writeByte(monsterFacing[i]);
                    out.writeInt(monsterTarget[i]);
                    out.writeByte(monsterState[i]);
                    out.writeByte(monsterAction[i]);
                }
            } catch (Exception e) {
            }
            try {
                out.writeInt(countUsed(spriteX));
                for (int i = 0; i < MAX_SPRITES; i++) {
                    if (spriteX[i] != -1979) {
                        // Each used sprite is written with its slot number because monsters in
                        // state 7 point at sprites by slot through monsterTarget.
                        out.writeInt(i);
                        out.writeInt(spriteX[i]);
                        out.writeInt(spriteY[i]);
                        out.writeInt(spriteStartX[i]);
                        out.writeInt(spriteStartY[i]);
                        out.writeInt(spriteTimer[i]);
                        out.writeInt(spriteLimitY[i]);
                        out.writeByte(spriteFacing[i]);
                        out.writeChar(spriteKind[i]);
                        out.writeByte(spriteAux1[i]);
                        out.writeByte(spriteFrame[i]);
                        out.writeByte(spriteMode[i]);
                    }
                }
            } catch (Exception e) {
            }
            try {
                out.writeInt(countUsed(itemX));
                for (int i = 0; i < MAX_ITEMS; i++) {
                    if (itemX[i] != -1979) {
                        out.writeInt(itemX[i]);
                        out.writeInt(itemY[i]);
                        out.writeChar(itemKind[i]);
                        out.writeChar(itemAmount[i]);
                        out.writeByte(itemPhase[i]);
                    }
                }
            } catch (Exception e) {
            }
            try {
                // Changed cells are written as the cell index followed by its current value. With
                // mapCols 30, index 95 decodes to x 5, y 3.
                int used = countUsed(changedCells);
                out.writeInt(used);
                for (int i = 0; i < used; i++) {
                    // find the i-th used entry of the changed-cell list
                    int cell = -1979;
                    int seen = 0;
                    for (int k = 0; k < changedCells.length; k++) {
                        if (changedCells[k] == -1979) {
                            continue;
                        }
                        if (seen != i) {
                            seen++;
                            continue;
                        }
                        cell = changedCells[k];
                        break;
                    }
                    out.writeInt(cell);
                    int cellY = cell / mapCols;
                    int cellX = cell % mapCols;
                    out.writeByte(tileGrid[cellX][cellY]);
                }
            } catch (Exception e) {
            }
            // One record holds the whole save, written in one go after every section is encoded.
            saveStore.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            saveStore.closeRecordStore();
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore("B");
            } catch (Exception e1) {
            }
        } finally {
            // The finally block closes the store again whether or not the first close ran; errors
            // from a second close are ignored.
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Rebuilds the level from its resource through loadLevel, then overwrites the dynamic state in
     * the order saveGame wrote it. loadLevel has to come first because it clears the tables and
     * resets the time, cursor and camera that are restored afterwards.
     */
    private void loadGame(String name) {
        try {
            int recordId = (saveStore = RecordStore.openRecordStore(name, false))
                    .enumerateRecords(null, null, false).nextRecordId();
            byte[] record = saveStore.getRecord(recordId);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            levelNumber = stream.readByte();
            int time = stream.readInt();
            loadLevel();
            // The time is read before loadLevel and applied after it, because loadLevel sets the
            // level's default time.
            timeLeft = time;
            cursorX = stream.readInt();
            cursorY = stream.readInt();
            cursorVelX = stream.readInt();
            cursorVelY = stream.readInt();
            deathCount = stream.readInt();
            cameraX = stream.readInt();
            cameraY = stream.readInt();
            try {
                selectedMonster = stream.readInt();
                remainingSpawns = stream.readInt();
                spawnParam = stream.readInt();
                // The stored selection is marked on its monster so the yellow box returns.
                if (selectedMonster != -1) {
                    monsterSelected[selectedMonster] = 1;
                }
                for (int i = 0; i < inventoryCounts.length; i++) {
                    inventoryCounts[i] = stream.readInt();
                }
                clearArray(monsterPosX);
                // The count is skipped; all MAX_MONSTERS slots follow, free ones carrying -1979.
                stream.readInt();
                for (int i = 0; i < MAX_MONSTERS; i++) {
                    int slot = i;
                    monsterPosX[slot] = stream.readInt();
                    monsterPosY[slot] = stream.readInt();
                    // Pixel positions are derived from the fixed-point ones rather than stored.
                    monsterX[slot] = monsterPosX[slot] >> 3;
                    monsterY[slot] = monsterPosY[slot] >> 3;
                    monsterStepX[slot] = stream.readByte();
                    monsterPushX[slot] = stream.readByte();
                    monsterFallSpeed[slot] = stream.readByte();
                    monsterTimer[slot] = stream.readByte();
                    monsterFacing[slot] = stream.readByte();
                    monsterTarget[slot] = stream.readInt();
                    monsterState[slot] = stream.readByte();
                    monsterAction[slot] = stream.readByte();
                    // setMonsterFrame picks the animation for the restored state and sets
                    // monsterTimer back to 0.
                    setMonsterFrame(slot);
                }
            } catch (Exception e) {
            }
            try {
                clearArray(spriteX);
                int spriteCount = stream.readInt();
                for (int i = 0; i < spriteCount; i++) {
                    // Sprites return to their saved slots so monsterTarget references still point
                    // at the same lines.
                    int slot = stream.readInt();
                    spriteX[slot] = stream.readInt();
                    spriteY[slot] = stream.readInt();
                    spriteStartX[slot] = stream.readInt();
                    spriteStartY[slot] = stream.readInt();
                    spriteTimer[slot] = stream.readInt();
                    spriteLimitY[slot] = stream.readInt();
                    spriteFacing[slot] = stream.readByte();
                    spriteKind[slot] = stream.readChar();
                    spriteAux1[slot] = stream.readByte();
                    spriteFrame[slot] = stream.readByte();
                    spriteMode[slot] = stream.readByte();
                    // Width, height and sprite object are rebuilt from the kind.
                    initSpriteSize(slot);
                }
            } catch (Exception e) {
            }
            try {
                clearArray(itemX);
                int itemCount = stream.readInt();
                for (int i = 0; i < itemCount; i++) {
                    // Pickups have no references to them, so any free slot will do.
                    int slot = findFreeItemSlot();
                    itemX[slot] = stream.readInt();
                    itemY[slot] = stream.readInt();
                    itemKind[slot] = stream.readChar();
                    itemAmount[slot] = stream.readChar();
                    itemPhase[slot] = stream.readByte();
                }
            } catch (Exception e) {
            }
            try {
                int cellCount = stream.readInt();
                for (int i = 0; i < cellCount; i++) {
                    int cellValue;
                    int cellY = (cellValue = stream.readInt()) / mapCols;
                    int cellX;
                    // Re-applies each changed collision cell, and setCell records it again in
                    // changedCells. Cells restored as 0 were dug away, so their map tile is
                    // cleared as well.
                    setCell(cellX = cellValue % mapCols, cellY, stream.readByte());
                    if (tileGrid[cellX][cellY] == 0) {
                        clearMapCell(cellX, cellY);
                    }
                }
            } catch (Exception e) {
            }
            saveStore.closeRecordStore();
        } catch (Exception e) {
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * True when the named store exists and holds at least one record. Opening with create false
     * throws for a missing store, which gives false. The store is closed and the field set back to
     * null either way.
     */
    private static boolean hasSave(String name) {
        boolean result;
        try {
            result = (saveStore = RecordStore.openRecordStore(name, false))
                    .enumerateRecords(null, null, false).numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        } catch (Exception e) {
            result = false;
        }
        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        saveStore = null;
        System.gc();
        return result;
    }

    /**
     * Returns null on any failure instead of throwing. Each call counts one loading step, with
     * garbage collection around the decode to make room for it.
     */
    private Image loadImage(String path) {
        Image image = null;
        System.gc();
        try {
            image = Image.createImage(path);
        } catch (Throwable e) {
        }
        pumpFrame();
        System.gc();
        return image;
    }

    /**
     * Cuts a horizontal strip into the given number of equal-width frames as tall as the image.
     * Returns null when the image is missing, which makes getWidth throw inside the try.
     */
    private Sprite loadSprite(String path, int frames, int unused) {
        Sprite sprite;
        try {
            Image image;
            int frameWidth = (image = loadImage(path)).getWidth() / frames;
            int height = image.getHeight();
            sprite = new Sprite(image, frameWidth, height);
        } catch (Exception e) {
            sprite = null;
        }
        pumpFrame();
        System.gc();
        return sprite;
    }

    /**
     * Same frame cutting for an image already in memory, such as a decoded palette strip.
     */
    private Sprite makeSprite(Image image, int frames, int unused) {
        Sprite sprite;
        try {
            int frameWidth = image.getWidth() / frames;
            int height = image.getHeight();
            sprite = new Sprite(image, frameWidth, height);
        } catch (Exception e) {
            sprite = null;
        }
        pumpFrame();
        return sprite;
    }

    /**
     * Pads a wrapped line by widening its spaces. width is the number of spare space widths; the
     * gap is width / spaces, clamped to 1 or 2 extra spaces, and one is inserted before each space
     * until width runs out. "a b c" with width 3 gives gap 1 and "a  b  c", leaving width 1.
     */
    private String justifyLine(String text, int width) {
        int spaces = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == ' ') {
                spaces++;
            }
        }
        int gap = width / spaces;
        String separator = " ";
        if (gap < 1) {
            gap = 1;
        }
        if (gap > 2) {
            gap = 2;
        }
        if (gap == 2) {
            separator = "  ";
        }
        textBuffer.setLength(0);
        textBuffer.append(text);
        int bufferLength = textBuffer.length();
        for (int i = 0; i < bufferLength && width > 0; i++) {
            if (textBuffer.charAt(i) == ' ') {
                // i jumps past the inserted characters onto the original space, and the loop's i++
                // then moves past it, so no space is widened twice.
                textBuffer.insert(i, separator);
                i += gap;
                bufferLength = textBuffer.length();
                width--;
            }
        }
        return textBuffer.toString();
    }

    /**
     * Reads a whole text resource into textBuffer one char at a time, then re-decodes the bytes of
     * the result as UTF-8. Returns whether reading succeeded; on failure the buffer holds whatever
     * was read.
     */
    private boolean loadTextFile(String path) {
        boolean ok = false;
        textBuffer.setLength(0);
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            InputStreamReader reader;
            for (int ch = (reader = new InputStreamReader(resourceAsStream)).read(); ch != -1; ch = reader.read()) {
                textBuffer.append((char) ch);
            }
            reader.close();
            ok = true;
            System.gc();
        } catch (Exception e) {
        }
        // getBytes turns the chars read back into bytes for decodeUtf8, which also drops U+FEFF
        // marks.
        String decoded = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(decoded);
        System.gc();
        return ok;
    }

    // Builds an 8-bit paletted PNG with a stored (uncompressed) zlib stream.
    private static Image encodePng(int width, int height, int colors, byte[] pixels,
            byte[] palette, int arg5, int arg6, int arg7) {
        // Buffer sized for the palette, the scanlines (one filter byte per row) and fixed chunk
        // overhead. Only the low byte of width and height is written, at offsets 19 and 23, so
        // frames must be under 256 px each way, as loadImageStrip's unsigned-byte sizes ensure.
        pngBuffer = new byte[colors * 3 + (width + 1) * height + 80 + 13];
        for (int i = 0; i < pngHeader.length; i++) {
            pngBuffer[i] = pngHeader[i];
        }
        pngBuffer[19] = (byte) width;
        pngBuffer[23] = (byte) height;
        pngPos = 29;
        // CRC over the 17 bytes from offset 12 of the copied header, placed right after them.
        writeInt32(crc32(pngBuffer, 12, 17));
        // The palette chunk's length is three bytes per colour.
        writeInt32(colors * 3);
        chunkStart = pngPos;
        // "PLTE"
        writeInt32(1347179589L);
        for (int i = 0; i < colors * 3; i++) {
            pngBuffer[pngPos++] = palette[i];
        }
        writeInt32(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
        // The chunk length of 1 covers the single alpha byte written below.
        writeInt32(1L);
        chunkStart = pngPos;
        // "tRNS": palette entry 0 is transparent
        writeInt32(1951551059L);
        pngBuffer[pngPos++] = 0;
        writeInt32(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
        int rawLength;
        // Chunk length is raw + 11: 2 zlib header bytes, 5 stored-block header bytes and 4
        // Adler-32 bytes. A 16 by 16 frame has 272 raw bytes, so the length is 283.
        writeInt32((rawLength = (width + 1) * height) + 11);
        chunkStart = pngPos;
        // "IDAT"
        writeInt32(1229209940L);
        // zlib header followed by one final stored deflate block, whose 16-bit length comes low
        // byte first.
        pngBuffer[pngPos++] = 0x78;
        pngBuffer[pngPos++] = (byte) 0xDA;
        pngBuffer[pngPos++] = 1;
        pngBuffer[pngPos++] = (byte) rawLength;
        pngBuffer[pngPos++] = (byte) (rawLength >>> 8);
        // The two length bytes are followed by their bitwise complements, as stored blocks
        // require.
        pngBuffer[pngPos] = (byte) ~pngBuffer[pngPos - 2];
        pngPos++;
        pngBuffer[pngPos] = (byte) ~pngBuffer[pngPos - 2];
        int dataStart = ++pngPos;
        int pixelIndex = 0;
        for (int row = 0; row < height; row++) {
            // Filter type 0 at the start of each row, so pixel bytes pass through unchanged.
            pngBuffer[pngPos++] = 0;
            for (int col = 0; col < width; col++) {
                pngBuffer[pngPos++] = pixels[pixelIndex++];
            }
        }
        // Adler-32 of the raw scanlines
        int s1 = 1;
        int s2 = 0;
        for (int i = 0; i < rawLength; i++) {
            int a;
            int b = (a = s1 + (pngBuffer[dataStart + i] & 0xFF)) + s2;
            // Reducing modulo 65521 at every step keeps both sums small enough for int arithmetic.
            s1 = a % 65521;
            s2 = b % 65521;
        }
        writeInt32(s2 << 16 | s1);
        writeInt32(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
        for (int i = 0; i < pngTrailer.length; i++) {
            pngBuffer[pngPos++] = pngTrailer[i];
        }
        System.gc();
        // The finished bytes are decoded by the platform; the scratch buffer is then set to null.
        Image image = Image.createImage(pngBuffer, 0, pngPos);
        System.gc();
        pngBuffer = null;
        System.gc();
        return image;
    }

    /**
     * Writes the low 32 bits big-endian at pngPos and advances it by 4.
     */
    private static void writeInt32(long value) {
        pngBuffer[pngPos++] = (byte) (value >>> 24 & 255);
        pngBuffer[pngPos++] = (byte) (value >>> 16 & 255);
        pngBuffer[pngPos++] = (byte) (value >>> 8 & 255);
        pngBuffer[pngPos++] = (byte) (value & 255);
    }

    /**
     * CRC-32 over count bytes from offset: start at all ones, one table lookup per byte, final
     * complement, returned as an unsigned value in a long.
     */
    private static long crc32(byte[] bytes, int offset, int count) {
        int crc = -1;
        while (--count >= 0) {
            crc = crcTable[(crc ^ bytes[offset++]) & 255] ^ crc >>> 8;
        }
        return ~crc & 0xFFFFFFFFL;
    }

    /**
     * Reads size bytes from a resource at the root. A size of 0 means the first four bytes hold
     * the length, big-endian. Returns null on failure.
     */
    private byte[] loadResourceBytes(String path, int size) {
        try {
            InputStream resourceAsStream;
            (resourceAsStream = getClass().getResourceAsStream("/" + path)).skip(0L);
            if (size == 0) {
                size = (resourceAsStream.read() & 255) << 24 | (resourceAsStream.read() & 255) << 16
                        | (resourceAsStream.read() & 255) << 8 | resourceAsStream.read() & 255;
            }
            byte[] bytes = new byte[size];
            resourceAsStream.read(bytes, 0, bytes.length);
            resourceAsStream.close();
            System.gc();
            return bytes;
        } catch (Exception e) {
            System.gc();
            return null;
        }
    }

    /**
     * Strip format: an unsigned byte frame count, then per frame a width byte, a height byte and
     * width * height palette indices. Frames that fail to encode stay null; a failure reading the
     * stream returns null for the whole strip.
     */
    private Image[] loadImageStrip(String path, byte[] palette) {
        try {
            DataInputStream stream;
            int count;
            Image[] result = new Image[count = (stream = new DataInputStream(
                    getClass().getResourceAsStream(path))).readUnsignedByte()];
            for (int i = 0; i < count; i++) {
                int frameW = stream.readUnsignedByte();
                int frameH = stream.readUnsignedByte();
                byte[] pixels = new byte[frameW * frameH];
                stream.read(pixels, 0, pixels.length);
                Image image = null;
                try {
                    // Colour count is the palette length over 3, so 75 bytes give 25 colours.
                    image = encodePng(frameW, frameH, palette.length / 3, pixels, palette, 0, 0, 0);
                } catch (Exception e) {
                }
                result[i] = image;
                System.gc();
            }
            stream.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Remainder of a signed int, so results range from -(bound - 1) to bound - 1; randomSigned(4)
     * yields -3 to 3.
     */
    private static int randomSigned(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * Absolute remainder, from 0 to bound - 1.
     */
    private static int randomBelow(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Replaces any playing tune with a MIDI resource. loops -1 repeats without end and 1 plays
     * once. Errors are ignored, leaving no sound.
     */
    private void playMidi(String path, int loops) {
        if (!soundOn) {
            return;
        }
        stopMusic();
        try {
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            midiPlayer.realize();
            midiPlayer.prefetch();
            // Volume is applied after prefetch, once the player can return its controls.
            setVolume(volume);
            midiPlayer.setLoopCount(loops);
            midiPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Applies a 0 to 100 level to the current player's VolumeControl. It does nothing when no
     * player exists.
     */
    private void setVolume(int level) {
        if (midiPlayer != null) {
            ((VolumeControl) midiPlayer.getControl("VolumeControl")).setLevel(level);
        }
    }

    /**
     * Stops and deallocates the player and drops the reference; any exception is ignored.
     */
    final void stopMusic() {
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer = null;
            }
        } catch (Throwable e) {
        }
    }

    // Changes a collision cell and records it so the change can be saved.
    private static void setCell(int x, int y, byte value) {
        // Writes outside the map are ignored. Each changed cell index (y*mapCols+x) is recorded
        // once in changedCells, so saveGame can store only the changed cells. When the list is
        // full, further changes are still applied but not recorded.
        if (x < 0) {
            return;
        }
        if (y < 0) {
            return;
        }
        if (x >= mapCols) {
            return;
        }
        if (y >= mapRows) {
            return;
        }
        tileGrid[x][y] = value;
        int[] cells = changedCells;
        // Row-major cell index: x 5, y 3 with 30 columns gives 95.
        int cellIndex = y * mapCols + x;
        int length = cells.length;
        for (int k = 0; k < length; k++) {
            if (cells[k] == cellIndex) {
                return;
            }
        }
        for (int j = 0; j < length; j++) {
            if (cells[j] == -1979) {
                cells[j] = cellIndex;
                return;
            }
        }
    }

    /**
     * Empties a cell and rescans the whole grid for ledge markers, since removing floor can create
     * new edges.
     */
    private static void setCellAndRefresh(int x, int y) {
        setCell(x, y, (byte) 0);
        markWalkableEdges();
    }

    /**
     * Reads a collision cell. Anything outside the map returns 10, which moveMonster treats like a
     * wall to turn at and which removes a bridge that reaches it.
     */
    private static byte getCell(int x, int y) {
        if (x < 0) {
            return 10;
        }
        if (y < 0) {
            return 10;
        }
        if (x >= mapCols) {
            return 10;
        }
        if (y >= mapRows) {
            return 10;
        }
        return tileGrid[x][y];
    }

    // Marks ledge cells (3) beside platform edges that have no floor just below.
    private static void markWalkableEdges() {
        // Rows start at 1 because the row above is read. For each empty-over-solid edge whose side
        // neighbour is empty with no floor in the three cells below it, the cell diagonally above
        // that neighbour becomes 3, a turn marker for walking monsters. Only empty cells are
        // overwritten.
        for (int x = 0; x < mapCols; x++) {
            for (int y = 1; y < mapRows - 2; y++) {
                byte above = tileGrid[x][y - 1];
                byte here;
                if (above == 0 && ((here = tileGrid[x][y]) == 1 || here == 2)) {
                    if (x > 0 && tileGrid[x - 1][y] == 0) {
                        boolean blocked = false;
                        for (int k = 1; k <= 3 && !blocked; k++) {
                            byte n;
                            // Values 1, 2 and 4 count as floor here, as they do for landing in
                            // moveMonster.
                            if ((n = tileGrid[x - 1][y + k]) == 1 || n == 2 || n == 4) {
                                blocked = true;
                            }
                        }
                        if (!blocked && tileGrid[x - 1][y - 1] == 0) {
                            tileGrid[x - 1][y - 1] = 3;
                        }
                    }
                    if (x < mapCols - 1 && tileGrid[x + 1][y] == 0) {
                        boolean blocked = false;
                        for (int k = 1; k <= 3 && !blocked; k++) {
                            byte n;
                            if ((n = tileGrid[x + 1][y + k]) == 1 || n == 2 || n == 4) {
                                blocked = true;
                            }
                        }
                        if (!blocked && tileGrid[x + 1][y - 1] == 0) {
                            tileGrid[x + 1][y - 1] = 3;
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases the current level renderer's tile references and buffer so the memory can be
     * reclaimed before a new level or the menu; the field is null afterwards.
     */
    private void resetMap() {
        if (mapView != null) {
            ScrollingMap map = mapView;
            for (int i = map.layers.length - 1; i >= 0; i--) {
                map.layers[i] = null;
                map.tileImages[i] = null;
            }
            map.rows = 0;
            map.columns = 0;
            map.pixelHeight = 0;
            map.pixelWidth = 0;
            map.tileHeight = 0;
            map.tileWidth = 0;
            map.buffer = null;
            map.bufferGraphics = null;
            map.viewHeight = 0;
            map.viewWidth = 0;
        }
        mapView = null;
        System.gc();
    }

    /**
     * Empties the scratch buffer and drops the wrapped lines once a text page closes.
     */
    private static void clearText() {
        textBuffer.setLength(0);
        textLines = null;
        System.gc();
    }

    /**
     * Loads a text resource and word-wraps it into lines no wider than 214 px (234 minus the 20-px
     * margin). Each word is counted as its width plus 7 for the space. Newlines end a line early,
     * and wrapped lines except the last get justified. Pages hold height / (lineHeight + 1) - 1
     * lines, rounded up into pageCount.
     */
    private void loadDialog(String path, int height) {
        loadTextFile(path);
        textLines = null;
        System.gc();
        int rowH = lineHeight + 1;
        int margin = 240 - panelWidth;
        linesPerPage = height / rowH - 1;
        int maxW = 234 - margin;
        Vector lines = new Vector();
        // A trailing space makes the last word end with a delimiter like every other word.
        String text = textBuffer.toString().concat(" ");
        int lineWidth = 0;
        int wordStart = 0;
        int segStart = 0;
        int wordEnd;
        while ((wordEnd = text.indexOf(" ", wordStart)) != -1) {
            int wordWidth = currentFont.stringWidth(text.substring(wordStart, wordEnd));
            // A newline anywhere in the pending segment forces a break before the current word.
            int newlineAt = text.substring(segStart, wordStart).indexOf('\n');
            if (lineWidth + wordWidth <= maxW && newlineAt == -1) {
                lineWidth += wordWidth + 7;
                wordStart = wordEnd + 1;
                continue;
            }
            lineWidth = 0;
            // The text before the newline becomes a line, or an empty line when the newline leads
            // the segment; scanning resumes after it.
            if (newlineAt != -1) {
                if (newlineAt > 0) {
                    lines.addElement(text.substring(segStart, segStart + newlineAt));
                    lineWidth = currentFont.stringWidth(text.substring(segStart + newlineAt, wordStart));
                } else {
                    lines.addElement("");
                }
                wordStart = segStart = segStart + newlineAt + 1;
                continue;
            }
            // A single word too wide for a line is emitted alone.
            if (segStart == wordStart) {
                lines.addElement(text.substring(wordStart, wordEnd));
                wordStart = wordEnd;
            } else if (!text.substring(segStart, wordStart).trim().equals("")) {
                String seg = text.substring(segStart, wordStart);
                // Spare width is measured against the whole 220-px panel and expressed in space
                // widths for justifyLine.
                lines.addElement(justifyLine(seg,
                        (panelWidth - currentFont.stringWidth(seg)) / currentFont.stringWidth(" ")));
            }
            segStart = wordStart;
        }
        // The remainder after the last break becomes the final line, left unjustified.
        if (!text.substring(segStart, wordStart).trim().equals("")) {
            lines.addElement(text.substring(segStart, wordStart));
        }
        textLines = lines;
        // 13 lines with 5 per page give 2 + 1 = 3 pages.
        pageCount = lines.size() / linesPerPage + (textLines.size() % linesPerPage > 0 ? 1 : 0);
        pageIndex = 0;
    }

    /**
     * Full-width framed box in the shared panel colours, 2 px wider than the screen on each side
     * so its side edges fall outside the screen.
     */
    private static void drawTextBox(Graphics graphics, int y, int h) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(-2, y, 242, h);
        graphics.setColor(0xD4003B);
        graphics.fillRect(-2, y + 2, 242, h - 5);
        graphics.setColor(0xD4003B);
        graphics.drawRect(-2, y + 2, 242, h - 5);
    }

    /**
     * Draws the current page's lines centred in the text area, starting at y plus textBlockY.
     * Lines starting with '#' are drawn on a dark band with an icon before the text, shifted 17 px
     * right.
     */
    private void drawDialogLines(Graphics graphics, int y) {
        int first = pageIndex * linesPerPage;
        int size = textLines.size();
        int rowH = lineHeight + 1;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        for (int i = first; i < size && i < first + linesPerPage; i++) {
            textBuffer.setLength(0);
            textBuffer.append((String) textLines.elementAt(i));
            int stringWidth = currentFont.stringWidth(textBuffer.toString());
            int offset = 0;
            if (textBuffer.length() != 0) {
                // "#n" at the start of a line shows item icon n
                if (textBuffer.charAt(0) == '#') {
                    // The digit after '#' is the icon frame: '3' gives frame 3. The two marker
                    // characters are then removed from the text.
                    char frameChar = textBuffer.charAt(1);
                    textBuffer.delete(0, 2);
                    graphics.setColor(0x510F25);
                    graphics.fillRect(0, textBlockY + y + (i - first) * rowH - 1, 240, rowH);
                    graphics.setColor(0xFFFFFF);
                    sprites[43].setFrame(frameChar - '0');
                    sprites[43].setPosition(panelX + (panelWidth - stringWidth) / 2,
                            textBlockY + y + (i - first) * rowH - (16 - rowH));
                    sprites[43].paint(graphics);
                    offset += 17;
                }
                drawOutlinedString(textBuffer.toString(), panelX + (panelWidth - stringWidth) / 2 + offset,
                        textBlockY + y + (i - first) * rowH, graphics);
            }
        }
    }

    /**
     * Page counter such as "2/3" on the right soft-key panel, shown only when there is more than
     * one page.
     */
    private void drawPageNumber(Graphics graphics) {
        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawRightButton(graphics, textBuffer.toString());
        }
    }

    /**
     * Box height is one row per page line plus 2 and half a row, centred vertically. The title tab
     * reuses the label of whatever opened it: "5" for instructions (11), "6" for credits (12), "9"
     * in play.
     */
    private void drawDialog(Graphics graphics) {
        int rowH = lineHeight + 1;
        int blockH = linesPerPage * rowH + 2 + rowH / 2;
        textBlockHeight = blockH;
        textBlockY = (320 - textBlockHeight) / 2;
        graphics.setClip(0, 0, 240, 320);
        drawTextBox(graphics, textBlockY - lineHeight / 2, textBlockHeight);
        drawDialogLines(graphics, 0);
        drawPageNumber(graphics);
        if (gameState == 5) {
            drawLabelPanel(graphics, textBlockY - panelHeight - 8, getCachedText("9"));
            return;
        }
        if (gameState == 12) {
            drawLabelPanel(graphics, textBlockY - panelHeight - 8, getCachedText("6"));
            return;
        }
        drawLabelPanel(graphics, textBlockY - panelHeight - 8, getCachedText("5"));
    }

    /**
     * The kind char indexes the sprite bank directly, and the sizes are stored as bytes.
     */
    private static void initSpriteSize(int i) {
        spriteImages[i] = sprites[spriteKind[i]];
        spriteWidth[i] = (byte) spriteImages[i].getWidth();
        spriteHeight[i] = (byte) spriteImages[i].getHeight();
    }

    /**
     * Searches from the highest slot down and returns -1 when all 80 are used.
     */
    private static int findFreeSpriteSlot() {
        int length = spriteX.length;
        for (int i = length - 1; i >= 0; i--) {
            if (spriteX[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Places a sprite with zeroed counters in mode 0. Returns the slot, or -1 without placing
     * anything when the table is full.
     */
    private static int addSprite(int x, int y, char kind, byte facing) {
        int slot;
        if ((slot = findFreeSpriteSlot()) == -1) {
            return -1;
        }
        spriteX[slot] = x;
        spriteY[slot] = y;
        spriteStartX[slot] = spriteX[slot];
        spriteStartY[slot] = spriteY[slot];
        spriteTimer[slot] = 0;
        spriteLimitY[slot] = 0;
        spriteFacing[slot] = facing;
        spriteKind[slot] = kind;
        spriteAux1[slot] = 0;
        spriteFrame[slot] = 0;
        spriteMode[slot] = 0;
        spriteAux2[slot] = 0;
        initSpriteSize(slot);
        return slot;
    }

    /**
     * Advances every placed sprite by one tick according to its kind and mode. Bridges and '#'
     * lines extend here and then write their cells into the collision grid; trigger kinds play
     * their animation and become active again (mode 1).
     */
    private void updateSprites() {
        for (int i = spriteX.length - 1; i >= 0; i--) {
            if (spriteX[i] != -1979) {
                char kind;
                // These kinds swing continuously from -3 up to 3 and jump back to -3.
                if ((kind = spriteKind[i]) == '\u0015') {
                    if (spriteFrame[i] < 3) {
                        spriteFrame[i]++;
                    } else {
                        spriteFrame[i] = -3;
                    }
                }
                if (kind == '\u0016') {
                    if (spriteFrame[i] < 3) {
                        spriteFrame[i]++;
                    } else {
                        spriteFrame[i] = -3;
                    }
                }
                if (kind == '\u0017') {
                    if (spriteFrame[i] < 3) {
                        spriteFrame[i]++;
                    } else {
                        spriteFrame[i] = -3;
                    }
                }
                if (kind == '\u001A') {
                    if (spriteFrame[i] < 3) {
                        spriteFrame[i]++;
                    } else {
                        spriteFrame[i] = -3;
                    }
                }
                // A '$' counts frames 0 to 7 while appearing and then turns mode 1. Monsters bump
                // off it whatever its mode.
                if (kind == '$') {
                    if (spriteFrame[i] < 7) {
                        spriteFrame[i]++;
                    } else {
                        spriteMode[i] = 1;
                    }
                } else {
                    if (kind == '"') {
                        // A bridge remembers its start on the first tick and then extends 6 px per
                        // tick while the cell at its head is empty.
                        if (spriteMode[i] == 0) {
                            spriteStartX[i] = spriteX[i];
                            spriteMode[i] = 2;
                        } else if (spriteMode[i] == 2) {
                            byte cell;
                            if ((cell = getCell(spriteX[i] / 20, spriteY[i] / 20)) == 0) {
                                if (spriteFacing[i] == 1) {
                                    spriteX[i] += 6;
                                } else {
                                    spriteX[i] -= 6;
                                }
                            } else {
                                // A bridge that reaches the map edge is removed, and the remaining
                                // sprites wait until the next tick.
                                if (cell == 10) {
                                    spriteX[i] = -1979;
                                    return;
                                }
                                // On hitting something, cells along the path one row below the
                                // line become 4 unless already 2, both ends become 2, and the
                                // cells just above both ends are emptied and the ledge markers
                                // rescanned.
                                if (spriteFacing[i] == 1) {
                                    for (int x = spriteStartX[i]; x < spriteX[i]; x += 10) {
                                        if (getCell(x / 20, (spriteY[i] + 2) / 20) != 2) {
                                            setCell(x / 20, (spriteY[i] + 2) / 20, (byte) 4);
                                        }
                                    }
                                    setCell(spriteX[i] / 20, (spriteY[i] + 2) / 20, (byte) 2);
                                    setCell((spriteStartX[i] - 6) / 20, (spriteY[i] + 2) / 20, (byte) 2);
                                    setCellAndRefresh((spriteX[i] - 6) / 20, (spriteY[i] - 2) / 20);
                                }
                                if (spriteFacing[i] == 0) {
                                    for (int x = spriteStartX[i]; x > spriteX[i]; x -= 10) {
                                        if (getCell(x / 20, (spriteY[i] + 2) / 20) != 2) {
                                            setCell(x / 20, (spriteY[i] + 2) / 20, (byte) 4);
                                        }
                                    }
                                    setCell(spriteX[i] / 20, (spriteY[i] + 2) / 20, (byte) 2);
                                    setCell((spriteStartX[i] + 6) / 20, (spriteY[i] + 2) / 20, (byte) 2);
                                    setCellAndRefresh((spriteX[i] + 6) / 20, (spriteY[i] - 2) / 20);
                                }
                                setCellAndRefresh(spriteStartX[i] / 20, (spriteY[i] - 2) / 20);
                                // Mode 1: finished, so monsters now react to it.
                                spriteMode[i] = 1;
                            }
                        }
                    }
                    if (kind == '#') {
                        // A '#' line starts at the sprite bottom and grows 6 px per tick while the
                        // cell under its end is empty.
                        if (spriteMode[i] == 0) {
                            spriteMode[i] = 2;
                            spriteLimitY[i] = spriteY[i] + spriteHeight[i];
                        } else if (spriteMode[i] == 2) {
                            // The line runs 2 px inside the side the sprite faces, matching where
                            // drawGame paints it.
                            int x = spriteX[i] + spriteWidth[i] - 2;
                            if (spriteFacing[i] == 0) {
                                x = spriteX[i] + 2;
                            }
                            if (getCell(x / 20, spriteLimitY[i] / 20) == 0) {
                                spriteLimitY[i] += 6;
                            } else {
                                spriteMode[i] = 1;
                            }
                        }
                    }
                    // Kind 20 plays once when triggered: frames 0 to 3 in mode 0, then -3 to 0 in
                    // mode 2, then mode 1. From frame 0 it is active again after 8 ticks.
                    if (kind == '\u0014') {
                        if (spriteMode[i] == 0) {
                            if (spriteFrame[i] < 3) {
                                spriteFrame[i]++;
                                continue;
                            }
                            spriteFrame[i] = -3;
                            spriteMode[i] = 2;
                            continue;
                        }
                        if (spriteMode[i] == 2) {
                            if (spriteFrame[i] < 0) {
                                spriteFrame[i]++;
                            } else {
                                spriteMode[i] = 1;
                            }
                        }
                    }
                    // Kind 25 does the same over 5, so a reset to frame 2 takes 3 ticks up, then 5
                    // back, then 1 more.
                    if (kind == '\u0019') {
                        if (spriteMode[i] == 0) {
                            if (spriteFrame[i] < 5) {
                                spriteFrame[i]++;
                            } else {
                                spriteFrame[i] = -5;
                                spriteMode[i] = 2;
                            }
                        } else if (spriteMode[i] == 2) {
                            if (spriteFrame[i] < 0) {
                                spriteFrame[i]++;
                            } else {
                                spriteMode[i] = 1;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches from the highest slot down; returns -1 when all 30 slots are used.
     */
    private static int findFreeMonsterSlot() {
        int length = monsterPosX.length;
        for (int i = length - 1; i >= 0; i--) {
            if (monsterPosX[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns control to the cursor: no selected slot, no selection boxes, bottom bar redrawn.
     */
    private static void clearMonsterSelection() {
        selectedMonster = -1;
        int length = monsterPosX.length;
        for (int i = length - 1; i >= 0; i--) {
            if (monsterPosX[i] != -1979) {
                monsterSelected[i] = 0;
            }
        }
        needsRedraw = true;
    }

    /**
     * Picks a monster whose centre is within one cursor size of (x,y). A candidate replaces the
     * current one when either its signed dx or dy is smaller. The result depends on scan order and
     * sign.
     */
    private static int findMonsterAt(int x, int y) {
        // The starting bests are one more than the cursor size, so any candidate within range
        // beats them.
        int bestDx = cursorWidth + 1;
        int bestDy = cursorWidth + 1;
        int best = -1;
        int length = monsterPosX.length;
        for (int i = length - 1; i >= 0; i--) {
            int dx;
            int dy;
            if (monsterPosX[i] != -1979
                    && Math.abs(dx = x - monsterX[i]) <= cursorWidth
                    && Math.abs(dy = y - (monsterY[i] - monsterHeight[i] / 2)) <= cursorHeight
                    && (dx < bestDx || dy < bestDy)) {
                bestDx = dx;
                bestDy = dy;
                best = i;
            }
        }
        return best;
    }

    /**
     * Picks the animation sprite for the monster's state, caches its frame size and restarts the
     * timer. States not listed, such as 1 and 3, keep the previous sprite. Sprites 2 to 8 come
     * from the first palette strip, 9 to 16 from the second.
     */
    private static int setMonsterFrame(int i) {
        Sprite[] bank = sprites;
        switch (monsterState[i]) {
            case 0:
                monsterSprites[i] = bank[2];
                break;
            case 2:
                monsterSprites[i] = bank[7];
                break;
            case 4:
                monsterSprites[i] = bank[3];
                break;
            case 5:
                monsterSprites[i] = bank[8];
                break;
            case 6:
                monsterSprites[i] = bank[5];
                break;
            case 7:
                monsterSprites[i] = bank[4];
                break;
            case 8:
                monsterSprites[i] = bank[6];
                break;
            case 9:
                monsterSprites[i] = sprites[15];
                break;
            case 10:
                monsterSprites[i] = sprites[11];
                break;
            case 11:
                monsterSprites[i] = sprites[12];
                break;
            case 12:
                monsterSprites[i] = sprites[13];
                break;
            case 13:
                monsterSprites[i] = sprites[9];
                break;
            case 14:
                monsterSprites[i] = sprites[15];
                break;
            case 15:
                monsterSprites[i] = sprites[16];
                break;
            case 16:
                monsterSprites[i] = sprites[14];
                break;
            default:
                break;
        }
        monsterWidth[i] = (byte) monsterSprites[i].getWidth();
        monsterHalfWidth[i] = (byte) (monsterWidth[i] / 2);
        monsterHeight[i] = (byte) monsterSprites[i].getHeight();
        monsterTimer[i] = 0;
        return -1;
    }

    /**
     * Turns around and resets the walking step to ±8 eighths, which also drops any faster step set
     * for state 15.
     */
    private static void flipMonsterFacing(int i) {
        if (monsterFacing[i] == 1) {
            monsterFacing[i] = 0;
            monsterStepX[i] = -8;
            return;
        }
        monsterFacing[i] = 1;
        monsterStepX[i] = 8;
    }

    /**
     * Tries to move a monster to a fixed-point target. It probes the cell 10 px ahead at its
     * current row and the cell under the target. Floor below stops the fall and snaps the feet up;
     * terrain ahead either starts a queued tool action or turns the monster around. The committed
     * position is the possibly modified target.
     */
    private void moveMonster(int i, int targetX, int targetY, boolean horizontal) {
        monsterOnLedge[i] = false;
        // Target converted from eighths to pixels for the cell probes.
        int probeX = targetX >> 3;
        int probeY = targetY >> 3;
        if (monsterFacing[i] == 1) {
            probeX += 10;
        } else {
            probeX -= 10;
        }
        // Negative coordinates become -1, so getCell returns 10 and the monster turns at the map
        // edge.
        byte cellAhead = getCell(probeX > 0 ? probeX / 20 : -1, monsterY[i] / 20);
        byte cellBelow = getCell(monsterX[i] / 20, probeY > 0 ? probeY / 20 : -1);
        int column = probeX > 0 ? probeX / 20 : -1;
        int row = monsterY[i] / 20;
        // true when the two cells ahead are both empty
        boolean gapAhead;
        check:
        {
            // Looks down the column ahead from the monster's row: two empty cells in a row mean a
            // drop.
            if (column >= 0 && column <= mapCols - 1) {
                int n;
                for (n = 0; row < mapRows && n < 2; n++, row++) {
                    if (tileGrid[column][row] != 0) {
                        gapAhead = false;
                        break check;
                    }
                }
                gapAhead = n >= 2;
            } else {
                gapAhead = false;
            }
        }
        // 1, 2 and 4 count as floor.
        if (cellBelow != 1 && cellBelow != 2 && cellBelow != 4) {
            monsterOnFloor[i] = false;
        } else {
            monsterFallSpeed[i] = 0;
            // Landing applies only when moving down: feet in the upper half of a tile move up out
            // of it. monsterY 207 has 7 into its tile, so it becomes 199.
            if (targetY > monsterPosY[i]) {
                monsterOnFloor[i] = true;
                int inTile;
                if ((inTile = monsterY[i] % 20) < 10) {
                    monsterY[i] = monsterY[i] - (inTile + 1);
                    monsterPosY[i] = monsterY[i] << 3;
                }
                // Vertical motion is cancelled for this move.
                targetY = monsterPosY[i];
            }
        }
        // horizontal is true only for the sideways step. Action 2 starts its build animation only
        // while standing on floor with two empty cells ahead.
        if (!monsterOnFloor[i] && horizontal && gapAhead && monsterAction[i] == 2) {
            // A queued action 2 at a drop starts state 2 here, which places a bridge when its
            // animation ends.
            monsterAction[i] = 0;
            monsterState[i] = 2;
            monsterTimer[i] = 0;
            setMonsterFrame(i);
            return;
        }
        // A turn marker ahead starts queued action 1 (state 1) or 2 (state 2); otherwise the
        // monster turns and stays where it is.
        if (cellAhead == 3) {
            if (monsterAction[i] == 1) {
                monsterAction[i] = 0;
                monsterState[i] = 1;
                monsterTimer[i] = 0;
                setMonsterFrame(i);
                return;
            }
            if (monsterAction[i] == 2) {
                monsterAction[i] = 0;
                monsterState[i] = 2;
                monsterTimer[i] = 0;
                setMonsterFrame(i);
                return;
            }
            flipMonsterFacing(i);
            targetX = monsterPosX[i];
            monsterOnLedge[i] = true;
        } else if (cellAhead != 10) {
            if (cellAhead == 1 || cellAhead == 2) {
                if (monsterAction[i] == 6) {
                    monsterAction[i] = 0;
                    monsterState[i] = 6;
                    setMonsterFrame(i);
                    if (monsterFacing[i] == 0) {
                        // The dig begins with a 2-eighth nudge into the wall.
                        monsterPosX[i] -= 2;
                    } else {
                        monsterPosX[i] += 2;
                    }
                    monsterOnLedge[i] = false;
                } else if (monsterAction[i] == 4) {
                    monsterAction[i] = 0;
                    monsterState[i] = 4;
                    setMonsterFrame(i);
                    monsterOnLedge[i] = false;
                } else {
                    flipMonsterFacing(i);
                    targetX = monsterPosX[i];
                    monsterOnLedge[i] = true;
                }
            }
        } else {
            // Map edge (10): turn around.
            flipMonsterFacing(i);
            targetX = monsterPosX[i];
            monsterOnLedge[i] = true;
        }
        // Commit the move and refresh the pixel copies.
        monsterPosX[i] = targetX;
        monsterPosY[i] = targetY;
        monsterX[i] = monsterPosX[i] >> 3;
        monsterY[i] = monsterPosY[i] >> 3;
    }

    /**
     * Clears the visible tile and forces a full buffer redraw on the next frame.
     */
    private void clearMapCell(int x, int y) {
        mapView.setTile(x, y, 0);
        mapView.bufferValid = false;
    }

    /**
     * Advances the spawner, then every live monster. It checks contact with placed sprites and
     * pickups, advances the animation and its particle effects, ends finished animations (freeing
     * terminal monsters, placing sprites for states 8, 1 and 2), then moves the monster by its
     * state. Slots are visited from the top down.
     */
    private void updateMonsters() {
        // Spawner animation counter: 0 to 6 and back to 0.
        if (animTick < 6) {
            animTick++;
        } else {
            animTick = 0;
        }
        // Spawns one monster each time the cooldown runs out, walking right, with a burst of
        // yellow particles.
        if (remainingSpawns > 0) {
            if (spawnCooldown <= 0) {
                int x = spawnX + 13;
                int y = spawnY + 27;
                int slot = findFreeMonsterSlot();
                monsterX[slot] = x;
                monsterY[slot] = y;
                monsterPosX[slot] = x << 3;
                monsterPosY[slot] = y << 3;
                monsterStepX[slot] = 8;
                monsterPushX[slot] = 0;
                monsterFallSpeed[slot] = 0;
                monsterState[slot] = 0;
                monsterAction[slot] = 0;
                monsterSelected[slot] = 0;
                monsterFacing[slot] = 1;
                setMonsterFrame(slot);
                spawnBurst(x, y, 0xFFE559, 20);
                remainingSpawns--;
                // Next spawn in 1000 ms plus 0, 500, 1000 or 1500; 2000 ms is 50 ticks at 40 ms
                // per step.
                spawnCooldown = 1000 + randomBelow(4) * 500;
            } else {
                spawnCooldown -= 40;
            }
        }
        int length = monsterPosX.length;
        for (int m = length - 1; m >= 0; m--) {
            if (monsterPosX[m] != -1979) {
                int left = monsterX[m] - monsterHalfWidth[m];
                int top = monsterY[m] - monsterHeight[m];
                byte w = monsterWidth[m];
                byte h = monsterHeight[m];
                // A third of the width is the tolerance used by kind 25's contact window.
                int margin = w / 3;
                for (int s = spriteX.length - 1; s >= 0; s--) {
                    int dx;
                    int dy;
                    // Overlap test: dx is the monster's right edge minus the sprite's left edge
                    // and must lie between 0 and the sum of the widths; dy works the same way from
                    // the bottoms.
                    if (spriteX[s] != -1979
                            && (dx = left + w - spriteX[s]) >= 0 && dx <= spriteWidth[s] + w
                            && (dy = top + h - spriteY[s]) >= 0 && dy <= spriteHeight[s] + h) {
                        // A '$' pushes the monster 1 px away and turns it to face away, whichever
                        // side it stands on.
                        if (spriteKind[s] == '$') {
                            if (monsterX[m] < spriteX[s]) {
                                if (monsterFacing[m] == 1) {
                                    flipMonsterFacing(m);
                                }
                                monsterX[m]--;
                                monsterPosX[m] = monsterX[m] << 3;
                            }
                            if (monsterX[m] >= spriteX[s]) {
                                if (monsterFacing[m] == 0) {
                                    flipMonsterFacing(m);
                                }
                                monsterX[m]++;
                                monsterPosX[m] = monsterX[m] << 3;
                            }
                        } else if (spriteMode[s] == 1) {
                            if (spriteKind[s] == '\u0014' && monsterFacing[m] == 1) {
                                // Kind 20 triggers only for a right-facing monster that has passed
                                // 9 px into it; it replays the sprite's animation and starts state
                                // 9.
                                if (monsterState[m] < 9 && monsterX[m] - (spriteX[s] + 9) >= 0) {
                                    spriteMode[s] = 0;
                                    spriteFrame[s] = 0;
                                    monsterState[m] = 9;
                                    monsterTimer[m] = 0;
                                    setMonsterFrame(m);
                                }
                            } else if (spriteKind[s] == '\u0015') {
                                int off;
                                if (monsterState[m] < 9
                                        && (off = monsterX[m] - (spriteX[s] + spriteWidth[s] / 2)) >= -2 && off <= 2) {
                                    monsterState[m] = 10;
                                    monsterTimer[m] = 0;
                                    setMonsterFrame(m);
                                }
                            } else if (spriteKind[s] == '\u0016') {
                                // Kind 22 launches one animated particle upward from the monster's
                                // head and starts state 11.
                                if (monsterState[m] < 9) {
                                    int c = randomSigned(5);
                                    int d = randomBelow(10);
                                    int p;
                                    if ((p = spawnParticle(monsterX[m], monsterY[m] - monsterHeight[m], c * (d / 3), -60,
                                            (c <= 0 ? -1 : 1) * randomBelow(2), 10, 2 + randomBelow(3), 0)) == -1) {
                                        // no free slot: take over the last plain particle
                                        int k;
                                        for (k = particleX.length - 1; k >= 0; k--) {
                                            if (particleX[k] != -1979 && particleSprites[k] == null) {
                                                particleX[k] = -1979;
                                                break;
                                            }
                                        }
                                        p = k;
                                    }
                                    particleLife[p] = 14 + randomBelow(5);
                                    particleSprites[p] = sprites[10];
                                    monsterState[m] = 11;
                                    monsterTimer[m] = 0;
                                    setMonsterFrame(m);
                                }
                            } else if (spriteKind[s] == '\u0017') {
                                // Precedence makes this (h / 3) << 1, two thirds of the height: a
                                // 30-px sprite allows dy up to 20.
                                if (monsterState[m] < 9 && dy <= spriteHeight[s] / 3 << 1) {
                                    monsterState[m] = 12;
                                    monsterTimer[m] = 0;
                                    setMonsterFrame(m);
                                }
                            } else if (spriteKind[s] == '\u0018') {
                                int off;
                                if (monsterState[m] < 9
                                        && (off = monsterX[m] - (spriteX[s] + 25)) >= -2 && off <= 2) {
                                    monsterState[m] = 13;
                                    monsterTimer[m] = 0;
                                    setMonsterFrame(m);
                                }
                            } else if (spriteKind[s] == '\u0019') {
                                // Kind 25 triggers while the overlap sits inside the sprite with a
                                // margin of a third of the monster width; it resets the sprite to
                                // frame 2.
                                if (monsterState[m] < 9 && dx >= w + margin && dx <= spriteWidth[s] - margin) {
                                    spriteMode[s] = 0;
                                    spriteFrame[s] = 2;
                                    monsterState[m] = 14;
                                    monsterTimer[m] = 0;
                                    setMonsterFrame(m);
                                }
                            } else if (spriteKind[s] == '\u001A' && monsterFacing[m] == 1) {
                                // Kind 26 triggers right-facing monsters 7 px into it; the state
                                // 15 set here later walks at 12 eighths per tick.
                                if (monsterState[m] < 9 && dx >= 7) {
                                    monsterState[m] = 15;
                                    monsterTimer[m] = 0;
                                    setMonsterFrame(m);
                                }
                            } else if (spriteKind[s] == '\u001B') {
                                if (monsterState[m] < 9 && dy <= spriteHeight[s] / 3 << 1) {
                                    monsterState[m] = 16;
                                    monsterTimer[m] = 0;
                                    setMonsterFrame(m);
                                }
                            } else if (spriteKind[s] == '#') {
                                // A '#' line moves the monster to just beside it on its facing
                                // side and starts the descent (state 7) along that sprite.
                                monsterX[m] = spriteX[s] + spriteWidth[s] + 5;
                                if (spriteFacing[s] == 0) {
                                    monsterX[m] = spriteX[s] - 5;
                                }
                                monsterPosX[m] = monsterX[m] << 3;
                                monsterState[m] = 7;
                                monsterTarget[m] = s;
                                setMonsterFrame(m);
                            }
                        }
                    }
                }
                // Bounds are taken again because sprite contact may have moved the monster.
                left = monsterX[m] - monsterHalfWidth[m];
                top = monsterY[m] - monsterHeight[m];
                w = monsterWidth[m];
                h = monsterHeight[m];
                // Pickups use a 17-px box; touching one adds its amount, bursts particles and
                // frees the slot.
                for (int k = itemX.length - 1; k >= 0; k--) {
                    int dx;
                    int dy;
                    if (itemX[k] != -1979
                            && (dx = left + w - itemX[k]) >= 0 && dx <= w + 17
                            && (dy = top + h - itemY[k]) >= 0 && dy <= h + 17) {
                        // An absent tool (-1979) becomes 0 before the amount is added.
                        if (inventoryCounts[itemKind[k]] < 0) {
                            inventoryCounts[itemKind[k]] = 0;
                        }
                        inventoryCounts[itemKind[k]] += itemAmount[k];
                        needsRedraw = true;
                        spawnBurst(itemX[k], itemY[k], 0xF3E35D, 10);
                        itemX[k] = -1979;
                    }
                }
                // Frames per state; this must match the divisors in drawGame so the last frame
                // index stays within each strip.
                byte state = monsterState[m];
                int frames = 0;
                switch (state) {
                    case 0:
                        frames = 8;
                        break;
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 14:
                        frames = 4;
                        break;
                    case 8:
                    case 13:
                        frames = 8;
                        break;
                    case 11:
                    case 12:
                        frames = 12;
                        break;
                    case 15:
                        frames = 9;
                        break;
                    case 16:
                        frames = 8;
                        break;
                    default:
                        break;
                }
                // While the animation runs, terminal states emit their particle effect on every
                // tick.
                if (monsterTimer[m] < frames - 1) {
                    monsterTimer[m]++;
                    if (monsterState[m] == 9) {
                        spawnSparkBurst(monsterX[m], monsterY[m], 0xFF0000, 20);
                    }
                    if (monsterState[m] == 10) {
                        int x = monsterX[m];
                        int y = monsterY[m];
                        for (int k = 19; k >= 0; k--) {
                            int c = randomSigned(5);
                            int d = randomBelow(10);
                            int p;
                            if ((p = spawnParticle(x, y - d, c * (d / 4), -50, c <= 0 ? -1 : 1, 10,
                                    2 + randomBelow(3), debrisColors[randomBelow(3)])) != -1) {
                                particleLife[p] = 10 + randomBelow(5);
                            }
                        }
                    }
                    if (monsterState[m] == 11) {
                        spawnSparkBurst(monsterX[m] + monsterHalfWidth[m] - 2, monsterY[m] - monsterHeight[m] + 1,
                                0xFF0000, 5);
                    }
                    if (monsterState[m] == 12) {
                        int x = monsterX[m];
                        int y = monsterY[m] + 2;
                        for (int k = 7; k >= 0; k--) {
                            int c = randomSigned(5);
                            int d = randomBelow(10);
                            int p;
                            if ((p = spawnParticle(x + randomSigned(10), y - 2, c * (d / 2), -20,
                                    c <= 0 ? -randomBelow(2) : randomBelow(2), 5, 2 + randomBelow(3),
                                    0x911F38)) != -1) {
                                particleLife[p] = 8 + randomBelow(5);
                            }
                        }
                    }
                    if (monsterState[m] == 13) {
                        int x = monsterX[m];
                        int y = monsterY[m];
                        for (int k = 9; k >= 0; k--) {
                            int c = randomSigned(5);
                            int d = randomBelow(10);
                            int p;
                            if ((p = spawnParticle(x, y - d, c * (d / 4), -30, c <= 0 ? -1 : 1, 10,
                                    2 + randomBelow(3), 0)) != -1) {
                                particleLife[p] = 8 + randomBelow(5);
                            }
                        }
                    }
                    if (monsterState[m] == 14) {
                        int x = monsterX[m];
                        int y = monsterY[m];
                        for (int k = 19; k >= 0; k--) {
                            int c = randomSigned(5);
                            int d = randomBelow(10);
                            int p;
                            if ((p = spawnParticle(x, y - d, c * (d / 2), -20,
                                    c <= 0 ? -randomBelow(2) : randomBelow(2), 5, 2 + randomBelow(3),
                                    0xFF0000)) != -1) {
                                particleLife[p] = 10 + randomBelow(5);
                            }
                        }
                    }
                    if (monsterState[m] == 15) {
                        spawnSparkBurst(monsterX[m], monsterY[m], 0xFF0000, 10);
                    }
                    if (monsterState[m] == 16) {
                        int x = monsterX[m];
                        int y = monsterY[m];
                        for (int k = 4; k >= 0; k--) {
                            int c = randomSigned(5);
                            int d = randomBelow(10);
                            int p;
                            if ((p = spawnParticle(x + c, y - d, c * (d / 4), -30, c <= 0 ? -1 : 1, 10,
                                    2 + randomBelow(3), 0xFF0000)) != -1) {
                                particleLife[p] = 7 + randomBelow(5);
                            }
                        }
                    }
                } else {
                    // Terminal states 9..16 free the slot once their animation has played out. If
                    // the removed monster was selected, control goes back to the cursor.
                    if (monsterState[m] >= 9) {
                        monsterPosX[m] = -1979;
                        if (monsterSelected[m] == 1) {
                            centerCameraOnMonster();
                            clearMonsterSelection();
                        }
                        continue;
                    }
                    // The animation is over: the timer restarts, and states 8, 1 and 2 place their
                    // sprite and return to walking.
                    monsterTimer[m] = 0;
                    if (state == 8) {
                        int x = monsterX[m];
                        // The '$' goes 15 px ahead and only onto solid 1 or 2 floor there; without
                        // floor the tool is still spent.
                        if (monsterFacing[m] == 1) {
                            x += 15;
                        }
                        if (monsterFacing[m] == 0) {
                            x -= 15;
                        }
                        byte cell;
                        if ((cell = getCell(x / 20, (monsterY[m] + 2) / 20)) == 1 || cell == 2) {
                            addSprite(x, monsterY[m] - 17, '$', monsterFacing[m]);
                        }
                        monsterAction[m] = 0;
                        monsterState[m] = 0;
                        monsterTimer[m] = 0;
                        setMonsterFrame(m);
                        if (selectedMonster == m) {
                            needsRedraw = true;
                        }
                        continue;
                    }
                    if (state == 1) {
                        // The '#' sprite is placed 4 px ahead when facing right or 16 px behind
                        // the centre when facing left, 6 px above the feet.
                        int x = monsterX[m] + 4;
                        if (monsterFacing[m] == 0) {
                            x = monsterX[m] - 16;
                        }
                        addSprite(x, monsterY[m] - 6, '#', monsterFacing[m]);
                        monsterAction[m] = 0;
                        monsterState[m] = 0;
                        monsterTimer[m] = 0;
                        setMonsterFrame(m);
                        if (selectedMonster == m) {
                            needsRedraw = true;
                        }
                        continue;
                    }
                    if (state == 2) {
                        // The bridge starts 11 px ahead at floor level, and the monster turns back
                        // from the drop afterwards.
                        int x = monsterX[m] + 10 + 1;
                        if (monsterFacing[m] == 0) {
                            x = monsterX[m] - 10 - 1;
                        }
                        addSprite(x, monsterY[m] + 1, '"', monsterFacing[m]);
                        monsterAction[m] = 0;
                        monsterState[m] = 0;
                        monsterTimer[m] = 0;
                        flipMonsterFacing(m);
                        setMonsterFrame(m);
                        if (selectedMonster == m) {
                            needsRedraw = true;
                        }
                        continue;
                    }
                }
                // States 9, 10 and 14 stay in place until removed.
                if (monsterState[m] != 9 && monsterState[m] != 10 && monsterState[m] != 14) {
                    if (monsterState[m] == 15) {
                        monsterStepX[m] = 12;
                    }
                    if (monsterState[m] == 12) {
                        monsterFallSpeed[m] = 4;
                    }
                    // States 8 and 2 stand still while they animate.
                    if (state != 8 && state != 2) {
                        if (state == 6) {
                            // Sideways dig: debris on the first tick, then 1 eighth of a pixel per
                            // tick toward the wall.
                            if (monsterTimer[m] == 0) {
                                int x = monsterX[m] + (monsterFacing[m] == 1 ? monsterHalfWidth[m] : -monsterHalfWidth[m]);
                                int y = monsterY[m];
                                byte facing = monsterFacing[m];
                                for (int k = 4; k >= 0; k--) {
                                    int vx = randomBelow(5) * (facing == 0 ? 1 : -1);
                                    int d = randomBelow(20);
                                    int p;
                                    if ((p = spawnParticle(x, y - d, vx * (d / 3), -30,
                                            vx <= 0 ? -randomBelow(2) : randomBelow(2), 7, 2 + randomBelow(3),
                                            debrisColors[randomBelow(3)])) != -1) {
                                        particleLife[p] = 10 + randomBelow(5);
                                    }
                                }
                            }
                            if (monsterFacing[m] == 0) {
                                monsterPosX[m]--;
                            } else {
                                monsterPosX[m]++;
                            }
                            monsterX[m] = monsterPosX[m] >> 3;
                            int probe = monsterX[m];
                            if (monsterFacing[m] == 1) {
                                probe += 10;
                            } else {
                                probe -= 10;
                            }
                            byte cell;
                            // The dig ends when the cell ahead is not 1. If it is not empty
                            // either, the monster is moved back 24 px away from it.
                            if ((cell = getCell(probe / 20, monsterY[m] / 20)) != 1) {
                                monsterState[m] = 0;
                                setMonsterFrame(m);
                                if (cell != 0) {
                                    if (monsterFacing[m] == 0) {
                                        monsterX[m] += 24;
                                    } else {
                                        monsterX[m] -= 24;
                                    }
                                    monsterPosX[m] = monsterX[m] << 3;
                                }
                                if (selectedMonster == m) {
                                    needsRedraw = true;
                                }
                            } else if (monsterFacing[m] == 0 && probe % 20 == 0
                                    || monsterFacing[m] == 1 && probe % 20 == 19) {
                                setCellAndRefresh(probe / 20, monsterY[m] / 20);
                                clearMapCell(probe / 20, monsterY[m] / 20);
                                if (monsterFacing[m] == 0) {
                                    if (getCell((probe - 1) / 20, monsterY[m] / 20) == 1) {
                                        monsterX[m]--;
                                    }
                                } else if (getCell((probe + 1) / 20, monsterY[m] / 20) == 1) {
                                    monsterX[m]++;
                                }
                                monsterPosX[m] = monsterX[m] << 3;
                            }
                        } else if (state == 5) {
                            // Dig down: particles on the first tick, then 2 eighths per tick. It
                            // stops when the cell under the feet is no longer 1, and the monster
                            // is removed if it goes below the map.
                            if (monsterTimer[m] == 0) {
                                int x = monsterX[m];
                                int y = monsterY[m] + monsterHeight[m] / 2;
                                for (int k = 4; k >= 0; k--) {
                                    int c = randomSigned(5);
                                    int d = randomBelow(20);
                                    int p;
                                    if ((p = spawnParticle(x, y - d, c * (d / 3), -50,
                                            c <= 0 ? -randomBelow(2) : randomBelow(2), 10, 2 + randomBelow(3),
                                            digDownColors[randomBelow(3)])) != -1) {
                                        particleLife[p] = 10 + randomBelow(5);
                                    }
                                }
                            }
                            monsterPosY[m] += 2;
                            monsterY[m] = monsterPosY[m] >> 3;
                            if (monsterY[m] > mapPixelHeight) {
                                monsterPosX[m] = -1979;
                            } else if (getCell(monsterX[m] / 20, monsterY[m] / 20) != 1) {
                                monsterState[m] = 0;
                                setMonsterFrame(m);
                                if (selectedMonster == m) {
                                    needsRedraw = true;
                                }
                            } else if (monsterY[m] % 20 == 19) {
                                setCellAndRefresh(monsterX[m] / 20, monsterY[m] / 20);
                                clearMapCell(monsterX[m] / 20, monsterY[m] / 20);
                                monsterY[m] += 2;
                                monsterPosY[m] = monsterY[m] << 3;
                            }
                        } else if (state == 4) {
                            // Climb: 10 eighths up per tick. It ends under a solid ceiling, or
                            // when the side cell it faces is empty, and then gives a 16-eighth
                            // push that way so the monster moves off the wall's top.
                            monsterPosY[m] -= 10;
                            monsterY[m] = monsterPosY[m] >> 3;
                            byte above = getCell(monsterX[m] / 20, (monsterY[m] - monsterHeight[m]) / 20);
                            byte leftCell = getCell((monsterX[m] - 20) / 20, (monsterY[m] + monsterHeight[m] / 3) / 20);
                            byte rightCell = getCell((monsterX[m] + 20) / 20, (monsterY[m] + monsterHeight[m] / 3) / 20);
                            if (above == 1 || above == 2) {
                                monsterState[m] = 0;
                                setMonsterFrame(m);
                                monsterPushX[m] = 16;
                                if (monsterFacing[m] == 0) {
                                    monsterPushX[m] = -16;
                                }
                                if (selectedMonster == m) {
                                    needsRedraw = true;
                                }
                            }
                            if (monsterFacing[m] == 0 && leftCell == 0) {
                                monsterState[m] = 0;
                                setMonsterFrame(m);
                                monsterPushX[m] = -16;
                                if (selectedMonster == m) {
                                    needsRedraw = true;
                                }
                            }
                            if (monsterFacing[m] == 1 && rightCell == 0) {
                                monsterState[m] = 0;
                                setMonsterFrame(m);
                                monsterPushX[m] = 16;
                                if (selectedMonster == m) {
                                    needsRedraw = true;
                                }
                            }
                        } else if (state == 7) {
                            // Descend the line at 10 eighths per tick until within 2 px of its
                            // lower end, then walk again.
                            if (monsterY[m] + 2 < spriteLimitY[monsterTarget[m]]) {
                                monsterPosY[m] += 10;
                                monsterY[m] = monsterPosY[m] >> 3;
                            } else {
                                monsterState[m] = 0;
                                setMonsterFrame(m);
                                if (selectedMonster == m) {
                                    needsRedraw = true;
                                }
                            }
                        } else if (monsterPosY[m] + monsterFallSpeed[m] >> 3 >= mapPixelHeight) {
                            monsterPosX[m] = -1979;
                        } else {
                            // monsterPushX is a sideways push left over from state 4 (±16 when a
                            // climb ends). Only on the floor does the monster take its normal
                            // monsterStepX step.
                            int nextX = monsterPosX[m] + monsterPushX[m];
                            int nextY = monsterPosY[m] + monsterFallSpeed[m];
                            // Vertical move first. Only a monster on the floor then takes its
                            // walking step, which may turn it or start a queued action.
                            moveMonster(m, nextX, nextY, false);
                            if (!monsterOnFloor[m]) {
                                // Gravity adds 4 eighths per airborne tick until the speed reaches
                                // 20 or more.
                                if (monsterFallSpeed[m] < 20) {
                                    monsterFallSpeed[m] += 4;
                                }
                            } else {
                                // On the floor the fall speed is 1 and any sideways push is spent.
                                monsterFallSpeed[m] = 1;
                                monsterPushX[m] = 0;
                                moveMonster(m, monsterPosX[m] + monsterStepX[m], monsterPosY[m], true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches from the highest slot down; returns -1 when all 100 are used.
     */
    private static int findFreeItemSlot() {
        int length = itemX.length;
        for (int i = length - 1; i >= 0; i--) {
            if (itemX[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Swings each pickup's phase from -4 up to 4 and jumps back, giving the bob drawGame shows.
     */
    private static void ageItems() {
        int length = itemX.length;
        for (int i = length - 1; i >= 0; i--) {
            if (itemX[i] != -1979) {
                if (itemPhase[i] < 4) {
                    itemPhase[i]++;
                } else {
                    itemPhase[i] = -4;
                }
            }
        }
    }

    /**
     * Fills the highest free slot and returns its index, or -1 when all 200 are in use. Life
     * defaults to 5 to 9 ticks, and callers that want longer effects overwrite it afterwards.
     */
    private static int spawnParticle(int x, int y, int velX, int velY,
            int accX, int accY, int size, int color) {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] == -1979) {
                particleX[i] = x;
                particleY[i] = y;
                particleVelX[i] = velX;
                particleVelY[i] = velY;
                particleAccX[i] = accX;
                particleAccY[i] = accY;
                particleSize[i] = size;
                particleColor[i] = color;
                particleLife[i] = 5 + randomBelow(5);
                particleImages[i] = null;
                particleSprites[i] = null;
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves each particle by a tenth of its velocity, then adds the acceleration. With velY -50
     * and accY 10, y changes by -5, -4, -3... so it rises and falls back. Slots whose life reaches
     * 0 are freed on the following tick.
     */
    private static void updateParticles() {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] != -1979) {
                if (particleLife[i] <= 0) {
                    particleX[i] = -1979;
                } else {
                    particleLife[i]--;
                    particleX[i] += particleVelX[i] / 10;
                    particleY[i] += particleVelY[i] / 10;
                    particleVelX[i] += particleAccX[i];
                    particleVelY[i] += particleAccY[i];
                }
            }
        }
    }

    /**
     * Draws each live particle as, in order of preference, an animated sprite (frame counter 0 to
     * 3 halved), a centred image or a filled square of its size.
     */
    private static void drawParticles(Graphics graphics) {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] != -1979) {
                int halfSize = particleSize[i] / 2;
                int screenY = particleY[i] - cameraY;
                if (particleSprites[i] != null) {
                    particleSprites[i].setPosition(particleX[i] + halfSize - cameraX, screenY + halfSize);
                    particleSprites[i].setFrame(particleFrame[i] / 2);
                    if (particleFrame[i] < 3) {
                        particleFrame[i]++;
                    } else {
                        particleFrame[i] = 0;
                    }
                    particleSprites[i].paint(graphics);
                } else if (particleImages[i] != null) {
                    graphics.drawImage(particleImages[i], particleX[i] + halfSize - cameraX, screenY + halfSize,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.setColor(particleColor[i]);
                    graphics.fillRect(particleX[i] - halfSize - cameraX, screenY - halfSize,
                            particleSize[i], particleSize[i]);
                }
            }
        }
    }

    /**
     * count particles with velocities of -24 to 24 in steps of 8, accelerating in the same
     * direction they move, so the burst spreads faster as it goes.
     */
    private static void spawnBurst(int x, int y, int color, int count) {
        count--;
        for (; count >= 0; count--) {
            int vx = randomSigned(4) << 3;
            int vy = randomSigned(4) << 3;
            spawnParticle(x, y, vx, vy, vx <= 0 ? -1 : 1, vy <= 0 ? -1 : 1, 2 + randomBelow(3), color);
        }
    }

    /**
     * Spark spray: upward start speed -50 tenths with gravity 10 and sideways drift, lasting 10 to
     * 14 ticks.
     */
    private static void spawnSparkBurst(int x, int y, int color, int count) {
        count--;
        for (; count >= 0; count--) {
            int c = randomSigned(5);
            int d = randomBelow(10);
            int p;
            if ((p = spawnParticle(x, y - d, c * (d / 4), -50,
                    c <= 0 ? -1 : 1, 10, 2 + randomBelow(3), color)) != -1) {
                particleLife[p] = 10 + randomBelow(5);
            }
        }
    }

    /**
     * Builds the canvas with key events enabled and full screen. Settings are loaded before
     * anything can play, and the cap sprite is loaded first because panel sizes come from it. The
     * menu labels are read once, and the canvas then waits at the sound prompt (state 20), whose
     * answer starts the tick thread.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        menuSelection = 1;
        settingsSelection = 0;
        // Defaults are set first so the fields hold valid values even if loadSettings cannot read
        // the store.
        initSettingsDefaults();
        loadSettings();
        menuSpriteWidth = (menuSprite = loadSprite("/smb.png", 2, 1)).getWidth();
        panelHalfHeight = (panelHeight = menuSprite.getHeight()) / 2;
        mainMenuItems = new Vector();
        mainMenuItems.addElement(loadText("3"));
        mainMenuItems.addElement(loadText("2"));
        mainMenuItems.addElement(loadText("5"));
        mainMenuItems.addElement(loadText("6"));
        mainMenuItems.addElement(loadText("4"));
        mainMenuItems.addElement(loadText("8"));
        mainMenuCount = mainMenuItems.size();
        optionMenuItems = new Vector();
        optionMenuItems.addElement(loadText("3"));
        optionMenuItems.addElement(loadText("10"));
        optionMenuItems.addElement(loadText("4"));
        optionMenuItems.addElement(loadText("11"));
        optionMenuCount = optionMenuItems.size();
        gameState = 20;
    }

    /**
     * Repaints immediately when the canvas becomes visible again.
     */
    protected final void showNotify() {
        repaint();
        serviceRepaints();
    }

    protected final void hideNotify() {
        // Leaving the screen during play pauses into the pause menu, so play does not run on
        // unseen when the canvas returns.
        if (gameState == 5) {
            openSubMenu();
        }
    }

    /**
     * Loads level levelNumber from /n.b after clearing every object table. Header: section count,
     * width and height in tiles. Section 0 holds tile indices column by column, section 1
     * collision bytes row by row, and section 2 spawner, pickup, tool and sprite records. It then
     * sets time, camera and cursor, shows the level banner (14), starts the level tune and, for
     * levels 0 to 5, opens the intro dialog.
     */
    private void loadLevel() {
        stopMusic();
        clearArray(monsterPosX);
        clearArray(inventoryCounts);
        clearArray(spriteX);
        clearArray(itemX);
        selectedMonster = -1;
        clearArray(particleX);
        Image[] particleImageList = GameScreen.particleImages;
        for (int i = 0; i < particleImageList.length; i++) {
            particleImageList[i] = null;
        }
        System.gc();
        GameScreen.mapBackgroundColor = 0x021232;
        int level = GameScreen.levelNumber;
        try {
            resetMap();
            InputStream resourceAsStream = getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(level).append(".b").toString());
            DataInputStream stream;
            char sectionCount = (stream = new DataInputStream(resourceAsStream)).readChar();
            GameScreen.mapWidthTiles = stream.readChar();
            GameScreen.mapHeightTiles = stream.readChar();
            mapPixelWidth = mapWidthTiles * 20;
            mapPixelHeight = mapHeightTiles * 20;
            // (20n + 10) / 20 = n, so the grid has one cell per tile: 30 tiles give 600 px and 610
            // / 20 = 30 columns.
            mapCols = (mapPixelWidth + 10) / 20;
            mapRows = (mapPixelHeight + 10) / 20;
            changedCells = null;
            System.gc();
            tileGrid = new byte[mapCols][mapRows];
            // The change log holds a third of all cells, e.g. 200 entries for a 30 by 20 map.
            clearArray(changedCells = new int[mapCols * mapRows / 3]);
            mapView = new ScrollingMap();
            ScrollingMap map = mapView;
            Image tileImage = mapTileImage;
            map.tileImages[0] = tileImage;
            map.tilesPerRow[0] = tileImage.getWidth() / 20;
            if (map.tileWidth == 0) {
                map.tileWidth = 20;
                map.tileHeight = 20;
            }
            mapView.setMapSize(GameScreen.mapWidthTiles, GameScreen.mapHeightTiles);
            ScrollingMap view = mapView;
            int background = GameScreen.mapBackgroundColor;
            // The view is fixed at 240 by 286. The buffer holds one tile more each way, plus one
            // more for a partial tile: 13 by 16 tiles, i.e. 260 by 320 px.
            if (view.viewWidth != 240 || view.viewHeight != 286) {
                view.viewWidth = 240;
                view.viewHeight = 286;
                view.bufferWidth = 240 / view.tileWidth + 1;
                if (240 % view.tileWidth != 0) {
                    view.bufferWidth++;
                }
                view.bufferHeight = 286 / view.tileHeight + 1;
                if (286 % view.tileHeight != 0) {
                    view.bufferHeight++;
                }
                view.buffer = null;
                view.bufferGraphics = null;
                System.gc();
                view.buffer = Image.createImage(view.bufferWidth *= view.tileWidth, view.bufferHeight *= view.tileHeight);
                view.bufferGraphics = view.buffer.getGraphics();
                System.gc();
            }
            view.backgroundColor = background;
            view.bufferValid = false;
            for (int section = 0; section < sectionCount; section++) {
                // Each section starts with a char that is read and skipped.
                stream.readChar();
                switch (section) {
                    case 0:
                        stream.readChar();
                        // Tile indices are stored with x as the outer loop.
                        for (int x = 0; x < GameScreen.mapWidthTiles; x++) {
                            for (int y = 0; y < GameScreen.mapHeightTiles; y++) {
                                char tile = stream.readChar();
                                mapView.setTile(x, y, tile);
                            }
                        }
                        break;
                    case 1: {
                        int rows = GameScreen.mapHeightTiles;
                        int cols = GameScreen.mapWidthTiles;
                        // Collision bytes are stored with y as the outer loop, unlike the tiles.
                        for (int y = 0; y < rows; y++) {
                            for (int x = 0; x < cols; x++) {
                                byte value = stream.readByte();
                                if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
                                    tileGrid[x][y] = value;
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        short spawnCount = stream.readShort();
                        for (int k = 0; k < spawnCount; k++) {
                            // When several spawner records are present, the values from the last
                            // one remain.
                            remainingSpawns = (byte) stream.readChar();
                            spawnParam = (byte) stream.readChar();
                            // The file gives whole seconds; the game counts milliseconds.
                            timeLeft = stream.readChar() * 1000;
                            spawnX = stream.readInt();
                            spawnY = stream.readInt();
                        }
                        short itemCount = stream.readShort();
                        for (int k = 0; k < itemCount; k++) {
                            char kind = stream.readChar();
                            char amount = stream.readChar();
                            int ix = stream.readInt();
                            int iy = stream.readInt();
                            int slot;
                            if ((slot = findFreeItemSlot()) != -1) {
                                itemX[slot] = ix;
                                itemY[slot] = iy;
                                itemKind[slot] = kind;
                                itemAmount[slot] = amount;
                                itemPhase[slot] = (byte) Math.abs(randomSigned(4));
                            }
                        }
                        short invCount = stream.readShort();
                        for (int k = 0; k < invCount; k++) {
                            char slot = stream.readChar();
                            // Only tools listed in the file get a count; the rest stay -1979 and
                            // are hidden in the HUD.
                            inventoryCounts[slot] = (byte) stream.readChar();
                        }
                        short spriteCount = stream.readShort();
                        for (int k = 0; k < spriteCount; k++) {
                            char kind = stream.readChar();
                            // Java evaluates the arguments left to right, so x is read before y.
                            int slot = addSprite(stream.readInt(), stream.readInt(), kind, (byte) 1);
                            // Pre-placed sprites start active (mode 1) rather than playing their
                            // placing animation.
                            spriteMode[slot] = 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        if (GameScreen.timeLeft == 0) {
            // A level that sets no time gets 180000 ms, shown as 3:00.
            timeLeft = 180000;
        }
        runMode = false;
        // Turn markers are computed after the whole grid is loaded.
        markWalkableEdges();
        cursorX = spawnX;
        cursorY = spawnY;
        // Cursor on the spawner and camera centred on it, then clamped to the map.
        cameraX = cursorX - 120;
        cameraY = cursorY - 160;
        clampCamera();
        needsRedraw = true;
        gameState = 14;
        repaint();
        serviceRepaints();
        playMidi("/mls.mid", 1);
        if (GameScreen.levelNumber < 6) {
            textBuffer.setLength(0);
            textBuffer.append("/");
            textBuffer.append(GameScreen.levelNumber);
            textBuffer.append(".d");
            // Intro dialogs exist for the first six levels and are laid out for a 160-px page.
            loadDialog(textBuffer.toString(), 160);
            dialogOpen = true;
        }
    }

    /**
     * Returns to the main menu. gameState 0 keeps paint idle while the level is torn down. The
     * save check then picks entry 0 or 1, menu music starts, and if a closing fade has finished
     * (mode 2), paints are pumped until the opening fade is done.
     */
    private void showMainMenu() {
        gameState = 0;
        resetMap();
        changedCells = null;
        System.gc();
        hasSave = hasSave("B");
        menuSelection = 0;
        if (!hasSave) {
            menuSelection = 1;
        }
        playMenuMusic();
        gameState = 3;
        if (fadeMode == 2) {
            do {
                repaint();
                serviceRepaints();
            } while (fadeMode != 0);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Pauses play into the pause menu with its first entry (resume) highlighted.
     */
    private static void openSubMenu() {
        menuSelection = 0;
        gameState = 4;
    }

    /**
     * Marks every slot free with the -1979 sentinel.
     */
    private static void clearArray(int[] values) {
        int length = values.length;
        for (int i = 0; i < length; i++) {
            values[i] = -1979;
        }
    }

    /**
     * Number of slots not holding the sentinel; play uses it for the live monster count and the
     * level-clear checks.
     */
    private static int countUsed(int[] values) {
        int count = 0;
        for (int value : values) {
            if (value != -1979) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps the 240 by 286 view inside the map, testing the low edges before the high ones.
     */
    private static void clampCamera() {
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX + 240 > mapPixelWidth) {
            cameraX = mapPixelWidth - 240;
        }
        if (cameraY + 286 > mapPixelHeight) {
            cameraY = mapPixelHeight - 286;
        }
    }

    /**
     * Clamps the cursor to the map, then moves the camera just enough to keep the 26-px box inside
     * the 240 by 286 view.
     */
    private static void clampCursorCamera() {
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        if (cursorX > mapPixelWidth - cursorWidth) {
            cursorX = mapPixelWidth - cursorWidth;
        }
        if (cursorY > mapPixelHeight - cursorHeight) {
            cursorY = mapPixelHeight - cursorHeight;
        }
        if (cursorX < cameraX) {
            cameraX = cursorX;
        }
        if (cursorX + cursorWidth > cameraX + 240) {
            cameraX = cursorX + cursorWidth - 240;
        }
        if (cursorY < cameraY) {
            cameraY = cursorY;
        }
        if (cursorY + cursorHeight > cameraY + 286) {
            cameraY = cursorY + cursorHeight - 286;
        }
    }

    /**
     * Counts down 40 ms per simulation step during play only. At zero, the time-out banner (16)
     * starts. A level counts as cleared when no monster is alive, none remain to spawn and no
     * particle is still flying, so the last effects finish before the cleared banner (6) slides
     * in.
     */
    private void updateTimer() {
        if (gameState != 5) {
            return;
        }
        if ((timeLeft -= 40) < 0) {
            timeLeft = 0;
            gameState = 16;
            fadeOffset = 250;
            playMidi("/mlf.mid", 1);
            repaint();
            return;
        }
        if (countUsed(monsterPosX) == 0 && remainingSpawns == 0
                && countUsed(particleX) == 0) {
            levelNumber++;
            gameState = 6;
            fadeOffset = 250;
            playMidi("/mlc.mid", 1);
            repaint();
            return;
        }
    }

    /**
     * Places the 26 by 26 cursor centred on the monster's x with its bottom edge at the feet, then
     * brings the camera along.
     */
    private static void centerCameraOnMonster() {
        cursorX = monsterX[selectedMonster] - 13;
        cursorY = monsterY[selectedMonster] - 26;
        clampCursorCamera();
    }

}
