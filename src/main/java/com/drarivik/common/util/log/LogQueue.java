/*
 * Bounded fair blocking buffer of 1000 records between producers and the dispatch thread; before
 * create or after release, push drops records and pop returns null.
 */
package com.drarivik.common.util.log;

import java.util.concurrent.ArrayBlockingQueue;

public class LogQueue {
	private ArrayBlockingQueue<LogRecord> items;
	
	public void push(LogRecord record) throws InterruptedException {
		if (items != null) {
			items.put(record);
		}
	}
	
	public LogRecord pop() throws InterruptedException {
		return items == null ? null : items.take();
	}
	
	public void create() {
		items = new ArrayBlockingQueue<LogRecord>(1000, true);
	}
	
	public void release() {
		if (items != null) {
			items.clear();
			items = null;
		}
	}
}
