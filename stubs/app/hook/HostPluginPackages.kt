package app.hook

/**
 * Stand-in for the host app's own plugin framework (its com.m4399.plugin.PluginPackage objects),
 * which belongs to the host program and not to this SDK. DefaultAppManager only reaches it when
 * that framework's class is loaded; this stand-in holds no plugin packages.
 */
fun getPluginPackage(packageName: String): Any? {
    PluginLogger.log("host plugin framework stand-in: no plugin package $packageName")
    return null
}
