package app.hook

import android.content.Context

/**
 * Brings up the core process: attaches each core service and publishes it, under its name, in
 * the process's service registry, which ServiceManagerProvider hands to the other processes.
 */
class ServerInitializer {
    private val services: List<ProcessController>
        get() = listOf(ActivityManagerService, PluginPackageManager2, DefaultAppManager2, ProcessManager, SearchableInfoService, AdPluginService)

    fun onAttach(context: Context) {
        for (service in services) {
            service.attach(context)
            if (AppProcessInfo.is64Bit()) {
                service.initFor64()
            }
            GameServiceHolder.serviceManager.addService(service.getName(), service as android.os.IBinder)
        }
    }

    companion object {
        val instance = ServerInitializer()
    }
}
