/*
 * Registers a getString handler that replaces the runtime package name in the first argument with
 * the host package name, then lets the call proceed.
 */
package app.hook

import android.content.Context
import java.lang.reflect.Method

internal class StringResourceHook(hostContext: Context) : HookBase(hostContext) {

    override fun registerHooks(map: MutableMap<String, BaseHook>) {
        addHook(map, GetStringHandler(hostContext));
    }

    class GetStringHandler(hostContext: Context) : BaseHook(hostContext) {
        override val hookName get() = "getString"

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            // Assumes at least one argument exists and that the first is a String. Anything else
            // throws.
            var arg0 = args!![0] as String
            if (arg0.contains(GameRuntime.packageName))
                arg0 = arg0.replace(GameRuntime.packageName, AppContextHolder.getHostPackageName())
            args[0] = arg0
            return super.invokeHook(receiver, method, args)
        }

    }
}
