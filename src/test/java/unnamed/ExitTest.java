package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.SoftKeys;

import org.junit.AfterClass;
import org.junit.Test;

import main.Main;

public class ExitTest {
    @AfterClass
    public static void stop() throws Exception {
        Room.stopServer();
    }

    @Test
    public void exitIsIgnoredWhileWaitingAndAsksMidGameBeforeItFreesTheSeat() throws Exception {
        Room.startServer();
        Room.Peer peer = new Room.Peer();
        Room.startPhone();
        GameScreen screen = Main.instance.screen;
        Display display = Display.getDisplay(Main.instance);

        SoftKeys.press(display, "开始");
        SoftKeys.press(display, "退出");
        assertTrue(GameClient.connected);
        assertEquals(screen, SoftKeys.current(display));
        peer.send("2021?p=1");
        Room.await(() -> GameScreen.gameState == 1);

        SoftKeys.press(display, "退出");
        Room.await(() -> "确认".equals(SoftKeys.current(display).getTitle()));
        SoftKeys.press(display, "否");
        Room.await(() -> SoftKeys.current(display) == screen);
        assertEquals(1, GameScreen.gameState);

        SoftKeys.press(display, "退出");
        Room.await(() -> "确认".equals(SoftKeys.current(display).getTitle()));
        SoftKeys.press(display, "是");
        peer.expect("2023?p=2");
        while (!peer.expect("1002?r=1&p=2").equals("1002?r=1&p=2")) ;
        Room.await(() -> !GameClient.connected && !GameScreen.running);
    }
}
