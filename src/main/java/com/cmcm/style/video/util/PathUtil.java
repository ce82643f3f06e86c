/*
 * Normalises a directory path so callers can append file names directly.
 */
package com.cmcm.style.video.util;

import com.drarivik.common.util.StringUtils;

import java.io.File;

public class PathUtil {
	
	/**
     * 保证以文件分隔符结尾.
     *
     * @param path 文件路径.
     * @return 带文件分隔符的路径.
     */
	public static String withTrailingSeparator(String path) {
		if (StringUtils.isEmpty(path)) {
			path = File.separator;
		} else {
			// For example, "/sdcard" becomes "/sdcard/", and a path already ending in the
			// separator is returned as is.
			if (path.charAt(path.length() - 1) != File.separatorChar) {
				path = path + File.separatorChar;
			}
		}
		return path;
	}

}
