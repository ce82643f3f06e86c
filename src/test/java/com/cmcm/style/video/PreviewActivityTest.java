/*
 * Drives PreviewActivity with Robolectric's activity controller and package manager shadow to
 * check how it reacts to the installed locker version. install registers a package with an
 * optional activity, frames advances the main looper clock in 20 ms steps, and button finds the
 * control whose text and alpha the tests read. Version 45050241 is the threshold: at or above it
 * the activity starts the locker and finishes unless that start fails. Below it or when absent, it
 * shows Install or Update and sends clicks to the store, falling back to a browser when that start
 * fails.
 */
package com.cmcm.style.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.plug.livescreensdk.player.VideoStateListener;
import com.cmcm.plug.livescreensdk.widget.LiveScreenView;
import com.cmcm.style.video.widget.ThemeDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import locker.theme.l400000042.R;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    /**
     * The store link every click must carry.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.cmcm.locker&referrer=utm_source%3D400000042";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The optional activity lets intents to the package resolve when activity checking is on.
     */
    private void install(String pkg, int versionCode, String activity) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        if (activity != null) {
            ActivityInfo a = new ActivityInfo();
            a.packageName = pkg;
            a.name = activity;
            info.activities = new ActivityInfo[] {a};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void frames(int ms) {
        // Steps of 20 ms let each animation frame run in turn.
        for (int t = 0; t < ms; t += 20) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private static TextView button(PreviewActivity a) {
        return a.findViewById(R.id.theme_controll);
    }

    @Test
    public void previewShowsThemeVideoAndFollowsLifecycle() {
        // frames follow the looper's clock, so the highlight is seen mid-animation
        ShadowChoreographer.setPaused(true);
        ActivityController<PreviewActivity> c = Robolectric.buildActivity(PreviewActivity.class).setup();
        PreviewActivity a = c.get();
        ThemeDetail detail = a.findViewById(R.id.theme_detail);
        // The detail view shows a bitmap background.
        assertTrue(detail.getBackground() instanceof BitmapDrawable);
        // The video is the first child of the first page.
        ViewGroup page = (ViewGroup) ((ViewGroup) a.findViewById(R.id.theme_pages)).getChildAt(0);
        LiveScreenView video = (LiveScreenView) page.getChildAt(0);
        // With no locker installed the button offers Install.
        assertEquals("Install", button(a).getText().toString());
        assertFalse(a.isFinishing());
        assertTrue(video.isInit());

        frames(400);
        // Alpha below 1 means the highlight animation is running.
        assertTrue(button(a).getAlpha() < 1f);

        List<String> states = new ArrayList<>();
        // Replaces the view's listener to record only pauses and releases.
        video.setStateListener(new VideoStateListener() {
            public void onPreparing() {}
            public void onBuffering() {}
            public void onPlaying() {}
            public void onPaused() { states.add("paused"); }
            public void onCompleted() {}
            public void onReleased() { states.add("released"); }
        });
        c.pause().stop();
        assertEquals(List.of("paused"), states);
        frames(400);
        // While stopped the animation is stopped and alpha is back at 1.
        assertEquals(1f, button(a).getAlpha(), 0f);
        c.start().resume();
        assertTrue(video.isInit());
        frames(400);
        assertTrue(button(a).getAlpha() < 1f);
        c.pause().stop().destroy();
        // Destroy adds a second pause and the release, and the video is no longer initialised.
        assertEquals(List.of("paused", "paused", "released"), states);
        assertFalse(video.isInit());
    }

    @Test
    public void newEnoughLockerIsOpenedOnCreateAndOnClick() {
        // Exactly the threshold version.
        install("com.cmcm.locker", 45050241, null);
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("Apply", button(a).getText().toString());
        assertLockerIntent(shadowOf(a).getNextStartedActivity());
        button(a).performClick();
        assertLockerIntent(shadowOf(a).getNextStartedActivity());
        // No highlight runs when the locker is used.
        assertEquals(1f, button(a).getAlpha(), 0f);
    }

    private void assertLockerIntent(Intent i) {
        assertEquals("com.cmcm.locker.live.style_ACTION", i.getAction());
        assertEquals(app.getPackageName(), i.getStringExtra("extra_package"));
        // Type 3 and the tag identify this theme in the intent the locker receives.
        assertEquals(3, i.getIntExtra("extra_type", 0));
        assertEquals(400000042, i.getIntExtra("extra_tag", 0));
    }

    @Test
    public void missingOrOldLockerSendsToPlayStore() {
        // 0 means not installed; 45050240 is one below the threshold.
        for (int version : new int[] {0, 45050240}) {
            if (version > 0) install("com.cmcm.locker", version, null);
            PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
            assertEquals(version > 0 ? "Update" : "Install", button(a).getText().toString());
            assertNull(shadowOf(a).getNextStartedActivity());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // Cleared so that the click itself must write the minimum version.
            prefs.edit().clear().commit();
            button(a).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals("com.android.vending", i.getPackage());
            assertEquals(STORE, i.getDataString());
            assertEquals(45050241, prefs.getInt("pref_locker_min_version", 0));
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void failedStartsKeepPreviewOpenAndFallBackToBrowser() {
        // With checking on, starting an intent that resolves to no activity fails instead of being
        // recorded.
        shadowOf(app).checkActivities(true);
        install("com.android.browser", 1, "com.android.browser.BrowserActivity");
        // The locker has no activity, so its launch fails on create and the preview stays open.
        install("com.cmcm.locker", 45050241, null);
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Below the threshold the click goes to the store; with no store app installed that fails
        // and the browser gets the same link.
        install("com.cmcm.locker", 45050000, null);
        button(a).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.browser.BrowserActivity", i.getComponent().getClassName());
        assertEquals(STORE, i.getDataString());
        // Only one start is recorded.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(45050241, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_locker_min_version", 0));
    }
}
