package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: only the member the game calls. manipulation is
 * 0, FLIP_HORIZONTAL (8192), FLIP_VERTICAL (16384) or a counter-clockwise rotation of 90, 180 or
 * 270 degrees.
 */
public interface DirectGraphics {

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
