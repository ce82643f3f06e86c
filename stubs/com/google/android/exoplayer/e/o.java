// Stand-in (not served): ExoPlayer's TransferListener.
package com.google.android.exoplayer.e;

/**
 * Stand-in for ExoPlayer's TransferListener under the name the code uses.
 */
public interface o {
    /** A transfer started. */
    void a();

    /** Bytes were transferred. */
    void a(int bytes);

    /** The transfer ended. */
    void b();
}
