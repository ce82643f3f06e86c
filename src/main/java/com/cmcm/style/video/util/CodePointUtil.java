/*
 * Turns one Unicode code point into a string, using two chars above U+FFFF.
 */
package com.cmcm.style.video.util;

public class CodePointUtil {
	
	public static String codePointToString(int codepoint) {
		char[] chars = Character.toChars(codepoint);
		return String.copyValueOf(chars);
	}

}
