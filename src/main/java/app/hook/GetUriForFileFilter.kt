/*
 * Matches any log reporting that no static getUriForFile method was found.
 */
package app.hook

object GetUriForFileFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("No static method getUriForFile")
}
