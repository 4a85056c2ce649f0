/*
 * Wraps another AppManager and adds host-side behaviour around it: choosing the run mode during
 * attach, reporting crashes and installs, helping with shortcuts, keeping a preview drawable and
 * an installing-activity intent, and guarding game starts. Most interface methods just pass
 * through to the wrapped manager. A game start goes through the private start: it checks for an
 * emulator, gets an intent from the wrapped manager, and falls back to the wrapped manager's own
 * start on error or when the target is not exported. It then strips stub entries from a plugin
 * package's maps once and launches the intent. attachBaseContext must run before any method that
 * reads the lateinit context, and forceMode in the companion is static state shared by every
 * caller.
 */
package com.pm.api

import android.app.Application
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.widget.Toast
import app.hook.AppManagerProvider
import app.hook.AppMonitor
import app.hook.AppRuntime
import app.hook.ClassLoaderUtil
import app.hook.DeviceUtils
import app.hook.GameCrashReporter
import app.hook.LoginInterceptor
import app.hook.PluginLogger
import app.hook.ShellProxyFactory
import app.hook.ShortcutHelper2
import app.hook.StatReporter
import app.hook.getPluginPackage
import app.hook.invokeMethod
import app.hook.runOnMainThread
import com.m4399.module_runtime.exception.InstallFailureException
import com.m4399.module_runtime.server.am.WindowPreview
import com.m4399.module_runtime.server.am.WindowPreviewLandscape
import com.pm.api.compat.login.OAuthCallback
import com.pm.api.core.AppCallback
import com.pm.api.intercept.Interceptor
import com.pm.api.stack.StackCallBack
import com.pm.api.transfer.TransferCallBack
import java.io.File
import java.io.PrintWriter
import java.io.RandomAccessFile
import java.io.StringWriter

/**
 * Only the companion can build an instance, so callers share the one INSTANCE and the wrapped
 * manager created with it.
 */
class DefaultAppManager private constructor(private val wrapper: AppManager) : AppManager {
    /**
     * Only stored and returned here; nothing in this class draws it.
     */
    private var gameLaunchPreviewDrawable: Drawable? = null
    /**
     * Latch for removeFromGameCenterPlugin: once a pass removes more than two entries it becomes
     * true, and later starts skip the reflection scan entirely.
     */
    private var removed = false
    /**
     * Set by registerInstallingActivity; startInstalling writes extras into this same object each
     * time, so values from an earlier call stay until overwritten.
     */
    private var installingIntent: Intent? = null

    /**
     * Set only in attachBaseContext; reading it earlier throws
     * UninitializedPropertyAccessException, which is why setUdId checks isInitialized first.
     */
    lateinit var context: Context

    /**
     * The first mode wins: forceMode is taken from the argument only when it is still null, so a
     * value set earlier through setTheForceMode overrides the mode passed to attach. After that,
     * MIX is downgraded to HOST in any process whose name differs from the package name. Example:
     * forceMode null, mode MIX, process "pkg:remote" gives MIX, then HOST.
     */
    private fun checkMode(mode: AppManager.Mode) {
        if (forceMode == null) {
            forceMode = mode
        }
        var processName = AppMonitor.getProcessName()
        // 若在MIX模式下不是主进程, 改成HOST模式启动, 不需要执行连接Shell的操作
        if (processName != context.getPackageName() && forceMode == AppManager.Mode.MIX) {
            PluginLogger.info("MIX模式下非主进程改成HOST模式运行, 不需要执行连接Shell的操作")
            forceMode = AppManager.Mode.HOST
        }
    }

    /**
     * Every step runs inside one catch-all, so a failure is only logged and the remaining steps,
     * including attaching the wrapped manager, are skipped silently.
     */
    override fun attachBaseContext(app: Application,
                                   launchActivity: String,
                                   hostPackageName: String,
                                   shellPackageName: String,
                                   mode: AppManager.Mode) {
        try {
            // Must come before checkMode, which reads context.getPackageName().
            context = app
            PluginLogger.init(context, AppMonitor.getProcessName())
            checkMode(mode)
            PluginLogger.info("当前进程名: " + AppMonitor.getProcessName() + ", " + "运行模式: " + forceMode)
            // Only the main process, whose name equals the package name, registers the Application
            // with AppMonitor.
            if (AppMonitor.getProcessName() == app.packageName) {
                AppMonitor.registerApp(app)
            }
            // The non-null assertion holds because checkMode fills a null forceMode from the
            // non-null mode parameter just before.
            wrapper.attachBaseContext(app, launchActivity, hostPackageName, shellPackageName, forceMode!!)
            GameCrashReporter.attachHostApplication(app, wrapper)
            PluginLogger.info("QuHe version: 1.6.347")
        } catch (e: Throwable) {
            PluginLogger.logThrowable(e)
        }
    }

    override fun createShortcut(activityContext: Context, gamePkgName: String, intent: Intent?) {
        ShortcutHelper2.createShortcut(activityContext, gamePkgName, intent)
    }

    override fun createShortcutWithLabel(activityContext: Context, label: String, bitmap: Bitmap, gamePkgName: String, intent: Intent?) {
        ShortcutHelper2.createShortcutWithBitmap(activityContext, label, bitmap, gamePkgName, intent)
    }

    override fun getPreviewDrawable(): Drawable? {
        return gameLaunchPreviewDrawable
    }

    /**
     * On failure the throwable is wrapped with the APK file, reported as upload type 3 and
     * rethrown; the finally block reports stats on both paths, with a null exception meaning
     * success.
     */
    override fun install(packageName: String, apkPath: String, extraInfo: Bundle) {
        var installFailureException: InstallFailureException? = null
        try {
            wrapper.install(packageName, apkPath, extraInfo)
        } catch (t: Throwable) {
            installFailureException = InstallFailureException(File(apkPath), t)
            GameCrashReporter.reportError(installFailureException, uploadType = 3)
            // Rethrows the original throwable, not the wrapper exception, so callers see the
            // wrapped manager's own error type.
            throw t
        } finally {
            StatReporter.reportInstall(packageName, wrapper, installFailureException)
        }
    }

    override fun isShortcutExit(gamePkgName: String): Boolean {
        return ShortcutHelper2.hasShortcut(gamePkgName)
    }

    override fun permissionRequest(activityContext: Context) {
        ShortcutHelper2.requestPinShortcut(activityContext)
    }

    /**
     * The handler goes both to the wrapped manager and to GameCrashReporter's list, so both sides
     * can call it.
     */
    override fun registerExceptionHandler(handler: Thread.UncaughtExceptionHandler) {
        wrapper.registerExceptionHandler(handler)
        GameCrashReporter.uncaughtHandlers.add(handler)
    }

    /**
     * Needs context, so it must run after attachBaseContext.
     */
    override fun registerGameLoginCallback(callback: OAuthCallback) {
        LoginInterceptor.compat(context)
        LoginInterceptor.callback = callback
    }

    override fun registerInstallingActivity(intent: Intent) {
        installingIntent = intent
    }

    override fun setAppId(appId: String) {
        PluginLogger.info("appId: $appId")
        GameCrashReporter.extraLogInfo = appId
    }

    override fun setPreviewDrawable(drawable: Drawable) {
        gameLaunchPreviewDrawable = drawable
    }

    /**
     * Accepts null, which lets the next checkMode adopt its mode argument again; a non-null value
     * set before attach makes attach ignore its own mode, apart from the MIX-to-HOST downgrade.
     */
    override fun setTheForceMode(mode: AppManager.Mode?) {
        forceMode = mode
    }

    /**
     * Before attach the udid is only logged and handed to the crash reporter; saving happens only
     * once context is set, and it saves through AppRuntime.hostContext, not through context.
     */
    override fun setUdId(udId: String) {
        PluginLogger.info("udid: $udId")
        GameCrashReporter.crashProcessInfo = udId
        if (::context.isInitialized) {
            DeviceUtils.saveUdid(AppRuntime.hostContext, udId)
        }
    }

    override fun shortCutPermissionCheck(): Int {
        return ShortcutHelper2.getShortcutStatus()
    }

    /**
     * The wrapped manager's getStartIntent supplies the intent, and its full start is the
     * fallback. Elapsed nanoseconds are divided by 1E06 to give milliseconds, e.g. 25,000,000 ns
     * is logged as 25.0ms.
     */
    override fun start(packageName: String, gameBundle: Bundle, autoInstall: Boolean, flags: IntArray) {
        val msg = "DefaultAppManager start:$packageName, gameBundle:$gameBundle"
        val startTime = System.nanoTime()
        start(packageName,
            { wrapper.getStartIntent(packageName, gameBundle) },
            { wrapper.start(packageName, gameBundle, autoInstall, flags) })
        PluginLogger.debugTagLast("$msg consume time ${(System.nanoTime() - startTime) / 1E06}ms", tag = "TimeConsumed")
    }

    /**
     * A null package becomes an empty string, so the emulator toast shows the game message, not
     * the one reserved for the special package.
     */
    override fun startByIntent(gameIntent: Intent) {
        val msg = "DefaultAppManager startByIntent:$gameIntent"
        val startTime = System.nanoTime()
        start(gameIntent.`package` ?: "",
            { wrapper.getStartIntentByIntent(gameIntent) },
            { wrapper.startByIntent(gameIntent) })
        PluginLogger.debugTagLast("$msg consume time ${(System.nanoTime() - startTime) / 1E06}ms", tag = "TimeConsumed")
    }

    /**
     * Returns false with no side effects when no intent was registered; otherwise it fills the
     * extras, launches with the given context and returns true.
     */
    override fun startInstalling(
            context: Context,
            path: String,
            pkg: String,
            version: Int
    ): Boolean {
        PluginLogger.info("startInstalling path: $path , pkg: $pkg , version: $version installingIntent $installingIntent")
        var activityIntent = installingIntent
        return activityIntent?.let {
            it.putExtra("path", path)
            it.putExtra("pkg", pkg)
            it.putExtra("version", version)
            // 标记为更新请求
            it.putExtra("upgrade", true)
            // recommendBit is 2 on a 64-bit runtime and 1 otherwise.
            if (AppMonitor.is64Bit()) {
                it.putExtra("recommendBit", 2)
            } else {
                it.putExtra("recommendBit", 1)
            }
            // Needed because the passed context may not be an Activity, and starting an activity
            // from a non-Activity context without NEW_TASK throws.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            PluginLogger.info("installingIntent " + activityIntent)
            context.startActivity(activityIntent)
            true
        } ?: false
    }

    override fun startShellApp(context: Context, shellPackageName: String) {
        ShellProxyFactory.startShellActivity(context, shellPackageName)
    }

    /**
     * No real error happened: a marker RuntimeException carries one report made of the current
     * thread dump, the caller's log and today's log file, in that order.
     */
    override fun uploadLog(log: String) {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        PluginLogger.writeThreadDump(pw)

        val emptyThrowable = RuntimeException("QuHeUploadLog")
        GameCrashReporter.reportError(
                emptyThrowable,
                "$sw \n $log \n ${PluginLogger.readTodayLogs("")}",
                uploadType = 3
        )
    }

    /**
     * Shared by start and startByIntent. getIntent yields the intent to launch directly, and
     * errorCallback hands the whole start to the wrapped manager whenever the intent cannot be
     * obtained or used.
     */
    private fun start(pkg: String, getIntent: () -> Intent?, errorCallback: () -> Unit) {
        // On an emulator nothing starts and there is no fallback; the toast is posted to the main
        // thread because Toast needs a Looper.
        if (DeviceUtils.isEmulator()) {
            PluginLogger.notice("Ignore start on Emulator")
            runOnMainThread {
                // One specific package gets the live-stream message; every other package gets the
                // game message.
                val tip = if (pkg == "com.m4399.youpai") {
                    "当前直播暂不支持使用模拟器观看，请更换设备后重试"
                } else {
                    "当前游戏暂不支持模拟器运行，请更换设备后重试"
                }
                Toast.makeText(AppRuntime.hostContext, tip, Toast.LENGTH_LONG).show()
            }
            return
        }
        var intent: Intent? = null
        // Any throwable from getIntent sends control to errorCallback and ends this call.
        intent = try {
            getIntent()
        } catch (t: Throwable) {
            PluginLogger.warn("getIntent() error, back to original invocation", t)
            errorCallback()
            return
        }
        // A null intent launches nothing and does not use the fallback either.
        if (intent != null) {
            PluginLogger.debugTagLast("start by intent $intent")
            // Intents aimed at this app's own package skip the export check; any other target must
            // resolve to an exported activity or the call falls back.
            if (intent.`package` != context.packageName && !isExported(intent)) {
                PluginLogger.warn("Intent Activity.exported false, back to original invocation")
                errorCallback()
                return
            }
            // Without a component the name is empty, and removeFromGameCenterPlugin then returns
            // early because lastIndexOf gives -1.
            val stubName = intent.component?.className ?: ""
            removeFromGameCenterPlugin(stubName)
            // Prefers the current foreground activity as the launcher and uses the host context
            // only when there is none.
            var startCtx: Context? = AppMonitor.getActivity()
            if (startCtx == null) {
                startCtx = AppRuntime.hostContext
            }
            PluginLogger.debugTagLast("startActivity by:$startCtx")
            startCtx.startActivity(intent)
        }
    }

    /**
     * Unresolvable activities and lookup errors both give false, which makes start fall back to
     * the wrapped manager.
     */
    private fun isExported(intent: Intent): Boolean {
        try {
            val activityInfo = intent.resolveActivityInfo(context.packageManager, 0)
            PluginLogger.debugTagLast("Check shell Activity exported:${activityInfo?.exported}")
            return activityInfo?.exported ?: false
        } catch (t: Throwable) {
            PluginLogger.logError("Check shell Activity exported", t)
        }
        return false
    }

    /**
     * Removes the window previews and the stub activity entries sharing the stub's package
     * from the maps of the game center plugin package.
     */
    private fun removeFromGameCenterPlugin(stubName: String) {
        // Once a large enough removal has happened, later calls cost nothing.
        if (removed) {
            return
        }
        // If the class cannot be loaded nothing happens and removed stays false, so the next start
        // tries again.
        val cls = ClassLoaderUtil.loadClass("com.m4399.plugin.PluginPackage")
        if (cls != null) {
            val pkgName = "com.m4399.gamecenter.plugin.main"
            // The prefix is the stub's package part, e.g. "a.b.Stub1" gives p = 3 and prefix
            // "a.b"; a name without a dot stops here.
            val p = stubName.lastIndexOf('.')
            if (p < 0) {
                return
            }
            val prefix = stubName.substring(0, p)

            var gameCenterPlugin = getPluginPackage(pkgName)

            if (gameCenterPlugin != null) {
                gameCenterPlugin.invokeMethod("getActivityInfoByName", "")
                PluginLogger.debugTagLast("Remove StubActivityInfo started with '$prefix' from $gameCenterPlugin")

                var removeCount = 0
                // Only fields whose declared type is exactly Map match; fields declared as HashMap
                // or another subtype are not scanned.
                cls.declaredFields.forEach {
                    if (it.type == Map::class.java) {
                        it.setAccessible(true)
                        val map = it.get(gameCenterPlugin)
                        if (map != null) {
                            // Unchecked cast: the map's keys are assumed to be Strings, as the
                            // startsWith test below needs.
                            val mapValue = map as MutableMap<String, Any?>
                            PluginLogger.debugTagLast("before remove map size:${mapValue.size}")
                            // The two preview class names are removed from each matched map but
                            // are not counted in removeCount.
                            mapValue.remove(WindowPreview::class.java.name)
                            mapValue.remove(WindowPreviewLandscape::class.java.name)
                            // Iterates over a copy of the keys, so removing entries does not
                            // invalidate the iterator.
                            for (it in mapValue.keys.toList()) {
                                if (it.startsWith(prefix)) {
                                    mapValue.remove(it)
                                    removeCount++
                                }
                            }
                            // removeCount adds up over all matched maps, and removed is reassigned
                            // after each one. Example: 2 from one map and 1 from the next gives 3,
                            // so it is true; a total of exactly 2 leaves it false, and the scan
                            // repeats on the next start.
                            removed = removeCount > 2
                            PluginLogger.debugTagLast("Remove $removeCount, map size:${mapValue.size}")
                        }
                    }
                }
            }
        }
    }
    /*----------------------------------------------------------------------*\
        以下为Proxy
    \*----------------------------------------------------------------------*/

    /**
     * Acquire content provider client.
     * @param name authority
     */
    override fun acquireContentProviderClient(name: String): ContentProviderClient? {
        // From here on, each override only forwards to the wrapped manager and adds no behaviour
        // of its own.
        return wrapper.acquireContentProviderClient(name)
    }

    /**
     * Unstable content provider client.
     * @param name authority
     */
    override fun acquireUnstableContentProviderClient(name: String): ContentProviderClient? {
        return wrapper.acquireUnstableContentProviderClient(name)
    }

    /**
     * Add white package name.
     * @param packageName name
     */
    override fun addWhitePackageName(packageName: String) {
        wrapper.addWhitePackageName(packageName)
    }

    /**
     * Add white package name prefix.
     * @param packageName name
     */
    override fun addWhitePackageNamePrefix(packageName: String) {
        wrapper.addWhitePackageNamePrefix(packageName)
    }

    /**
     * Clear plugin data.
     *
     * 清理插件数据
     * @param packageName plugin package name
     */
    override fun clearAppData(packageName: String) {
        wrapper.clearAppData(packageName)
    }

    /**
     * The result comes straight from the wrapped manager; nothing is deleted or checked here.
     */
    override fun deleteApk(pkg: String, is64App: Boolean): Boolean {
        return wrapper.deleteApk(pkg, is64App)
    }

    override fun deleteOldGameData(packageNames: List<String>) {
        wrapper.deleteOldGameData(packageNames)
    }

    /**
     * File crc32
     * @param apkFile file
     */
    override fun fileCRC32(apkFile: File): Long {
        return wrapper.fileCRC32(apkFile)
    }

    /**
     * Finish all activity.
     * @param packageName package name
     */
    override fun finishAllActivity(packageName: String) {
        wrapper.finishAllActivity(packageName)
    }

    override fun generateApkFD(packageName: String, cpuBit: Int): ParcelFileDescriptor {
        return wrapper.generateApkFD(packageName, cpuBit)
    }

    override fun generateApkFile(packageName: String, cpuBit: Int): File {
        return wrapper.generateApkFile(packageName, cpuBit)
    }

    override fun generateApkRandomAccessFile(packageName: String, cpuBit: Int): RandomAccessFile {
        return wrapper.generateApkRandomAccessFile(packageName, cpuBit)
    }

    override fun generateAppDataPath(packageName: String): File {
        return wrapper.generateAppDataPath(packageName)
    }

    override fun generateAppDataPath(packageName: String, bundle: Bundle): File {
        return wrapper.generateAppDataPath(packageName, bundle)
    }

    override fun generateFixDexFD(versionName: String): ParcelFileDescriptor {
        return wrapper.generateFixDexFD(versionName)
    }

    override fun generateFixDexFile(versionName: String): File {
        return wrapper.generateFixDexFile(versionName)
    }

    override fun generateFixDexRandomAccessFile(versionName: String): RandomAccessFile {
        return wrapper.generateFixDexRandomAccessFile(versionName)
    }

    /**
     * Generate Google frame zip path
     * @return Path
     */
    override fun generateGoogleFrameZipPath(): String {
        return wrapper.generateGoogleFrameZipPath()
    }

    override fun generateObbFD(packageName: String, obbName: String, cpuBit: Int): ParcelFileDescriptor {
        return wrapper.generateObbFD(packageName, obbName, cpuBit)
    }

    override fun generateObbFile(packageName: String, obbName: String, cpuBit: Int): File {
        return wrapper.generateObbFile(packageName, obbName, cpuBit)
    }

    override fun generateObbRandomAccessFile(packageName: String, obbName: String, cpuBit: Int): RandomAccessFile {
        return wrapper.generateObbRandomAccessFile(packageName, obbName, cpuBit)
    }

    override fun generateZipFD(packageName: String, cpuBit: Int): ParcelFileDescriptor {
        return wrapper.generateZipFD(packageName, cpuBit)
    }

    override fun generateZipFile(packageName: String, cpuBit: Int): File {
        return wrapper.generateZipFile(packageName, cpuBit)
    }

    override fun generateZipRandomAccessFile(packageName: String, cpuBit: Int): RandomAccessFile {
        return wrapper.generateZipRandomAccessFile(packageName, cpuBit)
    }

    override fun getAllGame(): MutableList<String> {
        // Kotlin property syntax on the Java-style interface calls its getAllGame() getter.
        return wrapper.allGame
    }

    override fun getAllGame(inShell: Boolean): MutableList<String> {
        return wrapper.getAllGame(inShell)
    }

    override fun getAppCallback(): AppCallback {
        // Returns what the wrapped manager holds, including a callback registered through
        // registerAppCallback.
        return wrapper.appCallback
    }

    override fun getAppObbPath(packageName: String, cpuBit: Int): String {
        return wrapper.getAppObbPath(packageName, cpuBit)
    }

    override fun getLauncherActivityInfo(packageName: String): ActivityInfo {
        return wrapper.getLauncherActivityInfo(packageName)
    }

    override fun getLogger(): Logger {
        // Returns the wrapped manager's logger, which registerLogger sets there and not in
        // PluginLogger.
        return wrapper.logger
    }

    override fun getPackageInfo(packageName: String): PackageInfo {
        return wrapper.getPackageInfo(packageName)
    }

    override fun getPackageInfo(packageName: String, bundle: Bundle): PackageInfo {
        return wrapper.getPackageInfo(packageName, bundle)
    }

    override fun getPackageName(): String {
        return wrapper.packageName
    }

    override fun getRunningApps(status: Int): List<String> {
        return wrapper.getRunningApps(status)
    }

    override fun getStartIntent(packageName: String, gameBundle: Bundle): Intent? {
        return wrapper.getStartIntent(packageName, gameBundle)
    }

    override fun getStartIntentByIntent(gameIntent: Intent): Intent? {
        return wrapper.getStartIntentByIntent(gameIntent)
    }

    override fun getStartParam(): Bundle? {
        return wrapper.startParam
    }

    override fun getVersionCode(): Int {
        return wrapper.versionCode
    }

    override fun getVersionName(): String {
        return wrapper.versionName
    }

    override fun hasOldGameData(packageName: String): Boolean {
        return wrapper.hasOldGameData(packageName)
    }

    override fun installGoogleFrame() {
        wrapper.installGoogleFrame()
    }

    override fun installMode(packageName: String): AppManager.Mode {
        return wrapper.installMode(packageName)
    }

    override fun installModePre(cpuBit: Int, recommendBit: Int): AppManager.Mode {
        return wrapper.installModePre(cpuBit, recommendBit)
    }

    override fun is64Bit(packageName: String): Boolean {
        return wrapper.is64Bit(packageName)
    }

    override fun isAppRunning(packageName: String): Boolean {
        return wrapper.isAppRunning(packageName)
    }

    override fun isGoogleFrameInstalled(): Boolean {
        return wrapper.isGoogleFrameInstalled
    }

    override fun isInstall(packageName: String): Boolean {
        return wrapper.isInstall(packageName)
    }

    override fun isInstall(packageName: String, bundle: Bundle): Boolean {
        return wrapper.isInstall(packageName, bundle)
    }

    override fun killAllProcess() {
        wrapper.killAllProcess()
    }

    override fun killAllProcessInBg(): Boolean {
        return wrapper.killAllProcessInBg()
    }

    override fun killAppByPkg(packageName: String) {
        wrapper.killAppByPkg(packageName)
    }

    override fun killCoreManagerProcess() {
        wrapper.killCoreManagerProcess()
    }

    override fun notifyUpgrade(pkg: String, versionCode: Int, versionName: String, md5: String) {
        wrapper.notifyUpgrade(pkg, versionCode, versionName, md5)
    }

    override fun oldGameDataSpace(packageNames: List<String>): Long {
        return wrapper.oldGameDataSpace(packageNames)
    }

    /**
     * Only forwards to the wrapped manager; it does not set context, which comes from
     * attachBaseContext alone.
     */
    override fun onCreate(app: Application) {
        wrapper.onCreate(app)
    }

    override fun permissionCheck(permission: String): Boolean {
        return wrapper.permissionCheck(permission)
    }

    override fun preLoadGoogleFrame() {
        wrapper.preLoadGoogleFrame()
    }

    override fun preStartPlugin(packageName: String) {
        wrapper.preStartPlugin(packageName)
    }

    override fun registerAppCallback(callback: AppCallback) {
        wrapper.registerAppCallback(callback)
    }

    override fun registerHandlerCallback(what: Int, callback: Handler.Callback) {
        wrapper.registerHandlerCallback(what, callback)
    }

    override fun registerLogger(logger: Logger) {
        wrapper.registerLogger(logger)
    }

    override fun registerServiceIH(serviceName: String, methodName: String, interceptor: Interceptor) {
        wrapper.registerServiceIH(serviceName, methodName, interceptor)
    }

    override fun registerStackCallBack(callback: StackCallBack) {
        wrapper.registerStackCallBack(callback)
    }

    override fun setShieldAd(isShield: Boolean) {
        wrapper.setShieldAd(isShield)
    }

    override fun showLog() {
        wrapper.showLog()
    }

    override fun space(packageName: String): Long {
        return wrapper.space(packageName)
    }

    override fun space(packageName: String, bundle: Bundle): Long {
        return wrapper.space(packageName, bundle)
    }

    /**
     * The init flag is passed through unchanged to the wrapped manager.
     */
    override fun startProcess(packageName: String, init: Boolean) {
        wrapper.startProcess(packageName, init)
    }

    override fun stopTransform(del: Boolean) {
        wrapper.stopTransform(del)
    }

    override fun transferGameData(callback: TransferCallBack, packages: List<String>?, deleteOldData: Boolean, needCheck: Boolean) {
        wrapper.transferGameData(callback, packages, deleteOldData, needCheck)
    }

    override fun transferHostShellGame(callback: TransferCallBack, packageName: String, cpuBit: Int) {
        wrapper.transferHostShellGame(callback, packageName, cpuBit)
    }

    override fun transformInWithWritePermission(callback: TransferCallBack, packageName: String, totalSize: Long, cpuBit: Int) {
        wrapper.transformInWithWritePermission(callback, packageName, totalSize, cpuBit)
    }

    override fun transformWithWritePermission(callback: TransferCallBack, packageName: String, cpuBit: Int): Long {
        return wrapper.transformWithWritePermission(callback, packageName, cpuBit)
    }

    override fun unZipUserData(callback: TransferCallBack, packageName: String, cpuBit: Int) {
        wrapper.unZipUserData(callback, packageName, cpuBit)
    }

    override fun uninstall(packageName: String) {
        wrapper.uninstall(packageName)
    }

    override fun userDateZip(callback: TransferCallBack, packageName: String, cpuBit: Int): String {
        return wrapper.userDateZip(callback, packageName, cpuBit)
    }
    /*----------------------------------------------------------------------*\
        End
    \*----------------------------------------------------------------------*/

    companion object {
        /**
         * Built when the companion is initialised, with SELECTOR as the creation mode; the run
         * mode used later comes from attachBaseContext.
         */
        @JvmStatic
        val INSTANCE = DefaultAppManager(AppManagerProvider.createAppManager(null, "", AppManager.Mode.SELECTOR))

        // The forms that the runtime's callers use for INSTANCE.
        fun getInstance(): DefaultAppManager = INSTANCE
        /**
         * Renames the JVM getter to instanceOf, because getInstance would clash with the
         * getInstance function above.
         */
        @get:JvmName("instanceOf")
        val instance: DefaultAppManager
            get() = INSTANCE

        /**
         * Static and shared by all callers; checkMode and setTheForceMode are the only writers in
         * this class, and attach reads it after checkMode.
         */
        var forceMode: AppManager.Mode? = null
    }
}
