/*
 * Receives info and debug messages; LogUtil forwards to it when set.
 */
package com.cmcm.plug.livescreensdk.core;

public interface Logger {
    void info(String TAG, String message);
    void debug(String TAG, String message);
}
