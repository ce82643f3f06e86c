// Stand-in (not served): ExoPlayer's Predicate.
package com.google.android.exoplayer.util;

/**
 * Stand-in for ExoPlayer's Predicate.
 */
public interface Predicate<T> {
    boolean evaluate(T input);
}
