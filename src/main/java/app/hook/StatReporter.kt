package app.hook

/** The name that DefaultAppManager and GameCrashReporter use for PluginLifecycleTracker. */
typealias StatReporter = PluginLifecycleTracker
