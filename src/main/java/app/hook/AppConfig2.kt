/*
 * Holds this process's identity (package name, process name, uid, pid, 64-bit flag) in one
 * singleton and runs the process's startup in onAttach. The 64-bit flag, uid and runtimeConfig are
 * computed lazily on first access. The package and process names are filled from hostContext and
 * AppProcessInfo while they are empty. onAttach asks AppProcessInfo what kind of process this is
 * and hands the context to exactly one of three initializers, logging how long that initializer
 * took.
 */
package app.hook

import android.app.Application
import android.content.Context
import android.os.Process

object AppConfig2 : HostBase(), HostEnvironment {
    var packageName: String = ""
    /**
     * Computed once, the first time isIs64Bit is read.
     */
    private val is64Bit: Boolean by lazy { AppProcessInfo.is64Bit() }
    /** This process's name, read on first use (the stub process name that the core knows it by). */
    var processName: String = ""
        get() {
            // Caches on the first read while empty. A non-empty value assigned later is kept, and
            // the field is only re-read after it is set back to empty.
            if (field.isEmpty()) field = AppProcessInfo.processName
            return field
        }
    var shellPackageName: String = ""
    val uid: Int by lazy { Process.myUid() }
    val processId: Int
        get() = Process.myPid()
    /**
     * Resolved on first access, on whichever thread reads it first.
     */
    override val runtimeConfig: ActivityThreadRef by lazy { ActivityThreadRef.currentActivityThread() }

    /** The forms that AppConfig2's and AppRuntime's callers reach this object by. */
    fun get(): AppConfig2 = this
    val RUNTIME: AppConfig2
        get() = this
    @JvmName("runtimeOf") fun getRUNTIME(): AppConfig2 = this
    @JvmName("packageNameOf") fun getPackageName(): String = packageName
    @JvmName("shellPackageNameOf") fun getShellPackageName(): String = shellPackageName

    /** The Android user that the process runs as. */
    fun getUserId(): Int = uid / 100000
    val instance: AppConfig2
        get() = this

    /**
     * The core-manager check comes before the plugin check, and every other process falls through
     * to SystemServiceInitializer. Elapsed time is nanoseconds divided by 1e6, so 2,500,000 ns
     * logs as 2.5ms.
     */
    override fun onAttach(context: Context) {
        PluginLogger.info("is64bit ${isIs64Bit}, shellPackageName:${shellPackageName}")
        PluginLogger.debugTagLast("init start for process ${AppProcessInfo.processName}")
        val startTime = System.nanoTime()
        if (AppProcessInfo.isCoreManager()) {
            val coreStartTime = System.nanoTime()
            ServerInitializer.instance.onAttach(context)
            PluginLogger.info(
                "ServerRuntime " + " consume time ${(System.nanoTime() - coreStartTime) / 1000000.0}ms",
                tag = "TimeConsumed"
            )
        } else if (AppProcessInfo.isAppPlugin()) {
            val gameStartTime = System.nanoTime()
            GameRuntime.onAttach(context)
            PluginLogger.info(
                "GameRuntime " + " consume time ${(System.nanoTime() - gameStartTime) / 1000000.0}ms",
                tag = "TimeConsumed"
            )
        } else {
            val gmsStartTime = System.nanoTime()
            SystemServiceInitializer.onAttach(context)
            PluginLogger.info(
                "HostRuntime " + " consume time ${(System.nanoTime() - gmsStartTime) / 1000000.0}ms",
                tag = "TimeConsumed"
            )
        }
        val endTime = System.nanoTime()
    }

    /**
     * hostContext must be set before the first call while packageName is empty, or the !! throws
     * NullPointerException. Once the name is non-empty, it is returned unchanged.
     */
    override fun getHostPackageName(): String {
        if (packageName.isEmpty()) {
            packageName = hostContext!!.packageName
        }
        return packageName
    }

    /** The prefix of the meta-data keys that the manifest's stub components carry. */
    fun getMetaPrefix(): String = getHostPackageName()

    /**
     * Throws NullPointerException if this class reports a null class loader.
     */
    override fun getClassLoader(): ClassLoader {
        return AppConfig2::class.java.classLoader
            ?: throw NullPointerException()
    }

    /**
     * Throws ClassCastException if hostContext is not an Application.
     */
    override fun getApplication(): Application {
        return hostContext as Application
    }

    /**
     * Returns the process name, not a version string. It is filled from AppProcessInfo when empty.
     */
    override fun getVersionName(): String {
        if (processName.isEmpty()) {
            processName = AppProcessInfo.processName
        }
        return processName
    }

    val isIs64Bit: Boolean
        get() = is64Bit

    /**
     * Returns the process uid, which is cached on first access.
     */
    override fun getVersionCode(): Int {
        return uid
    }
}
