// Stand-in (not served): ExoPlayer's ContentDataSource.
package com.google.android.exoplayer.e;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer's ContentDataSource under the name the code uses: reads a
 * {@code content:} URI through the content resolver.
 */
public class e extends l {

    public static class a_2 extends l.a_2 {
        public a_2(IOException cause) {
            super(cause);
        }
    }

    private final Context context;

    public e(Context context, o listener) {
        super(listener);
        this.context = context;
    }

    @Override
    protected InputStream openStream(g dataSpec) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(dataSpec.a);
        if (stream == null) {
            throw new FileNotFoundException(dataSpec.a.toString());
        }
        return stream;
    }

    @Override
    protected l.a_2 wrap(IOException e) {
        return new a_2(e);
    }
}
