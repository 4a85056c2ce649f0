/*
 * Registers three handlers by their hook names. checkPermission goes through the proxy handler
 * with its before step, while the listener add and remove calls are answered with 0 in this code
 * and not forwarded.
 */
package app.hook

import android.content.Context
import java.lang.reflect.Method

class PermissionListenerHook(context: Context) : MethodHookBase(context) {

    override fun registerHooks(hooks2: MutableMap<String, BaseHook>) {
        addHook(hooks2, CheckPermissionHook(context))
        addHook(hooks2, AddListenerHook(context))
        addHook(hooks2, RemoveListenerHook(context))
    }

    class CheckPermissionHook(context: Context) : ProxyHandler(context) {
        override fun handle(receiver: Any?, method: Method, args: Array<out Any?>?): Any? {
            // beforeHandle runs first, then the base handle supplies the result.
            super.beforeHandle(receiver, method, args)
            return super.handle(receiver, method, args)
        }

        override fun hookName(): String {
            return "checkPermission"
        }
    }

    class AddListenerHook(context: Context) : BaseHook(context) {
        override fun handle(receiver: Any?, method: Method, args: Array<out Any?>?): Any? {
            // The call is not passed on, and 0 is returned whatever the arguments are.
            return 0
        }

        override fun hookName(): String {
            return "addOnPermissionsChangeListener"
        }
    }

    class RemoveListenerHook(context: Context) : BaseHook(context) {
        override fun handle(receiver: Any?, method: Method, args: Array<out Any?>?): Any? {
            return 0
        }

        override fun hookName(): String {
            return "removeOnPermissionsChangeListener"
        }
    }
}
