/*
 * Matches any message that mentions the quoted native library path.
 */
package app.hook

object UnturnedLibil2cppMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("com.SmartlyDressedGames.Unturned/data/lib/libil2cpp.so")
    }
}
