package app.hook

import android.content.Context
import android.content.SharedPreferences
import com.pm.api.core.AppCallback

/**
 * Stand-in for the SDK's ad plugin (an ad SDK that runs as a plugin package beside the game), an
 * ad service that is not rebuilt. No ad plugin is present: there is no plugin package, no game runs
 * as one, and the calls that would drive the plugin do nothing. The runtime's own settings, such as
 * "firstUpdate", are kept for real in the host's preferences.
 */
object AdPluginManager : AppCallback {
    val adContext: Context
        get() = AppRuntime.hostContext

    val prefs: SharedPreferences
        get() = adContext.getSharedPreferences("runtime_plugin", Context.MODE_PRIVATE)

    @get:JvmName("startedFlagValue")
    var isStartedFlag = false

    fun isStartedFlag(): Boolean = isStartedFlag

    @get:JvmName("pluginPkgName2Value")
    val pluginPkgName2: String
        get() = ""

    fun getPluginPkgName2(): String = pluginPkgName2

    fun pluginPkgName(): String = pluginPkgName2

    @get:JvmName("hostRun2Value")
    val isHostRun2: Boolean
        get() = false

    fun isHostRun2(): Boolean = isHostRun2

    @get:JvmName("pluginHook2Value")
    val isPluginHook2: Boolean
        get() = false

    fun isPluginHook2(): Boolean = isPluginHook2

    fun isAppPlugin(): Boolean = false

    fun isAdInitialized(): Boolean = false

    /** The plugin's classes, which PluginClassLoader would load from the plugin's loader. */
    fun getComponentNames(): Set<String> = emptySet()

    fun initPluginDefaults() {}

    fun handleUri(authority: String) {}

    fun setGameStartAuth(auth: String) {}

    fun uploadActivityOrientation(orientation: Int) {}
}

typealias AppAdState = AdPluginManager
typealias PluginConfig = AdPluginManager

/**
 * Stand-in for the ad plugin's service in the core process (IPluginManager), published with the
 * core services: with no ad plugin present, no game is hooked, shielded, added or run by the host.
 */
object AdPluginService : com.m4399.module_runtime.server.ad.IPluginManager.Stub(), ProcessController {
    override fun attach(context: Context) {}
    override fun isPluginHook(pkgName: String) = false
    override fun isGameShieldEnable() = false
    override fun getGameShieldType(pkgName: String) = 0
    override fun getPluginPkgName() = AdPluginManager.pluginPkgName2
    override fun isHostPluginHook(pkgName: String) = false
    override fun isHostRun(pkgName: String) = false
    override fun setPluginDeathRegisterLimit(limit: Boolean) {}
    override fun isPluginAdded(pkgName: String) = false
}
