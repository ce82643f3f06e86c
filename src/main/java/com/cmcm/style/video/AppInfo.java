/*
 * Static helpers report the package name and version from the package manager, a fixed channel and
 * build string, and whether the device has more than one CPU core. The version lookups swallow any
 * failure and return null or -1 instead.
 */
package com.cmcm.style.video;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

/**
 * 应用信息<br/>
 */
public class AppInfo {
	/**
	 * Computed once when the class loads, by probing sysfs.
	 */
	public static boolean isMultiCore = detectMultiCore();

	public static String getPackageName(Context context) {
		// The package comes from the context itself, so any context of this app gives the same
		// result.
		return new ComponentName(context, context.getClass()).getPackageName();
	}

	public static String getVersionName(Context context) {
		ComponentName cm = new ComponentName(context, context.getClass());
		String versionStr = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(cm.getPackageName(), 0);
			// Versions 1.2 and 12 give "1.2(12)". The value stays null if the lookup throws.
			versionStr = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
		} catch (Exception e) {
		}
		
		return versionStr;
	}
	
	public static int getVersionCode(Context context) {
		ComponentName cm = new ComponentName(context, context.getClass());
		int versionCode = -1;
		try {
			versionCode = context.getPackageManager().getPackageInfo(cm.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}

		return versionCode;
	}
	
	public static String getChannel() {
		return "Release";
	}
	
	public static int getBuildNumber() {
		return 0;
	}

	/**
	 * 获取渠道和版本号的组合字符串
	 * 
	 * @return String
	 */
	public static String getVersionString() {
		// With the fixed values above, this is always "Release(0)".
		return getChannel() + "(" + getBuildNumber() + ")";
	}

	/**
	 * 设备是否多核
	 */
	public static boolean detectMultiCore() {
		// True only when a cpu1 directory exists, meaning a second core is listed.
		return new File("/sys/devices/system/cpu/cpu1").isDirectory();
	}

}
