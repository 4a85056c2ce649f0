package app.hook

/**
 * Matches the loader's missing-library text for the single quoted library name.
 */
object LibXoNotFoundMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("library \"libxo.so\" not found")
    }
}
