package com.cmcm.plug.http;

import com.cmcm.plug.io.ByteCodec;
import com.cmcm.plug.io.CipherUtil;
import com.cmcm.plug.livescreensdk.log.LogUtil;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.util.Assertions;
import com.google.android.exoplayer.util.Predicate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A {@link HttpDataSource} that delegates to Square's {@link OkHttpClient}.
 */
public class OkHttpDataSource implements HttpDataSource {

    /**
     * One skip buffer shared by all instances. getAndSet(null) hands it to a single reader at a
     * time, and a reader that finds it empty allocates its own.
     */
    private static final AtomicReference<byte[]> bufferPool = new AtomicReference<byte[]>();

    private final OkHttpClient callFactory;
    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private final TransferListener listener;
    /**
     * Extra headers sent with every request; buildRequest reads them while holding the map's lock.
     */
    private final HashMap<String, String> requestProperties = new HashMap<>();
    private final boolean encrypted;

    private final CacheControl cacheControl;

    private DataSpec dataSpec;
    private Response response;
    private InputStream responseStream;
    private boolean opened;

    /**
     * Bytes to discard before the first read when a 200 answered a request from a non-zero
     * position; bytesSkipped counts toward it.
     */
    private long bytesToSkip;
    private long bytesSkipped;
    /**
     * Length left to read after the skip, or -1 when unknown; readFromStream caps every read with
     * it.
     */
    private long contentLength;
    private long bytesRead;

    public static final byte[] aesKey = ByteCodec.toBytes(ByteCodec
            .fromText("_hgueqrscea`sbfbrpstctgbaeafqcue"));

    Cipher cipher;
    private CipherInputStream cipherStream;


    /**
     * callFactory and userAgent must be non-null. A null contentTypePredicate, listener or
     * cacheControl skips that check, callback or header.
     */
    public OkHttpDataSource(OkHttpClient callFactory, String userAgent,
                            Predicate<String> contentTypePredicate, TransferListener listener, boolean encrypted, CacheControl cacheControl) {
        this.callFactory = Assertions.checkNotNull(callFactory);
        this.userAgent = Assertions.checkNotNull(userAgent);
        this.contentTypePredicate = contentTypePredicate;
        this.listener = listener;
        this.cacheControl = cacheControl;
        this.encrypted = encrypted;
    }

    /**
     * Returns the readable length after any skip, or -1 when unknown. The counters are reset here
     * so a reused instance starts from zero.
     */
    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        LogUtil.info("OkHttpDataSource", "open dataSpec: " + dataSpec);
        this.dataSpec = dataSpec;
        this.bytesRead = 0;
        this.bytesSkipped = 0;
        Request request = buildRequest(dataSpec);
        try {
            response = callFactory.newCall(request).execute();
            responseStream = response.body().byteStream();
            if (encrypted) {
                // CTR needs no padding, so the decrypted stream is as long as the body and byte
                // offsets line up with it.
                cipher = Cipher.getInstance("AES/CTR/NoPadding");
                SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[16]);
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
                // When encrypted, all reads and skips go through cipherStream, never through
                // responseStream.
                cipherStream = new CipherInputStream(responseStream, cipher);
                // A 200 to a range request starts at byte 0, which is then skipped through the cipher.
                CipherUtil.initCipher(cipher, secretKeySpec, ivParameterSpec,
                        response.code() == 200 ? 0 : dataSpec.position);
            }

        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e, dataSpec);

        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        int responseCode = response.code();
        if (!response.isSuccessful()) {
            Map<String, List<String>> headers = request.headers().toMultimap();
            // The body is closed here because opened is still false, so close() would not release
            // it.
            closeResponse();
            throw new InvalidResponseCodeException(responseCode, headers, dataSpec);
        }

        // Check for a valid content type.
        String contentType = response.body().contentType().toString();
        if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
            closeResponse();
            throw new InvalidContentTypeException(contentType, dataSpec);
        }

        // If we requested a range starting from a non-zero position and received a 200 rather than a
        // 206, then the server does not support partial requests. We'll need to manually skip to the
        // requested position.
        bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;

        // Determine the length of the data to be read, after skipping.
        long contentLength = response.body().contentLength();
        // A length from the spec wins; otherwise it is the body length minus the skipped prefix.
        // Example: position 1000 answered by a 200 with 5000 bytes gives 4000.
        if (dataSpec.length != -1) {
            this.contentLength = dataSpec.length;
        } else if (contentLength != -1) {
            this.contentLength = contentLength - bytesToSkip;
        } else {
            this.contentLength = -1;
        }
        // Set only after every check passes, so close() does nothing after a failed open.
        opened = true;
        if (listener != null) {
            listener.onTransferStart();
        }
        return this.contentLength;
    }

    /**
     * The skip runs on the first read, not in open(), so open() returns without reading the body.
     */
    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            skipInitialBytes();
            return readFromStream(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec);
        }
    }

    @Override
    public void close() {
        // Clearing opened first makes a second close() a no-op, and closeResponse never sees a
        // null response.
        if (opened) {
            opened = false;
            if (listener != null) {
                listener.onTransferEnd();
            }
            closeResponse();
        }
    }


    /**
     * Builds a request using the underlying {@link #dataSpec}.
     */
    private Request buildRequest(DataSpec dataSpec) {
        long position = dataSpec.position;
        long length = dataSpec.length;
        // Flag bit 1 allows a gzip-encoded response.
        boolean allowGzip = (dataSpec.flags & 1) != 0;

        HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
        Request.Builder builder = new Request.Builder().url(url);
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }

        synchronized (requestProperties) {
            for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // A whole-resource request sends no Range header. Example: position 100 and length 50 send
        // bytes=100-149; length -1 sends bytes=100-.
        if (!(position == 0 && length == -1)) {
            String rangeRequest = "bytes=" + position + "-";
            if (length != -1) {
                rangeRequest += (position + length - 1);
            }
            builder.addHeader("Range", rangeRequest);
        }
        builder.addHeader("User-Agent", userAgent);

        // Asking for identity keeps byte offsets and lengths in terms of the plain body, which the
        // range and skip arithmetic rely on.
        if (!allowGzip) {
            builder.addHeader("Accept-Encoding", "identity");
        }

        if (dataSpec.postBody != null) {
            // A post body turns the request into a POST; the null media type sends no
            // Content-Type.
            builder.post(RequestBody.create(null, dataSpec.postBody));
        }
        return builder.build();
    }

    /**
     * Skips any bytes that need skipping. Else does nothing.
     *
     * @throws IOException If an error occurs reading from the input stream.
     */
    private void skipInitialBytes() throws IOException {
        // After the skip completes, every later read returns here at once.
        if (bytesSkipped == bytesToSkip) {
            return;
        }

        // Acquire the shared skip buffer.
        byte[] skipBuffer = bufferPool.getAndSet(null);
        // The pooled buffer is absent or taken by another thread, so a fresh one is used; only one
        // buffer goes back to the pool.
        if (skipBuffer == null) {
            skipBuffer = new byte[4096];
        }

        // When encrypted, skipping reads through the cipher so its counter advances with the data.
        InputStream source = encrypted ? cipherStream : responseStream;
        while (bytesSkipped != bytesToSkip) {
            // Reads at most one buffer per round and never past bytesToSkip.
            int readLength = (int) Math.min(bytesToSkip - bytesSkipped, skipBuffer.length);
            int read = source.read(skipBuffer, 0, readLength);
            // Checked every round so a long skip stops when the thread is interrupted.
            if (Thread.interrupted()) {
                throw new InterruptedIOException();
            }
            if (read == -1) {
                throw new EOFException();
            }
            // Skipped bytes are reported to the listener just like delivered bytes.
            bytesSkipped += read;
            if (listener != null) {
                listener.onBytesTransferred(read);
            }
        }

        // Release the shared skip buffer.
        bufferPool.set(skipBuffer);
    }

    /**
     * Reads up to {@code length} bytes of data and stores them into {@code buffer}, starting at
     * index {@code offset}.
     * <p>
     * This method blocks until at least one byte of data can be read, the end of the opened range
     * is detected, or an exception is thrown.
     *
     * @param buffer The buffer into which the read data should be stored.
     * @param offset The start offset into {@code buffer} at which data should be written.
     * @param readLength The maximum number of bytes to read.
     * @return The number of bytes read, or -1 if the end of the opened
     * range has been reached.
     * @throws IOException If an error occurs reading from the input stream.
     */
    private int readFromStream(byte[] buffer, int offset, int readLength) throws IOException {
        InputStream source = encrypted ? cipherStream : responseStream;
        int bytesRead = 0;
        // With a known length, reads stop at its end even if the body holds more. The min fits in
        // an int because readLength does.
        if (contentLength != -1) {
            long bytesRemaining = contentLength - this.bytesRead;
            readLength = (int) Math.min(readLength, bytesRemaining);
        }

        // Zero bytes left, or a caller asking for zero, is reported as end of range.
        if (readLength == 0) {
            bytesRead = -1;
        } else {
            bytesRead = source.read(buffer, offset, readLength);
            // An early end of stream is an error only when the length is known and not yet
            // reached.
            if (bytesRead == -1) {
                if (contentLength != -1
                        && contentLength != this.bytesRead) {
                    // Unexpected end of stream.
                    throw new EOFException();
                }
            } else {
                this.bytesRead += bytesRead;
                if (this.listener != null) {
                    this.listener.onBytesTransferred(bytesRead);
                }
            }
        }
        return bytesRead;
    }

    /**
     * 关闭响应流
     */
    private void closeResponse() {
        // Requires a live response. The fields are nulled so each response is closed once.
        response.body().close();
        response = null;
        responseStream = null;
    }
}
