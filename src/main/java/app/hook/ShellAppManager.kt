/*
 * Routes every AppManager call to one of two underlying managers according to the mode fixed in
 * attachBaseContext. In HOST and SHELL mode nearly everything goes to coreAppManager. In MIX mode
 * a local host-mode manager and a shell-mode manager share the work. Per package, the side is
 * chosen by where the game is installed, by its recommended bitness compared with this process's
 * bitness, or by both. Installs, upgrades and data transfers move bytes from local files into
 * shell-side files. The shell side hands these out as ParcelFileDescriptors, which are wrapped in
 * RandomAccessFile and written with chunked retries and an optional CRC comparison.
 * attachBaseContext must run before any other call, because mode, app and the managers are
 * lateinit.
 */
package app.hook

import android.app.Application
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Environment
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.system.Os
import com.m4399.module_runtime.exception.InstallFailureException
import com.pm.api.AppManager
import com.pm.api.Logger
import com.pm.api.compat.login.OAuthCallback
import com.pm.api.core.AppCallback
import com.pm.api.intercept.Interceptor
import com.pm.api.stack.StackCallBack
import com.pm.api.transfer.TransferCallBack
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32

/**
 * Implements AppManager as a dispatcher: it holds no game state of its own beyond the chosen mode
 * and the two delegates, and most overrides are a `when (mode)` that either forwards or throws
 * IllegalArgumentException for an unexpected mode.
 */
internal class ShellAppManager : AppManager {

    /**
     * Set in attachBaseContext; used for PackageManager lookups of the shell package, for filesDir
     * (stub files and the upgrade APK) and to start the shell activity.
     */
    lateinit var app: Context
    /**
     * Holds the effective mode, which may differ from the mode passed to attachBaseContext when
     * retryLimit is not 3; every routing decision below reads this field.
     */
    lateinit var mode: AppManager.Mode
    /**
     * In HOST and MIX mode this is a host-mode manager for the host package; in SHELL mode it is a
     * shell-mode manager for the shell package. Every mode uses it.
     */
    lateinit var coreAppManager: AppManager
    /**
     * Assigned only in MIX mode, so any path that reaches it in HOST or SHELL mode fails with an
     * UninitializedPropertyAccessException; MIX branches guard most calls with
     * isShellPackageInstalled first.
     */
    lateinit var shellAppManager: AppManager
    /**
     * Package name of the shell app, used to detect whether it is installed, to start its activity
     * and to recognise shell-side APK paths during install.
     */
    lateinit var shellPackageName: String
    /**
     * Read once at construction; MIX routing compares it with a game's bitness, and HOST/SHELL
     * installs use it to reject a game whose cpuBit the process cannot run.
     */
    var is64Process = AppProcessInfo.is64Bit()

    /**
     * 远端obb文件拷贝的重试次数
     */
    private val retryCounter = AtomicInteger(
        if (Build.VERSION.SDK_INT > 23 ||
            (Build.VERSION.SDK_INT == 23 && VersionCheck.previewSdkInt() > 0)
        ) {
            // Value 3 applies above SDK 23, or on SDK 23 when the preview SDK int is nonzero;
            // install's per-obb loop reads it as its attempt bound, and nothing in this class
            // changes it, so each obb file gets the same budget.
            3
        } else {
            // 低版本系统重试次数放宽到20
            20
        }
    )

    /**
     * Held lazily so the value is not resolved until attachBaseContext first reads retryLimit.
     */
    private val retryLimitLazy = UnsupportedInterfaceOptimizeCompat.isRetryLimitLazy;

    /**
     * attachBaseContext keeps the requested mode only when this equals 3; any other value forces
     * HOST mode.
     */
    private val retryLimit: Int get() = retryLimitLazy.value

    /**
     * The logger is resolved lazily on first use through the getter below.
     */
    private val lazyLogger = LoggerFactory.logger

    private val logger: LoggerFactory.HostLogger get() = lazyLogger.value

    /**
     * Returns the same lazily created host logger on every call.
     */
    override fun getLogger(): Logger {
        return logger
    }

    /**
     * Always throws InstallFailureException carrying the APK path and a message that appends both
     * bit values, this process's bitness and the device ABI list; it is declared as returning
     * Unit, so callers still write the code after it as if it could return.
     */
    private fun throwInstallFailure(
        filePath: String,
        msg: String,
        cpuBit: Int,
        recommendBit: Int
    ) {
        throw InstallFailureException(
            File(filePath),
            "$msg, cpuBit:$cpuBit, recommendBit:$recommendBit, is64Process:$is64Process, SUPPORTED_ABIS:${
                Build.SUPPORTED_ABIS?.contentToString()
            }"
        )

    }



    /**
     * Moves a game's data between the two sides for MIX mode, used when write permission is
     * available. The side that does not match the game's bitness zips the data, the matching side
     * takes it in using the returned size, and the old copy is uninstalled. Example: on a 64-bit
     * process with cpuBit 1, is64App is false, so core zips, shell receives, and core's copy is
     * removed.
     */
    private fun transformInner(
        callback: TransferCallBack,
        packageName: String,
        cpuBit: Int
    ): Long {
        val is64App: Boolean = isCpu64Bit(cpuBit)
        return when (mode) {
            AppManager.Mode.MIX -> {

                var zipSize = 0L
                // Equal bitness means the game belongs in core, so data flows shell to core; the
                // zip size returned by the source is passed to the receiver so it knows how much
                // to expect.
                if (is64App == is64Process) {
                    zipSize =
                        shellAppManager.transformWithWritePermission(callback, packageName, cpuBit)
                    coreAppManager.transformInWithWritePermission(
                        callback,
                        packageName,
                        zipSize,
                        cpuBit
                    )
                    // Uninstall runs only after the receiving side has taken the data in, so a
                    // failure in either transfer call leaves the source copy in place.
                    shellAppManager.uninstall(packageName)
                } else {
                    zipSize =
                        coreAppManager.transformWithWritePermission(callback, packageName, cpuBit)
                    shellAppManager.transformInWithWritePermission(
                        callback,
                        packageName,
                        zipSize,
                        cpuBit
                    )
                    coreAppManager.uninstall(packageName)
                }
                return zipSize
            }
            else -> {
                // Only MIX has two sides to move between, so HOST and SHELL reject the request.
                throw java.lang.IllegalArgumentException("transformWithWritePermissionInner 在当前模式:$mode 下不支持")
            }
        }
    }

    override fun getVersionCode(): Int {
        return 347
    }

    override fun getVersionName(): String {
        return "1.6.347"
    }

    override fun onCreate(app: Application) {
        super.onCreate(app);
    }

    /**
     * In MIX mode the package name comes from the host-mode core manager, not the shell manager.
     */
    override fun getPackageName(): String {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL, AppManager.Mode.MIX -> coreAppManager.getPackageName()
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Must be the first call: it fixes the effective mode and stores app and shellPackageName,
     * then builds the delegates that every other method relies on.
     */
    override fun attachBaseContext(
        app: Application,
        launchActivity: String,
        hostPackageName: String,
        shellPackageName: String,
        mode: AppManager.Mode
    ) {
        // Any retryLimit other than 3 replaces the requested mode with HOST, so SHELL and MIX are
        // only reachable when the limit is 3.
        val targetMode = if (retryLimit == 3) {
            mode;
        } else {
            // 强制使用HOST模式
            AppManager.Mode.HOST;
        }
        // The fields are assigned before the branch so that the managers created below, and
        // anything they call back into, already see the effective mode.
        this.mode = targetMode
        this.app = app
        this.shellPackageName = shellPackageName
        when (targetMode) {
            AppManager.Mode.HOST -> {
                PluginLogger.debugTagLast("HOST模式下直接本地初始化")
                // HOST builds a host-mode manager for the host package and attaches it; note the
                // original `mode` argument, not targetMode, is what gets forwarded to it.
                coreAppManager = createManager(app, hostPackageName, AppManager.Mode.HOST)
                coreAppManager.attachBaseContext(
                    app,
                    launchActivity,
                    hostPackageName,
                    shellPackageName,
                    mode
                )
            }
            AppManager.Mode.SHELL -> {
                PluginLogger.debugTagLast("SHELL模式下初始化远端代理AppManager")
                // SHELL builds a shell-mode manager for the shell package and does not call
                // attachBaseContext on it here.
                coreAppManager = createManager(app, shellPackageName, AppManager.Mode.SHELL)
            }
            AppManager.Mode.MIX -> {
                PluginLogger.debugTagLast("MIX模式下初始化远端代理AppManager和本地AppManager")
                // MIX builds and attaches the local host-mode manager first, then creates the
                // shell-mode manager without attaching it.
                coreAppManager = createManager(app, hostPackageName, AppManager.Mode.HOST)
                coreAppManager.attachBaseContext(
                    app,
                    launchActivity,
                    hostPackageName,
                    shellPackageName,
                    mode
                )
                shellAppManager = createManager(app, shellPackageName, AppManager.Mode.SHELL)
            }
            else -> {
                throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
            }
        }
    }

    /**
     * Thin wrapper over AppManagerProvider, giving every delegate the same context with its own
     * package and mode.
     */
    private fun createManager(
        context: Context,
        appId: String,
        mode: AppManager.Mode
    ): AppManager {
        return AppManagerProvider.createAppManager(context, appId, mode);
    }

    /**
     * Defers to the interface's default body instead of routing by mode; the other one-line super
     * calls below follow the same pattern.
     */
    override fun setTheForceMode(mode: AppManager.Mode?) {
        super.setTheForceMode(mode)
    }

    /**
     * In MIX the owner is decided by isInstalledInCore, which answers true whenever the shell app
     * is absent, so without a shell app every lookup goes to core.
     */
    override fun space(packageName: String): Long {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.space(packageName)
            AppManager.Mode.MIX -> {
                if (isInstalledInCore(packageName)) {
                    coreAppManager.space(packageName)
                } else {
                    shellAppManager.space(packageName)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun uninstall(packageName: String) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.uninstall(packageName)
            AppManager.Mode.MIX -> {
                if (isInstalledInCore(packageName)) {
                    coreAppManager.uninstall(packageName)
                } else {
                    shellAppManager.uninstall(packageName)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * SHELL mode throws here, so callers of getAppCallback must not rely on it outside HOST and
     * MIX.
     */
    override fun getAppCallback(): AppCallback =
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.MIX -> coreAppManager.appCallback
            else -> throw java.lang.IllegalArgumentException("registerAppCallback 在当前模式:$mode 下不支持")
        }

    /**
     * Not routed by mode; the MIX routing for these operations lives in transformInner, which
     * calls the delegates' versions directly.
     */
    override fun transformWithWritePermission(
        callback: TransferCallBack,
        packageName: String,
        cpuBit: Int
    ): Long {
        return super.transformWithWritePermission(callback, packageName, cpuBit)
    }

    override fun transformInWithWritePermission(
        callback: TransferCallBack,
        packageName: String,
        size: Long,
        cpuBit: Int
    ) {
        super.transformInWithWritePermission(callback, packageName, size, cpuBit)
    }

    /**
     * Always throws on this dispatcher; transferHostShellGame calls each delegate's own
     * userDateZip instead.
     */
    override fun userDateZip(
        callback: TransferCallBack,
        packageName: String,
        cpuBit: Int
    ): String {
        throw java.lang.IllegalArgumentException("userDateZip不支持外部调用")
    }

    /**
     * Always throws for the same reason; the delegates' unZipUserData is called directly during
     * transfers.
     */
    override fun unZipUserData(callback: TransferCallBack, packageName: String, cpuBit: Int) {
        throw java.lang.IllegalArgumentException("unZipUserData不支持外部调用")
    }

    /**
     * MIX merges core's list with the shell's list in that order; duplicates are kept, and a shell
     * failure is only logged so core's games are still returned.
     */
    override fun getAllGame(): List<String> {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.getAllGame()
            AppManager.Mode.MIX -> {
                val localList: MutableList<String> = mutableListOf()
                coreAppManager.getAllGame().forEach {
                    localList.add(it)
                }
                // The shell side is queried only when the shell app is found, so a missing shell
                // yields core's list alone.
                if (isShellPackageInstalled()) {
                    try {
                        shellAppManager.getAllGame().forEach {
                            localList.add(it)
                        }
                    } catch (e: Exception) {
                        PluginLogger.warn("invoke shell getAllGame error", e)
                    }
                }
                // Returns a read-only copy of the merged list.
                localList.toList()
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * HOST and SHELL ignore inShell and always answer from core; in MIX, asking for the shell list
     * with no shell app installed throws instead of returning empty.
     */
    override fun getAllGame(inShell: Boolean): List<String> {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                return coreAppManager.getAllGame()
            }
            AppManager.Mode.MIX -> {
                if (!inShell) {
                    return coreAppManager.getAllGame()
                } else {
                    if (!isShellPackageInstalled()) {
                        throw java.lang.IllegalArgumentException("shell is never installed")
                    }
                    return shellAppManager.getAllGame()
                }
            }
            else -> {
                throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
            }
        }
    }

    /**
     * Only HOST and MIX forward to core; SHELL mode throws.
     */
    override fun transferGameData(
        callback: TransferCallBack,
        packages: MutableList<String>?,
        deleteOldData: Boolean,
        needCheck: Boolean
    ) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.MIX -> {
                coreAppManager.transferGameData(callback, packages, deleteOldData, needCheck)
            }
            else -> {
                throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
            }
        }
    }

    /**
     * HOST and SHELL reach the Bundle overload by casting core to AppManagerImpl; MIX routes by
     * the bundle's recommendBit.
     */
    override fun space(packageName: String, bundle: Bundle): Long {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                (coreAppManager as AppManagerImpl).space(packageName, bundle)
            }
            AppManager.Mode.MIX -> {
                // 如果不是宿主推荐位,并且Shell已经安装
                if (!isHostRecommended(bundle.getInt("recommendBit")) && isShellPackageInstalled()) {
                    if (isInstalledInCore(packageName)) {
                        coreAppManager.space(packageName, bundle)
                    } else {
                        shellAppManager.space(packageName, bundle)
                    }
                } else {
                    coreAppManager.space(packageName, bundle)
                }
            }
            else -> {
                throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
            }
        }
    }

    /**
     * MIX tries core first, then shell only if the shell app is installed; a game found on neither
     * side raises IllegalArgumentException.
     */
    override fun getLauncherActivityInfo(packageName: String): ActivityInfo {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                coreAppManager.getLauncherActivityInfo(packageName)
            }
            AppManager.Mode.MIX -> {
                when {
                    isInstalledCompat(
                        coreAppManager,
                        packageName,
                        Bundle()
                    ) -> {
                        coreAppManager.getLauncherActivityInfo(packageName)
                    }
                    isShellPackageInstalled() && isInstalledCompat(
                        shellAppManager,
                        packageName,
                        Bundle()
                    ) -> {
                        shellAppManager.getLauncherActivityInfo(packageName)
                    }
                    else -> throw java.lang.IllegalArgumentException("game $packageName never installed")
                }
            }
            else -> {
                throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
            }
        }
    }

    override fun uploadLog(log: String) {
        super.uploadLog(log)
    }

    override fun createShortcut(activityContext: Context, gamePkgName: String, intent: Intent?) {
        super.createShortcut(activityContext, gamePkgName, intent)
    }

    override fun createShortcutWithLabel(
        activityContext: Context,
        label: String,
        bitmap: Bitmap,
        gamePkgName: String,
        intent: Intent?
    ) {
        super.createShortcutWithLabel(activityContext, label, bitmap, gamePkgName, intent)
    }

    /**
     * Same lookup order as getLauncherActivityInfo, but a game installed on neither side logs a
     * warning and returns false instead of throwing.
     */
    override fun isShortcutExit(packageName: String): Boolean {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.isShortcutExit(packageName)
            AppManager.Mode.MIX -> {
                when {
                    isInstalledCompat(
                        coreAppManager,
                        packageName,
                        Bundle()
                    ) -> {
                        coreAppManager.isShortcutExit(packageName)
                    }
                    isShellPackageInstalled() && isInstalledCompat(
                        shellAppManager,
                        packageName,
                        Bundle()
                    ) -> {
                        shellAppManager.isShortcutExit(packageName)
                    }
                    else -> {
                        PluginLogger.warn("game $packageName never installed")
                        false
                    }
                }
            }
            else -> {
                throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
            }
        }
    }

    override fun shortCutPermissionCheck(): Int {
        return super.shortCutPermissionCheck()
    }

    override fun startInstalling(
        context: Context,
        path: String,
        pkg: String,
        installType: Int
    ): Boolean {
        return super.startInstalling(context, path, pkg, installType)
    }

    override fun setAppId(appId: String) {
        super.setAppId(appId)
    }

    override fun setUdId(udId: String) {
        super.setUdId(udId)
    }

    /**
     * MIX asks whichever side holds the game, with core chosen whenever the shell app is absent.
     */
    override fun is64Bit(packageName: String): Boolean {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.is64Bit(packageName)
            AppManager.Mode.MIX -> {
                if (isInstalledInCore(packageName)) {
                    coreAppManager.is64Bit(packageName)
                } else {
                    shellAppManager.is64Bit(packageName)
                }
            }
            else -> {
                throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
            }
        }

    }

    /**
     * Delegates with an empty Bundle, so in MIX the recommendBit reads as 0 and the shell branch
     * applies whenever the shell app is installed.
     */
    override fun getPackageInfo(packageName: String): PackageInfo {
        return getPackageInfo(packageName, Bundle())
    }

    /**
     * Routed like is64Bit: the core answer applies whenever core holds the game or there is no
     * shell app.
     */
    override fun isAppRunning(packageName: String): Boolean {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.isAppRunning(packageName)
            AppManager.Mode.MIX -> {
                if (isInstalledInCore(packageName)) {
                    coreAppManager.isAppRunning(packageName)
                } else {
                    shellAppManager.isAppRunning(packageName)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun setShieldAd(shieldAd: Boolean) {
        super.setShieldAd(shieldAd)
    }

    /**
     * Installs a game on the side chosen from extraInfo. cpuBit defaults to 0, and recommendBit is
     * normalised by resolveRecommendBit. MIX sends host-recommended games to core after copying
     * obb files. Other games go to the shell app: the APK is installed from a shell path, from an
     * external-storage copy, or from a shell-side file that is filled over a descriptor and
     * CRC-checked. HOST and SHELL check bitness, copy obb files, then install on core.
     */
    override fun install(packageName: String, apkPath: String, extraInfo: Bundle) {
        val cpuBit = extraInfo.getInt("cpuBit", 0)
        val recommendBit = resolveRecommendBit(extraInfo)
        // is64App is only used in the log line; the routing below uses recommendBit through
        // isHostRecommended.
        val is64App = isCpu64Bit(recommendBit)
        // A var because the dead-binder fallback clears it, which then skips the remote APK copy
        // and the remote install from that copy.
        var copy2Shell = extraInfo.getBoolean("copy2Shell", false)
        PluginLogger.debugTagLast("$mode install packageName:$packageName , apkFile:$apkPath, is64App: $is64App, cpuBit:$cpuBit, recommendBit:$recommendBit, copy2Shell:$copy2Shell")
        when (mode) {
            AppManager.Mode.MIX -> {
                // Accepts cpuBit 0 or 3, or a cpuBit equal to the resolved recommendBit. Since
                // resolveRecommendBit already lets cpuBit 1 or 2 win, only other cpuBit values
                // fail. Example: cpuBit 4 with recommendBit 0 resolves to 2, which is neither
                // equal nor 0/3, so the install throws.
                if (cpuBit == 3 || cpuBit == 0 || cpuBit == recommendBit) {
                    // Host-recommended games stay local: obb files are copied before core
                    // installs, so they are in place when installation completes.
                    if (isHostRecommended(recommendBit)) {
                        copyObbFiles(packageName, extraInfo, recommendBit)
                        coreAppManager.install(packageName, apkPath, extraInfo)
                    } else {
                        // The shell branch needs the shell app; throwInstallFailure never returns,
                        // so the code below runs only when it is present.
                        if (!isShellPackageInstalled()) {
                            throwInstallFailure(apkPath, "壳App没有安装", cpuBit, recommendBit)
                        }

                        // A path naming the shell package that does not exist locally is taken to
                        // be already readable by the shell side, so it is installed from there
                        // without any copy.
                        if (apkPath.contains(shellPackageName) && !File(apkPath).exists()) {
                            shellAppManager.install(packageName, apkPath, extraInfo)
                        } else {
                            var installedExternally = false
                            var remoteApkFile: File? = null
                            @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                            try {
                                // Asks the shell side for the APK target file before any copying,
                                // so a dead shell binder is detected here and handled by the
                                // fallback below.
                                remoteApkFile = shellAppManager.generateApkFile(packageName)
                            } catch (deadObjectException: DeadObjectException) {
                                // When the shell binder is dead, the APK is copied, overwriting,
                                // to PluginGame/<package>/base.apk on external storage and
                                // installed from there. Without WRITE_EXTERNAL_STORAGE on both
                                // sides, the original exception is rethrown. copy2Shell is then
                                // cleared, and execution continues to the obb step below.
                                val externalDirectory = File(
                                    Environment.getExternalStorageDirectory(),
                                    "PluginGame/$packageName/base.apk"
                                )
                                if (permissionCheck(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    val localFile = File(apkPath)
                                    localFile.copyTo(externalDirectory, true)
                                    PluginLogger.debug(
                                        "dev_install",
                                        "externalDirectory filePath: ${externalDirectory.path}"
                                    )
                                    shellAppManager.install(
                                        packageName,
                                        externalDirectory.path,
                                        extraInfo
                                    )
                                    installedExternally = true
                                } else {
                                    throw deadObjectException
                                }
                                remoteApkFile = null
                                copy2Shell = false
                            }
                            // Writes the local APK into the shell-side file through a fresh
                            // descriptor per attempt; passing remoteApkFile enables the CRC
                            // comparison after the copy.
                            if (copy2Shell) {
                                //塞入数据
                                copyLocalToRemote(
                                    File(apkPath),
                                    { generateApkRandomAccessFile(packageName, recommendBit) },
                                    remoteApkFile!!
                                )
                            }
                            // obb files in the given directory are copied one by one; listFiles
                            // returns null for a missing path or a non-directory, and then nothing
                            // is copied.
                            val obbPath = extraInfo.getString("obbPath", null)
                            if (obbPath != null) {
                                File(obbPath).listFiles()?.forEach { obbFile ->
                                    var lastException: Throwable? = null
                                    var retryIndex = 0
                                    // retryIndex is local to each obb file, so every file gets its
                                    // own retryCounter attempts; each attempt reopens the remote
                                    // obb file.
                                    while (retryIndex++ < retryCounter.get()) {
                                        try {
                                            retryCounter.get()
                                            copyLocalToRemote(
                                                obbFile,
                                                {
                                                    generateObbRandomAccessFile(
                                                        packageName,
                                                        obbFile.name,
                                                        recommendBit
                                                    )
                                                }
                                            )
                                            // Leaves the lambda for this file only, moving on to
                                            // the next obb file after a successful copy.
                                            return@forEach
                                        } catch (copyException: Throwable) {
                                            lastException = copyException
                                            PluginLogger.logThrowable(copyException)
                                        }
                                    }
                                    // Reached only when every attempt for this file failed, so
                                    // lastException is set; the whole install stops and later obb
                                    // files are not copied.
                                    throw lastException!!
                                }
                            }

                            // The APK is installed from the shell-side file written above;
                            // otherwise, unless already installed from the external copy, it is
                            // installed from apkPath as given.
                            if (copy2Shell) {
                                //安装APK
                                PluginLogger.debug(
                                    "dev_install",
                                    "remoteApkFilePath: ${remoteApkFile!!.absolutePath}"
                                )

                                // copy2Shell can still be true here only if generateApkFile
                                // succeeded, because the dead-binder path sets it to false, so
                                // remoteApkFile is non-null.
                                shellAppManager.install(packageName, remoteApkFile.absolutePath, extraInfo)
                            } else if (!installedExternally) {
                                PluginLogger.debug(
                                    "dev_install",
                                    "externalDirectory filePath: $apkPath"
                                )
                                // Used when copy2Shell was false from the start: the shell side
                                // installs directly from apkPath.
                                shellAppManager.install(packageName, apkPath, extraInfo)
                            }

                        }
                    }
                } else {
                    // Reached when cpuBit and the resolved recommendBit disagree and cpuBit is
                    // neither 0 nor 3.
                    throwInstallFailure(apkPath, "游戏推荐位数错误", cpuBit, recommendBit)
                }
            }
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                // Evaluates as (64-bit and cpuBit 1) or (32-bit and cpuBit 2); cpuBit 0 and 3
                // always pass, and recommendBit plays no part in this check.
                if (is64Process && cpuBit == 1 || (!is64Process) && cpuBit == 2) {
                    throwInstallFailure(apkPath, "手机不支持游戏位数", cpuBit, recommendBit)
                }
                // obb files go into core's obb path for the resolved recommendBit before core
                // installs the APK.
                copyObbFiles(packageName, extraInfo, recommendBit)
                coreAppManager.install(packageName, apkPath, extraInfo)
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Normalises recommendBit against cpuBit. When recommendBit is 1 or 2 and cpuBit names the
     * other value, cpuBit wins. Otherwise recommendBit 1 or 2 is kept. Any other recommendBit
     * becomes 1 only for cpuBit 1, else 2. Examples: cpuBit 1 with recommendBit 2 gives 1; cpuBit
     * 3 with recommendBit 2 gives 2; cpuBit 0 with recommendBit 0 gives 2.
     */
    private fun resolveRecommendBit(bundle: Bundle): Int {
        val cpuBit = bundle.getInt("cpuBit", 0)
        val recommendBit = bundle.getInt("recommendBit", 0)
        return when (recommendBit) {
            1,
            2,
            -> {
                if (1 == cpuBit && 2 == recommendBit) {
                    1
                } else if (2 == cpuBit && 1 == recommendBit) {
                    2
                } else {
                    recommendBit
                }
            }
            else -> if (cpuBit == 1) {
                1
            } else {
                2
            }
        }
    }

    /**
     * cpuBit 0, 2 and 3 count as 64-bit; 1 and any other value count as not 64-bit.
     */
    private fun isCpu64Bit(cpuBit: Int): Boolean {
        return cpuBit == 3 || cpuBit == 2 || cpuBit == 0
    }

    /**
     * A 64-bit process only accepts 2 and a 32-bit process only 1; 0, 3 and anything else are
     * never host-recommended, which sends such games to the shell side in MIX.
     */
    private fun isHostRecommended(recommendBit: Int) =
        if (is64Process) recommendBit == 2 else recommendBit == 1

    /**
     * Copies the obb directory into the target game's obb path. Nothing happens when obbPath is
     * missing or empty. The copy gets three attempts, each overwriting what a previous attempt
     * left, and the last error is rethrown. In MIX the destination side follows
     * isHostRecommended(recommendBit) through getAppObbPath.
     */
    private fun copyObbFiles(packageName: String, bundle: Bundle, recommendBit: Int) {
        val obbPath = bundle.getString("obbPath", null)
        if (obbPath.isNullOrEmpty()) return

        // mkdirs ignores its result, so an existing directory is fine and creation failure
        // surfaces as a copy error below.
        val appObbPath = File(getAppObbPath(packageName, recommendBit))
        appObbPath.mkdirs()
        PluginLogger.debugTagLast("Copy obb file from $obbPath to $appObbPath")

        val retryLimit = AtomicInteger(3)
        var lastException: Throwable? = null
        var retryIndex = 0
        while (retryIndex++ < retryLimit.get()) {
            try {
                retryLimit.get()
                val fromFile = File(obbPath)
                // copyRecursively with overwrite true replaces files already at the target, so a
                // partial earlier attempt does not block a retry.
                fromFile.copyRecursively(appObbPath, true)
                return
            } catch (copyException: Throwable) {
                lastException = copyException
                PluginLogger.logThrowable(copyException)
            }
        }
        // Only reached after three failures, so lastException is non-null.
        throw lastException!!
    }

    /**
     * The parameter is named cpuBit but is tested with isHostRecommended, and install passes the
     * resolved recommendBit here.
     */
    override fun getAppObbPath(packageName: String, cpuBit: Int): String {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.getAppObbPath(packageName,cpuBit)
            AppManager.Mode.MIX -> {
                if (isHostRecommended(cpuBit)) {
                    coreAppManager.getAppObbPath(packageName,cpuBit)
                } else {
                    shellAppManager.getAppObbPath(packageName,cpuBit)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Always answered by core regardless of mode, unlike the descriptor variant below.
     */
    override fun generateObbFile(
        packageName: String,
        obbName: String,
        cpuBit: Int
    ): File {
        return coreAppManager.generateObbFile(packageName,obbName,cpuBit)
    }

    /**
     * MIX always asks the shell side, without checking bitness; this is the descriptor that
     * generateObbRandomAccessFile wraps during a shell install.
     */
    override fun generateObbFD(
        packageName: String,
        obbName: String,
        cpuBit: Int
    ): ParcelFileDescriptor {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.generateObbFD(packageName,obbName,cpuBit)
            AppManager.Mode.MIX -> shellAppManager.generateObbFD(packageName,obbName,cpuBit)
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * MIX chooses the side by isHostRecommended on the given bit value, not by where the game is
     * installed.
     */
    override fun generateApkFile(packageName: String, cpuBit: Int): File {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                coreAppManager.generateApkFile(packageName,cpuBit)
            }
            AppManager.Mode.MIX -> {
                if (isHostRecommended(cpuBit)) {
                    coreAppManager.generateApkFile(packageName,cpuBit)
                } else {
                    shellAppManager.generateApkFile(packageName,cpuBit)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Same side choice as generateApkFile; generateApkRandomAccessFile wraps the descriptor
     * returned here.
     */
    override fun generateApkFD(packageName: String, cpuBit: Int): ParcelFileDescriptor {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                coreAppManager.generateApkFD(packageName,cpuBit)
            }
            AppManager.Mode.MIX -> {
                if (isHostRecommended(cpuBit)) {
                    coreAppManager.generateApkFD(packageName,cpuBit)
                } else {
                    shellAppManager.generateApkFD(packageName,cpuBit)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Always computed by core; verifyCopyCrc calls the shell manager's version directly for the
     * remote file.
     */
    override fun fileCRC32(apkFile: File): Long {
        return coreAppManager.fileCRC32(apkFile)
    }

    /**
     * Compares the local file's CRC32 with the shell side's CRC32 of the remote copy. The local
     * value is streamed in 64 KiB reads and is -1 when the file is missing. If the shell side
     * cannot compute its value, the local value is reused so the check passes. A mismatch throws
     * IllegalStateException, which copyLocalToRemote treats as a failed attempt.
     */
    private fun verifyCopyCrc(localFile: File, remoteApkFile: File) {
        val fileCrc = if (localFile.exists()) {
            val fileCRC32 = CRC32()
            val buffer = ByteArray(1024 * 64)
            localFile.inputStream().use { inputStream ->
                var bytes = inputStream.read(buffer)
                while (bytes != -1) {
                    fileCRC32.update(buffer, 0, bytes)
                    bytes = inputStream.read(buffer)
                }
            }
            fileCRC32.value
        } else {
            -1L
        }
        var remoteFileCrc: Long
        try {
            // Runs on the shell manager, so this needs MIX mode and a live shell side; any
            // throwable here is logged rather than failing the copy.
            remoteFileCrc = shellAppManager.fileCRC32(remoteApkFile)
        } catch (error: Throwable) {
            PluginLogger.errorTagLast(error.message ?: "fileCRC32 error")
            // 远端无法计算时视为一致
            remoteFileCrc = fileCrc
        }
        PluginLogger.debugTagLast("remote file copy finish , remoteFileCrc:$remoteFileCrc, localFileCrc:$fileCrc")
        // check raises IllegalStateException with both values in the message when they differ.
        check(
            remoteFileCrc == fileCrc
        ) { "remote file copy error, expect:$fileCrc, but:$remoteFileCrc" }
    }

    /**
     * Pushes the upgrade APK for versionName from filesDir into the shell side's fix-dex file,
     * then forwards notifyUpgrade to the shell manager. Only MIX does the transfer; without a
     * shell app it returns quietly. Every failure, including non-MIX modes, is logged and never
     * thrown, and the shell call is skipped unless the transfer succeeded.
     */
    override fun notifyUpgrade(
        pkg: String,
        versionCode: Int,
        versionName: String,
        md5: String
    ) {
        var transferException: Throwable?
        try {
            when (mode) {
                AppManager.Mode.MIX -> {
                    if (!isShellPackageInstalled()) {
                        return
                    }

                    /**
                     * 远端安装quhe.apk
                     */
                    val localFile = File(app.filesDir, "quhe/${versionName}/quhe.apk")


                    val remoteRandomAccessFile =
                        generateFixDexRandomAccessFile(versionName)
                    // The threshold is 1024 × 1024 × 200 = 209,715,200 bytes; larger files are
                    // streamed through a 1 MiB buffer, smaller ones use channel transfers.
                    if (localFile.length() > 1024L * 1024L * 200L) {
                        localFile.inputStream().use { fis ->
                            remoteRandomAccessFile.use {
                                val byteArray = ByteArray(1024 * 1024)
                                var bytes = fis.read(byteArray)
                                while (bytes != -1) {
                                    remoteRandomAccessFile.write(byteArray, 0, bytes)
                                    bytes = fis.read(byteArray);
                                }
                            }
                        }
                    } else {
                        // A missing local file reports length 0 and takes this branch; inputStream
                        // then throws, which ends up logged at the end of the method.
                        remoteRandomAccessFile.use {
                            localFile.inputStream().channel.use { fileChannel ->
                                var count: Long = 0;
                                val length = localFile.length()
                                // transferTo may move fewer bytes than asked, so the loop
                                // continues from count; positioning the remote channel at count
                                // each time keeps both offsets in step.
                                while (count < length) {
                                    val transferSizes: Long = fileChannel.transferTo(
                                        count,
                                        length - count,
                                        remoteRandomAccessFile.channel.position(count)
                                    )
                                    count += transferSizes
                                }

                            }
                        }
                    }

                    // Marks success so the shell notification below runs; the variable has no
                    // initial value, so every path through the try must assign it.
                    transferException = null
                }
                else -> throw java.lang.IllegalArgumentException("transferFixDex 在当前模式:$mode 下不支持")
            }
        } catch (error: Throwable) {
            transferException = error
        }
        try {
            if (transferException == null) {
                shellAppManager.notifyUpgrade(
                    pkg,
                    versionCode,
                    versionName,
                    md5
                )
            } else {
                // Rethrown only to reach the catch below, so a transfer failure is logged with the
                // same warning as a failed shell call.
                throw transferException
            }
        } catch (error: Throwable) {
            PluginLogger.warn("method notifyUpgrade not found", error)
        }

    }

    /**
     * All supported modes read the start parameters from core.
     */
    override fun getStartParam(): Bundle? {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL, AppManager.Mode.MIX -> coreAppManager.getStartParam()
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Always core's zip file; transferHostShellGame writes the shell's zipped data into it.
     */
    override fun generateZipFile(packageName: String, cpuBit: Int): File {
        return coreAppManager.generateZipFile(packageName,cpuBit)
    }

    /**
     * MIX always returns the shell side's descriptor, which generateZipRandomAccessFile wraps.
     */
    override fun generateZipFD(packageName: String, cpuBit: Int): ParcelFileDescriptor {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                coreAppManager.generateZipFD(packageName,cpuBit)
            }
            AppManager.Mode.MIX -> {
                shellAppManager.generateZipFD(packageName,cpuBit)
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }


    /**
     * HOST and SHELL call core's no-argument overload, so status is not passed there. MIX appends
     * shell results after core's without removing duplicates, and a shell error is not caught.
     */
    override fun getRunningApps(status: Int): List<String> {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.getRunningApps()
            AppManager.Mode.MIX -> {
                val localList: MutableList<String> = mutableListOf()
                coreAppManager.getRunningApps(status).forEach {
                    localList.add(it)
                }
                if (isShellPackageInstalled()) {
                    shellAppManager.getRunningApps(status).forEach {
                        localList.add(it)
                    }
                }
                localList.toList()
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * These registrations and Google framework calls always go to core, since the dispatcher keeps
     * no copy of them for the shell side.
     */
    override fun installGoogleFrame() {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL, AppManager.Mode.MIX -> coreAppManager.installGoogleFrame()
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun addWhitePackageName(packageName: String) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL, AppManager.Mode.MIX -> coreAppManager.addWhitePackageName(
                packageName
            )
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun addWhitePackageNamePrefix(packageName: String) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL, AppManager.Mode.MIX -> coreAppManager.addWhitePackageNamePrefix(
                packageName
            )
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun registerLogger(logger: Logger) {
        super.registerLogger(logger)
    }

    /**
     * SHELL mode throws, so content provider clients are only available in HOST and MIX.
     */
    override fun acquireContentProviderClient(name: String): ContentProviderClient? {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.MIX -> coreAppManager.acquireContentProviderClient(
                name
            )
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun acquireUnstableContentProviderClient(name: String): ContentProviderClient? {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.MIX -> coreAppManager.acquireUnstableContentProviderClient(
                name
            )
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Routed like uninstall, so without a shell app every kill goes to core.
     */
    override fun killAppByPkg(packageName: String) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                coreAppManager.killAppByPkg(packageName)
            }
            AppManager.Mode.MIX -> {
                if (isInstalledInCore(packageName)) {
                    coreAppManager.killAppByPkg(packageName)
                } else {
                    shellAppManager.killAppByPkg(packageName)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Core always runs; the shell side is also asked in MIX when the shell app is found, after
     * core has finished.
     */
    override fun killAllProcess() {
        coreAppManager.killAllProcess()
        if (mode == AppManager.Mode.MIX && isShellPackageInstalled()) shellAppManager.killAllProcess()
    }

    /**
     * Only core is consulted, even in MIX.
     */
    override fun killAllProcessInBg(): Boolean {
        return coreAppManager.killAllProcessInBg()
    }

    /**
     * In MIX, a game not held by core first has the shell activity started through
     * ShellProxyFactory, and only then is start forwarded to the shell manager.
     */
    @Deprecated("使用getStartIntent接口代替")
    override fun start(
        packageName: String,
        gameBundle: Bundle,
        checkPermission: Boolean,
        flags: IntArray
    ) {
        PluginLogger.debugTagLast("$mode start packageName:$packageName , gameBundle:$gameBundle")
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.start(
                packageName,
                gameBundle,
                checkPermission,
                flags
            )
            AppManager.Mode.MIX -> {
                if (isInstalledInCore(packageName)) {
                    coreAppManager.start(packageName, gameBundle, checkPermission, flags)
                } else {
                    ShellProxyFactory.instance.startShellActivity(app, shellPackageName)
                    shellAppManager.start(
                        packageName,
                        gameBundle,
                        checkPermission,
                        flags
                    )
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * MIX only: core is stopped first, then the shell side if present; other modes throw.
     */
    override fun stopTransform(isRemote: Boolean) {
        when (mode) {
            AppManager.Mode.MIX -> {
                coreAppManager.stopTransform(isRemote)
                if (isShellPackageInstalled()) {
                    shellAppManager.stopTransform(isRemote)
                }
            }
            else -> throw java.lang.IllegalArgumentException(
                "UnSupport AppManager.Mode " + mode
            )
        }
    }

    @Deprecated("使用getStartIntentByIntent接口代替")
    override fun startByIntent(gameIntent: Intent) {
        // The intent's package must be set; a null package throws before any routing.
        val gamePackageName = gameIntent.`package`!!
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.startByIntent(gameIntent)
            AppManager.Mode.MIX -> {
                // Same ownership test as start; the debug tags tell in logs which side handled the
                // intent.
                if (isInstalledInCore(gamePackageName)) {
                    PluginLogger.debugTagLast("dev_startByIntent1")
                    coreAppManager.startByIntent(gameIntent)
                } else {
                    PluginLogger.debugTagLast("dev_startByIntent2")
                    ShellProxyFactory.instance.startShellActivity(app, shellPackageName)
                    shellAppManager.startByIntent(gameIntent)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * SHELL mode reports 0 rather than throwing.
     */
    override fun oldGameDataSpace(packageNames: MutableList<String>): Long {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.MIX -> coreAppManager.oldGameDataSpace(
                packageNames
            )
            else -> {
                0
            }
        }
    }

    /**
     * Only HOST mode deletes anything; in MIX and SHELL the call does nothing.
     */
    override fun deleteOldGameData(packageNames: MutableList<String>) {
        if (mode == AppManager.Mode.HOST) {
            coreAppManager.deleteOldGameData(packageNames)
        }
    }

    /**
     * Same lookup order as preStartPlugin: core first, then shell if installed, and an unknown
     * game throws.
     */
    override fun finishAllActivity(packageName: String) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.finishAllActivity(
                packageName
            )
            AppManager.Mode.MIX -> {
                when {
                    isInstalledCompat(
                        coreAppManager,
                        packageName,
                        Bundle()
                    ) -> coreAppManager.finishAllActivity(packageName)
                    isShellPackageInstalled() &&
                            isInstalledCompat(
                                shellAppManager,
                                packageName,
                                Bundle()
                            ) -> shellAppManager.finishAllActivity(packageName)
                    else -> throw java.lang.IllegalArgumentException("game $packageName never installed")
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * MIX picks the side from the is64App argument alone, not from where the game is installed; an
     * unexpected mode returns false instead of throwing.
     */
    override fun deleteApk(pkg: String, is64App: Boolean): Boolean {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.deleteApk(
                pkg,
                is64App
            )
            AppManager.Mode.MIX -> {
                if (is64Process == is64App) {
                    coreAppManager.deleteApk(pkg, is64App)
                } else {
                    shellAppManager.deleteApk(pkg, is64App)
                }
            }
            else -> false
        }
    }

    /**
     * HOST and SHELL ask core. MIX consults both sides only when the bundle's recommendBit is not
     * host-recommended and the shell app exists, core first. Shell exceptions count as not
     * installed. Otherwise only core answers. Example: 64-bit process with recommendBit 2 → core
     * alone decides.
     */
    override fun isInstall(
        packageName: String,
        bundle: Bundle
    ): Boolean {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                isInstalledCompat(coreAppManager, packageName, bundle)
            }
            AppManager.Mode.MIX -> {
                //如果不是宿主推荐位,并且Shell已经安装
                if (!isHostRecommended(bundle.getInt("recommendBit")) && isShellPackageInstalled()) {
                    //如果宿主已安装,优先判断宿主
                    if (isInstalledCompat(
                            coreAppManager,
                            packageName,
                            bundle
                        )
                    ) {
                        true
                        //判断Shell
                    } else {
                        try {
                            isInstalledCompat(
                                shellAppManager,
                                packageName,
                                bundle
                            )
                        } catch (e: Exception) {
                            PluginLogger.logThrowable(e)
                            false
                        }
                    }
                } else {
                    isInstalledCompat(
                        coreAppManager,
                        packageName,
                        bundle
                    )
                }
            }
            else -> {
                throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
            }
        }
    }

    /**
     * An empty bundle reads recommendBit 0, so in MIX both sides are checked whenever the shell
     * app is installed.
     */
    override fun isInstall(packageName: String): Boolean {
        return isInstall(packageName, Bundle())
    }

    /**
     * Predicts which side an install would use without installing. HOST and SHELL reject a cpuBit
     * the process cannot run and otherwise keep the mode. MIX accepts 0/3 in either argument or
     * equal values and maps host-recommended to HOST, else SHELL. recommendBit is used as given:
     * on a 64-bit process, recommendBit 3 yields SHELL because only 2 is host-recommended.
     */
    override fun installModePre(cpuBit: Int, recommendBit: Int): AppManager.Mode {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                when {
                    is64Process && cpuBit == 1 || !is64Process && cpuBit == 2 -> {
                        throw java.lang.IllegalArgumentException("手机不支持游戏位数")
                    }
                    else -> mode
                }
            }
            AppManager.Mode.MIX -> {
                if (cpuBit == 3 || cpuBit == 0
                    || recommendBit == 3 || recommendBit == 0
                    || cpuBit == recommendBit
                ) {
                    if (isHostRecommended(recommendBit)) {
                        AppManager.Mode.HOST
                    } else {
                        AppManager.Mode.SHELL
                    }
                } else {
                    throw java.lang.IllegalArgumentException("游戏推荐位数错误")
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }


    }

    /**
     * 获取游戏的包信息
     */
    override fun getPackageInfo(packageName: String, bundle: Bundle): PackageInfo {
        // HOST and SHELL ignore the bundle; MIX follows the same recommendBit gate as isInstall,
        // then prefers core when core holds the game.
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.getPackageInfo(
                packageName
            )
            AppManager.Mode.MIX -> {
                //如果不是宿主推荐位,并且Shell已经安装
                if (!isHostRecommended(bundle.getInt("recommendBit")) && isShellPackageInstalled()) {
                    if (isInstalledInCore(packageName)) {
                        coreAppManager.getPackageInfo(packageName)
                    } else {
                        shellAppManager.getPackageInfo(packageName)
                    }
                    //否则使用宿主的
                } else {
                    coreAppManager.getPackageInfo(packageName)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun getPreviewDrawable(): Drawable? {
        return super.getPreviewDrawable()
    }

    override fun setPreviewDrawable(drawable: Drawable) {
        super.setPreviewDrawable(drawable)
    }

    /**
     * Calls the Bundle overload of isInstall. If that throws NoSuchMethodException or
     * NoSuchMethodError, it retries with the single-argument overload, which covers a manager that
     * lacks the newer method. Any other throwable is logged and rethrown.
     */
    private fun isInstalledCompat(
        appManager: AppManager,
        packageName: String,
        bundle: Bundle
    ): Boolean {
        return try {
            appManager.isInstall(packageName, bundle)
        } catch (e: Throwable) {
            PluginLogger.logThrowable(e)
            if (e is NoSuchMethodException || e is NoSuchMethodError) {
                appManager.isInstall(packageName)
            } else {
                throw e;
            }
        }
    }

    /**
     * Decides ownership for most MIX routing. Without a shell app the answer is always true, and
     * HOST/SHELL also answer true. MIX otherwise asks core. The shell check comes first, so every
     * call repeats the package lookup.
     */
    private fun isInstalledInCore(packageName: String): Boolean {
        if (!isShellPackageInstalled()) {
            return true
        }
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                true
            }
            AppManager.Mode.MIX -> {
                isInstalledCompat(
                    coreAppManager,
                    packageName,
                    Bundle()
                )
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Interceptors are registered on core only, in every supported mode.
     */
    override fun registerServiceIH(serviceName: String, methodName: String, interceptor: Interceptor) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL, AppManager.Mode.MIX -> coreAppManager.registerServiceIH(
                serviceName,
                methodName,
                interceptor
            )
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun startShellApp(context: Context, shellPackageName: String) {
        super.startShellApp(context, shellPackageName)
    }

    /**
     * Routed like uninstall; in MIX the shell side is used only when core lacks the game and the
     * shell app exists.
     */
    override fun clearAppData(packageName: String) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                coreAppManager.clearAppData(packageName)
            }
            AppManager.Mode.MIX -> {
                if (isInstalledInCore(packageName)) {
                    coreAppManager.clearAppData(packageName)
                } else {
                    shellAppManager.clearAppData(packageName)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Same routing as clearAppData; the Bundle overload below adds the recommendBit gate.
     */
    override fun generateAppDataPath(packageName: String): File {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                coreAppManager.generateAppDataPath(packageName)
            }
            AppManager.Mode.MIX -> {
                if (isInstalledInCore(packageName)) {
                    coreAppManager.generateAppDataPath(packageName)
                } else {
                    shellAppManager.generateAppDataPath(packageName)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * MIX reaches the shell side only when recommendBit is not host-recommended, the shell app
     * exists and core does not hold the game.
     */
    override fun generateAppDataPath(
        packageName: String,
        bundle: Bundle
    ): File {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> {
                coreAppManager.generateAppDataPath(packageName, bundle)
            }
            AppManager.Mode.MIX -> {
                //如果不是宿主推荐位,并且Shell已经安装
                if (!isHostRecommended(bundle.getInt("recommendBit")) && isShellPackageInstalled()) {
                    //如果宿主已安装,直接进入宿主
                    if (isInstalledInCore(packageName)) {
                        coreAppManager.generateAppDataPath(packageName, bundle)
                        //判断Shell
                    } else {
                        shellAppManager.generateAppDataPath(packageName, bundle)
                    }
                } else {
                    coreAppManager.generateAppDataPath(packageName, bundle)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Routed by ownership like start, but only builds the intent; nothing starts the shell
     * activity here.
     */
    override fun getStartIntent(packageName: String, gameBundle: Bundle): Intent? {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.getStartIntent(
                packageName,
                gameBundle
            )
            AppManager.Mode.MIX -> {
                if (isInstalledInCore(packageName)) {
                    coreAppManager.getStartIntent(packageName, gameBundle)
                } else {
                    shellAppManager.getStartIntent(packageName, gameBundle)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun getStartIntentByIntent(gameIntent: Intent): Intent? {
        // The intent's package is required for the ownership test and throws when null, even in
        // HOST and SHELL mode.
        val packageName = gameIntent.`package`!!
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.getStartIntentByIntent(
                gameIntent
            )
            AppManager.Mode.MIX -> {
                if (isInstalledInCore(packageName)) {
                    coreAppManager.getStartIntentByIntent(gameIntent)
                } else {
                    shellAppManager.getStartIntentByIntent(gameIntent)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Core is checked first, and the shell side only if the shell app is installed; a game on
     * neither side throws.
     */
    override fun preStartPlugin(packageName: String) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.preStartPlugin(
                packageName
            )
            AppManager.Mode.MIX -> {
                when {
                    isInstalledCompat(
                        coreAppManager,
                        packageName,
                        Bundle()
                    ) -> coreAppManager.preStartPlugin(packageName)
                    isShellPackageInstalled() &&
                            isInstalledCompat(
                                shellAppManager,
                                packageName,
                                Bundle()
                            ) -> shellAppManager.preStartPlugin(packageName)
                    else -> throw java.lang.IllegalArgumentException("game $packageName never installed")
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * init is not forwarded to either side; the single-argument startProcess is called on the
     * chosen manager.
     */
    override fun startProcess(packageName: String, init: Boolean) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.startProcess(packageName)
            AppManager.Mode.MIX -> {
                if (isInstalledInCore(packageName)) {
                    coreAppManager.startProcess(packageName)
                } else {
                    shellAppManager.startProcess(packageName)
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * MIX grants a permission only if the shell app is found and both sides hold it; the && chain
     * stops at the first false, so core is not asked when the shell app is missing.
     */
    override fun permissionCheck(permission: String): Boolean {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> return coreAppManager.permissionCheck(permission)
            AppManager.Mode.MIX -> {
                return isShellPackageInstalled() &&
                        coreAppManager.permissionCheck(permission) &&
                        shellAppManager.permissionCheck(permission)
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Reports where an installed game lives: HOST and SHELL return the current mode, and MIX maps
     * core to HOST and shell to SHELL, throwing for an unknown game.
     */
    override fun installMode(packageName: String): AppManager.Mode {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> return mode
            AppManager.Mode.MIX -> {
                return when {
                    isInstalledCompat(
                        coreAppManager,
                        packageName,
                        Bundle()
                    ) -> AppManager.Mode.HOST
                    isShellPackageInstalled() &&
                            isInstalledCompat(
                                shellAppManager,
                                packageName,
                                Bundle()
                            ) -> AppManager.Mode.SHELL
                    else -> throw java.lang.IllegalArgumentException("game $packageName never installed")
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    //壳App是否已安装
    private fun isShellPackageInstalled(): Boolean {
        // First asks PackageManager for the shell package; any exception is logged and falls
        // through to the proxy check.
        try {
            app.packageManager.getPackageInfo(shellPackageName, 0)
            return true
        } catch (e: Exception) {
            PluginLogger.warn("PackageName $shellPackageName not found")
        }

        // If the proxy accepts an isInstall call at all, the shell counts as installed whatever it
        // returns; only a throw means not installed.
        return try {
            ShellProxyFactory.instance.getShellProxy(app, shellPackageName).isInstall("")
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Moves a game's data between host and shell. With external-storage write permission, which in
     * MIX needs both sides, it uses transformInner. Otherwise it goes through a zip file passed
     * over a shell descriptor. The game moves to the side that matches its bitness, the old side's
     * copy is uninstalled, and progress is set to 1.0 at the end.
     */
    override fun transferHostShellGame(
        callback: TransferCallBack,
        packageName: String,
        cpuBit: Int
    ) {
        val is64App: Boolean = isCpu64Bit(cpuBit)
        // Checked before the mode switch, so the permission path reaches transformInner, which
        // itself throws outside MIX.
        if (permissionCheck(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            transformInner(callback, packageName, cpuBit)
            return
        }
        when (mode) {
            AppManager.Mode.MIX -> {
                //互转
                if (is64App == is64Process) {
                    // The shell zips the data first; the remote zip is then read over its
                    // descriptor into core's zip file, and core unpacks it.
                    shellAppManager.userDateZip(callback, packageName, cpuBit)
                    val remoteRandomAccessFile =
                        generateZipRandomAccessFile(packageName, cpuBit)
                    // The remote file length is taken before copying so the progress wrapper can
                    // turn byte counts into a fraction.
                    val length = remoteRandomAccessFile.length()
                    copyRandomAccessWithProgress(
                        remoteRandomAccessFile,
                        coreAppManager.generateZipFile(packageName, cpuBit),
                        TransferProgressCallback(
                            callback,
                            length
                        )
                    )

                    coreAppManager.unZipUserData(callback, packageName, cpuBit)
                    shellAppManager.uninstall(packageName)
                    callback.transferProcess(1.0)
                } else {
                    // Core zips locally and returns the zip's path; an empty or missing zip is
                    // rejected before anything is written to the shell side.
                    val filePath = coreAppManager.userDateZip(callback, packageName, cpuBit)
                    val localFile = File(filePath)
                    val length = localFile.length()
                    if (localFile.exists() && localFile.length() > 0) {
                        val progressCallback = TransferProgressCallbackAlt(
                            callback,
                            length
                        )
                        copyFileWithProgress(
                            localFile,
                            generateZipRandomAccessFile(packageName, cpuBit),
                            progressCallback
                        )
                        // The shell unpacks only after the whole zip has been written and the
                        // remote file closed by copyFileWithProgress.
                        shellAppManager.unZipUserData(
                            callback,
                            packageName,
                            cpuBit
                        )
                        coreAppManager.uninstall(packageName)
                        callback.transferProcess(1.0)
                    } else {
                        throw java.lang.IllegalStateException("zip not exit")
                    }

                }
            }
            else -> throw java.lang.IllegalArgumentException("transferHostShellGame 在当前模式:$mode 下不支持")
        }
    }

    /**
     * Copies a local file into a remote RandomAccessFile in 1 MiB chunks, closing both when done.
     * After each chunk it reports the running byte total to block, so the final report equals the
     * number of bytes copied.
     */
    private fun copyFileWithProgress(
        src: File,
        target: RandomAccessFile,
        block: (Long) -> Unit
    ) {
        val byteArray = ByteArray(1024 * 1024)
        FileInputStream(src).use { inputStream ->
            target.use {
                var bytes = inputStream.read(byteArray)
                var total = 0L
                while (bytes >= 0) {
                    target.write(byteArray, 0, bytes)
                    total += bytes
                    bytes = inputStream.read(byteArray)
                    block(total)
                }
            }
        }
    }

    /**
     * Reads the remote file from its current position into a local file, replacing that file's
     * contents; both are closed on exit and block receives the running total after each chunk.
     */
    private fun copyRandomAccessWithProgress(
        src: RandomAccessFile,
        target: File,
        block: (Long) -> Unit
    ) {
        val byteArray = ByteArray(1024 * 1024)
        src.use {
            FileOutputStream(target).use { outputStream ->
                var bytes = src.read(byteArray)
                var total = 0L
                while (bytes >= 0) {
                    outputStream.write(byteArray, 0, bytes)
                    total += bytes
                    bytes = src.read(byteArray)
                    block(total)
                }
            }
        }
    }

    /**
     * Always core's file, unlike the descriptor variant, which only MIX supports.
     */
    override fun generateFixDexFile(versionName: String): File {
        return coreAppManager.generateFixDexFile(versionName)
    }

    /**
     * Only MIX has a shell side to supply the fix-dex descriptor; notifyUpgrade writes through it
     * via generateFixDexRandomAccessFile.
     */
    override fun generateFixDexFD(versionName: String): ParcelFileDescriptor {
        return when (mode) {
            AppManager.Mode.MIX -> {
                shellAppManager.generateFixDexFD(versionName)
            }
            else -> throw java.lang.IllegalArgumentException("generateFixDexFD 暂不支持 AppManager.Mode $mode")
        }
    }

    /**
     * The Google framework path, preloading and the installed check all come from core in every
     * supported mode.
     */
    override fun generateGoogleFrameZipPath(): String {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL, AppManager.Mode.MIX -> {
                coreAppManager.generateGoogleFrameZipPath()
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun preLoadGoogleFrame() {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL, AppManager.Mode.MIX -> {
                coreAppManager.preLoadGoogleFrame()
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun isGoogleFrameInstalled(): Boolean {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL, AppManager.Mode.MIX -> {
                coreAppManager.isGoogleFrameInstalled()
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Only core's manager process is targeted.
     */
    override fun killCoreManagerProcess() {
        coreAppManager.killCoreManagerProcess()
    }

    override fun registerInstallingActivity(intent: Intent) {
        super.registerInstallingActivity(intent)
    }

    override fun registerExceptionHandler(handler: Thread.UncaughtExceptionHandler) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL, AppManager.Mode.MIX -> coreAppManager.registerExceptionHandler(
                handler
            )
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun permissionRequest(activityContext: Context) {
        super.permissionRequest(activityContext)
    }

    /**
     * SHELL mode throws; HOST and MIX answer from core.
     */
    override fun hasOldGameData(packageName: String): Boolean {
        return when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.MIX -> coreAppManager.hasOldGameData(packageName)
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun registerGameLoginCallback(callback: OAuthCallback) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL, AppManager.Mode.MIX -> coreAppManager.registerGameLoginCallback(
                callback
            )
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    override fun registerHandlerCallback(what: Int, callback: Handler.Callback) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL, AppManager.Mode.MIX -> coreAppManager.registerHandlerCallback(
                what,
                callback
            )
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * MIX shows core's log and, if the shell app is found, the shell's log as well.
     */
    override fun showLog() {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL -> coreAppManager.showLog()
            AppManager.Mode.MIX -> {
                coreAppManager.showLog()
                if (isShellPackageInstalled()) {
                    shellAppManager.showLog()
                }
            }
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * Wraps the fix-dex descriptor as a RandomAccessFile. A stub file in filesDir is opened
     * read-write, which creates it if missing, and its own descriptor is saved. setFieldValue then
     * puts the remote descriptor into the object's "fd" field. The saved stub descriptor is closed
     * with Os.close because the object no longer refers to it. Calls slower than 50 × 1000 ns are
     * logged in milliseconds, e.g. 3,000,000 ns as 3.0ms.
     */
    override fun generateFixDexRandomAccessFile(versionName: String): RandomAccessFile {
        val startTimeStamp = System.nanoTime()
        val stubRandomAccessFile = try {
            val parcelFileDescriptor = generateFixDexFD(versionName)
            PluginLogger.infoTagLast("generate RandomAccessFile from remote $parcelFileDescriptor fd:${parcelFileDescriptor.fd} ")
            val randomAccessFile = RandomAccessFile(File(app.filesDir, "remoteFileStub"), "rw")
            val stubFd = randomAccessFile.fd
            // 将远端文件描述符替换到本地占位文件上
            setFieldValue(
                randomAccessFile,
                "fd",
                parcelFileDescriptor.fileDescriptor
            )
            // Closing the stub descriptor after the swap keeps one descriptor per wrapper; closing
            // it earlier would leave the wrapper without a valid descriptor if the swap failed.
            Os.close(stubFd)
            randomAccessFile
        } catch (e: Throwable) {
            PluginLogger.logThrowable(e)
            val duration = (System.nanoTime() - startTimeStamp)
            if (duration > 50 * 1000) {
                PluginLogger.warnTagLast(
                    "generateFixDexRandomAccessFile  with exception $e, result:${toLogString(null)} ,consume time ${duration / 1_000_000.0}ms",
                    tag = "TimeConsumed"
                )
            }
            // Failures are logged with their timing and rethrown unchanged, so callers' retry
            // loops see the original error.
            throw e
        }
        val duration = (System.nanoTime() - startTimeStamp)
        if (duration > 50 * 1000) {
            PluginLogger.warnTagLast(
                "generateFixDexRandomAccessFile ${""} result:${toLogString(stubRandomAccessFile)} ,consume time ${duration / 1_000_000.0}ms",
                tag = "TimeConsumed"
            )
        }
        return stubRandomAccessFile
    }

    /**
     * Same descriptor swap as the fix-dex variant, over generateZipFD; every variant reopens the
     * same stub path in filesDir.
     */
    override fun generateZipRandomAccessFile(
        packageName: String,
        cpuBit: Int
    ): RandomAccessFile {
        val startTimeStamp = System.nanoTime()
        val stubRandomAccessFile = try {
            val parcelFileDescriptor = generateZipFD(packageName, cpuBit)
            PluginLogger.infoTagLast("generate RandomAccessFile from remote $parcelFileDescriptor fd:${parcelFileDescriptor.fd} ")
            val randomAccessFile = RandomAccessFile(File(app.filesDir, "remoteFileStub"), "rw")
            val stubFd = randomAccessFile.fd
            setFieldValue(
                randomAccessFile,
                "fd",
                parcelFileDescriptor.fileDescriptor
            )
            Os.close(stubFd)
            randomAccessFile
        } catch (e: Throwable) {
            PluginLogger.logThrowable(e)
            val duration = (System.nanoTime() - startTimeStamp)
            if (duration > 50 * 1000) {
                PluginLogger.warnTagLast(
                    "generateZipRandomAccessFile  with exception $e, result:${toLogString(null)} ,consume time ${duration / 1_000_000.0}ms",
                    tag = "TimeConsumed"
                )
            }
            throw e
        }
        val duration = (System.nanoTime() - startTimeStamp)
        if (duration > 50 * 1000) {
            PluginLogger.warnTagLast(
                "generateZipRandomAccessFile ${""} result:${toLogString(stubRandomAccessFile)} ,consume time ${duration / 1_000_000.0}ms",
                tag = "TimeConsumed"
            )
        }
        return stubRandomAccessFile
    }

    /**
     * Same descriptor swap over generateApkFD; install calls it once per copy attempt for the
     * shell-side APK.
     */
    override fun generateApkRandomAccessFile(
        packageName: String,
        cpuBit: Int
    ): RandomAccessFile {
        val startTimeStamp = System.nanoTime()
        val stubRandomAccessFile = try {
            val parcelFileDescriptor = generateApkFD(packageName, cpuBit)
            PluginLogger.infoTagLast("generate RandomAccessFile from remote $parcelFileDescriptor fd:${parcelFileDescriptor.fd} ")
            val randomAccessFile = RandomAccessFile(File(app.filesDir, "remoteFileStub"), "rw")
            val stubFd = randomAccessFile.fd
            setFieldValue(
                randomAccessFile,
                "fd",
                parcelFileDescriptor.fileDescriptor
            )
            Os.close(stubFd)
            randomAccessFile
        } catch (e: Throwable) {
            PluginLogger.logThrowable(e)
            val duration = (System.nanoTime() - startTimeStamp)
            if (duration > 50 * 1000) {
                PluginLogger.warnTagLast(
                    "generateApkRandomAccessFile  with exception $e, result:${toLogString(null)} ,consume time ${duration / 1_000_000.0}ms",
                    tag = "TimeConsumed"
                )
            }
            throw e
        }
        val duration = (System.nanoTime() - startTimeStamp)
        if (duration > 50 * 1000) {
            PluginLogger.warnTagLast(
                "generateApkRandomAccessFile ${""} result:${toLogString(stubRandomAccessFile)} ,consume time ${duration / 1_000_000.0}ms",
                tag = "TimeConsumed"
            )
        }
        return stubRandomAccessFile
    }

    /**
     * Same descriptor swap over generateObbFD; in MIX the descriptor always comes from the shell
     * side, and the log lines carry the APK method name.
     */
    override fun generateObbRandomAccessFile(
        packageName: String,
        obbName: String,
        cpuBit: Int
    ): RandomAccessFile {
        val startTimeStamp = System.nanoTime()
        val stubRandomAccessFile = try {
            val parcelFileDescriptor = generateObbFD(packageName, obbName, cpuBit)
            PluginLogger.infoTagLast("generate RandomAccessFile from remote $parcelFileDescriptor fd:${parcelFileDescriptor.fd} ")
            val randomAccessFile = RandomAccessFile(File(app.filesDir, "remoteFileStub"), "rw")
            val stubFd = randomAccessFile.fd
            setFieldValue(
                randomAccessFile,
                "fd",
                parcelFileDescriptor.fileDescriptor
            )
            Os.close(stubFd)
            randomAccessFile
        } catch (e: Throwable) {
            PluginLogger.logThrowable(e)
            val duration = (System.nanoTime() - startTimeStamp)
            if (duration > 50 * 1000) {
                PluginLogger.warnTagLast(
                    "generateApkRandomAccessFile  with exception $e, result:${toLogString(null)} ,consume time ${duration / 1_000_000.0}ms",
                    tag = "TimeConsumed"
                )
            }
            throw e
        }
        val duration = (System.nanoTime() - startTimeStamp)
        if (duration > 50 * 1000) {
            PluginLogger.warnTagLast(
                "generateApkRandomAccessFile ${""} result:${toLogString(stubRandomAccessFile)} ,consume time ${duration / 1_000_000.0}ms",
                tag = "TimeConsumed"
            )
        }
        return stubRandomAccessFile
    }

    /**
     * Stack callbacks are registered on core only.
     */
    override fun registerStackCallBack(callback: StackCallBack) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.SHELL, AppManager.Mode.MIX -> coreAppManager.registerStackCallBack(
                callback
            )
            else -> throw java.lang.IllegalArgumentException("Unknown AppManager.Mode $mode")
        }
    }

    /**
     * SHELL mode throws, matching getAppCallback.
     */
    override fun registerAppCallback(callback: AppCallback) {
        when (mode) {
            AppManager.Mode.HOST, AppManager.Mode.MIX -> coreAppManager.registerAppCallback(callback)
            else -> throw java.lang.IllegalArgumentException("registerAppCallback 在当前模式:$mode 下不支持")
        }
    }

    // 将本地文件按1M分块拷贝到远端文件，失败时从上次进度回退1M续传并重试
    private fun copyLocalToRemote(
        src: File,
        remoteFileBlock: () -> RandomAccessFile,
        fileCheck: File? = null
    ) {
        // Keeps the last error so that exhausting the retries rethrows what actually failed.
        var lastException: Throwable? = null
        // Byte offset confirmed written by the latest attempt; it survives into the next attempt
        // and sets where that attempt resumes.
        var lastCopySize = 0L;
        // Offset where the current attempt started, used both to detect progress and as the base
        // for lastCopySize.
        var showCopySize = 0L;
        // Starts at 3 attempts and grows by one for each retry that follows an attempt which made
        // progress. Example: 5 MiB file, first attempt dies at 3.5 MiB. The second attempt raises
        // the limit to 4 and resumes at 2.5 MiB.
        val retryLimit = AtomicInteger(3);
        val pageSize = (1024 * 1024)// 1M

        var retryIndex = 0
        // retryIndex is compared against the live limit, so the increments below extend the loop
        // while progress continues.
        while (retryIndex++ < retryLimit.get()) {
            try {
                retryLimit.get()

                // A failure that made no progress does not raise the limit, so three fruitless
                // attempts in a row end the loop.
                if (lastCopySize > showCopySize) {
                    // 上一次拷贝有进展，增加一次重试机会
                    retryLimit.incrementAndGet();
                }

                // A fresh remote file is obtained on every attempt because the previous one is
                // closed by use, even after a failure.
                val remoteRandomAccessFile = remoteFileBlock();
                // Sizing the remote file to the source length on each attempt fixes its length
                // before any bytes are written.
                remoteRandomAccessFile.setLength(src.length());
                // 回退1M重新拷贝，避免最后一块不完整
                if (lastCopySize > 0L) {
                    // Stepping back one page rewrites the chunk that may have been cut short; the
                    // clamp below keeps a first-page failure from going negative, e.g. 0.4 MiB − 1
                    // MiB → 0.
                    lastCopySize -= pageSize;
                }
                if (lastCopySize < 0L) {
                    lastCopySize = 0L
                }
                if (showCopySize > 0L) {
                    PluginLogger.debugTagLast("lastTransferSize: ${lastCopySize - showCopySize}B")
                }
                // The resume offset becomes the new baseline, so lastCopySize > showCopySize next
                // time means this attempt wrote something.
                showCopySize = lastCopySize;
                val srcRandomAccessFile = RandomAccessFile(src, "r")
                val byteArray = ByteArray(pageSize)
                srcRandomAccessFile.use {
                    // Both files are positioned at the same offset, so the remaining bytes land
                    // where they belong in the remote file.
                    srcRandomAccessFile.seek(lastCopySize)
                    remoteRandomAccessFile.use {
                        remoteRandomAccessFile.seek(lastCopySize);

                        var bytes = srcRandomAccessFile.read(byteArray, 0, pageSize)
                        var tempSize = 0L;
                        while (bytes != -1) {
                            remoteRandomAccessFile.write(byteArray, 0, bytes)
                            tempSize += bytes;
                            // Updated after every write, so an exception mid-loop leaves
                            // lastCopySize at the bytes already written in this attempt.
                            lastCopySize = showCopySize + tempSize;
                            bytes = srcRandomAccessFile.read(byteArray, 0, pageSize)
                        }
                    }
                }
                // The CRC check runs inside the try, so a mismatch is retried like an I/O error.
                // The next attempt starts again from zero.
                if (fileCheck != null) {
                    // Because showCopySize is never negative, this reset also means a CRC failure
                    // never earns an extra attempt.
                    lastCopySize = 0L
                    verifyCopyCrc(src, fileCheck)
                }
                // Returns only after a full copy and, when fileCheck is given, a passing CRC
                // comparison.
                return
            } catch (copyException: Throwable) {
                lastException = copyException
                PluginLogger.logThrowable(copyException)
            }
        }

        // Reached only after the loop runs out, so at least one attempt failed and lastException
        // is set.
        throw lastException!!
    }

    /**
     * Gives a readable "null" for the failure-path timing logs, where no file was produced.
     */
    private fun toLogString(value: Any?): String = value?.toString() ?: "null"
}
