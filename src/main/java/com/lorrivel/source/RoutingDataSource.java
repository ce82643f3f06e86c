/*
 * Chooses a data source for each request by URI scheme. File or empty schemes go to files, or to
 * assets under /android_asset/; asset and content schemes have their own sources, and every other
 * scheme goes to the upstream default. The five-argument constructor makes that default an OkHttp
 * source. Its client interceptor wraps each response body in DeepCopyResponseBody, which copies
 * every byte the player reads into a CacheEntry. CacheConfig opens that entry at the request's
 * range start. Each open must be followed by close before the next open, and close also closes the
 * cache sink when the OkHttp source is active.
 */
package com.lorrivel.source;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.plug.http.OkHttpDataSource;
import com.lorrivel.media.CacheConfig;
import com.lorrivel.media.CacheEntry;
import com.google.android.exoplayer.upstream.AssetDataSource;
import com.google.android.exoplayer.upstream.ContentDataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.Assertions;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Routes requests to the appropriate DataSource depending on the data URI scheme.
 */
public final class RoutingDataSource implements UriDataSource {
    private static final OkHttpClient client = new OkHttpClient();
    private final UriDataSource assetSource;
    private final UriDataSource contentSource;
    private final UriDataSource fileSource;
    private final UriDataSource defaultSource;
    /**
     * Assigned only by the five-argument constructor, after the delegated constructor has run.
     */
    private CacheConfig config;
    private UriDataSource current;

    public RoutingDataSource(Context context, TransferListener listener, String userAgent,CacheConfig config,boolean encrypted) {
        // The upstream request carries a no-cache CacheControl, and its client is the intercepting
        // one built from config.
        this(context,listener,new OkHttpDataSource(buildClient(config), userAgent, null, listener,encrypted,new CacheControl.Builder().noCache().build()));
        this.config =config;
    }

    /**
     * The interceptor lets the request proceed, then derives the cache offset. The response body
     * is swapped, so whatever the caller reads is also written to the cache entry.
     */
    private static OkHttpClient buildClient(final CacheConfig config) {
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Log.d("OkUriDataSource", "request: " + chain.request().toString());
                Log.d("OkUriDataSource", "request: " + chain.request().headers().toString());
                Response originalResponse = chain.proceed(chain.request());
                String key = config.getKey();
                String startWithRange = "0";
                // OkHttp header lookup ignores case. For "bytes=1024-2047", substring(6) gives
                // "1024-2047", indexOf("-") gives 4, and the start is "1024". Without such a
                // header, the start stays "0" and the full response length is stored in config.
                String rangeHeader = chain.request().headers().get("range");
                if(!TextUtils.isEmpty(rangeHeader)&&rangeHeader.startsWith("bytes=")){
                    String endWith = rangeHeader.substring(6);
                    int end = endWith.indexOf("-");
                    startWithRange = endWith.substring(0,end);
                }else{
                    config.setContentLength(originalResponse.body().contentLength());
                }

                // The entry is opened for the shared key at the parsed start offset, so a ranged
                // request writes from that position.
                CacheEntry entry = config.openEntry(key,Long.valueOf(startWithRange));
                return originalResponse.newBuilder().body(new DeepCopyResponseBody(originalResponse.body(),entry)).build();
            }
        };

        return
                new OkHttpClient.Builder()
                        .addInterceptor(interceptor).build();
    }

    public RoutingDataSource(Context context, TransferListener listener, UriDataSource upstream) {
        // The upstream must be non-null. The file, asset and content sources all report to the
        // same listener.
        defaultSource = Assertions.checkNotNull(upstream);
        fileSource = new FileDataSource(listener);
        assetSource = new AssetDataSource(context, listener);
        contentSource = new ContentDataSource(context, listener);
    }


    @Override
    public long open(DataSpec dataSpec)
            throws CryptoDataSource.CryptoDataSourceException, AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException, IOException {
        // Only one open source at a time; close must end the previous one first.
        Assertions.checkState(current == null);
        String scheme = dataSpec.uri.getScheme();

        if ("file".equals(scheme) || TextUtils.isEmpty(scheme)) {
            if (dataSpec.uri.getPath().startsWith("/android_asset/")) {
                current = assetSource;
            } else {
                current = fileSource;
            }
        } else if ("asset".equals(scheme)) {
            current = assetSource;
        } else if ("content".equals(scheme)) {
            current = contentSource;
        } else {
            // http, https and any scheme not matched above use the default source.
            current = defaultSource;
        }
        return current.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength)
            throws EncryptedFileDataSource.EncryptedFileDataSourceException, CryptoDataSource.CryptoDataSourceException,
            AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException, IOException{
        return current.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws EncryptedFileDataSource.EncryptedFileDataSourceException, CryptoDataSource.CryptoDataSourceException,
            AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException, IOException{
        if (current != null) {
            try {
                // Only the OkHttp source feeds the cache, so only then is the config's sink
                // closed, before the source itself.
                if(current instanceof OkHttpDataSource){
                    Log.d("DeepCopyResponseBody", "close fileSink");
                    config.closeSink();
                }
                current.close();
            } finally {
                // Cleared in finally, so a failing close still lets the next open pass its state
                // check.
                current = null;
            }
        }
    }

    /**
     * Tees a response body: reads come from the delegate, and each chunk is also appended to the
     * entry's sink.
     */
    public static class DeepCopyResponseBody extends ResponseBody {
        private final ResponseBody delegate;
        private BufferedSource bufferedSource;
        private BufferedSink sink;

        private CacheEntry progress;

        public DeepCopyResponseBody(ResponseBody delegate,CacheEntry progress) {
            this.delegate = delegate;
            this.progress = progress;
            this.sink = progress.sink;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() {
            return delegate.contentLength();
        }

        @Override
        public BufferedSource source() {
            Log.d("DeepCopyResponseBody", "length :" + delegate.contentLength());
            Log.d("DeepCopyResponseBody", "type :" + delegate.contentType());

            // Wrapped once and reused, so repeated source() calls share one stream and no byte is
            // copied twice.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(wrapSource(delegate.source() ));
            }
            return bufferedSource;
        }

        private Source wrapSource(Source source){
            return  new ForwardingSource(source){
                // Running total of bytes passed through; the local variable in read shadows it.
                long bytesRead =0;
                @Override
                public long read(Buffer sinkdata, long byteCount) throws IOException {
                    long bytesRead = super.read(sinkdata, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    long count = bytesRead != -1 ? bytesRead : 0;
                    this.bytesRead += count;
                    // Write the content this read appended
                    Buffer buffer = new Buffer();
                    // The last count bytes of sinkdata are the ones this read appended. If
                    // sinkdata held 100 bytes and the read added 8192, bytes 100 to 8291 are
                    // copied.
                    sinkdata.copyTo(buffer, sinkdata.size() - count, count);
                    // Only the bytes this read added to sinkdata are written to the cache sink,
                    // and the cache entry's byte count grows by the amount written.
                    long written = sink.writeAll(buffer);
                    progress.bytesWritten +=written;
                    // The delegate's result, including -1 at the end, goes back to the caller
                    // unchanged.
                    return bytesRead;
                }
            };
        }
    }
}
