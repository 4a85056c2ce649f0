/*
 * Reports usage, start and install statistics for hosted games by posting signed requests from
 * background threads. Behaviour data goes to its own endpoint through uploadUserInfo. Every other
 * report builds rows of four strings and passes them to sendStats, which turns each row into one
 * JSON line. The two start flags let application and activity start reports go out at most once
 * while this object lives. Network and reflection failures are logged and swallowed, so callers
 * never get an error from a report.
 */
package app.hook

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.m4399.module_runtime.exception.InstallFailureException
import com.pm.api.AppManager
import kotlin.concurrent.thread
import org.json.JSONObject

object PluginLifecycleTracker {
    val instance: PluginLifecycleTracker
        get() = this

    /**
     * Each flag is set before sending, so a later call returns early even if that upload fails.
     */
    private var appStartSent = false
    private var activityStartSent = false

    fun uploadUserInfo(hostContext: Context, gameContext: Context, processName: String) {
        Thread {
            try {
                val httpUtil = HttpUtil
                // Without a network, nothing is gathered or sent.
                if (!httpUtil.isNetworkAvailable(hostContext)) {
                    PluginLogger.info("没有网络不上传")
                    return@Thread
                }

                val gamePackageInfo = gameContext.packageManager.getPackageInfo(gameContext.packageName, 0)
                // The host's package info is looked up through the game's package manager, and its
                // version name fills appVersionName.
                val hostPackageInfo = gameContext.packageManager.getPackageInfo(hostContext.packageName, 0)

                val appInfo = AppInfo(
                    context = gameContext,
                    gamePackageName = gameContext.packageName,
                    gameProcess = processName,
                    gameVersionName = gamePackageInfo.versionName,
                    gameName = GameCrashReporter.getGameName(),
                    appVersionName = hostPackageInfo.versionName
                )

                // UploadInfo's toString output is the request body posted below.
                val info = UploadInfo(
                    2,
                    hostContext,
                    GameCrashReporter.crashProcessInfo,
                    ReportPayload(
                        null,
                        DeviceInfo(gameContext),
                        appInfo
                    )
                )

                httpUtil.postSigned(
                    "https://sandbox.stats.example/report-behaviour.html",
                    info.toString()
                )
            } catch (e: Throwable) {
                // Any failure, including a package that cannot be found, is only logged.
                PluginLogger.warn("uploadUserInfo error", e)
            }
        }.start()
    }

    fun reportEvent(hostContext: Context, level1: String, levelName: String, level2: String, level3: String) {
        sendStats(hostContext, arrayOf(level1, levelName, level2, level3))
    }

    /**
     * Each row must hold at least four strings, with indexes 0 to 3 mapping to level1, levelName,
     * level2 and level3. A shorter row throws, and the whole batch is then dropped with a warning.
     * Rows are joined with newlines, so three rows make a three-line body sent in one request.
     */
    fun sendStats(hostContext: Context, vararg array: Array<String>) {
        Thread {
            try {
                val jsonList = array.joinToString("\n") { statArray ->
                    JSONObject().apply {
                        put("level1", statArray[0])
                        put("levelName", statArray[1])
                        put("level2", statArray[2])
                        put("level3", statArray[3])
                        // Every row also carries the appid derived from the host package name and
                        // a fixed SDK version string.
                        put("appid", HostConstants.getSignatureKey(hostContext.packageName))
                        put("sdkVersionName", "1.6.347")
                    }.toString()
                }
                HttpUtil.postSigned(
                    "https://sandbox.stats.example/report-event.html",
                    jsonList
                )
            } catch (e: Throwable) {
                PluginLogger.warn("uploadStartModeInfo error $e", e)
            }
        }.start()
    }

    /**
     * Sends two rows: an overall result row keyed "All" and a per-game row keyed by pkg.
     */
    fun reportActivityStart(pkg: String) {
        if (activityStartSent) return
        activityStartSent = true
        sendStats(
            AppContextHolder.getContext(),
            arrayOf("StartResultStat", "游戏启动结果统计", "All", "Activity"),
            arrayOf("StartGameResultStat", "单游戏启动结果统计", pkg, "Activity")
        )
    }

    fun reportApplicationStart(pkg: String) {
        if (appStartSent) return
        appStartSent = true
        sendStats(
            AppContextHolder.getContext(),
            arrayOf("StartResultStat", "游戏启动结果统计", "All", "Application"),
            arrayOf("StartGameResultStat", "单游戏启动结果统计", pkg, "Application")
        )
    }

    fun reportGameStart(packageName: String, gameBundle: Bundle, wrapper: AppManager) {
        thread(name = "stat") {
            // Only startMode 1 counts as shortcut; a missing key reads as -1 and becomes normal.
            val startMode = if (gameBundle.getInt("startMode", -1) == 1) "shortcut" else "normal"
            val bit = detectBitness(wrapper, packageName)
            val processState = if (AppProcessInfo.isBackground()) "background" else "foreground"

            // Sends seven rows in one request. sendStats starts its own thread, so this "stat"
            // thread only gathers the values.
            sendStats(
                AppContextHolder.getContext(),
                arrayOf("StartGameInfo", "游戏启动统计", "startMode", startMode),
                arrayOf("StartGameInfo", "游戏启动统计", "bit", bit),
                arrayOf("StartGameInfo", "游戏启动统计", "processState", processState),
                arrayOf("StartGameInfo", "游戏启动统计", "deviceVersion", Build.VERSION.SDK_INT.toString()),
                arrayOf("StartGameInfo", "游戏启动统计", "bit-processState", "$bit-$processState"),
                arrayOf("StartResultStat", "游戏启动结果统计", "All", "starting"),
                arrayOf("StartGameResultStat", "单游戏启动结果统计", packageName, "starting")
            )
        }
    }

    /**
     * Runs on the caller's thread until sendStats, building three rows on success and six on
     * failure. For example, a failed install of a 32-bit game in the background adds bit=32,
     * processState=background and result=failure. It then adds the same bit and state rows under
     * InstallFailure, plus the cause type.
     */
    fun reportInstall(packageName: String, wrapper: AppManager, exception: InstallFailureException?) {
        val statList = ArrayList<Array<String>>()
        val bit = detectBitness(wrapper, packageName)
        statList.add(arrayOf("InstallGame", "游戏安装统计", "bit", bit))

        val processState = if (AppProcessInfo.isBackground()) "background" else "foreground"
        statList.add(arrayOf("InstallGame", "游戏安装统计", "processState", processState))
        statList.add(arrayOf("InstallGame", "游戏安装统计", "result", if (exception == null) "success" else "failure"))

        if (exception != null) {
            statList.add(arrayOf("InstallFailure", "游戏失败统计", "bit", bit))
            statList.add(arrayOf("InstallFailure", "游戏失败统计", "processState", processState))
            statList.add(arrayOf("InstallFailure", "游戏失败统计", "cause", exception.causeType.toString()))
        }

        sendStats(AppContextHolder.getContext(), *statList.toTypedArray())
    }

    /**
     * Any error thrown by is64Bit is reported as "64".
     */
    private fun detectBitness(wrapper: AppManager, packageName: String): String {
        return try {
            if (wrapper.is64Bit(packageName)) "64" else "32"
        } catch (e: Throwable) {
            "64"
        }
    }
}
