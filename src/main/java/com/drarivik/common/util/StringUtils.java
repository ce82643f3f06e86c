/*
 * Reports whether a string is null or has no characters.
 */
package com.drarivik.common.util;

public class StringUtils {
	public static boolean isEmpty(String text) {
		if (text == null || text.length() <= 0)
			return true;
		else
			return false;
	}
}
