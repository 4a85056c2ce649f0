package app.hook

/**
 * Any "at " substring blocks a match, even inside words like "that ".
 */
object NativePollOnceFilter {
    // Only logs without any stack frame lines that mention nativePollOnce
    fun matches(e: Throwable?, log: String) =
        !log.contains("at ") && log.contains("nativePollOnce")
}
