/*
 * Matches Android's refusal of orientation requests from non-fullscreen-opaque activities.
 */
package app.hook

object OrientationRequestFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("Only fullscreen opaque activities can request orientation")
}
