/*
 * Registers a hook on isInteractive that throttles real calls to at most one per second. At
 * construction it also adds the method name to ProxyHook.ignoredMethods. WakeLockHook turns any
 * exception from its superclass call into null.
 */
package app.hook

import android.content.Context
import java.lang.reflect.Method

class PowerStateHook(hostContext: Context) : MethodHookBase(hostContext) {

    init {
        ProxyHook.ignoredMethods.add("isInteractive")
    }

    override fun registerHooks(map: MutableMap<String, BaseHook>) {
        addHook(map, InteractiveHook(hostContext))
    }

    class InteractiveHook(hostContext: Context) : BaseHook(hostContext) {
        private var cachedResult: Any? = null
        private var lastCallTime: Long = 0L

        override val hookName: String get() = "isInteractive"

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            val now = System.currentTimeMillis()
            // With lastCallTime at 0, the first call always goes through. For example, a call at
            // t=0 runs for real, a call at t=500 returns the cached value, and a call at t=1200
            // runs again.
            if (now - lastCallTime >= 1000) {
                this.cachedResult = super.invokeHook(receiver, method, args)
                this.lastCallTime = now
            }
            return cachedResult
        }
    }

    class WakeLockHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override val hookName: String get() = "acquireWakeLock"

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            // Exception subclasses become a null result, and Errors still propagate.
            return try {
                super.invokeHook(receiver, method, args)
            } catch (_: Exception) {
                null
            }
        }
    }
}
