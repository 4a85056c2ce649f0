/*
 * Finds the Java stack of the thread that a native crash names and formats each frame as a tab,
 * "at" and the frame, one per line.
 */
package com.m4399.library_nativecrash;

import android.os.Looper;

import java.util.Map;
import java.util.Set;

public class ThreadCrashUtils {

    public static String getMsgFromTid(final int tid, String threadName) {

        Map threadMap = Thread.getAllStackTraces();
        //添加主线程信息
        threadMap.put(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread().getStackTrace());

        for (Map.Entry entry : (Set<Map.Entry>) threadMap.entrySet()) {
            Thread thread = (Thread) entry.getKey();
            StringBuilder threadMsgBuilder = new StringBuilder();
            // A tid equal to the process id selects the main thread. Any other tid selects a
            // thread whose name contains threadName, and the first match in map iteration order
            // wins.
            if ((tid == android.os.Process.myPid() && thread == Looper.getMainLooper().getThread())
                    || (tid != android.os.Process.myPid() && thread.getName().contains(threadName))) {
                for (StackTraceElement ste : (StackTraceElement[]) entry.getValue()) {
                    threadMsgBuilder.append("\tat ").append(ste).append("\n");
                }
                return threadMsgBuilder.toString();
            }
        }
        return "未找到错误堆栈tid:" + tid;
    }
}
