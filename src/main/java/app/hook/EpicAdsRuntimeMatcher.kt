/*
 * Matches when the message names both the exception type and the quoted tag.
 */
package app.hook

object EpicAdsRuntimeMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("AndroidRuntimeException") && message.contains("Epic.Ads")
    }
}
