/*
 * Collects Java crashes, ANRs and Bugly-reported errors from the game process, writes each as a
 * JSON report file under the host's external files directory, and posts pending reports when a
 * network is up. attachHostApplication must run first because it sets the lateinit hostContext and
 * hostFileDirPath that nearly every other path reads. In non-main processes it registers
 * AppCallbackImpl, whose lifecycle hooks record the package and process names and start Bugly on a
 * worker thread. Errors enter through reportError, reportErrorAsync, the registered uncaught
 * handler or CrashHandleCallbackImpl, and all of them meet in handleError. There
 * ExceptionHandlerChain's flags decide whether writeCrashLog runs and whether the app is killed or
 * a crash is counted. Small recorder files count rapid starts and crashes, so checkReorder can
 * stop a game that keeps relaunching or crashing.
 */
package app.hook

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Process
import android.os.SystemProperties
import android.text.TextUtils
import com.pm.api.AppManager
import com.pm.api.AppManagerHelper
import com.pm.api.DefaultAppManager
import com.pm.api.core.AppCallback
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 游戏崩溃上报管理器，负责接管Bugly并处理异常日志上报、写文件和上传策略。
 */
@SuppressLint("StaticFieldLeak")
object GameCrashReporter {
    private const val TAG = "BuglyUtil"
    private const val BUGLY_DIR = "BUGLY"
    private const val SYSTEM_LOG_DIR = "systemLog"
    private const val JAVA_CRASH_DIR = "javaCrash"
    private const val ANR_DIR = "anr"
    private const val NATIVE_CRASH_DIR = "nativeCrash"
    private const val CLASSES_DIR = "classes"
    /**
     * UNKNOWN_GAME_LOG and UNKNOWN_SERVER_LOG are the placeholders that ReplaceLogTask swaps for
     * the contents of the matching log files.
     */
    const val UNKNOWN_GAME_LOG = "unknownGameLog"
    const val UNKNOWN_SERVER_LOG = "unknownServerLog"
    const val UNKNOWN_ANOTHER_LOG = "unknownAnotherLog"
    /**
     * writeLogFile maps these three codes to their subdirectories, and any other code lands in the
     * Java crash directory.
     */
    const val JAVA_CRASH_TYPE = 0
    const val NATIVE_CRASH_TYPE = 2
    const val ANR_TYPE = 4
    private lateinit var hostContext: Context
    @SuppressLint("StaticFieldLeak")
    private var hostApplication: Application? = null
    private lateinit var hostFileDirPath: String
    private var gameName = ""
    /**
     * These are once-per-process guards. beforeAppCreateDone keeps Bugly from being started twice,
     * reorderChecked makes checkReorder test the recorder files only on its first call, and
     * hostAttached makes afterApplicationCreate send user info once.
     */
    private var beforeAppCreateDone = false
    private var reorderChecked = false
    private var hostAttached = false
    private const val REPORT_URL = "https://sandbox.crashreport.example/report.html"
    /**
     * Each executor has a single thread, so queued uploads, and separately queued async reports,
     * run one at a time in submission order.
     */
    private val fileExecutor = Executors.newSingleThreadExecutor()
    private val reportExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set by recordProcessInfo and initBugly. Every report carries both values, and the Bugly
     * callback uses them to name the crash recorder file.
     */
    private var processName = ""
    var packageName = ""
    /**
     * Start attempts within 2000 ms count toward a threshold of 3. Crash attempts use a 1000 ms
     * window and a threshold of 1. See recordStartAttempt and checkReorder.
     */
    private const val START_INTERVAL_MS = 2000
    private const val START_THRESHOLD = 3
    private const val RECORDER_START_PREFIX = "startRecorder"
    private const val CRASH_INTERVAL_MS = 1000
    private const val ERROR_THRESHOLD = 1
    private const val RECORDER_CRASH_PREFIX = "crashRecorder"
    /**
     * The property is read once, when the object is first touched, so later changes to it are not
     * seen.
     */
    val logConfigTag: String = SystemProperties.get("log.tag.quheconfig")
    var extraLogInfo = ""
    var crashProcessInfo = ""
    /**
     * Holds the crash tags already posted in this process, in memory only. It is also the lock
     * ReplaceLogTask holds, so only one upload task touches the files at a time.
     */
    private var uploadedTags = HashMap<String, String>()
    /**
     * Shared across calls and threads. Entries persist and are overwritten by key, so each report
     * also carries the timestamps stamped by earlier lifecycle steps.
     */
    private val extraInfo: MutableMap<String, Any?> = Collections.synchronizedMap(mutableMapOf<String, Any?>())
    /**
     * CrashHandleCallbackImpl hands every type 2 crash to each handler here as a HookException.
     */
    val uncaughtHandlers = mutableListOf<Thread.UncaughtExceptionHandler>()

    private fun writeCrashLog(
        errorType: String,
        errorMessage: String,
        errorStack: String,
        anotherInfo: String = "",
        crashType: Int = 0,
        uploadType: Int = 1
    ) {
        // The game version is null-safe for when initBugly has not yet set hostApplication. It
        // feeds both crashInfo and gameInfo, while the host version goes only into gameInfo.
        val applicationInfo = hostApplication?.packageManager?.getPackageInfo(hostApplication?.packageName ?: "", 0)
        val osInfo = hostContext.packageManager.getPackageInfo(hostContext.packageName, 0)
        val currentDate = System.currentTimeMillis().toString()
        // Logcat is dumped before the report is written, so the game log is already on disk when
        // uploadPendingLogs queues this report a few lines below.
        PluginLogger.dumpLogcat(File("$hostFileDirPath/$BUGLY_DIR/$SYSTEM_LOG_DIR/game_$currentDate.txt"))
        DeviceReport(
            uploadType,
            hostContext,
            crashProcessInfo,
            CrashReport2(
                crashInfo = CrashInfo(
                    processName,
                    applicationInfo?.versionName ?: "",
                    crashType,
                    errorType,
                    errorMessage,
                    errorStack,
                    AppMonitor.getLogBuilder().toString(),
                    anotherInfo
                ),
                deviceInfo = DeviceInfo(hostContext),
                gameInfo = GameInfo3(
                    context = hostApplication,
                    gamePackageName = packageName,
                    gameProcess = processName,
                    gameVersionName = applicationInfo?.versionName ?: "",
                    gameName = getGameName(),
                    appVersionName = osInfo.versionName
                )
            )
        ).also {
            writeLogFile("$currentDate.txt", it)
        }
        // The AppCallback is told about the failed start only when packageName equals
        // PluginHostManager.getProcessName(); in every other case the failure is only logged.
        if (packageName == PluginHostManager.getProcessName()) {
            DefaultAppManager.getInstance().appCallback.appStartFailed(currentDate, packageName, crashType, errorType, errorMessage)
        } else {
            PluginLogger.debugLog("非主进程的闪退不通知调用者, mPackageName:${packageName}, processName:${AppMonitor.getProcessName()}")
        }
        // Queues every pending report, including the one just written. The posting happens later
        // on fileExecutor, not on this thread.
        uploadPendingLogs()
        // Holds the calling thread for one second after the uploads are queued, before control
        // returns to handleError.
        Thread.sleep(1000)
    }

    /**
     * Produces one "key value" line per extraInfo entry. pid and isBackground are refreshed on
     * every call, and plugin details are added only when AppMonitor.isAppPlugin() is true.
     */
    private fun buildExtraInfo(): String {
        extraInfo["pid"] = Process.myPid()
        extraInfo["isBackground"] = AppMonitor.isBackground()
        if (AppMonitor.isAppPlugin()) {
            // Any failure stores its text under the "error" key and skips the lookups after it.
            // Keys that were already set stay in the map.
            try {
                val isPluginHook = AdPluginManager.isPluginHook2()
                extraInfo["isPluginHook"] = isPluginHook
                val packageManager = GameRuntime.requireContext().packageManager
                if (isPluginHook) {
                    extraInfo["pluginVersion"] = packageManager.getPackageInfo(AdPluginManager.getPluginPkgName2(), 0).versionName
                    extraInfo["pluginVersionCode"] = packageManager.getPackageInfo(AdPluginManager.getPluginPkgName2(), 0).versionCode
                }
                val hostPkg = AppContextHolder.getHostPackageName()
                // A host package containing .shell reports the version of the same name with
                // .shell removed; for example, com.a.shell is looked up as com.a.
                if (hostPkg.contains(".shell")) {
                    extraInfo["hostVersion"] = packageManager.getPackageInfo(hostPkg.replace(".shell", ""), 0).versionName
                }
                extraInfo["Reinforce"] = RemoteServiceProxies.packageManager
                    .getGameInfo(GameRuntime.getPackageName())
                    .reinforceType
                extraInfo["ActivityThread.mH.mCallback"] =
                    getFieldValue(AppContextHolder.activityThread.handler.target, "mCallback")
                extraInfo["ActivityThread.mInstrumentation"] =
                    AppContextHolder.activityThread.getInstrumentation()
                val param = RemoteServiceProxies.appManager.getStartParam(GameRuntime.getPackageName())
                extraInfo["gameId"] = param.getString("gameId", "")
                if (GameRuntime.getPackageName().contains("minigame")) {
                    extraInfo["miniGameName"] = param.getString("game_name", "")
                }
            } catch (e: Throwable) {
                extraInfo["error"] = "" + e
            }
        }
        val extraBuilder = StringBuilder()
        // A synchronizedMap still needs the caller to hold its lock while iterating; otherwise a
        // concurrent put from another thread can throw ConcurrentModificationException.
        synchronized(extraInfo) {
            extraInfo.forEach { (key, value) ->
                extraBuilder.append(key).append(" ").append(value).append("\n")
            }
        }
        return extraBuilder.toString()
    }

    private fun writeLogFile(fileName: String, uploadInfo: DeviceReport) {
        // Unknown crash types fall through to javaCrash, so uploadPendingLogs still finds those
        // reports.
        val errorSubDir = when (uploadInfo.getInfo().crashInfo!!.crashType) {
            JAVA_CRASH_TYPE -> JAVA_CRASH_DIR
            NATIVE_CRASH_TYPE -> NATIVE_CRASH_DIR
            ANR_TYPE -> ANR_DIR
            else -> JAVA_CRASH_DIR
        }
        val file = File("${hostFileDirPath}/$BUGLY_DIR/$errorSubDir/$fileName")
        file.writeText(uploadInfo.toString())
    }

    /**
     * Returns the cached name when there is one. An empty result is not cached, so the lookup is
     * retried on the next call.
     */
    fun getGameName(): String {
        if (gameName.isEmpty().not()) {
            return gameName
        }
        try {
            val startParam = AppManagerHelper.INSTANCE.getStartParam()
            // Prefers game_name from the start parameters, falling back to the app label from the
            // game's ApplicationInfo. An exception leaves gameName unchanged, which may mean
            // empty.
            gameName = if (startParam != null && startParam.containsKey("game_name")) {
                startParam.getString("game_name", "")
            } else {
                hostContext.packageManager.getApplicationLabel(GameRuntime.getApplicationInfo3()).toString()
            }
        } catch (e: Throwable) {
        }
        return gameName
    }

    fun initCrashReport(context: Context) {
        // CrashHandleCallbackImpl is attached here so errors Bugly catches reach handleError. The
        // demo host package gets its own app ID, and the debug flag is off in both branches.
        val strategy = CrashReport.UserStrategy(context)
        strategy.setCrashHandleCallback(CrashHandleCallbackImpl())
        if (hostContext.packageName == "com.plugingame.demo") {
            CrashReport.initCrashReport(context, "YOUR_BUGLY_DEMO_APP_ID", false, strategy)
        } else {
            CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy)
        }
    }

    fun registerCallbacks(appManager: AppManager) {
        // 注册应用回调
        appManager.registerAppCallback(AppCallbackImpl())
        // Each throwable given to this handler is reported synchronously with DeviceReport's
        // default upload type, so the report is written before the handler returns.
        CrashHandler.handlers["quhe"] = Thread.UncaughtExceptionHandler { _, throwable ->
            reportError(throwable, uploadType = DeviceReport.defaultType())
        }
    }

    /**
     * Registered with AppManager in registerCallbacks. Its hooks fill packageName, processName and
     * extraInfo for later reports and start Bugly in the game process.
     */
    internal class AppCallbackImpl : AppCallback {

        override fun callActivityOnCreate(activity: Activity) {
            StatReporter.reportActivityStart(activity.packageName)
            val application = activity.application
            AppMonitor.registerApp(application)
        }

        override fun beforeStartApplication(packageName: String, processName: String, context: Context) {
            super.beforeStartApplication(packageName, processName, context)
        }

        override fun beforeInit(packageName: String, processName: String, info: ApplicationInfo) {
            // Stamps the game start time into extraInfo and stores the package and process names
            // that later reports and recorder files use.
            extraInfo["游戏启动时间"] = currentDateTime()
            recordProcessInfo(packageName, processName, info)
        }

        override fun afterApplicationCreate(packageName: String, processName: String, application: Application) {
            val isPluginPkg = packageName == AdPluginManager.getPluginPkgName2()
            // Sends user info and the start report at most once per process, and only for a
            // non-plugin package whose process name equals the app's declared processName.
            if (!hostAttached && !isPluginPkg && processName == application.applicationInfo.processName) {
                StatReporter.uploadUserInfo(hostContext, application, processName)
                hostAttached = true
                StatReporter.reportApplicationStart(packageName)
            }
            Log2.logUnlessIgnored("${TAG}:afterApplicationCreate pkg:${packageName},start with hostRunModel:${AdPluginManager.isStartedFlag()},isPluginPkg:$isPluginPkg", false)
            // A plugin package starting while the start flag is off is treated as an error. It is
            // reported with crashType 0 and upload type 3, together with the collected ad and game
            // logs.
            if (AdPluginManager.isStartedFlag().not() && isPluginPkg) {
                reportError(
                    IllegalStateException("Error app process started"),
                    PluginLogger.collectAdAndGameLogs(packageName),
                    0,
                    3
                )
            }
        }

        override fun beforeApplicationCreate(packageName: String, processName: String, application: Application) {
            // The flag is set right after the thread starts, not when the thread finishes, so
            // Bugly may still be initialising when this method returns.
            if (!beforeAppCreateDone) {
                thread(name = "BuglyInitThread") {
                    // enableBooleanFlags runs before initBugly on the same thread, so the listed
                    // flags are already set when Bugly is initialised.
                    enableBooleanFlags(application, packageName)
                    initBugly(application, packageName, processName)
                }
                beforeAppCreateDone = true
            }
        }

        override fun appStartSuccess(packageName: String) {
            super.appStartSuccess(packageName)
        }

        override fun appStartFailed(timeStr: String, packageName: String, crashType: Int, errorType: String?, errorMessage: String?) {
            super.appStartFailed(timeStr, packageName, crashType, errorType, errorMessage)
        }
    }

    fun setGameName(name: String) {
        gameName = name
    }

    /** The error that handleError took last; killRemoteApp reports it before the game is killed. */
    private var lastCrash: Throwable? = null

    fun currentCrash(): Throwable? = lastCrash

    /**
     * context and processName are not used here; async only chooses between the queued path and
     * the direct path.
     */
    fun report(context: Context, crash: Throwable?, processName: String, async: Boolean) {
        if (async) reportErrorAsync(crash) else reportError(crash)
    }

    /**
     * Runs on the single report thread, and the UploadResult is discarded.
     */
    fun reportErrorAsync(throwable: Throwable?, anotherInfo: String? = "", crashType: Int = 0, uploadType: Int = 1) {
        reportExecutor.execute(ReportErrorTask(throwable, anotherInfo, crashType, uploadType))
    }

    fun reportError(throwable: Throwable?, anotherInfo: String? = "", crashType: Int = 0, uploadType: Int = 1): UploadResult {
        // Uses the root cause's class name and message. A null throwable gives an empty type and
        // an empty message.
        val exceptionInfo = throwable?.rootCause()?.javaClass?.name ?: ""
        val exceptionMessage = throwable?.rootMessage() ?: ""
        val stackTrace = PluginLogger.stackTraceString(throwable)
        return handleError(throwable, exceptionInfo, exceptionMessage, stackTrace, anotherInfo ?: "", crashType, uploadType)
    }

    internal class CrashHandleCallbackImpl : CrashReport.CrashHandleCallback() {
        /**
         * Every Bugly callback first counts a crash in the crash recorder. Because the threshold
         * is 1, even a skipped HwWebview stack makes the next process's first checkReorder call
         * exit.
         */
        override fun onCrashHandleStart(crashType: Int, errorType: String?, errorMessage: String?, errorStack: String?): MutableMap<String, String>? {
            PluginLogger.log("${Thread.currentThread()} native层错误 errorMessage:$errorMessage, errorType:$errorType, errorStack:\n$errorStack")
            recordStartAttempt(hostContext, packageName, processName, false)
            // Type 2 equals NATIVE_CRASH_TYPE. Each registered handler receives the message and
            // the stack joined into a single HookException.
            if (crashType == 2) {
                uncaughtHandlers.forEach {
                    it.uncaughtException(
                        Thread.currentThread(),
                        HookException("$errorMessage$errorStack")
                    )
                }
            }
            if (errorStack?.contains("HwWebview") == true) {
                return null
            }
            // Bugly gives no Throwable, so handleError receives null and builds the report from
            // Bugly's strings, with null strings turned into empty ones. Returning null adds no
            // extra data to Bugly's report.
            handleError(null, errorType ?: "", errorMessage ?: "", errorStack ?: "", "", crashType)
            return null
        }
    }

    /**
     * Runs on fileExecutor, so the file reads and the network post stay off the caller's thread.
     */
    private fun replaceAndUpload(crashFile: File, oriFileContent: String) {
        fileExecutor.execute(ReplaceLogTask(oriFileContent, crashFile))
    }

    /**
     * 内部任务类，用于处理替换和上传崩溃日志的任务
     */
    internal class ReplaceLogTask(private val content: String, private val crashFile: File) : Runnable {

        override fun run() {
            try {
                synchronized(uploadedTags) {
                    PluginLogger.logTagged(TAG, "replaceLogAndUpload: 开始替换文本并长传")
                    val contentAfter = content
                    val systemLogDir = File("$hostFileDirPath/$BUGLY_DIR/$SYSTEM_LOG_DIR")
                    val gameLogFile = File(systemLogDir, "game_${crashFile.name}")
                    val serverLogFile = File(systemLogDir, "server_${crashFile.name}")
                    // Reads info.crashInfo.crashTag from the report JSON. A report that does not
                    // parse, or has no tag, gets the empty tag, so all such reports share one
                    // entry in uploadedTags.
                    val crashTag = try {
                        JSONObject(contentAfter).getJSONObject("info")
                            .getJSONObject("crashInfo")
                            .getString("crashTag")
                    } catch (e: Exception) {
                        ""
                    }
                    // A tag already posted in this process marks a duplicate, so the report and
                    // its two log files are deleted without being posted.
                    if (uploadedTags.containsKey(crashTag)) {
                        PluginLogger.logTagged(TAG, "replaceLogAndUpload: 删除相同错误的文件")
                        crashFile.delete()
                        if (gameLogFile.exists()) gameLogFile.delete()
                        if (serverLogFile.exists()) serverLogFile.delete()
                    } else {
                        PluginLogger.logTagged(TAG, "replaceLogAndUpload: 上传错误日志,  tag:$crashTag")
                        // The tag is recorded only after the post returns. If the post throws, the
                        // files stay on disk for a later pass to send.
                        // The placeholders are matched by name: writeCrashLog dumps logcat to
                        // game_<time>.txt and writes the report to <time>.txt. That pairs each
                        // report with its log.
                        var contentWithGameLog = if (gameLogFile.exists()) {
                            // The literal equals UNKNOWN_GAME_LOG, and every occurrence in the
                            // report is replaced with the whole text of the game log.
                            contentAfter.replace("unknownGameLog", gameLogFile.readText())
                        } else {
                            contentAfter
                        }
                        var contentWithServerLog = if (serverLogFile.exists()) {
                            // writeCrashLog writes no server_ file, so this replacement happens
                            // only when such a file already exists in systemLog.
                            contentWithGameLog.replace("unknownServerLog", serverLogFile.readText())
                        } else {
                            contentWithGameLog
                        }
                        HttpUtil.postSigned(REPORT_URL, contentWithServerLog)
                        uploadedTags[crashTag] = crashTag
                        crashFile.delete()
                        gameLogFile.delete()
                        serverLogFile.delete()
                    }
                }
            } catch (e: Throwable) {
                // Any failure, including a failed post, is only logged, and this task does not
                // retry.
                PluginLogger.logException(e)
            }
        }
    }

    /**
     * Carries the arguments of reportErrorAsync onto the report thread.
     */
    internal class ReportErrorTask(private val throwable: Throwable?, private val anotherInfo: String?, private val crashType: Int, private val uploadType: Int) : Runnable {

        override fun run() {
            reportError(throwable, anotherInfo, crashType, uploadType)
        }
    }

    /**
     * Central path for every error. It stamps the error time, keeps the throwable in lastCrash and
     * lets ExceptionHandlerChain choose, through resultCode flags, whether to write a report and
     * which follow-up action to take. It then returns the chain's result to the caller.
     */
    fun handleError(
        throwable: Throwable?,
        errorType: String,
        errorMessage: String,
        errorStack: String,
        anotherInfo: String = "",
        crashType: Int = 0,
        uploadType: Int = 1
    ): UploadResult {
        extraInfo["游戏报错时间"] = currentDateTime()
        lastCrash = throwable

        // The chain receives type, message and stack concatenated with no separators between them.
        val combinedInfo = errorType + errorMessage + errorStack

        // 执行异常处理链
        val handlerResult = ExceptionHandlerChain.handle(throwable, combinedInfo)

        val action = handlerResult.resultCode
        // The chain's upload type wins when it is 0 or more. Otherwise an ANR or a background app
        // gets 3, and anything else gets the caller's value. For example, chain -1 with errorType
        // "ANR_EXCEPTION" and caller 1 gives 3.
        val reportTo = if (handlerResult.uploadType > -1) {
            handlerResult.uploadType
        } else if (errorType == "ANR_EXCEPTION" || AppMonitor.isBackground()) {
            3
        } else {
            uploadType
        }

        // Flag 1 means a report is written. Without it nothing is written or uploaded, but the
        // action branches below still run.
        if (action.hasFlag(1)) {
            // The chain may rename the error type, and an empty name from the chain keeps the
            // original.
            val finalErrorType = if (TextUtils.isEmpty(handlerResult.errorType))
                errorType
            else
                handlerResult.errorType

            // 拼接最终消息和栈
            val finalMessage = if (throwable == null || (throwable != handlerResult.throwable)) {
                "${handlerResult.throwable?.rootMessage()} $errorMessage"
            } else {
                errorMessage
            }

            // When the chain hands back the same non-null throwable, message and stack stay as
            // given. Otherwise the chain throwable's root message goes before the message and its
            // stack is appended, as always happens for Bugly errors, whose throwable is null.
            val finalStack = if (throwable != null && (throwable == handlerResult.throwable)) {
                errorStack
            } else {
                "$errorStack \n ${PluginLogger.stackTraceString(handlerResult.throwable)}"
            }

            // 拼接额外信息
            val extraInfoMsg = buildExtraInfo() + " \n " + handlerResult.extraInfo + " \n " + anotherInfo

            // 异常写日志
            writeCrashLog(finalErrorType, finalMessage, finalStack, extraInfoMsg, crashType, reportTo)
        }

        // Logged for every error, whether or not a report was written.
        PluginLogger.log("writeLogInfoAfterHandler: 游戏异常\n $errorType  \n $errorMessage \n $errorStack")

        // 根据 action 的标志处理对应逻辑
        when {
            // The branches are tested in order and only the first match runs, so a result matching
            // several flags gets only the earliest action.
            action.hasFlag(10) -> {
                PluginLogger.log("Ignore error")
                GameRuntime.killRemoteApp()
            }
            action.hasFlag(2) -> {
                PluginLogger.log("Ignore error")
            }
            action.hasFlag(4) -> {
                // Counts a crash, so the first checkReorder call in the next process for this
                // package calls exit.
                recordStartAttempt(hostContext, packageName, processName, false)
            }
            action.hasFlag(8) -> {
                recordStartAttempt(hostContext, packageName, processName, false)
                // Also removes the game's app_bugly directory from its user data directory, then
                // kills the remote app.
                File(StoragePaths.getUserDataDir(GameRuntime.getPackageName()).path, "app_bugly")
                    .deleteRecursively()
                GameRuntime.killRemoteApp()
            }
        }

        return handlerResult
    }

    /**
     * Must run before the other entry points, because it sets the lateinit hostContext and
     * hostFileDirPath they read. If there is no external files directory, the path stays empty and
     * no directories are created.
     */
    fun attachHostApplication(hostApplication: Application, appManager: AppManager) {
        PluginLogger.logTagged(TAG, "attachHostApplication: ${AppMonitor.getProcessName()}")
        extraInfo["进程启动时间"] = currentDateTime()
        hostContext = hostApplication
        hostFileDirPath = hostApplication.getExternalFilesDir(null)?.absolutePath ?: ""
        val logTypes = arrayOf(JAVA_CRASH_DIR, ANR_DIR, SYSTEM_LOG_DIR, NATIVE_CRASH_DIR, CLASSES_DIR)
        if (hostFileDirPath.isNotEmpty()) {
            for (type in logTypes) {
                File("$hostFileDirPath/$BUGLY_DIR/$type").mkdirs()
            }
        }
        val currentProcess = AppMonitor.getProcessName()
        // 宿主主进程启动时上传缓存的日志文件
        if (currentProcess == hostApplication.applicationInfo.processName) {
            PluginLogger.info("attachBaseContext: 宿主启动上传日志")
            uploadPendingLogs()
        } else {
            registerCallbacks(appManager)
        }
        // The core manager process is marked as background, so its reports get upload type 3
        // unless the chain says otherwise, and it starts Bugly under the process name CoreManager.
        if (AppMonitor.isCoreManager()) {
            AppMonitor.setBackground(true)
            initBugly(hostApplication, hostApplication.packageName, "CoreManager")
        }
    }

    /**
     * Records the app, package and process for later reports, then starts Bugly only if the Bugly
     * class is found through AppContextHolder's class loader. The fields are set even when the
     * class is missing.
     */
    fun initBugly(application: Application, packageName: String, processName: String) {
        hostApplication = application
        GameCrashReporter.packageName = packageName
        GameCrashReporter.processName = processName
        ClassLoaderUtil.findClass("com.tencent.bugly.crashreport.CrashReport", AppContextHolder.getClassLoader()) ?: run {
            PluginLogger.info("${TAG}:buglyInit 没有接入bugly")
            return
        }
        initCrashReport(application)
    }

    fun recordProcessInfo(packageName: String, processName: String, info: ApplicationInfo) {
        GameCrashReporter.processName = processName
        GameCrashReporter.packageName = packageName
    }

    /**
     * Only the first call in a process checks the recorder files: a start count of 3 or more, or a
     * crash count of 1 or more, deletes that recorder file and calls exit instead of block. Later
     * calls go straight to block.
     */
    fun checkReorder(packageName: String, exit: () -> Unit, block: () -> Unit) {
        if (!reorderChecked) {
            PluginLogger.logTagged(TAG, "checkReorder: isChecked:$reorderChecked 第一次进入游戏")
            reorderChecked = true
            val externalFilesDir = hostContext.getExternalFilesDir(null)
            val startRecorderFile = File(externalFilesDir, "${RECORDER_START_PREFIX}_$packageName.txt")
            val crashRecorderFile = File(externalFilesDir, "${RECORDER_CRASH_PREFIX}_$packageName.txt")
            PluginLogger.info("checkReorder: ${startRecorderFile.exists()} -- ${crashRecorderFile.exists()}")
            if (startRecorderFile.exists() || crashRecorderFile.exists()) {
                val startRecord = startRecorderFile.readText()
                val crashRecord = crashRecorderFile.readText()
                PluginLogger.logTagged(TAG, "start: $startRecord --- crash: $crashRecord")
                when {
                    // The start count is checked before the crash count, and only the file that
                    // triggered exit is deleted. The other file keeps its count for the next
                    // process.
                    readCount(startRecord) >= START_THRESHOLD -> {
                        startRecorderFile.delete()
                        PluginLogger.logTagged(TAG, "checkReorder: ${START_INTERVAL_MS / 1000}s内启动>=${START_THRESHOLD}次 杀死游戏进程")
                        exit()
                    }
                    readCount(crashRecord) >= ERROR_THRESHOLD -> {
                        crashRecorderFile.delete()
                        PluginLogger.logTagged(TAG, "checkReorder: ${CRASH_INTERVAL_MS / 1000}s内异常>=${ERROR_THRESHOLD}次(只要有异常) 杀死游戏进程 ${crashRecorderFile.absolutePath} -- ${crashRecorderFile.exists()}")
                        exit()
                    }
                    else -> {
                        PluginLogger.logTagged(TAG, "checkReorder: 第一次检测完进入游戏")
                        block()
                    }
                }
            } else {
                block()
            }
            return
        }
        PluginLogger.logTagged(TAG, "checkReorder: isChecked:$reorderChecked 正常进入游戏")
        block()
    }

    /**
     * Deletes both recorder files, so the next checkReorder finds no start or crash history for
     * the package.
     */
    fun deleteRecorderFiles(packageName: String) {
        val externalFilesDir = hostContext.getExternalFilesDir(null)
        val startRecorderFile = File(externalFilesDir, "${RECORDER_START_PREFIX}_$packageName.txt")
        startRecorderFile.delete()
        val crashRecorderFile = File(externalFilesDir, "${RECORDER_CRASH_PREFIX}_$packageName.txt")
        crashRecorderFile.delete()
    }

    /**
     * Reads a comma-separated class list from BUGLY/classes/<packageName>.txt. For each listed
     * class it sets every declared primitive boolean field to true with a null receiver, which is
     * the form used for static fields.
     */
    fun enableBooleanFlags(application: Application, packageName: String) {
        try {
            val classesDir = "${hostContext.getExternalFilesDir(null)}/$BUGLY_DIR/$CLASSES_DIR"
            val configFile = File(classesDir, "$packageName.txt")
            if (configFile.exists()) {
                configFile.readText()
                    .split(",")
                    .filter { className ->
                        className.split(".").size == 4 &&
                                className.contains("Bugly").not() &&
                                className.contains("BuglyStrategy").not() &&
                                className.contains("CrashModule").not() &&
                                className.contains("BuildConfig").not()
                    }
                    .forEach { className ->
                        try {
                            val clazz = application.classLoader.loadClass(className)
                            clazz.declaredFields.forEach { field ->
                                if (field.type == Boolean::class.javaPrimitiveType) {
                                    field.isAccessible = true
                                    field.set(null, true)
                                }
                            }
                        } catch (e: Throwable) {
                            // A class that fails to load or set is logged, and the remaining names
                            // in the list are still processed.
                            PluginLogger.warnWithCause("writeBuglyClass: $className", e)
                        }
                    }
            }
        } catch (e: Throwable) {
            PluginLogger.logException(e)
        }
    }

    /**
     * Keeps one JSON record (count, packageName, processName, firstStartTime) per package, either
     * in the start recorder or in the crash recorder. For example, starts at 0, 1500 and 1800 ms
     * give count 3, which checkReorder treats as too many; a start at 2500 ms instead resets the
     * count to 1 with the new time.
     */
    fun recordStartAttempt(context: Context, packageName: String, processName: String, startRecorder: Boolean = true) {
        try {
            val externalFilesDir = context.getExternalFilesDir(null)
            val recorderPrefix = if (startRecorder) RECORDER_START_PREFIX else RECORDER_CRASH_PREFIX
            val startRecorderLabel = if (recorderPrefix == RECORDER_START_PREFIX) "启动" else "异常"
            val recorderFile = File(externalFilesDir, "${recorderPrefix}_$packageName.txt")
            // A missing or blank file is initialised with count 1 and the current time, and no
            // window check is made.
            if (!recorderFile.exists() || recorderFile.readText().trim().isEmpty()) {
                val jsonData = JSONObject()
                jsonData.put("count", 1)
                jsonData.put("packageName", packageName)
                jsonData.put("processName", processName)
                jsonData.put("firstStartTime", System.currentTimeMillis())
                val initialValue = jsonData.toString()
                recorderFile.writeText(initialValue)
                PluginLogger.logTagged(TAG, "初始化${startRecorderLabel}时间 $initialValue")
                return
            }
            val json = JSONObject(recorderFile.readText())
            var count = json.get("count") as Int
            val firstAttemptTime = json.get("firstStartTime") as Long
            val recordedPkg = json.get("packageName") as String
            val recordedProc = json.get("processName") as String
            val currentTime = System.currentTimeMillis()
            val interval = if (startRecorder) START_INTERVAL_MS else CRASH_INTERVAL_MS
            if (currentTime - firstAttemptTime > interval) {
                val resetData = JSONObject()
                resetData.put("count", 1)
                resetData.put("packageName", packageName)
                resetData.put("processName", processName)
                resetData.put("firstStartTime", currentTime)
                val newValue = resetData.toString()
                recorderFile.writeText(newValue)
                PluginLogger.logTagged(TAG, "超过1s重新设置启动时间 $newValue")
            } else {
                PluginLogger.info("$recordedPkg -- $packageName -- $recordedProc -- $processName")
                // On a package or process mismatch the count is kept, but the stored names are
                // overwritten and firstStartTime is unchanged.
                if (recordedPkg == packageName && recordedProc == processName) {
                    count++
                }
                val countData = JSONObject()
                countData.put("count", count)
                countData.put("packageName", packageName)
                countData.put("processName", processName)
                countData.put("firstStartTime", firstAttemptTime)
                val updatedValue = countData.toString()
                recorderFile.writeText(updatedValue)
                PluginLogger.logTagged(TAG, "listener: 1s内连续${startRecorderLabel}  $updatedValue")
            }
        } catch (e: Throwable) {
            // Failures are not rethrown, and the file keeps whatever was last written to it.
            PluginLogger.stackTraceString(e)
        }
    }

    /**
     * Returns the count field, or 0 for empty text or text that does not parse.
     */
    fun readCount(content: String): Int {
        try {
            if (content.isEmpty() && content.isBlank()) {
                return 0
            }
            val json = JSONObject(content)
            val count = json.get("count") as Int
            return count
        } catch (e: Throwable) {
            PluginLogger.stackTraceString(e)
        }
        return 0
    }

    //上传所有未上传错误日志
    private fun uploadPendingLogs() {
        // With no network nothing is queued, and the report files stay on disk for a later call.
        if (!HttpUtil.isNetworkAvailable(hostContext)) {
            PluginLogger.info("没有网络不上传")
            return
        }
        val buglyDir = File("${hostFileDirPath}/$BUGLY_DIR")
        if (buglyDir.exists()) {
            // Every file under BUGLY is queued except those whose parent is systemLog or classes,
            // so the log dumps and class lists are never posted on their own.
            val crashFiles = buglyDir.walk().filter { it.isFile }.filter {
                it.parentFile?.name != SYSTEM_LOG_DIR && it.parentFile?.name != CLASSES_DIR
            }
            for (file in crashFiles) {
                // Each literal backslash-n pair in the file text is turned into a CRLF line break
                // before the text is queued.
                val crashContent = file.readText().replace("\\n", "\r\n")
                replaceAndUpload(file, crashContent)
            }
        }
    }
}
