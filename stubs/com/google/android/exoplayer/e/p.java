// Stand-in (not served): ExoPlayer's UriDataSource.
package com.google.android.exoplayer.e;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's UriDataSource under the name the code uses.
 */
public interface p {
    /** Opens the source to read the given data; returns its length, or -1 when unknown. */
    long a(g dataSpec) throws IOException;

    /** Reads up to {@code length} bytes; returns the count read, or -1 at the end. */
    int a(byte[] buffer, int offset, int length) throws IOException;

    /** Closes the source. */
    void a() throws IOException;
}
