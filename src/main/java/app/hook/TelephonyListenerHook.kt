/*
 * Registers package-spoofing hooks for telephony listener registration calls, plus a FallbackHook
 * for listenWithEventList, after the superclass's own registrations. Only ListenForSubscriberHook
 * adds behavior of its own. Below SDK 23, or on SDK 23 with a preview SDK of zero or less, it ANDs
 * the fourth argument with 0.inv(). A SecurityException from the real call becomes a null result.
 */
package app.hook

import android.content.Context
import android.os.Build
import java.lang.reflect.Method

class TelephonyListenerHook(hostContext: Context) : MethodHookBase(hostContext) {
    public override fun registerHooks(hookMap: MutableMap<String, BaseHook>) {
        // The superclass's registrations are kept here, unlike in NotificationHook, which does not
        // call super.
        super.registerHooks(hookMap)
        HookRegistry.addHook(hookMap, AddOnSubscriptionsChangedListenerHook(getHookContext()))
        HookRegistry.addHook(hookMap, ListenHook(getHookContext()))
        HookRegistry.addHook(hookMap, AddOnOpportunisticSubscriptionsChangedListenerHook(getHookContext()))
        HookRegistry.addHook(hookMap, RemoveOnSubscriptionsChangedListenerHook(getHookContext()))
        HookRegistry.addHook(hookMap, ListenForSubscriberHook(getHookContext()))
        // FallbackHook is built from a method name alone, without the host context.
        HookRegistry.addHook(hookMap, FallbackHook("listenWithEventList"))
    }

    class AddOnSubscriptionsChangedListenerHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "addOnSubscriptionsChangedListener"
    }

    class AddOnOpportunisticSubscriptionsChangedListenerHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "addOnOpportunisticSubscriptionsChangedListener"
    }

    class ListenHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "listen"
    }

    class RemoveOnSubscriptionsChangedListenerHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "removeOnSubscriptionsChangedListener"
    }

    class ListenForSubscriberHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "listenForSubscriber"

        override fun invokeHook(hookInstance: Any?, method: Method, args: Array<Any?>?): Any? {
            val sdkVersion = VersionCheck
            // The check is true for SDK_INT below 23, or for exactly 23 when getPreviewSdk()
            // returns 0 or less. 0.inv() is -1, with all 32 bits set.
            if (Build.VERSION.SDK_INT <= 23 && (Build.VERSION.SDK_INT != 23 || sdkVersion.getPreviewSdk() <= 0)) {
                if (args!![3] is Int) {
                    args[3] = (args[3] as Int) and 0.inv()
                }
            }
            // A SecurityException from the real call is swallowed and null is returned. Any other
            // exception propagates.
            try {
                return super.invokeHook(hookInstance, method, args)
            } catch (e: SecurityException) {
            }
            return null
        }
    }
}
