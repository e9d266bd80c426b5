/*
 * Holds the player's 8 by 8 board and its rules in static fields: dealing, picking and linking
 * pairs, shuffling until a move exists, items won from item tiles, and the link animation and
 * time-out advanced by update. The caller moves the cursor, calls pick, and once a pair links
 * calls commitPick; the route found by link is left in linkPath for drawing. Removing or adding
 * tiles reports the remaining count through Main's screen. Since all state is static, reset is
 * what gives a fresh board.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import main.Main;

/** 一块棋盘的状态和规则; grid[行][列], -1 为空 */
public class Board {
    public static final byte[][] grid = new byte[8][8];
    /**
     * Kinds run from 0 to tileKinds - 1; with 16 kinds, kinds 11 to 15 are item tiles that give
     * items 0 to 4.
     */
    public static int tileKinds = 16;	//最后5种是道具牌
    public static int tilesLeft = 0;
    /**
     * Computed in report: 20 tiles left gives (64 - 20) * 100 / 64 = 68.
     */
    public static int clearedCount = 0;	//已消除的百分比
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    /**
     * Column, row and kind of the first pick; -1 means nothing is selected.
     */
    public static int selectedX = -1, selectedY = -1, selectedKind = -1;
    public static int firstX, firstY, secondX, secondY;	//连上的一对
    /** 连线: [0],[1] 两端, [2],[3] 拐点(-1 未用); 坐标可为棋盘外一圈的 -1 或 8 */
    public static final byte[][] linkPath = new byte[4][2];
    public static int linePhase = 0;	//连线动画 1..4
    public static int linkTimer = 0;
    public static boolean itemActive = false;	//有效果在进行
    public static int effectType = 0;	//0-连线,1-对自己的道具,2-发出的道具
    public static int effectMode = 0;
    public static int effectFrame = 0;
    public static byte currentItem = -1;
    public static final byte[][] itemSlots = new byte[5][2];	//道具, 数量; -1 为空
    public static int selectedSlot = 0;
    public static int freezeCount = 0;	//冻结的秒数
    /**
     * update ends the game once this reaches 600; item 3 sets it back to 0.
     */
    public static int elapsedTicks = 0;
    public static boolean playing = false;
    public static boolean gameOver = false;
    public static boolean timedOut = false;
    public static final boolean[] finishedPlayers = new boolean[4];

    private static final Random random = new Random();

    static {
        reset();
    }

    /** 发32对牌, 清空计数、标记和道具栏 */
    public static void reset() {
        // Cell i gets kind i / 2 % tileKinds, so neighbouring cells pair up: with 16 kinds cells 0
        // and 1 get 0 and cells 32 and 33 wrap back to 0, giving each kind four tiles.
        for (int i = 0; i < 64; i++) grid[i / 8][i % 8] = (byte) (i / 2 % tileKinds);
        tilesLeft = 64;
        // Shuffling also makes sure at least one pair can be linked.
        shuffle();
        clearedCount = 0;
        cursorRow = cursorCol = 0;
        for (int i = 0; i < 8; i++) linkPath[i / 2][i % 2] = -1;
        linePhase = linkTimer = 0;
        itemActive = false;
        effectType = effectFrame = 0;
        currentItem = -1;
        for (int i = 0; i < 10; i++) itemSlots[i / 2][i % 2] = -1;
        selectedSlot = 0;
        freezeCount = 0;
        elapsedTicks = 0;
        playing = gameOver = timedOut = false;
    }

    public static void startGame() {
        playing = true;
    }

    /** 连线动画, 超时 */
    public static void update(GameScreen screen) {
        // Each animation phase lasts two calls: the phase climbs from 1 to 4 and then stays there
        // until clearLink clears itemActive.
        if (itemActive && effectType == 0 && linePhase > 0 && linePhase < 4 && ++linkTimer >= 2) {
            linkTimer = 0;
            linePhase++;
        }
        // playing drops to false, so the time-out fires once.
        if (playing && elapsedTicks >= 600) {
            timedOut = true;
            playing = false;
            GameScreen.gameState = 3;
            screen.postRequest(105, null);
        }
    }

    public static boolean canPick() {
        return grid[cursorRow][cursorCol] != -1;
    }

    /** 选中光标下的牌; 与已选的同种且能连上时返回 true */
    public static boolean pick() {
        int kind = grid[cursorRow][cursorCol];
        // Picking the selected cell again only reselects it. On a match the pair and the first
        // animation phase are stored; otherwise, as when kinds differ or no route exists, this
        // cell becomes the new selection.
        if (kind == selectedKind && (cursorCol != selectedX || cursorRow != selectedY)
                && link(selectedX, selectedY, cursorCol, cursorRow)) {
            firstX = selectedX;
            firstY = selectedY;
            secondX = cursorCol;
            secondY = cursorRow;
            itemActive = true;
            effectType = 0;
            linePhase = 1;
            linkTimer = 0;
            return true;
        }
        selectedX = cursorCol;
        selectedY = cursorRow;
        selectedKind = kind;
        return false;
    }

    /** 消去连上的一对, 道具牌得道具, 报告剩余牌数 */
    public static void commitPick() {
        // The kind is read before the cells are cleared; with 16 kinds, kind 14 gives item 14 - 11
        // = 3.
        int kind = grid[firstY][firstX];
        grid[firstY][firstX] = -1;
        grid[secondY][secondX] = -1;
        selectedX = selectedY = selectedKind = -1;
        tilesLeft -= 2;
        if (kind >= tileKinds - 5) addItem((byte) (kind - (tileKinds - 5)));
        report();
    }

    public static void clearLink() {
        itemActive = false;
    }

    /** 有能连的一对时返回 true, 并把它放进 firstX..secondY 和 linkPath */
    public static boolean hasMoves() {
        // Tries each pair of cells in row-major order and stops at the first linkable one, so
        // linkPath holds that pair's route; at most 64 * 63 / 2 = 2016 pairs.
        for (int a = 0; a < 64; a++) {
            for (int b = a + 1; b < 64; b++) {
                if (grid[a / 8][a % 8] != -1 && grid[a / 8][a % 8] == grid[b / 8][b % 8]
                        && link(a % 8, a / 8, b % 8, b / 8)) {
                    firstX = a % 8;
                    firstY = a / 8;
                    secondX = b % 8;
                    secondY = b / 8;
                    return true;
                }
            }
        }
        return false;
    }

    /** 剩下的牌换位置, 直到有能连的一对 */
    public static void shuffle() {
        // Only occupied cells are permuted; empty cells keep their place.
        int[] cells = new int[64];
        int n = collect(cells, false);
        selectedX = selectedY = selectedKind = -1;
        do {
            // Fisher-Yates over the occupied cell list: position i swaps with a random position in
            // 0..i.
            for (int i = n - 1; i > 0; i--) {
                int a = cells[i];
                int b = cells[random.nextInt(i + 1)];
                byte kind = grid[a / 8][a % 8];
                grid[a / 8][a % 8] = grid[b / 8][b % 8];
                grid[b / 8][b % 8] = kind;
            }
        } while (n > 0 && !hasMoves());
    }

    /** 0-重排,1-消牌,2-加牌,3-加时,4-暂停 */
    public static void applyItem(byte item) {
        if (item == 0) {
            shuffle();
        } else if (item == 1) {
            // Item 1 removes the first linkable pair hasMoves finds through commitPick, like a
            // player link; with no move it does nothing.
            if (hasMoves()) {
                itemActive = true;
                effectType = 0;
                linePhase = 1;
                linkTimer = 0;
                commitPick();
            }
        } else if (item == 2) {
            int[] cells = new int[64];
            // Item 2 puts a new pair of one random kind, item kinds included, on two different
            // empty cells.
            int n = collect(cells, true);
            if (n < 2) return;
            byte kind = (byte) random.nextInt(tileKinds);
            int a = random.nextInt(n);
            // b is a + 1 to a + n - 1 modulo n, so it never equals a: with n = 5 and a = 4, the
            // offsets 1..4 give b in 0..3.
            int b = (a + 1 + random.nextInt(n - 1)) % n;
            grid[cells[a] / 8][cells[a] % 8] = kind;
            grid[cells[b] / 8][cells[b] % 8] = kind;
            tilesLeft += 2;
            report();
        } else if (item == 3) {
            elapsedTicks = 0;
        } else if (item == 4) {
            freezeCount = 5;
        }
    }

    /** 选中的道具用完时清空该栏 */
    public static void consumeItem() {
        // The slot is emptied only when its count is 0 or less.
        if (itemSlots[selectedSlot][1] <= 0) {
            itemSlots[selectedSlot][0] = -1;
            itemSlots[selectedSlot][1] = -1;
        }
    }

    /** seat 之后(forward)或之前的下一个有人的其他座位, 循环; 没有时返回 seat */
    public static int nextTarget(int seat, boolean forward) {
        // Four steps visit each of the four seats once. Forward s % 4 + 1 turns 4 into 1; backward
        // (s + 2) % 4 + 1 turns 1 into 4 and 3 into 2. A seat counts only if it is not the
        // player's own, is taken and its user is known.
        int s = seat;
        for (int n = 0; n < 4; n++) {
            s = forward ? s % 4 + 1 : (s + 2) % 4 + 1;
            String[] info = (String[]) GameClient.seats.getSeat(Integer.parseInt(GameClient.roomId), s);
            if (s != Integer.parseInt(GameClient.playerIndex) && info != null && GameClient.users.get(info[0]) != null) {
                return s;
            }
        }
        return seat;
    }

    /**
     * Stacks onto the slot already holding this item, else takes the first empty slot; when all
     * five slots hold other items the item is dropped.
     */
    private static void addItem(byte item) {
        for (int i = 0; i < 5; i++) {
            if (itemSlots[i][0] == item) {
                itemSlots[i][1]++;
                return;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (itemSlots[i][0] == -1) {
                itemSlots[i][0] = item;
                itemSlots[i][1] = 1;
                return;
            }
        }
    }

    private static void report() {
        // Integer percentage of tiles removed; request 50 carries the remaining count under the
        // key s.
        clearedCount = (64 - tilesLeft) * 100 / 64;
        Hashtable data = new Hashtable();
        data.put("s", tilesLeft + "");
        Main.instance.screen.postRequest(50, data);
    }

    /** 空格(empty)或有牌的格, 按 行*8+列 放进 cells, 返回个数 */
    private static int collect(int[] cells, boolean empty) {
        int n = 0;
        for (int i = 0; i < 64; i++) {
            if ((grid[i / 8][i % 8] == -1) == empty) cells[n++] = i;
        }
        return n;
    }

    private static boolean empty(int x, int y) {
        // Coordinates outside the board count as empty, so routes can run round the edge through
        // -1 and 8.
        return x < 0 || x > 7 || y < 0 || y > 7 || grid[y][x] == -1;
    }

    /** 同一行或同一列, 两点之间全空 */
    private static boolean clear(int x1, int y1, int x2, int y2) {
        // Only cells strictly between the points are checked, so neighbouring or identical points
        // are always clear.
        if (x1 != x2 && y1 != y2) return false;
        int dx = x2 > x1 ? 1 : (x2 < x1 ? -1 : 0);
        int dy = y2 > y1 ? 1 : (y2 < y1 ? -1 : 0);
        for (int x = x1 + dx, y = y1 + dy; x != x2 || y != y2; x += dx, y += dy) {
            if (!empty(x, y)) return false;
        }
        return true;
    }

    /** 两点间拐弯不超过两次的通路, 找到时写进 linkPath */
    private static boolean link(int x1, int y1, int x2, int y2) {
        // Cases in order: a straight line; one turn at corner (x1,y2) or (x2,y1); two turns
        // through a column or row i from -1 to 8, ring included. The first route found wins, so
        // lower i is preferred and a column before a row at the same i.
        if (clear(x1, y1, x2, y2)) return path(x1, y1, x2, y2, -1, -1, -1, -1);
        if (empty(x1, y2) && clear(x1, y1, x1, y2) && clear(x1, y2, x2, y2)) return path(x1, y1, x2, y2, x1, y2, -1, -1);
        if (empty(x2, y1) && clear(x1, y1, x2, y1) && clear(x2, y1, x2, y2)) return path(x1, y1, x2, y2, x2, y1, -1, -1);
        for (int i = -1; i <= 8; i++) {
            if (empty(i, y1) && empty(i, y2) && clear(x1, y1, i, y1) && clear(i, y1, i, y2) && clear(i, y2, x2, y2)) {
                return path(x1, y1, x2, y2, i, y1, i, y2);
            }
            if (empty(x1, i) && empty(x2, i) && clear(x1, y1, x1, i) && clear(x1, i, x2, i) && clear(x2, i, x2, y2)) {
                return path(x1, y1, x2, y2, x1, i, x2, i);
            }
        }
        return false;
    }

    /**
     * Always returns true so link can return the call directly; unused turn points stay -1.
     */
    private static boolean path(int x1, int y1, int x2, int y2, int tx1, int ty1, int tx2, int ty2) {
        int[] points = {x1, y1, x2, y2, tx1, ty1, tx2, ty2};
        for (int i = 0; i < 8; i++) linkPath[i / 2][i % 2] = (byte) points[i];
        return true;
    }
}
