package app.hook

import android.content.Context

/**
 * Installs the framework's network security config provider for the given context, as the
 * framework does when it binds an application, so that the game's own network security config
 * applies.
 */
object NetworkSecurityConfigProviderProxy {
    fun install(context: Context) {
        Class.forName("android.security.net.config.NetworkSecurityConfigProvider")
            .getMethod("install", Context::class.java)
            .invoke(null, context)
    }
}
