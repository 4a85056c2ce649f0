package app.hook

import android.app.Application

/** What the process's runtime configuration answers about the host. */
interface HostEnvironment {
    val runtimeConfig: ActivityThreadRef

    fun getHostPackageName(): String

    fun getClassLoader(): ClassLoader

    fun getApplication(): Application

    fun getVersionName(): String

    fun getVersionCode(): Int
}
