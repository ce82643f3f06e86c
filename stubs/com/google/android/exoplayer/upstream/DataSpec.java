// Stand-in (not served): ExoPlayer's DataSpec.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer's DataSpec: the region of data to read.
 */
public final class DataSpec {
    /** The data's URI. */
    public final Uri uri;
    /** The body of a POST request, or null. */
    public final byte[] postBody;
    /** The position of the data to read. */
    public final long position;
    /** The length to read, or -1 for all that follows the position. */
    public final long length;
    /** Request flags; bit 1 allows a gzip-encoded response. */
    public final int flags;

    /**
     * ExoPlayer's DataSpec checks position and length; this one takes any values.
     */
    public DataSpec(Uri uri, byte[] postBody, long position, long length, int flags) {
        this.uri = uri;
        this.postBody = postBody;
        this.position = position;
        this.length = length;
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + position + ", " + length + ", " + flags + "]";
    }
}
