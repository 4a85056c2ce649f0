/*
 * Matches shouldQuitGame logs that also report an ExceptionInInitializerError.
 */
package app.hook

object QuitGameErrorFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("shouldQuitGame") && log.contains("ExceptionInInitializerError")
}
