/*
 * Matches the support library's VectorDrawableCompat build-configuration error text in logs.
 */
package app.hook

object VectorDrawableFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("Please configure your build for VectorDrawableCompat")
}
