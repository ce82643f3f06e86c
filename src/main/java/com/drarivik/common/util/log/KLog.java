/*
 * Static front end of the logging pipeline: messages go through LogEnqueuer into the shared
 * LogQueue, and the LogDispatcher thread drains it to the appenders. init needs a config with a
 * Context, because the queue only accepts records after create; flush then lowers appender levels
 * to debug and enables the external copy. Any exception while enqueueing triggers shutdown and
 * init with the last config.
 */
package com.drarivik.common.util.log;

import com.drarivik.common.util.log.LogDispatcher.LogAppender;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class KLog {

	private static LogConfig config;
	
	private static LogQueue queue = new LogQueue();
	private static LogEnqueuer enqueuer = new LogEnqueuer(queue);
	private static LogDispatcher dispatcher = new LogDispatcher(queue);
	private static boolean initialized = false;
	
	public static void init(LogConfig config) {
		if (config == null)
			return;
		
		synchronized (KLog.class) {
			KLog.config = config;
			if (KLog.config.getContext() == null) {
				initialized = false;
				return;
			}
			
			// Directories are set on the singleton appenders before the dispatcher starts, so the
			// first record already has a target.
			LogAppender.InternalFileAppender.getInstance(KLog.config).setLogDir(KLog.config.getLogDir());
			LogAppender.ExternalFileAppender.getInstance(KLog.config).setLogDir(KLog.config.getExternalLogDir());
			initialized = true;

			queue.create();
			enqueuer.start();
			dispatcher.start(config);
		}
	}
	
	public static void shutdown() {
		synchronized (KLog.class) {
			enqueuer.stop();
			dispatcher.stop();
			queue.release();
			initialized = false;
			config = null;
		}
	}
	
	private static void restart() {
		// The config is captured first because shutdown sets KLog.config to null.
		LogConfig config = KLog.config;
		if (config != null) {
			shutdown();
			init(config);
		}
	}
	
	public static boolean flush() {
		synchronized (KLog.class) {
			if (!initialized)
				return false;
			
			enqueuer.resume();
			dispatcher.refresh(config);
			return true;
		}
	}
	
	public static void debug(String tag, String msg) {
		try {
			enqueuer.debug(tag, msg);
		} catch (Exception e) {
			e.printStackTrace();
			
			restart();
		}
	}
	
	public static void logException(String tag, Throwable throwable) {
		StringWriter sw = new StringWriter();
		// The full stack trace is recorded at info level (2000), not error.
		throwable.printStackTrace(new PrintWriter(sw));
		try {
			enqueuer.info(tag, sw.toString());
		} catch (Exception e) {
			e.printStackTrace();
			
			restart();
		}
	}
	
	public static void logWithCaller(String msg) {
		error(getCallerLocation(), msg);
	}
	
	public static void error(String tag, String msg) {
		try {
			enqueuer.error(tag, msg);
		} catch (Exception e) {
			e.printStackTrace();
			
			restart();
		}
	}
	
	/**
	 * Skips frames until past KLog.java and any UserSdkLog.java or KUserSdkLog.java frames, then
	 * formats the next frame as class.method(file:line); returns an empty string if none remains.
	 */
	private static String getCallerLocation() {
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		
		boolean findIt = false;
		StringBuffer buffer = new StringBuffer();
		for (StackTraceElement ele : stackTraceElements) {
			String filename = ele.getFileName();
			if ("KLog.java".equals(filename)) {
				findIt = true;
				continue;
			}
			if (!findIt)
				continue;
			
			if ("UserSdkLog.java".equals(filename) 
					|| "KUserSdkLog.java".equals(filename)) {
				findIt = true;
				continue;
			}
			
			buffer.append(ele.getClassName());
			buffer.append(".");
			buffer.append(ele.getMethodName());
			buffer.append("(");
			buffer.append(ele.getFileName());
			buffer.append(":");
			buffer.append(ele.getLineNumber());
			buffer.append(")");
			break;
		}
		return buffer.toString();
	}
}
