/*
 * Loads each asset font once and shares it; locking on the map keeps concurrent callers from
 * creating the same font twice.
 */
package com.cmcm.style.video.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {
	private static final Hashtable<String, Typeface> CACHE = new Hashtable<String, Typeface>();

	public static Typeface getTypeface(Context context, String font) {
		synchronized (CACHE) {
			if (!CACHE.containsKey(font)) {
				try {
					Typeface t = Typeface.createFromAsset(context.getAssets(), font);
					CACHE.put(font, t);
				} catch (Exception e) {
					// Failures are not cached, so the next call retries.
					return null;
				}
			}
			return CACHE.get(font);
		}
	}
}
