/*
 * Handles the "delete" call by running sanitize over its arguments before the inherited invokeHook
 * proceeds.
 */
package app.hook

import android.content.Context
import java.lang.reflect.Method

internal class DeleteHook(hostContext: Context) : ProxyHandler(hostContext) {
    override val hookName get() = "delete"

    override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
        sanitize(args)
        return super.invokeHook(receiver, method, args)
    }

}
