/*
 * Static debug logger. Each level method writes to logcat under a per-level tag, then broadcasts
 * the level name and message on the local bus with action ACTION so in-app listeners can mirror
 * the log. Nothing happens unless init found the app debuggable; before init, DEBUG is false and
 * every call does nothing.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

final public class FmLog {
    public static final String ACTION = FmLog.class.getName();
    private static Activity context = null;
    private static boolean DEBUG = false;

    static boolean init(Activity context) {
        FmLog.context = context;
        ApplicationInfo info = context.getApplicationInfo();
        // Logging is on only when the installed app carries the debuggable flag.
        DEBUG = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return DEBUG;
    }

    public static void v(String message) {
        print(Level.LOG, message);
    }

    public static void d(String message) {
        print(Level.DEBUG, message);
    }

    public static void i(String message) {
        print(Level.INFO, message);
    }

    public static void w(String message) {
        print(Level.WARN, message);
    }

    public static void e(String message) {
        print(Level.ERROR, message);
    }

    private static void print(Level tag, String message) {
        if (DEBUG) {
            switch (tag) {
                case DEBUG:
                    Log.d("FmDebug", message);
                    break;
                case INFO:
                    Log.i("FmInfo", message);
                    break;
                case WARN:
                    Log.w("FmWarn", message);
                    break;
                case ERROR:
                    Log.e("FmError", message);
                    break;
                // LOG has no case of its own and lands here, as verbose output under FmLog.
                default:
                    Log.v("FmLog", message);
                    break;
            }
            Intent intent = new Intent(ACTION);
            intent.putExtra("tag", tag.name());
            intent.putExtra("message", message);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public enum Level {
        INFO,
        LOG,
        WARN,
        ERROR,
        DEBUG
    }
}
