/*
 * Registers one hook that stops addAccountExplicitly from running and always answers false, so
 * callers see that no account was added.
 */
package app.hook

import android.content.Context
import java.lang.reflect.Method

/**
 * addAccount拦截
 */
internal class AddAccountHook(hostContext: Context) : MethodHookBase(hostContext) {
    class AddAccountExplicitlyHook(hostContext: Context) : BaseHook(hostContext) {
        /**
         * 禁用addAccountExplicitly的调用，直接返回false
         */
        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            return false
        }

        override val hookName: String get() {
            return "addAccountExplicitly"
        }
    }

    override fun registerHooks(hooks: MutableMap<String?, BaseHook?>) {
        HookUtils.addHook(hooks, AddAccountExplicitlyHook(getHostContext()))
    }
}
