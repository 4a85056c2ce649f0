package app.hook

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.res.Resources
import com.m4399.module_runtime.exception.InstallFailureException
import com.m4399.module_runtime.server.pm.IPackageManager
import java.io.File
import java.util.zip.ZipFile

/**
 * The core process's package manager of the installed games. Each game's APK is kept at
 * DataDirs.getBaseApkFile; the parsed packages are read from there on first use, so any process
 * can answer queries about what was installed before it started.
 */
object PluginPackageManager2 : IPackageManager.Stub(), ProcessController {

    private val context: Context get() = AppRuntime.instance.getHostContext()

    private val packages: HashMap<String, AppPackage> by lazy {
        val map = HashMap<String, AppPackage>()
        File(DataDirs.filesRoot, "app").listFiles()?.forEach { dir ->
            val apk = DataDirs.getBaseApkFile(dir.name)
            if (apk.exists()) {
                try {
                    map[dir.name] = AppPackage(context, apk, PackageInfoCache.parseApk(apk, context))
                } catch (t: Throwable) {
                    PluginLogger.logThrowable(t)
                }
            }
        }
        map
    }

    override fun attach(context: Context) {
        PluginLogger.log("installed games: ${getInstalledPackageName()}")
    }

    /** Copies the APK to the game's install dir, with its native libraries, and registers it. */
    fun installApk(file: String) {
        val source = File(file)
        val parsed = try {
            PackageInfoCache.parseApk(source, context)
        } catch (t: Throwable) {
            throw InstallFailureException(source, t)
        }
        val packageName = parsed.packageName
        val apk = DataDirs.getBaseApkFile(packageName)
        if (source.canonicalPath != apk.canonicalPath) {
            source.copyTo(apk, overwrite = true)
        }
        ZipFile(apk).use {
            NativeLibCopier.instance.copyApkLib(apk, it, DataDirs.getInstallLibDir(packageName), AppProcessInfo.is64Bit())
        }
        DataDirs.getUserDataDir(packageName).mkdirs()
        // The parse of the source serves the copy too: PluginPackageManager points the package at
        // the file it is given.
        val appPackage = AppPackage(context, apk, parsed)
        synchronized(packages) { packages[packageName] = appPackage }
    }

    fun uninstall(packageName: String) {
        synchronized(packages) { packages.remove(packageName) }
        DataDirs.getDataSubDir(packageName).deleteRecursively()
    }

    /** PackageQueryFallback takes the map's lock itself; single lookups take it here. */
    private fun find(packageName: String): AppPackage? = synchronized(packages) { packages[packageName] }

    fun resolveActivityInfo(intent: Intent): ActivityInfo? =
        PackageQueryFallback.resolveActivity(context, intent, packages, null, 0L, 0)?.activityInfo

    fun resolveServiceInfo(intent: Intent, flags: Long): ServiceInfo? =
        PackageQueryFallback.resolveService(context, intent, packages, null, flags, 0)?.serviceInfo

    fun queryIntentActivities(intent: Intent, resolvedType: String?, flags: Long, userId: Int): List<ResolveInfo> =
        PackageQueryFallback.resolveActivities(context, intent, packages, resolvedType, flags, userId)

    fun getActivityInfo(componentName: ComponentName, flags: Long, userId: Int): ActivityInfo? =
        find(componentName.packageName)?.getActivityInfo(componentName, flags)

    fun findServiceInfo(componentName: ComponentName, flags: Long): ServiceInfo? =
        find(componentName.packageName)?.getServiceInfo(componentName, flags)

    fun getPluginResources(packageName: String): Resources? {
        val appPackage = find(packageName) ?: return null
        return context.packageManager.getResourcesForApplication(appPackage.getApplicationInfo2())
    }

    /** The game's launcher activity as an explicit intent; throws when the game has none. */
    fun getLaunchIntentForPackage(packageName: String): Intent {
        val info = getLauncherActivityInfo(packageName)
            ?: throw HookStateException("No launcher activity in $packageName")
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(info.packageName, info.name))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    override fun getPackageInfo(packageName: String, flags: Long, userId: Int): PackageInfo? {
        val appPackage = find(packageName) ?: return null
        return appPackage.buildPackageInfoFromFile(appPackage.getPackageParcel(), appPackage.getPluginFile(), flags)
    }

    override fun getApplicationInfo(packageName: String, flags: Long, userId: Int): ApplicationInfo? =
        find(packageName)?.loadApplicationInfo(flags)

    override fun getInstalledPackageName(): List<String> = synchronized(packages) { packages.keys.sorted() }

    override fun getLauncherActivityInfo(packageName: String): ActivityInfo? {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName)
        return resolveActivityInfo(intent)
    }

    override fun isPluginPackage(packageName: String): Boolean = find(packageName) != null

    /** The provider that first claimed the authority, among every installed game. */
    override fun resolveContentProvider(name: String, flags: Long): ProviderInfo? {
        for (appPackage in synchronized(packages) { packages.values.toList() }) {
            val info = appPackage.getAuthorityProviders()[name] ?: continue
            return appPackage.getProviderInfo(ComponentName(info.packageName, info.name), flags)
        }
        return null
    }

    /** A game packed by the 360 reinforcement ships its loader as assets/libjiagu*.so. */
    override fun getGameInfo(packageName: String): GameInfo {
        val apk = find(packageName)?.getPluginFile()
        val r360 = apk != null && ZipFile(apk).use { zip -> zip.entries().asSequence().any { it.name.startsWith("assets/libjiagu") } }
        return GameInfo(packageName, 0, if (r360) GameInfo.ReinforceType.R360 else GameInfo.ReinforceType.NONE)
    }

    override fun resolveService(intent: Intent, resolvedType: String?, flags: Long, userId: Int): ResolveInfo? =
        PackageQueryFallback.resolveService(context, intent, packages, resolvedType, flags, userId)
}

/** The name that the stub resolvers use for the game package manager. */
typealias PackageQuery = PluginPackageManager2
