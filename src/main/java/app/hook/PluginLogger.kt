/*
 * Provides one process-wide logger: each call is filtered by level and by a set of ignored method
 * names, printed to logcat at once when console output is on, and queued as a task that one
 * background thread runs to append a timestamped line to a file under the app's files/logs
 * directory. `init` stores the context and queues a rename of the log file that adds the process
 * name; until `init` has run, `appendToFile` drops file output. Loading the object installs a
 * crash handler and starts the worker thread. Other methods build thread dumps and gather log
 * files and logcat output into one string or file.
 */
package app.hook

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

object PluginLogger {
    /**
     * These values equal android.util.Log's VERBOSE through ERROR, so `dispatch` compares `Log.*`
     * levels and these constants against `minLevel` the same way.
     */
    const val LEVEL_VERBOSE = 2
    const val LEVEL_DEBUG = 3
    const val LEVEL_INFO = 4
    const val LEVEL_WARN = 5
    const val LEVEL_ERROR = 6

    /**
     * With the default DEBUG, a verbose call (level 2) returns at the first check in `dispatch`;
     * `setMinLevel(LEVEL_ERROR)` keeps only errors.
     */
    private var minLevel = LEVEL_DEBUG
    /**
     * Starts as whatever DebugFlags.checkSystemTestProperty() returns. It also drives `callerTag`:
     * while it is off, every default tag is "Log", in the file too.
     */
    private var consoleEnabled = DebugFlags.checkSystemTestProperty()
    private var fileLogEnabled = true
    /**
     * Stays null until `prepareLogFile` creates filesDir/logs or `setLogDir` sets it. A directory
     * set through `setLogDir` skips the removal of old files.
     */
    private var logDir: File? = null
    /**
     * Path of the file being appended to. `switchLogFile` moves it, so lines written under the
     * pid-only name end up in the renamed file.
     */
    private var currentLogFile: File? = null

    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
    /**
     * The time part contains colons, so the file names do too.
     */
    private val fileNameFormat = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")

    fun isConsoleOutputEnabled(): Boolean = consoleEnabled

    fun isConsoleEnabled(): Boolean = consoleEnabled

    fun setConsoleEnabled(enabled: Boolean) {
        consoleEnabled = enabled
    }

    fun setFileLogEnabled(enabled: Boolean) {
        fileLogEnabled = enabled
    }

    fun isFileLogEnabled(): Boolean = fileLogEnabled

    fun setMinLevel(level: Int) {
        minLevel = level
    }

    fun getMinLevel(): Int = minLevel

    fun getLogDir(): File? = logDir

    fun setLogDir(dir: File?) {
        logDir = dir
    }


    /**
     * The tag comes after the vararg, so callers pass it by name. When it is omitted,
     * `callerTag()` supplies the call site's class and method.
     */
    fun verboseTagLast(format: String, vararg args: Any?, tr: Throwable? = null, tag: String = callerTag()) {
        dispatch(Log.VERBOSE, tag, format, args, tr)
    }

    fun debugTagLast(format: String, vararg args: Any?, tr: Throwable? = null, tag: String = callerTag()) {
        dispatch(Log.DEBUG, tag, format, args, tr)
    }

    fun infoTagLast(format: String, vararg args: Any?, tr: Throwable? = null, tag: String = callerTag()) {
        dispatch(Log.INFO, tag, format, args, tr)
    }

    fun warnTagLast(format: String, vararg args: Any?, tr: Throwable? = null, tag: String = callerTag()) {
        dispatch(Log.WARN, tag, format, args, tr)
    }

    fun errorTagLast(format: String, vararg args: Any?, tr: Throwable? = null, tag: String = callerTag()) {
        dispatch(Log.ERROR, tag, format, args, tr)
    }

    /**
     * Logs at ERROR with the fixed text "error". The crash handler and `dumpLogcat` report through
     * it.
     */
    fun logThrowable(tr: Throwable, tag: String = callerTag()) {
        dispatch(Log.ERROR, tag, "error", arrayOf(), tr)
    }

    fun errorWithCause(format: String, tr: Throwable, tag: String = callerTag()) {
        dispatch(Log.ERROR, tag, format, arrayOf(), tr)
    }

    // ===== tag 自动提取（调用侧） =====
    fun callerTag(): String {
        // The stack is not walked while console output is off, so file lines then carry the tag
        // "Log" instead of a class and method.
        if (!consoleEnabled) return "Log"
        // 下标 4 为调用日志方法的代码（跳过取栈帧、callerTag 自身与默认参数方法）
        val frame = Thread.currentThread().stackTrace[4]
        // Example: class "app.hook.Foo$Inner" with method "run" gives lastIndexOf('.') at 8, the
        // substring "Foo$Inner" and the tag "Foo$Inner.run".
        return frame.className.let { it ->
            val idx = it.lastIndexOf('.')
            if (idx >= 0) it.substring(idx + 1) else it
        } + "." + frame.methodName
    }

    /**
     * This is the only consumer of `logQueue`. It runs forever on the thread started in the init
     * block, so file writes happen in the order the entries were queued.
     */
    private object LogQueueWorker : Runnable {
        override fun run() {
            // `processId` is set once, here on the worker. Until then it is -1, and `collectLogs`
            // matches file names against that value.
            if (processId == -1) processId = android.os.Process.myPid()
            while (true) {
                try {
                    // take() blocks while the queue is empty. Catching Throwable logs a failing
                    // task to logcat and keeps the loop alive; without it one bad task would end
                    // the thread, and no later entry would reach the file.
                    logQueue.take().run()
                } catch (ie: Throwable) {
                    Log.e("Log", "Log error", ie)
                }
            }
        }
    }

    /**
     * Counts entries that `dispatch` has queued and not yet finished. A task decrements it when it
     * writes or drops its entry. At 10000, new entries skip the file and are only printed to the
     * console.
     */
    private val pendingCount = AtomicInteger()
    private const val MAX_PENDING_LOGS = 10000

    /**
     * The capacity is 100 above MAX_PENDING_LOGS. That leaves room for tasks that `pendingCount`
     * does not track, such as the `switchLogFile` task from `init`. add() throws
     * IllegalStateException once the queue is full.
     */
    private val logQueue = ArrayBlockingQueue<Runnable>(10100)

    private var processId = -1

    /**
     * `dispatch` tests the first two args against these names by exact match. The worker tests
     * whether the formatted message contains any of them as a substring.
     */
    private val ignoredFlags by lazy {
        HashSet<String>().apply {
            add("getPackagesForUid")
            add("getPackageUid")
            add("getVolumeList")
            add("getActiveNetwork")
            add("getNetworkCapabilities")
            add("getApplicationInfo")
            add("getPackageInfo")
            add("registerReceiver")
            add("getReceiverIntentFilter")
            add("isInstall")
            add("getDisplayInfo")
            add("notifyDexLoad")
            add("queryIntentServices")
            add("releaseWakeLock")
            add("isUserUnlockingOrUnlocked")
            add("getRequestedOrientation")
            add("getMemoryInfo")
            add("hasSystemFeature")
            add("getRequestedOrientation")
            add("GET_global")
        }
    }

    /**
     * Only the first call has any effect. Later calls return even when they pass another
     * processName.
     */
    fun init(context: Context, processName: String) {
        if (appContext != null) {
            return
        }
        appContext = context
        // The rename runs on the worker. Entries still queued ahead of it are written first to the
        // pid-only file from `prepareLogFile` and then move with that file into the named one.
        logQueue.add(Runnable { switchLogFile(processName) })
    }

    private var appContext: Context? = null

    private const val PACKAGE_COREMANAGER = "CoreManager"

    /**
     * Runs on first access to `PluginLogger`. The handler queues two ERROR entries, then passes
     * the crash on to the previous default handler, if there was one.
     */
    init {
        val uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            errorWithoutTrace("AndroidRuntime", "FATAL EXCEPTION:main")
            logThrowable(e, "AndroidRuntime")
            uncaughtExceptionHandler?.uncaughtException(t, e)
        }
        Thread(LogQueueWorker, "PluginGame@FileLogThread").start()
    }

    /**
     * Builds "Log_<time>_<pid>_<processName>.log" and moves the current file there if it exists.
     * Otherwise it only changes the path, and the first append creates the file. With file logging
     * off, `currentLogFile` is left unchanged.
     */
    @Synchronized
    fun switchLogFile(processName: String) {
        if (!fileLogEnabled) return
        prepareLogFile()
        val pid = android.os.Process.myPid()
        val newFile = File(logDir, "Log_" + fileNameFormat.format(Date()) + "_" + pid + "_" + processName + ".log")

        val oldFile = currentLogFile

        // The old file exists only after at least one append. Before that there is nothing to
        // move.
        if (oldFile != null && oldFile.exists()) {
            if (!oldFile.renameTo(newFile)) {
                newFile.parentFile?.mkdirs()
                // copyTo does not overwrite, so an existing target throws here. On the worker,
                // that exception is caught by the loop.
                oldFile.copyTo(newFile)
                oldFile.delete()
            }
        }
        currentLogFile = newFile
    }

    /**
     * Needs `appContext` whenever `logDir` is still null, because of the `!!`. `appendToFile`
     * checks this itself, while `switchLogFile` depends on being queued by `init`.
     */
    private fun prepareLogFile() {
        if (logDir == null) {
            logDir = File(appContext!!.filesDir, "logs").also {
                it.mkdirs()
                // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. Files last modified longer ago than
                // that are deleted once, when the directory is first resolved.
                val maxAge = 7L * 24 * 60 * 60 * 1000
                val now = System.currentTimeMillis()
                it.listFiles()?.forEach {
                    if (now - it.lastModified() > maxAge) it.delete()
                }
            }
        }
        // This fallback name has no process name. It lasts until `switchLogFile` renames the file.
        if (currentLogFile == null) {
            val pid = android.os.Process.myPid()
            currentLogFile =
                File(logDir, "Log_" + fileNameFormat.format(Date()) + '_' + pid + ".log")
        }
    }

    /**
     * This check is repeated under the lock in `appendToFile`. Either check can stop the write.
     */
    private fun writeIfEnabled(tag: String, msg: String, pid: Int, tid: Int) {
        if (!fileLogEnabled) return
        appendToFile(tag, msg, pid, tid)
    }

    @Synchronized
    private fun appendToFile(tag: String, msg: String, pid: Int, tid: Int) {
        // Entries processed before `init` are lost, not held back.
        if (!fileLogEnabled || appContext == null) return
        try {
            prepareLogFile()
            val time = timestampFormat.format(Date())
            // Example line: "<time> 1234-5678 Foo.bar: message ". The pid is `processId` and the
            // tid is the thread that made the call. appendText opens and closes the file for every
            // line.
            currentLogFile!!.appendText("$time $pid-$tid $tag: $msg\n")
        } catch (e: Throwable) {
            // The message falls back to logcat, and the directory is recreated so that a later
            // write can succeed if it was removed.
            Log.e("tag", msg)
            logDir?.mkdirs()
        }
    }


    fun stackTraceWithMessage(msg: String): String {
        return Log.getStackTraceString(Throwable(msg))
    }

    /**
     * With the default, the trace shows this method's own call stack.
     */
    fun stackTraceString(e: Throwable? = Throwable()): String {
        return Log.getStackTraceString(e)
    }

    private fun dispatch(
        level: Int,
        tag: String,
        format: String,
        args: Array<out Any?>,
        tr: Throwable?
    ) {
        // Both android.util.Log levels and the LEVEL_ constants pass through this single
        // comparison.
        if (level < minLevel) return
        // Example: args ("getPackageUid", "x", 3) has size 3 with two leading Strings, so the call
        // returns before both console and file output. With two args or fewer this check is
        // skipped, and only the worker's substring check applies.
        if (args.size > 2 && args[1] is String && args[0] is String) {
            if (ignoredFlags.contains(args[1] as String) || ignoredFlags.contains(args[0] as String)
            ) return
        }
        if (consoleEnabled) {
            // Formatting runs on the caller's thread for the console.
            // Log.getStackTraceString(null) is "", so a call without a throwable ends in a single
            // space.
            Log.println(level, tag, FormatUtils.format1(format, *args) +" "+ Log.getStackTraceString(tr))
        }
        // Above the cap, the entry has still been printed to the console if that is on, but it is
        // not queued.
        if (pendingCount.get() < MAX_PENDING_LOGS) {
            pendingCount.incrementAndGet()
            // The thread id is taken on the caller's thread. `processId` is only read later, on
            // the worker.
            val tid = android.os.Process.myTid()
            logQueue.add(Runnable {
                // Formatting is deferred to the worker. Objects in args are rendered as they are
                // when the task runs, not when the call was made.
                val msg = FormatUtils.format1(format, *args)
                // Any message that contains a listed name anywhere, such as "getPackageInfo", is
                // kept out of the file, even if the console has already shown it.
                for (key in ignoredFlags) if (msg.contains(key)) {
                    pendingCount.decrementAndGet()
                    return@Runnable
                }
                writeIfEnabled(tag, "$msg ${Log.getStackTraceString(tr)}", processId, tid)
                pendingCount.decrementAndGet()
            })
        }
    }

    /**
     * Prints a line for each thread in the getAllStackTraces snapshot, with its started flag read
     * through `getFieldValue`. Its frames follow, then a blank-looking separator line.
     */
    fun writeThreadDump(writer: PrintWriter) {
        val threadSet: Map<Thread, Array<StackTraceElement>> = Thread.getAllStackTraces()
        for ((thread) in threadSet) {
            // The started-state field has a different name from SDK 24 on; a JVM's Thread has
            // neither, and the dump shows null.
            if (Build.VERSION.SDK_INT >= 24) writer.println(
                thread.toString() + " " + (runCatching { getFieldValue(
                    thread,
                    "started"
                ) }.getOrNull())
            )
            else writer.println(thread.toString() + " " + getFieldValue(thread, "hasBeenStarted"))
            // The thread is a key of the same snapshot, so the lookup cannot miss.
            for (line in threadSet[thread]!!) {
                writer.println(line.toString())
            }
            writer.println("    ")
        }
    }

    fun getThreadDump(): String {
        val writer = StringWriter()
        // `dumpThreads` sends the whole result to the logger as a format string.
        writeThreadDump(PrintWriter(writer))
        return writer.toString()
    }

    fun dumpThreadsToFile(file: File) {
        val outputStream = FileOutputStream(file)
        // FileOutputStream without append mode replaces the file's contents. Closing the
        // PrintWriter through `use` flushes and closes the whole chain.
        val bufferedWriter = BufferedWriter(OutputStreamWriter(outputStream, Charsets.UTF_8), 8192)
        PrintWriter(bufferedWriter).use { writer -> writeThreadDump(writer) }
    }

    /**
     * Logs at WARN a header with msg, followed by every frame from index 2 on. The stack needs at
     * least three frames, or the index at `stackTraces[2]` fails.
     */
    fun logCallSite(msg: String = "") {
        val stringWriter = StringWriter()
        val pw = PrintWriter(stringWriter)
        val stackTraces = Throwable().stackTrace

        // The frames are prefixed with "\tat ", as printStackTrace prints them.
        pw.println("$msg ")
        for (i in 2..<stackTraces.size) {
            pw.println("\tat " + stackTraces[i])
        }
        warn("printStackTraceString ${stackTraces[2].methodName}\n $stringWriter \n", null)
    }

    /**
     * Goes to `error(tag, format, tr, args)` with tr set to null.
     */
    fun errorWithoutTrace(tag: String, format: String, vararg args: Any?) {
        error(tag, format, null, *args)
    }

    /**
     * tr comes before the vararg, so a third positional argument binds to tr. Pass null there to
     * supply args positionally.
     */
    fun verbose(tag: String, format: String, tr: Throwable? = null, vararg args: Any?) {
        dispatch(Log.VERBOSE, tag, format, args, tr)
    }

    fun debug(tag: String, format: String, tr: Throwable? = null, vararg args: Any?) {
        dispatch(Log.DEBUG, tag, format, args, tr)
    }

    fun warn(format: String, tr: Throwable? = null) {
        // The explicit null becomes a one-element args array holding null, which is what
        // `FormatUtils.format1` receives.
        warnTagLast(format, null, tr = tr)
    }

    fun error(tag: String, format: String, tr: Throwable?, vararg args: Any?) {
        dispatch(LEVEL_ERROR, tag, format, args, tr)
    }

    /**
     * Keeps the newest file (by lastModified) in each of four groups, then appends them in the
     * order host, Manager, other, game. Returns "logDir is null" when `logDir` or `appContext` is
     * unset.
     */
    fun collectLogs(): String {
        if (logDir == null || appContext == null) {
            return "logDir is null"
        }
        val builder = StringBuilder()
        try {
            val processName = appContext!!.packageName
            // Pid matching is a plain substring test on the file name, so a name with these digits
            // anywhere, in its time part too, joins the game group.
            val myPid = processId.toString()
            var coreManagerFile: File? = null
            var appPluginFile: File? = null
            var otherFile: File? = null
            var gameFile: File? = null
            logDir!!.listFiles()?.forEach { file ->
                if (file.name.contains(PACKAGE_COREMANAGER)) {
                    if (coreManagerFile == null || file.lastModified() > coreManagerFile!!.lastModified()) {
                        coreManagerFile = file
                    }
                } else if (file.name.contains(processName) && !file.name.contains("AppPlugin")) {
                    if (appPluginFile == null || file.lastModified() > appPluginFile!!.lastModified()) {
                        appPluginFile = file
                    }
                } else if (file.name.contains(myPid)) {
                    if (gameFile == null || file.lastModified() > gameFile!!.lastModified()) {
                        gameFile = file
                    }
                } else if (file.name.contains(":service")) {
                    if (otherFile == null || file.lastModified() > otherFile!!.lastModified()) {
                        otherFile = file
                    }
                }
            }
            appPluginFile?.let {
                builder.append("\n\n\n宿主日志:\n")
                    .append(it.name)
                    .append("\n\n")
                builder.append(it.readText())
                Thread.sleep(0)
            }
            coreManagerFile?.let {
                builder.append("\n\n\nManager日志:\n")
                    .append(it.name)
                    .append("\n\n")
                builder.append(it.readText())
                Thread.sleep(0)
            }
            otherFile?.let {
                builder.append("\n \n \n other日志:\n ")
                    .append(it.name)
                    .append(" \n \n ")
                val otherfileString = it.readText()
                builder.append(

                    if (otherfileString.length > 300000) {
                        otherfileString.removeRange(
                            100000,
                            otherfileString.length - 200000
                        )
                    } else {
                        otherfileString
                    }
                )
            }
            gameFile?.let {
                builder.append("\n \n \n 游戏日志:\n ")
                    .append(it.name)
                    .append(" \n \n ")
                val otherfileString = it.readText()
                builder.append(

                    if (otherfileString.length > 300000) {
                        otherfileString.removeRange(
                            100000,
                            otherfileString.length - 200000
                        )
                    } else {
                        otherfileString
                    }
                )
            }
        } catch (tr: Throwable) {
            builder.append(tr)
        }

        return builder.toString()
    }

    /**
     * Includes every file whose name lacks this app's package, newest first. Files whose names
     * contain pkgName go under the ad log heading, and all others go under the game log heading.
     */
    fun collectAdAndGameLogs(pkgName: String): String {
        if (logDir == null || appContext == null) {
            return "logDir is null"
        }

        val builder = StringBuilder()
        try {
            val files = mutableListOf<File>()
            logDir!!.listFiles()?.let { logsToDelete ->
                files += logsToDelete.filter { file ->
                    !file.name.contains(appContext!!.packageName)
                }
            }
            files.sortByDescending {
                it.lastModified()
            }
            files.forEach { file ->
                val fileString = file.readText()
                if (file.name.contains(pkgName)) {
                    builder.append("\n \n \n 广告日志:\n ")
                        .append(file.name)
                        .append(" \n \n ")
                        .append(
                            if (fileString.length > 100000) {
                                // Keeps only the first 100,000 characters.
                                fileString.removeRange(100000, fileString.length)
                            } else {
                                fileString
                            }
                        )
                } else {
                    builder.append("\n \n \n 游戏日志:\n ")
                        .append(file.name)
                        .append(" \n \n ")
                        .append(

                            if (fileString.length > 300000) {
                                fileString.removeRange(
                                    100000,
                                    fileString.length - 100000
                                )
                            } else {
                                fileString
                            }
                        )
                }
            }
        } catch (tr: Throwable) {
            builder.append(tr)
        }

        return builder.toString()
    }

    /**
     * Matches today's "yyyy-MM-dd" as a substring of file names, which begin with that date from
     * `fileNameFormat`. An empty pkgName includes all of today's files. The order follows
     * listFiles().
     */
    fun readTodayLogs(pkgName: String): String {
        if (logDir == null) {
            return "logDir is null"
        }
        val builder = StringBuilder()

        try {
            val today = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis()))

            logDir!!.listFiles()?.let { logsToDelete ->
                logsToDelete.forEach { file ->
                    if (file.name.contains(today) && (file.name.contains(pkgName) || pkgName.isEmpty())) {
                        builder.append("\n\n")
                            .append(file.name)
                            .append("\n")
                            .append(file.readText())
                    }
                }
            }

        } catch (e: Throwable) {
            builder.append(e)
        }

        return builder.toString()
    }

    /**
     * "-d -t 2000" dumps the most recent 2000 logcat lines and exits. Lines that pass the filter
     * are appended to the file, then the output of `collectLogs()` follows.
     */
    fun dumpLogcat(file: File) {
        val process: Process = try {
            Runtime.getRuntime().exec("logcat -d -t 2000")
        } catch (e: Throwable) {
            logThrowable(e)
            return
        }

        try {
            val reader = BufferedReader(InputStreamReader(process.inputStream))

            reader.use { bufferedReader ->
                val writer = file.bufferedWriterAppend()

                writer.use { bufferedWriter ->
                    bufferedReader.forEachLine { line ->
                        for (flag in excludedKeywords) {
                            if (line.contains(flag)) {
                                return@forEachLine
                            }
                        }
                        bufferedWriter.write(line)
                        bufferedWriter.newLine()
                    }

                    bufferedWriter.write(
                        collectLogs()
                    )
                }
            }
        } catch (tr: Throwable) {
            logThrowable(tr)
        }

    }

    /**
     * Each logcat line containing any of these substrings is left out of the dump.
     */
    private val excludedKeywords by lazy {
        arrayOf(
            "AudioTrack:",
            "AutofillManager",
            "TextView:",
            "chatty",
            "BufferQueueProducer",
            "VivoConfigStore",
            "NULL string not supported here",
            "DefaultMatcher",
            "IJKMEDIA",
            "Surface",
            "UDPSocket",
            "OpenGL",
            "DecorView", "BufferQueue",
            "SensorService",
            "RxCachedThreadS",
            "hmwebrtc",
            "CGRequest",
            "MTOP_LOG",
            "awcn.",
            "anet.",
            "PCRTCClient",
            "AndroidVideoDecoder",
            "libc ",
            "OkHttp",
        )
    }

    // ===== 调用侧的简写: 标签取自调用处 =====
    fun log(format: String, vararg args: Any?, tag: String = callerTag()) = dispatch(LEVEL_INFO, tag, format, args, null)

    fun info(format: String, vararg args: Any?, tag: String = callerTag()) = dispatch(LEVEL_INFO, tag, format, args, null)

    /**
     * A call with one String picks this overload over the vararg `logInfo` below, because Kotlin
     * prefers the candidate without a vararg.
     */
    fun logInfo(msg: String) = dispatch(LEVEL_INFO, callerTag(), msg, arrayOf(), null)

    /**
     * logInfo("A", "b") resolves here, so "A" becomes the tag and not a format with one argument.
     */
    fun logInfo(tag: String, msg: String) = dispatch(LEVEL_INFO, tag, msg, arrayOf(), null)

    fun logWarning(msg: String) = dispatch(LEVEL_WARN, callerTag(), msg, arrayOf(), null)

    fun debug(msg: String) = dispatch(LEVEL_DEBUG, callerTag(), msg, arrayOf(), null)

    fun verbose(msg: String) = dispatch(LEVEL_VERBOSE, callerTag(), msg, arrayOf(), null)

    fun error(msg: String, vararg args: Any?) = dispatch(LEVEL_ERROR, callerTag(), msg, args, null)

    fun logTagged(msg: String) = dispatch(LEVEL_INFO, callerTag(), msg, arrayOf(), null)

    fun logTagged(tag: String, msg: String) = dispatch(LEVEL_INFO, tag, msg, arrayOf(), null)

    fun logError(tr: Throwable) = dispatch(LEVEL_ERROR, callerTag(), "error", arrayOf(), tr)

    fun logError(msg: String, tr: Throwable? = null) = dispatch(LEVEL_ERROR, callerTag(), msg, arrayOf(), tr)

    // The short forms that the other files call, by level.
    fun v(msg: String) = dispatch(LEVEL_VERBOSE, callerTag(), msg, arrayOf(), null)

    fun trace(msg: String) = dispatch(LEVEL_VERBOSE, callerTag(), msg, arrayOf(), null)

    fun d(tag: String, msg: String) = dispatch(LEVEL_DEBUG, tag, msg, arrayOf(), null)

    fun d(msg: String) = dispatch(LEVEL_DEBUG, callerTag(), msg, arrayOf(), null)

    fun debugTag(tag: String, msg: String) = dispatch(LEVEL_DEBUG, tag, msg, arrayOf(), null)

    fun logDebug(msg: String) = dispatch(LEVEL_DEBUG, callerTag(), msg, arrayOf(), null)

    fun debugLog(msg: String) = dispatch(LEVEL_DEBUG, callerTag(), msg, arrayOf(), null)

    fun i(msg: String) = dispatch(LEVEL_INFO, callerTag(), msg, arrayOf(), null)

    fun logMessage(msg: String) = dispatch(LEVEL_INFO, callerTag(), msg, arrayOf(), null)

    fun print(msg: String) = dispatch(LEVEL_INFO, callerTag(), msg, arrayOf(), null)

    fun notice(msg: String) = dispatch(LEVEL_INFO, callerTag(), msg, arrayOf(), null)

    fun logWithTag(tag: String, msg: String) = dispatch(LEVEL_INFO, tag, msg, arrayOf(), null)

    fun logWithArgs(format: String, vararg args: Any?) = dispatch(LEVEL_INFO, callerTag(), format, args, null)

    /**
     * Joins the parts with no separator: ("a", 1, null) gives "a1null". The result is then used as
     * a format with no args.
     */
    fun logArgs(vararg parts: Any?) = dispatch(LEVEL_INFO, callerTag(), parts.joinToString(""), arrayOf(), null)

    fun dumpThreads() = dispatch(LEVEL_INFO, callerTag(), getThreadDump(), arrayOf(), null)

    fun w(msg: String, throwable: Throwable? = null) = dispatch(LEVEL_WARN, callerTag(), msg, arrayOf(), throwable)

    fun warnPlain(msg: String) = dispatch(LEVEL_WARN, callerTag(), msg, arrayOf(), null)

    fun warnWithCause(msg: String, tr: Throwable) = dispatch(LEVEL_WARN, callerTag(), msg, arrayOf(), tr)

    fun e(msg: String, throwable: Throwable) = dispatch(LEVEL_ERROR, callerTag(), msg, arrayOf(), throwable)

    fun logErrorThrown(msg: String, tr: Throwable) = dispatch(LEVEL_ERROR, callerTag(), msg, arrayOf(), tr)

    fun logException(tr: Throwable) = dispatch(LEVEL_ERROR, callerTag(), "exception", arrayOf(), tr)

    fun printStackTrace(tr: Throwable) = dispatch(LEVEL_ERROR, callerTag(), "exception", arrayOf(), tr)

    fun logInfo(format: String, vararg args: Any?) = dispatch(LEVEL_INFO, callerTag(), format, args, null)

    fun infoWithTag(tag: String, msg: String) = dispatch(LEVEL_INFO, tag, msg, arrayOf(), null)

    fun warnWithTag(tag: String, msg: String) = dispatch(LEVEL_WARN, tag, msg, arrayOf(), null)

    /**
     * warn("a", "b") picks this overload because "b" is not a Throwable. warn("a") goes to
     * warn(format, tr).
     */
    fun warn(tag: String, msg: String) = dispatch(LEVEL_WARN, tag, msg, arrayOf(), null)

    /** Logs only while console output is on. */
    fun logIfEnabled(msg: String) {
        // File output also depends on this flag here, so with console output off, nothing is
        // logged at all.
        if (consoleEnabled) dispatch(LEVEL_INFO, callerTag(), msg, arrayOf(), null)
    }

    /** Logs unless the caller marks the entry as ignored. */
    fun logUnlessIgnored(msg: String, ignored: Boolean) {
        if (!ignored) dispatch(LEVEL_INFO, callerTag(), msg, arrayOf(), null)
    }

    fun logError(format: String, vararg args: Any?) = dispatch(LEVEL_ERROR, callerTag(), format, args, null)

    /**
     * error("x", e) with a Throwable picks this overload, not the vararg `error(msg, args)`, so e
     * is logged as the throwable.
     */
    fun error(msg: String, tr: Throwable) = dispatch(LEVEL_ERROR, callerTag(), msg, arrayOf(), tr)

    fun logException(msg: String, tr: Throwable) = dispatch(LEVEL_ERROR, callerTag(), msg, arrayOf(), tr)
}


/**
 * A writer that appends to the file.
 */
fun File.bufferedWriterAppend(): BufferedWriter =
    BufferedWriter(OutputStreamWriter(FileOutputStream(this, true), Charsets.UTF_8))
