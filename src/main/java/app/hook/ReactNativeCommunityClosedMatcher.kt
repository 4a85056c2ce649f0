/*
 * Uses the same reopen phrase as the other closed-object matcher but pairs it with a different
 * quoted package.
 */
package app.hook

object ReactNativeCommunityClosedMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("attempt to re-open an already-closed object") &&
                message.contains("com.reactnativecommunity")
    }
}
