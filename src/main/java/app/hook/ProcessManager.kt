/*
 * Keeps a pool of placeholder processes, one for each plugin GameInitProvider declared by the
 * host, and hands them out through a Binder interface. A ProcessRecord moves from idleList to
 * startedList when its process is launched and reports a pid through attachProcess. It moves to
 * occupiedList when attachApp binds a package to it, and back to idleList through
 * clearProcessRecord when it is killed or its Binder dies. All three lists are guarded by this
 * object's monitor, through @Synchronized methods or synchronized(this@ProcessManager) blocks.
 * attach must run first, because hostContext is lateinit and the lazy idleList reads the host's
 * providers from it.
 */
package app.hook

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import com.m4399.module_runtime.app.GameInitProvider
import com.m4399.module_runtime.server.process.IProcessCallback
import com.m4399.module_runtime.server.process.IProcessManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import kotlin.concurrent.thread

/**
 * 进程管控
 */
object ProcessManager : IProcessManager.Stub(), ProcessController {

    /**
     * 已启动空白进程的阈值
     */
    private const val MAX_IDLE = 1

    /**
     * 同时运行的App数量上限
     */
    private const val MAX_RUNNING_APP = 3

    /**
     * 提前释放占位进程时, 剩余占位进程数量的阈值
     */
    private const val MIN_IDLE = 3

    /**
     * Set by attach(); reading it, or touching idleList for the first time, before that throws
     * because the property is uninitialized.
     */
    lateinit var hostContext: Context

    /**
     * 占位进程列表
     */
    val idleList: MutableList<ProcessRecord> by lazy {
        // A LinkedList, because records are taken from the head with removeAt(0) and returned at
        // the tail.
        val list = LinkedList<ProcessRecord>()
        // Only providers whose authority contains PLUGIN_AUTHORITY_SUFFIX become records, in
        // declaration order; the !! throws if the package reports no providers.
        hostContext.packageManager.getPackageInfo(hostContext.packageName, PackageManager.GET_PROVIDERS)
            .providers!!
            .forEach { info ->
                if (info.authority != null && isPluginAuthority(info.authority)) {
                    list.add(ProcessRecord(providerInfo = info))
                }
            }
        PluginLogger.info("初始化空闲的进程占位信息: $list")
        list
    }

    /**
     * 被占用的占位进程列表
     */
    val occupiedListCopy: List<ProcessRecord> @Synchronized get() = occupiedList.toList()
    /**
     * Records bound to a package by attachApp; releaseSpareProcess picks its head as the package
     * to kill first, and occupiedListCopy gives a snapshot taken under the monitor.
     */
    val occupiedList: MutableList<ProcessRecord> = mutableListOf()

    /**
     * 启动后的进程
     */
    val startedList: MutableList<ProcessRecord> = mutableListOf()

    /**
     * 当前运行的App, 先进先出
     */
    private val runningApp = ArrayList<String>()

    /**
     * 是否需要提前释放占位进程, 当剩余占位进程数量不多于 3 时,
     * 直接将 occupiedList 的队头进行kill()
     */
    var freeProcess = false

    /**
     * 是否自动进行空闲进程拉起
     */
    var autoStart = true

    /**
     * 自动拉起空闲进程是否使用异步线程拉活
     */
    var asyncExpand = true

    /**
     * 进程死亡的监听器
     */
    val listeners: MutableSet<(ProcessRecord) -> Unit> = LinkedHashSet()

    @Synchronized
    private fun refresh() {
    }

    /**
     * 启动异步扫描进程的后台线程
     */
    private fun startDetectThread(context: Context) {
        thread(name = "AsyncDetectExistsProcess") {
            PluginLogger.info("开始检测是否存在已启动的进程信息")
            checkExistingProcesses(context)
        }
    }

    /**
     * 检查系统中已经存在的进程
     */
    fun checkExistingProcesses(context: Context) {
        // The scan works on a snapshot, so no lock is held while calling other processes; count is
        // compared afterwards to see whether records left idleList during the scan, for instance
        // through attachProcess.
        val processList = synchronized(this@ProcessManager) { idleList.toList() }
        val count: Int = processList.size
        val activeProcessList =
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
        activeProcessList?.forEach { processInfo ->
            for (processRecord in processList) {
                val providerProcess = processRecord.providerProcess
                // Only idle records are matched, so a running stub whose record is already started
                // or occupied is not rebound.
                if (providerProcess == processInfo.processName) {
                    try {
                        PluginLogger.info("检测到已存在进程: ${processInfo.processName}, ${processInfo.pid}, 通过provider重新进行绑定: ${processRecord.providerInfo.authority}")
                        // Asks the stub process's provider to attach to this host pid again; if
                        // that throws, one of its stub activities is launched with the attach
                        // extra instead.
                        GameInitProvider.attach(processRecord.providerInfo.authority, Process.myPid())
                    } catch (ex: Throwable) {
                        PluginLogger.warn("进程无法通过Provider.attach 进行重新连接", ex)
                        PluginLogger.warn("通过Activity的方式来重新连接")
                        reattachByActivity(processInfo.processName)
                    }
                    break
                }
            }
        }
        // refresh
        if (count != idleList.size) {
            refresh()
            expandIdleProcesses()
        }
    }

    /**
     * 通过启动特定的Activity的方式来重新绑定
     */
    private fun reattachByActivity(processName: String) {
        val list = StubSelector.listStubActivities(
            processName, isTranslucent = false, isLandScape = false
        )
        // 只使用standard启动模式的Activity
        for (info in list) {
            // LAUNCH_MULTIPLE is the standard launch mode, which always creates a new instance;
            // stubs with any other launch mode are skipped, and only the first standard one is
            // started.
            if (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                continue
            }
            val intent = Intent()
            intent.setClassName(info.packageName, info.name)
            intent.putExtra("attach", true)
            // NEW_TASK is required when starting from a non-Activity context such as hostContext;
            // the other two flags keep the launch from animating or showing in recents.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            hostContext.startActivity(intent)
            PluginLogger.info("尝试通过启动Activity的方式来重新attach, $intent")
            break
        }
    }

    /**
     * 将应用程序添加到运行列表中
     * 检查并移除多余的应用程序进程
     */
    private fun trackRunningApp(pkg: String) {
        // A package already tracked keeps its original position, so the order reflects first
        // attach, not last use; packages flagged by isWearOrSystemPackage never count toward the
        // limit.
        if (!runningApp.contains(pkg) && !GoogleAssetInstaller.isWearOrSystemPackage(pkg)) {
            runningApp.add(pkg)
        }
        // Example: with [a, b, c] tracked, attaching d gives [a, b, c, d]; size 4 is above
        // MAX_RUNNING_APP 3, so a is removed and its processes killed, leaving [b, c, d].
        if (runningApp.size > MAX_RUNNING_APP) {
            runningApp.removeAt(0).also {
                PluginLogger.infoTagLast("runningApp.size:${runningApp.size}, kill $it")
                killPackageProcesses(it)
                refresh()
            }
        }
    }

    /**
     * 扩充空闲进程
     */
    private fun expandIdleProcesses() {
        if (!autoStart) {
            return
        }
        // 释放空闲进程
        releaseSpareProcess()
        // A started record with an empty pkg is a blank process that no app has attached to yet.
        val size = synchronized(this@ProcessManager) { startedList.toList() }.count { it.pkg.isEmpty() }
        PluginLogger.debugTagLast("当前剩余已启动空白进程数量:$size, 阈值为:$MAX_IDLE")
        // With MAX_IDLE 1: no blank process gives expand 1 and one start; one or more gives zero
        // or less and nothing starts.
        var expand = MAX_IDLE - size
        if (expand <= 0) {
            return
        }
        // The lambda captures expand, so the loop counts down the same variable whether it runs
        // here or on the background thread.
        val startTask = {
            while (expand-- > 0) {
                if (idleList.isEmpty()) {
                    PluginLogger.debugTagLast("idleList 列表为空, 无法启动新进程")
                    refresh()
                } else {
                    startIdleProcess()
                }
            }
        }
        // By default the starts run on a new thread, so the caller does not wait on provider
        // calls; with asyncExpand false the caller does.
        if (asyncExpand) {
            thread(name = "ExpendProcessAsync") {
                startTask()
            }
        } else {
            startTask()
        }
    }

    /**
     * 释放一些多余的空闲进程
     */
    private fun releaseSpareProcess() {
        // Example: with freeProcess on, four idle records do nothing, while three or fewer kill
        // the oldest occupied package to win back placeholders.
        val idleSize = idleList.size
        // 当前启用了提前释放进程的设置，并且当前剩余占位进程数量不多于 3
        if (freeProcess && idleSize <= MIN_IDLE) {
            // 当前被占用的进程列表存在数据，则尝试kill以获得多余的占位进程来使用
            if (occupiedList.size > 0) {
                PluginLogger.info("freeProcess 当前剩余占位进程数量:$idleSize")
                // killPackageProcesses clears every occupied record of the head's package and
                // returns them to idleList; it takes the same monitor, which is reentrant.
                synchronized(this@ProcessManager) {
                    occupiedList[0].apply {
                        killPackageProcesses(pkg)
                    }
                }
            }
        }
    }

    /**
     * 进程的Binder是否存活
     */
    private fun ProcessRecord.isRecordAlive(): Boolean = processCallback?.asBinder()?.isBinderAlive ?: false

    /**
     * remove process record from list
     */
    @Synchronized
    fun clearProcessRecord(processRecord: ProcessRecord, from: Int, immediately: Boolean = false) {
        PluginLogger.info("清除进程记录: $processRecord 对应的进程信息")
        // pid 0 means no process is recorded for the record, so the call returns before it is
        // added to idleList or listeners run; a later Binder death after an explicit kill is
        // ignored this way.
        if (processRecord.pid == 0) {
            PluginLogger.warn("对应的进程信息已清除, 忽略 $processRecord ")
            return
        }
        // remove process record in list.
        occupiedList.removeFilter { it == processRecord }
        startedList.removeFilter { it == processRecord }
        // 0 表示主动退出
        if (from == 0) {
            try {
                processRecord.processCallback?.kill(processRecord, immediately)
            } catch (ex: Throwable) {
                PluginLogger.infoTagLast("子进程已经死亡, 忽略processCallback.kill()调用的异常, $ex")
            }
        } else {
            // Any other value, such as the -1 from binderDied, means the process died on its own;
            // the first app task whose EXTRA_GAME_ACTIVITY_INFO names this package is finished to
            // drop its leftover activity stack.
            PluginLogger.infoTagLast("非主动退出, 清除遗留的Activity堆栈信息")
            try {
                val activityManager = hostContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                kotlin.run {
                    activityManager.appTasks.forEach { appTasks ->
                        val activityInfo = appTasks.taskInfo.baseIntent
                            .getParcelableExtra<ActivityInfo>("EXTRA_GAME_ACTIVITY_INFO")
                        if (activityInfo?.packageName == processRecord.pkg) {
                            PluginLogger.infoTagLast("清除堆栈:${appTasks.taskInfo}")
                            appTasks.finishAndRemoveTask()
                            return@run
                        }
                    }
                }
            } catch (e: Exception) {
                PluginLogger.warn("finishAndRemoveTask 执行失败", e)
            }
        }
        // idle process record.
        idleList.add(processRecord)
        // trigger death listener, cause this time process death.
        // 进程死亡触发回调
        listeners.toList().forEach { listener ->
            try {
                // Listeners run while the record still has its pkg and pid, since reset comes
                // afterwards; iterating a copy lets a throwing listener be removed during the
                // loop.
                listener.invoke(processRecord)
            } catch (e: Exception) {
                PluginLogger.errorWithCause("调用进程死亡监听错误:", e)
                // A listener that throws an Exception is dropped, so later deaths do not call it
                // again.
                listeners.remove(listener)
            }
        }
        // reset process info
        processRecord.reset()
        refresh()
    }

    /**
     * 将已经使用过的ProcessRecord放置到队尾, 重新进行使用
     */
    fun sortRecentProcessesToEnd(context: Context) {
        // Recent process set.
        val recentSet: MutableSet<String> = LinkedHashSet()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Up to 0x64 recent tasks are read; the EXTRA_STUB_PROCESS extra of each base intent names
        // the stub process that task used.
        @Suppress("DEPRECATION")
        manager.getRecentTasks(0x64, 0).apply {
            @Suppress("SENSELESS_COMPARISON")
            if (this != null) {
                forEach {
                    recentSet.add(it.baseIntent.getStringExtra("EXTRA_STUB_PROCESS") ?: "")
                }
            }
        }
        // Running process names are added too, so a stub that is alive but has no recent task also
        // counts as used.
        manager.runningAppProcesses?.forEach {
            recentSet.add(it.processName)
        }
        if (recentSet.isEmpty()) {
            return
        }
        PluginLogger.info("Move the matched ProcessRecord to last. $recentSet")
        var idleIndex = -1
        var swapTo = idleList.size - 1
        // Matching records are swapped to the tail, so removeAt(0) hands out unused stubs first.
        // Example: idle [A, B, C, D] with B recent: index 1 matches, B swaps with D to give [A, D,
        // C, B], swapTo becomes 2 and the index steps back so D is checked next; at index 2 the
        // loop ends.
        while (++idleIndex < swapTo && recentSet.isNotEmpty()) {
            val info = idleList[idleIndex]
            val process = info.providerProcess
            if (recentSet.contains(process)) {
                idleList[idleIndex] = idleList[swapTo]
                idleList[swapTo] = info
                PluginLogger.infoTagLast("Move ProcessRecord:$info to last")
                // The index steps back so the record just swapped in is examined; each matched
                // name leaves the set, which also ends the loop early once it is empty.
                swapTo--
                idleIndex--
                recentSet.remove(process)
            }
        }
        refresh()
    }

    /**
     * add process death listener.
     */
    @Synchronized
    fun addDeathListener(listener: (ProcessRecord) -> Unit) {
        listeners.add(listener)
    }

    /**
     * 启动一个空闲的进程, 在多个进程进行切换时，避免每次切换都需要进行等待进程的启动，降低打开游戏的时间
     */
    fun startIdleProcess(): Boolean {
        val idleProcess: ProcessRecord
        // Taking the head and adding it to startedList happen in one locked block, so two callers
        // never get the same record.
        synchronized(this@ProcessManager) {
            if (idleList.isEmpty()) {
                PluginLogger.warn("idleList 队列中的节点为空, 无法启动新的空进程")
                refresh()
                return false
            }
            idleProcess = idleList.removeAt(0)
            startedList.add(idleProcess)
        }
        PluginLogger.info("启动新进程, 使用:$idleProcess 作为新进程的占位")
        // The provider call runs outside the monitor, which attachProcess needs in order to record
        // the pid reported by the new process.
        try {
            // The default, empty pkg and processName start a blank process for later reuse.
            GameInitProvider.init(idleProcess.providerInfo.authority, pid = Process.myPid(), startParam = Bundle())
        } catch (ex: Exception) {
            PluginLogger.errorWithCause("游戏进程启动失败 ${idleProcess.providerInfo.authority}", ex)
        }
        // 进程未启动成功时重置进程记录
        if (idleProcess.pid == 0) {
            // pid still 0 after init means no pid was recorded, so the record goes back to the
            // tail of idleList.
            synchronized(this@ProcessManager) {
                idleProcess.reset()
                startedList.remove(idleProcess)
                idleList.add(idleProcess)
                PluginLogger.warn("进程启动失败, 重置进程记录信息:$idleProcess")
            }
            return false
        }
        // A successful start lowers the idle count, which can make releaseSpareProcess kill the
        // oldest occupied package.
        releaseSpareProcess()
        return true
    }

    /**
     * 启动指定包名下的进程
     */
    fun launchProcessInternal(
        pkg: String, processName: String = pkg, startParam: Bundle = Bundle()
    ): Boolean {
        PluginLogger.info("启动包名为:$pkg, 进程名为:$processName 的进程")
        val processRecord: ProcessRecord
        synchronized(this@ProcessManager) {
            // Checks occupiedList first, then startedList, for the first record running this pkg
            // and processName or any blank one; a blank record earlier in a list wins over an
            // exact match later in it.
            val info =
                findRecord { list ->
                    list.firstOrNull {
                        (it.pkg == pkg && it.processName == processName) || it.pkg.isEmpty()
                    }
                }
            if (info == null) {
                PluginLogger.debugTagLast("没有找到与:$pkg 相关的进程")
                if (idleList.isEmpty()) {
                    PluginLogger.warn("idleList 列表为空无法使用占位进程")
                    refresh()
                    return false
                }
                // With no match, the head of idleList is moved into startedList, as in
                // startIdleProcess.
                processRecord = idleList.removeAt(0).also { startedList.add(it) }
            } else {
                PluginLogger.infoTagLast("使用已经存在的进程 $info")
                processRecord = info
            }
            // The names are set under the lock before init, so the record no longer looks blank to
            // other lookups.
            processRecord.apply {
                this.pkg = pkg
                this.processName = processName
            }
        }
        try {
            PluginLogger.info("invoke GameInitProvider.init(${processRecord.providerInfo.authority}, $pkg, $processName)")
            GameInitProvider.init(
                processRecord.providerInfo.authority, pkg, processName, Process.myPid(), startParam
            ).apply {
                PluginLogger.info("invoke GameInitProvider.init result:${string()}")
            }
        } catch (ex: Exception) {
            PluginLogger.errorWithCause("游戏进程启动失败", ex)
        }
        // 进程未启动成功时重置进程记录
        if (processRecord.pid == 0) {
            synchronized(this@ProcessManager) {
                processRecord.reset()
                startedList.remove(processRecord)
                idleList.add(processRecord)
                PluginLogger.info("进程启动失败, 重置进程记录信息:$processRecord")
            }
            return false
        }
        // The names are written again because attachProcess may call reset() on this record while
        // init is in progress.
        processRecord.apply {
            this.pkg = pkg
            this.processName = processName
            PluginLogger.info("使用:$processRecord 作为新进程的占位")
        }
        releaseSpareProcess()
        return true
    }

    /**
     * 保存宿主Context, 并整理和拉起占位进程
     */
    override fun attach(context: Context) {
        // Order matters: hostContext first, since idleList's lazy initializer reads it; then
        // recently used stubs move to the tail before any process is started from the head; then
        // the background scan and reserve expansion.
        hostContext = context
        sortRecentProcessesToEnd(context)
        startDetectThread(context)
        expandIdleProcesses()
    }

    /**
     * attach 当前的进程对应的包名信息
     */
    @Synchronized
    override fun attachApp(stubProcessName: String, pkg: String, processName: String) {
        PluginLogger.info("接收到游戏启动信息: stubProcessName:$stubProcessName, pkg:$pkg, processName:$processName")
        // Searches occupiedList, then startedList, removing the match, and falls back to idleList,
        // so the record ends up only in occupiedList.
        val processRecord =
            findRecord { list ->
                list.removeFilter { it.providerProcess == stubProcessName }
            } ?: run {
                PluginLogger.warnTagLast("attachApp 无法从已启动进程找到占位进程名称为:$stubProcessName 的 GameInitProvider配置")
                idleList.removeFilter { it.providerProcess == stubProcessName }
            } ?: run {
                PluginLogger.warnTagLast("attachApp 无法找到占位进程名称为:$stubProcessName 的 GameInitProvider配置")
                refresh()
                return
            }
        processRecord.pkg = pkg
        processRecord.processName = processName
        // occupied
        occupiedList.add(processRecord)

        refresh()
        // Runs last because it may kill the oldest tracked package, clearing records while the
        // monitor is still held.
        trackRunningApp(pkg)
        PluginLogger.info("更新进程信息: $processRecord")
    }

    /**
     * attach 当前进程对应的Pid信息
     */
    @Synchronized
    override fun attachProcess(pid: Int, stubProcessName: String, callback: IProcessCallback) {
        PluginLogger.info("接收到进程启动信息: pid:$pid, stubProcessName:$stubProcessName")
        // The record is removed from whichever list holds it and added to startedList, so a
        // restarted occupied process drops back to started until attachApp runs again.
        val record =
            findRecord { list ->
                list.removeFilter { it.providerProcess == stubProcessName }
            } ?: idleList.removeFilter { it.providerProcess == stubProcessName } ?: run {
                PluginLogger.warnTagLast(
                    "attachProcess 无法找到占位进程名称为:$stubProcessName 的 GameInitProvider配置,\n"
                )
                refresh()
                return
            }
        PluginLogger.info("查找到对应的进程记录信息 $record")
        startedList.add(record)
        // A different non-zero pid means the stub restarted; e.g. stored 1200 and reported 1350
        // resets the record before 1350 is stored.
        if (record.pid > 0 && record.pid != pid) {
            PluginLogger.info("进程记录的pid:${record.pid}与当前pid:${pid} 不同, 则为进程闪退重启")
            record.reset()
        }
        record.pid = pid
        record.processCallback = callback
        record.startTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

        // binderDied arrives on a Binder thread, so the recipient takes the monitor before
        // touching the lists.
        callback.asBinder()
            .linkToDeath(object : IBinder.DeathRecipient {
                override fun binderDied() {
                    PluginLogger.info("接收到Binder的死亡通知, 进程pid为:${record.pid}")
                    synchronized(this@ProcessManager) {
                        // The identity check ignores the death of an older process once a newer
                        // callback has taken the record; -1 selects the task cleanup branch of
                        // clearProcessRecord.
                        if (record.processCallback?.asBinder() === callback.asBinder()) {
                            clearProcessRecord(record, -1)
                        }
                    }
                }
            }, 0)

        refresh()
        PluginLogger.info("更新进程信息: $record")
    }

    /**
     * 获取一个空闲的进程
     */
    override fun getCachedProcess(pkg: String, processName: String): ProcessRecord? {
        // Starts a process synchronously if needed, then tops up the blank-process reserve, since
        // the returned record may have been the blank one.
        return getOrStartProcess(pkg, processName, true).also {
            expandIdleProcesses()
        }
    }

    /**
     * Delegates explicitly to ProcessController's getName implementation.
     */
    override fun getName(): String {
        return super<ProcessController>.getName()
    }

    /**
     * 获取当前已经启动的进程
     */
    override fun getRunningProcess(pkg: String, processName: String): ProcessRecord? {
        // Reads only occupied records, so a started process whose app has not called attachApp yet
        // is not found.
        return occupiedListCopy.firstOrNull {
            it.pkg == pkg && it.processName == processName
        }
    }

    /**
     * 判断当前包应用是否已经启动
     */
    fun isRunning(pkg:String):Boolean{
        // True only if an occupied record for pkg has a live callback Binder; a record without a
        // callback counts as not running.
        occupiedList.toList().forEach {
            if (it.pkg == pkg){
                if (it.isRecordAlive()){
                    return true
                }
            }
        }
        return false
    }

    /**
     * 判断特定的包和进程是否已经启动
     */
    override fun isRunning(pkg: String, processName: String): Boolean =
        getRunningProcess(pkg, processName)?.isRecordAlive() ?: false

    /**
     * kill all started process.
     */
    @Synchronized
    fun killAllProcess() {
        // Both lists are copied because clearProcessRecord removes from them; every record,
        // occupied ones first, ends up in idleList.
        occupiedList.toList().forEach {
            clearProcessRecord(it, 0)
        }
        startedList.toList().forEach {
            clearProcessRecord(it, 0)
        }
    }

    /**
     * 根据pkg, processName进行进程获取
     *
     * @param syncStart 如果当前预启动的空闲进程不存在，是否立即同步启动一个进程实例
     */
    fun getOrStartProcess(
        pkg: String,
        processName: String,
        syncStart: Boolean = false
    ): ProcessRecord? {
        PluginLogger.debugTagLast("pkg:$pkg, processName:$processName, syncStart:$syncStart")
        val caches =
            synchronized(this@ProcessManager) {
                // Takes the first record, in occupiedList then startedList, whose processName
                // equals the request or is empty; pkg is not compared, and the record is renamed
                // under the lock.
                findRecord({ list ->
                    list.firstOrNull {
                        (it.processName == processName || it.processName.isEmpty())
                    }
                })?.also {
                    it.pkg = pkg
                    it.processName = processName
                }
            }
        if (caches != null) {
            PluginLogger.debugTagLast("返回预启动的进程 $caches")
            return caches
        }

        if (!syncStart) {
            PluginLogger.debugTagLast("Can not found cached process by getStartedProcess(), syncStart:$syncStart, return null")
            return caches
        } else {
            PluginLogger.warn("不存在预启动的进程, 同步启动一个空闲进程")
            // The retry passes false, so at most one extra process is started and the recursion
            // stops after one level.
            startIdleProcess()
            return getOrStartProcess(pkg, processName, false)
        }
    }

    /**
     * 获取进程是否处于后台运行的状态, 如果进程不存在也返回true
     */
    fun isProcessBackground(pkg: String, processName: String): Boolean {
        // This only reads occupied records, so a missing record returns true.
        return getRunningProcess(pkg, processName)?.processCallback?.isBackground ?: true
    }

    /**
     * 进程消亡时进行触发
     */
    override fun registerProcessCallback(callback: IProcessCallback) {
        // Each registration adds another listener, so a callback registered twice is told twice;
        // one whose kill throws an Exception is dropped by clearProcessRecord.
        addDeathListener {
            callback.kill(it, false)
        }
    }

    /**
     * 启动一个使用指定包名的空闲进程
     */
    override fun startProcess(pkg: String?) {
        // A null or empty pkg starts a blank process; otherwise pkg also serves as the process
        // name.
        if (!pkg.isNullOrEmpty()) {
            launchProcessInternal(pkg)
        } else {
            startIdleProcess()
        }
    }

    /**
     * 启动指定包名为的进程
     */
    override fun startProcessWithBundle(pkg: String, bundle: Bundle) {
        launchProcessInternal(pkg, startParam = bundle)
    }

    /**
     * 通过一个推断器对被占用的进程列表和已启动的进程列表进行查找，一般用来搜索当前的进程
     */
    @Synchronized
    fun findRecord(
        finder: (MutableList<ProcessRecord>) -> ProcessRecord?,
    ): ProcessRecord? =
        finder(occupiedList)?.also {
            // This return leaves findRecord itself, so a hit in occupiedList skips startedList; a
            // finder that removes its match changes only the first list where it matched.
            PluginLogger.debugTagLast("occupiedList 已存在进程:$it")
            // Match the occupied process.
            return it
        } ?: finder(startedList)?.also {
            PluginLogger.debugTagLast("startedList 已存在进程:$it")
            // Match the started process.
            return it
        }

    private const val PLUGIN_AUTHORITY_SUFFIX = ".pluginGame.GameInitProvider"

    /**
     * 判断是否为插件对应的占位Provider
     */
    fun isPluginAuthority(authority: String): Boolean = authority.contains(PLUGIN_AUTHORITY_SUFFIX)

    /**
     * 根据特定的包名进行进程管控, 移除指定的进程信息
     */
    @Synchronized
    fun killPackageProcesses(pkg: String, immediately: Boolean = false) {
        PluginLogger.info("清除包名为:$pkg 的进程")
        refresh()
        // Matching occupied records are removed before clearProcessRecord runs, so its own removal
        // finds nothing there; started records of the same pkg are left alone.
        occupiedList.removeAllFilter {
            it.pkg == pkg
        }.also {
            PluginLogger.info("待移除的进程记录:$it")
            it.forEach { record ->
                clearProcessRecord(record, 0, immediately)
            }
        }
    }
}
