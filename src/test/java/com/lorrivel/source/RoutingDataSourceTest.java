/*
 * Tests RoutingDataSource, which picks a source by URI scheme and caches network bodies in the
 * app's files directory. A StandInServer serves a temp folder holding a copy of the stub video;
 * read drains a source, cacheFiles lists cache names, and aes builds ciphers with a shared key to
 * give the expected plaintext. Further tests cover the response body that tees bytes into a cache
 * buffer and the decrypting stream alone.
 */
package com.lorrivel.source;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import com.cmcm.plug.livescreensdk.util.CacheFiles;
import com.cmcm.plug.livescreensdk.util.FileMd5;
import com.google.android.exoplayer.upstream.DataSpec;
import com.lorrivel.media.CacheConfig;
import com.lorrivel.media.CacheEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.ResponseBody;
import okio.Buffer;
import standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoutingDataSourceTest {
    /**
     * Hex name of the stub video, used for its file name and URL; the tests expect the cached copy
     * under this name.
     */
    private static final String MD5 = "84e728ba88886d2dbed3e2a2b97ff983";
    private static final String URL = "http://video.example/" + MD5 + ".mp4";
    private static final String FONT = "fonts/cmnow_weather_font_custom.ttf";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private byte[] served;
    private File root;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh served folder per test, so files one test adds are not seen by another.
        root = tmp.newFolder();
        served = Files.readAllBytes(Paths.get("stubs/video/" + MD5 + ".mp4"));
        Files.write(new File(root, MD5 + ".mp4").toPath(), served);
        server = new StandInServer(root, tmp.newFolder());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * null second argument, user agent "ua", and a cache config keyed by the URL given.
     */
    private static RoutingDataSource source(String url, boolean encrypted) {
        return new RoutingDataSource(RuntimeEnvironment.getApplication(), null, "ua", new CacheConfig(url), encrypted);
    }

    /**
     * Opens at position 0 with unbounded length (-1), reads chunks of at most 700 bytes until end
     * of stream or max bytes are held, then closes; e.g. max 100 first asks for min(700, 100) =
     * 100 bytes.
     */
    private static byte[] read(RoutingDataSource ds, String uri, int max) throws Exception {
        ds.open(new DataSpec(Uri.parse(uri), null, 0, -1, 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[700];
        for (int r; out.size() < max && (r = ds.read(buf, 0, Math.min(buf.length, max - out.size()))) != -1; ) {
            out.write(buf, 0, r);
        }
        ds.close();
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    /**
     * Keeps only names containing _glue_ or .mp4 and sorts them so lists compare the same in every
     * run.
     */
    private List<String> cacheFiles() {
        return Arrays.stream(ctx.getFilesDir().list()).filter(n -> n.contains("_glue_") || n.contains(".mp4"))
                .sorted().collect(Collectors.toList());
    }

    private static Cipher aes(String mode, int opmode) throws Exception {
        Cipher c = Cipher.getInstance(mode);
        // Fixed ASCII key and an all-zero 16-byte IV, so a test can compute the plaintext a source
        // should return.
        c.init(opmode, new SecretKeySpec("_hgueqrscea`sbfbrpstctgbaeafqcue"
                .getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(new byte[16]));
        return c;
    }

    @Test
    public void routesEachSchemeToItsSource() throws Exception {
        File f = tmp.newFile("a.bin");
        byte[] bytes = "file bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(f.toPath(), bytes);
        byte[] font = readAll(ctx.getAssets().open(FONT));
        Uri content = Uri.parse("content://video.test/v");
        shadowOf(ctx.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(served));
        RoutingDataSource ds = source(URL, false);
        assertArrayEquals(bytes, read(ds, f.getPath(), Integer.MAX_VALUE));
        assertArrayEquals(bytes, read(ds, "file://" + f.getPath(), Integer.MAX_VALUE));
        assertArrayEquals(font, read(ds, "file:///android_asset/" + FONT, Integer.MAX_VALUE));
        assertArrayEquals(font, read(ds, "asset:///" + FONT, Integer.MAX_VALUE));
        assertArrayEquals(served, read(ds, content.toString(), Integer.MAX_VALUE));
        assertArrayEquals(served, read(ds, URL, Integer.MAX_VALUE));
        ds.open(new DataSpec(Uri.fromFile(f), null, 0, -1, 0));
        // Opening again without close is rejected.
        assertThrows(IllegalStateException.class, () -> ds.open(new DataSpec(Uri.fromFile(f), null, 0, -1, 0)));
    }

    @Test
    public void wholeNetworkBodyIsDecryptedCachedAndPromoted() throws Exception {
        // A leftover partial entry for the same name is expected to be gone once the whole body is
        // cached.
        Files.write(new File(ctx.getFilesDir(), MD5 + "_glue_500").toPath(), new byte[3]);
        // With encrypted set, the bytes read out are the AES/CTR decryption of what the server
        // sent.
        assertArrayEquals(aes("AES/CTR/NoPadding", Cipher.DECRYPT_MODE).doFinal(served),
                read(source(URL, true), URL, Integer.MAX_VALUE));
        File local = new File(CacheFiles.getLocalPath(URL));
        assertEquals(new File(ctx.getFilesDir(), MD5 + ".mp4"), local);
        // The promoted file keeps the body as served, not the decrypted bytes.
        assertArrayEquals(served, Files.readAllBytes(local.toPath()));
        assertEquals(Arrays.asList(MD5 + ".mp4"), cacheFiles());
    }

    @Test
    public void mismatchedOrPartialBodyIsNotPromoted() throws Exception {
        // Same bytes under a second hex name, so the name does not agree with the body's digest.
        String fake = "0123456789abcdef0123456789abcdef";
        Files.write(new File(root, fake + ".mp4").toPath(), served);
        // 300 000 seeded random bytes stored under their own MD5, so only the short read can block
        // promotion.
        byte[] big = new byte[300_000];
        new Random(3).nextBytes(big);
        String bigMd5 = FileMd5.toHex(MessageDigest.getInstance("MD5").digest(big));
        Files.write(new File(root, bigMd5 + ".mp4").toPath(), big);
        String bigUrl = "http://video.example/" + bigMd5 + ".mp4";

        read(source("http://video.example/" + fake + ".mp4", false), "http://video.example/" + fake + ".mp4",
                Integer.MAX_VALUE);
        assertArrayEquals(Arrays.copyOf(big, 100), read(source(bigUrl, false), bigUrl, 100));
        // The mismatched full body stays as complete_<name>.mp4 and the partial read as
        // <md5>_glue_0; neither becomes a plain <md5>.mp4.
        assertEquals(Arrays.asList(bigMd5 + "_glue_0", "complete_" + fake + ".mp4"), cacheFiles());
        // The partial entry holds fewer bytes than the whole body.
        assertTrue(new File(ctx.getFilesDir(), bigMd5 + "_glue_0").length() < big.length);
    }

    @Test
    public void teeCachesEachReadOnceWhenTheCallerBufferHoldsEarlierBytes() throws Exception {
        Buffer cache = new Buffer();
        RoutingDataSource.DeepCopyResponseBody body = new RoutingDataSource.DeepCopyResponseBody(
                ResponseBody.create(null, served), new CacheEntry(cache, 0, null));
        // bytes() reads the whole body into one growing buffer
        assertArrayEquals(served, body.bytes());
        // Each byte reaches the cache exactly once and in order.
        assertArrayEquals(served, cache.readByteArray());
    }

    @Test
    public void decryptingInputStreamGivesPlaintextBytewiseAndInArrays() throws Exception {
        // 3001 is not a multiple of the 16-byte block, so the padded last block is exercised.
        byte[] plain = new byte[3001];
        new Random(5).nextBytes(plain);
        byte[] enc = aes("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE).doFinal(plain);
        DecryptingInputStream in = new DecryptingInputStream(new ByteArrayInputStream(enc),
                aes("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 700 single-byte reads, then 333-byte array reads to the end, check both read paths give
        // the same plaintext.
        for (int i = 0; i < 700; i++) {
            out.write(in.read());
        }
        byte[] buf = new byte[333];
        for (int r; (r = in.read(buf, 0, buf.length)) != -1; ) {
            out.write(buf, 0, r);
        }
        assertArrayEquals(plain, out.toByteArray());
        // Still -1 after end of stream.
        assertEquals(-1, in.read());
        in.close();
    }
}
