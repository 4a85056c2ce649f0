/*
 * Matches FloatView logs that also carry Android's original-thread view access error.
 */
package app.hook

object FloatViewThreadFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("com.game.realname.sdk.ui.FloatView") &&
            log.contains("Only the original thread that created")
}
