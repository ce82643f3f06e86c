// Stand-in (not served): ExoPlayer's UriDataSource.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's UriDataSource.
 */
public interface UriDataSource {
    /** Opens the source to read the given data; returns its length, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to {@code length} bytes; returns the count read, or -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /** Closes the source. */
    void close() throws IOException;
}
