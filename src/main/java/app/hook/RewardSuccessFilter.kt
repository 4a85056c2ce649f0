/*
 * Matches logs naming the gamelib MyPostDoMethod reward_success JNI function symbol.
 */
package app.hook

object RewardSuccessFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("Java_gamelib_MyPostDoMethod_reward_1success__Z")
}
