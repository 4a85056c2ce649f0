package app.hook

import android.app.Application
import android.content.Context
import android.content.pm.ServiceInfo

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
}
