/*
 * Attaches a given object to a ProxyHook and enables it at construction, adding no hooks.
 */
package app.hook

import android.content.Context

/**
 * 旧对象hook
 */
class OldObjectHook(hostContext: Context, oldObj: Any?) : ProxyHook(hostContext) {
    init {
        attach(oldObj)
        setEnabled(true)
    }

    override fun installHooks() {}
}
