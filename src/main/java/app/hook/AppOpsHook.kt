/*
 * Routes the host's app-ops calls through the proxy service object held by ServiceHook by writing
 * it into AppOpsManager after every reset; any reflection failure is only logged.
 */
package app.hook

import android.app.AppOpsManager
import android.content.Context
import android.os.Build

/**
 * AppOps服务拦截
 */
class AppOpsHook(hostContext: Context) :
    ServiceHook("com.android.internal.app.IAppOpsService", "appops", hostContext) {
    override fun reset() {
        super.reset()
        try {
            val appOpsManager = this.hostContext.getSystemService("appops") as AppOpsManager
            ReflectUtils.setFieldValue(appOpsManager, "mService", this.proxyService)
            // The static sService field is written only on SDK 30 and above or a 29 preview; on
            // older builds only the instance field is replaced.
            if (Build.VERSION.SDK_INT > 29 || (Build.VERSION.SDK_INT == 29 && VersionCheck.getPreviewSdk() > 0)) {
                ReflectUtils.setFieldValue(
                    AppOpsManager::class.java,
                    "sService",
                    this.proxyService
                )
            }
        } catch (e: Exception) {
            PluginLogger.error(e.toString())
        }
    }
}
