package app.hook

/**
 * Matches any message that contains the quoted shared-preferences method path.
 */
object NormalArchiveSharedPrefsMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("com.normal_archive.app.sdk.NormalArchiveSDKApp.getSharedPreferences")
    }
}
