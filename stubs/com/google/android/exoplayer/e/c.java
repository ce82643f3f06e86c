// Stand-in (not served): ExoPlayer's AssetDataSource.
package com.google.android.exoplayer.e;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer's AssetDataSource under the name the code uses: reads
 * {@code file:///android_asset/<path>} and {@code asset:///<path>} from the app's assets.
 */
public class c extends l {

    public static class a_2 extends l.a_2 {
        public a_2(IOException cause) {
            super(cause);
        }
    }

    private final Context context;

    public c(Context context, o listener) {
        super(listener);
        this.context = context;
    }

    @Override
    protected InputStream openStream(g dataSpec) throws IOException {
        String path = dataSpec.a.getPath();
        if (path.startsWith("/android_asset/")) {
            path = path.substring("/android_asset/".length());
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return context.getAssets().open(path);
    }

    @Override
    protected l.a_2 wrap(IOException e) {
        return new a_2(e);
    }
}
