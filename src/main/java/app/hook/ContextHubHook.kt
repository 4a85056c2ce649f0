/*
 * Registers three context hub hooks. registerCallback answers 0, while getContextHubInfo and
 * getContextHubHandles are handed to FallbackHook with null and an empty int array.
 */
package app.hook

import android.content.Context
import java.lang.reflect.Method

class ContextHubHook(hostContext: Context) : HookBase(hostContext) {

    override fun registerHooks(map: MutableMap<String, BaseHook>) {
        addHook(map, RegisterCallbackHook(hostContext))
        addHook(map, FallbackHook("getContextHubInfo", null))
        addHook(map, FallbackHook("getContextHubHandles", IntArray(0)))
    }

    class RegisterCallbackHook(hostContext: Context) : BaseHook(hostContext) {
        override val hookName: String get() = "registerCallback"

        /**
         * Returns 0 for every call and ignores the arguments.
         */
        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? = 0
    }
}
