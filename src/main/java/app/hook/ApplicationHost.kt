package app.hook

/** The game that a game process runs: its package and the process it runs in. */
interface ApplicationHost {
    val packageName: String
    val processName: String
}
