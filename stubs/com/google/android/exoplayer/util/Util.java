// Stand-in (not served): ExoPlayer's Util.
package com.google.android.exoplayer.util;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for ExoPlayer's Util: the user agent only.
 */
public final class Util {

    /** Returns {@code <applicationName>/<versionName> (Linux;Android <release>)}. */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = "?";
        }
        // ExoPlayer also appends its library version.
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
