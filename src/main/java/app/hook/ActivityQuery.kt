/*
 * Maps a hosted package's activities, services and providers onto stub components declared by the
 * host app, so that launches and bindings go through the host's own manifest entries.
 * registerStubComponents must run first: it queries the host package for stubs and groups them by
 * stub process name into processStubs. Each select method first returns a binding ProcessRegistry
 * already holds for the target. Otherwise it picks a stub in the target's cached stub process, or,
 * when no process is cached, in the first process by sorted name that has one, and registers the
 * binding. When no stub fits, the activity, provider and non-single-process service paths throw
 * HookStateException.
 */
package app.hook

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.RemoteException
import com.m4399.module_runtime.server.pm.IPackageManager
import java.lang.reflect.Proxy
import java.util.TreeMap

object ActivityQuery {
    /**
     * Appended to the host package name, this forms the intent category that stub activities and
     * services must declare for registerStubComponents to find them.
     */
    private const val CATEGORY_SUFFIX = ".category.app.stub"
    private const val TAG = "StubProcess"

    /**
     * Used to query the host package for stubs, to resolve intent types, and read by
     * ProcessCacheInitializer for the key of the parsed host APK.
     */
    var context: Context = AppRuntime.instance.getHostContext()
    
    /**
     * Packages that were once launched with an intent whose type contains "noAffinity". Entries
     * are never removed, and a package is appended again on each such launch, so the marking holds
     * for the life of the process.
     */
    private val noAffinityPackages = ArrayList<String>()
    
    // 缓存解析后的APK信息
    private val parsedApkMap: HashMap<String, AppPackage> by lazy(ProcessCacheInitializer)
    
    /**
     * Stub process name to its stubs. Because this is a TreeMap, the fallback loops over its keys
     * try processes in sorted name order.
     */
    private val processStubs = TreeMap<String, ProcessStubs>()

    /**
     * Reads processName only after ProcessRegistry.fillProcessName has run on the info, and
     * creates the group on first sighting. addProvider and addService follow the same steps for
     * their own types.
     */
    private fun addActivity(activityInfo: ActivityInfo) {
        ProcessRegistry.fillProcessName(activityInfo)
        var stub = processStubs[activityInfo.processName]
        if (stub == null) {
            stub = ProcessStubs()
            processStubs[activityInfo.processName] = stub
        }
        stub.addActivity(activityInfo)
    }

    private fun addProvider(providerInfo: ProviderInfo) {
        ProcessRegistry.fillProcessName(providerInfo)
        var stub = processStubs[providerInfo.processName]
        if (stub == null) {
            stub = ProcessStubs()
            processStubs[providerInfo.processName] = stub
        }
        stub.addProvider(providerInfo)
    }

    private fun addService(serviceInfo: ServiceInfo) {
        ProcessRegistry.fillProcessName(serviceInfo)
        var stub = processStubs[serviceInfo.processName]
        if (stub == null) {
            stub = ProcessStubs()
            processStubs[serviceInfo.processName] = stub
        }
        stub.addService(serviceInfo)
    }

    /**
     * Walks the candidates for the given window style in stub name order. In plugin mode it
     * accepts only stubs with launchMode 0 and affinity type 0. Otherwise a stub's launchMode must
     * equal the target's, and its affinity type must be 0 exactly when the package is marked
     * noAffinity. The first matching stub with no registered activity wins. If the last candidate
     * in the list matches but is taken and has launchMode 0, it is shared anyway. Example: with
     * three candidates all taken, null is returned unless the third one matches.
     */
    private fun selectActivityFromStub(
        target: ActivityInfo,
        stubProcessName: String,
        isTranslucent: Boolean,
        isLandScape: Boolean,
        sourceIntent: Intent?
    ): ActivityInfo? {
        val isPlugin = target.taskAffinity == AdPluginManager.getPluginPkgName2()
                && sourceIntent?.component?.packageName == AdPluginManager.getPluginPkgName2()
        // This marks the package on the first such intent and affects every later selection for
        // it, including ones with no source intent.
        if (sourceIntent != null && sourceIntent.type != null && sourceIntent.type!!.contains("noAffinity")) {
            noAffinityPackages.add(target.packageName)
        }
        val hasNoAffinity = noAffinityPackages.contains(target.packageName)
        Logger2.debug("selectStubActivityInfo", "fetchActivityInfo: intent $sourceIntent ${target.packageName}")
        val key = AppRuntime.instance.getMetaPrefix() + ".stub.affinity.type"
        val stubInfoList = listStubActivities(stubProcessName, isTranslucent, isLandScape)
        Logger2.info(
            "$TAG:fetchActivityInfo isPluginTask $isPlugin ,noTask $hasNoAffinity ,key " + key
                    + " ,infoSize " + stubInfoList.size + ", stubInfoList " + stubInfoList
        )
        var index = 0
        for (stubInfo in stubInfoList) {
            if (isPlugin) {
                // Mutates the caller's intent, so the plugin activity does not start in a new
                // task. The flag is cleared even when no stub ends up being chosen.
                if (sourceIntent!!.flags.hasFlag(FLAG_ACTIVITY_NEW_TASK)) {
                    sourceIntent.flags = sourceIntent.flags and FLAG_ACTIVITY_NEW_TASK.inv()
                }
                Logger2.info("$TAG:fetchActivityInfo metaData ${stubInfo.metaData}, stubInfo.metaData[key] ${stubInfo.metaData[key]}")
                // metaData[key] is a boxed lookup: a stub without this meta-data gives null, never
                // equals 0, and so is never taken here.
                if (stubInfo.metaData[key] == 0 && stubInfo.launchMode == 0) {
                    if (!ProcessRegistry.hasActivity(stubInfo)) {
                        ProcessRegistry.registerActivity(stubInfo, target)
                        Logger2.info("$TAG:fetchActivityInfo1 $stubInfo")
                        return stubInfo
                    } else if (index == stubInfoList.size - 1 && stubInfo.launchMode == 0) {
                        ProcessRegistry.registerActivity(stubInfo, target)
                        Logger2.info("$TAG:fetchActivityInfo2 ")
                        return stubInfo
                    }
                }
            } else if (hasNoAffinity == (stubInfo.metaData[key] == 0) && stubInfo.launchMode == target.launchMode) {
                if (!ProcessRegistry.hasActivity(stubInfo)) {
                    ProcessRegistry.registerActivity(stubInfo, target)
                    return stubInfo
                } else if (index == stubInfoList.size - 1 && stubInfo.launchMode == 0) {
                    ProcessRegistry.registerActivity(stubInfo, target)
                    return stubInfo
                }
            }
            index++
        }
        return null
    }

    /**
     * Returns the first provider stub of the process by authority order and registers it without
     * checking whether it is already bound, so several targets can share one provider stub. The
     * result is null only when the process has no provider stubs.
     */
    private fun fetchProviderInfo(target: ProviderInfo, stubProcessName: String): ProviderInfo? {
        val stubInfos = getProviderInfos(stubProcessName)
        for (stubInfo in stubInfos) {
            ProcessRegistry.registerProvider(stubInfo, target)
            return stubInfo
        }
        return null
    }

    /**
     * Returns the first service stub by name that ProcessRegistry has not bound yet, or null when
     * every one is taken.
     */
    private fun fetchServiceInfo(target: ServiceInfo, stubProcessName: String): ServiceInfo? {
        val stubInfos = getServiceInfos(stubProcessName)
        for (stubInfo in stubInfos) {
            if (!ProcessRegistry.hasService(stubInfo)) {
                ProcessRegistry.registerService(stubInfo, target)
                return stubInfo
            }
        }
        return null
    }

    /**
     * The process name must be a key of processStubs, or the !! throws. The same holds for
     * getServiceInfos, findActivityInfo and listStubActivities.
     */
    private fun getProviderInfos(processName: String): Collection<ProviderInfo> =
        processStubs[processName]!!.providers.values

    private fun getServiceInfos(processName: String): Collection<ServiceInfo> =
        processStubs[processName]!!.services.values

    /**
     * With isSingleProcess set, the method only reuses an existing binding and returns null
     * instead of allocating a new stub.
     */
    private fun selectStubServiceInfo(target: ServiceInfo, isSingleProcess: Boolean): ServiceInfo? {
        Logger2.debug(TAG, "selectStubServiceInfo $target")
        val stubInfo = ProcessRegistry.findTargetService(target)
        if (stubInfo != null) {
            Logger2.debug(TAG, "selectStubServiceInfo return used stub info: $stubInfo")
            return stubInfo
        }
        Logger2.debug(TAG, "selectStubServiceInfo return  null")
        if (isSingleProcess) return null
        val cachedProcessName = getCachedProcessName(target.packageName, target.processName)
        Logger2.debug(
            TAG,
            "cachedProcessName " + cachedProcessName
                    + " ,targetInfo " + target + " , targetInfo packageName :" + target.packageName
                    + " , targetInfo processName :" + target.processName
        )
        // With no cached process, every stub process is tried in sorted order before it gives up.
        if (cachedProcessName == null) {
            Logger2.warn("selectStubServiceInfo cachedProcessName get null")
            for (processName in processStubs.keys) {
                val providerInfo = fetchServiceInfo(target, processName)
                if (providerInfo != null) {
                    return providerInfo
                }
            }
            throw HookStateException("没有可用的StubService了")
        }
        // With a cached process, only that process is searched, and running out of stubs there
        // throws instead of falling back to other processes.
        val providerInfo = fetchServiceInfo(target, cachedProcessName)
        if (providerInfo == null) {
            Logger2.warn("fetchServiceInfo, providerInfo get null")
            throw HookStateException("单进程配置的StubService不够用了")
        }
        Logger2.debug(TAG, "fetchServiceInfo, providerInfo: $providerInfo")
        return providerInfo
    }

    /**
     * Returns null when ProcessManager has no record for the pair, and callers then search every
     * stub process.
     */
    fun getCachedProcessName(packageName: String, processName: String): String? =
        ProcessManager.getCachedProcess(packageName, processName)?.providerProcess

    fun findActivityInfo(processName: String, stubActivityName: String): ActivityInfo? {
        val stub = processStubs[processName]!!
        for (info in stub.activities.values) {
            if (info.name == stubActivityName) {
                return info
            }
        }
        return null
    }

    /**
     * Filters by the stub's activity type meta-data: opaque portrait takes 0 or 10, translucent
     * portrait 1 or 11, translucent landscape 2 or 12, and opaque landscape 3 or 13. Stubs lacking
     * the key match none of these. The list comes back in stub name order.
     */
    fun listStubActivities(
        processName: String,
        isTranslucent: Boolean,
        isLandScape: Boolean
    ): List<ActivityInfo> {
        val stub = processStubs[processName]!!
        val list = ArrayList<ActivityInfo>()
        val key = AppRuntime.instance.getMetaPrefix() + ".stub.activity.type"
        for (item in stub.activities.values) {
            if (isLandScape) {
                if (isTranslucent) {
                    if (item.metaData[key] == 2 || item.metaData[key] == 12) {
                        list.add(item)
                    }
                } else if (item.metaData[key] == 3 || item.metaData[key] == 13) {
                    list.add(item)
                }
            } else if (isTranslucent) {
                if (item.metaData[key] == 1 || item.metaData[key] == 11) {
                    list.add(item)
                }
            } else if (item.metaData[key] == 0 || item.metaData[key] == 10) {
                list.add(item)
            }
        }
        return list
    }

    /**
     * Must run before any selection, since the select methods assume processStubs is filled.
     * Running it again adds nothing new, because ProcessStubs keeps the first entry for each key.
     */
    fun registerStubComponents() {
        val packageName = context.packageName
        val packageManager = context.packageManager
        val intent = Intent("android.intent.action.MAIN")
        intent.addCategory("$packageName$CATEGORY_SUFFIX")
        intent.setPackage(packageName)
        // If the package manager query throws, stubs are resolved from the parsed host APK
        // instead. Touching parsedApkMap here runs its lazy initializer.
        val activities: MutableList<ResolveInfo> = try {
            packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA)
        } catch (e: Exception) {
            PackageQueryFallback.resolveActivities(
                context, intent, parsedApkMap,
                null, PackageManager.GET_META_DATA.toLong(), 0
            ).toMutableList()
        }
        for (resolveInfo in activities) {
            addActivity(resolveInfo.activityInfo)
        }
        var services: MutableList<ResolveInfo>
        try {
            services = packageManager.queryIntentServices(intent, 0)
        } catch (e: Exception) {
            services = PackageQueryFallback.resolveServices(
                context, intent,
                parsedApkMap, null, 0L, 0
            ).toMutableList()
        }
        for (resolveInfo in services) {
            addService(resolveInfo.serviceInfo)
        }
        // Providers have no fallback, so an exception from getPackageInfo propagates to the
        // caller.
        val packageInfo = packageManager.getPackageInfo(
            packageName, PackageManager.GET_PROVIDERS
        )
        if (packageInfo.providers != null && packageInfo.providers!!.size > 0) {
            for (providerInfo in packageInfo.providers!!) {
                if (providerInfo.authority != null && isStubAuthority(providerInfo.authority)) {
                    addProvider(providerInfo)
                }
            }
        }
    }

    fun isStubAuthority(authority: String): Boolean = authority.contains(".pluginGame.ContentProviderStub")

    /**
     * Translucency counts windowIsTranslucent or windowShowWallpaper. For example, a landscape
     * activity that shows the wallpaper draws from stubs of type 2 or 12.
     */
    fun selectStubActivityInfo(gameActivityInfo: ActivityInfo, intent: Intent? = null): ActivityInfo {
        Logger2.debug(
            TAG,
            "selectStubActivityInfo gameActivityInfo.taskAffinity:" + gameActivityInfo.taskAffinity + ", intent:" + intent
        )
        val stubInfo = ProcessRegistry.findTargetActivity(gameActivityInfo)
        if (stubInfo != null) {
            Logger2.debug(TAG, "return cached stubActivityInfo: $stubInfo")
            return stubInfo
        }
        val windowInfo = ThemeAttributeCache.getWindowInfo(gameActivityInfo, intent)
        val isTranslucent = windowInfo.windowIsTranslucent || windowInfo.windowShowWallpaper
        val isLandScape = windowInfo.isLandScape
        val cachedProcessName = getCachedProcessName(gameActivityInfo.packageName, gameActivityInfo.processName)
        if (cachedProcessName == null) {
            for (processName in processStubs.keys) {
                val activityInfo = selectActivityFromStub(
                    gameActivityInfo, processName,
                    isTranslucent, isLandScape, intent
                )
                if (activityInfo != null) {
                    Logger2.debug("selectStubActivityInfo3", activityInfo.name)
                    return activityInfo
                }
            }
            throw HookStateException("没有可用的StubActivity了")
        }
        val activityInfo = selectActivityFromStub(
            gameActivityInfo, cachedProcessName,
            isTranslucent, isLandScape, intent
        ) ?: throw HookStateException("单进程配置的activity不够用了")
        Logger2.debug("selectStubActivityInfo2", activityInfo.name)
        return activityInfo
    }

    /**
     * Providers also try every process after the cached one. Since fetchProviderInfo ignores
     * occupancy, any process with at least one provider stub yields a result.
     */
    @Throws(RemoteException::class)
    fun selectStubProviderInfo(targetInfo: ProviderInfo): ProviderInfo {
        Logger2.verbose(TAG, "selectStubProviderInfo: $targetInfo")
        val stubInfo = ProcessRegistry.findTargetProvider(targetInfo)
        if (stubInfo != null) {
            return stubInfo
        }
        val cachedProcessName = getCachedProcessName(targetInfo.packageName, targetInfo.processName)
        if (cachedProcessName != null) {
            val providerInfo = fetchProviderInfo(targetInfo, cachedProcessName)
            if (providerInfo != null) {
                return providerInfo
            }
        }
        for (processName in processStubs.keys) {
            val providerInfo = fetchProviderInfo(targetInfo, processName)
            if (providerInfo != null) {
                return providerInfo
            }
        }
        throw HookStateException("没有可用的StubProvider了")
    }

    /**
     * An explicit component is looked up directly. An implicit intent is resolved through the
     * remote IPackageManager, using the type resolved through the content resolver. The result is
     * null when nothing resolves. mustInProcess is passed on as isSingleProcess, so with true only
     * an existing binding is returned.
     */
    fun selectStubServiceInfoByIntent(intent: Intent, mustInProcess: Boolean = false): ServiceInfo? {
        val resolveInfo: ResolveInfo?
        var targetService: ServiceInfo?
        if (intent.component != null) {
            targetService = PackageQuery.findServiceInfo(intent.component!!, 0L)
        } else {
            val serviceManager = GameServiceHolder
            val simpleName = IPackageManager::class.java.simpleName
            val remotePackageManager: IPackageManager
            // In the server process the binder must already be published in serviceCache.
            // Elsewhere a retrying proxy is built once and reused from retryBinderCache, which
            // RetryingManagerProxy.backoff walks to drop stale remotes.
            if (AppMonitor.isServerProcess()) {
                val binder = serviceManager.serviceCache[simpleName] as IBinder?
                    ?: throw IllegalStateException("No service published for: $simpleName")
                remotePackageManager = binder as IPackageManager
            } else {
                var cached = serviceManager.retryBinderCache[simpleName]
                if (cached == null) {
                    // proxy that fetches the binder again through the retry handler
                    val binderFactory = ManagerBinderFactory(serviceManager, simpleName)
                    cached = Proxy.newProxyInstance(
                        IPackageManager::class.java.classLoader,
                        arrayOf<Class<*>>(IPackageManager::class.java),
                        RetryingManagerProxy(serviceManager, binderFactory, IPackageManager::class.java, binderFactory)
                    ) as IPackageManager
                    serviceManager.retryBinderCache[simpleName] = cached
                }
                remotePackageManager = cached as IPackageManager
            }
            resolveInfo = remotePackageManager.resolveService(
                intent,
                intent.resolveTypeIfNeeded(context.contentResolver), 0L, 0
            )
            targetService = resolveInfo?.serviceInfo
        }
        if (targetService != null) {
            targetService = selectStubServiceInfo(targetService, mustInProcess)
        }
        Logger2.debug(TAG, "selectStubServiceInfoByIntent $intent, result:$targetService")
        return targetService
    }

    /**
     * Holds the stubs of one process in maps sorted by key. Activities and services are keyed by
     * class name and providers by authority, and for duplicate keys the first registration is
     * kept.
     */
    class ProcessStubs {
        val activities = TreeMap<String, ActivityInfo>()
        val services = TreeMap<String, ServiceInfo>()
        val providers = TreeMap<String, ProviderInfo>()

        fun addActivity(activityInfo: ActivityInfo) {
            if (!activities.containsKey(activityInfo.name)) {
                activities[activityInfo.name] = activityInfo
            }
        }

        fun addProvider(providerInfo: ProviderInfo) {
            if (!providers.containsKey(providerInfo.authority)) {
                providers[providerInfo.authority] = providerInfo
            }
        }

        fun addService(serviceInfo: ServiceInfo) {
            if (!services.containsKey(serviceInfo.name)) {
                services[serviceInfo.name] = serviceInfo
            }
        }
    }
}
