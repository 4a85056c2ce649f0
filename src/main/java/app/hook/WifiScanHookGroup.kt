/*
 * Registers three wifi manager hooks, for scan results, batched scan results and enabling wifi,
 * each keyed by its hookName. None overrides invokeHook, so PackageSpoofHook's behavior handles
 * every call. Covering another method means adding a subclass that names it and registering that
 * subclass here.
 */
package app.hook

import android.content.Context

class WifiScanHookGroup(hostContext: Context) : MethodHookBase(hostContext) {
    override fun registerHooks(map: MutableMap<String, BaseHook>) {
        addHook(map, GetScanResultsHook(hostContext))
        addHook(map, GetBatchedScanResultsHook(hostContext))
        addHook(map, SetWifiEnabledHook(hostContext))
    }

    class GetScanResultsHook(hostContext: Context) :
        PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "getScanResults"
    }

    class GetBatchedScanResultsHook(hostContext: Context) :
        PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "getBatchedScanResults"
    }

    class SetWifiEnabledHook(hostContext: Context) :
        PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "setWifiEnabled"
    }
}
