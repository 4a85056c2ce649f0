package app.hook

/**
 * Matches only when the interstitial show call and the second quoted package both appear.
 */
object Mob4399InterstitialExtremeMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("void com.mob4399.adunion.AdUnionInterstitial.show()") && message.contains("com.sampledev.extreme")
    }
}
