/*
 * Uploads crash, minidump and ANR files on a background thread, rate-limited by a count and a
 * timestamp kept in CrashReportPrefs. upload() checks the report environment, then claims a
 * reentrancy flag under a lock and starts the worker. The worker lists the dumps, applies the
 * throttle and hands each kind to groupAndSend. groupAndSend groups files by the name part before
 * "__", and zipAndUpload zips each group, uploads it, and deletes the sources on success. The flag
 * is cleared in finally so that later calls can run again.
 */
package com.cmcm.style.video;

import com.cmcm.style.video.prefs.CrashReportPrefs;
import com.cmcm.style.video.util.PathUtil;
import com.cmcm.style.video.util.ReportUploader;
import com.cmcm.style.video.util.ZipUtil;
import com.drarivik.common.util.ReportEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Crash dump文件上传器 <br/>
 * 
 * dump文件上传策略:<br/>
 * 1. 未达到3次时，距离上次上传至少30分钟 2. 达到3次后，距离上次上传至少24小时，并重新计数<br>
 */

public class CrashDumpUploader {
	private static CrashDumpUploader instance = null;
	/**
	 * Read and written only while holding lock, so at most one worker runs at a time.
	 */
	private boolean uploading = false; // 重入标志
	private Object lock = new Object(); // 同步锁

	private CrashDumpUploader() {
	}

	public static synchronized CrashDumpUploader getInstance() {
		if (instance == null) {
			instance = new CrashDumpUploader();
		}
		return instance;
	}

	/*
	 * 满足以下条件之一就上传 1. 未达到3次，且距离上次上传超过半个小时
	 * 
	 * 2. 已达到3次，且距离上次上传超过24小时
	 */
	public void upload() {
		if (!ReportEnvironment.isReady(StyleApplication.getInstance()) || !ReportEnvironment.isAllowed(StyleApplication.getInstance())) {
			return;
		}
		
		// Check and set happen in one locked block so two concurrent callers cannot both start a
		// worker.
		synchronized (lock) {
			if (uploading) {
				return;
			} else {
				uploading = true;
			}
		}

		new Thread() {
			@Override
			public void run() {
				try {
					File[] crashDumps = CrashHandler.getInstance()
							.listDumpFiles(CrashHandler.getInstance().getDumpDir(), "crash_");
					File[] miniDumps = CrashHandler.getInstance()
							.listDumpFiles(
									CrashHandler.getMiniDumpDir(),
									"md_");
					File[] anrDumps = CrashHandler.getInstance()
							.listDumpFiles(CrashHandler.getAnrDir(), "anr_");

					// 没有报告就返回
					if (((crashDumps == null || crashDumps.length == 0)
							&& (miniDumps == null || miniDumps.length == 0)
							&& (anrDumps == null || anrDumps.length == 0))) {
						return;
					}

					boolean upload = false;

					int lastUploadCount = CrashReportPrefs.getInstance(
							StyleApplication.getInstance())
							.getLastBugFeedCount();
					long lastUploadTime = CrashReportPrefs.getInstance(
							StyleApplication.getInstance())
							.getLastBugFeedTime();
					long currentTime = System.currentTimeMillis();

					// At count 3 with the last upload 25 hours ago, the upload goes ahead and the
					// count resets to 0, not 1. At count 1, an upload 10 minutes after the last is
					// skipped; one 40 minutes after goes ahead and the count becomes 2.
					if (lastUploadCount >= 3) { // 已达到3次，24小时后才能再发
						// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
						if (currentTime - lastUploadTime >= 24 * 60 * 60 * 1000) { // 超过24小时，那么重新计数
							upload = true;

							CrashReportPrefs.getInstance(
									StyleApplication.getInstance())
									.setLastBugFeedCount(0);
						}
					} else {
						if (currentTime - lastUploadTime >= 30 * 60 * 1000) { // 30分钟之内不允许上传
							CrashReportPrefs.getInstance(
									StyleApplication.getInstance())
									.setLastBugFeedCount(lastUploadCount + 1);

							upload = true;
						}
					}

					// The time is stored before sending, so a failed send still counts toward the
					// throttle.
					if (upload) {
						// 设置上报时间、次数
						CrashReportPrefs.getInstance(
								StyleApplication.getInstance())
								.setLastBugFeedTime(currentTime);

						// The same padded id is embedded in the name of every zip sent in this
						// pass.
						String content = CrashHandler.getPaddedAid();

						// 发送crash dump文件
						groupAndSend(crashDumps, "wallpaper_dump_", content);
						// 发送mini dump文件
						groupAndSend(miniDumps, "wallpaper_minidump_", content);
						// 发送anr文件
						groupAndSend(anrDumps, "wallpaper_anr_", content);
					}
				} catch (Exception e) {
				} finally {
					synchronized (lock) {
						uploading = false;
					}
				}
			}
		}.start();
	}

	/**
	 * 按进程+模块分类上报log
	 */
	private void groupAndSend(File[] logFiles, String prefix, String content) {
		if (logFiles == null) {
			return;
		}
		
		// 按进程分类crashDumps
		Map<String, String> groups = new HashMap<String, String>();
		for (File file : logFiles) {
			String filename = file.getName();
			// "a_b__1.dmp" groups under key "a_b". A name with no "__", or with more than one, is
			// used whole as its key.
			String[] nameParts = filename.split("__");
			if (nameParts != null && nameParts.length == 2) {
				filename = nameParts[0];
			}

			if (groups.containsKey(filename)) {
				String f = groups.get(filename);
				// Paths are joined with the literal "*?*", which the regex [*][?][*] later splits
				// on.
				groups.put(filename, f + "*?*" + file.toString());
			} else {
				groups.put(filename, file.toString());
			}

		}

		Iterator<String> iterator = groups.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();

			// 日志压缩上传
			String module = "0";
			// The module is the third underscore part only when the key has 3 or 5 parts.
			// "crash_x_3" gives "3" and the tag "wallpaper_dump_3"; any other shape gives "0".
			String[] keyParts = key.split("_");
			if (null != keyParts) {
				if (3 == keyParts.length) {
					module = keyParts[2];
				} else if (5 == keyParts.length) {
					module = keyParts[2];
				}
			}

			try {
				// 成功上传的将被删除
				String values = groups.get(key);
				if (values != null) {
					String[] paths = values.split("[*][?][*]");
					if (paths != null) {
						File[] files = new File[paths.length];
						for (int i = 0; i < paths.length; i++) {
							files[i] = new File(paths[i]);
						}

						// Every kind, not only ANR, is zipped in the ANR directory.
						zipAndUpload(files, CrashHandler.getAnrDir(), prefix + module, content);
					}
				}
			} catch (Exception e) {
				// 忽略单组上传失败
			}
		}
	}

	/**
	 * zip并上传文件
	 */
	private void zipAndUpload(File[] dumpFiles, String path, String tag,
			String content) {
		if (dumpFiles == null || dumpFiles.length == 0) {
			return;
		}

		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		String zipPath = getZipPath(path);
		if (zipPath != null) {
			File zipFile = new File(zipPath);
			// crash.zip is reused for each group. Deleting it before zipping clears any leftover;
			// it is deleted again after upload whatever the result.
			zipFile.delete();
			if (ZipUtil.zipFiles(dumpFiles, zipFile)) {
				String tmpTime = null;
				try {
					SimpleDateFormat formater = new SimpleDateFormat(
							"yyyyMMdd_HHmmss");
					tmpTime = formater.format(new Date());
				} catch (Exception e) {
				}
				// The name has the form tag__content__versionCode__yyyyMMdd_HHmmss.zip.
				String uploadName = tag + "__" + content + "__" + AppInfo.getVersionCode(StyleApplication.getInstance()) + "__" + tmpTime + ".zip";
				// Sources are deleted only after a successful upload, so failed groups are retried
				// on a later pass.
				if (ReportUploader.uploadReport(uploadName, zipFile)) {
					// 发送后删除本地文件
					CrashHandler.getInstance().deleteOldFiles(true, dumpFiles);
				}
			}
			zipFile.delete();
		}
	}

	private String getZipPath(String path) {
		String name = "crash.zip";
		// A null path gives null, which makes zipAndUpload skip zipping.
		return path != null ? PathUtil.withTrailingSeparator(path) + name : path;
	}

}
