package app.hook

/** The names that the service holders use for the connection to the core's service manager. */
typealias ServiceManagerSource = ServiceManagerProxy
typealias RetryController = ServiceManagerProxy

/** The service manager that the host's ServiceManagerProvider hands out. */
object ConfigSource : ServiceManagerProxy() {
    override val hostAuthority: String?
        get() = AppRuntime.getHostPackageName()
}
