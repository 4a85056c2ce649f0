/*
 * Returns true when the message contains the exact quoted phrase, matched case-sensitively.
 */
package app.hook

object BadNotificationMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("Bad notification")
    }
}
