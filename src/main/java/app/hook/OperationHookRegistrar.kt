/*
 * Registers CheckOperationHook after the base registration. That hook answers 0 for operation 92
 * on newer SDKs and passes every other call on to PackageSpoofHook.
 */
package app.hook

import android.content.Context
import android.os.Build

import java.lang.reflect.Method

class OperationHookRegistrar(hostContext: Context) : MethodHookBase(hostContext) {

    override fun registerHooks(hookRegistry: MutableMap<String, BaseHook>) {
        super.registerHooks(hookRegistry)
        addHook(hookRegistry, CheckOperationHook(hostContext))
    }

    /**
     * Android 11 及以上（含预览版）对 op 92 的 checkOperation 直接返回 0
     */
    class CheckOperationHook(hostContext: Context) : PackageSpoofHook(hostContext) {

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            // The short-circuit applies on SDK 30 and above, or on SDK 29 when
            // VersionCheck.previewSdk is positive.
            if (Build.VERSION.SDK_INT > 29 || (Build.VERSION.SDK_INT == 29 && VersionCheck.previewSdk > 0)) {
                if (args?.get(0) == 92) { // check operation
                    return 0
                }
            }
            // Other SDKs and other first arguments fall through to the inherited handling.
            return super.invokeHook(receiver, method, args)
        }


        override val hookName = "checkOperation"
    }
}
