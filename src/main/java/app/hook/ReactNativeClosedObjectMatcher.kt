/*
 * Requires both the quoted package prefix and the already-closed reopen phrase.
 */
package app.hook

object ReactNativeClosedObjectMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("com.facebook.react") &&
                message.contains("attempt to re-open an already-closed object")
    }
}
