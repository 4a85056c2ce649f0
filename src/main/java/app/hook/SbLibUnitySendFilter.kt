/*
 * Matches com.hijoe.nowar.SbLib logs that also mention UnitySendMessage anywhere.
 */
package app.hook

object SbLibUnitySendFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("com.hijoe.nowar.SbLib") && log.contains("UnitySendMessage")
}
