package com.cmcm.style.video.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class StorageUtil {

    public static int TYPE_INTERNAL = 1;
    public static int TYPE_EXTERNAL = 2;
    public static int TYPE_SECONDARY = 3;

    /** Whether the external storage device is emulated or not. Always false below API 11. */
    public static boolean IS_EMULATED;

    static {
        IS_EMULATED = isEmulatedStorage();
    }

    /**
     * Gets storage stats (total bytes, available bytes) for the specified directory.
     *
     * @param directory the directory to get stats for
     * @return the storage stats for the specified directory, or <tt>null</tt> if
     *         the value could not be determined
     */
    public static StorageStats getStorageStats(File directory) {
        StorageStats stats = new StorageStats();
        StatFs fileStats;

        try {
            fileStats = new StatFs(directory.getPath());
        } catch (Exception e) {
            return null;
        }

        // Values are widened to long before multiplying, so the products do not overflow int:
        // 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000.
        long blockSize = fileStats.getBlockSize();
        long blockCount = fileStats.getBlockCount();
        long availCount = fileStats.getAvailableBlocks();

        stats.totalBytes = blockCount * blockSize;
        stats.availableBytes = availCount * blockSize;

        return stats;
    }

    @SuppressLint("NewApi")
    private static boolean isEmulatedStorage() {
        // The mount table is only consulted when the system reports emulated storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Environment.isExternalStorageEmulated()) {
            return checkEmulatedMounts();
        }

        return false;
    }

    /**
     * Defaults to emulated; only a mount entry proving real internal storage clears it. An
     * unreadable mounts file also leaves it true.
     */
    private static boolean checkEmulatedMounts() {
        boolean isEmulated = true;

        File mountsFile = new File("/proc/self/mounts");
        BufferedReader mountsReader = null;
        if (!mountsFile.exists() || mountsFile.isDirectory()) {
            // abort
            return isEmulated;
        }

        try {
            mountsReader = new BufferedReader(new InputStreamReader(new FileInputStream(mountsFile)));
            String line;
            while ((line = mountsReader.readLine()) != null) {
                String[] fstab_parts = line.split(" ");
                // Needs at least four fields (device, mount point, file system type, options)
                // before fields 0 to 2 are read.
                if (fstab_parts != null && fstab_parts.length > 3) {
                    String device = fstab_parts[0];
                    String mount_point = fstab_parts[1];
                    String file_system = fstab_parts[2];
                    // an ext block device mounted on internal storage means it is not emulated
                    if (device.startsWith("/dev/block") && file_system.startsWith("ext")) {
                        if (mount_point.startsWith("/storage_int") ||
                            mount_point.startsWith("/data/media")) {
                            isEmulated = false;
                        }
                    }
                }
            }

            // if no device is found returned always emulated
        } catch (Exception e) {
        } finally {
            if (mountsReader != null) {
                try {
                    mountsReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isEmulated;
    }

    /**
     * Class which represents the total and available storage space for a particular path.
     */
    public static class StorageStats {

        /** The total amount of space available. */
        public long totalBytes = 0;

        /** The amount of bytes available for use by the application. */
        public long availableBytes = 0;
    }
}
