/*
 * Runs as a Binder service that manages plugin apps inside the host: it installs and uninstalls
 * them, kills their processes, lists running ones and builds the Intent that starts or resumes a
 * plugin. Per-package start parameters live in a concurrent map that is mirrored to a file named
 * startParam under PluginStorage.filesRoot as a marshalled Parcel. attach reads that file back on
 * a worker thread, and every change rewrites it on a new thread; both are serialized by one lock.
 * getStartIntent either brings an already running task to the front and returns null, or hands a
 * launch intent to buildLaunchIntent, which obtains a stub intent from ActivityManagerService and
 * may wrap it in a preview activity. Registered callbacks hear about installs and uninstalls.
 */
package app.hook

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import com.m4399.module_runtime.server.am.WindowPreview
import com.m4399.module_runtime.server.am.WindowPreviewLandscape
import com.m4399.module_runtime.server.pm.IAppManager
import com.m4399.module_runtime.server.pm.IAppManagerCallback
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

object DefaultAppManager2 : IAppManager.Stub(), ProcessController {

    /**
     * Holds the last start bundle per package name. getStartIntent and getStartIntentByIntent fill
     * it, kill and uninstall remove entries, and the kill-all paths clear it. A concurrent map is
     * used because worker threads iterate it while binder calls change it.
     */
    private val startParams = ConcurrentHashMap<String, Bundle>()
    /**
     * Guards only the startParam file, not the map, so a read thread and write threads never touch
     * the file at the same time.
     */
    private val startParamFileLock = Any()
    private val stubIntents = HashMap<String, Intent>()
    /**
     * Copy-on-write lets install and uninstall iterate the list while a binder death removes an
     * entry.
     */
    private val callbacks = CopyOnWriteArrayList<IAppManagerCallback>()
    /**
     * The qualified super call picks the ProcessController implementation of getName among the
     * supertypes.
     */
    override fun getName(): String = super<ProcessController>.getName()

    /**
     * Set by attach; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var hostContext: Context


    /**
     * Calls the block on every callback and logs any exception, so one failing callback does not
     * stop the rest from being notified.
     */
    private inline fun notifyCallbacks(block: IAppManagerCallback.() -> Unit) {
        callbacks.forEach {
            try {
                it.run(block)
            } catch (e: Exception) {
                Log2.e("notify app installed error", throwable = e)
            }
        }
    }

    /**
     * 开线程读取本地存储的应用启动参数
     */
    private fun readCachedStartParam() {
        // putIfAbsent below keeps any bundle cached after attach but before this read finishes, so
        // older file content never overwrites it.
        thread(name = "ReadCachedStartParam") { synchronized(startParamFileLock) {
            val startParamFile = File(PluginStorage.filesRoot, "startParam")
            try {
                if (startParamFile.exists()) {
                    val parcel = Parcel.obtain()
                    try {
                        val buffer = startParamFile.readBytes()
                        parcel.unmarshall(buffer, 0, buffer.size)
                        // unmarshall leaves the position at the end, so it must be reset to 0
                        // before reading.
                        parcel.setDataPosition(0)
                        // Keys are cast to String and values to Bundle; any other type throws
                        // ClassCastException, which the catch below handles.
                        parcel.readHashMap(null)?.forEach { (k, v) ->
                            startParams.putIfAbsent(k as String, v as Bundle)
                        }
                    } finally {
                        parcel.recycle()
                    }
                }
            } catch (e: Exception) {
                Log2.w("读取启动参数错误", throwable = e)
                // Deleting an unreadable file stops the same failure from repeating on the next
                // attach.
                startParamFile.delete()
            }
        } }
    }

    @SuppressLint("MissingPermission")
    fun moveTaskToFront2(pkg: String): Boolean = when {
        // On API 30 this returns false, so getStartIntent falls back to building a launch intent.
        Build.VERSION.SDK_INT == 30 -> {
            Log2.d("Unsupported move2Front in system 30")
            false
        }
        else -> try {
            // A missing process or callback throws here, and the catch turns that into false.
            val taskId = ProcessManager.getCachedProcess(pkg, pkg)?.processCallback?.getTaskId()
                ?: throw NullPointerException()
            // A task id of 0 counts as no task, so nothing is moved.
            if (taskId == 0) {
                Log2.d("")
                false
            } else {
                val activityManager = AppRuntime.instance.hostContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                activityManager.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME)
                true
            }
        } catch (e: Throwable) {
            // Any failure, including a refused permission, returns false, and the caller then
            // builds a start intent instead.
            Log2.e("调用系统moveTaskToFront的方法失败, 尝试startActivity的方式", e)
            false
        }
    }


    /**
     * Must run before any path that reads hostContext.
     */
    override fun attach(context: Context) {
        hostContext = context
        readCachedStartParam()
    }


    override fun finishAllActivity(packageName: String) {
        ProcessManager.getRunningProcess(packageName, packageName)?.processCallback?.finishAllActivity()
    }
    

    /**
     * status 0 returns all entries, 1 returns foreground, 2 returns background, and any other
     * value gives an empty list. The result has one entry per listed process, so a package is not
     * deduplicated.
     */
    override fun getRunningApps(status: Int): List<String> {
        val result = arrayListOf<String>()
        ProcessManager.occupiedListCopy.forEach {
            // 0: 全部；1: 前台；2: 后台
            when (status) {
                0 -> {
                    result.add(it.pkg)
                }
                1,
                2 -> {
                    // Compares background state with status == 2. For status 1, a foreground
                    // process gives false == false, so it is added; for status 2, a background one
                    // gives true == true.
                    if (ProcessManager.isProcessBackground(it.pkg, it.processName) ==
                        (status == 2)
                    ) {
                        result.add(it.pkg)
                    }
                }
            }
        }
        return result
    }

    override fun kill(pkg: String) {
        Log2.i("kill packageName:${pkg}")
        ProcessManager.killPackageProcesses(pkg)
        startParams.remove(pkg)
        writeCachedStartParam()
    }

    override fun killAllProcess() {
        // The 10 ms post lets this call return before System.exit ends the process. Only packages
        // with cached start params are killed by name.
        postDelayedOnMain(10L) {
            startParams.keys.forEach {
                ProcessManager.killPackageProcesses(it)
            }
            startParams.clear()
            System.exit(0)
        }
    }

    override fun killAllProcessInBg(): Boolean {
        Log2.i("start killAllProcessInBg")
        // Proceeds only if no process reports being in the foreground. A null callback counts as
        // background, and a throwing callback does not block. Example: two processes where one
        // returns isBackground false make none() false, so the method returns false.
        if (ProcessManager.occupiedListCopy.none {
                try {
                    val isBackground = it.processCallback?.isBackground() ?: true
                    Log2.v("$it is isBackground:$isBackground")
                    !isBackground
                } catch (e: Exception) {
                    false
                }
            }) {
            ProcessManager.killAllProcess()
            startParams.clear()
            // Exits 50 ms later, so this call can still return true first.
            postDelayedOnMain(50L) {
                System.exit(0)
            }
            return true
        } else {
            Log2.i("There are some process in foreground, return false")
            return false
        }
    }

    override fun killCoreManagerProcess() {
        // 延迟杀掉核心进程
        postDelayedOnMain(50L) {
            System.exit(0)
        }
    }

    @Synchronized
    override fun install(pkg: String, file: String) {
        ProcessManager.killPackageProcesses(pkg, true)
        PluginPackageManager2.installApk(file)
        Log2.i("install success from:$file")
        callbacks.forEach {
            try {
                it.onInstall(pkg)
            } catch (e: Exception) {
                Log2.e("notify app installed error", throwable = e)
            }
        }
    }

    /**
     * Removes the cached start param and rewrites the file before notifying callbacks.
     */
    override fun uninstall(pkg: String) {
        PluginPackageManager2.uninstall(pkg)
        startParams.remove(pkg)
        writeCachedStartParam()
        callbacks.forEach {
            try {
                it.onUninstall(pkg)
            } catch (e: Exception) {
                Log2.e("notify app installed error", throwable = e)
            }
        }
    }

    override fun isRunning(pkg: String): Boolean {
        return ProcessManager.isRunning(pkg, pkg)
    }

    override fun openPierced(packageName: String?) {
        RuntimeLog.log("openPierced: $packageName", false)
        DeployLoader.openPierced(packageName)
    }

    @Deprecated(
        message = "直接调用ProcessManagerService的startProcess接口",
        replaceWith = ReplaceWith(
            expression = "ProcessManagerService.startProcess(packageName)",
            imports = ["com.m4399.module_runtime.server.process.ProcessManagerService"]
        )
    )
    override fun preStartPlugin(packageName: String) {
        ProcessManager.startProcess(packageName)
    }

    /**
     * linkToDeath drops the callback when its client process dies; registering the same callback
     * twice adds it twice.
     */
    override fun register(iAppManagerCallback: IAppManagerCallback) {
        callbacks.add(iAppManagerCallback)
        iAppManagerCallback.asBinder().linkToDeath(object : IBinder.DeathRecipient {
            override fun binderDied() {
                callbacks.remove(iAppManagerCallback)
            }
        }, 0)
    }

    override fun writeServerSystemLogcat(timeStr: String) {
    }

    /**
     * 构建启动Intent：合并gameBundle，需要时包装为占位预览页
     */
    private fun buildLaunchIntent(gameIntent: Intent, bundle: Bundle): Intent {
        // 将游戏请求启动时，携带的bundle数据显示传给preview
        bundle.getBundle("gameBundle")
            ?.also { gameIntent.putExtras(it) }

        // When not moving a task to front, the type is set to className plus the current millis,
        // so each launch differs from earlier ones under filterEquals. noAffinity appends a
        // further suffix.
        if (bundle.getBoolean("moveTaskToFront", true).not()) {
            val noAffinity = bundle.getBoolean("noAffinity")
            if (noAffinity) {
                gameIntent.setDataAndType(
                        gameIntent.data,
                        gameIntent.component?.className + System.currentTimeMillis() + "noAffinity"
                )
            } else {
                gameIntent.setDataAndType(
                        gameIntent.data,
                        gameIntent.component?.className + System.currentTimeMillis()
                )
            }
        }
        // A null stub intent from ActivityManagerService is turned into HookStateException.
        val stubIntent = ActivityManagerService.startActivity(
                gameIntent, Process.myPid(), mutableMapOf<String, String>(), ""
        ) ?: throw HookStateException("")
        // isPreview defaults to true, so only an explicit false returns the stub without a preview
        // page.
        if (!bundle.getBoolean("isPreview", true)) {
            Log2.i(
                    "不需要展示占位: \ngameIntent:$gameIntent, \nbundle:$bundle ,\nstubIntent:$stubIntent"
            )
            return stubIntent
        }
        stubIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        stubIntent.type = gameIntent.component?.className
        //获取占位页要展示的activityInfo
        val activityInfo =
                PluginPackageManager2.resolveActivityInfo(gameIntent) ?: throw NullPointerException("找不到activityInfo")
        val previewIntent = Intent(
                AppRuntime.instance.hostContext, if (activityInfo.isFixedOrientationLandscape()) {
            WindowPreviewLandscape::class.java
        } else {
            WindowPreview::class.java
        }
        )
                .apply {
                    setPackage(hostContext.packageName)
                    // Inside apply, data is the preview intent's own data and is still unset, so
                    // in effect this only copies the game intent's type.
                    setDataAndType(data, gameIntent.type)
                    putExtra("EXTRA_GAME_ACTIVITY_INFO", activityInfo)
                    putExtra("EXTRA_STUB_INTENT", stubIntent)
                }
        return previewIntent
    }

    override fun getStartIntent(packageName: String, bundle: Bundle): Intent? {
        // The bundle is cached even when the result is a move to front, so getStartParam reflects
        // this call.
        cacheStartParam(packageName, bundle)

        FileUtils.cleanPluginCache()
        val isRun = ProcessManager.isRunning(packageName, packageName)
        val moveTaskToFront = bundle.getBoolean("moveTaskToFront", true)
        Log2.i("getStartIntent pkg:${packageName}, isRunning:${isRun}, moveTaskToFront:${moveTaskToFront}")

        // The conditions short-circuit, so moveTaskToFront2 runs only when the other three are
        // true. A null result tells the caller there is nothing to start.
        return if (isRun &&
                moveTaskToFront &&
                ActivityManagerService.hasRunningPackage(packageName) &&
                moveTaskToFront2(packageName)
        ) {
            Log2.i("Running game 'moveTaskToFront' ")
            null
        } else {
            val launchIntent = PluginPackageManager2.getLaunchIntentForPackage(packageName)
            buildLaunchIntent(launchIntent, bundle)
        }
    }

    override fun getStartIntentByIntent(gameIntent: Intent): Intent? {
        // An explicit package is required. With no matches, info[0] throws
        // IndexOutOfBoundsException; more than one match throws HookStateException.
        val pkg = gameIntent.`package` ?: throw HookStateException("启动插件内部界面需要显示指定包名")
        val extras = gameIntent.extras ?: Bundle()
        cacheStartParam(pkg, extras)
        val info = PluginPackageManager2.queryIntentActivities(gameIntent, null, 0, 0)
        if (info.size > 1) {
            throw HookStateException("Intent模糊匹配多个页面异常,请检查匹配条件")
        }
        val activityInfo = info[0].activityInfo
        gameIntent.setClassName(activityInfo.packageName, activityInfo.name)
        // The type becomes the resolved class name; buildLaunchIntent replaces it with a
        // timestamped value when moveTaskToFront is false.
        gameIntent.setDataAndType(gameIntent.data, gameIntent.component?.className)

        return buildLaunchIntent(gameIntent, extras)
    }

    override fun getStartParam(pkg: String): Bundle {
        // Unknown packages get Bundle.EMPTY rather than null.
        return startParams[pkg] ?: Bundle.EMPTY
    }

    private fun cacheStartParam(pkg: String, bundle: Bundle) {
        startParams[pkg] = bundle
        writeCachedStartParam()
    }

    /**
     * 写入游戏页的启动参数
     */
    private fun writeCachedStartParam() {
        // Each call starts a new thread that writes the whole map as it stands when that thread
        // takes the lock, replacing the previous file.
        thread(name = "WriteCachedStartParam") { synchronized(startParamFileLock) {
            try {
                val startParamFile = File(PluginStorage.filesRoot, "startParam")
                val parcel = Parcel.obtain()
                try {
                    startParamFile.delete()
                    startParamFile.outputStream().use {
                        parcel.writeMap(startParams)
                        it.write(parcel.marshall())
                    }
                } finally {
                    parcel.recycle()
                }
            } catch (e: Throwable) {
                Log2.w("保存启动参数错误", throwable = e)
            }
        } }
    }

    @Deprecated(
        message = "旧接口不再使用",
        replaceWith = ReplaceWith(expression = "DefaultAppManager类中通过getStartIntent(pkg, bundle)启动")
    )
    override fun start(pkg: String, bundle: Bundle) {
        // A null intent means a running task was brought to front, so nothing is started.
        // FLAG_ACTIVITY_NEW_TASK is added because the host context may not be an Activity.
        getStartIntent(pkg, bundle)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            AppRuntime.instance.hostContext.startActivity(this)
        }
    }

    @Deprecated(
        message = "旧接口不再使用",
        replaceWith = ReplaceWith(expression = "DefaultAppManager类中通过getStartIntentByIntent(gameIntent)启动")
    )
    override fun startByIntent(gameIntent: Intent) {
        // Same flow as start, but resolving from the given Intent instead of the package's launch
        // intent.
        getStartIntentByIntent(gameIntent)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            AppRuntime.instance.hostContext.startActivity(this)
        }
    }

}
