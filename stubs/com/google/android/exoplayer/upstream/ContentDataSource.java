// Stand-in (not served): ExoPlayer's ContentDataSource.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer's ContentDataSource: reads a
 * {@code content:} URI through the content resolver.
 */
public class ContentDataSource extends FileDataSource {

    /**
     * Here it extends FileDataSourceException; in ExoPlayer it extends IOException only.
     */
    public static class ContentDataSourceException extends FileDataSourceException {
        public ContentDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private final Context context;

    public ContentDataSource(Context context, TransferListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    protected InputStream openStream(DataSpec dataSpec) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(dataSpec.uri);
        if (stream == null) {
            throw new FileNotFoundException(dataSpec.uri.toString());
        }
        return stream;
    }

    @Override
    protected FileDataSourceException wrap(IOException e) {
        return new ContentDataSourceException(e);
    }
}
