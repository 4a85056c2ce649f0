/*
 * Matches GAPlatform logs that fail to resolve the support-library ActivityCompat class.
 */
package app.hook

object GaPlatformFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("com.gameanalytics.sdk.GAPlatform") &&
            log.contains("Failed resolution of: Landroid/support/v4/app/ActivityCompat")
}
