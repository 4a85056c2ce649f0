/*
 * Recognises crashes where the com.bytedance.pangle.FileProvider class could not be loaded and
 * turns them into a diagnostic ErrorResult. handle probes whether that class loads from the app's
 * installed APK and from the path stored under KEY_AD_CURRENT_PATH, logging each outcome. It then
 * gathers stored plugin settings, the APK version code, its MD5 and both files' modification times
 * into the report text.
 */
package app.hook

import android.app.Activity
import dalvik.system.PathClassLoader
import java.io.File

class FileProviderNotFoundExceptionHandler : ExceptionHandler {
    override fun matches(t: Throwable?, stack: String): Boolean {
        // Matching uses the stack text only; the throwable itself is ignored.
        return stack.contains("Didn't find class \"com.bytedance.pangle.FileProvider\"")
    }

    override fun handle(t: Throwable?, stack: String): ErrorResult {
        val strings = mutableListOf<String>()
        val context = AdPluginManager.prefs
        var packageInfo = AdPluginManager.adContext.packageManager.getPackageInfo(AdPluginManager.adContext.packageName, 0)
        // Parses the installed APK file itself so its versionCode can be logged; throws if parsing
        // returns null.
        var packageArchiveInfo = AdPluginManager.adContext.packageManager.getPackageArchiveInfo(packageInfo.applicationInfo!!.sourceDir, 0)
        PluginLogger.log("FileProviderNotFoundExceptionHandler: packageArchiveInfo versionCode ${packageArchiveInfo!!.versionCode}")
        try {
            val cls = PathClassLoader(packageInfo.applicationInfo!!.sourceDir, Activity::class.java.classLoader).loadClass("com.bytedance.pangle.FileProvider")
            PluginLogger.log("FileProviderNotFoundExceptionHandler: sourceDir loadClass $cls", false)
        } catch (e: Exception) {
            PluginLogger.log("FileProviderNotFoundExceptionHandler: sourceDir , classLoader ClassNotFound", false)
        }

        try {
            // If the key is unset, the fallback path just produces a ClassNotFound log, since
            // every Exception is caught.
            val cls = PathClassLoader(context.getString("KEY_AD_CURRENT_PATH", "unKnownPath"), Activity::class.java.classLoader).loadClass("com.bytedance.pangle.FileProvider")
            PluginLogger.log("FileProviderNotFoundExceptionHandler: download path loadClass $cls", false)
        } catch (e: Exception) {
            PluginLogger.log("FileProviderNotFoundExceptionHandler: download path , classLoader ClassNotFound", false)
        }

        strings.add("coreManager plugin version code: ${context.getInt("KEY_AD_VERSION_CODE", -1)}")
        strings.add("coreManager plugin enabled: ${context.getBoolean("KEY_AD_ENABLED", false)}")
        strings.add("coreManager plugin packageName: ${context.getString("KEY_AD_PACKAGE_NAME", "unKnownPkgName")}")
        strings.add("coreManager plugin path: ${context.getString("KEY_AD_CURRENT_PATH", "unKnownPath")}")
        strings.add("game plugin info: ${packageInfo.versionCode}")
        val file = File(packageInfo.applicationInfo!!.sourceDir)
        strings.add("game plugin info: ${DeviceUtils.instance.getFileMd5(file)}")
        strings.add("sourceDir File lastModified: ${File(packageInfo.applicationInfo!!.sourceDir).lastModified()}")
        // lastModified returns 0 when the file does not exist, so a missing download path shows as
        // 0.
        strings.add("download path File lastModified: ${File(context.getString("KEY_AD_CURRENT_PATH", "unKnownPath")).lastModified()}")
        // The collected lines replace the real stack trace in the reported result.
        return ErrorResult(
            hostVersionCode = 9,
            throwable = t,
            type = 3,
            stackTrace = strings.joinToString("\n")
        )
    }
}
