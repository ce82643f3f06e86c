package com.cmcm.style.video;

/**
 * Decides what a crash dump carries beside the traces.
 */
public class CrashClassifier {

    /**
     * An OutOfMemoryError anywhere in the cause chain: the thread list shows what held the memory.
     */
    public static boolean shouldDumpThreads(Throwable throwable) {
        // The whole chain is walked, and a null throwable gives false.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof OutOfMemoryError) {
                return true;
            }
        }
        return false;
    }

    /**
     * The innermost cause was thrown in framework code, so the system's log tells more than the
     * app's traces.
     */
    public static boolean shouldCollectLogcat(Throwable throwable) {
        Throwable root = throwable;
        while (root != null && root.getCause() != null) {
            root = root.getCause();
        }
        // A root with no frames has nothing to classify, so no logcat is collected.
        if (root == null || root.getStackTrace().length == 0) {
            return false;
        }
        // Frame 0 is where the root cause was thrown.
        String className = root.getStackTrace()[0].getClassName();
        return className.startsWith("android.") || className.startsWith("com.android.");
    }
}
