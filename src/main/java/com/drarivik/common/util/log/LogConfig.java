/*
 * Supplies KLog's Context, log directories, file-prefix flags and whether the external copy is
 * kept.
 */
package com.drarivik.common.util.log;

import android.content.Context;

public interface LogConfig {
	public Context getContext();
	public boolean isUiLog();
	public boolean isServiceLog();
	public boolean isCrashLog();
	public String getLogDir();
	public String getExternalLogDir();
	public boolean isPersistEnabled();
}
