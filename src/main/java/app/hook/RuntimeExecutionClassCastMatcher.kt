/*
 * Matches when both exception type names appear somewhere in the message.
 */
package app.hook

object RuntimeExecutionClassCastMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("ClassCastException") && message.contains("RuntimeExecutionException")
    }
}
