public final class Collision {

// Looks for a solid tile (types 1 to 7) in the area covered by obj between its position and (firstX, firstY).
// hit[0], hit[1]: tile column and row; hit[2]: tile type, -1 outside the map, -2 above the top edge.
    public static boolean findTileHit(Entity obj, TileMap map, int firstX, int firstY, int firstSolid, int lastSolid, byte[] hit) {

        int minX = Math.min(obj.x,firstX);
        byte tileX1 = (byte)(minX/map.getTileWidth());

        // The -1 keeps an edge lying on a tile boundary out of the next tile: x 16, width 16, tile
        // 16 gives (32-1)/16 = column 1 only.
        byte tileX2 = (byte)((Math.max(obj.x,firstX) + obj.width - 1)/map.getTileWidth());

        int minY = Math.min(obj.y,firstY);
        byte tileY1 = (byte)(minY/map.getTileHeight());

        int bottom = Math.max(obj.y,firstY)+obj.height;
        byte tileY2 = (byte)((bottom - 1)/map.getTileHeight());

        // Checked before the tile indices are used, since division rounds toward zero: -5/16 is 0,
        // which would look like column 0.
        if (minX<0) {
            hit[0] = -1;
            hit[1] = tileY1;
            hit[2] = -1;
            return true;
        } else

        if (minY<0) {
            hit[0] = tileX1;
            hit[1] = -1;
            hit[2] = -2;
            return true;
        } else

        for (byte aTileY=tileY1; aTileY<=tileY2; aTileY++) {

            for (byte aTileX=tileX1; aTileX<=tileX2; aTileX++) {

                if (aTileX<0
                        || aTileX >= map.getColumns()
                        || aTileY<0
                        || aTileY >= map.getRows()) {
                    hit[0] = aTileX;
                    hit[1] = aTileY;
                    hit[2] = -1;
                    return true;
                } else
                if (map.getTile(aTileX, aTileY) >= 1
                        && map.getTile(aTileX, aTileY) <= 7) {
                    hit[0] = aTileX;
                    hit[1] = aTileY;
                    hit[2] = map.getTile(aTileX,aTileY);
                    return true;
                }
            }
        }

        return false;
    }

// true if the bounding boxes of a and b intersect
    public static boolean overlaps(Entity a, Entity b)
    {
        short aX = a.x;
        short aY = a.y;
        short bX = b.x;
        short bY = b.y;

        // Strict comparisons: boxes that only touch do not overlap, e.g. a at x 0 with width 10
        // and b at x 10.
        if (aX < bX+b.width &&
                bX < aX+a.width &&
                aY < bY+b.height &&
                bY < aY+a.height){
            return true;
        }

        return false;
    }

}
