package app.hook

/** The names that callers use for GameServiceHolder, the process's holder of the core services. */
typealias RemoteServiceProxies = GameServiceHolder
typealias RemoteServiceManager = GameServiceHolder
