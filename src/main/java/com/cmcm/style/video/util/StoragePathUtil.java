/*
 * Picks a writable base directory that always ends in a separator. It uses the app's external
 * files directory when storage is mounted and that directory can be created, and otherwise falls
 * back to the app's private data directory.
 */
package com.cmcm.style.video.util;

import android.os.Build;
import android.os.Environment;

import com.cmcm.style.video.StyleApplication;

import java.io.File;

public class StoragePathUtil {

    /**
     * 返回外部存储空间目录, 不可用时返回应用数据目录.
     *
     * @return 外部存储空间目录
     */
    public static String getStorageDir() {
        String primaryCandidate = "";
        boolean ok = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (ok) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                File file = getExternalFilesDirOrNull();
                if (file != null) {
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    primaryCandidate = PathUtil.withTrailingSeparator(file.getPath());
                }
            }
            // When no candidate was found the path is empty; File("") does not exist, so the code
            // falls back to dataDir.
            File primaryFile = new File(primaryCandidate);
            primaryFile.mkdir();
            if (!primaryFile.exists()) {
                primaryCandidate = null;
            }
        } else {
            primaryCandidate = null;
        }
        return (primaryCandidate == null) ?
                        PathUtil.withTrailingSeparator(
                                StyleApplication.getInstance().getApplicationInfo().dataDir) :
                        primaryCandidate;
    }

    private static File getExternalFilesDirOrNull() {
        // A null result is handled by the caller, which then keeps the empty candidate.
        return StyleApplication.getInstance().getExternalFilesDirSafe();
    }
}
