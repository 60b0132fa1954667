import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The level's tile view. Tiles are drawn into a wrap-around back buffer, which drawGame
 * scrolls a tile row or column at a time and copies to the screen.
 */
final class ScrollingMap {

    int viewX;
    int viewY;
    int lastViewX;
    int lastViewY;
    int tileWidth;
    int tileHeight;
    int columns;
    int rows;
    int pixelWidth;
    int pixelHeight;
    int viewWidth;
    int viewHeight;
    int bufferWidth;
    int bufferHeight;
    int bufferOriginX;
    int bufferOriginY;
    int bufferOffsetX;
    int bufferOffsetY;
    int backgroundColor;
    boolean bufferValid;
    Image buffer;
    Graphics bufferGraphics;
    // One entry per layer; only layer 0 is used.
    int[][] layers = new int[1][];
    Image[] tileImages = new Image[1];
    int[] tilesPerRow = new int[1];

    void setMapSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        pixelWidth = columns * tileWidth;
        pixelHeight = rows * tileHeight;
        // Cell (x, y) sits at x + y * columns, as setTile reads it. tileWidth and tileHeight must
        // be set before this call, since the pixel sizes use them.
        layers[0] = new int[columns * rows];
    }

    void setTile(int x, int y, int tile) {
        layers[0][x + y * columns] = tile;
    }

    /**
     * Tile 0 is an empty cell and is filled with backgroundColor. Tile t draws cell t-1 of the
     * tile image. Buffer positions wrap at the buffer's right and bottom edges.
     */
    void drawTiles(int bufferX, int bufferY, int cols, int rows, int firstTile) {
        Graphics graphics = bufferGraphics;
        int[] tiles = layers[0];
        for (int row = 0; row < rows; row++) {
            // Worked example: bufferY 300, row 1, tileHeight 20 and bufferHeight 320 give y 0, the
            // top of the buffer.
            int y = (bufferY + row * tileHeight) % bufferHeight;
            for (int col = 0; col < cols; col++) {
                int x = (bufferX + col * tileWidth) % bufferWidth;
                // firstTile is the map index of the top-left tile. The map does not wrap, so the
                // rectangle of cols by rows must lie inside it.
                int tile = tiles[firstTile + col + row * columns];
                graphics.setClip(x, y, tileWidth, tileHeight);
                if (tile == 0) {
                    graphics.setColor(backgroundColor);
                    graphics.fillRect(x, y, tileWidth, tileHeight);
                } else {
                    tile--;
                    // The whole tile image is shifted so that cell t-1 lands under the clip. With
                    // 5 tiles per row, tile 7 is cell 6, in column 1 and row 1.
                    graphics.drawImage(tileImages[0], x - tile % tilesPerRow[0] * tileWidth,
                            y - tile / tilesPerRow[0] * tileHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    static void drawRegion(Image image, Graphics graphics, int x, int y, int width, int height,
            int destX, int destY) {
        // Draws nothing when either size is zero or below.
        if (width > 0 && height > 0) {
            graphics.drawRegion(image, x, y, width, height, Sprite.TRANS_NONE, destX, destY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
