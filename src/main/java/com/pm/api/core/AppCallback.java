package com.pm.api.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * A game's lifecycle events, reported to the host. Each method defaults to doing nothing.
 */
public interface AppCallback {
    default void beforeInit(String packageName, String processName, ApplicationInfo info) {
    }

    default void beforeStartApplication(String packageName, String processName, Context context) {
    }

    default void beforeApplicationCreate(String packageName, String processName, Application application) {
    }

    default void afterApplicationCreate(String packageName, String processName, Application application) {
    }

    default void callActivityOnCreate(Activity activity) {
    }

    default void appStartSuccess(String packageName) {
    }

    default void appStartFailed(String timeStr, String packageName, int crashType, String errorType, String errorMessage) {
    }
}
