// Stand-in (not served): ExoPlayer's AssetDataSource.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer's AssetDataSource: reads
 * {@code file:///android_asset/<path>} and {@code asset:///<path>} from the app's assets.
 */
public class AssetDataSource extends FileDataSource {

    public static class AssetDataSourceException extends FileDataSourceException {
        public AssetDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private final Context context;

    public AssetDataSource(Context context, TransferListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    protected InputStream openStream(DataSpec dataSpec) throws IOException {
        String path = dataSpec.uri.getPath();
        if (path.startsWith("/android_asset/")) {
            path = path.substring("/android_asset/".length());
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // For an unbounded spec, open returns -1 in this stub, where ExoPlayer's AssetDataSource
        // returns the stream's available count.
        return context.getAssets().open(path);
    }

    @Override
    protected FileDataSourceException wrap(IOException e) {
        return new AssetDataSourceException(e);
    }
}
