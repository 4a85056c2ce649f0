/*
 * Implements the activity-manager binder interface as one shared object that forwards most calls:
 * service calls go to ServiceRedirector, process queries go to ProcessRegistry and ProcessManager,
 * and activity starts go to ActivityStubResolver. It also keeps a per-package count of started
 * activities in runningCounts. startActivity raises the count, activityDestroyed lowers it, and a
 * process death listener drops it, so hasRunningPackage reflects those three paths. attach has to
 * run first, because it stores the context, registers stub components and installs that listener.
 */
package app.hook

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.text.TextUtils
import com.m4399.module_runtime.server.am.IActivityManager

object ActivityManagerService : IActivityManager.Stub(), ProcessController {
    const val TAG = "ActivityManagerService"

    /**
     * Null until attach stores the host context.
     */
    private var context: Context? = null
    /**
     * Maps package name to the number of activities started and not yet destroyed, and an absent
     * key means zero. Every access locks the map itself, because binder calls can arrive on
     * several threads alongside the death listener.
     */
    private val runningCounts = LinkedHashMap<String, Int>()
    override fun getName(): String {
        return "activity"
    }

    override fun initFor64() {
    }

    override fun attach(context: Context) {
        PluginLogger.debug(ActivityManagerService.TAG, "init")
        this.context = context
        StubSelector.registerStubComponents()
        ProcessRegistry.removeStaleEntries()
        // 进程死亡时移除其包名的计数
        ProcessManager.addDeathListener {
            // Removes the whole count, whatever its value, so a package whose process died reads
            // as not running even if no activityDestroyed calls arrived.
            synchronized(ActivityManagerService.runningCounts) { ActivityManagerService.runningCounts.remove(it.pkg) }
        }
    }

    override fun activityDestroyed(intent: Intent) {
        val packageName = intent.component?.packageName
        if (packageName != null) {
            this@ActivityManagerService.runningCounts.let {
                synchronized(it) {
                    if (it.containsKey(packageName)) {
                        // The non-null assertion holds because containsKey was checked under the
                        // same lock.
                        val count = it[packageName]!!
                        // With a count of 1 the entry is removed instead of being stored as 0, so
                        // hasRunningPackage turns false. A count of 3 becomes 2. Unknown packages
                        // are ignored, so counts never go negative.
                        if (count <= 1) {
                            this@ActivityManagerService.runningCounts.remove(packageName)
                        } else {
                            this@ActivityManagerService.runningCounts[packageName] = count - 1
                        }
                    }
                }
            }
        }
        // Runs even when the intent has no component and nothing was counted.
        ActivityStubResolver.removeActivity(intent)
    }

    override fun activityResumed(packageName: String) {
    }

    override fun activityStoped(packageName: String) {
    }

    override fun bindService(service: Intent): Intent? {
        return ServiceRedirector.redirectService(service)
    }

    fun hasRunningPackage(pkg: String): Boolean {
        // True exactly when the package has at least one counted activity.
        if (synchronized(this.runningCounts) { this.runningCounts.containsKey(pkg) }) {
            return true
        }
        return false
    }

    override fun getContentProvider(
        authority: String?,
        pluginProviderInfo: ProviderInfo?
    ): ProviderInfo? {
        var info = pluginProviderInfo
        // Without caller-supplied info the provider is resolved by authority, which then must be
        // non-null or the assertion throws.
        if (info == null) {
            info = PluginPackageManager2.resolveContentProvider(authority!!, 0L)
        }
        if (info != null) {
            // The stub clone is returned whether or not a process is launched below.
            val clone = StubSelector.selectStubProviderInfo(info)
            // Only the explicit-info path starts a process. A provider found by authority alone
            // never launches one here.
            if (pluginProviderInfo != null) {
                val pkg = pluginProviderInfo.packageName
                val processName = pluginProviderInfo.processName
                val record = ProcessManager.getRunningProcess(pkg, processName)
                // Launches only when no running record exists for this package and process-name
                // pair.
                if (record == null) {
                    PluginLogger.info("Start game process when invoking getContentProvider() with param 'pluginProviderInfo', which is similar to AMS")
                    ProcessManager.launchProcessInternal(pluginProviderInfo.packageName, pluginProviderInfo.processName)
                }
            }
            return clone
        }
        return null
    }

    override fun getIntentSender(intents: List<Intent>?, resultTo: Int): Boolean {
        return ServiceRedirector.redirectIntents(intents as MutableList<Intent>?, resultTo)
    }

    override fun getRunningAppProcesses(): List<ActivityManager.RunningAppProcessInfo> {
        return ProcessRegistry.getRunningProcesses()
    }

    override fun getServices(maxNum: Int, flags: Int): List<ActivityManager.RunningServiceInfo> {
        return ServiceRedirector.getRunningPluginServices(maxNum, flags)
    }

    override fun getTargetService(stubServiceInfo: ServiceInfo): ServiceInfo? {
        return ServiceRedirector.getTargetService(stubServiceInfo)
    }

    override fun onProcessInit(
        stubServiceInfo: ServiceInfo?,
        stubActivityInfo: ActivityInfo?,
        stubProviderInfo: ProviderInfo?,
        targetServiceInfo: ServiceInfo?,
        targetActivityInfo: ActivityInfo?,
        targetProviderInfo: ProviderInfo?
    ): String? {
        return ProcessRegistry.onProcessInit(
            stubServiceInfo, stubActivityInfo, stubProviderInfo,
            targetServiceInfo, targetActivityInfo, targetProviderInfo
        )
    }

    override fun peekService(service: Intent): Intent? {
        return ServiceRedirector.redirectForStart(service)
    }

    override fun publishService(service: Intent): Intent? {
        return ServiceRedirector.redirectForBind(service)
    }

    override fun startActivity(intent: Intent, pid: Int, activityMap: Map<*, *>?, processName: String?): Intent? {
        val p = intent.component?.packageName
        if (p != null) {
            // The count rises before resolution, so it is incremented even when this method
            // returns null below.
            synchronized(this.runningCounts) {
                if (this.runningCounts.containsKey(p)) {
                    val c = this.runningCounts[p]!!
                    this.runningCounts[p] = c + 1
                } else {
                    this.runningCounts[p] = 1
                }
            }
        }
        val activityInfo = PluginPackageManager2.resolveActivityInfo(intent)
        if (activityInfo == null) {
            PluginLogger.warn("Can not resolveActivityInfo from $intent")
            return null
        }
        // For a core package the host's own launch intent is returned in place of a stub intent.
        if (GoogleAssetInstaller.isCorePackage(activityInfo.packageName)) {
            val appRuntime = AppRuntime
            val packageManager = appRuntime.hostContext.packageManager
            val launchIntent = packageManager.getLaunchIntentForPackage(appRuntime.packageName)
            // getLaunchIntentForPackage returns null when the host has no launcher entry, and that
            // null is passed back to the caller.
            launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return launchIntent
        } else {
            // A multiprocess activity adopts the caller's process name when one is given. A null
            // or empty processName keeps the declared process.
            if (ActivityInfo.FLAG_MULTIPROCESS and activityInfo.flags != 0 && !TextUtils.isEmpty(processName)) {
                activityInfo.processName = processName
            }
            // activityMap must be a non-null HashMap, or the cast throws.
            ActivityStubResolver.restoreStubInfo(activityInfo, pid, activityMap as HashMap<String, String>)
            return ActivityStubResolver.buildStubIntent(intent, activityInfo)
        }
    }

    override fun startService(service: Intent): ComponentName? {
        return ServiceRedirector.startStubService(service)
    }

    override fun stopService(service: Intent): Int {
        return ServiceRedirector.stopStubService(service)
    }

    override fun unbindFinished(service: Intent): Intent? {
        return ServiceRedirector.redirectForQuery(service)
    }
}
