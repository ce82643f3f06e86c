/*
 * Wraps package-manager lookups and intent launches so failures become return values (false, null,
 * 0 or -1) instead of exceptions. The installed-package check decides which browser the store
 * opener targets, and both launchers go through startActivitySafely.
 */
package com.cmcm.style.video.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import locker.theme.l400000042.R;

public class PackageUtil {
    /**
     * Any exception from startActivity, such as no matching activity, yields false.
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public static boolean isPackageInstalled(Context context, String packageName) {
        return getApplicationInfo(context, packageName) != null;
    }

    public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        // An empty name or any lookup failure, including an unknown package, gives null.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(packageName, 0);
                if (info != null) {
                    return info.applicationInfo;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static int getVersionCode(Context context, String pkName){
        if (!TextUtils.isEmpty(pkName)) {
            // Only NameNotFoundException is caught; an unknown package logs a stack trace and
            // returns 0.
            Context thisContext = context.getApplicationContext();
            PackageInfo pi = null;
            try {
                pi = thisContext.getPackageManager().getPackageInfo(pkName, 0);
                return pi != null ? pi.versionCode : 0;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

	/**
	 * Starts an activity rather than sending a broadcast: the custom action carries the caller's
	 * package, type 3 and the theme tag. NEW_TASK lets a non-activity context launch it.
	 */
	public static boolean sendTagBroadcast(Context context) {
		if (context == null) {
			return false;
		}
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		String ACTION = "com.cmcm.locker.live.style_ACTION";
		intent.setAction(ACTION);
		intent.putExtra("extra_package", context.getPackageName());
		intent.putExtra("extra_type", 3);
		intent.putExtra("extra_tag", getThemeTag(context));
		return startActivitySafely(context, intent);
	}

	/**
	 * -1 marks a missing context or resources; otherwise the value comes from the theme_tag
	 * integer resource.
	 */
	public static int getThemeTag(Context context) {
		if (context != null && context.getResources() != null) {
			return context.getResources().getInteger(R.integer.theme_tag);
		} else {
			Log.e(PackageUtil.class.getSimpleName(), "Error Tag !");
			return -1;
		}
	}

	public static boolean openPlayStore(Context context, String packageName, String campaignId) {
		if (context == null || TextUtils.isEmpty(packageName)) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The campaign id goes into the referrer as utm_source, with "=" pre-encoded as %3D. The
		// id itself is not encoded, so a null id appears as the text null.
		intent.setData(Uri
				.parse("https://play.google.com/store/apps/details?id="
						+ packageName + "&referrer=utm_source%3D"
						+ campaignId));
		// Targets the stock browser when it is installed; otherwise the system picks the handler
		// for the URL.
		if (isPackageInstalled(context, "com.android.browser")) {
			intent.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PackageUtil.startActivitySafely(context, intent);
	}
}
