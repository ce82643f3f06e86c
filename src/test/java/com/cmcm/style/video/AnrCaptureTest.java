/*
 * Checks that the crash handler's main-thread watchdog writes an ANR report when the main thread
 * stays blocked. The test runs on Robolectric's main thread and sleeps in a polling loop, so that
 * loop is the blockage, and the report's stack must show this test's method.
 */
package com.cmcm.style.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AnrCaptureTest {

    @Test
    public void blockedMainThreadIsWrittenAsAnrFile() throws Exception {
        // the app ran init once (static flag) without the watchdog: reset it to start one
        Field f = CrashHandler.class.getDeclaredField("initialized");
        f.setAccessible(true);
        f.set(null, false);
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication(), true);
        File dir = new File(CrashHandler.getAnrDir());
        String stack = "at " + getClass().getName() + ".blockedMainThread";
        long end = System.currentTimeMillis() + 15000;
        File[] anr;
        String text = "";
        // Every 100 ms for up to 15 s, rereads the first file in the ANR directory until it holds
        // this method's frame.
        while ((anr = dir.listFiles()) == null || anr.length == 0 || !(text = new String(Files.readAllBytes(anr[0].toPath()))).contains(stack)) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        String name = anr[0].getName();
        // The numeric field after the version must be at least 5000.
        assertTrue(name, name.matches("anr_1\\.0\\(1\\)_\\d+__\\d{8}_\\d{6}\\.txt") && Long.parseLong(name.split("_")[2]) >= 5000);
        assertTrue(text, text.contains("me=1.0(1)"));
        // Runs the tasks queued on the main looper while it was held up.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
