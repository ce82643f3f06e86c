// Stand-in (not served): ExoPlayer's Assertions.
package com.google.android.exoplayer.util;

/**
 * Stand-in for ExoPlayer's Assertions.
 */
public final class Assertions {

    /** Returns the reference, or throws NullPointerException for null. */
    public static <T> T checkNotNull(T reference) {
        // Always checks; ExoPlayer's checks can be disabled.
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /** Throws IllegalStateException when the state does not hold. */
    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
