package app.hook

import android.os.Environment
import java.io.File

typealias PluginStorage = DataDirs

/**
 * Where each installed game's files live inside the host. Internal files sit under
 * `<host data>/virtual/app/<package>` (installApk/base.apk, installApk/lib, user, user_de); the
 * game's external data and obb directories sit under the host's external files, in
 * `virtual/Android/data/<package>` and `virtual/Android/obb/<package>` (`runtime/` there is the
 * old layout, which transferGameData moves from and deleteOldGameData removes).
 */
object DataDirs {

    val filesRoot: File
        get() = File(AppConfig2.get().getHostContext().applicationInfo.dataDir, "virtual")

    private val externalAndroidRoot: File
        get() = File(AppConfig2.get().getHostContext().getExternalFilesDir(null) ?: filesRoot, "virtual/Android")

    fun getPackageBaseDir(packageName: String) = File(filesRoot, "app/$packageName")

    fun getPackageRoot(packageName: String) = getPackageBaseDir(packageName)

    /** Made on request: the host writes a game's APK here (generateApkFile/FD) before installing it. */
    fun getDataSubDir(packageName: String) = File(getPackageRoot(packageName), "installApk").apply { mkdirs() }

    fun getBaseApkFile(packageName: String) = File(getDataSubDir(packageName), "base.apk")

    fun getInstallLibDir(packageName: String) = File(getDataSubDir(packageName), "lib")

    fun getUserDataDir(packageName: String) = File(getPackageRoot(packageName), "user")

    fun getUserDeDir(packageName: String) = File(getPackageRoot(packageName), "user_de")

    fun getPackageDataDir(packageName: String) = File(externalAndroidRoot, "data/$packageName")

    fun getObbDir(packageName: String) = File(externalAndroidRoot, "obb/$packageName")

    /** Points a path under the device's shared Android/ directory at the game's own copy of it. */
    fun rewriteDataPath(path: String): String {
        val shared = File(Environment.getExternalStorageDirectory(), "Android").absolutePath
        val at = path.indexOf(shared)
        if (at < 0) return path
        val hostFiles = AppConfig2.get().getHostContext().getExternalFilesDir(null)?.absolutePath
        if (hostFiles != null && path.startsWith(hostFiles, at)) return path
        return path.substring(0, at) + externalAndroidRoot.absolutePath + path.substring(at + shared.length)
    }
}

/** GameCrashReporter names it StoragePaths. */
typealias StoragePaths = DataDirs

/** PackageFilter names it AppStorage. */
typealias AppStorage = DataDirs

/** A path that a game's native code opened, as it lies on the device: see DataDirs.rewriteDataPath. */
fun restorePath(path: String): String = DataDirs.rewriteDataPath(path)
