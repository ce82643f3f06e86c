/*
 * A UriDataSource that opens a file path and sets both the file and an AES/CTR cipher to the
 * requested position. It then returns decrypted bytes through DecryptingInputStream. open builds
 * the stream and the byte budget, read counts that budget down and reports progress to the
 * optional listener, and close releases the stream and reports the end once per open.
 */
package com.lorrivel.source;

import com.cmcm.plug.http.OkHttpDataSource;
import com.cmcm.plug.io.CipherUtil;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a local file that holds the served (AES/CTR-encrypted) bytes, as the cache keeps them, and
 * gives the plaintext from the requested position.
 */
public final class EncryptedFileDataSource implements UriDataSource {

    public static final class EncryptedFileDataSourceException extends IOException {
        public EncryptedFileDataSourceException(Exception cause) {
            super(cause);
        }
    }

    private final TransferListener listener;
    private InputStream stream;
    private long bytesRemaining;
    private boolean opened;

    public EncryptedFileDataSource(TransferListener listener) {
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws EncryptedFileDataSourceException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // The counter block is the zero IV plus position/16, and the rest of that block is
            // consumed. At position 1007 this gives block 62, and 15 key-stream bytes are skipped.
            CipherUtil.initCipher(cipher, new SecretKeySpec(OkHttpDataSource.aesKey, "AES"),
                    new IvParameterSpec(new byte[16]), dataSpec.position);
            FileInputStream file = new FileInputStream(dataSpec.uri.getPath());
            // The file is moved to the same byte as the cipher. If the two differ, every byte is
            // decrypted with the wrong key stream.
            file.getChannel().position(dataSpec.position);
            stream = new DecryptingInputStream(file, cipher);
        } catch (IOException | GeneralSecurityException e) {
            throw new EncryptedFileDataSourceException(e);
        }
        // A length of -1 means read to the end of the file; any other value caps the total
        // returned.
        bytesRemaining = dataSpec.length;
        opened = true;
        if (listener != null) {
            listener.onTransferStart();
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws EncryptedFileDataSourceException {
        // Once the budget is spent this reports end of data without touching the stream.
        if (bytesRemaining == 0) {
            return -1;
        }
        int read;
        try {
            // With a budget, the request is cut to what remains, so the min never exceeds the int
            // length and the cast keeps its value.
            read = stream.read(buffer, offset,
                    bytesRemaining == -1 ? length : (int) Math.min(bytesRemaining, length));
        } catch (IOException e) {
            throw new EncryptedFileDataSourceException(e);
        }
        // A -1 at end of file, or a 0, changes no count and is returned as it is.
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
    public void close() throws EncryptedFileDataSourceException {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            throw new EncryptedFileDataSourceException(e);
        } finally {
            // These run in finally, so a failing close still drops the stream and reports the end.
            // onTransferEnd fires only if open succeeded, and only once.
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
