/*
 * A fifth client finds all four seats taken, so it only watches seat 1: keys don't move the
 * cursor, and a round starts without it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WatchTest extends Room {
    @Test
    public void aFifthArrivalWatchesSeatOneAndNeverPlays() throws Exception {
        startServer();
        Peer[] seated = {new Peer(), new Peer(), new Peer(), new Peer()};
        startPhone();
        // Status 6 and seat 1 are what the stub sends a client that gets no seat.
        assertEquals(6, GameClient.userStatus);
        assertEquals("1", GameClient.playerIndex);

        Board.cursorCol = 0;
        screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
        assertEquals(0, Board.cursorCol);

        // Only the four seated players start, since the stub ignores 2021 from a watcher. Its 1004
        // therefore comes without the phone.
        for (int i = 0; i < 4; i++) seated[i].send("2021?p=" + seated[i].seat);
        seated[0].expect("1004");
        seated[0].send("2002?n=50&p=1");
        await(() -> GameScreen.barValues[0] == 50);
        // Index 3 is seat 4, whose relayed 2021 the watcher also marks, while its own game state
        // stays 0.
        assertEquals(true, GameScreen.played[3]);
        assertEquals(0, GameScreen.gameState);
    }
}
