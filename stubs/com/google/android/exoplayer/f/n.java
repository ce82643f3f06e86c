// Stand-in (not served): ExoPlayer's Predicate.
package com.google.android.exoplayer.f;

/**
 * Stand-in for ExoPlayer's Predicate under the name the code uses.
 */
public interface n<T> {
    boolean a(T input);
}
