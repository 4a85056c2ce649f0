package app.hook

import java.security.Security

/** Changes to the process's list of security providers. */
object NetworkSecurityHelper {
    fun removeProvider(name: String) {
        Security.removeProvider(name)
    }
}
