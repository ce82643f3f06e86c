/*
 * Sets up process-wide services when the app starts and keeps a list of live activities. onCreate
 * reads the current process name first, because the crash guard and crash handler are configured
 * from it. It then brings up logging, services, the crash reporter and the stats reporter, and
 * finally attaches AppContext for the video SDK. Activities are added and removed through
 * synchronized methods on one shared list, and when the last one goes the app asks the framework
 * to trim memory.
 */
package com.cmcm.style.video;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.cmcm.plug.livescreensdk.base.AppContext;
import com.cmcm.style.video.prefs.CrashReportPrefs;
import com.cmcm.style.video.util.DeviceInfo;
import com.drarivik.common.kinfoc.InfocReporter;
import com.drarivik.common.util.log.KLog;
import com.xsj.crasheye.Crasheye;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StyleApplication extends Application {
    private static StyleApplication sInstance;
    private List<Activity> mActivities = new ArrayList<Activity>();
    private long mStartTime = 0L;
    private String mProcessName = "";

    /**
     * Returns the instance the constructor registered; if none exists yet it constructs one, which
     * registers itself.
     */
    public static StyleApplication getInstance() {
        if(sInstance == null) {
            sInstance = new StyleApplication();
        }
        return sInstance;
    }

    public StyleApplication() {
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read before CrashGuard.markMainProcess and the CrashHandler init, which both depend on
        // it.
        mProcessName = readProcessName();

        mStartTime = System.currentTimeMillis();
        CrashGuard.markMainProcess(mProcessName);

        KLog.init(ErrorConfigProvider.getInstance());
        KLog.flush();
        ServiceInitializer.init(this);
        ViewConfiguration.get(this);

        initCrasheye();
        CrashHandler.getInstance().init(this, CrashGuard.isMainProcess());
        // The reporting permission comes from saved prefs and is applied right after the reporter
        // is initialised.
        boolean isAllowRep = CrashReportPrefs.getInstance(this).isReportAllowed();
        InfocReporter.init(this);
        InfocReporter.setReportAllowed(isAllowRep);

        // AppContext must be attached so that CacheFiles and LiveScreenView can reach the files
        // directory.
        AppContext.attach(this);
    }

    /**
     * The user identifier is set only for a non-empty Android ID; device and locale extras are
     * added before init so they are in place when the reporter starts.
     */
    private void initCrasheye() {
        String androidId = DeviceInfo.getAndroidId();
        if(!TextUtils.isEmpty(androidId)) {
            Crasheye.setUserIdentifier(androidId);
        }

        Crasheye.DEBUG = false;
        Crasheye.setLogging(1000);
        Crasheye.setAppVersion(AppInfo.getVersionName(this));
        Crasheye.addExtraData("brand", Build.BRAND);
        Crasheye.addExtraData("board", Build.BOARD);
        Crasheye.addExtraData("model", Build.MODEL);
        Crasheye.addExtraData("manufacturer", Build.MANUFACTURER);
        Locale locale = Locale.getDefault();
        if(locale != null) {
            Crasheye.addExtraData("country", locale.getCountry());
            Crasheye.addExtraData("language", locale.getLanguage());
        }

        Crasheye.init(this, "YOUR_CRASHEYE_APP_KEY");
    }

    public String getCurrentProcessName() {
        return mProcessName;
    }

    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Every access to mActivities locks on the list itself.
     */
    public int getActivityCount() {
        synchronized(mActivities) {
            return mActivities.size();
        }
    }

    /**
     * The most recently added activity counts as the top one; an empty list gives "".
     */
    public String getTopActivityName() {
        synchronized(mActivities) {
            return mActivities.isEmpty()?"":mActivities.get(mActivities.size() - 1).getClass().getName();
        }
    }

    /**
     * /proc/self/cmdline holds NUL-terminated arguments with no newline, so readLine returns the
     * whole content and trim() strips the trailing NULs, which sort below space. Example:
     * "com.app:remote\0" becomes "com.app:remote". A missing file, empty content or any read error
     * falls back to ApplicationInfo.processName.
     */
    public String readProcessName() {
        File cmdline = new File("/proc/self/cmdline");
        String processName;
        if(cmdline.exists() && !cmdline.isDirectory()) {
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(cmdline)));
                String line = reader.readLine();
                if(!TextUtils.isEmpty(line)) {
                    processName = line.trim();
                } else {
                    if(reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    processName = this.getApplicationInfo().processName;
                }
            } catch (Exception e) {
                e.printStackTrace();
                processName = this.getApplicationInfo().processName;
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        } else {
            processName = this.getApplicationInfo().processName;
        }

        return processName;
    }

    public void addActivity(Activity activity) {
        synchronized(mActivities) {
            mActivities.add(activity);
        }
    }

    /**
     * Returns null when the platform returns null or throws one of the three caught exceptions.
     */
    public File getExternalFilesDirSafe() {
        File dir = null;
        try {
            dir = super.getExternalFilesDir(null);
        } catch (NullPointerException e) {
            ;
        } catch (SecurityException e) {
            ;
        } catch (ArrayIndexOutOfBoundsException e) {
            ;
        }

        return dir;
    }

    /**
     * Emptying the list triggers trimMemory, and so does removing an absent activity when the list
     * is already empty.
     */
    public void removeActivity(Activity activity) {
        synchronized(mActivities) {
            mActivities.remove(activity);
            if(mActivities.size() == 0) {
                this.trimMemory();
            }

        }
    }

    /**
     * Reaches hidden framework classes through reflection: it gets the current ActivityThread,
     * then its application thread, then calls scheduleTrimMemory with TRIM_MEMORY_COMPLETE. Any
     * failure is only printed.
     */
    public void trimMemory() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Class<?> iApplicationThread = Class.forName("android.app.IApplicationThread");
            Method currentActivityThread = activityThreadClass.getMethod("currentActivityThread");
            Method getApplicationThread = activityThreadClass.getMethod("getApplicationThread");
            Method scheduleTrimMemory = iApplicationThread.getMethod("scheduleTrimMemory", Integer.TYPE);
            Object activityThread = currentActivityThread.invoke(null);
            Object applicationThread = getApplicationThread.invoke(activityThread);
            scheduleTrimMemory.invoke(applicationThread, ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
