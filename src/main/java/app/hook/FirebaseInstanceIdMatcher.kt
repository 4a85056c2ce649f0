package app.hook

/**
 * Matches any message that contains the quoted fully qualified method reference.
 */
object FirebaseInstanceIdMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("com.google.firebase.iid.FirebaseInstanceId.zzl")
    }
}
