/*
 * Matches MdidSdkHelper logs reporting that no native implementation was found.
 */
package app.hook

object MdidSdkFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("MdidSdkHelper") && log.contains("No implementation found")
}
