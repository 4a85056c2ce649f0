/*
 * Matches any log that mentions the libcybrex.so path under com.je.skgame.
 */
package app.hook

object CybrexLibFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("com.je.skgame/data/lib/libcybrex.so")
}
