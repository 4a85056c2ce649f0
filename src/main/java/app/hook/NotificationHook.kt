/*
 * Registers hooks for notification and toast service calls, each identified by its hookName. Every
 * hook rewrites the caller package to the host context's package before the call proceeds.
 * BaseNotificationHook puts that package into a leading String argument and turns a null result
 * into an empty parceled list. EnqueueNotificationHook also runs the Notification argument through
 * NotificationFixer. The toast hooks turn a SecurityException into a null result. Most subclasses
 * differ only in hookName.
 */
package app.hook

import android.app.Notification
import android.content.Context
import java.lang.reflect.Method

class NotificationHook(hostContext: Context) : MethodHookBase(hostContext) {
    /**
     * Fourteen hooks are added. The host context from getHookContext() becomes each hook's
     * context.
     */
    public override fun registerHooks(hookMap: MutableMap<String, BaseHook>) {
        HookRegistry.addHook(hookMap, EnqueueNotificationHook(getHookContext()))
        HookRegistry.addHook(hookMap, EnqueueNotificationWithTagHook(getHookContext()))
        HookRegistry.addHook(hookMap, EnqueueNotificationWithTagPriorityHook(getHookContext()))
        HookRegistry.addHook(hookMap, EnqueueToastHook(getHookContext()))
        HookRegistry.addHook(hookMap, CancelToastHook(getHookContext()))
        HookRegistry.addHook(hookMap, CancelNotificationHook(getHookContext()))
        HookRegistry.addHook(hookMap, CancelAllNotificationsHook(getHookContext()))
        HookRegistry.addHook(hookMap, CancelNotificationWithTagHook(getHookContext()))
        HookRegistry.addHook(hookMap, SetNotificationsEnabledForPackageHook(getHookContext()))
        HookRegistry.addHook(hookMap, AreNotificationsEnabledForPackageHook(getHookContext()))
        HookRegistry.addHook(hookMap, AreNotificationsEnabledHook(getHookContext()))
        HookRegistry.addHook(hookMap, CreateNotificationChannelsHook(getHookContext()))
        HookRegistry.addHook(hookMap, EnqueueToastForDexHook(getHookContext()))
        HookRegistry.addHook(hookMap, GetActiveNotificationsHook(getHookContext()))
    }

    /**
     * Because it extends EnqueueNotificationHook, its arguments also go through the Notification
     * fix-up and package rewrite, and its beforeHook verdict comes from that class.
     */
    class GetActiveNotificationsHook(hostContext: Context) : EnqueueNotificationHook(hostContext) {
        override val hookName: String
            get() = "getAppActiveNotifications"
    }

    abstract class BaseNotificationHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override fun beforeHook(
            hookInstance: Any?,
            method: Method,
            args: Array<Any?>?
        ): Boolean {
            // Only a String in the first position is treated as the caller package. Calls with any
            // other first argument keep their arguments as they are.
            if (args != null && args.size != 0 && args[0] is String) {
                args[0] = context.packageName
            }
            return super.beforeHook(hookInstance, method, args)
        }

        override fun invokeHook(hookInstance: Any?, method: Method, args: Array<Any?>?): Any? {
            val result = super.invokeHook(hookInstance, method, args)
            // A null return from the real call becomes an empty parceled list. This applies to
            // every subclass that does not override invokeHook, and also to EnqueueToastHook,
            // which calls this through super.
            return result ?: ParceledListHelper.wrap(emptyList<Any>())
        }
    }

    open class EnqueueNotificationHook(hostContext: Context) : BaseNotificationHook(hostContext) {
        /**
         * Returns the index of the first argument that is an instance of type, or -1 for a null
         * array, an empty array or no match. For example, ["pkg", 5, notification] gives 2.
         */
        private fun findNotificationArgIndex(args: Array<Any?>?, type: Class<*>): Int {
            if (args == null || args.size == 0) {
                return -1
            }
            for (i in args.indices) {
                if (type.isInstance(args[i])) {
                    return i
                }
            }
            return -1
        }

        override fun beforeHook(
            hookInstance: Any?,
            method: Method,
            args: Array<Any?>?
        ): Boolean {
            // The base call still rewrites args[0] and runs PackageSpoofHook's handling, but its
            // boolean is discarded, and this method's flag decides the result.
            super.beforeHook(hookInstance, method, args)
            var flag = false
            if (args == null || args.size == 0) {
                return false
            }
            val notificationIndex = findNotificationArgIndex(args, Notification::class.java)
            if (notificationIndex >= 0) {
                // NotificationFixer's result replaces the original even when it is null. Only a
                // non-null result sets the flag.
                args[notificationIndex] = NotificationFixer.fixNotification(args[notificationIndex] as Notification)
                if (args[notificationIndex] != null) {
                    flag = true
                }
            }
            if (args[0] is String) {
                args[0] = context.packageName
            }
            // True only when a Notification argument existed and its fix-up was non-null. Calls
            // without one return false.
            return flag
        }

        override val hookName: String
            get() = "enqueueNotification"
    }

    class EnqueueNotificationWithTagHook(hostContext: Context) : EnqueueNotificationHook(hostContext) {
        override val hookName: String
            get() = "enqueueNotificationWithTag"
    }

    class EnqueueNotificationWithTagPriorityHook(hostContext: Context) : EnqueueNotificationHook(hostContext) {
        override val hookName: String
            get() = "enqueueNotificationWithTagPriority"
    }

    open class EnqueueToastHook(hostContext: Context) : BaseNotificationHook(hostContext) {
        override val hookName: String
            get() = "enqueueToast"

        /**
         * A SecurityException from the call is logged under a fixed tag, and null is returned
         * instead of the exception. Any other exception still propagates.
         */
        override fun invokeHook(hookInstance: Any?, method: Method, args: Array<Any?>?): Any? {
            var r: Any? = null
            try {
                r = super.invokeHook(hookInstance, method, args)
            } catch (e: SecurityException) {
                PluginLogger.logTagged("lyh_enqueueToast", "meizu error: $e")
            }
            return r
        }
    }

    class CancelToastHook(hostContext: Context) : BaseNotificationHook(hostContext) {
        override val hookName: String
            get() = "cancelToast"
    }

    class CancelNotificationHook(hostContext: Context) : BaseNotificationHook(hostContext) {
        override val hookName: String
            get() = "cancelNotification"
    }

    class CancelAllNotificationsHook(hostContext: Context) : BaseNotificationHook(hostContext) {
        override val hookName: String
            get() = "cancelAllNotifications"
    }

    class CancelNotificationWithTagHook(hostContext: Context) : BaseNotificationHook(hostContext) {
        override val hookName: String
            get() = "cancelNotificationWithTag"
    }

    class SetNotificationsEnabledForPackageHook(hostContext: Context) : BaseNotificationHook(hostContext) {
        override val hookName: String
            get() = "setNotificationsEnabledForPackage"
    }

    class AreNotificationsEnabledForPackageHook(hostContext: Context) : BaseNotificationHook(hostContext) {
        override val hookName: String
            get() = "areNotificationsEnabledForPackage"
    }

    class AreNotificationsEnabledHook(hostContext: Context) : BaseNotificationHook(hostContext) {
        override val hookName: String
            get() = "areNotificationsEnabled"
    }

    class CreateNotificationChannelsHook(hostContext: Context) : BaseNotificationHook(hostContext) {
        override val hookName: String
            get() = "createNotificationChannels"
    }

    /**
     * Inherits EnqueueToastHook's SecurityException handling under a different method name.
     */
    class EnqueueToastForDexHook(hostContext: Context) : EnqueueToastHook(hostContext) {
        override val hookName: String
            get() = "enqueueToastForDex"
    }
}
