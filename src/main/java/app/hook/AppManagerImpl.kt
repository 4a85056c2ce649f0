/*
 * Implements the AppManager entry point of a sandboxed game runtime. Install, start and kill
 * requests go to lazily obtained IAppManager, IProcessManager and IPackageManager instances, while
 * file work is done here against DataDirs paths. Package files move by three routes: migration
 * from an older host layout under runtime/data, a copy through a quhe folder on shared storage (an
 * out phase, then an in phase), and a zip to <pkg>.zip that is later unzipped and reinstalled. The
 * transfer methods share the volatile transferring flag; stopTransform(true) clears it, and the
 * progress callbacks then abort with an exception. attachBaseContext must run first, because the
 * lateinit context and AppConfig2 setup are read by later calls.
 */
package app.hook

import android.app.Application
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.ParcelFileDescriptor

import com.m4399.module_runtime.server.pm.IAppManager
import com.m4399.module_runtime.server.pm.IPackageManager
import com.m4399.module_runtime.server.process.IProcessManager
import com.pm.api.AppManager
import com.pm.api.AppManagerHelper
import com.pm.api.Logger
import com.pm.api.compat.login.OAuthCallback
import com.pm.api.core.AppCallback
import com.pm.api.intercept.Interceptor
import com.pm.api.stack.StackCallBack
import com.pm.api.transfer.TransferCallBack

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.util.zip.CRC32
import java.util.zip.ZipFile

import kotlin.jvm.internal.Ref

/**
 * Several overrides only forward to the interface's default body through super. The rest route to
 * the lazily created managers, to DataDirs paths or to host-side helpers.
 */
class AppManagerImpl : AppManager {
    /**
     * Set only in attachBaseContext. registerStackCallBack, registerGameLoginCallback and
     * generateFixDexFile read it, so calling any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Holds the bundle from the most recent getStartParam call and is overwritten on every call,
     * including with null.
     */
    private var startParams: Bundle? = null

    /**
     * Each manager is created on first access through Kotlin's lazy, which is synchronized by
     * default, so an interface is obtained only when a method first needs it.
     */
    private val appManagerLazy = lazy(AppManagerLazy)
    private val processManagerLazy = lazy(ProcessManagerLazy)
    private val packageManagerLazy = lazy(PackageManagerLazy)
    /**
     * These getters unwrap the lazy values, so every use after the first returns the same
     * instance.
     */
    private val appManager: IAppManager get() = appManagerLazy.value
    private val processManager: IProcessManager get() = processManagerLazy.value
    private val packageManager: IPackageManager get() = packageManagerLazy.value
    /**
     * Every transfer entry point sets this to true, and only stopTransform(true) clears it. It is
     * volatile so that a clear made on another thread is seen by the progress callbacks of a
     * running copy, which throw when they find it false.
     */
    @Volatile
    private var transferring = false

    /**
     * Maps the service names accepted by registerServiceIH to the exact hook classes it matches. A
     * name missing from this map yields null and matches no hook.
     */
    private val serviceClasses = mapOf(
        "activity" to ActivityManagerHook::class.java,
        "activity_task" to ActivityTaskManagerHook::class.java,
        "package" to PackageManagerHook2::class.java,
        "permissionmgr" to PermissionManagerHook::class.java,
    )

    /**
     * 任务栈
     */
    override fun registerStackCallBack(callback: StackCallBack) {
        // compat receives the context before the callback is stored, so attachBaseContext must
        // already have run.
        PermissionCheckHook.compat(context)
        PermissionCheckHook.callback = callback
    }

    override fun preLoadGoogleFrame() {
        GoogleAssetInstaller.startGoogleProcesses()
    }

    override fun registerExceptionHandler(handler: Thread.UncaughtExceptionHandler) {
        // Stored under the key "user", so a second registration replaces the first.
        CrashHandler.handlers["user"] = handler
    }

    override fun getPackageName(): String {
        return GameRuntime.getPackageName()
    }

    override fun getPreviewDrawable(): Drawable? {
        return super.getPreviewDrawable()
    }

    override fun registerLogger(logger: Logger) {
        super.registerLogger(logger)
    }

    override fun getLogger(): Logger {
        return super.getLogger()
    }

    override fun getVersionCode(): Int {
        return super.getVersionCode()
    }

    override fun getVersionName(): String {
        return super.getVersionName()
    }

    override fun startShellApp(context: Context, shellPackageName: String) {
        super.startShellApp(context, shellPackageName)
    }

    override fun startInstalling(context: Context, path: String, pkg: String, cpuBit: Int): Boolean {
        return super.startInstalling(context, path, pkg, cpuBit)
    }

    override fun registerInstallingActivity(intent: Intent) {
        super.registerInstallingActivity(intent)
    }

    override fun setTheForceMode(mode: AppManager.Mode?) {
        super.setTheForceMode(mode)
    }

    override fun installMode(packageName: String): AppManager.Mode {
        return super.installMode(packageName)
    }

    override fun installModePre(type: Int, cpuBit: Int): AppManager.Mode {
        return super.installModePre(type, cpuBit)
    }

    override fun transferHostShellGame(callback: TransferCallBack, packageName: String, cpuBit: Int) {
        super.transferHostShellGame(callback, packageName, cpuBit)
    }

    override fun shortCutPermissionCheck(): Int {
        return super.shortCutPermissionCheck()
    }

    override fun isShortcutExit(gamePkgName: String): Boolean {
        return super.isShortcutExit(gamePkgName)
    }

    override fun createShortcut(activityContext: Context, gamePkgName: String, intent: Intent?) {
        super.createShortcut(activityContext, gamePkgName, intent)
    }

    override fun createShortcutWithLabel(
        activityContext: Context, label: String, bitmap: Bitmap, gamePkgName: String, intent: Intent?
    ) {
        super.createShortcutWithLabel(activityContext, label, bitmap, gamePkgName, intent)
    }

    override fun getAppCallback(): AppCallback {
        return AppCallbackDispatcher.get()
    }

    override fun registerAppCallback(callback: AppCallback) {
        // The callback is wrapped in AppCallbackWrapper before being added. attachBaseContext also
        // adds AdPluginManager to the object that AppCallbackDispatcher.get() returns.
        AppCallbackDispatcher.get().addCallback(AppCallbackWrapper(callback))
    }

    override fun getPackageInfo(packageName: String): PackageInfo {
        PluginLogger.log("getPackageInfo: packageName: $packageName")
        // Never returns null. A missing package yields a blank PackageInfo, so callers must check
        // fields such as packageName rather than test for null.
        return packageManager.getPackageInfo(packageName, 0L, 0) ?: PackageInfo()
    }

    override fun getAllGame(): List<String> {
        return packageManager.installedPackageName
    }

    override fun oldGameDataSpace(packageNames: List<String>): Long {
        return calculateOldDataSize(packageNames)
    }

    override fun deleteOldGameData(packageNames: List<String>) {
        // For each name, every directory that PathUtils.getSandboxDirs returns and the app data
        // directory are deleted recursively. deleteRecursively does not throw, so a missing
        // directory does not stop the loop.
        packageNames.forEach { packageName ->
            PathUtils.getSandboxDirs(packageName).forEach { it.deleteRecursively() }
            PathUtils.getAppDataDir(packageName).deleteRecursively()
        }
    }

    override fun permissionCheck(permission: String): Boolean {
        val context = AppConfig2.get()
        // The check is made against the host package, not the game; 0 is
        // PackageManager.PERMISSION_GRANTED.
        return context.getHostContext().packageManager.checkPermission(
            permission, context.getHostPackageName()
        ) == 0
    }

    override fun getStartParam(): Bundle? {
        // Always asks the app manager for the bundle of the current runtime package. The result is
        // cached in startParams but never read back here.
        startParams = appManager.getStartParam(GameRuntime.getPackageName())
        return startParams
    }

    override fun registerHandlerCallback(what: Int, callback: Handler.Callback) {
    }

    override fun transferGameData(
        callback: TransferCallBack,
        packages: List<String>?,
        deleteOldData: Boolean,
        needCheck: Boolean
    ) {
        // The source is the host's old layout under runtime/data/app. Nothing is copied when that
        // directory is missing or empty.
        val packageDir = File(AppConfig2.get().getHostContext().applicationInfo.dataDir, "runtime/data/app")
        if (!packageDir.exists()) return
        val packageLists = packageDir.listFiles()
        if (packageLists == null || packageLists.isEmpty()) return
        val allGames = packageDir.listFiles()
        // One LongRef is shared by the ProgressCallback of every package, so copied bytes add up
        // across all packages and are measured against the single totleSize.
        val dataSize = Ref.LongRef()
        dataSize.element = 0L
        val packageNamesResult: List<String>
        // With packages == null, every entry name in runtime/data/app is migrated; for example,
        // directories "a.b" and "c.d" give ["a.b", "c.d"].
        if (packages == null) {
            val gameNames = ArrayList<String>()
            packageNamesResult = gameNames
            if (allGames == null || allGames.isEmpty()) {
                PluginLogger.logTagged("transferGameData", "game is never installed")
                return
            }
            allGames.forEach { gameNames.add(it.name) }
        } else {
            packageNamesResult = packages
        }
        // The total is computed once, up front, over all chosen packages, using the same rules as
        // oldGameDataSpace.
        val totleSize = calculateOldDataSize(packageNamesResult)
        packageNamesResult.forEach { packageName ->
            val gameDir = File(packageDir, packageName)
            // A requested name that has no directory is logged and skipped, and the remaining
            // packages still proceed.
            if (gameDir.exists()) {
                copyGameData(
                    gameDir,
                    deleteOldData,
                    needCheck,
                    ProgressCallback(totleSize, dataSize, callback)
                )
            } else {
                PluginLogger.logTagged("transferGameData", "game $packageName is never installed")
            }
        }
    }

    /**
     * Each of the three directories is walked separately, and a missing one adds 0. For example, a
     * 10 MB root, 2 MB of data and no obb directory give 12 MB.
     */
    override fun space(packageName: String): Long {
        var size = 0L
        arrayOf(
            DataDirs.getPackageRoot(packageName),
            DataDirs.getPackageDataDir(packageName),
            DataDirs.getObbDir(packageName)
        ).forEach {
            // This calls the private File overload, not this String overload.
            val space = space(it)
            PluginLogger.log("space $it:$space")
            size += space
        }
        return size
    }

    override fun setShieldAd(shield: Boolean) {
        super.setShieldAd(shield)
    }

    override fun showLog() {
        // Only adds the "*" entry to PackageFilter.cloudGameAppPackages; nothing in this class
        // removes it again.
        PackageFilter.cloudGameAppPackages.add("*")
    }

    override fun getAppObbPath(packageName: String, cpuBit: Int): String {
        // cpuBit is ignored, so any value gives the same path.
        return DataDirs.getObbDir(packageName).absolutePath
    }

    override fun getLauncherActivityInfo(packageName: String): ActivityInfo {
        return packageManager.getLauncherActivityInfo(packageName)
    }

    override fun hasOldGameData(packageName: String): Boolean {
        PluginLogger.log("hasOldGameData: packageName: $packageName")
        // Looks only in the host's old runtime/data/app layout. The result is true when
        // runtime/data/app/<pkg>/base.apk exists.
        val packageDir = File(AppConfig2.get().getHostContext().applicationInfo.dataDir, "runtime/data/app")
        if (!packageDir.exists()) return false
        val packageLists = packageDir.listFiles()
        if (packageLists == null || packageLists.isEmpty()) return false
        packageDir.listFiles()
        return File(packageDir, "$packageName/base.apk").exists()
    }

    override fun isAppRunning(packageName: String): Boolean {
        PluginLogger.log("isAppRunning: packageName: $packageName")
        return appManager.isRunning(packageName)
    }

    override fun isInstall(packageName: String): Boolean {
        // The answer comes from the runtime package manager's isPluginPackage.
        // calculateOldDataSize and copyGameData use the same check to decide whether an old APK is
        // counted or copied.
        val pluginPackage = packageManager.isPluginPackage(packageName)
        PluginLogger.log("isInstall: packageName: $packageName, $pluginPackage")
        return pluginPackage
    }

    override fun getPackageInfo(packageName: String, bundle: Bundle): PackageInfo {
        // The bundle is ignored.
        return getPackageInfo(packageName)
    }

    override fun start(packageName: String, gameBundle: Bundle, checkPermission: Boolean, flags: IntArray) {
        PluginLogger.log("MAppManager start , packageName: $packageName, isHost64:${AppConfig2.get().isIs64Bit}")
        // Crash recorder files for the package are deleted before the launch request is sent.
        GameCrashReporter.deleteRecorderFiles(packageName)
        appManager.start(packageName, gameBundle)
    }

    override fun space(packageName: String, bundle: Bundle): Long {
        return space(packageName)
    }

    override fun isInstall(packageName: String, bundle: Bundle): Boolean {
        return isInstall(packageName)
    }

    override fun installGoogleFrame() {
        GoogleAssetInstaller.installCorePackages()
    }

    override fun generateGoogleFrameZipPath(): String {
        return GoogleAssetInstaller.getGoogleFrameZipPath()
    }

    override fun isGoogleFrameInstalled(): Boolean {
        return GoogleAssetInstaller.isCorePackagesInstalled()
    }

    override fun startByIntent(gameIntent: Intent) {
        PluginLogger.logInfo("startByIntent , packageName:$gameIntent ")
        // A null intent package becomes "" for the crash recorder cleanup; the intent itself is
        // still forwarded unchanged.
        GameCrashReporter.deleteRecorderFiles(gameIntent.`package` ?: "")
        appManager.startByIntent(gameIntent)
    }

    override fun getRunningApps(status: Int): List<String> {
        return appManager.getRunningApps(status)
    }

    override fun finishAllActivity(packageName: String) {
        appManager.finishAllActivity(packageName)
    }

    override fun notifyUpgrade(pkg: String, versionCode: Int, versionName: String, md5: String) {
        // Version state is kept in the host's private "QuHe" preferences.
        val preferences = AppConfig2.get().getHostContext().getSharedPreferences("QuHe", Context.MODE_PRIVATE)
        val localVersionCode = preferences.getInt("versionCode", 0)
        // Equal or lower versions are ignored. With 5 stored, an incoming 5 returns here and an
        // incoming 6 continues.
        if (localVersionCode >= versionCode) {
            PluginLogger.log("local QuHe version $localVersionCode >= $versionCode ignore")
            return
        }
        val editor = preferences.edit()
        editor.putString("pkg", pkg)
        editor.putInt("versionCode", versionCode)
        editor.putString("version", versionName)
        editor.putString("md5", md5)
        // The stored path is filesDir/quhe/<versionName>/quhe.apk from generateFixDexFile, which
        // needs attachBaseContext to have run.
        editor.putString("path", generateFixDexFile(versionName).absolutePath)
        // commit writes synchronously, so the new values are on disk before the background
        // processes are killed below.
        editor.commit()
        PluginLogger.logTagged("lyh_transferFixDex", "no Game Running kill all game, invoke killAllProcessInBg")
        // Calls the app manager directly rather than this class's killAllProcessInBg, so the
        // "firstUpdate" preference is not changed on this path.
        appManager.killAllProcessInBg()
    }

    override fun getStartIntent(packageName: String, gameBundle: Bundle): Intent? {
        return appManager.getStartIntent(packageName, gameBundle)
    }

    override fun getStartIntentByIntent(gameIntent: Intent): Intent? {
        return appManager.getStartIntentByIntent(gameIntent)
    }

    override fun deleteApk(pkg: String, is64App: Boolean): Boolean {
        // A missing APK counts as success and returns true; otherwise the result of File.delete is
        // returned. is64App plays no part.
        val apk = DataDirs.getBaseApkFile(pkg)
        if (apk.exists()) {
            return apk.delete()
        }
        return true
    }

    override fun is64Bit(packageName: String): Boolean {
        // The package name is ignored; the answer describes the current process.
        return AppProcessInfo.is64Bit()
    }

    override fun generateApkRandomAccessFile(packageName: String, cpuBit: Int): RandomAccessFile {
        return super.generateApkRandomAccessFile(packageName, cpuBit)
    }

    override fun generateZipRandomAccessFile(packageName: String, cpuBit: Int): RandomAccessFile {
        return super.generateZipRandomAccessFile(packageName, cpuBit)
    }

    override fun generateFixDexRandomAccessFile(versionName: String): RandomAccessFile {
        return super.generateFixDexRandomAccessFile(versionName)
    }

    override fun generateObbRandomAccessFile(packageName: String, obbName: String, cpuBit: Int): RandomAccessFile {
        return super.generateObbRandomAccessFile(packageName, obbName, cpuBit)
    }

    override fun generateApkFile(packageName: String, cpuBit: Int): File {
        PluginLogger.log("generateApkFile packageName: $packageName")
        // Returns the path only; the file is not created here.
        return File(DataDirs.getDataSubDir(packageName), "base.apk")
    }

    override fun generateFixDexFile(versionName: String): File {
        // The path is relative to the attached context's files directory; for example, version
        // "2.1" gives files/quhe/2.1/quhe.apk.
        return File(context.filesDir, "quhe/$versionName/quhe.apk")
    }

    override fun generateZipFile(packageName: String, cpuBit: Int): File {
        PluginLogger.log("generateApkFile packageName: $packageName")
        // Makes sure the package root exists, then returns <root>/<packageName>.zip. This is the
        // same path that zipUserData writes and unZipUserData reads.
        DataDirs.getPackageRoot(packageName).mkdirs()
        return File(DataDirs.getPackageRoot(packageName), "$packageName.zip")
    }

    override fun generateObbFile(packageName: String, obbName: String, cpuBit: Int): File {
        PluginLogger.log("generateApkFile packageName: $obbName")
        // The obb directory is created; the file itself is not.
        DataDirs.getObbDir(packageName).mkdirs()
        return File(DataDirs.getObbDir(packageName), obbName)
    }

    override fun generateAppDataPath(packageName: String): File {
        PluginLogger.log("generateAppDataPath: packageName: $packageName")
        // This is the sandboxed user data directory, which clearAppData empties except for its lib
        // directory.
        return DataDirs.getUserDataDir(packageName)
    }

    override fun generateAppDataPath(packageName: String, bundle: Bundle): File {
        return generateAppDataPath(packageName)
    }

    override fun generateApkFD(packageName: String, cpuBit: Int): ParcelFileDescriptor {
        // The path comes from AppManagerHelper.INSTANCE. MODE_CREATE makes an empty file when none
        // exists, and MODE_READ_WRITE lets the caller write into it. The caller owns the returned
        // descriptor and must close it.
        val file = AppManagerHelper.INSTANCE.generateApkFile(packageName, cpuBit)
        PluginLogger.trace("before open length:" + file.length())
        val fd = ParcelFileDescriptor.open(
            file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
        )
        // The length is logged before and after opening. Because MODE_TRUNCATE is not set, opening
        // does not cut an existing file to zero.
        PluginLogger.trace("receive generateApkFD result:" + fd + ", fd:" + fd.fd + ", length:" + file.length())
        return fd
    }

    override fun generateZipFD(packageName: String, cpuBit: Int): ParcelFileDescriptor {
        AppManagerHelper.INSTANCE.generateZipFile(packageName, cpuBit).let {
            // The parent directory is made first, because opening with MODE_CREATE fails when it
            // does not exist.
            it.parentFile?.mkdirs()
            PluginLogger.trace("before open length:" + it.length())
            val fd = ParcelFileDescriptor.open(
                it, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
            )
            PluginLogger.trace("receive generateZipFD result:" + fd + ", fd:" + fd.fd + ", length:" + it.length())
            return fd
        }
    }

    override fun generateObbFD(packageName: String, obbName: String, cpuBit: Int): ParcelFileDescriptor {
        val appManagerHelper = AppManagerHelper.INSTANCE.generateObbFile(packageName, obbName, cpuBit)
        appManagerHelper.parentFile?.mkdirs()
        PluginLogger.trace("before open length:" + appManagerHelper.length())
        val fd = ParcelFileDescriptor.open(
            appManagerHelper, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
        )
        PluginLogger.trace("receive generateObbFD result:" + fd + ", fd:" + fd.fd + ", length:" + appManagerHelper.length())
        return fd
    }

    override fun generateFixDexFD(versionName: String): ParcelFileDescriptor {
        val file = AppManagerHelper.INSTANCE.generateFixDexFile(versionName)
        file.parentFile?.mkdirs()
        PluginLogger.trace("before open length:" + file.length())
        val fd = ParcelFileDescriptor.open(
            file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
        )
        PluginLogger.trace("receive generateFixDexFD result:" + fd + ", fd:" + fd.fd + ", length:" + file.length())
        return fd
    }

    override fun install(packageName: String, apkFile: String, extraInfo: Bundle) {
        // Both values have defaults when absent: isGoogleApp is false and cpuBit is 0.
        val isGoogleApp = extraInfo.getBoolean("isGoogleApp", false)
        val cpuBit = extraInfo.getInt("cpuBit", 0)
        // Used only for the log line below.
        val is64App = is64BitCpu(cpuBit)
        PluginLogger.log("app install , packageName: $packageName , isGoogleApp: $isGoogleApp , cpuBit: $cpuBit, is64App:$is64App")
        // A Google app is dropped silently unless PackageFilter.isSelfWhitelisted() holds; no
        // error reaches the caller.
        if (isGoogleApp && !PackageFilter.isSelfWhitelisted()) return
        appManager.install(packageName, apkFile)
    }

    private fun is64BitCpu(cpuBit: Int): Boolean {
        // True for 0, 2 and 3; any other value, such as 1, gives false. The default of 0 from
        // install therefore counts as true.
        return (cpuBit == 3) || (cpuBit == 2) || (cpuBit == 0)
    }

    override fun killCoreManagerProcess() {
        return appManager.killCoreManagerProcess()
    }

    override fun killAllProcess() {
        appManager.killAllProcess()
    }

    override fun killAllProcessInBg(): Boolean {
        // On success, the "firstUpdate" flag in AdPluginManager.prefs is committed as false; on
        // failure nothing changes.
        val result = appManager.killAllProcessInBg()
        if (result) {
            AdPluginManager.prefs.edit().putBoolean("firstUpdate", false).commit()
        }
        return result
    }

    override fun killAppByPkg(packageName: String) {
        PluginLogger.trace("killAppByPkg 调用 packageName: $packageName")
        // In a plugin process the local runtime exits first, and then the kill request is sent for
        // the package.
        if (AppProcessInfo.isAppPlugin()) {
            GameRuntime.exit()
        }
        appManager.kill(packageName)
    }

    /**
     * Always evaluates to false, and nothing is killed.
     */
    override fun killAllProcessInBgIfIdle() = Unit.let { false }.also { }.let { it }

    override fun stopTransform(stop: Boolean) {
        // Only true has an effect. false leaves a running transfer going, and every transfer
        // method sets the flag back to true when it starts.
        if (stop) {
            transferring = false
        }
    }

    override fun addWhitePackageName(packageName: String) {
        PluginLogger.log("addWhitePackageName: packageName: $packageName")
        // Whitelist entries accumulate; nothing in this class removes them.
        PackageFilter.packageWhitelist.add(packageName)
    }

    override fun addWhitePackageNamePrefix(packageNamePrefix: String) {
        PluginLogger.log("addWhitePackageNamePrefix: packageNamePrefix: $packageNamePrefix")
        PackageFilter.packagePrefixes.add(packageNamePrefix)
    }

    override fun clearAppData(packageName: String) {
        PluginLogger.log("clearAppData: packageName: $packageName")
        val dataDir = generateAppDataPath(packageName)
        // Only direct children are examined. A plain file named lib is deleted; only a directory
        // with that name survives.
        if (dataDir.isDirectory) {
            dataDir.listFiles()?.forEach {
                // keep only the "lib" directory
                if (!it.isDirectory || it.name != "lib") {
                    it.deleteRecursively()
                }
            }
        }
        val obbDir = DataDirs.getObbDir(packageName)
        // The package data and obb directories are removed whole, with no exception for lib.
        DataDirs.getPackageDataDir(packageName).deleteRecursively()
        obbDir.deleteRecursively()
    }

    override fun registerGameLoginCallback(callback: OAuthCallback) {
        // Needs attachBaseContext to have run first, because context is lateinit.
        LoginInterceptor.compat(context)
        LoginInterceptor.callback = callback
    }

    override fun preStartPlugin(packageName: String) {
        appManager.preStartPlugin(packageName)
    }

    override fun startProcess(packageName: String, init: Boolean) {
        PluginLogger.log("startProcess: packageName: $packageName , init: $init")
        // The init flag is only logged.
        processManager.startProcess(packageName)
    }

    override fun transformInWithWritePermission(
        callback: TransferCallBack,
        packageName: String,
        size: Long,
        cpuBit: Int
    ) {
        // The flag is set before any check, so even the early return below leaves it true.
        transferring = true
        // Nothing is copied and no progress is reported unless shared storage has a quhe
        // directory.
        if (!File(Environment.getExternalStorageDirectory(), "quhe").exists()) {
            return
        }

        var fat = 0L
        // isOut false copies from the quhe staging folder on shared storage back into the sandbox.
        transferPackageData(packageName, cpuBit, false) {
            // A total of 0 turns off progress. Because this return comes before the flag check, it
            // also makes stopTransform ineffective.
            if (size == 0L) {
                return@transferPackageData
            }

            if (!transferring) {
                // Thrown inside the copy's progress callback, so the exception leaves through
                // transferPackageData to the caller.
                throw IllegalStateException("stop Transfer")
            }
            // This second phase fills 0.5 to 1.0 of the progress. With a size of 100, 50 bytes
            // copied gives 0.75 and 100 bytes gives 1.0.
            fat += it
            PluginLogger.logTagged("lyh_transferProcess", "1: ${fat.toDouble() / (2 * size) + 0.5}")
            callback.transferProcess(fat.toDouble() / (2 * size) + 0.5)
        }
    }

    override fun transformWithWritePermission(
        callback: TransferCallBack,
        packageName: String,
        cpuBit: Int
    ): Long {
        transferring = true
        // Returns 0 without copying when this base directory is missing or empty.
        val appData = DataDirs.getPackageBaseDir("")

        if (!appData.exists()) return 0
        val packageLists = appData.listFiles()
        if (packageLists == null || packageLists.isEmpty()) return 0

        var size = 0L
        var fat = 0L
        // The size covers the apk, user, user_de, obb and data parts, the same parts that
        // transferPackageData copies out.
        size = calculateGameDataSize(packageName)
        // isOut true copies the sandbox out to quhe/<packageName> on shared storage.
        transferPackageData(packageName, cpuBit, true) {
            if (size == 0L) {
                return@transferPackageData
            }
            if (!transferring) {
                throw IllegalStateException("stop Transfer")
            }
            fat += it
            // This first phase fills 0 to 0.5: with a size of 100, 100 bytes copied gives 0.5. The
            // size is returned to the caller.
            PluginLogger.logTagged("lyh_transferProcess", "2: ${fat.toDouble() / (2 * size)}")
            callback.transferProcess(fat.toDouble() / (2 * size))
        }
        return size
    }

    override fun userDateZip(
        callback: TransferCallBack,
        packageName: String,
        cpuBit: Int
    ): String {
        transferring = true
        val appData = DataDirs.getPackageBaseDir("")

        // Unlike transformWithWritePermission, a missing or empty base directory throws here
        // instead of returning 0.
        if (!appData.exists()) throw IllegalStateException("game never installed")
        val packageLists = appData.listFiles()
        if (packageLists == null || packageLists.isEmpty()) throw IllegalStateException("game never installed")
        var fat = 0L
        val size = calculateGameDataSize(packageName);
        return zipUserData(packageName, cpuBit, true) {
            if (size == 0L) {
                return@zipUserData
            }
            // Here the bytes are added before the stop check, the reverse of the order used in the
            // copy phases.
            fat += it
            if (!transferring) {
                throw IllegalStateException("stop Transfer")
            }
            // Zipping fills 0 to 1/3: with a size of 300, 300 bytes reported gives about 0.333.
            callback.transferProcess(fat.toDouble() / (3 * size))
        }
    }

    override fun unZipUserData(
        callback: TransferCallBack,
        packageName: String,
        cpuBit: Int
    ) {
        transferring = true
        // Reads the archive that zipUserData wrote; if it is missing or empty, the method returns
        // with nothing done.
        val srcFile = File(DataDirs.getPackageRoot(packageName), "$packageName.zip");
        if (!srcFile.exists() || srcFile.length() == 0L) return
        val zipFile = ZipFile(srcFile)
        val userFile = DataDirs.getUserDataDir(packageName)
        val userDeFile = DataDirs.getUserDeDir(packageName)
        val apkFile = DataDirs.getBaseApkFile(packageName)
        val dataFile = DataDirs.getPackageDataDir(packageName)
        val obbFile = DataDirs.getObbDir(packageName)
        // The keys are the same as in the map zipUserData passes to FileUtils.zipFiles.
        // extractZipEntries picks each target from the entry name's prefix.
        val fileMap: Map<String, File> = hashMapOf(
            "user" to userFile,
            "userDe" to userDeFile,
            "apk" to apkFile,
            "data" to dataFile,
            "obb" to obbFile
        )
        var fat = 0L
        // Progress is measured against the compressed zip length, while the listener counts
        // uncompressed bytes. With a size of 300, 300 bytes extracted gives 1/3 + 2/3 = 1.0, which
        // the cap below turns into 0.99.
        val size = srcFile.length()

        // use closes the ZipFile even when a stop or extraction exception propagates.
        zipFile.use { _ -> extractZipEntries(zipFile, fileMap, packageName) {
            fat += it
            var process = fat.toDouble() / (3 * size) + 2.0 / 3.0
            if (process >= 0.99) {
                process = 0.99
            }
            if (!transferring) {
                throw IllegalStateException("stop Transfer")
            }
            callback.transferProcess(process)
        } }
        // The APK extracted to the base apk path is installed with only cpuBit set. The archive is
        // deleted only after install returns.
        val installBundle = Bundle();
        installBundle.putInt("cpuBit", cpuBit)
        install(packageName, DataDirs.getBaseApkFile(packageName).path, installBundle)
        srcFile.delete()
    }

    private fun extractZipEntries(
        zipFile: ZipFile, fileMap: Map<String, File>, packageName: String, listener: (Long) -> Unit
    ) {
        // Entries are processed in archive order. Any failure throws and leaves the files already
        // written in place.
        val zipEntries = zipFile.entries()
        while (zipEntries.hasMoreElements()) {
            zipEntries.nextElement().also { zipEntry ->
                val zipEntryName = zipEntry.name
                // Skips directory entries and any name containing "../".
                if (zipEntryName.contains("../") || zipEntryName.endsWith("/")) {
                    return@also
                }
                // Drops the first path segment, so "user/shared_prefs/a.xml" becomes
                // "shared_prefs/a.xml". A name with no slash stays whole, because indexOf returns
                // -1 and the substring starts at 0.
                val targetFileName = zipEntryName.substring(zipEntryName.indexOf("/") + 1)
                val nextEntry = when {
                    // userDe is tested inside the user branch because "userDe..." also starts with
                    // "user"; without this test, userDe entries would land in the user directory.
                    zipEntryName.startsWith("user") -> if (zipEntryName.startsWith("userDe")) File(
                        fileMap["userDe"]!!, targetFileName
                    ) else File(fileMap["user"]!!, targetFileName)

                    // Every apk entry maps to the single base APK file, and the rest of the entry
                    // name is ignored.
                    zipEntryName.startsWith("apk") -> fileMap["apk"]
                    zipEntryName.startsWith("data") -> File(fileMap["data"]!!, targetFileName)
                    zipEntryName.startsWith("obb") -> File(fileMap["obb"]!!, targetFileName)
                    else -> null
                } ?: throw IllegalStateException("压缩包解析错误, ${zipEntryName}}")
                // The parent is created so the .tmp sibling can be opened.
                nextEntry.parentFile?.mkdirs()
                // Data is written to a .tmp sibling first and renamed onto the target only after
                // both streams have closed.
                val tmpFile = File(nextEntry.parentFile, nextEntry.name + ".tmp")
                try {
                    zipFile.getInputStream(zipEntry).use { inputStream ->
                        tmpFile.outputStream().use { outputStream ->
                            var len: Int
                            val buffer = ByteArray(1024 * 8)
                            while (inputStream.read(buffer).also { len = it } != -1) {
                                outputStream.write(buffer, 0, len)
                                // Progress is reported in uncompressed bytes, up to 8 KiB per
                                // read.
                                listener(len.toLong())
                            }
                        }
                    }
                    tmpFile.renameTo(nextEntry)
                } catch (e: Exception) {
                    PluginLogger.logTagged(
                        "lyh_copyZip_fail",
                        "文件解压失败, $zipEntry 文件不支持解压"
                    )
                    throw IllegalStateException(
                        "$zipEntry 文件不支持解压:${e.message}"
                    )
                }
            }
        }
    }

    override fun uninstall(packageName: String) {
        PluginLogger.log("uninstall: packageName: $packageName")
        appManager.uninstall(packageName)
    }

    override fun acquireContentProviderClient(name: String): ContentProviderClient {
        // The name is resolved through getProviderInfo, and the client is acquired for the
        // authority it returns; an unknown name throws.
        val contentProviderName = getProviderInfo(name).authority
        val context = AppConfig2.get().getHostContext()
        val contentProviderClient = context.contentResolver.acquireContentProviderClient(
            contentProviderName
        ) ?: throw IllegalArgumentException("未安装包含该provider游戏")
        // The client's mContentProvider field is replaced by reflection with the stub from
        // ProviderHook.createAsyncStubProvider, which is built around the original value.
        val iInterface =
            ProviderHook.createAsyncStubProvider(context, getFieldValue(contentProviderClient, "mContentProvider")!!)
        setFieldValue(contentProviderClient, "mContentProvider", iInterface)
        val sdkInt = Build.VERSION.SDK_INT
        // The mPackageName branch runs on API 27 and below, and on API 28 unless
        // VersionCheck.previewSdkInt() is positive. For example, API 28 with preview 1, or API 29,
        // writes mAuthority instead.
        if (sdkInt <= 28 && (sdkInt != 28 || VersionCheck.previewSdkInt() <= 0)) {
            setFieldValue(contentProviderClient, "mPackageName", name)
        } else {
            setFieldValue(contentProviderClient, "mAuthority", name)
        }
        return contentProviderClient
    }

    override fun acquireUnstableContentProviderClient(name: String): ContentProviderClient? {
        // getProviderInfo still throws IllegalArgumentException for an unknown name; only a failed
        // acquire returns null.
        val contentProviderName = getProviderInfo(name).authority
        val context = AppConfig2.get().getHostContext()
        val contentProviderClient = context.contentResolver.acquireUnstableContentProviderClient(
            contentProviderName
        ) ?: return null
        val iInterface =
            ProviderHook.createAsyncStubProvider(context, getFieldValue(contentProviderClient, "mContentProvider")!!)
        setFieldValue(contentProviderClient, "mContentProvider", iInterface)
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt <= 28 && (sdkInt != 28 || VersionCheck.previewSdkInt() <= 0)) {
            setFieldValue(contentProviderClient, "mPackageName", name)
        } else {
            setFieldValue(contentProviderClient, "mAuthority", name)
        }
        return contentProviderClient
    }

    override fun onCreate(app: Application) {
        super.onCreate(app)
    }

    override fun registerServiceIH(serviceName: String, methodName: String, interceptor: Interceptor) {
        PluginLogger.log("registerServiceIH: serviceName: $serviceName , methodName: $methodName")
        // Hooks are matched by exact class, so a subclass of a mapped hook class is not matched.
        val hooks = HookInstaller2.reset
        for (hook in hooks) {
            if (hook::class.java != serviceClasses[serviceName]) {
                continue
            }
            if (hook is ProxyHook) {
                // If the method is not found on the matching hook, the whole loop stops rather
                // than trying later hooks.
                val hookMethod = hook.findHook(methodName) ?: break
                // Wraps the found method in a handler that carries the interceptor, the host
                // context, this manager and both names.
                hook.addHook(
                    InterceptorProxyHandler(
                        arrayOf<Any>(), hookMethod, AppConfig2.get().getHostContext(), this, serviceName, methodName, interceptor
                    )
                )
            }
        }
    }

    override fun fileCRC32(apkFile: File): Long {
        if (!apkFile.exists()) {
            // -1 marks a missing file. CRC32 values lie between 0 and 4294967295, so -1 never
            // collides with a real checksum.
            return -1L
        }
        val crc = CRC32()
        // The file is read in 64 KiB chunks, and use closes the stream even on error.
        FileInputStream(apkFile).use { fis ->
            val buffer = ByteArray(64 * 1024)
            var length: Int
            while (fis.read(buffer).also { length = it } != -1) {
                crc.update(buffer, 0, length)
            }
        }
        return crc.value
    }

    override fun attachBaseContext(
        app: Application,
        launchActivity: String,
        hostPackageName: String,
        shellPackageName: String,
        mode: AppManager.Mode
    ) {
        // Must run before any method that reads context.
        this.context = app
        val config = AppConfig2.get()
        // shellPackageName is set before attach runs.
        config.shellPackageName = shellPackageName
        val start = System.nanoTime()
        config.attach(app)
        PluginLogger.log(
            "Runtime init: " + " consume time " + (System.nanoTime() - start) / 1_000_000.0 + "ms",
            tag = "TimeConsumed"
        )
        // AdPluginManager is added to the callback dispatcher on every call to attachBaseContext.
        AppCallbackDispatcher.get().addCallback(AdPluginManager)
    }

    private fun getProviderInfo(authority: String): ProviderInfo {
        // An unknown authority throws. Otherwise the resolved info is passed, with a null first
        // argument, to GameServiceHolder.activityManager.getContentProvider, and that result is
        // returned.
        val providerInfo = packageManager.resolveContentProvider(authority, 0L) ?: throw IllegalArgumentException(
            "未安装包含该provider游戏: $authority"
        )
        return GameServiceHolder.activityManager.getContentProvider(null, providerInfo)
    }

    private fun calculateOldDataSize(packageNames: List<String>): Long {
        var dataSize = 0L
        val hostContext = AppConfig2.get().getHostContext()
        // Sizes the host's old layout: APKs under runtime/data/app and user data under
        // runtime/data/user/1.
        val packageParentDir = File(hostContext.applicationInfo.dataDir, "runtime/data/app")
        val userParentDir = File(hostContext.applicationInfo.dataDir, "runtime/data/user/1")
        packageNames.forEach { packageName ->
            val packageDir = File(packageParentDir, packageName)
            val userDir = File(userParentDir, packageDir.name)
            // A package with no old user directory contributes nothing, even if its base.apk
            // exists.
            if (!userDir.exists()) return@forEach
            // apk
            val srcBaseFile = File(packageDir, "base.apk")
            // The APK is counted only when the package is not installed yet, which matches
            // copyGameData, since it copies the APK only then.
            if (srcBaseFile.exists() && !isInstall(packageDir.name)) {
                dataSize += space(srcBaseFile)
            }
            // user
            dataSize += space(userDir)
            // data obb android/data android/obb
            val sdkInt = Build.VERSION.SDK_INT
            // The legacy branch covers API 28 and below, and a final API 29 release; it sizes
            // Android/data/<pkg> and Android/obb/<pkg> on shared storage. Newer systems read the
            // runtime folder in the host's external files directory.
            if (sdkInt <= 29 && (sdkInt != 29 || VersionCheck.previewSdkInt() <= 0)) {
                val androidRoot = File(Environment.getExternalStorageDirectory(), "Android")
                val data = File(androidRoot, "data/${packageDir.name}")
                dataSize += space(data)
                val obb = File(androidRoot, "obb/${packageDir.name}")
                dataSize += space(obb)
            } else {
                val externalRoot = AppConfig2.get().getHostContext().getExternalFilesDir(null)
                val runtimeDir = File(externalRoot, "runtime")
                val rootDirList = runtimeDir.listFiles()
                val androidDir = File(externalRoot, "runtime/Android")
                val externalAndroidDataDir = File(androidDir, "data/${packageDir.name}")
                dataSize += space(externalAndroidDataDir)
                val externalAndroidObbDir = File(androidDir, "obb/${packageDir.name}")
                dataSize += space(externalAndroidObbDir)
                val externalUserDataDir = File(runtimeDir, "data/1/${packageDir.name}")
                dataSize += space(externalUserDataDir)
                val externalUserObbDir = File(runtimeDir, "obb/1/${packageDir.name}")
                dataSize += space(externalUserObbDir)
                var externalDirSize = 0L
                // Every top-level runtime entry except Android, obb and data is summed, and the
                // sum is added once per package in the loop. For example, 5 MB of such files with
                // two packages adds 10 MB.
                if (!rootDirList.isNullOrEmpty()) {
                    rootDirList.forEach { file ->
                        if (file.name == "Android" || file.name == "obb" || file.name == "data") {
                        } else {
                            externalDirSize += space(file)
                        }
                    }
                }
                dataSize += externalDirSize
            }
        }
        return dataSize
    }

    /** Bytes of the file, or of every file under the directory. */
    private fun space(file: File): Long = file.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    private fun calculateGameDataSize(packageName: String): Long {
        var size = 0L
        // This value is the base APK file, not a directory; space sizes it as a single file.
        val packageDir = DataDirs.getBaseApkFile(packageName)
        val userDir = DataDirs.getUserDataDir(packageName)
        val userDeDir = DataDirs.getUserDeDir(packageName)
        val obbDir = DataDirs.getObbDir(packageName)
        val dataDir = DataDirs.getPackageDataDir(packageName)

        // apk
        if (packageDir.exists()) {
            // Missing parts add 0 to the total.
            size += space(packageDir)
        }

        // user
        size += space(userDir)
        size += space(userDeDir)

        // data obb
        size += space(obbDir)
        size += space(dataDir)
        return size
    }

    private fun copyGameData(
        packageDir: File, deleteOldData: Boolean, needCheck: Boolean, progressCallback: (Long) -> Unit
    ) {
        val sdkInt = Build.VERSION.SDK_INT
        // Old user data lives under runtime/data/user/1 of the host data directory.
        val userParentDir =
            File(AppConfig2.get().getHostContext().applicationInfo.dataDir, "runtime/data/user/1")

        // copy apk
        val srcBaseFile = File(packageDir, "base.apk")
        // The APK is copied into the sandbox only when the package is not installed yet. install
        // then receives the old source path, not the path of the copy.
        if (srcBaseFile.exists() && !isInstall(packageDir.name)) {
            DataDirs.getDataSubDir(packageDir.name).mkdirs()
            FileUtils.copyFile(
                srcBaseFile,
                DataDirs.getBaseApkFile(packageDir.name),
                needCheck,
                progressCallback
            )
            // install
            install(packageDir.name, srcBaseFile.absolutePath, Bundle())
        }

        val dataDir = File(userParentDir, packageDir.name)
        // Without an old user directory the method returns here. External data is then not copied
        // and deleteOldData is not applied, although the APK may already have been copied and
        // installed.
        if (!dataDir.exists()) return

        // copy
        FileUtils.copyDirectory(
            dataDir, DataDirs.getUserDataDir(dataDir.name), needCheck, progressCallback
        )

        val runtimeDir = File(AppConfig2.get().getHostContext().getExternalFilesDir(null), "runtime")

        // data
        val externalUserDataDir = File(runtimeDir, "data/1/${packageDir.name}")
        val externalUserObbDir = File(runtimeDir, "obb/1/${packageDir.name}")

        val srcDataDir: File
        val srcObbDir: File
        // Uses the same version split as calculateOldDataSize.
        if (sdkInt <= 29 && (sdkInt != 29 || VersionCheck.previewSdkInt() <= 0)) {
            srcDataDir = File(Environment.getExternalStorageDirectory(), "Android/data/${packageDir.name}")
            srcObbDir = File(Environment.getExternalStorageDirectory(), "Android/obb/${packageDir.name}")
            FileUtils.copyDirectory(
                srcDataDir, DataDirs.getPackageDataDir(packageDir.name), needCheck, progressCallback
            )
            FileUtils.copyDirectory(
                srcObbDir, DataDirs.getObbDir(packageDir.name), needCheck, progressCallback
            )
        } else {
            val rootDirList = runtimeDir.listFiles()
            val externalAndroidRoot = File(runtimeDir, "Android")
            srcDataDir = File(externalAndroidRoot, "data/${packageDir.name}")
            srcObbDir = File(externalAndroidRoot, "obb/${packageDir.name}")
            FileUtils.copyDirectory(
                srcDataDir,
                DataDirs.getPackageDataDir(packageDir.name),
                needCheck,
                progressCallback
            )
            FileUtils.copyDirectory(
                srcObbDir,
                DataDirs.getObbDir(packageDir.name),
                needCheck,
                progressCallback
            )
            // On newer systems two sources feed each target: runtime/Android/data/<pkg> and
            // runtime/data/1/<pkg> both go into the package data directory, and the obb sources do
            // the same below.
            FileUtils.copyDirectory(
                externalUserDataDir,
                DataDirs.getPackageDataDir(packageDir.name),
                needCheck,
                progressCallback
            )
            FileUtils.copyDirectory(
                externalUserObbDir,
                DataDirs.getObbDir(packageDir.name),
                needCheck,
                progressCallback
            )
            // Other top-level runtime entries, directories and files alike, are copied to the root
            // of shared external storage under the same name. This happens once for each package
            // migrated.
            if (!rootDirList.isNullOrEmpty()) {
                rootDirList.forEach { file ->
                    if (file.name == "Android" || file.name == "obb" || file.name == "data") {
                    } else {
                        if (file.isDirectory) {
                            FileUtils.copyDirectory(
                                file,
                                File(Environment.getExternalStorageDirectory(), file.name),
                                needCheck,
                                progressCallback
                            )
                        } else {
                            FileUtils.copyFile(
                                file,
                                File(Environment.getExternalStorageDirectory(), file.name),
                                needCheck,
                                progressCallback
                            )
                        }
                    }
                }
            }
        }
        // Old data is deleted only after every copy call has returned. On the newer layout the
        // package's runtime data and obb directories are removed.
        if (deleteOldData) {
            packageDir.deleteRecursively()
            dataDir.deleteRecursively()
            if (sdkInt <= 29 && (sdkInt != 29 || VersionCheck.previewSdkInt() <= 0)) {
                srcDataDir.deleteRecursively()
                srcObbDir.deleteRecursively()
            } else {
                externalUserDataDir.deleteRecursively()
                externalUserObbDir.deleteRecursively()
                srcDataDir.deleteRecursively()
                srcObbDir.deleteRecursively()
            }
        }
        PluginLogger.logTagged("lyh_copyFIle", "copy success ${packageDir.name}")
    }

    private fun transferPackageData(
        packageName: String,
        cpuBit: Int,
        isOut: Boolean,
        progressCallback: (Long) -> Unit
    ) {
        // Staging layout on shared storage: quhe/<pkg>/installApk/base.apk plus user, user_de,
        // data and obb folders.
        val tmpDirFile = File(Environment.getExternalStorageDirectory(), "quhe/$packageName")

        val tmpApkFile = File(tmpDirFile, "installApk/base.apk")
        val tmpUserFile = File(tmpDirFile, "user")
        val tmpUserDeFile = File(tmpDirFile, "user_de")
        val tmpDataFile = File(tmpDirFile, "data")
        val tmpObbFile = File(tmpDirFile, "obb")

        val appRootFile = DataDirs.getPackageRoot(packageName)
        val appApkFile = DataDirs.getBaseApkFile(packageName)
        val appUserFile = DataDirs.getUserDataDir(packageName)
        val appUserDeFile = DataDirs.getUserDeDir(packageName)
        val appDataFile = DataDirs.getPackageDataDir(packageName)
        val appObbFile = DataDirs.getObbDir(packageName)
        if (isOut) {
            // The staging directory is created before the root check, so a package with no root
            // still leaves an empty folder behind.
            tmpDirFile.mkdirs()

            // A package with no root returns quietly; one that has a root but no APK throws.
            if (!appRootFile.exists()) return
            if (!appApkFile.exists()) {
                throw IllegalArgumentException("迁移错误，安装包不存在")
            }
            // The copy order is apk, user, user_de, data, obb, with needCheck false for every
            // copy.
            FileUtils.copyFile(appApkFile, tmpApkFile, false, progressCallback)
            FileUtils.copyDirectory(
                appUserFile, tmpUserFile, false, progressCallback, ignoreSo = true
            )
            FileUtils.copyDirectory(
                appUserDeFile, tmpUserDeFile, false, progressCallback, ignoreSo = true
            )

            FileUtils.copyDirectory(
                appDataFile, tmpDataFile, false, progressCallback, ignoreSo = true
            )
            FileUtils.copyDirectory(
                appObbFile, tmpObbFile, false, progressCallback, ignoreSo = true
            )
        } else {
            // The APK is restored and installed only when the package is not already installed;
            // user data is restored either way.
            if (tmpApkFile.exists() && !AppManagerHelper.INSTANCE.isInstall(packageName)) {
                FileUtils.copyFile(
                    tmpApkFile, DataDirs.getBaseApkFile(packageName), false, progressCallback
                )
                val installBundle = Bundle();
                installBundle.putInt("cpuBit", cpuBit)
                AppManagerHelper.INSTANCE.install(
                    packageName, DataDirs.getBaseApkFile(packageName).absolutePath, installBundle
                )
            }

            FileUtils.copyDirectory(
                tmpUserFile, appUserFile, false, progressCallback, ignoreSo = true
            )
            FileUtils.copyDirectory(
                tmpUserDeFile, appUserDeFile, false, progressCallback, ignoreSo = true
            )

            FileUtils.copyDirectory(
                tmpDataFile, appDataFile, false, progressCallback, ignoreSo = true
            )
            FileUtils.copyDirectory(
                tmpObbFile, appObbFile, false, progressCallback, ignoreSo = true
            )

            // The staging folder is removed only after every copy has returned; an exception above
            // leaves it in place.
            tmpDirFile.deleteRecursively()
        }
    }

    private fun zipUserData(
        packageName: String,
        cpuBit: Int,
        isOut: Boolean,
        progressCallback: (Long) -> Unit
    ): String {

        val appUserFile = DataDirs.getUserDataDir(packageName)
        val appUserDeFile = DataDirs.getUserDeDir(packageName)
        val appApkFile = DataDirs.getBaseApkFile(packageName)
        val appDataFile = DataDirs.getPackageDataDir(packageName)
        val appObbFile = DataDirs.getObbDir(packageName)

        // The output path matches generateZipFile and the path unZipUserData reads.
        val zipFile = File(DataDirs.getPackageRoot(packageName), "$packageName.zip")
        val startTime = System.currentTimeMillis()
        val srcFiles: MutableMap<String, File> = HashMap()
        srcFiles["user"] = appUserFile;
        srcFiles["userDe"] = appUserDeFile;
        srcFiles["apk"] = appApkFile;
        srcFiles["data"] = appDataFile;
        srcFiles["obb"] = appObbFile;
        FileUtils.zipFiles(srcFiles, zipFile, progressCallback)
        // The time taken is logged in milliseconds, and the absolute zip path is returned.
        PluginLogger.logTagged("lyh_zipTIme", "${System.currentTimeMillis() - startTime}")
        return zipFile.absolutePath;
    }
}
