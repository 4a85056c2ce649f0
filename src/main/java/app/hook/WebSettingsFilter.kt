/*
 * Matches logs mentioning both mbridge and WebSettings, in either order, case-sensitively.
 */
package app.hook

object WebSettingsFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("mbridge") && log.contains("WebSettings")
}
