/*
 * Matches unbindService logs reporting that the service was not registered.
 */
package app.hook

object UnbindServiceFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("unbindService") && log.contains("Service not registered")
}
