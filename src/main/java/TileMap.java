/*
 * Holds a byte grid of tile codes and draws its visible part. Each code selects a frame from a
 * horizontal tileset strip and, for some codes, a 16 by 16 icon from a second image. The static
 * cursor array holds the grid positions that handleAction and isCursorAt use. It is created by the
 * constructor, so a TileMap must exist before setTiles, isCursorAt or handleAction run, and each
 * new TileMap replaces it. draw also runs small animations: tile 27 flashes after startFlash, and
 * tiles -121 and -122 swap on every draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private Image tileset;
    private Image icons;
    private Image background;
    private int backgroundCount;
    private byte[][] tiles;
    /**
     *  cursor state; [0] is the column and [1] the row
     */
    public static byte[] cursor;
    private byte tileWidth;
    private byte tileHeight;
    /**
     * source offsets of the icons within the icon image
     */
    private static final byte[][] iconOffsets;
    private boolean done;
    static {
        iconOffsets = new byte[7][];
        iconOffsets[0] = new byte[] { 38, 32 };
        iconOffsets[1] = new byte[] { 22, 34 };
        iconOffsets[2] = new byte[] { 55, 33 };
        iconOffsets[3] = new byte[] { 72, 0 };
        iconOffsets[4] = new byte[] { 56, 0 };
        iconOffsets[5] = new byte[] { 38, -1 };
        iconOffsets[6] = new byte[] { 19, 0 };
    }

    /**
     * Remaining flash draws of tile 27; each flashing cell drawn uses one, counted across all such
     * cells in view.
     */
    private byte flashCount = 0;

    public static TileMap instance = null;

    public final byte[][] getTiles() {
        return tiles;
    }

    /**
     * Replaces the grid by reference and copies cursor.length (8) values into cursor, so values
     * needs at least 8 entries.
     */
    public final void setTiles(byte[][] tiles, byte[] values) {
        this.tiles = tiles;
        // handleAction also reads cursor[4] and cursor[5] as the column and row that action 2
        // writes to.
        for (int i = 0; i < cursor.length; i++) {
            cursor[i] = values[i];
        }
    }

    public static boolean isCursorAt(byte col, byte row, byte side) {
        if (col == cursor[0] && row == cursor[1]) {
            return true;
        }
        return false;
    }

    public TileMap(Image tileset, Image icons, byte tileWidth, byte tileHeight) {
        this.tileset = tileset;
        cursor = new byte[8];
        this.icons = icons;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        done = false;
    }

    public final int getTileHeight() {
        return tileHeight;
    }

    public final byte getTileWidth() {
        return tileWidth;
    }

    /**
     * Reads row 0's length, so the grid must be non-empty and rectangular; the byte cast wraps
     * counts above 127.
     */
    public final byte getColumns() {
        return (byte) tiles[0].length;
    }

    public final byte getRows() {
        return (byte) tiles.length;
    }

    public final short getPixelWidth() {
        return (short) (tiles[0].length * tileWidth);
    }

    public final short getPixelHeight() {
        return (short) (tiles.length * tileHeight);
    }

    public final byte getTile(byte column, byte row) {
        return tiles[row][column];
    }

    public final void setTile(byte column, byte row, byte tile) {
        tiles[row][column] = tile;
    }

    public final boolean isDone() {
        return done;
    }

    public final void markDone(boolean x) {
        done = true;
    }

    public final void markSignRead(byte column, byte row) {
        setTile(column, row, (byte) 19);
    }

    // draw the flash frame of tile 27 for its next four draws
    public final void startFlash() {
        flashCount = 4;
    }

    /**
     * Action 0 toggles the cursor cell between 24 and 0, leaving tiles 10 to 12 alone and turning
     * any other code into 24. Action 1 and other values do nothing. Action 2 writes 22 at
     * cursor[4], cursor[5].
     */
    public final void handleAction(byte action) {
        if (action == 0) {
            if (getTile(cursor[0], cursor[1]) >= 10
                    && getTile(cursor[0], cursor[1]) <= 12) {
                return;
            } else if (getTile(cursor[0], cursor[1]) == 24) {
                setTile(cursor[0], cursor[1], (byte) 0);
                return;
            }
            setTile(cursor[0], cursor[1], (byte) 24);
        } else if (action == 1) {
            return;
        } else if (action == 2) {
            setTile(cursor[4], cursor[5], (byte) 22);
        }
    }

    /**
     * Set the background image drawn behind the tiles.
     */
    public final void setBackground(Image image, int width) {
        background = image;
        // Copies needed to cover 240 px, plus one: an image 100 px wide gives 3 copies spanning
        // 300 px.
        backgroundCount = (240 / background.getWidth()) + 1;
    }

    /**
     * Draw a portion or all of the map at a specific position.
     */
    public final void draw(Graphics g, int xOffs, int yOffs,
    		int xOffset, int yOffset, int width, int height) {
        if (tileset == null || tiles == null) {
            return;
        }
        int iconIndex = -1;
        int startCol, startRow, endCol, endRow;
        // With xOffset -50 and tileWidth 24, startCol is 2 and endCol is 2 + width/24 + 1; integer
        // division truncates, so positive offsets give column 0.
        startCol = -xOffset / tileWidth;
        endCol = startCol + width / tileWidth + 1;
        startRow = -yOffset / tileHeight;
        endRow = startRow + height / tileHeight + 1;
        int tile = 0;
        // beginning screen x,y coords = startCol, startRow * tileHeight/Width + (xOffset, yOffset)
        int startX = startCol * tileWidth + xOffset + xOffs - tileWidth;
        int startY = startRow * tileHeight + yOffset + yOffs - tileHeight;
        // frame index within the tileset
        int cursorFrame = 0;
        // screen x, y coords
        int x = 0;
        int y = startY;
        // if background is set, draw background
        if (background != null) {
        	g.setClip(0, 0, width, height);
        	for (int i = 0; i < backgroundCount; i++) {
                g.drawImage(background, i * background.getWidth(), 0, 0);
        	}
        }
        // iterate over tiles that would be drawn in a viewport
        for (int tileRow = startRow; tileRow < endRow; tileRow++) {
            x = startX;
            y += tileHeight;
            for (int tileCol = startCol; tileCol < endCol; tileCol++) {
            	x += tileWidth;
                //if x, y are within map bounds, draw map content, else draw nothing
                if (tileCol >= 0 && tileCol < tiles[0].length && tileRow >= 0
                        && tileRow < tiles.length) {
                	// Cleared for each cell so an icon chosen for the previous cell is not drawn
                	// on this one.
                	iconIndex = -1;
                	// Code 0 is an empty cell: nothing is drawn, and any background shows through.
                	if ((tile = tiles[tileRow][tileCol]) != 0) {
	                	// While flashing, tile 27 is drawn as frame 26 raised 4 px inside its
	                	// cell.
	                	if (tile == 27 && flashCount > 0) {
	                	    tile = (byte) (tile - 1);
	                        cursorFrame = tile;
	                        g.setClip(x, y + 0, tileWidth, tileHeight);
	                        g.drawImage(tileset, x - cursorFrame * tileWidth, y - 4,
	                                Graphics.TOP | Graphics.LEFT);
	                        flashCount--;
	                        continue;
	                	}
	                	// tile in range [1 - 30]
		                if (tile > 0 && tile <= 30) {
		                    cursorFrame = tile - 1;
		                // tile in range [31 - 60]
		                } else if (tile > 30 && tile <= 60) {
		                    cursorFrame = tile - 31;
		                    // Frames 9 and 10 of this band carry no icon.
		                    if (cursorFrame == 9 || cursorFrame == 10) {
		                        iconIndex = -1;
		                    } else {
		                        iconIndex = 0;
		                    }
		                // tile in range [61 - 90]
		                } else if (tile > 60 && tile <= 90) {
		                    cursorFrame = tile - 61;
		                    iconIndex = 1;
		                // tile in range [91 - 120]
		                } else if (tile > 90 && tile <= 120) {
		                    cursorFrame = tile - 91;
		                    iconIndex = 2;
		                // tile in range [121 - 127]
		                } else if (tile >= 121 && tile <= 127) {
		                    // Icon-only codes: 123, for example, draws icon 2 with no tileset
		                    // frame under it.
		                    iconIndex = tile - 121;
		                    g.setClip(x + 8, y, 16, 16);
		                    g.drawImage(icons, x + 8 - iconOffsets[iconIndex][0],
		                            y - iconOffsets[iconIndex][1],
		                            Graphics.TOP | Graphics.LEFT);
		                    continue;
		                // tile in range [-30 - -1]
		                } else if (tile >= -30 && tile <= -1) {
		                    // Negative bands count down from -1. For example, -45 falls in the
		                    // next band and gives frame -(-45+30)-1 = 14 with icon 4.
		                    cursorFrame = -tile - 1;
		                    iconIndex = 3;
		                // tile in range [-60 - -31]
		                } else if (tile >= -60 && tile <= -31) {
		                    cursorFrame = -(tile + 30) - 1;
		                    iconIndex = 4;
		                // tile in range [-90 - -61]
		                } else if (tile >= -90 && tile <= -61) {
		                    cursorFrame = -(tile + 60) - 1;
		                    iconIndex = 5;
		                // tile in range [-120 - -91]
		                } else if (tile >= -120 && tile <= -91) {
		                    cursorFrame = -(tile + 90) - 1;
		                    iconIndex = 6;
		                } else if (tile == -121) {
		                    g.setClip(x + 6 + 1, y + 10 + 5, 14, 14);
		                    g.drawImage(tileset, x - 570 + 1, y + 10 + 5,
		                            Graphics.TOP | Graphics.LEFT);
		                    // alternate with tile -122 on the next draw
		                    tiles[tileRow][tileCol] = -122;
		                    continue;
		                } else if (tile == -122) {
		                    g.setClip(x + 6 + 1, y + 10 + 5, 14, 14);
		                    g.drawImage(tileset, x - 583 + 1, y + 5,
		                            Graphics.TOP | Graphics.LEFT);
		                    // alternate with tile -121 on the next draw
		                    tiles[tileRow][tileCol] = -121;
		                    continue;
		                } else if (tile <= -123 && tile >= -128) {
		                    // Every code from -123 to -128 shows frame 18.
		                    cursorFrame = 18;
		                }
		
		                // The tileset is a horizontal strip: shifting it left by frame * tileWidth
		                // under a one-cell clip shows only that frame. For example, frame 5 at
		                // tileWidth 24 is shifted 120 px.
		                g.setClip(x, y, tileWidth, tileHeight);
		                g.drawImage(tileset, x - cursorFrame * tileWidth, y,
		                        Graphics.TOP | Graphics.LEFT);
		                // The icon goes on top in a 16 by 16 clip 8 px in from the cell's left
		                // edge; the last clip set stays in effect after draw returns.
		                if (iconIndex > -1) {
		                    g.setClip(x + 8, y, 16, 16);
		                    g.drawImage(icons, x + 8 - iconOffsets[iconIndex][0],
		                            y - iconOffsets[iconIndex][1],
		                            Graphics.TOP | Graphics.LEFT);
		                }
                	}
                }
            }
        }
    }
}
