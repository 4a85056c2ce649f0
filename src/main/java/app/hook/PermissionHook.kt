/*
 * Registers a handler that calls the hooked method. When the call fails with a permission error,
 * the handler returns a neutral value instead of letting the failure through.
 */
package app.hook

import android.Manifest
import android.content.Context
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

open class PermissionHook(context: Context) : MethodHookBase(context) {

    init {
        addHook(hooks, HookHandler(context))
    }

    private val ignoredPermissions: ArrayList<String> by lazy {
        arrayListOf(
            "access device identifiers.",
            Manifest.permission.READ_PHONE_STATE
        )
    }

    inner class HookHandler(context: Context) : DefaultInnerHook(context) {

        /**
         * Only String and primitive int returns get a value (an empty string or 0). A null here
         * means the exception is rethrown.
         */
        private fun defaultValueFor(method: Method): Any? = when (method.returnType) {
            String::class.java -> ""
            java.lang.Integer.TYPE -> 0
            else -> null
        }

        // 因缺少权限而失败时返回默认值
        override fun handle(receiver: Any?, method: Method, args: Array<out Any?>?): Any? {
            // Checks two things in turn: a SecurityException at the root cause, then a direct
            // target exception message containing any ignoredPermissions entry. For example, a
            // message mentioning READ_PHONE_STATE on an int-returning method yields 0, while a
            // boolean-returning method rethrows.
            return try {
                super.handle(receiver, method, args)
            } catch (t: InvocationTargetException) {
                val targetException = t.rootCause()
                if (targetException is SecurityException) {
                    val result = defaultValueFor(method)
                    if (result != null) {
                        return result
                    }
                }
                t.targetException.message?.let { msg ->
                    ignoredPermissions.forEach {
                        if (msg.contains(it)) {
                            val result = defaultValueFor(method)
                            if (result != null) {
                                return result
                            }
                        }
                    }
                }
                throw t
            }
        }
    }
}
