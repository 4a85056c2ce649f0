/*
 * Matches logs where starting a service was refused because the app was backgrounded.
 */
package app.hook

object ServiceStartBackgroundFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("Not allowed to start service Intent") && log.contains("app is in background")
}
