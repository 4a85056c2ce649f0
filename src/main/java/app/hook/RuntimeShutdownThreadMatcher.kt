/*
 * Matches the quoted runtime-shutdown thread-start phrase anywhere in the message.
 */
package app.hook

object RuntimeShutdownThreadMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("Thread starting during runtime shutdown")
    }
}
