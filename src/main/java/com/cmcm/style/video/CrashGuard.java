/*
 * Static flags record the current process's main thread and whether that process is the main one,
 * plus enabled and initialized switches. Only markMainProcess writes any state here.
 */
package com.cmcm.style.video;

/**
 * crash应急工具
 */
public class CrashGuard {
    /**
     * 程序主包名
     */
    public static String packageName = "locker.theme.l400000042";
    /**
     * 应急开关，默认关闭
     */
    private static boolean enabled = false;
    /**
     * 是否是主进程
     */
    private static boolean mainProcess = false;
    /**
     * 主进程的线程
     */
    private static Thread mainThread = null;
    /**
     * 是否已经初始化
     */
    private static boolean initialized = false;
    
    /**
     * 
     * @param pName 当前进程名
     */
    public static void markMainProcess(String pName){
    	// The thread is recorded on every call, even when the name does not match.
    	mainThread = Thread.currentThread();
    	// The match ignores case. A null pName throws NullPointerException. Once set, mainProcess
    	// is never cleared here.
    	if(pName.equalsIgnoreCase(CrashGuard.packageName)){
    		mainProcess = true;
    	}
    }
    
    public static boolean isInitialized() {
        return initialized;
    }
    
    public static boolean isMainProcess(){
    	return mainProcess;
    }
    
    public static boolean isEnabled(){
    	return enabled;
    }
}
