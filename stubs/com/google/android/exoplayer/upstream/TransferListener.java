// Stand-in (not served): ExoPlayer's TransferListener.
package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer's TransferListener.
 */
public interface TransferListener {
    /** A transfer started. */
    void onTransferStart();

    /** Bytes were transferred. */
    void onBytesTransferred(int bytes);

    /** The transfer ended. */
    void onTransferEnd();
}
