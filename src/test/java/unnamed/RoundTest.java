/*
 * The phone in seat 2 and a raw player in seat 1 play a full round on the stub server, from both
 * starting to the ranked results, and then start again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.SoftKeys;

import org.junit.Test;

/** The phone (seat 2) and a raw player (seat 1) play a round on the stand-in server. */
public class RoundTest extends Room {
    @Test
    public void aRoundStartsWhenAllStartedShowsProgressAndEndsInResults() throws Exception {
        Peer peer = enterSecond();

        SoftKeys.press(display, "开始");
        // The first press waits for the round with state -2, and the stub relays the 2021 to every
        // client, including the raw player.
        assertEquals(-2, GameScreen.gameState);
        peer.expect("2021?p=2");
        await(() -> GameScreen.played[1]);
        SoftKeys.press(display, "开始");
        // A second press while waiting brings up an Alert, not another start.
        await(() -> SoftKeys.current(display) instanceof Alert);
        // With both seats started, the stub's checkStart resets tiles left to 64 and sends 1004.
        peer.send("2021?p=1");
        await(() -> GameScreen.gameState == 1 && Board.playing);

        peer.send("2002?n=40&p=1");
        await(() -> GameScreen.barValues[0] == 40);

        Board.itemSlots[0][0] = 2;	// 加牌(对), sent to seat 1 through the target picker
        Board.itemSlots[0][1] = 1;
        screen.handleKey(Canvas.KEY_NUM1);
        screen.handleKey(screen.getKeyCode(Canvas.FIRE));
        screen.handleKey(screen.getKeyCode(Canvas.FIRE));
        peer.expect("2022?i=2&p=1");

        // Pushing the tick count forward times the phone out, so it reports itself done with
        // 2023?p=2.
        Board.elapsedTicks = 600;
        await(() -> Board.timedOut && GameScreen.gameState == 3);
        peer.expect("2023?p=2");
        assertFalse(screen.canStart());

        peer.send("2023?p=1");
        // With both playing seats done, the stub appends o=1 and then sends 2006. Seat 1 has fewer
        // tiles left (40), so it ranks 1 with 10*(1-0)=10 and seat 2 ranks 2 with 10*(0-1)=-10.
        peer.expect("2023?p=1&o=1");
        await(() -> GameScreen.ranks[1] == 2 && "-10".equals(((String[]) GameClient.users.get("2"))[2]));
        assertEquals(1, GameScreen.ranks[0]);
        assertEquals(10, GameScreen.scores[0]);
        assertEquals(-10, GameScreen.scores[1]);
        assertEquals(3, GameScreen.gameState);
        // One win in one game gives a win rate of 1*100/1=100.
        assertEquals("100", ((String[]) GameClient.users.get("1"))[5]);

        SoftKeys.press(display, "OK");	// the alert goes
        await(() -> SoftKeys.current(display) == screen);
        SoftKeys.press(display, "开始");
        assertEquals(-2, GameScreen.gameState);
        peer.expect("2021?p=2");
    }
}
