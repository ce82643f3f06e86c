// Stand-in (not served): ExoPlayer's Assertions.
package com.google.android.exoplayer.f;

/**
 * Stand-in for ExoPlayer's Assertions under the name the code uses.
 */
public final class b_2 {

    /** Returns the reference, or throws NullPointerException for null. */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /** Throws IllegalStateException when the state does not hold. */
    public static void b(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
