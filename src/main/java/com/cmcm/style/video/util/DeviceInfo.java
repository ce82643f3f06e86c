/*
 * Reads device facts: model and brand from system properties, the Android ID, storage stats for
 * the data partition, the default launcher's label, and a dp-to-pixel conversion.
 */
package com.cmcm.style.video.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.Settings;

import com.cmcm.style.video.StyleApplication;

public final class DeviceInfo {

	public static String getModel() {
		String model = "";
		try {
			// Returns "unknown" when the property is unset, but the empty string if reading it
			// throws.
			model = SystemProperties.get("ro.product.model", "unknown");
		} catch (Exception e) {
		}
		return model;
	}

	public static String getBrand() {
		String brand = "";
		try {
			brand = SystemProperties.get("ro.product.brand", "unknown");
		} catch (Exception e) {
		}
		return brand;
	}

	public static String getAndroidId() {
		String androidId = ""; 
		try {
			// Uses the application singleton's resolver; any failure yields the empty string.
			androidId = Settings.System.getString(StyleApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		return androidId;
	}

    public static StorageUtil.StorageStats getDataStorage() {
        // May be null when StorageUtil cannot stat the data directory.
        return StorageUtil.getStorageStats(Environment.getDataDirectory());
    }

    /**
	 * 获取桌面名字.
     *
     * @param context Context
     * @return 桌面的名字.
     */
	public static String getLauncherName(Context context) {
		// Stays null for a null context, a missing package manager or an unresolvable home
		// activity; the empty string means no default is chosen.
		String launcherName = null;

		if (context != null) {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				ResolveInfo resolveInfo = pm.resolveActivity(
						intent,PackageManager.MATCH_DEFAULT_ONLY);
				// the system resolver belongs to the "android" package when no default launcher is set
				if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
					if (resolveInfo.activityInfo.packageName.equals("android")) {
						launcherName = "";
					} else {
						launcherName = resolveInfo.activityInfo.loadLabel(pm).toString();
					}
				}
			}
		}
		return launcherName;
	}

	public static int dpToPx(Context context, float dp) {
		Resources r = context.getResources();
		// Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.625 gives
		// 26.25 + 0.5 = 26.75, so 26.
		return (int) (dp * r.getDisplayMetrics().density + 0.5f);
	}
}
