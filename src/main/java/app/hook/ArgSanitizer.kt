/*
 * Replaces each Uri in a hook's argument array in place with PackageNameRewriter's rewrite, only
 * while AdPluginManager.isPluginHook2() is true.
 */
package app.hook

import android.net.Uri

fun sanitize(args: Array<Any?>?) {
    sanitizeUris(args)
}

private fun sanitizeUris(args: Array<Any?>?) {
    if (!AdPluginManager.isPluginHook2()) {
        return
    }
    if (args != null) {
        for (i in args.indices) {
            if (args[i] is Uri) {
                args[i] = PackageNameRewriter.rewriteUri(args[i] as Uri)
            }
        }
    }
}
