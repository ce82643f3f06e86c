/*
 * Copies files with plain stream I/O: copyDirectory creates the destination, then passes each
 * direct child of the source to copyFile, which streams bytes in 4 KB chunks and logs failures
 * through KLog.
 */
package com.drarivik.common.util;

import com.drarivik.common.util.log.KLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
	/**
	 * 复制文件夹下的直接子项（不递归）
	 * @param srcDirName 源文件夹  
	 * @param destDirName 目标文件夹  
	 * @return 如果源文件夹和目标文件夹都存在返回true，否则返回false  
	 */    
	public static boolean copyDirectory(String srcDirName, String destDirName) {
		boolean bool = true;
		File srcDir = new File(srcDirName);
		File destDir = new File(destDirName);
		// mkdirs runs before the check, so a missing destination is created first; the result only
		// reflects whether both directories exist, not whether each copy worked.
		destDir.mkdirs();
		if (srcDir.exists() && srcDir.isDirectory() && destDir.exists() && destDir.isDirectory()) {
			File [] files = srcDir.listFiles();
			if (files != null) {
				for (File file : files) {
					// A child that cannot be opened as a file makes copyFile log and return false,
					// and the loop continues with the next child.
					copyFile(file.getAbsolutePath(), destDirName + File.separator + file.getName());
				}
			}
		} else {
			bool = false;
		}
		return bool;
	}

	/**
	 * 复制单个文件
	 */
	public static boolean copyFile(String oldPath, String newPath) {
		boolean bool = false;
	    FileInputStream inStream = null;
	    FileOutputStream fs = null;
	    try {
			int byteRead = 0;  
			inStream = new FileInputStream(oldPath);  
			// Without the append flag an existing target is truncated, so its old contents are
			// replaced.
			fs = new FileOutputStream(newPath);  
			byte[] buffer = new byte[1024 * 4];
			// read returns -1 at end of stream; writing only byteRead bytes keeps a short last
			// chunk from copying stale buffer bytes.
			while ((byteRead = inStream.read(buffer)) != -1) {  
				fs.write(buffer, 0, byteRead);  
			}
			bool = true;
		} catch(IOException e) {
			if (e != null)
				KLog.error("FileUtils", "FileUtils.copyFile error : " + e.getMessage());
		} finally {
			// Each stream is closed on its own so a failed close on one still lets the other
			// close; close errors do not change the result.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
				}
			}
		}
		return bool;
	}
}
