package app.hook

/** The name that the process's callers use for its runtime configuration, AppConfig2. */
typealias AppRuntime = AppConfig2

typealias AppContextHolder = AppConfig2
