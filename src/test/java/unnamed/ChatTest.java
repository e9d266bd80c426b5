package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.SoftKeys;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Test;

import main.Main;

public class ChatTest {
    @AfterClass
    public static void stop() throws Exception {
        Room.stopServer();
    }

    static Form current(Display display, String title) throws Exception {
        Room.await(() -> title.equals(SoftKeys.current(display).getTitle()));
        return (Form) SoftKeys.current(display);
    }

    @Test
    public void chatAndPlayerStatusOpenFromHashAndStar() throws Exception {
        Room.startServer();
        Room.Peer peer = new Room.Peer();
        Room.startPhone();
        GameScreen screen = Main.instance.screen;
        Display display = Display.getDisplay(Main.instance);

        peer.send("3001?m=你好&再见");
        Room.await(() -> GameClient.pendingMessages.size() == 1);
        screen.keyPressed(Canvas.KEY_POUND);
        assertEquals(0, GameClient.pendingMessages.size());
        Form chat = current(display, "聊天");
        assertEquals("玩家1:你好&再见\n", ((StringItem) chat.get(0)).getText());
        ((TextField) chat.get(1)).setString("好");
        SoftKeys.press(display, "发送");
        peer.expect("3001?u=2&m=好");
        Room.await(() -> SoftKeys.current(display) == screen);

        screen.keyPressed(Canvas.KEY_STAR);
        Form status = current(display, "玩家情况");
        assertEquals(2, status.size());
        assertTrue(((StringItem) status.get(0)).getText().startsWith("玩家1 0分 胜率:0% 胜:0"));
    }
}
