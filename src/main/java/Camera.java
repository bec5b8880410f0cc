/*
 * Keeps a scroll position centred on a focus entity and clamped so the view never leaves the map,
 * then draws the map and each visible entity at that scroll. The map, focus and entity list are
 * set through the setters before render(g) is called. The map is drawn first so that entities
 * appear on top of it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// viewport that scrolls over a map
public final class Camera {
    private TileMap map;

// entities drawn on top of the map
    private Vector objects;

    /**
     * Holds the entity currently being drawn inside render; it keeps the last list element after
     * the loop ends.
     */
    private Entity visibleObject;

// entity the camera follows
    private Entity focus;

    private int offsetX;
    private int offsetY;

// screen resolution
    private int viewWidth;
    private int viewHeight;

// scroll position
    private int cameraX;
    private int cameraY;

// the arguments are not used
    public Camera(int viewWidth, int viewHeight, int offsetX, int offsetY) {

        this.offsetX = 0;
        this.offsetY = 0;
        this.viewWidth = 240;
        this.viewHeight = 320;

    }

    public final void setObjects(Vector objects) {
        this.objects = objects;
    }

    public final void setTarget(Entity target) {
        this.focus = target;
    }

    public final void setMap(TileMap map) {
        this.map = map;
    }

    public final void render(Graphics g) {

// center on the focus, clamped to the map
        if (focus != null && map != null) {

            // Negative values shift the map left. Example: viewWidth 240, focus.x 500 and tile
            // width 16 give 120 - 500 - 16 = -396. If the map is 960 pixels wide, -396 lies
            // between 240 - 960 = -720 and 0, so the clamps leave it unchanged.
            cameraX = viewWidth/2 - focus.x - map.getTileWidth();
            cameraX = Math.min(cameraX,0);
            cameraX = Math.max(cameraX,viewWidth - map.getPixelWidth());

            // While map.isDone() returns false, the vertical scroll stays pinned to show the
            // bottom rows of the map.
            if (map.isDone()) {

                cameraY = viewHeight/2 - focus.y - map.getTileHeight();

                cameraY = Math.min(cameraY,0);

                cameraY = Math.max(cameraY,viewHeight - map.getPixelHeight());
            } else cameraY = viewHeight - map.getPixelHeight();

        }

        if (map != null) {

            map.draw(g,offsetX,offsetY,cameraX,cameraY,viewWidth,viewHeight);
        }

        if (objects == null || objects.isEmpty()) return;

        for (int i=0; i<objects.size(); i++) {

            visibleObject = (Entity) objects.elementAt(i);

            // Adding the scroll turns each entity's map coordinates into screen coordinates.
            if (visibleObject.visible == true)
            visibleObject.draw(g,offsetX + cameraX,offsetY + cameraY);
        
        }

    }
}
