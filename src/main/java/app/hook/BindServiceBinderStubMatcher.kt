/*
 * Matches a message that contains the full quoted binder-stub failure sentence, case-sensitively.
 */
package app.hook

object BindServiceBinderStubMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("Bind service error, can not get binder stub from remote service")
    }
}
