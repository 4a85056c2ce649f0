/*
 * Attaches a given object to a ProxyHook and enables it at construction, adding no hooks.
 */
package app.hook

import android.content.Context

/**
 * 真实对象hook
 */
internal class RealObjectHook(hostContext: Context, realObj: Any?) : ProxyHook(hostContext) {
    init {
        attach(realObj)
        setEnabled(true)
    }

    override fun installHooks() {}
}
