package com.lorrivel.media;

import android.util.Log;

import com.cmcm.plug.livescreensdk.base.AppContext;
import com.cmcm.plug.livescreensdk.util.CacheFiles;

import java.io.File;
import java.io.IOException;

import okio.Okio;

/**
 * Caches one URL's body in the app files dir: each opened range goes to
 * {@code <key>_glue_<start>}; a whole body from offset 0 becomes {@code complete_<file name>} and
 * is promoted to {@link CacheFiles#getLocalPath(String)} once its MD5 matches the key.
 */
public class CacheConfig {
    private final String fileName;
    private final String key;
    /**
     * The length is -1 until it is set, and an unknown length never counts as a complete body.
     */
    private long contentLength = -1;
    private CacheEntry entry;

    public CacheConfig(String url) {
        // A URL ending in /abc.mp4 gives the file name abc.mp4 and the key abc. A query string
        // would stay in the name.
        fileName = url.substring(url.lastIndexOf('/') + 1);
        int dot = fileName.lastIndexOf('.');
        // With no dot, the whole file name is the key.
        key = dot == -1 ? fileName : fileName.substring(0, dot);
    }

    /**
     * The MD5 of the file, which names it.
     */
    public String getKey() {
        return key;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public CacheEntry openEntry(String key, long start) throws IOException {
        // There is one file per start offset, and opening the same start again overwrites it.
        File file = new File(AppContext.currentContext().getFilesDir(), key + "_glue_" + start);
        entry = new CacheEntry(Okio.buffer(Okio.sink(file)), start, file);
        return entry;
    }

    public void closeSink() {
        if (entry == null) {
            return;
        }
        try {
            entry.sink.close();
        } catch (IOException e) {
            Log.e("CacheConfig", "close sink failed", e);
        }
        // Only a body read from 0 to its full length is whole, and range reads stay as glue files.
        if (entry.start == 0 && contentLength > 0 && entry.bytesWritten == contentLength) {
            File complete = new File(entry.file.getParent(), "complete_" + fileName);
            // If the rename fails, the glue file stays and nothing is promoted.
            if (entry.file.renameTo(complete)) {
                CacheFiles.verifyAndPromote(complete.getPath(), key);
            }
        }
        // The entry is dropped even when close failed, so the next close does nothing.
        entry = null;
    }
}
