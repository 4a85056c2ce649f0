/*
 * Matches any log mentioning Unity's ReflectionHelper.getMethodID frame, wherever it appears.
 */
package app.hook

object UnityReflectionFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("com.unity3d.player.ReflectionHelper.getMethodID")
}
