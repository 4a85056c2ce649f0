/*
 * Returns true only when the message contains the quoted allocation-failure text, matched
 * case-sensitively.
 */
package app.hook

object BadAllocMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("java.lang.OutOfMemoryError: std::bad_alloc")
    }
}
