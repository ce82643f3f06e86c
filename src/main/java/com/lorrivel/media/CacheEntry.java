package com.lorrivel.media;

import java.io.File;

import okio.BufferedSink;

/**
 * One cache file being written from a start offset of the stream.
 */
public class CacheEntry {
    public final BufferedSink sink;
    public final long start;
    public final File file;
    /**
     * closeSink compares this with the content length.
     */
    public long bytesWritten;

    public CacheEntry(BufferedSink sink, long start, File file) {
        this.sink = sink;
        this.start = start;
        this.file = file;
    }
}
