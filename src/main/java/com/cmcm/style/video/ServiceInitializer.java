package com.cmcm.style.video;

import android.content.Context;
import android.os.Handler;

/**
 * Starts the report service for this run.
 */
public class ServiceInitializer {

    /**
     * Dumps left by an earlier run go out once start-up is done.
     */
    public static void init(Context context) {
        // Posting puts the upload after the main looper's current start-up message.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CrashDumpUploader.getInstance().upload();
            }
        });
    }
}
