/*
 * Decrypts a wrapped stream through a Cipher in chunks. Each refill reads up to 512 encrypted
 * bytes from the source and passes them to Cipher.update. The returned plaintext is then served
 * from output between position and limit. When the source reports end of stream, doFinal runs once
 * and its bytes are served last, after which refills return -1. skip and available act only on
 * bytes already decrypted.
 */
package com.lorrivel.source;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class DecryptingInputStream extends FilterInputStream {
    private final InputStream source;
    /**
     * Each refill hands at most 512 ciphertext bytes to one update call.
     */
    private final byte[] inputBuffer = new byte[512];
    private final Cipher cipher;
    /**
     * Set once the source returns -1, so fillBuffer calls doFinal at most once and later refills
     * return -1.
     */
    private boolean ended = false;
    private byte[] output;
    /**
     * position and limit bound the unread part of output; position equal to limit means a refill
     * is needed.
     */
    private int position = 0;
    private int limit = 0;

    public DecryptingInputStream(InputStream in, Cipher cipher) {
        super(in);
        this.source = in;
        this.cipher = cipher;
    }

    /**
     * Returns the count of plaintext bytes now ready, which can be 0 when update keeps a partial
     * block back, or -1 once input is ended and nothing more was produced.
     */
    private int fillBuffer() throws IOException {
        int result = -1;
        if (!this.ended) {
            int n = this.source.read(this.inputBuffer);
            if (n == -1) {
                this.ended = true;
                try {
                    // At end of input doFinal releases any held bytes; a padding or block-size
                    // failure, from a truncated or corrupted source, is thrown as an IOException.
                    this.output = this.cipher.doFinal();
                } catch (IllegalBlockSizeException | BadPaddingException e) {
                    throw new IOException(e);
                }
                if (this.output != null) {
                    this.position = 0;
                    this.limit = this.output.length;
                    result = this.limit;
                }
            } else {
                try {
                    this.output = this.cipher.update(this.inputBuffer, 0, n);
                } catch (IllegalStateException ex) {
                    this.output = null;
                }

                this.position = 0;
                if (this.output == null) {
                    this.limit = 0;
                } else {
                    this.limit = this.output.length;
                }

                result = this.limit;
            }
        }
        return result;
    }

    @Override
    public int read() throws IOException {
        int result = -1;
        if (this.position >= this.limit) {
            int n = 0;
            // Loops because a chunk may yield no plaintext, for example a 512-byte chunk whose
            // last block the cipher keeps back; reading continues until bytes appear or the end is
            // reached.
            while (n == 0) {
                n = fillBuffer();
            }
            if (n == -1) {
                return result;
            }
        }
        // Masking maps the signed byte to 0..255, so byte -1 becomes 255 and stays distinct from
        // the end marker.
        result = this.output[this.position++] & 255;
        return result;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = -1;

        if (this.position >= this.limit) {
            int n = 0;
            while (n == 0) {
                n = fillBuffer();
            }
            if (n == -1) {
                return result;
            }
        }

        if (len <= 0) {
            result = 0;
        } else {
            result = this.limit - this.position;

            if (len < result) {
                result = len;
            }

            if (b != null) {
                System.arraycopy(this.output, this.position, b, off, result);
            }
            this.position += result;
        }

        return result;
    }

    @Override
    public long skip(long n) {
        long result = 0L;

        int remaining = this.limit - this.position;
        if (n > remaining) {
            n = remaining;
        }

        if (n >= 0L) {
            this.position = (int) (this.position + n);
            result = n;
        }

        return result;
    }

    @Override
    public int available() {
        return this.limit - this.position;
    }

    @Override
    public void close() throws IOException {
        this.source.close();
        try {
            // doFinal finishes the cipher's state; its padding and block-size errors are dropped
            // so close does not throw them.
            this.cipher.doFinal();
        } catch (BadPaddingException | IllegalBlockSizeException ex) {
            // Ignore
        }

        this.position = 0;
        this.limit = 0;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
