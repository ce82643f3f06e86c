/*
 * Tests CrashHandler, CrashHash and CrashClassifier. The first test runs the whole crash path:
 * uncaughtException writes a dump, records the crash time, sends a dump-key query to the local
 * server, uploads the dump in the background and passes the throwable to the default handler set
 * before init; a debuggable run keeps the dump local and adds logcat. Other tests cover the key
 * rules, the classifiers, pruning of old files and trimming. The init helper resets CrashHandler's
 * static flag before each use, and unzip is shared with CrashDumpUploaderTest.
 */
package com.cmcm.style.video;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.cmcm.style.video.prefs.CrashReportPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void crashIsDumpedReportedUploadedAndPassedOn() throws Exception {
        File uploads = tmp.newFolder();
        StandInServer server = new StandInServer(tmp.newFolder(), uploads);
        server.start();
        try {
            File dir = emptyDumpDir();
            List<Throwable> passed = new ArrayList<>();
            CrashHandler h = init(false, (t, e) -> passed.add(e));
            CrashReportPrefs prefs = CrashReportPrefs.getInstance(RuntimeEnvironment.getApplication());
            // A zero count and time let the throttle allow the upload.
            prefs.setLastBugFeedCount(0);
            prefs.setLastBugFeedTime(0);
            long before = System.currentTimeMillis();
            // An OutOfMemoryError in the cause chain calls for a thread dump.
            Throwable oom = new IllegalStateException("boom", new OutOfMemoryError("heap"));
            String key = CrashHash.computeCrashHash(oom);
            h.uncaughtException(Thread.currentThread(), oom);

            assertEquals(List.of(oom), passed);
            long t = 0;
            // The crash time lands in one of three slots, so the latest of them is taken.
            for (String s : new String[] {"one", "two", "three"}) t = Math.max(t, prefs.getLong("recent_crash_time_" + s, 0));
            assertTrue(t >= before);
            String q = server.getQueries().get(0);
            assertTrue(q, q.contains("dumpkey=" + key + "&prod_id=400000042&"));
            // The calc value must be the decimal CRC32 of the query URL up to "&calc=" followed by
            // a fixed suffix; c + 6 skips "&calc=".
            int c = q.indexOf("&calc=");
            CRC32 crc = new CRC32();
            crc.update(("http://dumpquery.example/dump/publicnet/querydumpkey.php?" + q.substring(0, c) + "&calc=examplecorp").getBytes());
            assertEquals(Long.toString(crc.getValue()), q.substring(c + 6));

            long end = System.currentTimeMillis() + 10000;
            while ((uploads.list().length == 0 || dir.list().length > 0) && System.currentTimeMillis() < end) Thread.sleep(50);
            assertEquals(0, dir.list().length);
            File zip = uploads.listFiles()[0];
            assertTrue(zip.getName(), zip.getName().startsWith("wallpaper_dump_" + key + "__" + CrashHandler.getPaddedAid() + "__1__"));
            // The upload is an archive holding crash.zip, which holds the dump itself.
            Map<String, String> dumps = unzip(unzip(Files.readAllBytes(zip.toPath())).get("crash.zip").getBytes("ISO-8859-1"));
            String name = dumps.keySet().iterator().next();
            assertTrue(name, name.matches("crash_1\\.0\\(1\\)_" + key + "__\\d{8}_\\d{6}\\.txt"));
            String text = dumps.get(name);
            for (String s : new String[] {"me=1.0(1)", "boom", "Caused by: java.lang.OutOfMemoryError: heap",
                    "at com.cmcm.style.video.CrashHandlerTest", "dumpkey=" + key, "attachinfo", "Thread["}) {
                assertTrue(s, text.contains(s));
            }
            // The attachinfo section begins with the thread dump.
            assertTrue(text.split("----attachinfo----")[1].trim().startsWith("Thread["));

            // debuggable: the dump stays on the device; a framework root cause brings the logcat
            h = init(true, (th, e) -> passed.add(e));
            Throwable fw = new RuntimeException("draw");
            // A top frame in android.view makes the root cause a framework one.
            fw.setStackTrace(new StackTraceElement[] {st("android.view.View", 1)});
            h.uncaughtException(Thread.currentThread(), new RuntimeException(fw));
            assertEquals(2, passed.size());
            // No further query was sent for the debuggable crash.
            assertEquals(1, server.getQueries().size());
            text = new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
            // The kept dump has the main log and no thread dump.
            assertTrue(text.contains("****** MAIN LOG ******") && !text.contains("Thread["));
        } finally {
            server.stop();
        }
    }

    @Test
    public void dumpKeyRules() {
        RuntimeException a = new RuntimeException("first"), b = new RuntimeException("second");
        b.setStackTrace(a.getStackTrace());
        // The message does not enter the key.
        assertEquals(CrashHash.computeCrashHash(a), CrashHash.computeCrashHash(b));
        // Hex inside braces in a class name is ignored, as is the hex after @ on the next line.
        assertEquals(key(st("a.B{1f2e}", 1)), key(st("a.B{9c}", 1)));
        assertEquals(key(st("a.B@1a2b3c4d", 1)), key(st("a.B@99887766", 1)));
        // Line numbers are ignored, but class names are not.
        assertEquals(key(st("a.B", 1)), key(st("a.B", 77)));
        assertNotEquals(key(st("a.B", 1)), key(st("a.C", 1)));
        // A frame under that package prefix wins over an earlier frame, while otherwise only the
        // top frame counts.
        assertEquals(key(st("a.B", 1), st("com.drarivik.X", 2)), key(st("com.drarivik.X", 2)));
        assertEquals(key(st("a.B", 1), st("c.D", 2)), key(st("a.B", 1)));
        // Null gives 1001 and an empty stack gives 1002.
        assertEquals("1001", CrashHash.computeCrashHash(null));
        assertEquals("1002", key());
    }

    @Test
    public void keyTellsExceptionClassesApartWithoutMessage() {
        // the key joins frame and exception class; a null message must not drop the class
        Throwable x = new IllegalArgumentException(), y = new IllegalStateException();
        y.setStackTrace(x.getStackTrace());
        assertNotEquals(CrashHash.computeCrashHash(x), CrashHash.computeCrashHash(y));
    }

    @Test
    public void classifierAndOldDumpRules() throws Exception {
        // Found even two causes deep.
        assertTrue(CrashClassifier.shouldDumpThreads(new RuntimeException(new RuntimeException(new OutOfMemoryError()))));
        assertFalse(CrashClassifier.shouldDumpThreads(new RuntimeException("x")));
        Throwable root = new Exception();
        root.setStackTrace(new StackTraceElement[] {st("com.android.internal.Foo", 1), st("a.B", 2)});
        // Logcat is wanted when the root cause's top frame is internal framework code, but not
        // when only a lower frame is.
        assertTrue(CrashClassifier.shouldCollectLogcat(new RuntimeException(root)));
        root.setStackTrace(new StackTraceElement[] {st("a.B", 1), st("android.os.Looper", 2)});
        assertFalse(CrashClassifier.shouldCollectLogcat(new RuntimeException(root)));

        // Files are crash_4 down to crash_0 in array order; the non-forced delete keeps three of
        // them, while the forced one removes all.
        File[] files = new File[5];
        for (int i = 0; i < 5; i++) files[i] = tmp.newFile("crash_" + (4 - i));
        CrashHandler.getInstance().deleteOldFiles(false, files);
        assertEquals(Set.of("crash_2", "crash_3", "crash_4"), Set.of(tmp.getRoot().list()));
        CrashHandler.getInstance().deleteOldFiles(true, tmp.getRoot().listFiles());
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void trimmingKeepsTheNewestDump() throws Exception {
        // Debuggable, so the dumps stay in the directory.
        CrashHandler h = init(true, (t, e) -> { });
        File dir = emptyDumpDir();
        // Three older dumps with key 9999999999 and earlier timestamps.
        for (int i = 1; i <= 3; i++) new File(dir, "crash_1.0(1)_9999999999__2020010" + i + "_000000.txt").createNewFile();
        h.uncaughtException(Thread.currentThread(), new RuntimeException("a"));
        String newest = null;
        // The dump from the first crash is the only one without that key.
        for (String n : dir.list()) if (!n.contains("_9999999999__")) newest = n;
        // The second crash trims the directory, and the newest earlier dump must survive it.
        h.uncaughtException(Thread.currentThread(), new IllegalStateException("b"));
        assertTrue(Set.of(dir.list()).toString(), new File(dir, newest).exists());
    }

    private static CrashHandler init(boolean debuggable, Thread.UncaughtExceptionHandler previous) throws Exception {
        // init runs once per process (static flag): reset it so that it takes this previous handler
        Field f = CrashHandler.class.getDeclaredField("initialized");
        f.setAccessible(true);
        f.set(null, false);
        Application app = RuntimeEnvironment.getApplication();
        // Marks the test application debuggable.
        if (debuggable) app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Installed before init so that init takes it as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        // Passes false where AnrCaptureTest passes true to start the watchdog.
        CrashHandler.getInstance().init(app, false);
        return CrashHandler.getInstance();
    }

    private static File emptyDumpDir() {
        File dir = new File(CrashHandler.getInstance().getDumpDir());
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        return dir;
    }

    /**
     * A throwable with the given frames and a fixed message; with no frames it yields 1002.
     */
    private static String key(StackTraceElement... s) {
        Throwable t = new RuntimeException("m");
        t.setStackTrace(s);
        return CrashHash.computeCrashHash(t);
    }

    private static StackTraceElement st(String cls, int line) {
        return new StackTraceElement(cls, "run", "F.java", line);
    }

    /**
     * Decodes each entry as ISO-8859-1 so a nested archive can be turned back into its exact
     * bytes.
     */
    static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> m = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) m.put(e.getName(), new String(in.readAllBytes(), "ISO-8859-1"));
        }
        return m;
    }
}
