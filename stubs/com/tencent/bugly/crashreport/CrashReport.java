package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for Bugly's crash-report SDK, a crash-report service that is not rebuilt. It keeps the
 * strategy that it is started with and captures and uploads nothing: the runtime's own crash
 * handling (GameCrashReporter) writes and reports crashes.
 */
public final class CrashReport {
    private static UserStrategy strategy;

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy userStrategy) {
        strategy = userStrategy;
    }

    public static class UserStrategy {
        private CrashHandleCallback callback;

        public UserStrategy(Context context) {
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            this.callback = callback;
        }
    }

    /** What Bugly calls when it catches a crash; the map it answers goes with the report. */
    public abstract static class CrashHandleCallback {
        public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }
}
