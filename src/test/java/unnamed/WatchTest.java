package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

import main.Main;

public class WatchTest {
    @AfterClass
    public static void stop() throws Exception {
        Room.stopServer();
    }

    @Test
    public void aFifthArrivalWatchesSeatOneAndNeverPlays() throws Exception {
        Room.startServer();
        Room.Peer[] seated = {new Room.Peer(), new Room.Peer(), new Room.Peer(), new Room.Peer()};
        Room.startPhone();
        GameScreen screen = Main.instance.screen;
        assertEquals(6, GameClient.userStatus);
        assertEquals("1", GameClient.playerIndex);

        Board.cursorCol = 0;
        screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
        assertEquals(0, Board.cursorCol);

        for (int i = 0; i < 4; i++) seated[i].send("2021?p=" + seated[i].seat);
        seated[0].expect("1004");
        seated[0].send("2002?n=50&p=1");
        Room.await(() -> GameScreen.barValues[0] == 50);
        assertEquals(true, GameScreen.played[3]);
        assertEquals(0, GameScreen.gameState);
    }
}
