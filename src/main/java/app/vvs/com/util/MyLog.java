/*
 * Writes each message to the debug log under the tag MyLog.
 */
package app.vvs.com.util;

import android.util.Log;

public class MyLog {

    public static void addLog(String log) {
        Log.d("MyLog", log);
    }
}
