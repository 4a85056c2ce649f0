/*
 * Matches null-object failures when invoking show on an ATSplashAd instance.
 */
package app.hook

object SplashAdShowFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("Attempt to invoke virtual method 'void com.anythink.splashad.api.ATSplashAd.show")
}
