/*
 * Matches the error raised when requestFeature() runs after content is added.
 */
package app.hook

object RequestFeatureFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("requestFeature() must be called before adding content")
}
