/*
 * Consumer side of the logging pipeline: one DispatchThread takes records from the shared LogQueue
 * and gives each to every registered appender whose level it meets. start registers the internal
 * file and console appenders, refresh adds the external file appender and lowers all levels to
 * debug, and stop closes and clears them and interrupts the thread. File appenders open a stream
 * per record, choosing a rotating file each time.
 */
package com.drarivik.common.util.log;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.drarivik.common.util.FileUtils;
import com.drarivik.common.util.log.LogDispatcher.LogAppender.ConsoleAppender;
import com.drarivik.common.util.log.LogDispatcher.LogAppender.ExternalFileAppender;
import com.drarivik.common.util.log.LogDispatcher.LogAppender.InternalFileAppender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LogDispatcher {
	private final LogQueue queue;
	/**
	 * Static, so every LogDispatcher shares it; each read and change holds its lock.
	 */
	private static ArrayList<LogAppender> appenders = new ArrayList<LogAppender>();
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
	
	private DispatchThread thread = null;
	
	public LogDispatcher(LogQueue queue) {
		this.queue = queue;
	}
	
	public void start(LogConfig config) {
		synchronized (appenders) {
			// persist appender
			InternalFileAppender logFileAppender = InternalFileAppender.getInstance(config);
			addAppender(logFileAppender);

			// console appender
			addAppender(ConsoleAppender.instance);
			
			// A thread object starts only once, so a new DispatchThread is built after stop nulls
			// the old one.
			if (thread == null) {
				thread = new DispatchThread();
			}
			try {
				if (!thread.isAlive()) {
					thread.start();
				}
			} catch (IllegalThreadStateException e) {
			}
		}
	}
	
	public void stop() {
		synchronized (appenders) {
			for (LogAppender appender : appenders) {
				appender.close();
			}
			appenders.clear();
			
			// The interrupt makes the blocking take in LogQueue.pop throw, which ends the dispatch
			// loop.
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
		}
	}
	
	public void refresh(LogConfig config) {
		synchronized (appenders) {
			// persist appender
			if (config.isPersistEnabled()) {
				// The contains check keeps repeated flush calls from registering the singleton
				// twice.
				if (!appenders.contains(ExternalFileAppender.getInstance(config)))
					addAppender(ExternalFileAppender.getInstance(config));
				
				// Runs on each flush with persistence on, refreshing the external phone copy from
				// the internal logs.
				cleanOldLogs(config);
			}
			
			for (LogAppender appender : appenders) {
				// 1000 is debug, so afterwards every appender passes all records; before this they
				// take only info (2000) and error (3000).
				appender.setLevel(1000);
			}
		}
	}
	
	private void dispatch(LogRecord record) {
		synchronized (appenders) {
			int level = record.level;
			String tag = record.tag;
			String message = record.message;
			for (LogAppender appender : appenders) {
				// close runs regardless of the level check, so a file appender holds its stream
				// for one record only. Example: a 1000 record before refresh skips both file and
				// console, which sit at 2000.
				if (level >= appender.getLevel() && appender.open()) {
					appender.append(level, tag, message);
				}
				appender.close();
			}
		}
	}
	
	/**
	 * Zero or less means the current time; writeRecord always passes 0.
	 */
	private static String formatTime(long time) {
		Date date;
		if (time > 0) {
			date = new Date(time);
		} else {
			date = new Date();
		}
		return dateFormat.format(date);
	}
	
	private static boolean addAppender(LogAppender appender) {
		synchronized (appenders) {
			return appenders.add(appender);
		}
	}
	
	/**
	 * Empties <external>/phone, then copies the direct children of the internal log directory into
	 * it; does nothing when the external directory is unknown.
	 */
	private static void cleanOldLogs(LogConfig config) {
		String externalDir = ExternalFileAppender.getInstance(config).getLogDir();
		if (externalDir == null) {
			return;
		}
		String phonePath = externalDir + "/phone";
		String internalPath = InternalFileAppender.getInstance(config).getLogDir();
		
		File phoneDir = new File(phonePath);
		File[] files = phoneDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		
		FileUtils.copyDirectory(internalPath, phonePath);
	}
	
	public class DispatchThread extends Thread {
		@Override
		public void run() {
			super.run();
			
			try {
				LogRecord record;
				// pop blocks while the queue is empty and returns null only when no queue exists;
				// any exception, including the interrupt from stop, ends the thread.
				while (true) {
					record = queue.pop();
					if (record != null) {
						dispatch(record);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * level is the minimum record level an appender writes; 1000, 2000 and 3000 are debug, info
	 * and error.
	 */
	public static abstract class LogAppender {
		private int level;

		public void setLevel(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}
		
		public abstract void append(int level, String tag, String message);
		public abstract boolean open();
		public abstract void close();
		
		/**
		 * Builds time, bracketed level, message and bracketed tag, ending in a carriage return
		 * before println's separator; level 3000, tag Net, message timeout gives "<time> [ERROR ]
		 * timeout [ Net ] ". Levels other than 2000 and 3000 print as DEBUG.
		 */
		protected static void writeRecord(int level, String tag, String message, OutputStream stream) {
			PrintWriter out = new PrintWriter(stream);
			if (out != null) {
				StringBuffer sBuffer = new StringBuffer();
				sBuffer.append(formatTime(0));
				sBuffer.append(" [");
				if (level == 3000) {
					sBuffer.append("ERROR");
				} else if (level == 2000) {
					sBuffer.append("INFO");
				} else {
					sBuffer.append("DEBUG");
				}
				sBuffer.append(" ] ");
				sBuffer.append(message);
				sBuffer.append(" [ ");
				sBuffer.append(tag);
				sBuffer.append(" ] ");
				sBuffer.append("\r");
				out.println(sBuffer.toString());
				out.flush();
			}
		}
		
		public static class ConsoleAppender extends LogAppender {
			
			public static final ConsoleAppender instance = new ConsoleAppender();

			private ConsoleAppender() {
				setLevel(2000);
			}

			@Override
			public boolean open() {
				return true;
			}

			@Override
			public void close() {
			}
			
			@Override
			public void append(int level, String tag, String message) {
				if (level >= getLevel()) {
					StringBuilder builder = new StringBuilder();
		            builder.append(message);
		            builder.append(" [ ");
		            builder.append(tag);
		            builder.append(" ] ");
					// Levels map by range: 3000 and above to Log.e, 2000 up to Log.i, 1000 up to
					// Log.d, lower levels are not printed.
					if (level >= 3000) {
						Log.e("KLog.ERROR", builder.toString());
					} else if(level >= 2000) {
						Log.i("KLog.INFO", builder.toString());
					} else if (level >= 1000) {
						Log.d("KLog.DEBUG", builder.toString());
					}
				}
			}

		}
		
		public static class ExternalFileAppender extends FileAppender {
			
			private static ExternalFileAppender instance = null;
			
			public static synchronized ExternalFileAppender getInstance(LogConfig config) {
				if (instance == null) {
					instance = new ExternalFileAppender(config);
				}

				return instance;
			}
			
			private ExternalFileAppender(LogConfig config) {
				super(config);
			}

			@Override
			public String getLogDir() {
				// The default external path is used only when storage is mounted and no directory
				// was set; otherwise the stored value, possibly null, is returned.
				if ("mounted".equals(Environment.getExternalStorageState()) 
						&& TextUtils.isEmpty(logDir)) {
					logDir = Environment.getExternalStorageDirectory() + "/cm_wallpaper/log";
				}
				return logDir;
			}
		}
		
		public static class InternalFileAppender extends FileAppender {
			
			private static InternalFileAppender instance = null;

			private Context context = null;

			private InternalFileAppender(LogConfig config) {
				super(config);
				
				context = config.getContext();
			}

			public static synchronized InternalFileAppender getInstance(LogConfig config) {
				if (instance == null) {
					instance = new InternalFileAppender(config);
				}

				return instance;
			}
			
			@Override
			public String getLogDir() {
				// Derives <files dir>/logs once and caches it; if getFilesDir gives nothing it
				// builds the path from the package name.
				if (TextUtils.isEmpty(logDir)) {
					String data = null;
					File fmDir = context.getFilesDir();
					if (fmDir != null) {
						data = fmDir.getPath();
					}
					if (TextUtils.isEmpty(data))
						data = "/data/data/" + context.getPackageName() + "/files";

					logDir = data + "/logs";
				}
				return logDir;
			}
		}
		
		public static abstract class FileAppender extends LogAppender {
			protected OutputStream stream = null;

			protected String logDir = null;
			
			protected final String filePrefix;
			
			public String getLogDir() {
				return logDir;
			}
			
			public void setLogDir(String logDir) {
				this.logDir = logDir;
			}
			
			/**
			 * The prefix follows the first true flag in the order crash, UI, service; with
			 * singleton subclasses only the first getInstance config decides it.
			 */
			private FileAppender(LogConfig config) {
				setLevel(2000);
				
				if (config.isCrashLog()) {
					filePrefix = "android_crash_log_";
				} else if (config.isUiLog()) {
					filePrefix = "android_ui_log_";
				} else if (config.isServiceLog()) {
					filePrefix = "android_service_log_";
				} else {
					filePrefix = "android_log_";
				}
			}

			// Picks the first of three rotating log files under 3 MB; when all are full, shifts them down and reuses the last.
			private File findLogFile() {
				File result = null;
				int i = 1;
				if (getLogDir() != null) {
					File logdir = new File(getLogDir());
					if (!logdir.exists()) {
						logdir.mkdirs();
					}
					if (logdir.exists()) {
						File file;
						for (i = 1; i <= 3; ++i) {
							file = new File(getLogDir(), filePrefix + i);
							if (!file.exists() || (file.exists() && file.length() < 3145728L)) {
								result = file;
								break;
							}
						}
						if (i > 3) {
							// All three full: prefix1 is deleted, 2 becomes 1, 3 becomes 2, and
							// name 3 is reused, so with android_log_1 to 3 all at the limit the
							// record goes to a new empty android_log_3.
							for (i = 1; i <= 3; ++i) {
								file = new File(getLogDir(), filePrefix + i);
								if (i == 1) {
									file.delete();
								} else {
									file.renameTo(new File(getLogDir(), filePrefix + (i - 1)));
								}
							}
							result = new File(getLogDir(), filePrefix + 3);
						}
					}
				}
				return result;
			}
			
			@Override
			public boolean open() {
				boolean result = false;
				try {
					File file = findLogFile();
					if (file != null) {
						// Opens in append mode only if no stream is held; because dispatch closes
						// after each record, it normally opens afresh on the file chosen now.
						if (stream == null) {
							stream = new FileOutputStream(file, true);
						}
						result = true;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			public void close() {
				if (stream != null) {
					try {
						stream.close();
						stream = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			
			@Override
			public void append(int level, String tag, String message) {
				try {
					// A null stream means open failed, so the record is dropped.
					if (stream != null) {
						if( level >= getLevel()) {
							writeRecord(level, tag, message, stream);
							stream.flush();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}
}
