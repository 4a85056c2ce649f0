package app.hook

/**
 * Matches a missing native implementation message for the quoted package's int method.
 */
object MiitmdidNoImplMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("No implementation found for int com.bun.miitmdid")
    }
}
