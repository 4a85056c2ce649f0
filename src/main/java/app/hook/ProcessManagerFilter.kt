/*
 * Matches ConcurrentModificationException logs that also mention java.lang.ProcessManager
 * somewhere.
 */
package app.hook

object ProcessManagerFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("ConcurrentModificationException") && log.contains("java.lang.ProcessManager")
}
