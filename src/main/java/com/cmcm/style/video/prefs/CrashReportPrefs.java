/*
 * Keeps crash-reporting state in one shared preferences file named after the app package plus
 * "_preferences". Access goes through a lazily built singleton that wraps NamedPreferences. The
 * named helpers fix the keys for the last feedback count and time, a report-allowed flag, and a
 * three-slot ring of recent crash times.
 */
package com.cmcm.style.video.prefs;

import android.content.Context;

public class CrashReportPrefs {

	/**
	 * Set on every getInstance call, but read only when InstanceHolder is first loaded, so the
	 * singleton keeps the context from the first call.
	 */
	private static Context appContext = null;
	
	private NamedPreferences prefs = null;
	
	private CrashReportPrefs(Context context) {
		prefs = new NamedPreferences(context.getPackageName() + "_preferences", context);
	}

	private static class InstanceHolder {
		private static final CrashReportPrefs INSTANCE = new CrashReportPrefs(appContext);
	}
	
	public static CrashReportPrefs getInstance(Context context) {
		appContext = context.getApplicationContext();
		return InstanceHolder.INSTANCE;
	}
	
	public long getLong(String key, long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}
    
	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public void putLong(String key, long defaultValue) {
		prefs.putLong(key, defaultValue);
	}
    
	public void putInt(String key, int defaultValue) {
		prefs.putInt(key, defaultValue);
	}
    
    public int getLastBugFeedCount() {
    	return getInt("LastBugFeedCount", 0);
    }
    
    public void setLastBugFeedCount(int count) {
        putInt("LastBugFeedCount", count);
    }

	public long getLastBugFeedTime() {
		return getLong("LastBugFeedTime", 0);
	}

	public void setLastBugFeedTime(long time) {
		putLong("LastBugFeedTime", time);
	}
    
    /**
     * Overwrites the smallest of the three stored times, with ties going to the earlier slot.
     * Starting from all zeros, calls at 100, 200 and 300 fill slots one, two and three, and a
     * fourth call at 400 replaces slot one.
     */
    public void recordCrashTime(long now) {
        long time1 = getLong("recent_crash_time_one", 0);
        long time2 = getLong("recent_crash_time_two", 0);
        long time3 = getLong("recent_crash_time_three", 0);
        
        if ((time1 <= time2) && (time1 <= time3)) {
            putLong("recent_crash_time_one", now);
        } else if ((time2 <= time1) && (time2 <= time3)) {
            putLong("recent_crash_time_two", now);
        } else {
            putLong("recent_crash_time_three", now);
        }
    }

    /**
     * True until something stores false under this key.
     */
    public boolean isReportAllowed() {
        return getBoolean("isAllowedReportInfo", true);
    }

}
