/*
 * Drives LiveScreenView under Robolectric through three scenarios. The first is HTTP playback with
 * repeat, covering the cached copy and the decrypting source the player picks for it. The second
 * is pausing, seeking and release on a content URI whose bytes are metered by Gate. The third is
 * the cover scale set on the TextureView. Every listener callback appends a tag to events, which
 * the polling helpers watch while idling the main looper so posted states get delivered.
 * onCompleted is a hook each test may swap, run inside the completion callback, and streams
 * records every Gate so tearDown can unblock readers left waiting.
 */
package com.cmcm.plug.livescreensdk.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.cmcm.plug.livescreensdk.player.VideoStateListener;
import com.cmcm.plug.livescreensdk.util.CacheFiles;
import com.cmcm.plug.livescreensdk.util.FileMd5;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.video.player.HttpRendererBuilder;
import com.video.player.VideoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveScreenViewTest {
    /**
     * Serves both as the hosted file name and as the digest the cached copy must have.
     */
    private static final String MD5 = "84e728ba88886d2dbed3e2a2b97ff983";
    private static final String URL = "http://video.example/" + MD5 + ".mp4";
    /**
     * Byte length of every Gate stream.
     */
    private static final int SIZE = 100_000;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists because they are filled from callbacks and from the stream supplier
     * while the test thread reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Gate> streams = new CopyOnWriteArrayList<>();
    /**
     * The empty default lets completions pass with no extra action until a test sets its own hook
     * before playing.
     */
    private Runnable onCompleted = () -> { };
    private final LiveScreenView view = new LiveScreenView(ctx);

    {
        // Runs before every test method, so each callback is recorded from the first state onward.
        view.setStateListener(new VideoStateListener() {
            public void onPreparing() { events.add("preparing"); }
            public void onBuffering() { events.add("buffering"); }
            public void onPlaying() { events.add("playing"); }
            public void onPaused() { events.add("paused"); }
            public void onCompleted() { events.add("completed"); onCompleted.run(); }
            public void onReleased() { events.add("released"); }
        });
    }

    /** A content stream of SIZE bytes that serves no more than its limit until opened. */
    static class Gate extends InputStream {
        /**
         * Volatile because the test thread reads it without taking the stream's lock.
         */
        volatile int served;
        private int limit;

        Gate(int limit) { this.limit = limit; }

        synchronized void open() { limit = SIZE; notifyAll(); }

        @Override
        public synchronized int read(byte[] b, int off, int len) {
            // Blocks only while the limit is reached and the end is not; with limit 8192 a reader
            // waits after 8192 bytes until open raises the limit to SIZE, and an interrupt ends
            // the stream.
            while (served >= limit && served < SIZE) {
                try { wait(); } catch (InterruptedException e) { return -1; }
            }
            // Takes the bytes left under the limit, capped by len; the count is zero only once
            // served has reached SIZE, and that is reported as end of stream.
            int n = Math.min(len, Math.min(limit, SIZE) - served);
            served += n;
            return n == 0 ? -1 : n;
        }

        @Override
        public int read() { return read(new byte[1], 0, 1) == -1 ? -1 : 0; }
    }

    @After
    public void tearDown() {
        // Releasing first and then opening every gate lets any loader thread still waiting in
        // Gate.read run to its end instead of hanging.
        view.release();
        streams.forEach(Gate::open);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        poll(true, done);
    }

    /**
     * Retries every 5 ms for up to 10 seconds; with idle set it first runs pending main-looper
     * tasks so callbacks posted from player threads reach the listener, and a timeout fails with
     * the events seen so far.
     */
    private void poll(boolean idle, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(5)) {
            if (idle) {
                idle();
            }
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out, events " + events, System.currentTimeMillis() < end);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String event) {
        return Collections.frequency(events, event);
    }

    /**
     * Reads a private field declared on the object's own runtime class, since getDeclaredField
     * does not search superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void assertInOrder(List<String> ev) {
        // Compares first occurrences: [preparing, buffering, playing, completed] passes, while a
        // missing buffering gives index -1 and fails.
        int p = ev.indexOf("preparing"), b = ev.indexOf("buffering"), r = ev.indexOf("playing");
        assertTrue(ev.toString(), p >= 0 && p < b && b < r && r < ev.indexOf("completed"));
    }

    @Test
    public void playsHttpUrlThenRepeatsBySeekThenFromCachedCopy() throws Exception {
        File root = tmp.newFolder();
        File hosted = new File(root, MD5 + ".mp4");
        // The server serves the copy under root at URL.
        Files.copy(Paths.get("stubs/video/" + MD5 + ".mp4"), hosted.toPath());
        StandInServer server = new StandInServer(root, tmp.newFolder());
        server.start();
        try {
            view.setPlayUrl(URL);
            view.setRepeatPlay(true);
            // after the second pass only the cached copy can play on
            onCompleted = () -> { if (count("completed") == 2) hosted.delete(); };
            view.play();
            // the engine decodes nothing, so decryption is seen only in the builder chosen
            Object builder = field(field(view, "mExoPlayer"), "rendererBuilder");
            assertEquals(HttpRendererBuilder.class, builder.getClass());
            assertEquals(true, field(builder, "encrypted"));
            // Three completions: the first pass from the network, the second by the repeat, the
            // third from the cached copy.
            await(() -> count("completed") >= 3);
        } finally {
            server.stop();
        }
        int first = events.indexOf("completed");
        // Finds the second completion by searching after the first and adding the offset back;
        // with first at 5 and the match at 4 in the sublist, second is 10.
        int second = first + 1 + events.subList(first + 1, events.size()).indexOf("completed");
        assertInOrder(events);
        // The repeat is done by seeking, so no new preparing appears between the first two
        // completions.
        assertFalse(events.subList(first, second).contains("preparing"));
        // The cached pass prepares again from the start.
        assertInOrder(events.subList(second + 1, events.size()));
        assertEquals(MD5, FileMd5.md5Of(new File(CacheFiles.getLocalPath(URL))));
        // the cache keeps the served ciphertext; the player's source for it must give plaintext
        Object[] built = new Object[2];
        ((VideoPlayer.RendererBuilder) field(field(view, "mExoPlayer"), "rendererBuilder"))
                .buildRenderers(new VideoPlayer(null, true, true) {
                    @Override public void onRenderers(UriDataSource source, Uri uri) { built[0] = source; built[1] = uri; }
                });
        StringBuilder frames = new StringBuilder();
        // The expected plaintext is 1700 lines of 30 bytes each (a 24-character prefix, five
        // digits and a newline), which is 51000 bytes.
        for (int i = 0; i < 1700; i++) {
            frames.append(String.format("placeholder video frame %05d\n", i));
        }
        // After the cached pass the builder points at the cache path, not the URL.
        assertEquals(CacheFiles.getLocalPath(URL), built[1].toString());
        assertEquals(frames.toString(), read((UriDataSource) built[0], (Uri) built[1], 0));
        assertEquals(frames.substring(25507), read((UriDataSource) built[0], (Uri) built[1], 25507));
    }

    /**
     * Opens the source at position, drains it in 1000-byte chunks until read returns -1, closes it
     * and decodes the bytes as ASCII.
     */
    private static String read(UriDataSource source, Uri uri, long position) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        source.open(new DataSpec(uri, null, position, -1, 0));
        byte[] buffer = new byte[1000];
        for (int n; (n = source.read(buffer, 0, buffer.length)) != -1; ) {
            out.write(buffer, 0, n);
        }
        source.close();
        return out.toString("US-ASCII");
    }

    @Test
    public void pauseStopsReadingAndReleaseSilencesListener() throws Exception {
        Uri uri = Uri.parse("content://video.test/v");
        // Each open of the URI gets a new Gate: the first is capped at 8192 bytes, later ones run
        // straight to SIZE.
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            Gate g = new Gate(streams.isEmpty() ? 8192 : SIZE);
            streams.add(g);
            return g;
        });
        view.setPlayUrl(uri.toString());
        view.setMute(true);
        view.playOrResume();
        await(() -> count("playing") > 0);
        // Mute must reach the engine as a volume of zero.
        assertEquals(0f, field(field(field(view, "mExoPlayer"), "engine"), "volume"));
        view.pause();
        assertEquals("paused", events.get(events.size() - 1));
        Gate g = streams.get(0);
        // The gate is opened after pausing, so the reader is no longer held back and any further
        // reads come from the player itself.
        g.open();
        Thread.sleep(300);
        idle();
        // At most one more 8192-byte chunk may be read after pausing.
        assertTrue(g.served <= 2 * 8192);
        assertFalse(events.contains("completed"));

        view.playOrResume();
        await(() -> count("completed") > 0);
        // Resume continues the same stream to its end rather than opening a new one.
        assertEquals(SIZE, g.served);
        assertEquals(1, streams.size());
        assertInOrder(events);

        int preparing = count("preparing"), completed = count("completed");
        // Seeking 10 bytes before the end opens a second stream and completes again without
        // preparing.
        view.seekTo(SIZE - 10);
        await(() -> count("completed") > completed);
        assertEquals(2, streams.size());
        assertEquals(preparing, count("preparing"));

        // states posted but not yet delivered when release runs must not reach the listener
        view.seekTo(0);
        // Polls without idling, so the states posted meanwhile stay undelivered until the third
        // stream, opened by the seek to 0, is fully served.
        poll(false, () -> streams.size() == 3 && streams.get(2).served == SIZE);
        view.release();
        assertFalse(view.isPlaying());
        int n = events.size();
        Thread.sleep(100);
        idle();
        // After release nothing more arrives: released stays the last event and the count is
        // unchanged after 100 ms and an idle.
        assertEquals("released", events.get(n - 1));
        assertEquals(n, events.size());
    }

    @Test
    public void videoSizeSetsCoverTransform() {
        TextureView texture = (TextureView) view.getChildAt(0);
        layout(320, 470);
        // For a 320x470 view and 1280x720 video, x scale is 1280/320*470/720 ≈ 2.611 and y is 1,
        // so the video height fills the view and the width overflows.
        view.onVideoSizeChanged(1280, 720, 0, 1f);
        assertScale(texture, 1280f / 320 * 470 / 720, 1f);
        // A new layout of 470x320 alone must recompute the scale, to 1280/470*320/720 ≈ 1.210,
        // without another size event.
        layout(470, 320);
        assertScale(texture, 1280f / 470 * 320 / 720, 1f);
    }

    private void layout(int w, int h) {
        // Exact measure specs fix the view at w by h before laying it out at the origin.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    private static void assertScale(TextureView texture, float x, float y) {
        float[] v = new float[9];
        // Passing null makes getTransform return a new matrix; values are compared with a 1e-3
        // tolerance.
        texture.getTransform(null).getValues(v);
        assertEquals(x, v[Matrix.MSCALE_X], 1e-3);
        assertEquals(y, v[Matrix.MSCALE_Y], 1e-3);
    }
}
