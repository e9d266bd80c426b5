/*
 * Tests Board's rules against a live server and one phone, both started once for the class through
 * Room. Each test lays its own board with lay and drives it through GameScreen's key handling or
 * Board directly, then waits with await for the loop or server. Since Board is static, every test
 * begins by overwriting the grid, selection, timers and game state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** One player alone on the server; the board rules through GameScreen's keys and loop. */
public class BoardTest extends Room {
    @BeforeClass
    public static void start() throws Exception {
        startServer();
        startPhone();
        screen.commandAction(GameScreen.startCommand, screen);
        // The start command must have put the game into state 1 before any test runs.
        await(() -> GameScreen.gameState == 1);
    }

    /** Rows of kinds 'a'.. ('a' is 0), '.' empty; the rest of the board empty. */
    static void lay(int state, String... rows) {
        Board.itemActive = false;
        Board.freezeCount = 0;
        Board.tilesLeft = 0;
        for (int i = 0; i < 64; i++) {
            // Rows after the given ones are empty; tilesLeft counts the laid tiles.
            char c = i / 8 < rows.length ? rows[i / 8].charAt(i % 8) : '.';
            Board.grid[i / 8][i % 8] = (byte) (c == '.' ? -1 : c - 'a');
            if (c != '.') Board.tilesLeft++;
        }
        Board.selectedX = Board.selectedY = Board.selectedKind = -1;
        Board.elapsedTicks = 0;
        Board.playing = true;
        GameScreen.gameState = state;
    }

    static void key(int gameAction, int times) {
        // Turns a game action into this device's key code, so the press takes the same path as a
        // real key.
        for (int i = 0; i < times; i++) screen.handleKey(screen.getKeyCode(gameAction));
    }

    /**
     * Two picks through the cursor without keys; returns whether the second one linked.
     */
    static boolean link(int x1, int y1, int x2, int y2) {
        Board.cursorCol = x1;
        Board.cursorRow = y1;
        Board.pick();
        Board.cursorCol = x2;
        Board.cursorRow = y2;
        return Board.pick();
    }

    /**
     * Expected values are both ends, then both turn points, x before y, with -1 for unused points.
     */
    static void assertPath(int... xy) {
        for (int i = 0; i < 8; i++) assertEquals("linkPath " + i, xy[i], Board.linkPath[i / 2][i % 2]);
    }

    @Test
    public void fireLinksAPairAndAnEmptyBoardWaitsForTheResults() throws Exception {
        // One pair is left, so linking it empties the board; elapsedTicks starts at 300 so the
        // test can see the link lower it.
        lay(1, "a..a....");
        Board.cursorRow = Board.cursorCol = 0;
        Board.elapsedTicks = 300;
        key(Canvas.FIRE, 1);
        key(Canvas.RIGHT, 1);
        key(Canvas.FIRE, 1);	// an empty cell: nothing
        assertEquals(0, Board.selectedX);
        key(Canvas.RIGHT, 2);
        key(Canvas.FIRE, 1);
        assertEquals(-1, Board.grid[0][3]);
        assertEquals(0, Board.tilesLeft);
        assertTrue(Board.elapsedTicks < 300);
        // Waits for the server's results: bar 0 empty, state 3 and first rank.
        await(() -> GameScreen.barValues[0] == 0 && GameScreen.gameState == 3 && GameScreen.ranks[0] == 1);
    }

    @Test
    public void aStuckBoardIsShuffledAfterALink() throws Exception {
        // Once the aa pair goes, the b and c tiles sit crosswise in a 2 by 2 block with no route,
        // so hasMoves can only pass after a reshuffle; the count stays 4.
        lay(1, "bc....aa", "cb......");
        assertTrue(link(6, 0, 7, 0));
        Board.commitPick();
        await(() -> !Board.itemActive);
        assertTrue(Board.hasMoves());
        assertEquals(4, Board.tilesLeft);
    }

    @Test
    public void linksTakeAtMostTwoTurnsThroughEmptyCellsOrTheRing() {
        // A straight route along row 0 through two empty cells.
        lay(0, "a..a....", "bbbbbbbb");
        assertTrue(link(0, 0, 3, 0));
        assertPath(0, 0, 3, 0, -1, -1, -1, -1);
        // One turn at the empty corner (3,1).
        lay(0, "cccccccc", "ca..cccc", "ccc.cccc", "cccacccc");
        assertTrue(link(1, 1, 3, 3));
        assertPath(1, 1, 3, 3, 3, 1, -1, -1);
        // Two turns through the empty column 2.
        lay(0, "cccccccc", "ca.ccccc", "cc.ccccc", "ca.ccccc", "cccccccc");
        assertTrue(link(1, 1, 1, 3));
        assertPath(1, 1, 1, 3, 2, 1, 2, 3);
        // Only the ring above row 0 joins the two corners.
        lay(0, "abbbbbba", "bbbbbbbb");
        assertTrue(link(0, 0, 7, 0));
        assertPath(0, 0, 7, 0, 0, -1, 7, -1);
    }

    @Test
    public void threeTurnsOrTwoKindsOnlyMoveTheSelection() {
        lay(0, "cccccccc", "ca.ccccc", "cc..cccc", "cccacccc", "cccccccc");
        // These two tiles need three turns, so the second pick only becomes the selection.
        assertFalse(link(1, 1, 3, 3));
        assertEquals(3, Board.selectedX);
        assertEquals(3, Board.selectedY);
        // Different kinds never link; kind 1 of the second tile replaces the selection.
        lay(0, "ab......");
        assertFalse(link(0, 0, 1, 0));
        assertEquals(1, Board.selectedKind);
    }

    @Test
    public void anItemTileWinsAnItemThatKey1AndFireUse() throws Exception {
        lay(1, "oo......", "bb......");	// 'o' is kind 14: item 3, 加时
        assertTrue(link(0, 0, 1, 0));
        Board.commitPick();
        assertEquals(3, Board.itemSlots[0][0]);
        assertEquals(1, Board.itemSlots[0][1]);
        await(() -> !Board.itemActive);
        Board.elapsedTicks = 300;
        // Key 1 chooses the first slot and fire uses it; the test expects the slot cleared and the
        // timer reset.
        screen.handleKey(Canvas.KEY_NUM1);
        key(Canvas.FIRE, 1);
        assertEquals(-1, Board.itemSlots[0][0]);
        await(() -> !Board.itemActive && Board.elapsedTicks < 300);
    }

    @Test
    public void aFreezeFromAnotherPlayerIgnoresKeysAndEnds() throws Exception {
        lay(1, "aa......", "bb......");
        // A 2022 message from seat 1 carrying item 4; the test expects the board frozen so the
        // right key does not move the cursor.
        screen.handleMessage(2022, "2022?i=4&p=1");
        await(() -> Board.freezeCount > 0);
        Board.cursorCol = 0;
        key(Canvas.RIGHT, 1);
        assertEquals(0, Board.cursorCol);
        // Set to one so the wait for the freeze to run out is short.
        Board.freezeCount = 1;
        await(() -> Board.freezeCount == 0);
    }
}
