/*
 * Binds a preferences name to a PrefsStore opened with it and forwards every typed get and put
 * unchanged, so reads fall back to the given default when the key is absent and writes go straight
 * through.
 */
package com.cmcm.style.video.prefs;

import android.content.Context;

public class NamedPreferences {
	
	private String name = null;
	
	private PrefsStore prefs = null;
	
	public NamedPreferences(String preferencesName, Context context) {
		name = preferencesName;
		prefs = new PrefsStore(name, context);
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
}
