/*
 * A ProxyHook that attaches the given object and enables itself on construction; reset does
 * nothing.
 */
package app.hook

import android.content.Context

@Suppress("IMPLICIT_CAST_TO_ANY")
class ObjectHook internal constructor(hostContext: Context, oldObj: Any?) :
    ProxyHook(hostContext) {
    override fun reset() {}

    init {
        attach(oldObj)
        setEnabled(true)
    }
}
