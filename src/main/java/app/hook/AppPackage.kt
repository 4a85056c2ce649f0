package app.hook

/** The name that ProcessCacheInitializer and PackageQueryFallback use for PluginPackageManager. */
typealias AppPackage = PluginPackageManager
