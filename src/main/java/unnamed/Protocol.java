/*
 * Parses CODE?k=v&k=v lines into tables; getParam parses the whole line again on each lookup.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** 消息格式: CODE?k=v&k=v */
public class Protocol {

    public static Hashtable parse(String msg) {
        Hashtable params = new Hashtable();
        // Without '?' start is 0 and nothing is parsed. Pieces without '=' or with an empty key
        // are skipped; a repeated key keeps its last value.
        int start = msg.indexOf('?') + 1;
        while (start > 0 && start < msg.length()) {
            int end = msg.indexOf('&', start);
            if (end < 0) end = msg.length();
            int eq = msg.indexOf('=', start);
            if (eq > start && eq < end) params.put(msg.substring(start, eq), msg.substring(eq + 1, end));
            start = end + 1;
        }
        return params;
    }

    /** 没有该项时返回 null */
    public static String getParam(String msg, String key) {
        return (String) parse(msg).get(key);
    }

    /** 按编号(从1起)取出各组 keys, 如 w1,s1..w4,s4; 某编号一项都没有时该组为 null */
    public static Vector parseList(String msg, String[] keys) {
        Hashtable params = parse(msg);
        Vector list = new Vector();
        int last = 0;
        // Numbers run from 1 to the count of parameters; gaps stay null and trailing empty numbers
        // are cut. Keys w,s on "x?w1=a&s1=b&s3=c" give {a,b}, null, {null,c}.
        for (int n = 1; n <= params.size(); n++) {
            String[] entry = new String[keys.length];
            boolean found = false;
            for (int i = 0; i < keys.length; i++) {
                entry[i] = (String) params.get(keys[i] + n);
                if (entry[i] != null) found = true;
            }
            list.addElement(found ? entry : null);
            if (found) last = n;
        }
        list.setSize(last);
        return list;
    }
}
