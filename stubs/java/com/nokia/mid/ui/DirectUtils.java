package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils: its DirectGraphics draws through
 * Graphics.drawRegion, whose transforms turn clockwise.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case 8192: // FLIP_HORIZONTAL
                        transform = 2; // TRANS_MIRROR
                        break;
                    case 16384: // FLIP_VERTICAL
                        transform = 1; // TRANS_MIRROR_ROT180
                        break;
                    case 90:
                        transform = 6; // TRANS_ROT270
                        break;
                    case 180:
                        transform = 3; // TRANS_ROT180
                        break;
                    case 270:
                        transform = 5; // TRANS_ROT90
                        break;
                    // A combined value such as FLIP_HORIZONTAL plus a rotation, which the Nokia
                    // API accepts, lands here in this stub and draws the image untransformed.
                    default:
                        transform = 0;
                        break;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
