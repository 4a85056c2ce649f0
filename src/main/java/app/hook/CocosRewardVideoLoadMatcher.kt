/*
 * Requires both quoted method names in the message, and either one alone returns false.
 */
package app.hook

object CocosRewardVideoLoadMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("org.cocos2dx.javascript.adManager.loadAd") && message.contains("loadRewardVideoAd")
    }
}
