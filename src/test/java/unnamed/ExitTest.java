/*
 * Walks the exit command through its states with a second player: before the game starts it is
 * ignored, mid-game it asks first, no returns to play, and yes sends the end message, waits for
 * the seat release and disconnects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.SoftKeys;

import org.junit.Test;

public class ExitTest extends Room {
    @Test
    public void exitIsIgnoredWhileWaitingAndAsksMidGameBeforeItFreesTheSeat() throws Exception {
        Peer peer = enterSecond();

        SoftKeys.press(display, "开始");
        SoftKeys.press(display, "退出");
        assertTrue(GameClient.connected);
        assertEquals(screen, SoftKeys.current(display));
        peer.send("2021?p=1");
        await(() -> GameScreen.gameState == 1);

        SoftKeys.press(display, "退出");
        await(() -> "确认".equals(SoftKeys.current(display).getTitle()));
        SoftKeys.press(display, "否");
        await(() -> SoftKeys.current(display) == screen);
        assertEquals(1, GameScreen.gameState);

        SoftKeys.press(display, "退出");
        await(() -> "确认".equals(SoftKeys.current(display).getTitle()));
        SoftKeys.press(display, "是");
        peer.expect("2023?p=2");
        while (!peer.expect("1002?r=1&p=2").equals("1002?r=1&p=2")) ;
        await(() -> !GameClient.connected && !GameScreen.running);
    }
}
