/*
 * Manages video files cached in the app's private files directory, which it reaches through the
 * context AppContext holds, so AppContext.attach must have run first. getLocalPath maps a URL to
 * its cache path by the URL's last path segment. verifyAndPromote checks a downloaded file's MD5
 * and, on a match, renames the file and clears its leftover pieces.
 */
package com.cmcm.plug.livescreensdk.util;

import android.text.TextUtils;

import com.cmcm.plug.livescreensdk.base.AppContext;

import java.io.File;

public class CacheFiles {

    /**
     * The file is promoted only when its digest matches the expected one, ignoring case; a missing
     * file or a null md5 leaves everything as is. Example: "/files/complete_a.mp4" is renamed to
     * "/files/a.mp4", because replace strips every "complete_" anywhere in the path.
     */
    public static void verifyAndPromote(String path, String md5) {
        String md5FromFile = FileMd5.md5Of(new File(path));
        if (!TextUtils.isEmpty(md5FromFile) && md5FromFile.equalsIgnoreCase(md5)) {
            String completePath = path.replace("complete_", "");
            new File(path).renameTo(new File(completePath));
            deleteGlueFiles(md5);
        }
    }

    /**
     * Deletes only entries whose name begins with the digest followed by "_glue_", for example
     * "<md5>_glue_0".
     */
    private static void deleteGlueFiles(String md5) {
        File f = new File(AppContext.currentContext().getFilesDir().getAbsolutePath());

        File[] files = null;
        if (f.isDirectory()) {
            files = f.listFiles();
        }
        // The files != null guard covers both a non-directory and a failed listing.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith(md5 + "_glue_")) {
                files[i].delete();
            }
        }
    }

    public static String getLocalPath(String url) {
        String filePath = "";
        if (TextUtils.isEmpty(url)) {
            return filePath;
        }
        int startIndex = url.lastIndexOf('/') + 1;
        String urlCut = url.substring(startIndex, url.length());
        filePath = AppContext.currentContext().getFilesDir() + File.separator + urlCut;
        return filePath;
    }
}
