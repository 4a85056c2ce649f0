/*
 * Matches only when the message holds both the wrong-interface phrase and the connection-callback
 * name.
 */
package app.hook

object BinderIncorrectInterfaceMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("Binder invocation to an incorrect interface") && message.contains("onServiceConnected")
    }
}
