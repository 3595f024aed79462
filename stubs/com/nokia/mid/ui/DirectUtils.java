// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
// DirectGraphics that draws through MIDP 2.0 Graphics.drawRegion with a Sprite transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    // Nokia rotations are counter-clockwise and Sprite's clockwise; flips are applied before the rotation.
    static int transform(int manipulation) {
        boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int rotate = manipulation & 0x1FFF;
        if (flipV) {
            flipH = !flipH;
            rotate += 180;
        }
        switch (rotate % 360) {
            case 90:
                return flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            case 180:
                return flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270:
                return flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            default:
                return flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
