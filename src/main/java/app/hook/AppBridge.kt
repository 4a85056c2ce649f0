package app.hook

/** The game runtime's name for AppCallbackDispatcher, through which the game's app events pass. */
typealias AppBridge = AppCallbackDispatcher
