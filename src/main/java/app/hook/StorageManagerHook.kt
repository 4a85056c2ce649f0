/*
 * Chooses the storage service interface by SDK, IStorageManager from 26 or a 25 preview and
 * IMountService before that, both under the mount service name.
 */
package app.hook

import android.content.Context
import android.os.Build
import android.os.IInterface

/**
 * 存储服务拦截
 */
class StorageManagerHook(context: Context) : ServiceHook(
    if (Build.VERSION.SDK_INT > 25 || Build.VERSION.SDK_INT == 25 && VersionCheck.getPreviewSdk() > 0) "android.os.storage.IStorageManager" else "android.os.storage.IMountService",
    "mount",
    context
) {
    override fun reset() {
        super.reset()
        // On the IStorageManager builds the proxy is also handed to StorageManagerWrapper; a
        // failing cast is caught and only logged as a warning.
        if (Build.VERSION.SDK_INT > 25 || Build.VERSION.SDK_INT == 25 && VersionCheck.getPreviewSdk() > 0) {
            try {
                val service = this.proxyService as IInterface
                StorageManagerWrapper.setStorageManager(service)
            } catch (e: Exception) {
                PluginLogger.warn("HwApiCacheMangerEx: $e")
            }
        }
    }

    companion object {
        private const val TAG = "StorageManagerHook"
    }
}
