/*
 * Wraps an AppCallback and forwards each callback to it, adding one flag that marks when the first
 * activity has been created. Until then, start failures are passed on, and the first activity
 * creation also reports start success. After that, failures are dropped.
 */
package app.hook

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import com.pm.api.core.AppCallback

class AppCallbackWrapper(private val callback: AppCallback) : AppCallback {
    /**
     * Set to true once the first callActivityOnCreate has called the delegate. Nothing resets it,
     * so later appStartFailed calls are swallowed.
     */
    var started: Boolean = false

    override fun appStartFailed(
        timeStr: String,
        packageName: String,
        crashType: Int,
        errorType: String?,
        errorMessage: String?
    ) {
        if (!started) {
            callback.appStartFailed(timeStr, packageName, crashType, errorType, errorMessage)
        }
    }

    override fun callActivityOnCreate(activity: Activity) {
        if (!started) {
            // Start success is derived from the first activity creation and sent before the
            // delegate's own activity callback.
            callback.appStartSuccess(activity.packageName)
        }
        callback.callActivityOnCreate(activity)
        // The flag is set only after the delegate returns. If the delegate throws, started stays
        // false and the next activity reports success again.
        started = true
    }

    override fun afterApplicationCreate(
        packageName: String,
        processName: String,
        application: Application
    ) {
        callback.afterApplicationCreate(packageName, processName, application)
    }

    override fun appStartSuccess(packageName: String) {
        callback.appStartSuccess(packageName)
    }

    override fun beforeApplicationCreate(
        packageName: String,
        processName: String,
        application: Application
    ) {
        callback.beforeApplicationCreate(packageName, processName, application)
    }

    override fun beforeInit(packageName: String, processName: String, info: ApplicationInfo) {
        callback.beforeInit(packageName, processName, info)
    }

    override fun beforeStartApplication(
        packageName: String,
        processName: String,
        context: Context
    ) {
        callback.beforeStartApplication(packageName, processName, context)
    }

}
