/*
 * Needs both the dex-open failure phrase and the unrecognized-version phrase in the message.
 */
package app.hook

object DexVersionMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("Failed to open dex file") && message.contains("Unrecognized version number in")
    }
}
