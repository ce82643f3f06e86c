/*
 * Checks that the Robolectric-built application has already registered itself as the instance and
 * context, installed CrashHandler and made KLog flushable, and that CrashGuard reports the main
 * process once given its name.
 */
package com.cmcm.style.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.cmcm.plug.livescreensdk.base.AppContext;
import com.drarivik.common.util.log.KLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StyleApplicationTest {

    @Test
    public void onCreateSetsUpLoggingCrashHandlerAndContext() throws Exception {
        StyleApplication app = (StyleApplication) RuntimeEnvironment.getApplication();
        assertSame(app, StyleApplication.getInstance());
        assertSame(app, AppContext.currentContext());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The test expects flush to succeed right after startup, showing logging is already set
        // up.
        assertTrue(KLog.flush());
        CrashGuard.markMainProcess(app.getApplicationInfo().processName);
        assertTrue(CrashGuard.isMainProcess());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
