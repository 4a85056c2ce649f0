package app.hook

import java.io.File

/** Where the old runtime kept a game's APK and data, which deleteOldGameData removes. */
object PathUtils {
    private val runtimeDir: File
        get() = File(AppConfig2.get().getHostContext().applicationInfo.dataDir, "runtime")

    fun getAppDataDir(packageName: String) = File(runtimeDir, "data/app/$packageName")

    /** The game's old user dir and its dirs under the host's external runtime dir. */
    fun getSandboxDirs(packageName: String): List<File> {
        val externalRuntime = File(AppConfig2.get().getHostContext().getExternalFilesDir(null), "runtime")
        return listOf(
            File(runtimeDir, "data/user/1/$packageName"),
            File(externalRuntime, "Android/data/$packageName"),
            File(externalRuntime, "Android/obb/$packageName"),
            File(externalRuntime, "data/1/$packageName"),
            File(externalRuntime, "obb/1/$packageName"),
        )
    }
}
