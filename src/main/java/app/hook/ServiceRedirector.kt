/*
 * Routes plugin service intents to host stub services. redirectToStub resolves a plugin service
 * and picks a stub through StubSelector. It records the stub's name against the real ServiceInfo
 * and returns an intent that targets the stub while carrying the original intent in
 * EXTRA_GAME_INTENT. The start, bind, query and redirect entry points share this mapping, and
 * getTargetService reads it back to find the real service. Running-service lists are also
 * rewritten so callers see plugin package and process names.
 */
package app.hook

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo

object ServiceRedirector {
    /**
     * Captured when the object is first used, so AppRuntime must already be initialised by then.
     */
    private val context = AppRuntime.instance.context
    private const val TYPE_ACTIVITY = 2
    private const val TYPE_SERVICE = 4
    /**
     * Keyed by stub class name, so a later redirect to the same stub replaces the earlier real
     * service.
     */
    var stubServices = hashMapOf<String, ServiceInfo>()

    /**
     * Always targets StubVpnService, passing the original intent and the type as extras.
     */
    private fun wrapProxyIntent(intent: Intent, type: Int): Intent {
        return Intent(context, StubVpnService::class.java).apply {
            putExtra("EXTRA_GAME_INTENT", intent)
            putExtra("com_m4399_runtime_extra_type", type)
            putExtra("com_m4399_runtime_extra_action", "PendingIntent")
        }
    }

    fun redirectService(service: Intent): Intent? {
        val targetIntent = redirectToStub(service)
        return targetIntent
    }

    /**
     * Redirects only when the intent resolves, names its package explicitly and that package is a
     * plugin. A type other than the two constants returns null.
     */
    private fun resolveRedirect(
        intent: Intent,
        type: Int,
    ): Intent? {
        when (type) {
            TYPE_ACTIVITY -> {
                if (PluginPackageManager2.resolveActivityInfo(intent) != null && intent.`package` != null) {
                    if (PluginPackageManager2.isPluginPackage(intent.`package`!!)) {
                        return wrapProxyIntent(intent, type)
                    }
                }
            }
            TYPE_SERVICE -> {
                if (PluginPackageManager2.resolveServiceInfo(intent, 0L) != null && intent.`package` != null) {
                    if (PluginPackageManager2.isPluginPackage(intent.`package`!!)) {
                        return wrapProxyIntent(intent, type)
                    }
                }
            }
        }
        return null
    }

    /**
     * Replaces matching elements in place and reports whether any were replaced. A null list
     * returns false.
     */
    fun redirectIntents(
        intents: MutableList<Intent>?,
        type: Int,
    ): Boolean {
        var hasRedirect = false
        intents?.forEachIndexed { index, intent ->
            val proxy = resolveRedirect(intent, type)
            if (proxy != null) {
                intents[index] = proxy
                hasRedirect = true
            }
        }
        return hasRedirect
    }

    /**
     * Drops entries that do not come from plugin processes or that have no registered target
     * process. The entries that remain get their process, and when known their package, swapped
     * for the plugin's own.
     */
    fun getRunningPluginServices(
        maxNum: Int,
        flags: Int,
    ): MutableList<ActivityManager.RunningServiceInfo> {
        val activityManager = ActivityManagerNativeReflector.getDefault()
        val runningServices = (IActivityManagerRef::class.java.decode(activityManager) as IActivityManagerRef).getServices(maxNum, flags)
        val iterator = runningServices.iterator()
        while (iterator.hasNext()) {
            val it = iterator.next()
            if (!AppMonitor.isAppPluginProcess(it.process)) {
                iterator.remove()
                continue
            }
            val process = ProcessRegistry.getTargetProcess(it.process)
            if (process == null) {
                iterator.remove()
                continue
            }
            // Both lookups use the stub process name, so they must run before it.process is
            // overwritten below.
            val packageName = ProcessRegistry.getTargetPackage(it.process)
            if (packageName != null) {
                it.service =
                    ComponentName(packageName, it.service.className) // 被插件调用 getServices 时，欺骗调用 process
            }
            it.process = process // 欺骗调用 process
        }
        return runningServices
    }

    private fun redirectToStub(service: Intent): Intent? {
        val serviceInfo = PluginPackageManager2.resolveServiceInfo(service, 0L)
        if (serviceInfo != null) {
            if (PluginPackageManager2.isPluginPackage(serviceInfo.packageName)) {
                val pluginServiceInfo = StubSelector.selectStubServiceInfoByIntent(
                    service,
                )
                PluginLogger.verbose("replaceIntentToReal selectStubServiceInfoByIntent : $pluginServiceInfo")
                if (pluginServiceInfo != null) {
                    // The mapping is stored before the stub intent is returned, so
                    // getTargetService can find the real service once the stub starts.
                    stubServices[pluginServiceInfo.name] = serviceInfo
                    return Intent().apply {
                        flags = service.flags
                        action = service.action
                        setClassName(pluginServiceInfo.packageName, pluginServiceInfo.name)
                        putExtra("EXTRA_GAME_INTENT", service)
                    }
                }
            }
        }
        return null
    }

    fun redirectForStart(service: Intent): Intent? {
        val targetIntent = redirectToStub(service)
        return targetIntent
    }

    /**
     * On success it returns the plugin's real component, not the stub's. It returns null when the
     * service cannot be resolved, is not a plugin, has no free stub, or is refused because the app
     * is in the background.
     */
    fun startStubService(service: Intent): ComponentName? {
        val serviceInfo = PluginPackageManager2.resolveServiceInfo(service, 0L)
        if (serviceInfo == null) {
            PluginLogger.logTagged("startService", "resolveServiceInfo is null")
            return null
        }
        if (!PluginPackageManager2.isPluginPackage(serviceInfo.packageName)) {
            PluginLogger.logTagged(
                "startService",
                "${serviceInfo.packageName} isPluginPackage false",
            )
            return null
        }
        val pluginServiceInfo = StubSelector.selectStubServiceInfoByIntent(service)
        PluginLogger.verbose("startService selectStubServiceInfoByIntent : $pluginServiceInfo")
        if (pluginServiceInfo == null) {
            return null
        }
        stubServices[pluginServiceInfo.name] = serviceInfo
        val intentWrapper = Intent().apply {
            flags = service.flags
            action = service.action
            setClassName(pluginServiceInfo.packageName, pluginServiceInfo.name)
            putExtra("EXTRA_GAME_INTENT", service)
        }
        return try {
            context.startService(intentWrapper)
            ComponentName(serviceInfo.packageName, serviceInfo.name)
        } catch (e: Throwable) {
            // 尝试后台启动服务时抛出异常 Not allowed to start service; the platform's refusal carries
            // the reason itself, a wrapped one in its cause
            val msg = e.message ?: e.cause?.message
            if (msg != null && msg.contains("app is in background")) {
                PluginLogger.warn("当前进程${AppMonitor.processName}为后台进程无法启动Service", e)
                null
            } else {
                // Any refusal other than the background restriction is passed on to the caller.
                throw e
            }
        }
    }

    /**
     * Returns 1 only when the stub was actually stopped, and -2 on every other path.
     */
    fun stopStubService(service: Intent): Int {
        PluginLogger.verbose("stopService :$service")
        val serviceInfo = PluginPackageManager2.resolveServiceInfo(service, 0L)
        if (serviceInfo != null) {
            if (PluginPackageManager2.isPluginPackage(serviceInfo.packageName)) {
                val pluginServiceInfo = StubSelector.selectStubServiceInfoByIntent(
                    service,
                    true,
                )
                PluginLogger.verbose("stopService selectStubServiceInfoByIntent : $pluginServiceInfo")
                if (pluginServiceInfo != null) {
                    val intentWrapper = Intent().apply {
                        flags = service.flags
                        action = service.action
                        setClassName(pluginServiceInfo.packageName, pluginServiceInfo.name)
                        putExtra("EXTRA_GAME_INTENT", service)
                    }
                    val stopped = context.stopService(intentWrapper)
                    PluginLogger.verbose("stopService $intentWrapper, $stopped")
                    if (stopped) {
                        // Only a successful stop removes the stub-to-plugin pairing from
                        // ProcessRegistry.
                        ProcessRegistry.removeService(pluginServiceInfo, serviceInfo)
                        return 1
                    }
                }
            }
        }
        return -2
    }

    fun redirectForBind(service: Intent): Intent? {
        val proxy = redirectToStub(service)
        return proxy
    }

    fun redirectForQuery(service: Intent): Intent? {
        return redirectToStub(service)
    }

    /**
     * Returns null for a stub that no redirect has recorded.
     */
    fun getTargetService(stubServiceInfo: ServiceInfo): ServiceInfo? {
        PluginLogger.verbose("ActiveServices:getTargetService ${stubServiceInfo.name}")
        return stubServices[stubServiceInfo.name]
    }
}
