/*
 * Holds one log entry whose fields the dispatcher reads directly; toString joins level, tag and
 * message with spaces, e.g. "3000 Net timeout".
 */
package com.drarivik.common.util.log;

public class LogRecord {
	public int level;
	public String tag;
	public String message;
	
	public LogRecord(int level, String tag, String message) {
		this.level = level;
		this.tag = tag;
		this.message = message;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(level);
		builder.append(" ");
		builder.append(tag);
		builder.append(" ");
		builder.append(message);
		return builder.toString();
	}
}
