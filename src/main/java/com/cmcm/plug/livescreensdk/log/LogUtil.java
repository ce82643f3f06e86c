/*
 * Sends debug and info messages to the static Logger when it is set, and otherwise to Android's
 * Log with a prefix that marks the fallback.
 */
package com.cmcm.plug.livescreensdk.log;

import android.util.Log;

import com.cmcm.plug.livescreensdk.core.Logger;

public class LogUtil {

    private static Logger logger;

    public static void debug(String tag, String message) {
        if (logger == null) {
            // The prefix is joined to the caller's tag, so fallback lines show under the combined
            // tag.
            Log.d("[sLog = null, d]" + tag, message);
        } else {
            logger.debug(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (logger == null) {
            Log.i("[sLog = null, i]" + tag, message);
        } else {
            logger.info(tag, message);
        }
    }
}
