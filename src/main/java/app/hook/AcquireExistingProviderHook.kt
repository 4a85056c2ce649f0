/*
 * Logs the provider Uri of each intercepted acquireExistingProvider call, then defers to
 * ProxyHandler.
 */
package app.hook

import android.content.Context
import android.net.Uri
import java.lang.reflect.Method

class AcquireExistingProviderHook(hostContext: Context) : ProxyHandler(hostContext) {
    override val hookName: String
        get() = "acquireExistingProvider"

    override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
        // Throws before forwarding if args is null or its first element is not a Uri.
        PluginLogger.debug(BaseHook.TAG, "hook: acquireExistingProvider: " + (args!![0] as Uri).toString())
        return super.invokeHook(receiver, method, args)
    }
}
