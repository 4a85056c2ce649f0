/*
 * Matches any log that contains the literal call text UserCenterDialog.dismiss().
 */
package app.hook

object UserCenterDismissFilter {
    fun matches(e: Throwable?, log: String) = log.contains("UserCenterDialog.dismiss()")
}
