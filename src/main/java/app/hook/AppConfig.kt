package app.hook

import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.IInterface

/**
 * The game bound into this process: its package, process and context, its first Application, and
 * the services it runs (stub service to the game's own), which GameRuntime reports to the server
 * and stops on exit.
 */
object AppConfig : ApplicationHost {
    override var packageName: String = ""
    override var processName: String = ""
    lateinit var context: Context
    var initialApplication: Application? = null
    val serviceMap: MutableMap<ServiceInfo, ServiceInfo> = HashMap()
    val serviceClassNames: MutableSet<String> = HashSet()
    private val providers: MutableMap<String, ContentProvider> = HashMap()

    /**
     * The binder of the game's provider [gameInfo], which the stub provider [stubInfo] stands for in
     * this process. The game is bound first if it is not yet; each provider is created once.
     */
    @Synchronized
    fun getProviderBinder(hostContext: Context, stubInfo: ProviderInfo, gameInfo: ProviderInfo): IBinder {
        if (initialApplication == null) {
            GameRuntime.initApplication(hostContext, gameInfo.packageName, gameInfo.processName ?: gameInfo.packageName)
        }
        val provider = providers.getOrPut(gameInfo.authority) {
            PluginLogger.info("create ${gameInfo.name} for stub ${stubInfo.authority}")
            (context.classLoader.loadClass(gameInfo.name).newInstance() as ContentProvider).also { it.attachInfo(context, gameInfo) }
        }
        return (provider.invokeMethod("getIContentProvider") as IInterface).asBinder()
    }
}
