/*
 * Intercepts intents that would install an APK and, when the archive belongs to a known plugin
 * package, hands it to AppManagerHelper instead. intercept returns Int.MIN_VALUE to decline and 0
 * once installation has started. For content Uris the file path is found by scanning the process's
 * provider map for a provider with the matching authority and asking it for the backing File. It
 * tries the mStrategy field first, then searches fields for any File-returning method that takes
 * one Uri.
 */
package app.hook

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import com.m4399.module_runtime.server.pm.IPackageManager
import com.pm.api.AppManagerHelper
import java.io.File
import java.lang.reflect.Method

class PluginInstallHook : MethodInterceptor {

    /**
     * Resolved on the first intercept that reaches the plugin check, not at construction.
     */
    val packageManager: IPackageManager by lazy {
        GameServiceHolder.instance.packageManager
    }

    override fun intercept(intent: Intent, receiver: Any, method: Method, args: Array<Any?>): Int {
        // Intents carrying an upgrade extra are left alone, as are those that are not package
        // installs.
        val isCustomInstall = intent.hasExtra("upgrade")
        if (isCustomInstall) return Int.MIN_VALUE

        val isInstall = intent.action == Intent.ACTION_INSTALL_PACKAGE
                || (intent.action == Intent.ACTION_VIEW
                    && "application/vnd.android.package-archive" == intent.type)
        if (!isInstall) return Int.MIN_VALUE

        val uri = intent.data!!
        val hostContext = AppContextHolder.hostContext
        val filePath = resolveFilePath(uri)
        // An unparsable file, including the empty path returned for an unsupported scheme,
        // declines the install.
        val packageInfo = hostContext.packageManager.getPackageArchiveInfo(filePath, 0) ?: return Int.MIN_VALUE
        if (!packageManager.isPluginPackage(packageInfo.packageName)) return Int.MIN_VALUE

        val path = NativeUtils.realPath(filePath)

        // 插件安装
        AppManagerHelper.INSTANCE.startInstalling(
            hostContext, path, packageInfo.packageName, packageInfo.versionCode
        )
        return 0
    }

    private fun resolveFilePath(uri: Uri): String {
        return when (uri.scheme) {
            FILE_SCHEME -> uri.path!!

            CONTENT_SCHEME -> {
                val activityThread = AppContextHolder.activityThread
                val providers = activityThread.providerMap
                for ((key, value) in providers) {
                    // Provider map keys and values are raw framework objects, wrapped through
                    // TypeConverter so their fields can be read.
                    val providerKey =
                        TypeConverter.decode(ActivityThreadRef.ProviderKeyRef::class.java, key!!) as ActivityThreadRef.ProviderKeyRef
                    if (providerKey.authority != uri.authority) continue
                    val providerClientRecord =
                        TypeConverter.decode(ActivityThreadRef.ProviderClientRecordRef::class.java, value!!) as ActivityThreadRef.ProviderClientRecordRef
                    val cp = providerClientRecord.localProvider
                    // The field search runs only when the strategy lookup yields an empty path.
                    var path = getFileFromStrategy(cp, uri)
                    if (path.isEmpty()) {
                        path = findFileViaReflection(cp, uri)
                    }
                    if (path.isNotEmpty()) {
                        return path
                    }
                }
                return ""
            }

            else -> ""
        }
    }

    /**
     * Returns the absolute path of the File that the provider's mStrategy resolves for the Uri, or
     * an empty string when the field is absent or any step throws.
     */
    fun getFileFromStrategy(cp: ContentProvider, uri: Uri): String {
        try {
            val mStrategy: Any? = getFieldValue(cp, "mStrategy")
            if (mStrategy != null) {
                if (fileMethod == null) {
                    var clazz: Class<*>? = mStrategy.javaClass
                    // Climbs superclasses until getFileForUri resolves; once found, fileMethod is
                    // reused on later calls.
                    while (clazz != null && fileMethod == null) {
                        try {
                            fileMethod = clazz.getMethod("getFileForUri", Uri::class.java)
                            if (!fileMethod!!.isAccessible) {
                                fileMethod!!.isAccessible = true
                            }
                        } catch (e: Exception) {
                            clazz = clazz.superclass as Class<Any>
                        }
                    }
                    Thread.currentThread().stackTrace
                }
                // If no method was found, the null result fails the File cast and the catch
                // returns an empty string.
                return (fileMethod?.invoke(mStrategy, uri) as File).absolutePath ?: ""
            }
        } catch (e: Throwable) {
            PluginLogger.errorWithCause("通过mStrategy读取文件路径失败", e)
            return ""
        }
        return ""
    }

    /**
     * Finds the class directly below ContentProvider in the provider's hierarchy, then the first
     * of its declared fields whose type or a supertype declares a method taking one Uri and
     * returning File, and invokes that method on the field's value.
     */
    fun findFileViaReflection(provider: ContentProvider, uri: Uri): String {
        try {
            var parentClass: Class<*>? = provider.javaClass
            while (parentClass != null && parentClass.superclass != null) {
                if (parentClass.superclass.name == "android.content.ContentProvider") {
                    break
                }
                parentClass = parentClass.superclass
            }

            if (parentClass == null) {
                return ""
            }

            // Only fields declared on that one class are searched, not those of its subclasses or
            // of ContentProvider.
            val fields = parentClass.declaredFields
            for (field in fields) {
                var clazz: Class<*>? = field.type
                while (clazz != null) {
                    val methods = clazz.declaredMethods
                    for (method in methods) {
                        if (method.returnType != File::class.java) continue
                        if (method.parameterTypes.size != 1) continue
                        if (method.parameterTypes[0] != Uri::class.java) continue

                        field.isAccessible = true
                        method.isAccessible = true
                        // The first matching method wins even if the field value is null; a
                        // failure there is caught and yields an empty string.
                        val result = method.invoke(field.get(provider), uri)
                        return (result as File).absolutePath
                    }
                    clazz = clazz.superclass
                }
            }
            return ""
        } catch (e: Throwable) {
            PluginLogger.errorWithCause("FileProvider混淆查找失败", e)
        }
        return ""
    }

    companion object {
        private const val FILE_SCHEME: String = ContentResolver.SCHEME_FILE
        private const val CONTENT_SCHEME: String = ContentResolver.SCHEME_CONTENT
    }
}
