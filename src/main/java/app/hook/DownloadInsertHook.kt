package app.hook

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import java.lang.reflect.Method

class DownloadInsertHook(hostContext: Context) : ProxyHandler(hostContext) {

    override val hookName: String get() {
        return "insert"
    }

    override fun invokeHook(source: Any?, method: Method, args: Array<Any?>?): Any? {
        // Runs before the scan, so the loop sees args as sanitize leaves them.
        sanitize(args)
        // Set only by a Uri that comes before the ContentValues in args; a ContentValues placed
        // ahead of the Uri is left untouched.
        var isDownload = false
        if (args != null) {
            for (arg in args) {
                if (arg is Uri) {
                    if (arg.toString().startsWith("content://downloads/")) {
                        isDownload = true
                    }
                }
                if (arg is ContentValues) {
                    if (isDownload) {
                        val contentValuesWrapper = TypeConverter.decode(ContentValuesProxy::class.java, arg) as ContentValuesProxy
                        val values = contentValuesWrapper.getValues()
                        if (values != null) {
                            // Hidden downloads are forced to be visible
                            if (values.containsKey("visibility") && values["visibility"] == 2) {
                                values["visibility"] = 0
                                PluginLogger.errorWithoutTrace("lsh_permission", "permission.DOWNLOAD_WITHOUT_NOTIFICATION权限虚拟,不做隐藏处理")
                            }
                            if (values.containsKey("hint")) {
                                val path = values["hint"] as String
                                values["hint"] = PluginStorage.rewriteDataPath(path)
                                PluginLogger.errorWithoutTrace("lsh_hook", "DownloadManager value真实路径:" + values["hint"])
                            }
                        } else {
                            // Fallback when getValues() returns null: the same visibility and hint
                            // edits are applied to the map from getMap(), but the visibility
                            // change is not logged.
                            val inner = TypeConverter.decode(ContentValuesProxy::class.java, arg) as ContentValuesProxy
                            val values2 = inner.getMap()
                            if (values2 != null) {
                                if (values2.containsKey("visibility") && values2["visibility"] == 2) {
                                    values2["visibility"] = 0
                                }
                                if (values2.containsKey("hint")) {
                                    val path = values2["hint"] as String
                                    values2["hint"] = PluginStorage.rewriteDataPath(path)
                                    PluginLogger.errorWithoutTrace("lsh_hook", "DownloadManager map真实路径:" + values2["hint"].toString())
                                }
                            }
                        }
                    }
                }
            }
        }
        // Nothing short-circuits. Every insert, whether a download or not, continues through
        // super.invokeHook with the same args array.
        return super.invokeHook(source, method, args)
    }
}
