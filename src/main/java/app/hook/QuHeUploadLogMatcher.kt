/*
 * Returns true whenever the quoted token appears anywhere, matched case-sensitively.
 */
package app.hook

object QuHeUploadLogMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("QuHeUploadLog")
    }
}
