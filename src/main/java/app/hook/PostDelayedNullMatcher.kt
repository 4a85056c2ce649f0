/*
 * Matches a null-receiver postDelayed failure only when the quoted package also appears, and both
 * checks are substring tests.
 */
package app.hook

object PostDelayedNullMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("postDelayed(java.lang.Runnable, long)' on a null object reference") &&
                message.contains("com.smartx.gamebox")
    }
}
