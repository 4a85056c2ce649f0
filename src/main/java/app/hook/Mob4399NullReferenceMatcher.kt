package app.hook

/**
 * Matches a null-reference message that also mentions the quoted package prefix anywhere.
 */
object Mob4399NullReferenceMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("com.mob4399.adunion") && message.contains("on a null object reference")
    }
}
