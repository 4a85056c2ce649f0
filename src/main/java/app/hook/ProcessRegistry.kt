/*
 * Keeps a registry, keyed by stub process name, of which target components run in which stub
 * components and processes. Each register method fills a missing stub process name from its
 * package, creates a ProcessRecord for that name on first use and adds the stub/target pair. The
 * find methods go the other way: they scan records for a target process name, then read the stub
 * entry keyed by the target component's name or authority. onProcessInit registers one pair and
 * returns the target process name. Every method shares the one TreeMap.
 */
package app.hook

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ComponentInfo
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.text.TextUtils
import java.util.HashMap
import java.util.TreeMap

object ProcessRegistry {
    const val TAG = "ActiveProcess"

    /**

     注册并更新ActivityInfo

     @param stubInfo Stub组件信息
     @param targetInfo 目标组件信息 */
    fun registerActivity(stubInfo: ActivityInfo, targetInfo: ActivityInfo){ //按stub进程分别维护一系列Activity映射
        fillProcessName(stubInfo) //填充默认进程名
        // The filled name is the map key, so a stub whose processName was null or empty is filed
        // under its package name.
        val stubProcessName = stubInfo.processName
        // 通过Stub名获取ProcessRecord对象
        var stubProcess = processes[stubProcessName]
        // The first component registered for a stub process creates its record. Later ones reuse
        // it, so one record collects every activity, provider and service of that stub process.
        if (stubProcess == null) {
            stubProcess = ProcessRecord()
            processes[stubProcessName] = stubProcess
        }
        stubProcess.addActivity(stubInfo,targetInfo) //添加映射关系
    }

    fun registerProvider(stubInfo: ProviderInfo,targetInfo: ProviderInfo) {      //按stub进程分别维护一系列Provider映射
        fillProcessName(stubInfo) //填充默认进程名
        val stubProcessName = stubInfo.processName
        //通过Stub名获取ProcessRecord对象
        var stubProcess = processes[stubProcessName]
        if (stubProcess == null) {
            stubProcess = ProcessRecord()
            processes[stubProcessName] = stubProcess
        }
        stubProcess.addProvider(stubInfo,targetInfo) //添加映射关系
    }

    /**

     注册并且更新ServiceInfo信息
     @param stubInfo Stub组件信息
     @param targetInfo 目标组件信息 */
    fun registerService(stubInfo: ServiceInfo,targetInfo: ServiceInfo) {      //按stub进程分别维护一系列Service映射
        fillProcessName(stubInfo) //填充默认进程名
        val stubProcessName = stubInfo.processName
        //通过Stub名获取ProcessRecord对象
        var stubProcess = processes[stubProcessName]
        if (stubProcess == null) {
            stubProcess = ProcessRecord()
            processes[stubProcessName] = stubProcess
        }
        stubProcess.addService(stubInfo,targetInfo) //添加映射
    }

    /**
     * Mutates the info in place. A processName of null or "" with packageName pkg.a becomes pkg.a,
     * while a non-empty processName is left as is.
     */
    fun fillProcessName(targetInfo: ComponentInfo) {
        if (TextUtils.isEmpty(targetInfo.processName)) {
            targetInfo.processName = targetInfo.packageName
        }
    }

    /**
     * Rewrites the system's running-process list to show plugin targets. It drops entries that are
     * not plugin processes or whose stub name has no record. Each kept entry gets the target
     * process name and, when known, a one-package pkgList.
     */
    fun getRunningProcesses(): List<ActivityManager.RunningAppProcessInfo> {
        val activityManager = AppContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var infos = activityManager.runningAppProcesses
        val it = infos.iterator()
        while (it.hasNext()) {
            val info = it.next()
            if (!AppProcessInfo.isAppPluginProcess(info.processName)) {
                it.remove()
                continue
            }
            // The lookup uses the stub process name as the system reports it, so it matches only
            // records filed under that same filled name.
            val targetProcess = getTargetProcess(info.processName)
            if (targetProcess!=null) {
                val pkg = getTargetPackage(info.processName)
                if (pkg!=null) {
                    info.pkgList = arrayOf(pkg)
                }
                // Renaming comes after the package lookup because both lookups key on the stub
                // name that this line replaces.
                info.processName = targetProcess
            } else {
                it.remove()
            }
        }

        return infos
    }

    fun findTargetActivity(targetInfo: ActivityInfo): ActivityInfo?{

        var stubProcessName = targetInfo.processName
        stubProcessName = findStubProcessName(stubProcessName)

        // The target's processName is first translated to its stub process. The stub activity is
        // then read by the target activity's class name, giving null when either step finds
        // nothing.
        return stubProcessName?.let { processes[it]?.stubActivities?.get(targetInfo.name) }
    }

    /**
     * 获取StubProcess

     @param targetProcessName TargetProcess
     @return stubProcess */
    fun findStubProcessName(targetProcessName: String): String? {
        // Scans in TreeMap key order, so when several stub processes host the same target process,
        // the alphabetically first stub name wins.
        for (process in processes.values) {
            if (TextUtils.equals(process.targetProcessName , targetProcessName)) {
                return process.stubProcessName
            }
        }
        return null
    }


    fun findTargetProvider(targetInfo: ProviderInfo): ProviderInfo?{

        var stubProcessName = targetInfo.processName
        stubProcessName = findStubProcessName(stubProcessName)
        return stubProcessName?.let { processes[it]?.stubProviders?.get(targetInfo.authority) }
    }

    fun findTargetService(targetInfo: ServiceInfo): ServiceInfo? {
        var stubProcessName = targetInfo.processName
        stubProcessName = findStubProcessName(stubProcessName)

        return stubProcessName?.let { processes[it]?.stubServices?.get(targetInfo.name) }
    }

//获取目标进程的包名

    fun getTargetPackage(stubProcessName: String): String? {
        val stubProcess = processes[stubProcessName]
        return if (stubProcess != null) {
            stubProcess.targetPackageName
        } else null
    }

    fun getTargetProcess(stubProcessName: String): String?{
        val stubProcess = processes[stubProcessName]
        if (stubProcess != null) {
            return stubProcess.targetProcessName
        }
        return null
    }

    /**
     * Stale records are dropped only after this has registered ProcessRemover with ProcessManager.
     */
    fun removeStaleEntries(){
        ProcessManager.addDeathListener(ProcessRemover)
    }

    /**
     * Matches by stub class name among the values of the record for the stub's processName. That
     * name is used unfilled here, so a name filled at registration matches only if the caller
     * passes the filled value.
     */
    fun hasActivity(stubInfo: ActivityInfo): Boolean {
        val stubActivities = processes[stubInfo.processName]?.stubActivities
        if (stubActivities != null) {
            for (activityInfo in stubActivities.values) {
                if (activityInfo.name.equals(stubInfo.name)) {
                    return true
                }
            }
        }
        return false
    }
    fun hasService(stubInfo: ServiceInfo): Boolean{
        val stubServices = processes[stubInfo.processName]?.stubServices
        if (stubServices != null) {
            for (serviceInfo in stubServices.values) {

                if (serviceInfo.name.equals(stubInfo.name)) {
                    return true
                }
            }
        }
        return false
    }

    fun containsProcess(stubName: String): Boolean {
        return processes.containsKey(stubName)
    }

    @Suppress("UNREACHABLE_CODE")
    fun onProcessInit(
        stubServiceInfo: ServiceInfo?,
        stubActivityInfo: ActivityInfo?,
        stubProviderInfo: ProviderInfo?,
        targetServiceInfo: ServiceInfo?,
        targetActivityInfo: ActivityInfo?,
        targetProviderInfo: ProviderInfo?
    ): String? {
       // Only the first non-null stub info is handled, in the order activity, service, provider.
       // Its target counterpart must be non-null, or the !! throws a NullPointerException.
       if (stubActivityInfo != null) {
           PluginLogger.debug(TAG,"onProcessInit $stubActivityInfo")
           registerActivity(stubActivityInfo, targetActivityInfo!!)
            // This is the name saved by the most recent successful add to that record.
            return getTargetProcess(stubActivityInfo.processName)
        } else if (stubServiceInfo != null) {
            PluginLogger.debug(TAG, "onProcessInit $stubServiceInfo")
            registerService(stubServiceInfo, targetServiceInfo!!)
            return getTargetProcess(stubServiceInfo.processName)
        } else if (stubProviderInfo != null) {
            PluginLogger.debug(TAG, "onProcessInit $stubProviderInfo")
            registerProvider(stubProviderInfo, targetProviderInfo!!)
            return getTargetProcess(stubProviderInfo.processName)
        }
        // With no stub info at all, the result is an empty string rather than null.
        return ""
    }

    fun removeActivity(targetInfo: ActivityInfo) {
        // Uses the target's process name as given, matching the unfilled name stored at registration.
        val targetProcessName = targetInfo.processName

        val stubProcessName = findStubProcessName(targetProcessName)
        if (stubProcessName != null) {
            processes[stubProcessName]?.removeActivity(targetInfo)
        }
    }

    /**
     * Unlike removeActivity, this keys by the stub's filled process name and also clears the
     * ServiceRedirector entry for the stub service.
     */
    fun removeService(stubInfo: ServiceInfo, targetInfo: ServiceInfo) {
        fillProcessName(stubInfo)
        processes[stubInfo.processName]?.removeService(stubInfo,targetInfo)
    }

    /**
     * Holds the mappings of one stub process. Each stub map and its target twin share keys: the
     * target's class name for activities and services, and its authority for providers.
     */
    class ProcessRecord internal constructor() {
        var targetProcessName: String? = null // 目标进程名
        var stubProcessName: String? = null // Stub进程名
        var targetPackageName: String? = null // 目标包名
        //组件和其Stub替身映射
        val stubActivities: MutableMap<String, ActivityInfo> = HashMap()
        val targetActivities: MutableMap<String, ActivityInfo> = HashMap()
        val stubProviders: MutableMap<String, ProviderInfo> = HashMap()
        val targetProviders: MutableMap<String, ProviderInfo> = HashMap()
        val stubServices: MutableMap<String, ServiceInfo> = HashMap()
        val targetServices: MutableMap<String, ServiceInfo> = HashMap()

        /**
         * These names are overwritten on every new mapping, so a record holding components of
         * several target processes reports only the last one registered.
         */
        private fun saveProcessNames(stubInfo: ComponentInfo, targetInfo: ComponentInfo) {
            targetPackageName = targetInfo.packageName
            targetProcessName = targetInfo.processName
            stubProcessName = stubInfo.processName
        }

        fun addActivity(stubInfo: ActivityInfo, targetInfo: ActivityInfo) {
            // A target name already present is ignored, so the first stub assigned to it stays,
            // and the process names are not updated.
            if (!targetActivities.containsKey(targetInfo.name)) {
                stubActivities[targetInfo.name] = stubInfo
                targetActivities[targetInfo.name] = targetInfo
                saveProcessNames(stubInfo,targetInfo)
            }
        }

        fun addProvider(stubInfo: ProviderInfo, targetInfo: ProviderInfo){
            if (!targetProviders.containsKey(targetInfo.authority)) {
                stubProviders[targetInfo.authority] = stubInfo
                targetProviders[targetInfo.authority] = targetInfo
                saveProcessNames(stubInfo,targetInfo)
            }
        }

        fun addService(stubInfo: ServiceInfo, targetInfo: ServiceInfo){
            if (!targetServices.containsKey(targetInfo.name)) {
                stubServices[targetInfo.name] = stubInfo
                targetServices[targetInfo.name] = targetInfo
                // Also puts stub name to target info into ServiceRedirector's shared map;
                // removeService takes it out again, so the two stay paired.
                ServiceRedirector.stubServices[stubInfo.name] = targetInfo
                saveProcessNames(stubInfo,targetInfo)
            }
        }

        fun removeActivity(targetInfo: ActivityInfo){
            targetActivities.remove(targetInfo.name)
            stubActivities.remove(targetInfo.name)
        }

        fun removeService(stubInfo: ServiceInfo, targetInfo: ServiceInfo) {
            targetServices.remove(targetInfo.name)
            stubServices.remove(targetInfo.name)
            ServiceRedirector.stubServices.remove(stubInfo.name)
        }
    }

    /**
     * Death listener that drops the registry entry keyed by the dead record's
     * providerInfo.processName; if no entry uses that name, nothing changes.
     */
    object ProcessRemover : (app.hook.ProcessRecord)->Unit {
        override fun invoke(p1: app.hook.ProcessRecord) {
            processes.remove(p1.providerInfo.processName)
        }
    }


    // <stubProcessName, ProcessRecord>
    private val processes: TreeMap<String, ProcessRecord> = TreeMap<String, ProcessRecord>()
}
