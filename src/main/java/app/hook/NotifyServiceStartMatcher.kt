package app.hook

/**
 * Matches the start failure for the single quoted service class.
 */
object NotifyServiceStartMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("Unable to start service com.ss.android.message.NotifyService")
    }
}
