package app.hook

/** What the report servers know a host by. */
object HostConstants {
    /** The app id under which a host's stats are filed: its package name. */
    fun getSignatureKey(hostPackageName: String): String = hostPackageName

    /** The game whose proxied provider URIs have the threads dumped (ContentProviderStubBase). */
    const val allowedPackages = "com.ledou.mhjy.m4399"
}
