/*
 * Base screen for theme previews. onCreate makes the window fullscreen, loads the preview layout,
 * records the screen size and checks the locker app. If that app is installed at or above the
 * required version code, a tag broadcast is sent at once, and the activity finishes if the
 * broadcast succeeds. Otherwise the ThemeDetail control shows the status, and clicks lead either
 * to applying the theme or to the store page built from the subclass's getShareUrl and
 * getVersionCode. The ThemeDetail highlight runs from onResume and stops in onStop.
 */
package com.cmcm.style.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.cmcm.style.video.util.PackageUtil;
import com.cmcm.style.video.widget.HighlightTextView;
import com.cmcm.style.video.widget.ThemeDetail;

import locker.theme.l400000042.R;

public abstract class ThemeBaseActivity extends TrackedActivity implements View.OnClickListener {
    protected ThemeDetail mThemeDetail;
    /**
     * Defaults in portrait order, used until updateScreenSize runs.
     */
    private static int sScreenWidth = 480;
    private static int sScreenHeight = 800;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setFullscreen(true);
        setContentView(R.layout.activity_preview);

        updateScreenSize(this);

        mThemeDetail = findViewById(R.id.theme_detail);
        mThemeDetail.setOnThemeClickListener(this);

        // The status is computed once here for the initial UI; onClick recomputes it so that an
        // install or update made in the meantime is seen.
        LockerStatus status = getLockerStatus();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Records the first launch as a flag in default shared preferences.
        boolean launched = prefs.getBoolean("pref_launched", false);
        if (!launched) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_launched", true).apply();
        }

        mThemeDetail.setLockerStatus(status);
        mThemeDetail.setBlurBackground(getBlurWallpaper());

        // With the locker app ready, the broadcast is sent before the user acts, and success
        // closes the activity.
        if (status == LockerStatus.CanApply) {
            openLocker();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on other views are ignored; the cast below assumes the control is a
        // HighlightTextView.
        if (v.getId() == R.id.theme_controll) {
            LockerStatus status = getLockerStatus();
            switch (status) {
            case CanApply:
                ((HighlightTextView) v).stopHighlight();
                openLocker();
                break;
            case NeedUpdate:
            case UnInstall:
                openMarket(this, getShareUrl());
                // After the user is sent to the store, the required minimum version code is saved
                // to preferences.
                PreferenceManager.getDefaultSharedPreferences(ThemeBaseActivity.this).edit().putInt("pref_locker_min_version", 45050241).apply();
                break;
            }
        }
    }

    /**
     * The activity finishes only when the broadcast helper reports success; otherwise it stays
     * open and logs an error.
     */
    private void openLocker() {
        if (PackageUtil.sendTagBroadcast(this)) {
            finish();
        } else {
            Log.e("ThemeBaseActivity", "open locker failed");
        }
    }

    /**
     * Passing false only adds FLAG_FORCE_NOT_FULLSCREEN.
     */
    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Looks up a drawable named "blur_wallpaper" in this package and returns null when it is
     * absent, since getIdentifier then returns 0.
     */
    public Drawable getBlurWallpaper() {
        int id = getResources().getIdentifier("blur_wallpaper", "drawable", getPackageName());
        if (id == 0) {
            return null;
        }
        return getResources().getDrawable(id);
    }

    @Override
    protected void onStop() {
        if (mThemeDetail != null) {
            mThemeDetail.stopHighlight();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        if (mThemeDetail != null) {
            mThemeDetail.startHighlight();
        }
        super.onResume();
    }

    protected abstract String getShareUrl();

    protected abstract String getVersionCode();

    /**
     * Installed at or above the minimum version code gives CanApply, installed but older gives
     * NeedUpdate, and not installed gives UnInstall.
     */
    protected LockerStatus getLockerStatus() {
        if (PackageUtil.isPackageInstalled(this, "com.cmcm.locker")) {
            if (isLockerOutdated()) {
                return LockerStatus.NeedUpdate;
            } else {
                return LockerStatus.CanApply;
            }
        }
        return LockerStatus.UnInstall;
    }

    private boolean isLockerOutdated() {
        return PackageUtil.getVersionCode(this, "com.cmcm.locker") < 45050241;
    }

    public static int getScreenWidth() {
        return sScreenWidth;
    }

    public static int getScreenHeight() {
        return sScreenHeight;
    }

    /**
     * In landscape the metrics are swapped so width and height stay in portrait order: a 1920x1080
     * landscape display stores width 1080 and height 1920.
     */
    public static void updateScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sScreenWidth = dm.heightPixels;
            sScreenHeight = dm.widthPixels;
        } else {
            sScreenWidth = dm.widthPixels;
            sScreenHeight = dm.heightPixels;
        }
    }

    /**
     * A null context or URI does nothing. The view intent is pinned to the store app's package,
     * and if starting it throws, PackageUtil.openPlayStore is tried instead.
     */
    private void openMarket(Context context, String uri) {
        if (context == null || uri == null) {
            return;
        }
        Uri u = Uri.parse(uri);
        Intent t = new Intent(Intent.ACTION_VIEW, u);
        t.setPackage("com.android.vending");
        t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(t);
        } catch (Exception e) {
            PackageUtil.openPlayStore(this, "com.cmcm.locker", getVersionCode());
        }
    }

    public enum LockerStatus {
        UnInstall, NeedUpdate, CanApply
    }
}
