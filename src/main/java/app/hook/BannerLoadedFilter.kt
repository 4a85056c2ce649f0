/*
 * Matches logs where onBannerLoaded appears alongside a null object reference message.
 */
package app.hook

object BannerLoadedFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("onBannerLoaded") && log.contains("on a null object reference")
}
