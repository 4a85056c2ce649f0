/*
 * Registers one hook, named enforceManageUsers, whose handler returns null for any receiver and
 * arguments.
 */
package app.hook

import android.content.Context
import java.lang.reflect.Method

class UserManagerHook(context: Context) : MethodHookBase(context) {

    override fun registerHooks(hookMap: MutableMap<String?, BaseHook?>) {
        // The hook is built with the host context, not the context passed to this class.
        addHook(hookMap, EnforceManageUsersHook(getHostContext()))
    }

    class EnforceManageUsersHook(context: Context) : BaseHook(context) {

        override val hookName: String get() {
            return "enforceManageUsers"
        }

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            return null
        }
    }
}
