/*
 * Owns the one socket to the server and the room data read from it. connect sends the entry
 * message, reads the seat reply on the calling thread, then starts a reader thread whose run loop
 * hands each line to handle. Replies with codes under 1000 are matched to waiting NetTasks in send
 * order; seat, user, start and chat messages update the static tables here, and other codes go to
 * the GameScreen.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.Main;

/**
 * 与服务器的连接, 一行一条消息: CODE?k=v&k=v。
 * 自定的消息: 1000 进房, 1001 自己的房间(r)、座位(p)、状态(s), 1002 座位(r,p,u), 1003 用户(u,1..11),
 * 1004 对局开始, 3001 聊天(u,m); 小于1000的是请求的应答。
 */
public class GameClient implements Runnable {
    /**
     * Cleared when the reader loop ends or leaveGame runs.
     */
    public static boolean alive = false;
    public static boolean connected = false;
    public static String playerIndex = "1";	//座位,从1起
    public static String roomId = "1";
    public static int userStatus = 0;	//6-旁观
    public static final Hashtable users = new Hashtable();	//用户id -> String[12]
    public static final Seats seats = new Seats();
    public static final Vector pendingMessages = new Vector();	//未读的聊天

    private static GameScreen screen;
    private static StreamConnection connection;
    private static Reader in;
    private static Writer out;
    /**
     * Requests that want a reply, oldest first; handle takes replies in the same order.
     */
    private static final Vector waiting = new Vector();	//等待应答的请求

    public static class Seats extends Hashtable {
        /** 座位上的 {用户id}, 无人时为 null */
        public Object getSeat(int room, int seat) {
            // Keys are "room/seat", as handle stores them for code 1002.
            return get(room + "/" + seat);
        }
    }

    public static void connect(GameScreen s) throws IOException {
        screen = s;
        String host = Main.instance.getAppProperty("Server-Host");
        // Without the Server-Host property the client connects to localhost; the port is 9999.
        connection = (StreamConnection) Connector.open("socket://" + (host == null ? "localhost" : host) + ":9999");
        in = new InputStreamReader(connection.openInputStream(), "UTF-8");
        out = new OutputStreamWriter(connection.openOutputStream(), "UTF-8");
        send("1000?\n", 9999);
        // The first line read is taken as the seat reply; it is read before the reader thread
        // starts, so no other thread is reading the stream yet.
        String seat = readLine();
        roomId = Protocol.getParam(seat, "r");
        playerIndex = Protocol.getParam(seat, "p");
        userStatus = Integer.parseInt(Protocol.getParam(seat, "s"));
        alive = true;
        connected = true;
        new Thread(new GameClient()).start();
    }

    /** 发一行给服务器; 连接已在 port 上 */
    public static void send(String line, int port) {
        try {
            // Locking the writer keeps lines from different threads from mixing; write errors are
            // ignored.
            synchronized (out) {
                out.write(line);
                out.flush();
            }
        } catch (IOException e) {
        }
    }

    /** 发出请求 action?data; task 不为空时等它的应答 */
    public static void request(String action, Hashtable data, NetTask task) {
        StringBuffer line = new StringBuffer(action).append('?');
        if (data != null) {
            for (Enumeration e = data.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                // Each pair ends with '&', giving lines like 50?s=20&; Protocol.parse stops at the
                // empty tail.
                line.append(key).append('=').append(data.get(key)).append('&');
            }
        }
        // Queueing the task and sending share one lock, so the order in waiting matches the order
        // the lines go out, which handle relies on to pair replies.
        synchronized (waiting) {
            if (task != null) waiting.addElement(task);
            send(line.append('\n').toString(), 9999);
        }
    }

    public static void startGame() {
        send("2021?p=" + playerIndex + "\n", 9999);
    }

    public static void endGame() {
        send("2023?p=" + playerIndex + "\n", 9999);
    }

    public static void leaveGame(boolean quit) {
        alive = false;
        connected = false;
        try {
            connection.close();
        } catch (IOException e) {
        }
        // quit also ends the MIDlet.
        if (quit) Main.instance.notifyDestroyed();
    }

    public void run() {
        try {
            String line;
            while ((line = readLine()) != null) handle(line);
        } catch (IOException e) {
        } finally {
            // Reached on end of stream or a read error.
            alive = false;
            connected = false;
        }
    }

    private static void handle(String line) {
        int q = line.indexOf('?');
        // A line without '?' is just the code.
        int code = Integer.parseInt(q < 0 ? line : line.substring(0, q));
        if (code < 1000) {
            NetTask task = (NetTask) waiting.elementAt(0);
            waiting.removeElementAt(0);
            task.reply(Protocol.parse(line));
        } else if (code == 1002) {
            String key = Protocol.getParam(line, "r") + "/" + Protocol.getParam(line, "p");
            String user = Protocol.getParam(line, "u");
            // A 1002 without u frees the seat; otherwise the seat stores the user id.
            if (user == null) seats.remove(key);
            else seats.put(key, new String[]{user});
        } else if (code == 1003) {
            Hashtable params = Protocol.parse(line);
            String[] info = new String[12];
            // Missing fields become "", so each of the 12 entries is non-null for the forms that
            // read them.
            for (int i = 0; i < 12; i++) {
                String value = (String) params.get("" + i);
                info[i] = value == null ? "" : value;
            }
            users.put(params.get("u"), info);
        } else if (code == 1004) {
            // Users with status 6 do not start playing.
            if (userStatus != 6) screen.startPlay();
        } else if (code == 3001) {
            String[] info = (String[]) users.get(Protocol.getParam(line, "u"));
            // The text is everything after the first "&m=", so '&' inside it survives:
            // "3001?u=1&m=a&b" gives "a&b". Unknown users get an empty name.
            pendingMessages.addElement((info == null ? "" : info[1]) + ":" + line.substring(line.indexOf("&m=") + 3));
        } else {
            screen.handleMessage(code, line);
        }
    }

    private static String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        // The '\n' is dropped; end of stream returns null, even partway through a line.
        while ((c = in.read()) != '\n') {
            if (c < 0) return null;
            line.append((char) c);
        }
        return line.toString();
    }
}
