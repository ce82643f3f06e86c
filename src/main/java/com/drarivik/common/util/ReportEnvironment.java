/*
 * Two checks made before a report is sent: whether an active network is connected, and whether
 * CrashReportPrefs allows reporting.
 */
package com.drarivik.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cmcm.style.video.prefs.CrashReportPrefs;

/**
 * Whether reports can and may be sent now.
 */
public class ReportEnvironment {

    /**
     * An active, connected network.
     */
    public static boolean isReady(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as not ready, rather
        // than raising an error.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAllowed(Context context) {
        return CrashReportPrefs.getInstance(context).isReportAllowed();
    }
}
