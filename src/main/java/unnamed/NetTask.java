/*
 * Wraps one request as a TimerTask: when run, it sends its action and data through
 * GameClient.request and queues itself, and the reader thread later passes the reply to the
 * listener with the type and action tag.
 */
package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

/** 一次请求: 动作和数据发给服务器, 一行应答交回 listener */
public class NetTask extends TimerTask {
    public static final int GAME_REQUEST = 1;

    private final ResponseListener listener;
    private final int type;
    private final String tag;
    private final Hashtable data;

    public NetTask(ResponseListener listener, int type, String tag, Hashtable data) {
        this.listener = listener;
        this.type = type;
        this.tag = tag;
        this.data = data;
    }

    public void run() {
        GameClient.request(tag, data, this);
    }

    /** GameClient 的读线程收到应答时调用 */
    public void reply(Hashtable result) {
        listener.onResponse(type, tag, result);
    }
}
