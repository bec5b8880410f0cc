// Stand-in for the Nokia UI API's DirectGraphics (no registry serves com.nokia.mid.ui):
// draws a whole image flipped or turned.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_180 = 180;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
