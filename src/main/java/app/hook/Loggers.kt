package app.hook

/** The names under which the other files call PluginLogger. */
typealias Log2 = PluginLogger
typealias Logger2 = PluginLogger
typealias LogUtil = PluginLogger
typealias DebugLog = PluginLogger
typealias RuntimeLog = PluginLogger
typealias RuntimeLogger = PluginLogger
