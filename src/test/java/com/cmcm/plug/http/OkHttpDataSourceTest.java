/*
 * Tests OkHttpDataSource against a local StandInServer that serves two 5000-byte files, made for
 * each test from a seeded random. One file is encrypted with AES/CTR from a zero IV and the other
 * is plain. An interceptor records every request so tests can check headers, method and body, and
 * a TransferListener logs start and end and sums the bytes. The read helper opens, drains in
 * 1000-byte chunks and closes, so each call is one whole transfer.
 */
package com.cmcm.plug.http;

import static org.junit.Assert.*;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.util.Predicate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.Buffer;
import standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OkHttpDataSourceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final byte[] plain = new byte[5000];
    private final List<Request> requests = new ArrayList<>();
    private final StringBuilder events = new StringBuilder();
    private long transferred;
    private StandInServer server;

    private final TransferListener listener = new TransferListener() {
        public void onTransferStart() { events.append("start;"); }
        public void onBytesTransferred(int bytes) { transferred += bytes; }
        public void onTransferEnd() { events.append("end;"); }
    };

    @Before
    public void setUp() throws Exception {
        // Seed 7 gives the same bytes on every run, so a failure repeats the same way.
        new Random(7).nextBytes(plain);
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        // The whole file is encrypted from counter zero, so the key stream for byte n depends only
        // on its block n/16. A range read has to rebuild exactly that.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("_hgueqrscea`sbfbrpstctgbaeafqcue"
                .getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(new byte[16]));
        File root = tmp.newFolder();
        Files.write(new File(root, "enc.mp4").toPath(), c.doFinal(plain));
        Files.write(new File(root, "plain.mp4").toPath(), plain);
        server = new StandInServer(root, tmp.newFolder());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private OkHttpDataSource source(boolean encrypted, Predicate<String> types) {
        // Records each request as the client sends it, then passes it on unchanged.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            requests.add(chain.request());
            return chain.proceed(chain.request());
        }).build();
        // The no-cache control passed here is checked in readsAndDecryptsWholeBody as the
        // Cache-Control header.
        return new OkHttpDataSource(client, "ua", types, listener, encrypted,
                new CacheControl.Builder().noCache().build());
    }

    private byte[] read(OkHttpDataSource ds, String name, long pos, long len, int flags, byte[] post)
            throws IOException {
        // A non-null post array makes the request a POST. Flag 1 drops Accept-Encoding, while flag
        // 0 asks for identity.
        ds.open(new DataSpec(Uri.parse("http://video.example/" + name), post, pos, len, flags));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        for (int r; (r = ds.read(buf, 0, buf.length)) != -1; ) {
            out.write(buf, 0, r);
        }
        ds.close();
        return out.toByteArray();
    }

    private Request last() {
        return requests.get(requests.size() - 1);
    }

    private byte[] from(int start, int end) {
        return Arrays.copyOfRange(plain, start, end);
    }

    @Test
    public void readsAndDecryptsWholeBody() throws Exception {
        assertArrayEquals(plain, read(source(true, null), "enc.mp4", 0, -1, 0, null));
        // One start and one end per transfer. A transferred total of 5000 shows every byte went
        // through onBytesTransferred.
        assertEquals("start;end;", events.toString());
        assertEquals(plain.length, transferred);
        Request r = last();
        // An unranged read from position 0 sends no Range header at all.
        assertNull(r.header("Range"));
        assertEquals("ua", r.header("User-Agent"));
        assertEquals("identity", r.header("Accept-Encoding"));
        assertEquals("no-cache", r.header("Cache-Control"));
        assertEquals("GET", r.method());
    }

    @Test
    public void rangeReadsDecryptFromTheirOffset() throws Exception {
        OkHttpDataSource ds = source(true, null);
        // 1007 is 62 blocks and 15 bytes, so this checks that decryption can start partway into a
        // block.
        assertArrayEquals(from(1007, 5000), read(ds, "enc.mp4", 1007, -1, 0, null));
        assertEquals("bytes=1007-", last().header("Range"));
        assertArrayEquals(from(1007, 1107), read(ds, "enc.mp4", 1007, 100, 0, null));
        // Range ends are inclusive: length 100 from 1007 ends at byte 1106.
        assertEquals("bytes=1007-1106", last().header("Range"));
    }

    @Test
    public void gzipFlagAndPostBody() throws Exception {
        read(source(false, null), "plain.mp4", 0, -1, 1, "q=1".getBytes(StandardCharsets.UTF_8));
        Request r = last();
        assertNull(r.header("Accept-Encoding"));
        assertEquals("POST", r.method());
        Buffer body = new Buffer();
        r.body().writeTo(body);
        assertEquals("q=1", body.readUtf8());
    }

    @Test
    public void rejectsErrorCodeAndRefusedContentType() throws Exception {
        try {
            read(source(false, null), "missing.mp4", 0, -1, 0, null);
            fail();
        } catch (HttpDataSource.InvalidResponseCodeException e) {
            assertEquals(404, e.responseCode);
        }
        List<String> seen = new ArrayList<>();
        try {
            // seen.add returns true, and && false turns that into false. So every content type is
            // refused, and seen holds the one type that was checked.
            read(source(false, t -> seen.add(t) && false), "plain.mp4", 0, -1, 0, null);
            fail();
        } catch (HttpDataSource.InvalidContentTypeException e) {
            assertEquals(seen, Arrays.asList(e.contentType));
        }
        // Neither rejected open reported a transfer start, so the listener heard nothing.
        assertEquals("", events.toString());
    }

    @Test
    public void skipsToPositionWhenServerIgnoresRange() throws Exception {
        // With ranges off, the server returns the full body while the Range header is still sent.
        // The source must then drop the first 1000 bytes itself.
        server.rangeSupported = false;
        assertArrayEquals(from(1000, 5000), read(source(false, null), "plain.mp4", 1000, -1, 0, null));
        assertEquals("bytes=1000-", last().header("Range"));
    }

    // Fault: the cipher starts at the requested offset although a 200 body starts at byte 0.
    @Test
    public void encryptedSkipWhenServerIgnoresRangeDecryptsTail() throws Exception {
        // The encrypted version of the previous case: the expected bytes are plaintext 1000 to
        // 5000, and 1000 falls 8 bytes into block 62.
        server.rangeSupported = false;
        assertArrayEquals(from(1000, 5000), read(source(true, null), "enc.mp4", 1000, -1, 0, null));
    }
}
