package app.hook

/**
 * Requires both the quoted internal package and the bind-failure phrase in the message.
 */
object PlayCoreBindFailureMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("com.google.android.play.core.internal") &&
                message.contains("Failed to bind to the service")
    }
}
