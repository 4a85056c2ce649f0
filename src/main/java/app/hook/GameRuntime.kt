package app.hook

/** The names that callers use for the game process's runtime, AppContext. */
typealias GameRuntime = AppContext
typealias ProcessInfo = AppContext
