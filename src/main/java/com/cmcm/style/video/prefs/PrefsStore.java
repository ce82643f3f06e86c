/*
 * Wraps one private-mode SharedPreferences file, opened in the constructor, with typed reads that
 * return the default for a missing key and with single-key writes.
 */
package com.cmcm.style.video.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

	private String name = null;
	private SharedPreferences preferences = null;
	
	public PrefsStore(String preferenceName, Context context) {
		this.open(preferenceName, context, Context.MODE_PRIVATE);
	}

	private void open(String preferenceName, Context context, int mode) {
		preferences = context.getSharedPreferences(preferenceName, mode);
		name = preferenceName;
	}
	
	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}
	
	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	/**
	 * Each put opens its own editor, so two puts are two separate writes rather than one atomic
	 * batch.
	 */
	public void putLong(String key, long value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		commitEditor(editor);
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		commitEditor(editor);
	}

    /**
     * apply, available from API 9, updates memory at once and writes to disk in the background;
     * older releases fall back to the blocking commit.
     */
    private void commitEditor(SharedPreferences.Editor editor) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
