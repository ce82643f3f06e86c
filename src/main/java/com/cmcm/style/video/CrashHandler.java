/*
 * Installs itself as the process-wide uncaught exception handler. On a crash it writes a report
 * file to the dump directory, then, unless the app is debuggable, reports the crash key and starts
 * an upload, and finally passes the crash to the handler that was installed before it. init must
 * run first, because it fills the static fields that getDeviceInfo and the file names read:
 * version strings, the DeviceInfo.getAndroidId() value and its padded form, application flags and
 * channel. dumpKey is set by saveCrashLog from CrashHash and read afterwards by uploadPendingDump,
 * so the save must come before the report. With the anr flag, ANR logs from AnrWatcher are written
 * to a separate directory with the same header.
 */
package com.cmcm.style.video;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcm.style.video.prefs.CrashReportPrefs;
import com.cmcm.style.video.service.CrashReportService;
import com.cmcm.style.video.util.DeviceInfo;
import com.cmcm.style.video.util.PathUtil;
import com.cmcm.style.video.util.StoragePathUtil;
import com.cmcm.style.video.util.StorageUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Handler that was the default before init replaced it; uncaughtException forwards to it as
     * its last step.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance;
    /**
     * Makes init run at most once per process; nothing here sets it back to false.
     */
    private static boolean initialized = false;
    private static String me;
    private static String codeMe;
    private static String aid;
    /**
     * Stays null until init runs, so getPaddedAid returns "" before then.
     */
    private static String paddedAid = null;
    /**
     * ApplicationInfo flags copied in init; 0 before init, which makes isDebuggable false.
     */
    private static int appFlags = 0;

    /**
     * Key of the most recent crash file: "0" until saveCrashLog sets it from CrashHash, or to a
     * fixed fallback if that fails; uploadPendingDump sends whatever value it holds.
     */
    private static String dumpKey = "0";
    /**
     * dumpDir is computed on the first getDumpDir call and then cached, while the minidump and ANR
     * paths are rebuilt on every call.
     */
    private static boolean dumpDirSet = false;
    private static String dumpDir = null;
    private static String channel = null;

    /**
     * Padded device id from getPaddedImei, written into each report as imei(uuid); stays "" if the
     * lookup fails.
     */
    private String imei = "";

    public static String getMiniDumpDir() {
        return StoragePathUtil.getStorageDir() + "minidump/";
    }

    public static String getAnrDir() {
        return StoragePathUtil.getStorageDir() + "anr/";
    }

    public String getDumpDir() {
        if (!dumpDirSet) {
            dumpDir = StoragePathUtil.getStorageDir() + "dump/";
            dumpDirSet = true;
        }
        return dumpDir;
    }

    /**
     * @return the android id, left-padded with zeros to 32 characters
     */
    public static String getPaddedAid() {
        return (paddedAid != null) ? paddedAid : "";
    }

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls get the same
     * object.
     */
    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }

        return instance;
    }

    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();

        // The telephony service can report no device id, in which case "" is returned.
        return (deviceId != null) ? deviceId : "";
    }

    /**
     * Left-pads the device id with zeros to 32 characters, e.g. a 15-digit id gets 17 zeros; an id
     * of 32 or more characters is returned unpadded, and a null context yields null.
     */
    public static String getPaddedImei(Context context) {
        if (context == null) {
            return null;
        }

        String imei = getImei(context);
        int length = (imei != null) ? imei.length() : 0;

        StringBuilder paddedImei = new StringBuilder();
        for (int i = 0; i < (32 - length); i++) {
            paddedImei.append('0');
        }
        if (imei != null) {
            paddedImei.append(imei);
        }

        return paddedImei.toString();
    }
    /**
     * @param context application context
     * @param anr whether to also record ANR logs
     */
    public void init(Context context, boolean anr) {
        // Only the first call does anything; later calls return at once, even with a different anr
        // flag.
        if (initialized) {
            return;
        }

        initialized = true;

        // Every static value is reset to "" or 0 first, so a failure partway through the try below
        // still leaves defined values for the report.
        aid = "";
        paddedAid = "";

        codeMe = "";
        me = "";
        appFlags = 0;
        try {
            channel = AppInfo.getChannel();
            // The current default handler is saved before this one replaces it, so
            // uncaughtException can chain to it.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            me = AppInfo.getVersionName(context);
            codeMe = AppInfo.getVersionString();

            aid = DeviceInfo.getAndroidId();
            // Padded the same way as in getPaddedImei: a value of length n gets 32 - n leading
            // zeros. When getAndroidId returns null, paddedAid stays "".
            if (aid != null) {
                StringBuilder paddedAidBuilder = new StringBuilder();
                int length = aid.length();
                for (int i = 0; i < (32 - length); i++) {
                    paddedAidBuilder.append('0');
                }
                paddedAidBuilder.append(aid);
                paddedAid = paddedAidBuilder.toString();
            }

            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo != null) {
                appFlags = appInfo.flags;
            }

            // A failure reading the device id leaves imei as it was and does not stop the rest of
            // init.
            try {
                imei = getPaddedImei(context);
            } catch (Exception e) {

            }
            if (imei == null) {
                imei = "";
            }
        } catch (Exception e) {
            // Any failure above blanks the identity strings; the handler stays installed if
            // setDefaultUncaughtExceptionHandler had already run.
            me = aid = paddedAid = codeMe = "";
            channel = "";
        }

        // Registered only when anr is true; each ANR that AnrWatcher reports is saved by
        // saveAnrLog, with the reported time cost in the file name.
        if (anr) {
            AnrWatcher.getInstance().setListener(new AnrWatcher.AnrListener() {
                @Override
                public void onAnr(String log, long timeCost) {
                    saveAnrLog(log, timeCost);
                }
            });
        }
    }

    /**
     * Writes the device info header, a blank line and the ANR log to
     * anr_<me>_<timeCost>__<yyyyMMdd_HHmmss>.txt. Any exception is printed and dropped, so a
     * failed write never reaches the listener.
     */
    private void saveAnrLog(String content, long time) {
        try {
            // keep only the three newest files
            deleteOldFiles(false, listDumpFiles(getAnrDir(), "anr_"));

            // create the directory if it does not exist
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // mkdir creates only the last path level, so if the storage directory is missing, the
            // FileWriter below throws and the catch drops the log.
            File parent = new File(getAnrDir());
            if (parent != null && !parent.exists()) {
                parent.mkdir();
            }
            // The "__" before the timestamp is the marker that deleteOldFiles sorts on.
            File f = new File(getAnrDir()
                    + "anr_" + me + "_" + time
                    + "__" + stamp + ".txt");
            if (f != null) {
                FileWriter writer = new FileWriter(f);
                if (writer != null) {
                    String print = getDeviceInfo()  + "\n\n";
                    print += content;
                    writer.write(print);
                    writer.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With isSpaceChecking every file is deleted; otherwise, when there are more than three, sorts
     * them by the part of the name from its last "__" on and deletes all but the last three.
     */
    public void deleteOldFiles(boolean isSpaceChecking, File[] files) {
        // A null array is a no-op; listDumpFiles returns one for a missing directory or when no
        // name matches.
        if (files != null) {
            if (isSpaceChecking) {
                for (File f : files) {
                    f.delete();
                }
            } else if (files.length > 3) {
                // Names end in "__" and a yyyyMMdd_HHmmss timestamp, so that part orders them by time.
                Arrays.sort(files, new Comparator() {
                    public int compare(Object f1, Object f2) {
                        return compareFiles((File) f1, (File) f2);
                    }

                    public int compareFiles(File f1, File f2) {
                        String n1 = f1.getName(), n2 = f2.getName();
                        // lastIndexOf("__") + 1 keeps one underscore, so the sort key is
                        // "_yyyyMMdd_HHmmss.txt", whose fixed-width digits sort in time order. A
                        // name without "__" gives -1 + 1 = 0 and is compared whole.
                        return n1.substring(n1.lastIndexOf("__") + 1).compareTo(n2.substring(n2.lastIndexOf("__") + 1));
                    }
                });
                // After the ascending sort the oldest files come first; e.g. five files give
                // delNum 2, which leaves the three newest. Callers prune before writing their new
                // file, so a directory can hold four files right after a write.
                int delNum = files.length - 3;
                for (int i = 0; i < delNum; i++) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Builds "totalPss/dalvikPss/nativePss/otherPss/maxMemory/stats", where stats is the
     * comma-joined private otherStats array of Debug.MemoryInfo, read by reflection. If that field
     * cannot be read, the trace is printed and the last part is empty.
     */
    private static String getMemInfo() {
        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);

        StringBuffer buffer = new StringBuffer(128);
        try {
            Field otherStats = mi.getClass().getDeclaredField("otherStats");
            otherStats.setAccessible(true);
            int[] otherStatsArr = (int[]) otherStats.get(mi);
            if (otherStatsArr != null && otherStatsArr.length > 0) {
                int i = 0;
                for (; i < otherStatsArr.length; i++) {
                    buffer.append(otherStatsArr[i]);
                    if (i < otherStatsArr.length - 1) {
                        buffer.append(',');
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return
                mi.getTotalPss() + "/" + mi.dalvikPss + "/" + mi.nativePss + "/"
                        + mi.otherPss + "/" + Runtime.getRuntime().maxMemory() + "/"
                        + buffer.toString();
    }

    /**
     * Counts the entries in /proc/self/fd: 0 if that path is missing, -2 if it is not a directory,
     * and -1 if listing throws, including when listFiles returns null and .length fails.
     */
    private static int getOpenFdCount() {
        try {
            File fddir = new File("/proc/self/fd");
            if (!fddir.exists()) {
                return 0;
            }
            if (!fddir.isDirectory()) {
                return -2;
            }

            return fddir.listFiles().length;
        } catch (Exception e) {
        }

        return -1;
    }

    /**
     * System property keys read by getDeviceInfo, each with "unknown" as the value used when the
     * property is unset.
     */
    static String SYSPROP_BOARD = "ro.product.board", SYSPROP_BOOTLOADER = "ro.bootloader",
            SYSPROP_BRAND = "ro.product.brand", SYSPROP_CPU_ABI =
            "ro.product.cpu.abi", SYSPROP_CPU_ABI2 = "ro.product.cpu.abi2",
            SYSPROP_DEVICE = "ro.product.device", SYSPROP_DISPLAY = "ro.build.display.id",
            SYSPROP_FINGERPRINT = "ro.build.fingerprint", SYSPROP_HARDWARE =
            "ro.hardware", SYSPROP_HOST = "ro.build.host", SYSPROP_ID = "ro.build.id",
            SYSPROP_MANUFACTURER = "ro.product.manufacturer", SYSPROP_MODEL = "ro.product.model",
            SYSPROP_PRODUCT = "ro.product.name", SYSPROP_RADIO = "gsm.version.baseband",
            SYSPROP_TAGS = "ro.build.tags", SYSPROP_TYPE = "ro.build.type",
            SYSPROP_USER = "ro.build.user", SYSPROP_CODENAME =
            "ro.build.version.codename", SYSPROP_INCREMENTAL =
            "ro.build.version.incremental", SYSPROP_RELEASE =
            "ro.build.version.release", SYSPROP_SDK = "ro.build.version.sdk";

    /**
     * Builds the key=value header shared by crash and ANR files from the fields set in init,
     * system properties, locale, StyleApplication state, memory and fd counts, launcher and
     * storage. runtime is milliseconds since StyleApplication's recorded start time, and Root is
     * always 0.
     */
    private String getDeviceInfo() {
        Context c = StyleApplication.getInstance().getApplicationContext();
        StorageUtil.StorageStats stats = DeviceInfo.getDataStorage();
        String storage = "";
        // storage is "available/total" bytes, or empty when DeviceInfo returns no stats.
        if (stats != null) {
            storage = stats.availableBytes + "/" + stats.totalBytes;
        }

        return
                "-----infromation----\n" + "me=" + me + "\n" + "codeme=" + codeMe + "\n"
                        + "appflags=" + appFlags + "\n" + "debug="
                        + String.valueOf((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) + "\n"
                        + "imei(uuid)=" + imei + "\n" + "aid=" + aid + "\n" + "board=" + SystemProperties
                        .get(SYSPROP_BOARD, "unknown") + "\n" + "bootloader=" + SystemProperties
                        .get(SYSPROP_BOOTLOADER, "unknown") + "\n" + "brand=" + SystemProperties
                        .get(SYSPROP_BRAND, "unknown") + "\n" + "cpu_abi=" + SystemProperties
                        .get(SYSPROP_CPU_ABI, "unknown") + "\n" + "cpu_abi2=" + SystemProperties
                        .get(SYSPROP_CPU_ABI2, "unknown") + "\n" + "device=" + SystemProperties
                        .get(SYSPROP_DEVICE, "unknown") + "\n" + "display=" + SystemProperties
                        .get(SYSPROP_DISPLAY, "unknown") + "\n" + "fingerprint=" + SystemProperties
                        .get(SYSPROP_FINGERPRINT, "unknown") + "\n" + "hardware=" + SystemProperties
                        .get(SYSPROP_HARDWARE, "unknown") + "\n" + "host=" + SystemProperties
                        .get(SYSPROP_HOST, "unknown") + "\n" + "id=" + SystemProperties
                        .get(SYSPROP_ID, "unknown") + "\n" + "manufacturer=" + SystemProperties
                        .get(SYSPROP_MANUFACTURER, "unknown") + "\n" + "model=" + SystemProperties
                        .get(SYSPROP_MODEL, "unknown") + "\n" + "product=" + SystemProperties
                        .get(SYSPROP_PRODUCT, "unknown") + "\n" + "radio=" + SystemProperties
                        .get(SYSPROP_RADIO, "unknown") + "\n" + "tags=" + SystemProperties
                        .get(SYSPROP_TAGS, "unknown") + "\n" + "type=" + SystemProperties
                        .get(SYSPROP_TYPE, "unknown") + "\n" + "user=" + SystemProperties
                        .get(SYSPROP_USER, "unknown") + "\n" + "codename=" + SystemProperties
                        .get(SYSPROP_CODENAME, "unknown") + "\n" + "incremental=" + SystemProperties
                        .get(SYSPROP_INCREMENTAL, "unknown") + "\n" + "release=" + SystemProperties
                        .get(SYSPROP_RELEASE, "unknown") + "\n" + "sdk=" + SystemProperties
                        .get(SYSPROP_SDK, "unknown") + "\n" + "language=" + Locale.getDefault()
                        .getLanguage() + "\n" + "channel=" + channel + "\n" + "actnumber="
                        + StyleApplication.getInstance().getActivityCount() + "\n" + "foregact="
                        + StyleApplication.getInstance().getTopActivityName() + "\n" + "meminfo="
                        + getMemInfo() + "\n" + "nativefd=" + getOpenFdCount() + "\n" + "runtime="
                        + (System.currentTimeMillis() - StyleApplication.getInstance()
                        .getStartTime()) + "\n" + "Launcher="
                        + DeviceInfo.getLauncherName(c) + "\n" + "Root="
                        + Integer.toString(0) + "\n" + "storage="
                        + storage + "\n" + "procname=" +
                        StyleApplication.getInstance().getProcessName();
    }

    /**
     * Runs logcat with the given arguments plus -f to a temp file in the app cache and waits for
     * it to exit. Returns at most the last 301 lines, each prefixed by a tab and ended by a
     * newline; any throwable before the final loop returns "".
     */
    private String getLogcat(String args) {
        StringBuilder outputBuilder = new StringBuilder();
        final ArrayList<String> output = new ArrayList<String>();
        try {
            File tempDir = StyleApplication.getInstance().getCacheDir();
            File logFile = new File(tempDir, "logcat_txt.temp");

            // Deleting any earlier temp file first means the read sees only this run's output.
            if (logFile.exists()) {
                logFile.delete();
            }
            try {
                // An IOException from starting logcat is ignored; the FileReader below then throws
                // because the file was deleted, and the outer catch returns "".
                Process process = Runtime.getRuntime().exec("logcat " + args + " -f " + logFile.getAbsolutePath());
                process.waitFor();
                process.destroy();
            } catch (IOException e) {
            }

            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // The head is dropped before adding, which gives a sliding window: once 301 lines
                // are held, each new line evicts the oldest, so the count never exceeds 301.
                if (output.size() > 300) {
                    output.remove(0);
                }
                output.add(line);
            }
            reader.close();
            logFile.delete();

            for (String str : output) {
                outputBuilder.append("\t" + str + "\n");
            }
        } catch (Throwable e) {
        }
        return outputBuilder.toString();
    }

    /**
     * Both buffers are dumped (-d) in threadtime format, with -t 600 capping each at its last 600
     * lines, which getLogcat trims further to 301.
     */
    private String getMainAndSystemLog() {
        String mainLog = getLogcat("-d -v threadtime -b main -t 600");
        String systemLog = "****** SYSTEM LOG ******" + getLogcat("-d -v threadtime -b system -t 600");
        return "****** MAIN LOG ******\n" + mainLog + "\n\n" + systemLog;
    }

    /**
     * Writes crash_<me>_<dumpKey>__<stamp>.txt with device info, the localized message, the stack
     * trace of each throwable along the getCause chain, the dump key and crashStr when it is
     * non-empty. Returns the same text without the dump-key section; on an exception it prints it
     * and returns the text built so far.
     */
    private String saveCrashLog(Throwable crashThrowable, String crashStr) {
        String crashInfomation = "";
        try {
            // keep only the three newest dump files
            deleteOldFiles(false, listDumpFiles(getInstance().getDumpDir(), "crash_"));

            // 获取Crash文件名
            try {
                // dumpKey is set before the file name is built, so the name, the dumpkey line in
                // the body and the later uploadPendingDump call all use this key.
                dumpKey = CrashHash.computeCrashHash(crashThrowable);
            } catch (Exception e) {
                // Falls back to a fixed key so that the file is still written when hashing fails.
                dumpKey = "1000";
            }

            // 创建缺省目录
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File parent = new File(getDumpDir());
            if (parent != null && !parent.exists()) {
                parent.mkdir();
            }
            File f =
                    new File(getDumpDir() + "crash_" + me + "_" + dumpKey + "__"
                            + stamp + ".txt");
            if (f != null) {
                FileWriter writer = new FileWriter(f);
                if (writer != null) {
                    // 输出机器信息
                    crashInfomation += getDeviceInfo();

                    crashInfomation += "\n\n----exception localized message----\n";
                    String message = crashThrowable.getLocalizedMessage();
                    if (message != null) {
                        crashInfomation += message;
                    }
                    crashInfomation += "\n\n----exception stack trace----\n";
                    writer.write(crashInfomation);

                    // The PrintWriter writes straight into the same FileWriter, so the trace text
                    // lands after the header already written and before the dump-key section.
                    PrintWriter pWriter = new PrintWriter(writer);
                    if (pWriter != null) {
                        Throwable currentThrowable = crashThrowable;

                        while (currentThrowable != null) {
                            currentThrowable.printStackTrace(pWriter);
                            // Each trace is printed a second time into a byte buffer so that the
                            // returned string carries the same trace text as the file.
                            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                            PrintWriter printWriter = new PrintWriter(arrayOutputStream);
                            currentThrowable.printStackTrace(printWriter);
                            printWriter.flush();
                            String throwableStr = new String(arrayOutputStream.toByteArray());
                            crashInfomation += throwableStr;
                            crashInfomation += "\n";

                            currentThrowable = currentThrowable.getCause();
                        }
                        writer.write("-----dumpkey----");
                        writer.write("\ndumpkey=" + dumpKey + "\n\n");

                        if (!TextUtils.isEmpty(crashStr)) {
                            String attach = "\n\n----attachinfo----\n" + crashStr;
                            crashInfomation += attach;
                            writer.write(attach);
                        }

                        // Closing pWriter also closes writer, so the later writer.close() finds it
                        // already closed.
                        pWriter.close();
                    }
                    writer.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return crashInfomation;
    }

    public boolean isDebuggable() {
        return (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns the files in dir whose names start with prefix, sorted by name in descending order,
     * or null when dir is missing or nothing matches. Each path is dir with a trailing separator
     * plus the name.
     */
    public File[] listDumpFiles(String dir, final String prefix) {
        File parent = new File(dir);
        if (parent == null || !parent.exists()) {
            return null;
        }
        File[] dumpFiles = null;
        String[] files = parent.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
        });
        if (files != null && files.length != 0) {
            Arrays.sort(files, new Comparator() {
                public int compare(Object f1, Object f2) {
                    return compareStrings((String) f1, (String) f2);
                }

                public int compareStrings(String f1, String f2) {
                    return f2.compareTo(f1);
                }
            });
            dumpFiles = new File[files.length];
            for (int i = 0; i < files.length; i++) {
                dumpFiles[i] = new File(PathUtil.withTrailingSeparator(dir) + files[i]);
            }
        }
        return dumpFiles;
    }

    public void reportDumpKey(String dumpkey,
                              String productId,
                              String moduleName,
                              String moduleVersion,
                              String processName,
                              String processVersion,
                              String uuid,
                              String productVersion) {

        StringBuilder sb = new StringBuilder();
        sb.append("http://dumpquery.example/dump/publicnet/querydumpkey.php");
        sb.append("?ver=1.6&upflag=0&dumpkey=");
        sb.append(dumpkey).append("&prod_id=");
        sb.append(productId).append("&mdl_file_name=");
        sb.append(moduleName).append("&mdl_ver=");
        sb.append(moduleVersion).append("&proc_name=");
        sb.append(processName).append("&proc_ver=");
        sb.append(processVersion).append("&uuid=");
        sb.append(uuid).append("&product_ver=");
        sb.append(productVersion);
        sb.append("&calc=examplecorp");

        // The CRC32 is taken over the whole URL, including the placeholder value of calc. That
        // placeholder is then cut off and replaced by the checksum in decimal, so the checksum
        // covers every other parameter.
        CRC32 crc = new CRC32();
        crc.update(sb.toString().getBytes());
        String calc = Long.toString(crc.getValue());
        sb.setLength(sb.length() - "examplecorp".length());
        sb.append(calc);

        CrashReportService.reportCrash(sb.toString());
    }

    /**
     * Sends the current dumpKey with the values captured in init: uuid is aid and product_ver is
     * channel. Exceptions are printed, not rethrown, so they cannot stop uncaughtException before
     * it chains on.
     */
    public void uploadPendingDump() {
        try {
            String reportId = CrashReportService.getReportId();
            String moduleName = AppInfo.getPackageName(StyleApplication.getInstance());
            String moduleVersion = String.valueOf(Build.VERSION.SDK_INT);
            String processName = StyleApplication.getInstance().getProcessName();
            String processVersion = me;
            String uuid = aid;
            String productVersion = channel;

            reportDumpKey(
                    dumpKey,
                    reportId,
                    moduleName,
                    moduleVersion,
                    processName,
                    processVersion,
                    uuid,
                    productVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps run in this order: record the crash time, collect extra text, save the file (which
     * sets dumpKey), report and upload only for non-debuggable builds, then chain to the previous
     * handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // crash timestamp
        CrashReportPrefs.getInstance(StyleApplication.getInstance())
                .recordCrashTime(System.currentTimeMillis());

        String crashStr = null;
        // Any throwable while collecting extra text is swallowed so that the crash file is still
        // saved.
        try {
            // Thread dumps take priority: logcat is collected only when shouldDumpThreads is false
            // and shouldCollectLogcat is true. Otherwise crashStr stays null and no attachinfo
            // section is written.
            if (CrashClassifier.shouldDumpThreads(throwable)) {
                Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
                String allStacks = "";
                allStacks += "\n";
                for (Map.Entry<Thread, StackTraceElement[]> e : m.entrySet()) {
                    allStacks += e.getKey().toString() + "\n";
                    StackTraceElement[] s = e.getValue();
                    for (StackTraceElement ee : s) {
                        allStacks += "\t" + ee.toString() + "\n";
                    }
                }
                crashStr = allStacks;
            } else if (CrashClassifier.shouldCollectLogcat(throwable)) {
                crashStr = getMainAndSystemLog();
            }
        } catch (Throwable e) {
        }

        saveCrashLog(throwable, crashStr);

        if (!isDebuggable()) {
            // report the dump key
            uploadPendingDump();

            CrashDumpUploader.getInstance().upload();
        }

        // hand over to the previous handler
        if (defaultHandler != null && thread != null) {
            // With no saved handler, or a null thread, nothing more is done here.
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
