/*
 * Prints each logged message to standard error, one line per call.
 */
package cc.jmap.btgames.jump;

import java.util.Vector;

public final class Log {
    public static Vector logHistory = new Vector();

    public static final void log(String msg) {
        // 將訊息輸出到標準錯誤
        System.err.println(msg);
    }
}
