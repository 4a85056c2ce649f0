/*
 * Intercepts content provider query calls made by a hosted app. Queries whose Uri starts with a
 * listed prefix get a proxy Cursor with no rows and never reach the real provider. For other
 * queries whose authority resolves to a known provider, the calling package in the first argument
 * is rewritten to the host package. The call is then passed on to BaseHook. The empty cursor
 * answers every Cursor method through EmptyResultHandler with a default value for its return type.
 */
package app.hook

import android.annotation.SuppressLint
import android.content.AttributionSource
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class ProviderQueryHook(hostContext: Context) : BaseHook(hostContext) {

    override val hookName: String get() = "query"

    // Queries on these providers are answered with an empty cursor
    val uriPrefixes = arrayOf(
        "content://telephony/carriers",
        "content://com.android.contacts",
        "content://com.android.calendar",
        "content://com.android.voicemail",
    )

    @SuppressLint("NewApi")
    override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
        sanitize(args)

        // With several Uri arguments, the last one's authority is used; a null authority becomes
        // the string "null".
        var authority = ""
        args?.forEach { arg ->
            if (arg is Uri) {
                authority = arg.authority.toString()
                val uriStr = arg.toString()
                PluginLogger.info("query uri: $uriStr")

                if (uriPrefixes.any { uriStr.startsWith(it) }) {
                    return emptyCursor()
                }
            }
        }

        val pkgMgr = PackageCacheManager.getPackageManager()
        // Only callers whose authority resolves through the cached package manager are rewritten.
        // An empty authority, meaning no Uri argument was seen, still goes through this lookup.
        val hasProvider = pkgMgr.resolveContentProvider(authority, 0) != null
        if (hasProvider && args != null && args.size > 1) {
            // Replace the calling package with the host's package name
            if (args[0] is String) {
                args[0] = AppContextHolder.packageName
            } else {
                val sdkInt = Build.VERSION.SDK_INT
                // AttributionSource is handled on API levels above 30, or on API 30 with a preview
                // build. The package name is written by reflection into its inner state object,
                // which changes the argument in place.
                if ((sdkInt > 30 || (sdkInt == 30 && VersionCheck.previewSdkInt() > 0)) &&
                    args.isNotEmpty() && args[0] is AttributionSource
                ) {
                    val attSrc = args[0] as AttributionSource
                    val state = args[0]?.let { getFieldValue(it, "mAttributionSourceState") }
                    if (state != null) {
                        setFieldValue(state, "packageName", AppContextHolder.packageName)
                    }
                }
            }
        }

        // The possibly modified args array is what the underlying call receives.
        return super.invokeHook(receiver, method, args)
    }

    fun emptyCursor(): Cursor {
        // The proxy is defined in the hook context's class loader and implements only Cursor.
        return Proxy.newProxyInstance(
            context.classLoader,
            arrayOf(Cursor::class.java),
            EmptyResultHandler()
        ) as Cursor
    }

    class EmptyResultHandler : InvocationHandler {
        override fun invoke(proxy: Any?, method: Method, args: Array<Any?>?): Any? {
            PluginLogger.debug(BaseHook.tag, "invoke: method : ${method.name}")

            // Defaults follow the return type: getCount gives 0, moveToFirst false, getColumnNames
            // an empty String array and getString an empty string. Void methods and other object
            // types give null.
            return when {
                method.returnType == Int::class.javaPrimitiveType -> 0
                // Array-returning methods get an empty array of the component type.
                method.returnType.isArray -> java.lang.reflect.Array.newInstance(method.returnType.componentType, 0)
                method.returnType == String::class.java -> ""
                method.returnType == Boolean::class.javaPrimitiveType -> false
                method.returnType == Long::class.javaPrimitiveType -> 0L
                method.returnType == Double::class.javaPrimitiveType -> 0.0
                method.returnType == Float::class.javaPrimitiveType -> 0.0f
                else -> null
            }
        }
    }
}
