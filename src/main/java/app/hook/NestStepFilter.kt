/*
 * Matches any log containing the exact phrase "is greater then nest step".
 */
package app.hook

object NestStepFilter {
    fun matches(e: Throwable?, log: String) = log.contains("is greater then nest step")
}
