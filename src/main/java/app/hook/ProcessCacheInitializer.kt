/*
 * Lazily builds ActivityQuery's parsed APK map: on first access it parses the host APK found at
 * sourceDir and stores it under ActivityQuery.context's package name.
 */
package app.hook

import java.io.File

object ProcessCacheInitializer : () -> HashMap<String, AppPackage> {
    override fun invoke(): HashMap<String, AppPackage> {
        val map = HashMap<String, AppPackage>(25)
        val hostFile = File(AppRuntime.instance.getHostContext().applicationInfo.sourceDir)
        val context = ActivityQuery.context
        map[context.packageName] = AppPackage(
            context, hostFile,
            PackageInfoCache.parseApk(hostFile, context)
        )
        return map
    }
}
