/*
 * Maps game activities onto host stub activities and back. toStubIntent resolves the game
 * ActivityInfo through PackageQuery and hands it to buildStubIntent, which asks StubSelector for a
 * stub and wraps the original Intent inside a new Intent addressed to that stub. removeActivity
 * drops a mapping from ProcessRegistry, and restoreStubInfo re-registers stub-to-game pairs when
 * running in a process other than the recorded one.
 */
package app.hook

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Process.myPid
import java.util.HashMap

object ActivityStubResolver {

    /**
     * Read once when the object is initialised; later changes to AppContextHolder.hostContext are
     * not picked up here.
     */
    private var hostContext = AppContextHolder.hostContext

    fun removeActivity(intent: Intent) {
        // Does nothing if the intent resolves to no game activity.
        val pkgActivityInfo: ActivityInfo = PackageQuery.resolveActivityInfo(intent) ?: return
        ProcessRegistry.removeActivity(pkgActivityInfo)
    }

    /**
     * 倘若当前进程 ID 与游戏 Activity 所在进程 ID 不同，则从游戏进程中恢复 Activity 标识信息。
     * @param gameActivityInfo 游戏 Activity 的描述信息。
     * @param pid 最后已知的游戏进程 ID。
     * @param activityMap 来自游戏进程的 Activity 镜像信息映射表。
     */
    fun restoreStubInfo(gameActivityInfo: ActivityInfo, pid: Int, activityMap: HashMap<String, String>) {
        if (myPid() == pid) {
            return
        }
        PluginLogger.log("Process pid changed, restore ActivityStubInfo from game process:$activityMap")
        val processName = StubSelector.getCachedProcessName(gameActivityInfo.packageName, gameActivityInfo.processName)
        if (processName == null) {
            PluginLogger.warn(
                "Can not getCachedProcessName(${gameActivityInfo.packageName}, ${gameActivityInfo.processName}) from ProcessManagerService"
            )
            return
        }

        // Each entry maps a game activity class name (key) to a stub activity name (value); pairs
        // where either side cannot be found are skipped silently.
        activityMap.forEach { entry ->
            val component = ComponentName(gameActivityInfo.packageName, entry.key)
            val gameInfo = PackageQuery.getActivityInfo(component, 0L, 0)
            val stubInfo = StubSelector.findActivityInfo(processName, entry.value)
            if (gameInfo != null && stubInfo != null) ProcessRegistry.registerActivity(stubInfo, gameInfo)
        }
    }

    /**
     * 将游戏 [Intent] 转换为适用于特定进程的[代理Intent]
     * @param intent 原始游戏 [Intent]
     * @return 升级后的[代理Intent]，或未在已安装游戏中找到对应组件时返回 null
     */
    fun toStubIntent(intent: Intent): Intent? {
        val pkgActivityInfo: ActivityInfo? = PackageQuery.resolveActivityInfo(intent)
        if (pkgActivityInfo == null) {
            PluginLogger.warn("Can not resolveActivityInfo from $intent")
            return null
        }
        return buildStubIntent(intent, pkgActivityInfo)
    }

    fun buildStubIntent(intent: Intent, gameActivityInfo: ActivityInfo): Intent {
        val stubActivityInfo = StubSelector.selectStubActivityInfo(gameActivityInfo, intent)
        PluginLogger.log("selectStubActivityInfoByIntent game intent:$intent, stubInfo :$stubActivityInfo")
        val stubComponentName = ComponentName(stubActivityInfo.packageName, stubActivityInfo.name)
        // cloneFilter keeps action, data, type, categories, package and component but not extras
        // or flags, so flags are copied back and the full original travels as EXTRA_GAME_INTENT.
        val replaceIntent =
            intent.cloneFilter().apply {
                component = stubComponentName
                // 重新设置 Intent 的 flags 以保持与原始游戏 Intent 一致
                flags = intent.flags
                putExtra("EXTRA_GAME_INTENT", intent)
                // The package is set to the host so the intent targets the stub inside the host
                // app.
                setPackage(hostContext.packageName)
                putExtra("EXTRA_GAME_PROCESS", gameActivityInfo.processName)
                putExtra("EXTRA_STUB_PROCESS", stubActivityInfo.processName)
                PluginLogger.log("replaceFakeIntent game intent :${this}")
            }
        return replaceIntent
    }
}
