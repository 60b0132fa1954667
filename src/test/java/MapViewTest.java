import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The level's tile view: drawGame's scroll of the wrap-around buffer shows each tile in place. */
public class MapViewTest {

    /**
     * Empty and dug-out cells must read this colour, compared with alpha removed.
     */
    private static final int BACKGROUND = 0x021232;

    @Test
    public void scrolledViewShowsEveryTileAtItsMapPosition() throws Exception {
        Harness.start(-7);
        Harness.newGame();
        Harness.restartLevel(1);
        Harness.waitFor("New game's fade to open", () -> Harness.getInt("fadeMode") == 0);
        // Hidden, the canvas is neither stepped nor painted by the host: only this test paints it.
        Display.getDisplay(GameMidlet.instance).setCurrent(new Form(""));
        Harness.waitFor("the canvas to hide", () -> !Harness.screen.isShown());
        // Events already queued, including a last paint, finish before the fields are changed.
        Harness.sync();
        // nothing but the map: no items, traps, spawn point or cursor in the way
        for (String table : new String[] {"itemX", "spriteX"}) {
            Harness.call("clearArray", new Class<?>[] {int[].class}, Harness.get(table));
        }
        Harness.set("spawnX", -1000);
        Harness.set("cursorX", -1000);

        // The offsets are off the 20 px grid in both axes and move forward, then back, so the
        // buffer scrolls both ways.
        int[][] cameras = {{0, 0}, {7, 3}, {27, 23}, {17, 23}, {37, 43}, {160, 74}, {100, 10}};
        for (int[] camera : cameras) {
            check(camera[0], camera[1]);
        }
        // an earth cell dug out shows the background
        Harness.call("clearMapCell", new Class<?>[] {int.class, int.class}, 7, 14);
        // Cell (7, 14) has its centre at 7 * 20 + 10 - 100 = 50 and 14 * 20 + 10 - 10 = 280, with
        // the camera left at 100, 10 by the last check.
        assertEquals(BACKGROUND, pixel(paint(), 7 * 20 + 10 - 100, 14 * 20 + 10 - 10));

        // Makes the canvas current again.
        Display.getDisplay(GameMidlet.instance).setCurrent(Harness.screen);
    }

    private static Image paint() {
        Image image = Image.createImage(240, 320);
        Harness.screen.paint(image.getGraphics());
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha is dropped so the value compares with plain RGB colours.
        return rgb[0] & 0xFFFFFF;
    }

    /** Compares three points of each tile in view, away from the HUD and the level banner. */
    private static void check(int cameraX, int cameraY) throws Exception {
        Harness.set("cameraX", cameraX);
        Harness.set("cameraY", cameraY);
        Image screen = paint();
        // the display tiles match the level's collision cells: earth is tile 1, rock tile 2
        byte[][] cells = (byte[][]) Harness.get("tileGrid");
        Image tiles = (Image) Harness.get("mapTileImage");
        // tileGrid is indexed [column][row].
        for (int row = 0; row < cells[0].length; row++) {
            for (int col = 0; col < cells.length; col++) {
                int tile = cells[col][row] == 1 || cells[col][row] == 2 ? cells[col][row] : 0;
                // x = tile * 20 - 10 at y 10 is the middle of cell tile-1 in the tile image's
                // first row: tile 1 samples x 10, tile 2 x 30.
                int expected = tile == 0 ? BACKGROUND : pixel(tiles, tile * 20 - 10, 10);
                // The points near both edges and in the middle show a scroll that is off by a few
                // pixels.
                for (int offset : new int[] {2, 10, 17}) {
                    int x = col * 20 + offset - cameraX;
                    int y = row * 20 + offset - cameraY;
                    // Only points on screen count: y from 20 up to 286, skipping 140 to 179 where
                    // the banner lies.
                    if (x >= 0 && x < 240 && y >= 20 && y < 286 && (y < 140 || y >= 180)) {
                        assertEquals("camera " + cameraX + "," + cameraY + " tile " + col + "," + row,
                                Integer.toHexString(expected), Integer.toHexString(pixel(screen, x, y)));
                    }
                }
            }
        }
    }
}
