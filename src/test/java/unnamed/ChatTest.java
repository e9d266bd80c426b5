/*
 * With a second player in the room, checks that # moves pending messages into the chat form, that
 * a sent line reaches the peer with this client's seat as sender, and that * opens the player form
 * with one line per seated player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.SoftKeys;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ChatTest extends Room {
    static Form current(String title) throws Exception {
        await(() -> title.equals(SoftKeys.current(display).getTitle()));
        return (Form) SoftKeys.current(display);
    }

    @Test
    public void chatAndPlayerStatusOpenFromHashAndStar() throws Exception {
        Peer peer = enterSecond();

        peer.send("3001?m=你好&再见");
        await(() -> GameClient.pendingMessages.size() == 1);
        screen.keyPressed(Canvas.KEY_POUND);
        assertEquals(0, GameClient.pendingMessages.size());
        Form chat = current("聊天");
        // The '&' inside the text survives because GameClient takes everything after "&m=".
        assertEquals("玩家1:你好&再见\n", ((StringItem) chat.get(0)).getText());
        ((TextField) chat.get(1)).setString("好");
        SoftKeys.press(display, "发送");
        peer.expect("3001?u=2&m=好");
        await(() -> SoftKeys.current(display) == screen);

        screen.keyPressed(Canvas.KEY_STAR);
        Form status = current("玩家情况");
        assertEquals(2, status.size());
        assertTrue(((StringItem) status.get(0)).getText().startsWith("玩家1 0分 胜率:0% 胜:0"));
    }
}
