/*
 * Exercises CrashDumpUploader against a local server whose second folder receives the posted
 * archives. setUp starts the server, turns reporting on through the raw preference store and
 * empties the dump directory. Each test then places crash_ files there, calls upload and waits in
 * awaitUploadEnd for the background work to end before checking the uploads folder, which dumps
 * remain, and the bug-feed count and time in CrashReportPrefs.
 */
package com.cmcm.style.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cmcm.style.video.prefs.CrashReportPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CrashDumpUploaderTest {
    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60 * 1000;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final CrashReportPrefs prefs = CrashReportPrefs.getInstance(app);
    private File uploads, dir;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        uploads = tmp.newFolder();
        server = new StandInServer(tmp.newFolder(), uploads);
        server.start();
        store().edit().putBoolean("isAllowedReportInfo", true).commit();
        dir = new File(CrashHandler.getInstance().getDumpDir());
        dir.mkdirs();
        // Leftover dumps from other tests would otherwise join the upload groups.
        for (File f : dir.listFiles()) f.delete();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void dumpsAreGroupedZippedPostedAndDeleted() throws Exception {
        setCount(0, 0);
        // Both dumps carry key 123, so they form one group.
        File a = dump("crash_1.0(1)_123__20240101_000000.txt"), b = dump("crash_1.0(1)_123__20240102_000000.txt");
        long start = System.currentTimeMillis();
        CrashDumpUploader.getInstance().upload();
        awaitUploadEnd();
        assertFalse(a.exists() || b.exists());
        File[] sent = uploads.listFiles();
        // One archive for the whole group.
        assertEquals(1, sent.length);
        String name = sent[0].getName();
        assertTrue(name, name.matches("wallpaper_dump_123__" + CrashHandler.getPaddedAid() + "__1__\\d{8}_\\d{6}\\.zip"));
        // The outer archive holds other_info.txt and crash.zip; the inner one is turned back into
        // bytes through ISO-8859-1, which maps each char to its original byte.
        Map<String, String> outer = CrashHandlerTest.unzip(Files.readAllBytes(sent[0].toPath()));
        assertTrue(outer.get("other_info.txt").contains("appVerCode = 1"));
        Map<String, String> inner = CrashHandlerTest.unzip(outer.get("crash.zip").getBytes("ISO-8859-1"));
        assertEquals(Set.of(a.getName(), b.getName()), inner.keySet());
        assertEquals("dump " + a.getName(), inner.get(a.getName()));
        // One upload from a count of 0 gives 1, and the time is refreshed.
        assertEquals(1, prefs.getLastBugFeedCount());
        assertTrue(prefs.getLastBugFeedTime() >= start);
    }

    @Test
    public void throttleAllowsThreeUploadsPerHalfHourThenOnePerDay() throws Exception {
        // Each row is previous count, age of that count, expected archives and expected count
        // after: 1 at 10 minutes sends nothing, 1 at 31 minutes sends and gives 2, 3 at 23 hours
        // sends nothing, and 3 at 25 hours sends and resets the count to 0.
        long[][] cases = {{1, 10 * MIN, 0, 1}, {1, 31 * MIN, 1, 2}, {3, 23 * 60 * MIN, 0, 3}, {3, 25 * 60 * MIN, 1, 0}};
        for (long[] c : cases) {
            // The same dump is rewritten each round and the uploads are cleared, so each case
            // counts only its own archive.
            File d = dump("crash_1.0(1)_5__20240101_000000.txt");
            for (File f : uploads.listFiles()) f.delete();
            setCount((int) c[0], System.currentTimeMillis() - c[1]);
            CrashDumpUploader.getInstance().upload();
            awaitUploadEnd();
            String label = "count " + c[0] + " age " + c[1];
            assertEquals(label, c[2], uploads.list().length);
            // The dump is kept exactly when nothing was sent.
            assertEquals(label, c[2] == 0, d.exists());
            assertEquals(label, c[3], prefs.getLastBugFeedCount());
        }
    }

    @Test
    public void nothingIsSentWhenNotAllowedOfflineOrRefused() throws Exception {
        File d = dump("crash_1.0(1)_5__20240101_000000.txt");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Step 0 has reporting off, step 1 has no active network, and step 2 has the network back
        // but a server that cannot store the upload.
        for (int step = 0; step < 3; step++) {
            setCount(0, 0);
            store().edit().putBoolean("isAllowedReportInfo", step != 0).commit();
            if (step == 1) shadowOf(cm).setActiveNetworkInfo(null);
            if (step == 2) {
                shadowOf(cm).setActiveNetworkInfo(online);
                server.stop();
                // an uploads "folder" that is a file: the server fails to store and gives no "0"
                server = new StandInServer(tmp.newFolder(), tmp.newFile());
                server.start();
            }
            CrashDumpUploader.getInstance().upload();
            awaitUploadEnd();
            // A refused upload still raises the count to 1 while the dump is kept; the first two
            // steps never count.
            assertEquals("step " + step, step == 2 ? 1 : 0, prefs.getLastBugFeedCount());
            assertTrue("step " + step, d.exists());
        }
        // The original uploads folder received nothing in any step.
        assertEquals(0, uploads.list().length);
    }

    private File dump(String name) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), ("dump " + name).getBytes());
        return f;
    }

    private void setCount(int count, long time) {
        prefs.setLastBugFeedCount(count);
        prefs.setLastBugFeedTime(time);
    }

    /** CrashReportPrefs keeps the preferences of the JVM's first test application. */
    private SharedPreferences store() throws Exception {
        Object o = prefs;
        // Walks three private fields down to the underlying SharedPreferences.
        for (String name : new String[] {"prefs", "prefs", "preferences"}) {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            o = f.get(o);
        }
        return (SharedPreferences) o;
    }

    /** No public signal marks the end of the upload thread: wait for its private flag. */
    private static void awaitUploadEnd() throws Exception {
        CrashDumpUploader up = CrashDumpUploader.getInstance();
        // Reads the flag while holding the uploader's own lock, every 20 ms for up to 10 s.
        Field flag = CrashDumpUploader.class.getDeclaredField("uploading"), lock = CrashDumpUploader.class.getDeclaredField("lock");
        flag.setAccessible(true);
        lock.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (lock.get(up)) {
                if (!flag.getBoolean(up)) return;
            }
            Thread.sleep(20);
        }
        fail("upload still running");
    }
}
