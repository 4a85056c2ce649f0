/*
 * On each activity resume, sets resizeMode in the activity's mActivityInfo from 0 to 2 by
 * reflection, and calls ServerActivity.launcher.beforeResizeModeChange just before the write.
 */
package app.hook

import android.app.Activity
import android.os.Build

import com.m4399.module_runtime.server.retry.ServerActivity

class ActivityResizeHook : AppLifecycleCallbacks {

    override fun onActivityResume(activity: Activity) {
        // 将 resizeMode 为 0 的 Activity 改为可调整大小
        if (Build.VERSION.SDK_INT > 23 ||
            (Build.VERSION.SDK_INT == 23 && VersionCheck.previewSdk > 0)
        ) {
            val info = getFieldValue(activity, "mActivityInfo")
            if (info?.let { getFieldValue(it, "resizeMode") } == 0) {
                ServerActivity.launcher.beforeResizeModeChange(activity)
                // mActivityInfo is read a second time after the launcher call, and a null result
                // skips the write.
                getFieldValue(
                    activity,
                    "mActivityInfo"
                )?.let {
                    setFieldValue(
                        it, "resizeMode",
                        2
                    )
                }
            }
        }
    }

    override fun targetPackage(): String = "*"
}
