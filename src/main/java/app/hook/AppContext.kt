package app.hook

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.RemoteException
import android.util.Log
import android.widget.Toast
import com.m4399.module_runtime.server.process.IProcessCallback
import com.pm.api.DefaultAppManager
import com.pm.api.core.AppCallback
import java.io.File

object AppContext : HostBase(), ApplicationHost by AppConfig {

    var processAttached = false

    var appAttached = false

    var exited = false

    var serverPid = 0
    var serverUid = 0
    val externalStorageDir = Environment.getExternalStorageDirectory()
    val taskIds: MutableList<Int> = mutableListOf()

    val stringCache: MutableMap<String, String> = HashMap()

    /** The tokens of the game's activities, by task affinity. */
    val taskAffinityMap: MutableMap<String, ArrayList<Any>> = HashMap()

    // The forms that the callers of GameRuntime and ProcessInfo use.
    val INSTANCE: AppContext
        get() = this
    @JvmName("serverPidOf") fun getServerPid(): Int = serverPid
    val pid: Int
        get() = serverPid

    fun reconnectServices() = reconnect()

    @JvmName("packageNameOf") fun getPackageName(): String = packageName

    /** The game's context and application info, once initApplication has bound the game. */
    fun requireContext(): Context = AppConfig.context

    fun getApplicationInfo3(): ApplicationInfo = AppConfig.context.applicationInfo

    val application: Application
        get() = AppConfig.initialApplication!!
    val APPLICATION: Application
        get() = application
    val gameContext: Context
        get() = AppConfig.context
    val classLoader: ClassLoader
        get() = AppConfig.context.classLoader

    private fun resetEnv() {
        val state = AppConfig2
        state.activityThread.allApplications.clear()
        state.activityThread.packages.clear()

        val resourcesManager = ResourcesManagerWrapper.getResourcesManager()
        val sdk = Build.VERSION.SDK_INT
        // Android M and later, including the M preview
        if (sdk > 23 || (sdk == 23 && VersionCheck.previewSdkInt() > 0)) {
            resourcesManager.mResourceImpls?.clear()
            resourcesManager.mResourceReferences?.clear()
            resourcesManager.mActivityResourceReferences?.clear()
        } else {
            resourcesManager.mActiveResources?.clear()
        }
        // The UDID cache takes the full ABI list before SUPPORTED_ABIS is cut down below; swapping
        // these steps would cache only the 32- or 64-bit subset.
        DeviceUtils.instance.setUdidCache(Build.SUPPORTED_ABIS.joinToString(","))
        if (state.isIs64Bit) {
            setStaticFieldValue(Build::class.java, "SUPPORTED_ABIS", Build.SUPPORTED_64_BIT_ABIS)
        } else {
            setStaticFieldValue(Build::class.java, "SUPPORTED_ABIS", Build.SUPPORTED_32_BIT_ABIS)
        }
    }

    override fun onAttach(context: Context) {

        // Runs before the hooks below, which read and write framework internals by reflection.
        HiddenApiExemption.unlockHiddenApi(context)

        PluginHook.instance.initialize(context)

        PluginHook.instance.installBinderHook()

        MainLooperGuard.ensureLooperAlive()

        CrashHandler.guardThreadGroups()

        GameServiceHolder.logRemoteProxies()

        val start = System.nanoTime()
        HookInstaller2.instance.installAll(context)

        // Nanoseconds divided by 1E6 give milliseconds, e.g. 2,500,000 ns is logged as 2.5ms.
        PluginLogger.log("HookFactory  consume time ${(System.nanoTime() - start) / 1E6}ms", tag = "TimeConsumed")

        initRuntimeEnvironment()

        warmUpClasses()
    }

    @Throws(RemoteException::class)
    private fun initRuntimeEnvironment() {

        attachProcess2()

        // The app callback is registered only after the process attach succeeds, because
        // attachProcess2 throws before this line on failure.
        AppBridge.I.init(HostAppCallback())

        var start = System.nanoTime()
        fixSystemContentProviders()
        PluginLogger.log("fixSystemContentProviders  consume time ${(System.nanoTime() - start) / 1E6}ms", tag = "TimeConsumed")

        start = System.nanoTime()
        PathRedirect.init(hostContext)
        PluginLogger.log("StorageRedirect.init  consume time ${(System.nanoTime() - start) / 1E6}ms", tag = "TimeConsumed")

        start = System.nanoTime()
        resetEnv()
        PluginLogger.log("resetEnv  consume time ${(System.nanoTime() - start) / 1E6}ms", tag = "TimeConsumed")
    }

    private fun warmUpClasses() {
        val id = "1".replace("2", "").hashCode()
        val ii = AppBridge.I.getCallback().hashCode()

        val removeZero = AppAdState.prefs
        val removeZero2 = removeZero.hashCode()
        val removeOZ = CompatManager.isTransparentActivity("").hashCode()

    }

    fun reconnect() {
        PluginLogger.warnPlain("重新连接服务进程")
        try {
            // Only links that succeeded before are rebuilt, because both flags are set only after
            // their server calls return.
            if (processAttached) {
                attachProcess2()
            }
            if (appAttached) {
                attachAppToServer(packageName, processName)
            }
        } catch (e: Exception) {
            PluginLogger.warnWithCause("连接服务进程失败, 杀死当前进程", e)
            // A background process exits at once; a foreground one is checked again after 300 ms
            // and keeps running if still in the foreground.
            if (ProcessUtils.isBackground) {
                PluginLogger.warnPlain("当前为后台进程, 直接退出")
                exit()
            } else {
                PluginLogger.warnPlain("当前为前台进程, 300毫秒后直接退出")
                postDelayedOnMain(this, 300) {
                    if (ProcessUtils.isBackground) {
                        PluginLogger.warnPlain("300毫秒后仍处于后台, 直接退出")
                        exit()
                    } else {
                        PluginLogger.warnPlain("300毫秒后仍处于前台, 忽略")
                    }
                }
            }
        }
    }

    fun fixSystemContentProviders() {
        val sdk = Build.VERSION.SDK_INT

        // Setting the cached provider to null makes each Settings cache fetch a provider again on
        // its next lookup instead of reusing the one from before the hooks.
        for (settingsRef in arrayOf<Any?>(SettingsCompat.Global.cache, SettingsCompat.Secure.cache, SettingsCompat.System.cache)) {
            if (settingsRef == null) continue
            // Android O and later, including the O preview
            if (sdk > 25 || (sdk == 25 && VersionCheck.previewSdkInt() > 0)) {
                val cacheRef = SettingsCompat.NameValueCacheOreo::class.java.decode(settingsRef) as SettingsCompat.NameValueCacheOreo
                val refHolder = cacheRef.cache
                if (refHolder != null) {
                    val holderRef = SettingsCompat.ContentProviderHolder::class.java.decode(refHolder) as SettingsCompat.ContentProviderHolder
                    holderRef.provider = null
                }
            } else {
                val cacheRef = SettingsCompat.NameValueCache::class.java.decode(settingsRef) as SettingsCompat.NameValueCache
                cacheRef.provider = null
            }
        }

        // A null provider map returns from the whole method, but only after the settings caches
        // above have already been cleared.
        for ((_, value) in AppConfig2.activityThread.providerMap ?: return) {
            if (value == null) continue
            val clientRecordRef = ActivityThreadRef.ProviderClientRecordRef::class.java.decode(value) as ActivityThreadRef.ProviderClientRecordRef
            val providerHolder = clientRecordRef.holder ?: continue
            val localProvider = clientRecordRef.provider
            if (sdk > 25 || (sdk == 25 && VersionCheck.previewSdkInt() > 0)) {
                val holder = ContentProviderHolderWrapper::class.java.decode(providerHolder) as ContentProviderHolderWrapper
                // On this branch, providers from the host's own package keep their real provider;
                // the older branch below swaps in a stub for every record.
                if (holder.info.packageName == AppConfig2.packageName) continue
                val stub = ProviderHook.createStubProvider(AppConfig2.context, localProvider)
                clientRecordRef.provider = stub
                holder.provider = stub
            } else {
                val stub = ProviderHook.createStubProvider(AppConfig2.context, localProvider)
                clientRecordRef.provider = stub
                val holder = IActivityManagerRef.ContentProviderHolderRef::class.java.decode(providerHolder) as IActivityManagerRef.ContentProviderHolderRef
                holder.provider = stub
            }
        }
    }

    @Throws(RemoteException::class)
    fun attachProcess2() {
        PluginLogger.log("进程启动, 调用Server端接口通知进程启动 ${AppConfig2.processName}")
        val start = System.nanoTime()
        GameServiceHolder.instance.processManager.attachProcess(AppConfig2.uid, AppConfig2.processName, ProcessCallback())
        // The flag is set only after attachProcess returns, so a RemoteException leaves it false
        // and reconnect skips this step.
        processAttached = true
        PluginLogger.log("attachProcess  consume time ${(System.nanoTime() - start) / 1E6}ms", tag = "TimeConsumed")
    }

    /**
     * Binds the game [pkg] into this process as [processName]: its ApplicationInfo from the core's
     * package manager, a LoadedApk and a context for it, and its Application, created and started
     * between the app callbacks; then the server is told. A process binds one game: later calls
     * return at once.
     */
    @Synchronized
    fun initApplication(hostContext: Context, pkg: String, processName: String) {
        if (AppConfig.initialApplication != null) return
        if (this.hostContext == null) attach(hostContext)
        val info = GameServiceHolder.instance.packageManager.getApplicationInfo(pkg, 0L, 0)
            ?: throw IllegalStateException("$pkg is not installed")
        AppConfig.packageName = pkg
        AppConfig.processName = processName
        PluginHostManager.initFlag = 0
        val callback = AppBridge.I.getCallback()
        callback.beforeInit(pkg, processName, info)

        val thread = activityThread
        val compatClass = Class.forName("android.content.res.CompatibilityInfo")
        val loadedApk = ActivityThreadRef.activityThreadClass.getMethod("getPackageInfoNoCheck", ApplicationInfo::class.java, compatClass)
            .invoke(thread.target, info, compatClass.getField("DEFAULT_COMPATIBILITY_INFO").get(null))
        val context = ContextImplWrapper.targetClass.findMethod(
            "createAppContext", arrayOf(ActivityThreadRef.activityThreadClass, LoadedApkRef.targetClass)
        ).invoke(null, thread.target, loadedApk) as Context
        AppConfig.context = context
        callback.beforeStartApplication(pkg, processName, context)

        val application = LoadedApkRef.wrap(loadedApk).makeApplication(false, null)
        AppConfig.initialApplication = application
        thread.initialApplication = application
        callback.beforeApplicationCreate(pkg, processName, application)
        thread.instrumentation.callApplicationOnCreate(application)
        callback.afterApplicationCreate(pkg, processName, application)
        PluginHostManager.initFlag = 1
        attachAppToServer(pkg, processName)
    }

    fun attachAppToServer(pkg: String, processName: String) {
        PluginLogger.log("游戏启动, 调用Server端接口通知游戏起动")
        GameServiceHolder.instance.processManager.attachApp(AppConfig2.processName, pkg, processName)

        // Every service in serviceMap is reported to the server; appAttached is set only after all
        // of these calls return.
        for ((key, value) in AppConfig.serviceMap) {
            GameServiceHolder.instance.activityManager.onProcessInit(key, null, null, value, null, null)
        }
        appAttached = true
    }


    class ProcessCallback : IProcessCallback.Stub() {
        override fun isBackground(): Boolean {
            PluginLogger.log("current process ProcessUtils.isBackground:${ProcessUtils.isBackground}")
            // A process marked background still counts as foreground while its top activity's
            // decor view has any visible area; getLocalVisibleRect is false only when the view is
            // fully off-screen.
            if (ProcessUtils.isBackground && ProcessUtils.topActivity() != null) {
                val activity = ProcessUtils.topActivity()!!
                val isVisible = activity.window.decorView.getLocalVisibleRect(Rect())
                PluginLogger.log("current process decorView.isVisible:$isVisible")
                return !isVisible
            }
            return ProcessUtils.isBackground
        }

        override fun getTaskId(): Int {
            val activityManager = ActivityManagerNativeReflector.getDefault()
            val state = AppConfig2
            // With no activity records the task id is 0; otherwise the task of the first token in
            // the activities map is reported.
            if (state.activityThread.activities.keys.isEmpty()) {
                return 0
            }

            val token = state.activityThread.activities.keys.elementAt(0)
            return (IActivityManagerRef::class.java.decode(activityManager) as IActivityManagerRef).getTaskForToken(token as IBinder, false)
        }

        override fun kill(pr: ProcessRecord?, immediately: Boolean) {
            PluginLogger.log("kill current process by caller CoreManger")
            AppContext.exit(immediately)
        }

        override fun finishAllActivity() {
            PluginLogger.log("finishAllActivity from CoreManager")
            finishActivities()
        }
    }

    private fun finishActivities() {

        val activities = AppConfig2.activityThread.activities
        PluginLogger.log("start finishAllActivity : $activities")

        for (ar in (activities ?: return).values) {
            if (ar == null) continue
            val clientRecordRef = ActivityThreadRef.ActivityClientRecordRef::class.java.decode(ar) as ActivityThreadRef.ActivityClientRecordRef
            val activityRef = clientRecordRef.activityInfo
            val activity = clientRecordRef.activity
            activity.finish()
        }
    }

    private fun finishActivitiesAndTasks() {

        val activities = AppConfig2.activityThread.activities
        PluginLogger.log("start finishAllActivity : $activities")

        if (activities != null) {
            for (ar in activities.values) {
                if (ar == null)
                    continue
                val clientRecordRef = ActivityThreadRef.ActivityClientRecordRef::class.java.decode(ar) as ActivityThreadRef.ActivityClientRecordRef
                val activityRef = clientRecordRef.activityInfo
                // With the noAffinity start flag, activities are only finished; otherwise each
                // task is also moved back and removed.
                if (GameServiceHolder.instance.appManager.getStartParam(packageName).getBoolean("noAffinity")) {
                    clientRecordRef.activity.finish()
                } else {
                    val activity = clientRecordRef.activity
                    activity.moveTaskToBack(true)
                    activity.finishAndRemoveTask()
                }
            }
        }

        PluginLogger.log("pending remove task id:$taskIds")
        val activityManager = hostContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        for (task in activityManager.appTasks) {
            var id = task.taskInfo.persistentId
            // When persistentId is -1 on Android Q and later, taskId is used, so tasks recorded
            // through Activity.getTaskId still match.
            if (id == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                id = task.taskInfo.taskId
            }
            // Only tasks recorded in taskIds when their activities were created are removed; other
            // app tasks of the host stay.
            if (!taskIds.contains(id)) {
                continue
            }
            PluginLogger.log("finishAndRemoveTask : $id")
            task.finishAndRemoveTask()
        }
    }

    private fun stopAllServices() {
        val services = AppConfig2.activityThread.services
        PluginLogger.log("start finishAllService : $services")

        if (services != null) {
            for (service in services.values) {

                if (service == null)
                    continue
                val intent = Intent()
                intent.component = ComponentName(packageName, service.javaClass.name)
                PluginLogger.log("stop service $service with intent: $intent")
                AppConfig.context.stopService(intent)
            }
        }
        for (classname in AppConfig.serviceClassNames) {
            val intent = Intent()
            intent.component = ComponentName(packageName, classname)
            PluginLogger.log("stop service $classname with intent: $intent")
            AppConfig.context.stopService(intent)
        }
    }

    private fun killOtherProcesses(packageName: String) {
        try {
            val prefs = AppAdState.prefs
            // This runs once: the flag defaults to true and is written false only after every kill
            // succeeds, so a thrown error leaves it true and the kills run again on the next
            // launch.
            if (!prefs.getBoolean("firstUpdate", true)) {
                return
            }

            PluginLogger.log("kill all games when first update")

            for (pkg in GameServiceHolder.instance.packageManager.getInstalledPackageName()) {
                if (packageName != pkg) {
                    PluginLogger.log("kill pkg $pkg")
                    GameServiceHolder.instance.appManager.kill(pkg)
                }
            }
            val proxy = IActivityManagerRef::class.java.decode(ActivityManagerHook.getSingleton()!!) as IActivityManagerRef
            var coreMgrProcPid = 0
            val processes = proxy.getRunningProcesses()
            if (processes != null) {
                for (proc in processes) {
                    PluginLogger.log("running process ${proc.pid} ${proc.processName}")
                    // The current pid is excluded so this process keeps running while it kills the
                    // other plugin processes.
                    if (ProcessUtils.isAppPluginProcess(proc.processName) && proc.pid != Process.myPid()) {
                        PluginLogger.log("kill empty process ${proc.pid}")
                        Process.killProcess(proc.pid)
                    }
                    if (ProcessUtils.isCoreManagerProcess(proc.processName)) {
                        coreMgrProcPid = proc.pid
                    }
                }
            }

            PluginLogger.log("kill CoreManager process $serverPid $coreMgrProcPid")
            Process.killProcess(serverPid)
            Process.killProcess(coreMgrProcPid)
            prefs.edit().putBoolean("firstUpdate", false).commit()
        } catch (e: Throwable) {
            PluginLogger.logException(e)
        }
    }

    fun killRemoteApp() {
        // Only the main process, whose name equals the package name, reports the crash and kills
        // the whole app through the server; other processes exit only themselves.
        if (AppConfig.processName == packageName) {
            val reporter = GameCrashReporter
            reporter.report(hostContext, reporter.currentCrash(), processName, false)
            PluginLogger.warnPlain("调用远端killAppByPkg()杀死进程")
            DefaultAppManager.getInstance().killAppByPkg(packageName)
        } else {
            PluginLogger.print("非主进程异常, 仅退出当前进程")
            exit(false)
        }
    }

    fun exit(immediately: Boolean = false) {
        PluginLogger.info("isExited:$exited, immediately:$immediately")
        if (exited) {
            return
        }

        PluginLogger.warnPlain("exit 堆栈:\n ${PluginLogger.getThreadDump()}")

        // System.exit does not return, so the delayed exit and component shutdown below run only
        // when immediately is false.
        if (immediately) {
            exitProcess()
        }

        PluginLogger.info("延迟200毫秒等待Activity, Service结束后退出")
        // The exit is posted before components are closed, so finishing activities and stopping
        // services gets the 200 ms after this call returns.
        postDelayedOnMain(this, 200) {
            exitProcess()
        }
        closeAllComponents()
        // exited is set only after components are closed, so the guard above stops later calls,
        // not ones made while this call is still running.
        exited = true
    }

    private fun closeAllComponents() {
        try {
            PluginLogger.info("close all android component")

            finishActivitiesAndTasks()

            stopAllServices()

        } catch (throwable: Throwable) {
            PluginLogger.errorWithCause("Activity exit error ", throwable)
        }
    }

    private fun exitProcess() {

        PluginLogger.info("System.exit from GameRuntime")
        System.exit(0)
        val myPid = Process.myPid()
        PluginLogger.info("Process kill process $myPid")
        Process.killProcess(myPid)
    }

    // Keeps the main looper running when a class loading error from Unity escapes it
    object LooperLoop : Runnable {
        override fun run() {
            // A normal return from Looper.loop becomes an exception. Class-loading errors whose
            // trace mentions "UnityPlayer" are logged and the loop restarts; any other throwable
            // is rethrown.
            while (true) {
                try {
                    Looper.loop()
                    throw RuntimeException("Main thread loop unexpectedly exited")
                } catch (th: Throwable) {
                    if (th is ClassNotFoundException || th is NoClassDefFoundError) {
                        val stackTraceString = Log.getStackTraceString(th)
                        if (stackTraceString.contains("UnityPlayer", false)) {
                            PluginLogger.print("拦截异常")
                            PluginLogger.logException(th)
                            continue
                        }
                    }
                    throw th
                }
            }
        }
    }

    fun attachApp2(pkg: String, processName: String) {
        AppContext.attachAppToServer(pkg, processName)
    }


    class HostAppCallback : AppCallback {
        override fun callActivityOnCreate(activity: Activity) {

            ProcessUtils.registerApp(activity.application)
            // Every created activity's task is recorded here so that exit can remove those tasks.
            taskIds.add(activity.taskId)
        }

        override fun beforeApplicationCreate(packageName: String, processName: String, application: Application) {

            ProcessUtils.registerApp(application)

            CompatManager.onAppCreate(application)

            if (CompatManager.isCompatPackage(packageName)) {
                redirectHostPackage(application)
            }
        }

        override fun afterApplicationCreate(packageName: String, processName: String, application: Application) {

            HookInstaller2.instance.runHookClasses()
            PluginLogger.log("serverPid ${AppContext.serverPid}")
            CompatManager.onAppAttached(application)

            try {
                if (SystemPropertiesHelper.get("log.tag.quheconfig") == "quhetest") {
                    Toast.makeText(application, "QuHe version: 1.6.347, ${if (ProcessUtils.is64Bit()) 64 else 32}", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                PluginLogger.logException(e)
            }
        }

        override fun beforeStartApplication(packageName: String, processName: String, context: Context) {

            PluginLogger.switchLogFile(processName)

            val sdk = Build.VERSION.SDK_INT
            if (sdk > 23 || (sdk == 23 && VersionCheck.previewSdkInt() > 0)) {
                ApplicationConfigReflector.setInstance(null)
                NetworkSecurityHelper.removeProvider("AndroidNSSP")
                NetworkSecurityConfigProviderProxy.install(context)
                if (AppAdState.isHostRun2()) {
                    ApplicationConfigReflector.getInstance().ensureInitialized()
                    // A networkSecurityConfigRes of 0 on the copied ApplicationInfo means the app
                    // declares no network security config, so cleartext is permitted on the
                    // default config; otherwise an extra domain entry is added.
                    if (getFieldValue(ApplicationInfo(context.applicationInfo), "networkSecurityConfigRes") == 0) {
                        ApplicationConfigReflector.getInstance().defaultConfig.setCleartextTrafficPermitted(true)
                    } else {
                        val domain = NetworkDomainRef.create("203.0.113.10", true)
                        val pinSet = PinSetProxy.getEmptyPinSet()
                        // This config uses an empty pin set and the system certificate source as
                        // its only trust source.
                        val config = NetworkSecurityConfigRef.create(
                            true, false,
                            pinSet,
                            arrayListOf(SystemCertificateSourceWrapper.getInstance())
                        )
                        ApplicationConfigReflector.getInstance().configs.add(android.util.Pair(domain, config))
                    }
                }
            }
            CompatManager.onAttachContext(context)
        }

        override fun beforeInit(packageName: String, processName: String, info: ApplicationInfo) {

            var target = info
            // A process name that differs from the app's declared process name marks this process
            // as background from the start.
            if (info.processName != processName)
            {
                ProcessUtils.isBackground = true
            }

            if (PackageFilter.isSelfWhitelisted()) {
                PluginHook.clearResolver()
            }

            val vmRuntime = VMRuntimeRef::class.java.decode(VMRuntimeRef.getRuntime()) as VMRuntimeRef
            vmRuntime.setTargetSdk(info.targetSdkVersion)
            PluginLogger.log("host targetSdkVersion:${AppConfig2.context.applicationInfo.targetSdkVersion}, set game targetSdkVersion:${info.targetSdkVersion}")
            val start = System.nanoTime()
            AppContext.killOtherProcesses(packageName)
            PluginLogger.log("killOtherProcess consume time ${(System.nanoTime() - start) / 1E6}ms", tag = "TimeConsumed")

            val t = PluginLogger
            val adstate = AppAdState
            // Logging drops to DEBUG only for the plugin package and only before ads are
            // initialized.
            if (!adstate.isAdInitialized() && (packageName == adstate.pluginPkgName())) {
                t.setMinLevel(Log.DEBUG)
                t.log(t.debug("$packageName initApplication").toString(), false)
            }

            PluginHook.instance.checkProcess(packageName)

            try {
                // The server's ApplicationInfo is preferred for path redirection; if it is null or
                // the call throws, the info passed in is used.
                val applicationInfo = GameServiceHolder.instance.packageManager.getApplicationInfo(packageName, 0L, 0)
                if (applicationInfo != null) {
                    target = applicationInfo
                }
            } catch (e: Throwable) {
            }
            PathRedirect.redirect(AppConfig2.context, target, processName)

            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            // The default home app is whitelisted; no entry is added when no home activity
            // resolves.
            val defaultLauncher = AppContext.hostContext.packageManager.resolveActivity(intent, 0)
            if (defaultLauncher != null) {
                PackageFilter.addWhitelistedPackage(defaultLauncher.activityInfo.packageName)
            }

            val gameInfo = GameServiceHolder.instance.packageManager.getGameInfo(packageName)
            PluginLogger.log("游戏加固和引擎信息: $gameInfo")
            // The native workaround runs only for this reinforcement type, and never for cwys
            // packages.
            if (!CompatManager.isCwysPackage(packageName) && gameInfo.reinforceType == GameInfo.ReinforceType.R360) {
                PluginLogger.log("360加固 调用workaround")
                PluginHook.instance.callNativeHook(gameInfo.reinforceType.displayName, File(target.sourceDir).parent, PluginStorage.getUserDataDir(packageName).canonicalPath)
            }

            if (AppConfig2.packageName.startsWith("com.mobile.cloudgames")) {
                val model = Build.MODEL
                setStaticFieldValue(Build::class.java, "MODEL", "${model}_870")
                PluginLogger.log("Override model from '${model}' to '${model}'")
            }
            if (packageName == "com.coffeestainstudios.goatsimulator.elm") {
                // Posted at the front of the queue so the guarded loop takes over the main looper
                // before any other message runs.
                Handler(Looper.getMainLooper()).postAtFrontOfQueue(LooperLoop)
            }

            GameTimeTracker.instance.onProcessChanged(packageName, processName, AppConfig2.processId)
        }


        private fun redirectHostPackage(application: Application) {
            val context2 = unwrapContext(application)
            // Both the base and op package names are set to the host package; this runs only for
            // compat packages.
            val contextImpl = ContextImplWrapper::class.java.decode(context2) as ContextImplWrapper
            contextImpl.setBasePackageName(AppConfig2.packageName)
            val contextImpl2 = ContextImplWrapper::class.java.decode(context2) as ContextImplWrapper
            contextImpl2.setOpPackageName(AppConfig2.packageName)
            PluginLogger.logArgs("Hardware need bluetooth or camera ", "change opPackageName to host " + (ContextImplWrapper::class.java.decode(context2) as ContextImplWrapper).getOpPackageName())
        }

        private fun unwrapContext(oldContext: Context): Context {
            var context = oldContext
            var i = 0
            // Unwrapping stops after 10 levels and returns whatever context it reached, which may
            // still be a wrapper.
            while (context is ContextWrapper) {
                context = context.baseContext
                i++
                if (i >= 10) {
                    break
                }
            }
            return context
        }
    }
}
