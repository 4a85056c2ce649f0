package app.hook

/** The name that the process-state callers use for AppProcessInfo. */
typealias AppMonitor = AppProcessInfo
