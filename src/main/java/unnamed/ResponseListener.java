package unnamed;

import java.util.Hashtable;

public interface ResponseListener {
    /** 请求的应答: type 为请求类型, tag 为请求的动作, data 为应答的 key=value */
    public void onResponse(int type, String tag, Hashtable data);
}
