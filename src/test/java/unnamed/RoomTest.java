/*
 * A phone that joins after one raw player takes seat 2 with status 0 and sees records for both
 * seats.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RoomTest extends Room {
    @Test
    public void enteringTheRoomShowsEverySeatedPlayer() throws Exception {
        Peer first = enterSecond();
        assertEquals("2", GameClient.playerIndex);
        assertEquals(0, GameClient.userStatus);
        await(() -> GameClient.seats.getSeat(1, 1) != null && GameClient.seats.getSeat(1, 2) != null);
        // The stub server builds record keys 1, 2 and 5 as name, points and win rate; with no
        // games played, the win rate is 0.
        String[] me = (String[]) GameClient.users.get(((String[]) GameClient.seats.getSeat(1, 2))[0]);
        assertEquals("玩家2", me[1]);
        assertEquals("0", me[2]);
        assertEquals("0", me[5]);
        first.expect("1003?u=2&");
    }
}
