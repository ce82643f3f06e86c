/*
 * Checks KLog end to end: records reach the console and numbered files in the configured log
 * directory, flush copies those files to shared storage only when it is mounted, and files rotate
 * once the current one reaches FULL bytes. Each test restarts KLog on an emptied directory, and
 * await polls a file because records reach it asynchronously.
 */
package com.drarivik.common.util.log;

import static org.junit.Assert.*;

import android.os.Environment;

import com.cmcm.style.video.ErrorConfigProvider;
import com.drarivik.common.util.log.LogDispatcher.LogAppender.ExternalFileAppender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KLogTest {
    /**
     * 3 * 1024 * 1024 = 3145728 bytes, the size at which the tests expect a log file to count as
     * full.
     */
    private static final long FULL = 3145728;
    private final File dir = new File(ErrorConfigProvider.getInstance().getLogDir());

    @Before
    public void restartKLog() {
        // each test's app runs KLog.init again in this JVM, leaving the old dispatcher on the old queue
        KLog.shutdown();
        dir.mkdirs();
        // Emptied so numbering restarts at android_log_1 in every test.
        for (File f : dir.listFiles()) f.delete();
        KLog.init(ErrorConfigProvider.getInstance());
    }

    @Test
    public void recordsGoToConsoleAndFilesAndFlushCopiesThem() throws Exception {
        // Expected to succeed even before anything is logged.
        assertTrue(KLog.flush());
        KLog.debug("T1", "d-msg");
        KLog.error("T2", "e-msg");
        KLog.logException("T3", new IllegalStateException("x-msg"));
        KLog.logWithCaller("c-msg");
        File log = new File(dir, "android_log_1");
        // Waits for the last record, which carries the caller's class, method and file, then
        // checks the earlier records in the same text.
        String text = await(log, "c-msg [ " + getClass().getName() + ".recordsGoToConsoleAndFilesAndFlushCopiesThem(KLogTest.java:");
        for (String s : new String[] {"[DEBUG ] d-msg [ T1 ]", "[ERROR ] e-msg [ T2 ]", "[INFO ] java.lang.IllegalStateException: x-msg"}) {
            assertTrue(text, text.contains(s));
        }
        // Console lines use a KLog.<LEVEL> tag and end with a space after the bracketed tag.
        assertTrue(ShadowLog.getLogsForTag("KLog.ERROR").stream().anyMatch(l -> l.msg.equals("e-msg [ T2 ] ")));
        assertTrue(ShadowLog.getLogsForTag("KLog.DEBUG").stream().anyMatch(l -> l.msg.equals("d-msg [ T1 ] ")));

        // A one-byte private database is planted so the copy below can show it is left out.
        File db = RuntimeEnvironment.getApplication().getDatabasePath("notes.db");
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), new byte[] {1});
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(KLog.flush());
        // Copies land in a phone subfolder of the external appender's log directory under the same
        // names.
        File copy = new File(ExternalFileAppender.getInstance(null).getLogDir() + "/phone/android_log_1");
        assertTrue(new String(Files.readAllBytes(copy.toPath())).contains("e-msg [ T2 ]"));
        // private databases stay out of shared storage
        assertFalse(new File(copy.getParent(), "notes.db").exists());
    }

    @Test
    public void flushWithoutExternalStorageWritesNothingOutsideTheApp() {
        // Leftovers are deleted first so the check reflects only this flush, which, without the
        // mounted state set, must create nothing there.
        File phone = new File("null/phone");
        File[] old = phone.listFiles();
        if (old != null) for (File f : old) f.delete();
        phone.delete();
        assertTrue(KLog.flush());
        assertFalse(phone.getAbsolutePath(), phone.exists());
    }

    @Test
    public void filesRotatePastThreeMegabytes() throws Exception {
        // android_log_1 is already full, so the next record opens android_log_2.
        fill("android_log_1", "one");
        KLog.error("T", "r1");
        await(new File(dir, "android_log_2"), "r1");
        assertEquals(FULL, new File(dir, "android_log_1").length());
        assertFalse(new File(dir, "android_log_3").exists());

        // With files 2 and 3 full, the next write rotates: old 2 becomes 1, old 3 becomes 2 and a
        // fresh 3 takes r2, so file 1 holds r1 and file 2 starts with "three".
        fill("android_log_2", null);
        fill("android_log_3", "three");
        KLog.error("T", "r2");
        assertFalse(await(new File(dir, "android_log_3"), "r2").contains("three"));
        assertTrue(head("android_log_1").contains("r1"));
        assertTrue(head("android_log_2").startsWith("three"));
    }

    /**
     * Creates or reuses the file, writes head at its start when given, then sets its length to
     * exactly FULL.
     */
    private void fill(String name, String head) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, name), "rw")) {
            if (head != null) f.write(head.getBytes());
            f.setLength(FULL);
        }
    }

    private String head(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), 0, 200);
    }

    /**
     * Rereads the whole file every 20 ms for up to 10 s, returning its text once it contains text;
     * otherwise fails with the last content seen.
     */
    private static String await(File f, String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        String s = "";
        while (System.currentTimeMillis() < end) {
            s = f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
            if (s.contains(text)) return s;
            Thread.sleep(20);
        }
        fail(f + " lacks " + text + ": " + s);
        return s;
    }
}
