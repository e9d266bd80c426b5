/*
 * Base for the game canvases: it registers itself as its own command listener and offers two
 * static helpers, a white framed message box and a light yellow framed panel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas implements CommandListener {

    public BaseCanvas() {
        setCommandListener(this);
    }

    /** 以(x,y)为中心的消息框 */
    public static void drawMessage(Graphics g, String text, int x, int y) {
        Font font = g.getFont();
        // The box is 8 pixels wider than the text and 6 taller than the font: a 40-pixel text in a
        // 12-pixel font gives 48 by 18.
        int w = font.stringWidth(text) + 8;
        int h = font.getHeight() + 6;
        g.setColor(255, 255, 255);
        g.fillRect(x - w / 2, y - h / 2, w, h);
        g.setColor(0, 0, 0);
        g.drawRect(x - w / 2, y - h / 2, w - 1, h - 1);
        g.drawString(text, x, y - h / 2 + 3, Graphics.TOP | Graphics.HCENTER);
    }

    /** 准备和对局结束时文字下面的底板 */
    public static void drawPanel(Graphics g, int w, int h) {
        g.setColor(255, 255, 224);
        g.fillRect(2, 2, w - 4, h - 4);
        g.setColor(0, 0, 0);
        g.drawRect(2, 2, w - 5, h - 5);
    }
}
