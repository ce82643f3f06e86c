/*
 * Producer side of the logging pipeline: debug, info and error wrap the message in a LogRecord of
 * level 1000, 2000 or 3000 and push it onto the shared LogQueue, which blocks while it is full.
 */
package com.drarivik.common.util.log;

public class LogEnqueuer {
	private final LogQueue queue;
	
	public LogEnqueuer(LogQueue queue) {
		this.queue = queue;
	}
	
	public void debug(String tag, String message) throws InterruptedException {
		enqueue(1000, tag, message);
	}
	
	public void info(String tag, String message) throws InterruptedException {
		enqueue(2000, tag, message);
	}
	
	public void error(String tag, String message) throws InterruptedException {
		enqueue(3000, tag, message);
	}
	
	private void enqueue(int level, String tag, String message) throws InterruptedException {
		if (queue != null) {
			LogRecord record = new LogRecord(level, tag, message);
			queue.push(record);
		}
	}
	
	public void start() {
	}
	
	public void stop() {
	}
	
	public void resume() {
	}
}
