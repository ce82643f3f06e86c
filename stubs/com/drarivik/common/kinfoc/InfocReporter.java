// Stand-in (not served): the analytics reporter; sends nothing.
package com.drarivik.common.kinfoc;

import android.content.Context;

/**
 * Stand-in for the analytics reporter, which is not served: it keeps whether reporting is allowed
 * and sends nothing.
 */
public final class InfocReporter {
    private static Context context;
    private static boolean reportAllowed;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void setReportAllowed(boolean allowed) {
        reportAllowed = allowed;
    }
}
