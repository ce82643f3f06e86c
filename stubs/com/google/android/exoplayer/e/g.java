// Stand-in (not served): ExoPlayer's DataSpec.
package com.google.android.exoplayer.e;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer's DataSpec under the name the code uses: the region of data to read.
 */
public final class g {
    /** The data's URI. */
    public final Uri a;
    /** The body of a POST request, or null. */
    public final byte[] b;
    /** The position of the data to read. */
    public final long d;
    /** The length to read, or -1 for all that follows the position. */
    public final long e;
    /** Request flags; bit 1 allows a gzip-encoded response. */
    public final int g;

    public g(Uri uri, byte[] postBody, long position, long length, int flags) {
        a = uri;
        b = postBody;
        d = position;
        e = length;
        g = flags;
    }

    @Override
    public String toString() {
        return "DataSpec[" + a + ", " + d + ", " + e + ", " + g + "]";
    }
}
