package app.hook

/** What the report servers know a host by. */
object HostConstants {
    /** The app id under which a host's stats are filed: its package name. */
    fun getSignatureKey(hostPackageName: String): String = hostPackageName
}
