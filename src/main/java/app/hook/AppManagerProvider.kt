/*
 * Returns an AppManager chosen by the requested Mode. The host mode shares one instance, built
 * lazily by reflection. The shell mode gets a proxy from ShellProxyFactory. The selector mode gets
 * a new ShellAppManager on each call.
 */
package app.hook

import android.content.Context
import com.pm.api.AppManager
import com.pm.api.AppManager.Mode

object AppManagerProvider {

    private val managerClassName = AppManagerImpl::class.java.name
    /**
     * Kotlin's default lazy is synchronized, so the public no-arg constructor runs at most once
     * even with concurrent callers; if it throws, the exception reaches the caller and a later
     * access tries again.
     */
    private val hostManagerLazy = lazy {
        val managerClass = Class.forName(managerClassName)
        val defaultConstructor = managerClass.getConstructor()
        val instance = defaultConstructor.newInstance()
        instance as AppManager
    }

    @JvmStatic
    fun createAppManager(
        context: Context?,
        shellPackageName: String,
        mode: Mode
    ): AppManager {
        return when (mode) {
            Mode.HOST -> hostManager
            // Shell mode needs a non-null context; a null one throws NullPointerException here
            // before any proxy is requested.
            Mode.SHELL -> ShellProxyFactory.instance.createProxyWithRetry(context!!, shellPackageName)
            Mode.SELECTOR -> ShellAppManager()
            else -> {
                throw IllegalArgumentException("Unknown AppManager.Mode $mode")
            }
        }
    }

    val hostManager: AppManager
        get() {
            return hostManagerLazy.value
        }
}
