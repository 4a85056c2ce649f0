/*
 * Matches any log that mentions onNoAD anywhere in its text, case-sensitively.
 */
package app.hook

object NoAdFilter {
    fun matches(e: Throwable?, log: String) = log.contains("onNoAD")
}
