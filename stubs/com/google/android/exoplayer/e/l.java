// Stand-in (not served): ExoPlayer's FileDataSource.
package com.google.android.exoplayer.e;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer's FileDataSource under the name the code uses: reads a local file. The
 * asset and content sources read the same way from their own streams.
 */
public class l implements p {

    public static class a_2 extends IOException {
        public a_2(IOException cause) {
            super(cause);
        }
    }

    private final o listener;
    private InputStream stream;
    private long bytesRemaining;
    private boolean opened;

    public l(o listener) {
        this.listener = listener;
    }

    protected InputStream openStream(g dataSpec) throws IOException {
        return new FileInputStream(dataSpec.a.getPath());
    }

    protected a_2 wrap(IOException e) {
        return new a_2(e);
    }

    @Override
    public long a(g dataSpec) throws a_2 {
        try {
            stream = openStream(dataSpec);
            long toSkip = dataSpec.d;
            while (toSkip > 0) {
                long skipped = stream.skip(toSkip);
                if (skipped <= 0) {
                    throw new EOFException();
                }
                toSkip -= skipped;
            }
        } catch (IOException e) {
            throw wrap(e);
        }
        bytesRemaining = dataSpec.e;
        opened = true;
        if (listener != null) {
            listener.a();
        }
        return bytesRemaining;
    }

    @Override
    public int a(byte[] buffer, int offset, int length) throws a_2 {
        if (bytesRemaining == 0) {
            return -1;
        }
        int read;
        try {
            read = stream.read(buffer, offset,
                    bytesRemaining == -1 ? length : (int) Math.min(bytesRemaining, length));
        } catch (IOException e) {
            throw wrap(e);
        }
        if (read > 0) {
            if (bytesRemaining != -1) {
                bytesRemaining -= read;
            }
            if (listener != null) {
                listener.a(read);
            }
        }
        return read;
    }

    @Override
    public void a() throws a_2 {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            throw wrap(e);
        } finally {
            stream = null;
            if (opened) {
                opened = false;
                if (listener != null) {
                    listener.b();
                }
            }
        }
    }
}
