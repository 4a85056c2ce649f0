/*
 * Swaps the plugin package name for GameRuntime.packageName inside strings, URIs and intent data.
 * Input passes through unchanged unless plugin hooking is on, the host is not running, and both
 * names are non-empty.
 */
package app.hook

import android.content.Intent
import android.net.Uri
import android.text.TextUtils

object PackageNameRewriter {

    fun rewriteIntentData(intent: Intent): Intent {
        val data = intent.data
        if (data != null) {
            // setDataAndType keeps the intent's MIME type, which setData alone would clear.
            intent.setDataAndType(rewriteUri(data), intent.type)
        }
        return intent
    }

    fun rewriteArgument(arg: Any?): Any? {
        if (arg == null) return null
        if (arg !is String) return arg
        // Null, non-String and empty arguments come back as they were.
        if (TextUtils.isEmpty(arg)) return arg
        if (AdPluginManager.isHostRun2)
            return arg
        var result = arg
        if (AdPluginManager.isPluginHook2) {
            val packageName = GameRuntime.packageName
            if (packageName.isNotEmpty()) {
                val pkg = AdPluginManager.pluginPkgName2
                if (pkg.isEmpty())
                    return arg
                if (arg.contains(pkg))
                    // Every occurrence is replaced, e.g. pkg "a.b" and packageName "c.d" turn
                    // "a.b.files" into "c.d.files".
                    result = arg.replace(pkg, packageName);
            }
        }
        return result
    }

    /**
     * 还原到host的package name
     */
    fun rewriteUri(uri: Uri): Uri {
        var result = uri
        if (AdPluginManager.isPluginHook2) {
            val packageName = GameRuntime.packageName
            if (packageName.isNotEmpty()) {
                if (AdPluginManager.isHostRun2)
                    return uri
                val pkg = AdPluginManager.pluginPkgName2
                if (pkg.isEmpty())
                    return uri
                if (uri.toString().contains(pkg))
                    // The URI is rewritten as text and parsed again, so every part of it is
                    // covered.
                    result = Uri.parse(
                        uri.toString().replace(pkg, packageName)
                    )
            }
        }
        return result
    }

}
