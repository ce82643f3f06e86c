/*
 * A singleton LogConfig that supplies the application context and log switches read from
 * CrashGuard. It also gives a lazily built error directory under the app's files dir, no external
 * directory, and persistence turned on.
 */
package com.cmcm.style.video;

import android.content.Context;
import android.text.TextUtils;

import com.drarivik.common.util.log.LogConfig;

import java.io.File;

/**
 * 错误信息收集依赖的环境类 <br/>
 */
public class ErrorConfigProvider implements LogConfig {
    private static ErrorConfigProvider instance = null;
    private String errorDir = null;
    private String cachedValue = null;

    private ErrorConfigProvider() {
    }

    public static synchronized ErrorConfigProvider getInstance() {
        if (instance == null) {
            instance = new ErrorConfigProvider();
        }
        return instance;
    }

    @Override
    public Context getContext() {
        return StyleApplication.getInstance();
    }

    /**
     * UI, service and crash logging map to CrashGuard's main-process, enabled and initialized
     * flags.
     */
    @Override
    public boolean isUiLog() {
        return CrashGuard.isMainProcess();
    }

    @Override
    public boolean isServiceLog() {
        return CrashGuard.isEnabled();
    }

    @Override
    public boolean isCrashLog() {
        return CrashGuard.isInitialized();
    }

    @Override
    public String getLogDir() {
        // Built once, then cached for later calls. A files dir of "/data/user/0/p/files" gives
        // "/data/user/0/p/files/error". A null or empty path falls back to
        // "/data/data/<package>/files/error".
        if (errorDir == null) {
            String path = null;
            File file = StyleApplication.getInstance().getFilesDir();
            if (file != null) {
                path = file.getPath();
            }
            errorDir = (TextUtils.isEmpty(path)
                    ? ("/data/data/" + StyleApplication.getInstance().getPackageName() + "/files") : path ) + "/error";
        }
        return errorDir;
    }

    @Override
    public String getExternalLogDir() {
        return null;
    }

	@Override
	public boolean isPersistEnabled() {
		return true;
	}
}
