package app.hook

import android.content.Context

/**
 * Hooks the system service registered under serviceName through its AIDL interface, as
 * ServiceHook does; here the proxy in front of the interface is what `proxy` gives.
 */
open class BinderServiceHook(
    protected val interfaceName: String,
    protected val serviceName: String,
    hostContext: Context,
) : ProxyHook(hostContext) {
    var stub: ServiceHook.ProxyServiceHook? = null

    override fun reset() {
        stub = ServiceHook.install(this, interfaceName, serviceName)
    }
}
