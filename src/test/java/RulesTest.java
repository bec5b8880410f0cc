/*
 * Tests game classes directly, without starting the MIDlet. It covers tile collision with solid
 * tiles and map edges, door, water and exit actions, slot cycling with wrap-around, a walker
 * turning at both ends of its range, a combined frame transform, and a background reaching the
 * right edge. Recorder and image stand in for Graphics and Image, so the drawing tests can read
 * what would be drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

/** The rules the play rests on, on the game's classes alone. */
public class RulesTest {
    /** Draws nothing; keeps the last transform and the right edge of what is drawn. */
    private static final class Recorder extends Graphics {
        /**
         * Starts at -1 so that a test can tell no drawRegion call apart from transform 0, which is
         * TRANS_NONE.
         */
        int transform = -1;
        /**
         * Largest x plus image width passed to drawImage; the background test compares it with the
         * 240 px view.
         */
        int right;

        /**
         * Empty so that clip changes made by a draw method do nothing.
         */
        public void setClip(int x, int y, int width, int height) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            right = Math.max(right, x + image.getWidth());
        }

        public void drawRegion(Image image, int x, int y, int width, int height, int transform, int dx, int dy,
                int anchor) {
            this.transform = transform;
        }
    }

    /**
     * Only getWidth is overridden, so code under test can ask for nothing but a width.
     */
    private static Image image(final int width) {
        return new Image() {
            public int getWidth() {
                return width;
            }
        };
    }

    /**
     * Builds a map of 24 × 24 px tiles with no images. The tests then read the tiles array they
     * passed in, so changes the map makes must land in that same array.
     */
    private static TileMap map(byte[][] tiles, byte[] cursor) {
        TileMap map = new TileMap(null, null, (byte) 24, (byte) 24);
        map.setTiles(tiles, cursor);
        return map;
    }

    @Test
    public void findTileHitStopsAtSolidTilesAndTheMapEdges() {
        byte[][] tiles = new byte[4][4];
        tiles[3][0] = 7;
        tiles[3][1] = 8;
        TileMap map = map(tiles, new byte[8]);
        Entity body = new Entity((byte) 6, (byte) 24);
        byte[] hit = new byte[3];
        body.x = 2;
        body.y = 24;
        // Probing at (2, 50) reports the solid tile 7 in hit[2] and its row, 3, in hit[1].
        assertTrue(Collision.findTileHit(body, map, 2, 50, 1, 7, hit));
        assertEquals(7, hit[2]);
        assertEquals(3, hit[1]);
        body.x = 26;
        assertFalse("tile 8 is not solid", Collision.findTileHit(body, map, 26, 50, 1, 7, hit));
        // Outside the map, hit[2] gives the edge instead of a tile: -1 for left of the map, below
        // the last row or right of the last column, and -2 above the top.
        assertTrue(Collision.findTileHit(body, map, -1, 24, 1, 7, hit));
        assertEquals(-1, hit[2]);
        assertTrue(Collision.findTileHit(body, map, 26, -1, 1, 7, hit));
        assertEquals(-2, hit[2]);
        assertTrue(Collision.findTileHit(body, map, 26, 80, 1, 7, hit));
        assertEquals("below the last row", -1, hit[2]);
        assertTrue(Collision.findTileHit(body, map, 92, 24, 1, 7, hit));
        assertEquals("right of the last column", -1, hit[2]);
    }

    @Test
    public void handleActionTogglesTheDoorSparesWaterAndOpensTheExit() {
        byte[][] tiles = new byte[3][3];
        TileMap map = map(tiles, new byte[] {1, 1, 0, 0, 2, 0, 0, 0});
        // Action 0 turns the cell at row 1, column 1 from 0 to 24 and back, but leaves tile 10
        // there unchanged; action 2 sets row 0, column 2 to 22.
        map.handleAction((byte) 0);
        assertEquals(24, tiles[1][1]);
        map.handleAction((byte) 0);
        assertEquals(0, tiles[1][1]);
        tiles[1][1] = 10;
        map.handleAction((byte) 0);
        assertEquals(10, tiles[1][1]);
        map.handleAction((byte) 2);
        assertEquals(22, tiles[0][2]);
    }

    @Test
    public void cycleSlotPicksTheNextCollectedItemWithWrapAround() {
        Hero hero = new Hero(new Animation(), new Animation(), new Animation(), new Animation(), new Animation());
        // With no item flags set, cycleSlot leaves nextSlot at 0.
        hero.cycleSlot();
        assertEquals("nothing collected", 0, hero.nextSlot);
        hero.itemFlags[1] = true;
        hero.itemFlags[3] = true;
        // Flags 1 and 3 give slots 2 and 4. From 4 the search wraps round, past the unset flags,
        // back to 2.
        hero.cycleSlot();
        assertEquals(2, hero.nextSlot);
        hero.cycleSlot();
        assertEquals(4, hero.nextSlot);
        hero.cycleSlot();
        assertEquals(2, hero.nextSlot);
    }

    @Test
    public void aWalkerTurnsAtBothEndsOfItsRange() {
        Animation animation = new Animation();
        short[][] frames = new short[7][];
        short[][] sequences = new short[7][];
        for (int i = 0; i < 7; i++) {
            frames[i] = new short[] {0, 0, 1, 0, 0};
            sequences[i] = new short[] {1, 0};
        }
        animation.load(frames, sequences, new byte[0][], new short[0][], new byte[0][]);
        // The seven frames and sequences are all alike, so the walker draws the same frame
        // whichever one it uses.
        Enemy walker = new Enemy((byte) 1, animation);
        walker.setMinX((short) 100);
        walker.setMaxX((short) 200);
        walker.setSpeed((short) 3);
        // Starting at 180, inside the range 100 to 200, one update moves the walker to 176,
        // heading left. Starting at 98, below minX, it is put back at 100 and turns right.
        walker.x = 180;
        walker.update(1);
        assertEquals(176, walker.x);
        assertTrue(walker.getTotalVelocityX() < 0);
        walker.x = 98;
        walker.update(1);
        assertEquals(100, walker.x);
        assertTrue(walker.getTotalVelocityX() > 0);
    }

    @Test
    public void aFrameFlippedAcrossDrawsAPieceFlippedUpsideDownTurnedHalfRound() {
        // GameScreen.images is static, so this one 10 px image stays set for any later test in the
        // same JVM.
        GameScreen.images = new Image[] {image(10)};
        Animation animation = new Animation();
        animation.load(new short[][] {{0, 0, 1, 1, 0}}, new short[][] {{1, 0}}, new byte[][] {{0, 0, 0, 2, 0, 0}},
                new short[][] {{1, 10, 10}}, new byte[][] {{0, 0, 10, 10}});
        Recorder g = new Recorder();
        // The frame and piece flags in these arrays must combine into a single drawRegion call
        // with TRANS_ROT180.
        animation.draw(100, 100, g);
        assertEquals(Sprite.TRANS_ROT180, g.transform);
    }

    @Test
    public void aWideBackgroundStillReachesTheRightEdge() {
        // A 48 px background under 24 px tiles, drawn in a 240 × 320 view, must put something at x
        // 240 or beyond.
        TileMap map = new TileMap(image(24), null, (byte) 24, (byte) 24);
        map.setTiles(new byte[2][2], new byte[8]);
        map.setBackground(image(48), 240);
        Recorder g = new Recorder();
        map.draw(g, 0, 0, 0, 0, 240, 320);
        assertTrue(g.right >= 240);
    }
}
