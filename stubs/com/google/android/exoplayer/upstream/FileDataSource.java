// Stand-in (not served): ExoPlayer's FileDataSource.
package com.google.android.exoplayer.upstream;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer's FileDataSource: reads a local file. The
 * asset and content sources read the same way from their own streams.
 */
public class FileDataSource implements UriDataSource {

    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private final TransferListener listener;
    private InputStream stream;
    private long bytesRemaining;
    private boolean opened;

    public FileDataSource(TransferListener listener) {
        this.listener = listener;
    }

    protected InputStream openStream(DataSpec dataSpec) throws IOException {
        return new FileInputStream(dataSpec.uri.getPath());
    }

    protected FileDataSourceException wrap(IOException e) {
        return new FileDataSourceException(e);
    }

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        try {
            stream = openStream(dataSpec);
            long toSkip = dataSpec.position;
            // A position past the end of the file opens here without error, because
            // FileInputStream may skip beyond the end; for an unbounded spec, ExoPlayer's
            // FileDataSource throws EOFException instead.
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
        // For an unbounded spec, open returns -1 in this stub, where ExoPlayer's FileDataSource
        // returns the file length minus the position.
        bytesRemaining = dataSpec.length;
        opened = true;
        if (listener != null) {
            listener.onTransferStart();
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws FileDataSourceException {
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
                listener.onBytesTransferred(read);
            }
        }
        return read;
    }

    @Override
    public void close() throws FileDataSourceException {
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
                    listener.onTransferEnd();
                }
            }
        }
    }
}
