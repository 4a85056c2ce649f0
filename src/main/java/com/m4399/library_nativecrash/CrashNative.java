/*
 * Loads the native crash library on first use and keeps one shared instance. Native code reports a
 * crash by calling the static onCrash. That method builds a report from the build fingerprint, the
 * native error text and a Java stack from ThreadCrashUtils, then passes it to the callback given
 * to setCallback.
 */
package com.m4399.library_nativecrash;

import android.os.Build;

/**
 * NDK Crash工具类
 *
 */

public class CrashNative {
    private CrashCallback m_callback = null;
    public static CrashNative m_inst = null;

    static {
        // Runs once when the class loads, so the library is loaded before getInst can hand out the
        // instance whose native methods need it.
        System.loadLibrary("nativecrash");
        m_inst = new CrashNative();
    }

    //singleton
    public static CrashNative getInst() {
        return m_inst;
    }

    ///crash callback
    private static void onCrash(String errorType, String error_info, String tid_name, int tid) {
        // With no callback set, the crash is dropped and no stack lookup is done.
        if (getInst().m_callback != null) {
            String sErrorInfo = ThreadCrashUtils.getMsgFromTid(tid, tid_name);
            StringBuffer errMsgBuff = new StringBuffer();

            errMsgBuff.append("Build fingerprint: ");
            errMsgBuff.append(android.os.Build.FINGERPRINT);
            errMsgBuff.append("\n");
            errMsgBuff.append(error_info);
            errMsgBuff.append("ending of Native Crash \n");

            errMsgBuff.append(sErrorInfo);

            getInst().m_callback.onCrashed(errorType, errMsgBuff.toString());
        }
    }

    /**
     * 初始化native crash监控
     */
    public native boolean initCrash();

    public native boolean testError(int type);

    //set callback
    public void setCallback(CrashCallback cb) {
        m_callback = cb;
    }

    //interface for crash callback
    public interface CrashCallback {
        public void onCrashed(String errorType, String errorInfo);
    }
}
