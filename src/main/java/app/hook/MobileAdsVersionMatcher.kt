package app.hook

/**
 * Needs both the missing static version-method phrase and the quoted class name.
 */
object MobileAdsVersionMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("No static method getVersionString") && message.contains("MobileAds")
    }
}
