/*
 * Matches the collected-LifecycleOwner message, with "alreadygarbage" spelled as one word to match
 * verbatim.
 */
package app.hook

object LifecycleOwnerFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("LifecycleOwner of this LifecycleRegistry is alreadygarbage collected")
}
