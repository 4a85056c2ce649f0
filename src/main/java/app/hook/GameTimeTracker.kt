/*
 * Tracks play time per package in a GameStatisticsBean.txt file in that package's user data
 * directory, tied to one pid. onProcessChanged starts a record for a package's main process and
 * reports and deletes any record left by another pid. resumeTracking stamps a start time and
 * pauseTracking adds elapsed time, both through delayed tasks that share the isPaused flag. Any
 * I/O or decode failure is swallowed.
 */
package app.hook

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object GameTimeTracker {
    val instance: GameTimeTracker
        get() = this

    /**
     * A single thread, so tasks passed to it run one at a time in posting order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Starts true so that the first resume stamps gameTimeFlag.
     */
    private var isPaused = true

    private fun readRecord(pkg: String): GameStatisticsBean? {
        return try {
            val file = File(DataDirs.getUserDataDir(pkg), "GameStatisticsBean.txt")
            if (file.exists()) GameStatisticsBean.codec.decode(file.readText()) else null
        } catch (_: Throwable) { null }
    }

    private fun writeRecord(bean: GameStatisticsBean) {
        try {
            File(DataDirs.getUserDataDir(bean.packageName), "GameStatisticsBean.txt")
                .writeText(GameStatisticsBean.codec.encode(bean))
        } catch (_: Throwable) {}
    }

    private fun reportAndDelete(bean: GameStatisticsBean) {
        // Only sessions over 60,000 ms are reported, rounded to minutes: 150,000 ms gives 2.5,
        // which rounds to "3min".
        if (bean.gameTime > 60_000L) {
            val pkgName = bean.packageName
            val minutes = bean.gameTime / 60_000L
            val dateStr = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis()))
            PluginLifecycleTracker.instance.reportEvent(
                AppConfig2.hostContext, "GameInfo", "游戏信息统计",
                "GameTime", "${Math.round(bean.gameTime.toDouble() / 60000)}min"
            )
        }
        // Runs whether or not the session was reported, so short sessions are dropped silently.
        File(DataDirs.getUserDataDir(bean.packageName), "GameStatisticsBean.txt").delete()
    }

    fun onProcessChanged(packageName: String, processName: String, pid: Int) {
        try {
            // Only a main process (name equal to package) of a package other than the host is
            // tracked.
            if (packageName != processName || packageName == AppConfig2.getHostPackageName()) return
            val existing = readRecord(packageName)
            if (existing != null) {
                // A record with the same pid means this process is already tracked.
                if (existing.pid == pid) return
                reportAndDelete(existing)
            }
            writeRecord(GameStatisticsBean(packageName, pid))
            // After 10 s, adds time only if the record still belongs to this pid and tracking is
            // not paused.
            postDelayedOnMain(this, 10000L) {
                val record = readRecord(packageName)
                if (record != null && record.pid == pid && !isPaused) {
                    record.updateGameTime()
                    writeRecord(record)
                }
            }
        } catch (_: Throwable) {}
    }

    fun pauseTracking(packageName: String) {
        postDelayedOnMain(executor, 20L) {
            try {
                PluginLogger.debug("lyh_refreshTime", "timestop $isPaused")
                if (AppProcessInfo.isBackground()) {
                    val record = readRecord(packageName)
                    isPaused = true
                    // Throws when no record file exists, and that is caught below.
                    record!!.updateGameTime()
                    writeRecord(record)
                }
            } catch (_: Throwable) {}
        }
    }

    fun resumeTracking(packageName: String) {
        postDelayedOnMain(executor, 20L) {
            var record: GameStatisticsBean?
            try {
                record = readRecord(packageName)
                val pid = AppConfig2.processId
                /**
                 * A pid of 0 leaves the stored record untouched.
                 */
                if (pid == 0) return@postDelayedOnMain
                if (record != null) {
                    if (record.pid != pid) {
                        reportAndDelete(record)
                        record = GameStatisticsBean(packageName, pid)
                    }
                } else {
                    record = GameStatisticsBean(packageName, pid)
                }
               PluginLogger.debug("lyh_refreshTime", "timeresume $isPaused")
                /**
                 * Only stamps and writes when paused, so repeated resumes keep the first start
                 * time.
                 */
                if (isPaused) {
                    record.gameTimeFlag = System.currentTimeMillis()
                    isPaused = false
                    writeRecord(record)
                }
            } catch (_: Throwable) {}
        }
    }
}
