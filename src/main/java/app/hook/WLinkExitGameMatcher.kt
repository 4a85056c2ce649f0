package app.hook

/**
 * Matches any message that contains the quoted exit method path.
 */
object WLinkExitGameMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("com.welink.mobile.WLinkConfig.exitGame")
    }
}
