// Stand-in (not served): the Crasheye crash-report SDK; sends nothing.
package com.xsj.crasheye;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Crasheye crash-report service SDK, which is not served: it keeps what it is
 * given and sends nothing.
 */
public final class Crasheye {
    public static boolean DEBUG;

    private static String userIdentifier;
    private static int logging;
    private static String appVersion;
    private static String appKey;
    private static final Map<String, String> extraData = new HashMap<>();

    public static void setUserIdentifier(String id) {
        userIdentifier = id;
    }

    public static void setLogging(int lines) {
        logging = lines;
    }

    public static void setAppVersion(String version) {
        appVersion = version;
    }

    public static void addExtraData(String key, String value) {
        extraData.put(key, value);
    }

    public static void init(Context context, String key) {
        appKey = key;
    }
}
