/*
 * Loads each image from /id.png on first use and keeps it cached by id for the rest of the run;
 * draw paints the whole image or one square frame of a horizontal strip.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** 图片 /id.png; 多帧的图为一横条, 每帧宽等于图高 */
public class Sprites {
    private static final Hashtable images = new Hashtable();

    /** frame -1 画整张图, frame n 画第 n 帧(从1起) */
    public static void draw(Graphics g, int id, int frame, int x, int y, int anchor) {
        Integer key = new Integer(id);
        Image img = (Image) images.get(key);
        if (img == null) {
            try {
                img = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
                // A missing image stops the caller with an unchecked exception.
                throw new RuntimeException("no image " + id);
            }
            images.put(key, img);
        }
        // An anchor of 0 is taken as top-left.
        if (anchor == 0) anchor = Graphics.TOP | Graphics.LEFT;
        if (frame < 0) {
            g.drawImage(img, x, y, anchor);
        } else {
            int size = img.getHeight();
            // Frame n starts at x = (n - 1) * height: in a 16-pixel-high strip, frame 3 covers x
            // 32 to 48.
            g.drawRegion(img, (frame - 1) * size, 0, size, size, Sprite.TRANS_NONE, x, y, anchor);
        }
    }
}
