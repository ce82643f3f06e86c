package com.cmcm.style.video.service;

import com.cmcm.style.video.StyleApplication;
import com.cmcm.style.video.util.PackageUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends crash reports for this run.
 */
public class CrashReportService {

    /**
     * Sends the dump-key query from a short-lived thread, as Android refuses network on the main
     * thread, and waits for it so the dying process still sends it. The timeouts are short and a
     * failure is dropped.
     */
    public static void reportCrash(final String url) {
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // A 3 s connect timeout plus a 3 s read timeout gives the 6 s join bound
                    // below.
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    // getResponseCode sends the request and waits for the status, and the body is
                    // never read.
                    conn.getResponseCode();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }, "CrashReport");
        sender.start();
        try {
            // The caller waits at most both timeouts, and a slower send goes on without it.
            sender.join(3000 + 3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The product id sent as {@code prod_id}: the theme's tag.
     */
    public static String getReportId() {
        // The tag is turned into text for the query.
        return String.valueOf(PackageUtil.getThemeTag(StyleApplication.getInstance()));
    }
}
