/*
 * Matches the implicit-service-intent rejection phrase, including its trailing Intent token.
 */
package app.hook

object ServiceExplicitIntentMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("Service Intent must be explicit: Intent")
    }
}
