/*
 * Matches any message that contains the quoted service onCreate method path.
 */
package app.hook

object ReportServiceCreateMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("com.cmplay.tile2.ui.ReportService.onCreate")
    }
}
