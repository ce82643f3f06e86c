package com.lorrivel.source;

import a.aa;
import a.s;
import a.t;
import a.u;
import a.z;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import b.h;

import com.lorrivel.media.CacheConfig;
import com.lorrivel.media.CacheEntry;
import com.lorrivel.media.http.OkUriDataSource;
import com.google.android.exoplayer.e.g;
import com.google.android.exoplayer.e.l;
import com.google.android.exoplayer.e.m;
import com.google.android.exoplayer.e.o;
import com.google.android.exoplayer.e.p;

import java.io.IOException;

/**
 * Routes requests to the appropriate DataSource depending on the data URI scheme.
 */
public final class RoutingDataSource implements p {
    /**
     * Shared client; each constructor call still builds its own client via buildClient.
     */
    private static final u client = new u();
    private final p assetSource;
    private final p contentSource;
    private final p fileSource;
    private final p defaultSource;
    private CacheConfig config;
    private p current;

    public RoutingDataSource(Context context, o listener, String userAgent,CacheConfig config,boolean allowCrossProtocolRedirects) {
        this(context,listener,new OkUriDataSource(buildClient(config), userAgent, null, listener,allowCrossProtocolRedirects,new a.d.a_2().a().c()));
        this.config =config;
    }

    /**
     * Every response is teed into a cache entry whose start offset comes from the request's Range
     * header.
     */
    private static u buildClient(final CacheConfig config) {
        s interceptor = new s() {
            @Override
            public z a(s.a_2 chain) throws IOException {
                Log.d("OkUriDataSource", "request: " + chain.a().toString());
                Log.d("OkUriDataSource", "request: " + chain.a().c().toString());
                z originalResponse = chain.a(chain.a());
                String key = config.getKey();
                String startWithRange = "0";
                String rangeHeader = chain.a().c().a("range");
                // For "bytes=500-" the start is "500"; the part before the dash becomes the cache
                // offset. Without a usable range the start stays 0 and the full body length is
                // recorded.
                if(!TextUtils.isEmpty(rangeHeader)&&rangeHeader.startsWith("bytes=")){
                    String endWith = rangeHeader.substring(6);
                    int end = endWith.indexOf("-");
                    startWithRange = endWith.substring(0,end);
                }else{
                    config.setContentLength(originalResponse.f().b());
                }

                // Long.valueOf throws NumberFormatException if the range has no number before the
                // dash, as in "bytes=-500".
                CacheEntry entry = config.openEntry(key,Long.valueOf(startWithRange));
                return originalResponse.g().a(new DeepCopyResponseBody(originalResponse.f(),entry)).a();
            }
        };

        return
                new u.a_2()
                        .a(interceptor).a();
    }

    public RoutingDataSource(Context context, o listener, p upstream) {
        defaultSource = com.google.android.exoplayer.f.b_2.a(upstream);
        fileSource = new l(listener);
        assetSource = new com.google.android.exoplayer.e.c(context, listener);
        contentSource = new com.google.android.exoplayer.e.e(context, listener);
    }


    @Override
    public long a(g dataSpec)
            throws CryptoDataSource.CryptoDataSourceException, com.google.android.exoplayer.e.c.a_2, com.google.android.exoplayer.e.e.a_2, l.a_2, m.a_2 {
        // Only one open source at a time; a must close the previous one first.
        com.google.android.exoplayer.f.b_2.b(current == null);
        String scheme = dataSpec.a.getScheme();

        if ("file".equals(scheme) || TextUtils.isEmpty(scheme)) {
            // File URIs under /android_asset/ go to the asset source instead of the filesystem.
            if (dataSpec.a.getPath().startsWith("/android_asset/")) {
                current = assetSource;
            } else {
                current = fileSource;
            }
        } else if ("asset".equals(scheme)) {
            current = assetSource;
        } else if ("content".equals(scheme)) {
            current = contentSource;
        } else {
            current = defaultSource;
        }
        return current.a(dataSpec);
    }

    @Override
    public int a(byte[] buffer, int offset, int readLength)
            throws EncryptedFileDataSource.EncryptedFileDataSourceException, CryptoDataSource.CryptoDataSourceException,
            com.google.android.exoplayer.e.c.a_2,
            com.google.android.exoplayer.e.e.a_2, l.a_2, m.a_2{
        return current.a(buffer, offset, readLength);
    }

    @Override
    public void a() throws EncryptedFileDataSource.EncryptedFileDataSourceException, CryptoDataSource.CryptoDataSourceException,
            com.google.android.exoplayer.e.c.a_2, com.google.android.exoplayer.e.e.a_2, l.a_2, m.a_2{
        if (current != null) {
            try {
                // Network reads write into the cache sink, which is closed before the upstream
                // source.
                if(current instanceof OkUriDataSource){
                    Log.d("DeepCopyResponseBody", "close fileSink");
                    config.closeSink();
                }
                current.a();
            } finally {
                // Cleared in finally so a failing close still allows the next open.
                current = null;
            }
        }
    }

    /**
     * Response body that copies every byte read from the network into the cache entry's sink.
     */
    public static class DeepCopyResponseBody extends aa {
        private final aa delegate;
        private b.e bufferedSource;
        private b.d sink;

        private CacheEntry progress;

        public DeepCopyResponseBody(aa delegate,CacheEntry progress) {
            this.delegate = delegate;
            this.progress = progress;
            this.sink = progress.sink;
        }

        @Override
        public t a() {
            return delegate.a();
        }

        @Override
        public long b() {
            return delegate.b();
        }

        @Override
        public b.e c() {
            Log.d("DeepCopyResponseBody", "length :" + delegate.b());
            Log.d("DeepCopyResponseBody", "type :" + delegate.a());

            // Built once so repeated calls share one buffered source and bytes are not copied
            // twice.
            if (bufferedSource == null) {
                bufferedSource = b.l.a(wrapSource(delegate.c() ));
            }
            return bufferedSource;
        }

        private b.s wrapSource(b.s source){
            return  new h(source){
                long bytesRead =0;
                @Override
                public long a(b.c sinkdata, long byteCount) throws IOException {
                    // Shadows the field; the field holds the running total, this local holds one
                    // read.
                    long bytesRead = super.a(sinkdata, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    this.bytesRead += (bytesRead != -1 ? bytesRead : 0);
                    // Write the buffered content
                    b.c buffer = sinkdata.s();
                    // Everything buffered in sinkdata is written to the cache sink as it arrives,
                    // and the cache entry's byte count grows by the amount written.
                    long written = sink.a(buffer);
                    progress.bytesWritten +=written;
                    return bytesRead;
                }
            };
        }
    }
}
