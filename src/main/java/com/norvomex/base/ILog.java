/*
 * Wraps android.util.Log so that each level writes only while the shared isDebug flag is true,
 * with a prefixed tag and joined message parts.
 */
package com.norvomex.base;

import android.util.Log;

public class ILog {
    public static final String ITag = "ITAG";
    /**
     * Marked volatile so that a change made on one thread is seen by logging calls on other
     * threads; it starts false, so nothing is logged until it is set.
     */
    public static volatile boolean isDebug = false;

    public static void d(String tag, String... msg) {
        if (isDebug) {
            Log.d(formatTag(tag), formatMessage(msg));
        }
    }

    public static void e(String tag, String... msg) {
        if (isDebug) {
            Log.e(formatTag(tag), formatMessage(msg));
        }
    }

    /**
     * Joins the parts with semicolons and no trailing separator, so ("a","b","c") gives "a;b;c"; a
     * null element becomes "null", and a null or empty array gives "".
     */
    private static String formatMessage(String... msg) {
        if (msg == null || msg.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < msg.length; i++) {
            sb.append(msg[i]);
            if (i < msg.length - 1) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    /**
     * A null tag is treated as empty, so null gives "ITAG_" and "ad" gives "ITAG_ad".
     */
    private static String formatTag(String tag) {
        if (tag == null) {
            tag = "";
        }
        return ITag + "_" + tag;
    }

    public static void i(String tag, String... msg) {
        if (isDebug) {
            Log.i(formatTag(tag), formatMessage(msg));
        }
    }

    public static void v(String tag, String... msg) {
        if (isDebug) {
            Log.v(formatTag(tag), formatMessage(msg));
        }
    }

    public static void w(String tag, String... msg) {
        if (isDebug) {
            Log.w(formatTag(tag), formatMessage(msg));
        }
    }
}
