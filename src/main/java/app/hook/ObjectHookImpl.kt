/*
 * Attaches the given object to a proxy hook and enables it at construction; reset does nothing.
 */
package app.hook

import android.content.Context

class ObjectHookImpl(hostContext: Context, oldObj: Any?) : ProxyHook(hostContext) {

    init {
        attach(oldObj)
        setEnabled(true)
    }

    override fun reset() {}
}
