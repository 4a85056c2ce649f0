/*
 * Decides which package names, intent actions and intent categories the hook layer treats as
 * whitelisted, using fixed sets that are built lazily on first access, and prepares the four core
 * packages inside the runtime. installCorePackages copies each core package's APK from the
 * googleFrame.zip archive into that package's data directory and passes the path to the app
 * manager service. isCorePackagesInstalled and startGoogleProcesses query the package manager and
 * process manager for the same four packages. Every service lookup follows one pattern: the core
 * manager process reads the binder from serviceCache and throws if it is missing, while other
 * processes build one retry proxy per interface name and keep it in retryBinderCache. Each retry
 * handler's backoff clears the remote instance of every cached proxy, then escalates by restarting
 * the server process through ServerActivity and, after repeated failures, by killing it.
 */
package app.hook

import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Process
import com.m4399.module_runtime.server.pm.IAppManager
import com.m4399.module_runtime.server.pm.IPackageManager
import com.m4399.module_runtime.server.process.IProcessManager
import com.m4399.module_runtime.server.retry.ServerActivity
import java.io.File
import java.lang.reflect.Proxy
import java.util.zip.ZipFile

object PackageFilter {
    const val ENABLED = true
    /**
     * The four packages that installCorePackages, isCorePackagesInstalled and startGoogleProcesses
     * work on, in that order for the first and last. The set is public and mutable, so
     * isCorePackagesInstalled checks whatever it holds at call time.
     */
    val corePackages by lazy {
        hashSetOf<String>().apply {
            add(GMS_PACKAGE)
            add(GSF_PACKAGE)
            add(VENDING_PACKAGE)
            add(PLAY_GAMES_PACKAGE)
        }
    }
    private const val GMS_PACKAGE = "com.google.android.gms"
    private const val GSF_PACKAGE = "com.google.android.gsf"
    private const val PLAY_GAMES_PACKAGE = "com.google.android.play.games"
    /**
     * Together with systemPackages this backs isWearOrSystemPackage. Because VENDING_PACKAGE and
     * PLAY_GAMES_PACKAGE are in this set and GMS_PACKAGE and GSF_PACKAGE are in systemPackages,
     * all four core packages count as wear-or-system.
     */
    private val wearPackages by lazy {
        hashSetOf<String>().apply {
            add(VENDING_PACKAGE)
            add(PLAY_GAMES_PACKAGE)
            add("com.google.android.wearable.app")
            add("com.google.android.wearable.app.cn")
        }
    }
    private val systemPackages by lazy {
        hashSetOf<String>().apply {
            add(GMS_PACKAGE)
            add(GSF_PACKAGE)
            add("com.google.android.gsf.login")
            add("com.google.android.backuptransport")
            add("com.google.android.backup")
            add("com.google.android.configupdater")
            add("com.google.android.syncadapters.contacts")
            add("com.google.android.feedback")
            add("com.google.android.onetimeinitializer")
            add("com.google.android.partnersetup")
            add("com.google.android.setupwizard")
            add("com.google.android.syncadapters.calendar")
        }
    }
    /**
     * This constant is declared after the lazy sets that use it. A const val is inlined at compile
     * time, so the declaration order has no effect on the set contents.
     */
    const val VENDING_PACKAGE = "com.android.vending"

    /**
     * This is where installPackage writes the extracted APK. An existing base.apk is overwritten,
     * and the directory comes from AppStorage.getDataSubDir.
     */
    private fun getApkFile(packageName: String): File {
        return File(AppStorage.getDataSubDir(packageName), "base.apk")
    }

    /**
     * @return getGoogleFrameZipPath() 压缩包中对应apk的文件名字, 不带后缀名.apk
     */
    private fun getGoogleAssetApkName(packageName: String): String {
        // The device API level selects which archive entry is read for GMS_PACKAGE and
        // GSF_PACKAGE; the other two core packages ignore it.
        val sdkInt = Build.VERSION.SDK_INT
        return when (packageName) {
            GMS_PACKAGE -> {
                // GMS uses the ".M" entry on API 23 and above, and on API 22 when
                // VersionCheck.previewSdk is above 0. For example, SDK 22 with previewSdk 0 gets
                // "com.google.android.gms.other".
                if (sdkInt > 22 || (sdkInt == 22 && VersionCheck.previewSdk > 0)) {
                    "com.google.android.gms.M"
                } else
                    "com.google.android.gms.other"
            }
            GSF_PACKAGE -> {
                // GSF has one entry per API level from 21 through 30. Any other level, such as 20
                // or 31, reaches the throw below.
                when (sdkInt) {
                    21 -> "com.google.android.gsf.LOLLIPOP"
                    22 -> "com.google.android.gsf.LOLLIPOP_MR1"
                    23 -> "com.google.android.gsf.M"
                    24 -> "com.google.android.gsf.N"
                    25 -> "com.google.android.gsf.N_MR1"
                    26 -> "com.google.android.gsf.O"
                    27 -> "com.google.android.gsf.O_MR1"
                    28 -> "com.google.android.gsf.P"
                    29 -> "com.google.android.gsf.Q"
                    30 -> "com.google.android.gsf.R"
                    else -> {
                        // The exception is raised inside installPackage after the archive is
                        // opened but before base.apk is opened for writing, so no file is touched.
                        // installCorePackages then stops: GMS, installed earlier, stays installed,
                        // and VENDING_PACKAGE and PLAY_GAMES_PACKAGE are not attempted.
                        throw Exception("getGoogleAssetApkName,$packageName 缺乏该机型的配置")
                    }
                }
            }
            // For these two packages the entry name is the package name itself, so installPackage
            // looks up "com.android.vending.apk".
            VENDING_PACKAGE -> {
                VENDING_PACKAGE
            }
            PLAY_GAMES_PACKAGE -> {
                PLAY_GAMES_PACKAGE
            }
            else -> {
                // Only the four core package names are mapped; any other name throws.
                // installPackage is only called from installCorePackages with those four.
                throw Exception("getGoogleAssetApkName,$packageName 不识别")
            }
        }
    }

    /**
     * Skips packages the package manager already reports as plugin packages. Otherwise it extracts
     * the APK and then asks the app manager to install it. Any exception from service lookup, the
     * archive or the install call propagates to the caller.
     */
    private fun installPackage(packageName: String) {
        val remote: AbstractServiceManager = RemoteServiceProxies
        val packageManagerName = IPackageManager::class.java.simpleName
        // In the core manager process the service must already be published in serviceCache; a
        // missing entry throws IllegalStateException instead of retrying.
        val packageManager = if (AppMonitor.isCoreManager) {
            // The cache is keyed by the interface's simple class name. The stored object is cast
            // first to IBinder and then to IPackageManager, so it must implement both.
            val binder = remote.serviceCache[packageManagerName] as IBinder?
                ?: throw IllegalStateException("No service published for: $packageManagerName")
            binder as IPackageManager
        } else {
            // 非核心进程通过带重试的代理访问服务
            var service = remote.retryBinderCache[packageManagerName]
            if (service == null) {
                // The same fetcher instance is passed as both the supplier and the fetcher
                // argument of the handler. Its get() resolves the remote interface from
                // serviceManager.getService.
                val fetcher = PackageManagerFetcher2(remote, packageManagerName)
                // The proxy implements only IPackageManager, and every call on it is routed
                // through PackageManagerRetryHandler2, whose backoff override is shown below.
                service = Proxy.newProxyInstance(
                    IPackageManager::class.java.classLoader,
                    arrayOf<Class<*>>(IPackageManager::class.java),
                    PackageManagerRetryHandler2(remote, fetcher, IPackageManager::class.java, fetcher)
                ) as IPackageManager
                remote.retryBinderCache[packageManagerName] = service
            }
            service as IPackageManager
        }
        // A package the package manager already reports as a plugin package is left alone: nothing
        // is copied and install is not called.
        if (packageManager.isPluginPackage(packageName)) {
            return
        }
        val apkFile = getApkFile(packageName)
        // The archive path comes from getGoogleFrameZipPath. use closes the ZipFile even if the
        // lookup or the copy throws.
        ZipFile(getGoogleFrameZipPath()).use {
            // The entry name is the asset name plus ".apk". ZipFile.getEntry returns null when the
            // archive has no such entry.
            val inputStream = it.getInputStream(it.getEntry("${getGoogleAssetApkName(packageName)}.apk"))
            // Both streams are closed by use, even on failure. If the copy fails partway, base.apk
            // can be left truncated, and install is not reached.
            inputStream.use { input -> apkFile.outputStream().use { out -> input.copyTo(out) } }
        }
        val appManagerName = IAppManager::class.java.simpleName
        // The app manager is looked up only after the copy has finished, so install always sees a
        // complete file. Its retry proxy is cached under IAppManager's simple name.
        val appManager = if (AppMonitor.isCoreManager) {
            val binder = remote.serviceCache[appManagerName] as IBinder?
                ?: throw IllegalStateException("No service published for: $appManagerName")
            binder as IAppManager
        } else {
            var service = remote.retryBinderCache[appManagerName]
            if (service == null) {
                val fetcher = AppManagerFetcher(remote, appManagerName)
                service = Proxy.newProxyInstance(
                    IAppManager::class.java.classLoader,
                    arrayOf<Class<*>>(IAppManager::class.java),
                    AppManagerRetryHandler(remote, fetcher, IAppManager::class.java, fetcher)
                ) as IAppManager
                remote.retryBinderCache[appManagerName] = service
            }
            service as IAppManager
        }
        // The absolute location of base.apk is passed as a string; what the app manager does with
        // it is decided on the service side.
        appManager.install(packageName, apkFile.path)
    }

    private fun isWearPackage(packageName: String) = wearPackages.contains(packageName)
    private fun isSystemPackage(packageName: String) = systemPackages.contains(packageName)

    /**
     * The archive sits directly under AppStorage.filesRoot with a fixed name. Every entry looked up
     * by getGoogleAssetApkName is read from it.
     */
    fun getGoogleFrameZipPath() = File(AppStorage.filesRoot, "googleFrame.zip").apply {
        parentFile?.mkdirs()
    }.path

    /**
     * The order is fixed: GMS, GSF, VENDING, PLAY_GAMES. The first exception stops the remaining
     * installs, and packages installed before it stay installed.
     */
    fun installCorePackages() {
        installPackage(GMS_PACKAGE)
        installPackage(GSF_PACKAGE)
        installPackage(VENDING_PACKAGE)
        installPackage(PLAY_GAMES_PACKAGE)
    }

    /**
     * Accepts null; contains(null) returns false because the set never holds null.
     */
    fun isCorePackage(packageName: String?) = corePackages.contains(packageName)

    fun isWearOrSystemPackage(packageName: String) = isWearPackage(packageName) || isSystemPackage(packageName)

    /**
     * Returns false as soon as one core package is not reported as a plugin package. It returns
     * true only if every package then in corePackages is reported. HashSet iteration order is
     * unspecified, so which package is checked first can vary.
     */
    fun isCorePackagesInstalled(): Boolean {
        corePackages.forEach { packageName ->
            val remote: AbstractServiceManager = RemoteServiceProxies
            val serviceName = IPackageManager::class.java.simpleName
            // The lookup is repeated on each iteration. After the first pass, the non-core branch
            // finds the proxy in retryBinderCache and reuses it. The core branch reads
            // serviceCache each time and throws if the entry was cleared meanwhile.
            val packageTmp = if (AppMonitor.isCoreManager) {
                val binder = remote.serviceCache[serviceName] as IBinder?
                    ?: throw IllegalStateException("No service published for: $serviceName")
                binder as IPackageManager
            } else {
                var service = remote.retryBinderCache[serviceName]
                if (service == null) {
                    // PackageManagerFetcher and PackageManagerRetryHandler are built only when no
                    // IPackageManager proxy is cached yet, for example when this runs before
                    // installPackage.
                    val fetcher = PackageManagerFetcher(remote, serviceName)
                    service = Proxy.newProxyInstance(
                        IPackageManager::class.java.classLoader,
                        arrayOf<Class<*>>(IPackageManager::class.java),
                        PackageManagerRetryHandler(remote, fetcher, IPackageManager::class.java, fetcher)
                    ) as IPackageManager
                    remote.retryBinderCache[serviceName] = service
                }
                service as IPackageManager
            }
            if (!packageTmp.isPluginPackage(packageName)) {
                return false
            }
        }
        return true
    }

    /**
     * Asks the process manager to start GMS, GSF, VENDING and PLAY_GAMES in that order. An
     * exception from any lookup or startProcess skips the remaining packages.
     */
    fun startGoogleProcesses() {
        val remote: AbstractServiceManager = RemoteServiceProxies
        // All four lookups in this method use the same key, IProcessManager's simple name. After
        // the first block caches a proxy, the later blocks normally find it, and their Fetcher2–4
        // and RetryHandler2–4 classes are built only if the cache entry is missing at that moment.
        val serviceName = IProcessManager::class.java.simpleName
        val processManager = if (AppMonitor.isCoreManager) {
            val binder = remote.serviceCache[serviceName] as IBinder?
                ?: throw IllegalStateException("No service published for: $serviceName")
            binder as IProcessManager
        } else {
            var service = remote.retryBinderCache[serviceName]
            if (service == null) {
                val fetcher = ProcessManagerFetcher(remote, serviceName)
                service = Proxy.newProxyInstance(
                    IProcessManager::class.java.classLoader,
                    arrayOf<Class<*>>(IProcessManager::class.java),
                    ProcessManagerRetryHandler(remote, fetcher, IProcessManager::class.java, fetcher)
                ) as IProcessManager
                remote.retryBinderCache[serviceName] = service
            }
            service as IProcessManager
        }
        processManager.startProcess(GMS_PACKAGE)

        // serviceName2 has the same value as serviceName, so this block resolves the same cache
        // entry as the first one.
        val serviceName2 = IProcessManager::class.java.simpleName
        val processManager2 = if (AppMonitor.isCoreManager) {
            val binder = remote.serviceCache[serviceName2] as IBinder?
                ?: throw IllegalStateException("No service published for: $serviceName2")
            binder as IProcessManager
        } else {
            var service = remote.retryBinderCache[serviceName2]
            if (service == null) {
                val fetcher = ProcessManagerFetcher2(remote, serviceName2)
                service = Proxy.newProxyInstance(
                    IProcessManager::class.java.classLoader,
                    arrayOf<Class<*>>(IProcessManager::class.java),
                    ProcessManagerRetryHandler2(remote, fetcher, IProcessManager::class.java, fetcher)
                ) as IProcessManager
                remote.retryBinderCache[serviceName2] = service
            }
            service as IProcessManager
        }
        processManager2.startProcess(GSF_PACKAGE)

        // Same key again; this lookup serves VENDING_PACKAGE.
        val serviceName3 = IProcessManager::class.java.simpleName
        val processManager3 = if (AppMonitor.isCoreManager) {
            val binder = remote.serviceCache[serviceName3] as IBinder?
                ?: throw IllegalStateException("No service published for: $serviceName3")
            binder as IProcessManager
        } else {
            var service = remote.retryBinderCache[serviceName3]
            if (service == null) {
                val fetcher = ProcessManagerFetcher3(remote, serviceName3)
                service = Proxy.newProxyInstance(
                    IProcessManager::class.java.classLoader,
                    arrayOf<Class<*>>(IProcessManager::class.java),
                    ProcessManagerRetryHandler3(remote, fetcher, IProcessManager::class.java, fetcher)
                ) as IProcessManager
                remote.retryBinderCache[serviceName3] = service
            }
            service as IProcessManager
        }
        processManager3.startProcess(VENDING_PACKAGE)

        // Same key again; this lookup serves PLAY_GAMES_PACKAGE, the last package started.
        val serviceName4 = IProcessManager::class.java.simpleName
        val processManager4 = if (AppMonitor.isCoreManager) {
            val binder = remote.serviceCache[serviceName4] as IBinder?
                ?: throw IllegalStateException("No service published for: $serviceName4")
            binder as IProcessManager
        } else {
            var service = remote.retryBinderCache[serviceName4]
            if (service == null) {
                val fetcher = ProcessManagerFetcher4(remote, serviceName4)
                service = Proxy.newProxyInstance(
                    IProcessManager::class.java.classLoader,
                    arrayOf<Class<*>>(IProcessManager::class.java),
                    ProcessManagerRetryHandler4(remote, fetcher, IProcessManager::class.java, fetcher)
                ) as IProcessManager
                remote.retryBinderCache[serviceName4] = service
            }
            service as IProcessManager
        }
        processManager4.startProcess(PLAY_GAMES_PACKAGE)
    }


    /**
     * get() loads IPackageManager's "$Stub" class through ReflectUtils.loadClassNamed with
     * AbstractServiceManager's class loader. It then invokes the static asInterface on the binder
     * returned by serviceManager.getService(serviceName). Reflection or cast failures propagate to
     * the caller of get().
     */
    class PackageManagerFetcher(
        private val serviceManager: AbstractServiceManager,
        private val serviceName: String
    ) : ValueSupplier {
        override fun get(): Any {
            return ReflectUtils.loadClassNamed(
                IPackageManager::class.java,
                StringBuilder(),
                "\$Stub",
                AbstractServiceManager::class.java.classLoader
            ).getMethod("asInterface", IBinder::class.java)
                .invoke(null, serviceManager.getService(serviceName)) as IPackageManager
        }

    }

    /**
     * Backs the IPackageManager proxy when isCorePackagesInstalled creates it. The extra supplier
     * field is stored but not read in this class.
     */
    class PackageManagerRetryHandler(
        private val serviceManager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<IPackageManager>,
        fetcher: ValueSupplier
    ) : RetryInvocationHandler<IPackageManager>(interfaceClass, fetcher) {

        /**
         * Runs the base class backoff first and then the recovery steps below. failureTimes is the
         * count supplied by RetryInvocationHandler, and the thresholds below are tested against
         * it.
         */
        override fun backoff(failureTimes: Int) {
            super.backoff(failureTimes)

            // The server pid is read before taking the lock. If another thread restarts the server
            // while this one waits, the pids differ and the kill below is skipped, so a freshly
            // started server is not killed.
            val lastServerPid = GameRuntime.getServerPid()

            // The lock is the AbstractServiceManager class object, which every handler class in
            // this file shares, so backoffs for all services run one at a time.
            synchronized(AbstractServiceManager::class.java) {
                // Every proxy in retryBinderCache has its remote instance cleared, not only the
                // one that failed. Each value is decoded to ProxyWrapper to reach its invocation
                // handler.
                for (o in serviceManager.retryBinderCache.values) {
                    ((TypeConverter.decode(ProxyWrapper::class.java, o) as ProxyWrapper).getInvocationHandler() as RetryInvocationHandler<*>).setRemoteInstance(null)
                }
                // The core-process binder cache is emptied as well. Core-branch lookups then throw
                // IllegalStateException until the service is published again.
                serviceManager.serviceCache.clear()
                // Runs on every third failure (3, 6, 9, …) and starts the server through
                // ServerActivity.
                if (failureTimes%3 == 0) {
                    PluginLogger.logDebug("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                    ServerActivity.start()//通过活动打开
                }
                // 6次以上一直失败之后尝试杀死server进程
                if (failureTimes>6) {
                    if (lastServerPid == GameRuntime.getServerPid()) {
                        PluginLogger.logDebug("重试6次, 主动杀掉进程 pid: " + GameRuntime.getServerPid())
                        Process.killProcess(GameRuntime.getServerPid())
                        PluginLogger.logDebug("通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                        ServerActivity.start()
                    }
                }
                // Resets the shared retry controller after each recovery pass.
                serviceManager.retryController.reset()
                // From the second failure on, the thread sleeps 500 ms while still holding the
                // class lock, so other threads entering backoff also wait.
                if (failureTimes > 1) {
                    Thread.sleep(500L)
                }
            }
        }

    }


    /**
     * Same lookup as PackageManagerFetcher; used when installPackage is the first to create the
     * IPackageManager proxy.
     */
    class PackageManagerFetcher2(
        private val serviceManager: AbstractServiceManager,
        private val serviceName: String
    ) : ValueSupplier {
        override fun get(): Any {
            return ReflectUtils.loadClassNamed(
                IPackageManager::class.java,
                StringBuilder(),
                "\$Stub",
                AbstractServiceManager::class.java.classLoader
            ).getMethod("asInterface", IBinder::class.java)
                .invoke(null, serviceManager.getService(serviceName)) as IPackageManager
        }

    }

    /**
     * Same backoff as PackageManagerRetryHandler, paired with PackageManagerFetcher2 in
     * installPackage.
     */
    class PackageManagerRetryHandler2(
        private val serviceManager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<IPackageManager>,
        fetcher: ValueSupplier
    ) : RetryInvocationHandler<IPackageManager>(interfaceClass, fetcher) {

        override fun backoff(failureTimes: Int) {
            super.backoff(failureTimes)

            val lastServerPid = GameRuntime.getServerPid()

            synchronized(AbstractServiceManager::class.java) {
                for (o in serviceManager.retryBinderCache.values) {
                    ((TypeConverter.decode(ProxyWrapper::class.java, o) as ProxyWrapper).getInvocationHandler() as RetryInvocationHandler<*>).setRemoteInstance(null)
                }
                serviceManager.serviceCache.clear()
                if (failureTimes%3 == 0) {
                    PluginLogger.logDebug("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                    ServerActivity.start()//通过活动打开
                }
                // 6次以上一直失败之后尝试杀死server进程
                if (failureTimes>6) {
                    if (lastServerPid == GameRuntime.getServerPid()) {
                        PluginLogger.logDebug("重试6次, 主动杀掉进程 pid: " + GameRuntime.getServerPid())
                        Process.killProcess(GameRuntime.getServerPid())
                        PluginLogger.logDebug("通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                        ServerActivity.start()
                    }
                }
                serviceManager.retryController.reset()
                if (failureTimes > 1) {
                    Thread.sleep(500L)
                }
            }
        }

    }


    /**
     * Same lookup pattern for IAppManager, used by installPackage. get() returns the interface
     * from the Stub's asInterface.
     */
    class AppManagerFetcher(
        private val serviceManager: AbstractServiceManager,
        private val serviceName: String
    ) : ValueSupplier {
        override fun get(): Any {
            return ReflectUtils.loadClassNamed(
                IAppManager::class.java,
                StringBuilder(),
                "\$Stub",
                AbstractServiceManager::class.java.classLoader
            ).getMethod("asInterface", IBinder::class.java)
                .invoke(null, serviceManager.getService(serviceName)) as IAppManager
        }

    }

    /**
     * Backs the IAppManager proxy, with the same escalation: clear all proxies and serviceCache,
     * restart every third failure, and kill from the seventh if the pid is unchanged.
     */
    class AppManagerRetryHandler(
        private val serviceManager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<IAppManager>,
        fetcher: ValueSupplier
    ) : RetryInvocationHandler<IAppManager>(interfaceClass, fetcher) {

        override fun backoff(failureTimes: Int) {
            super.backoff(failureTimes)

            val lastServerPid = GameRuntime.getServerPid()

            synchronized(AbstractServiceManager::class.java) {
                for (o in serviceManager.retryBinderCache.values) {
                    ((TypeConverter.decode(ProxyWrapper::class.java, o) as ProxyWrapper).getInvocationHandler() as RetryInvocationHandler<*>).setRemoteInstance(null)
                }
                serviceManager.serviceCache.clear()
                if (failureTimes%3 == 0) {
                    PluginLogger.logDebug("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                    ServerActivity.start()//通过活动打开
                }
                // 6次以上一直失败之后尝试杀死server进程
                if (failureTimes>6) {
                    if (lastServerPid == GameRuntime.getServerPid()) {
                        PluginLogger.logDebug("重试6次, 主动杀掉进程 pid: " + GameRuntime.getServerPid())
                        Process.killProcess(GameRuntime.getServerPid())
                        PluginLogger.logDebug("通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                        ServerActivity.start()
                    }
                }
                serviceManager.retryController.reset()
                if (failureTimes > 1) {
                    Thread.sleep(500L)
                }
            }
        }

    }


    /**
     * IProcessManager lookup used by the first block of startGoogleProcesses, which normally
     * creates the cached proxy.
     */
    class ProcessManagerFetcher(
        private val serviceManager: AbstractServiceManager,
        private val serviceName: String
    ) : ValueSupplier {
        override fun get(): Any {
            return ReflectUtils.loadClassNamed(
                IProcessManager::class.java,
                StringBuilder(),
                "\$Stub",
                AbstractServiceManager::class.java.classLoader
            ).getMethod("asInterface", IBinder::class.java)
                .invoke(null, serviceManager.getService(serviceName)) as IProcessManager
        }

    }

    /**
     * Handler for the proxy that the first startGoogleProcesses block creates; its recovery steps
     * match PackageManagerRetryHandler.
     */
    class ProcessManagerRetryHandler(
        private val serviceManager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<IProcessManager>,
        fetcher: ValueSupplier
    ) : RetryInvocationHandler<IProcessManager>(interfaceClass, fetcher) {

        override fun backoff(failureTimes: Int) {
            super.backoff(failureTimes)

            val lastServerPid = GameRuntime.getServerPid()

            synchronized(AbstractServiceManager::class.java) {
                for (o in serviceManager.retryBinderCache.values) {
                    ((TypeConverter.decode(ProxyWrapper::class.java, o) as ProxyWrapper).getInvocationHandler() as RetryInvocationHandler<*>).setRemoteInstance(null)
                }
                serviceManager.serviceCache.clear()
                if (failureTimes%3 == 0) {
                    PluginLogger.logDebug("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                    ServerActivity.start()//通过活动打开
                }
                // 6次以上一直失败之后尝试杀死server进程
                if (failureTimes>6) {
                    if (lastServerPid == GameRuntime.getServerPid()) {
                        PluginLogger.logDebug("重试6次, 主动杀掉进程 pid: " + GameRuntime.getServerPid())
                        Process.killProcess(GameRuntime.getServerPid())
                        PluginLogger.logDebug("通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                        ServerActivity.start()
                    }
                }
                serviceManager.retryController.reset()
                if (failureTimes > 1) {
                    Thread.sleep(500L)
                }
            }
        }

    }


    /**
     * IProcessManager lookup used by the GSF block of startGoogleProcesses when no proxy is
     * cached.
     */
    class ProcessManagerFetcher2(
        private val serviceManager: AbstractServiceManager,
        private val serviceName: String
    ) : ValueSupplier {
        override fun get(): Any {
            return ReflectUtils.loadClassNamed(
                IProcessManager::class.java,
                StringBuilder(),
                "\$Stub",
                AbstractServiceManager::class.java.classLoader
            ).getMethod("asInterface", IBinder::class.java)
                .invoke(null, serviceManager.getService(serviceName)) as IProcessManager
        }

    }

    /**
     * Handler paired with ProcessManagerFetcher2; built only when the GSF block finds
     * retryBinderCache empty for IProcessManager.
     */
    class ProcessManagerRetryHandler2(
        private val serviceManager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<IProcessManager>,
        fetcher: ValueSupplier
    ) : RetryInvocationHandler<IProcessManager>(interfaceClass, fetcher) {

        override fun backoff(failureTimes: Int) {
            super.backoff(failureTimes)

            val lastServerPid = GameRuntime.getServerPid()

            synchronized(AbstractServiceManager::class.java) {
                for (o in serviceManager.retryBinderCache.values) {
                    ((TypeConverter.decode(ProxyWrapper::class.java, o) as ProxyWrapper).getInvocationHandler() as RetryInvocationHandler<*>).setRemoteInstance(null)
                }
                serviceManager.serviceCache.clear()
                if (failureTimes%3 == 0) {
                    PluginLogger.logDebug("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                    ServerActivity.start()//通过活动打开
                }
                // 6次以上一直失败之后尝试杀死server进程
                if (failureTimes>6) {
                    if (lastServerPid == GameRuntime.getServerPid()) {
                        PluginLogger.logDebug("重试6次, 主动杀掉进程 pid: " + GameRuntime.getServerPid())
                        Process.killProcess(GameRuntime.getServerPid())
                        PluginLogger.logDebug("通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                        ServerActivity.start()
                    }
                }
                serviceManager.retryController.reset()
                if (failureTimes > 1) {
                    Thread.sleep(500L)
                }
            }
        }

    }


    /**
     * IProcessManager lookup used by the VENDING block of startGoogleProcesses when no proxy is
     * cached.
     */
    class ProcessManagerFetcher3(
        private val serviceManager: AbstractServiceManager,
        private val serviceName: String
    ) : ValueSupplier {
        override fun get(): Any {
            return ReflectUtils.loadClassNamed(
                IProcessManager::class.java,
                StringBuilder(),
                "\$Stub",
                AbstractServiceManager::class.java.classLoader
            ).getMethod("asInterface", IBinder::class.java)
                .invoke(null, serviceManager.getService(serviceName)) as IProcessManager
        }

    }

    /**
     * Handler paired with ProcessManagerFetcher3; built only on a cache miss in the VENDING block.
     */
    class ProcessManagerRetryHandler3(
        private val serviceManager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<IProcessManager>,
        fetcher: ValueSupplier
    ) : RetryInvocationHandler<IProcessManager>(interfaceClass, fetcher) {

        override fun backoff(failureTimes: Int) {
            super.backoff(failureTimes)

            val lastServerPid = GameRuntime.getServerPid()

            synchronized(AbstractServiceManager::class.java) {
                for (o in serviceManager.retryBinderCache.values) {
                    ((TypeConverter.decode(ProxyWrapper::class.java, o) as ProxyWrapper).getInvocationHandler() as RetryInvocationHandler<*>).setRemoteInstance(null)
                }
                serviceManager.serviceCache.clear()
                if (failureTimes%3 == 0) {
                    PluginLogger.logDebug("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                    ServerActivity.start()//通过活动打开
                }
                // 6次以上一直失败之后尝试杀死server进程
                if (failureTimes>6) {
                    if (lastServerPid == GameRuntime.getServerPid()) {
                        PluginLogger.logDebug("重试6次, 主动杀掉进程 pid: " + GameRuntime.getServerPid())
                        Process.killProcess(GameRuntime.getServerPid())
                        PluginLogger.logDebug("通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                        ServerActivity.start()
                    }
                }
                serviceManager.retryController.reset()
                if (failureTimes > 1) {
                    Thread.sleep(500L)
                }
            }
        }

    }


    /**
     * IProcessManager lookup used by the PLAY_GAMES block of startGoogleProcesses when no proxy is
     * cached.
     */
    class ProcessManagerFetcher4(
        private val serviceManager: AbstractServiceManager,
        private val serviceName: String
    ) : ValueSupplier {
        override fun get(): Any {
            return ReflectUtils.loadClassNamed(
                IProcessManager::class.java,
                StringBuilder(),
                "\$Stub",
                AbstractServiceManager::class.java.classLoader
            ).getMethod("asInterface", IBinder::class.java)
                .invoke(null, serviceManager.getService(serviceName)) as IProcessManager
        }

    }

    /**
     * Handler paired with ProcessManagerFetcher4; built only on a cache miss in the PLAY_GAMES
     * block.
     */
    class ProcessManagerRetryHandler4(
        private val serviceManager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<IProcessManager>,
        fetcher: ValueSupplier
    ) : RetryInvocationHandler<IProcessManager>(interfaceClass, fetcher) {

        override fun backoff(failureTimes: Int) {
            super.backoff(failureTimes)

            val lastServerPid = GameRuntime.getServerPid()

            synchronized(AbstractServiceManager::class.java) {
                for (o in serviceManager.retryBinderCache.values) {
                    ((TypeConverter.decode(ProxyWrapper::class.java, o) as ProxyWrapper).getInvocationHandler() as RetryInvocationHandler<*>).setRemoteInstance(null)
                }
                serviceManager.serviceCache.clear()
                if (failureTimes%3 == 0) {
                    PluginLogger.logDebug("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                    ServerActivity.start()//通过活动打开
                }
                // 6次以上一直失败之后尝试杀死server进程
                if (failureTimes>6) {
                    if (lastServerPid == GameRuntime.getServerPid()) {
                        PluginLogger.logDebug("重试6次, 主动杀掉进程 pid: " + GameRuntime.getServerPid())
                        Process.killProcess(GameRuntime.getServerPid())
                        PluginLogger.logDebug("通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                        ServerActivity.start()
                    }
                }
                serviceManager.retryController.reset()
                if (failureTimes > 1) {
                    Thread.sleep(500L)
                }
            }
        }

    }

    /**
     * Intent actions that isWhitelistedAction and isWhitelistedIntent accept. The set is built
     * once, on first use, for the API level the device runs.
     */
    private val intentActions: HashSet<String> by lazy {
        val actions = hashSetOf<String>()
        actions.add("android.media.action.IMAGE_CAPTURE")
        actions.add("android.media.action.VIDEO_CAPTURE")
        actions.add("android.intent.action.PICK")
        actions.add("android.intent.action.INSTALL_PACKAGE")
        actions.add("android.intent.action.VIEW")
        actions.add("android.intent.action.CHOOSER")
        actions.add("android.intent.action.GET_CONTENT")
        actions.add("android.intent.action.DIAL")
        actions.add("android.intent.action.WEB_SEARCH")
        actions.add("android.app.action.CONFIRM_APP_LOCK")
        actions.add("com.android.camera.action.CROP")
        actions.add("com.flyme.permission.intent.action.notification")
        actions.add("android.intent.action.SENDTO")
        actions.add("android.intent.action.SEND")
        // MANAGE_UNKNOWN_APP_SOURCES is only added on API 26 and above, so on older devices that
        // action is not whitelisted.
        if (Build.VERSION.SDK_INT >= 26) {
            actions.add("android.settings.MANAGE_UNKNOWN_APP_SOURCES") // 打开外部安装权限
        }
        // Adds whatever action Intent.createChooser sets on its result. Any Throwable is swallowed
        // so the remaining actions below are still added.
        try {
            val chooser = Intent.createChooser(Intent(Intent.ACTION_SEND), "")
            chooser.action?.let {
                actions.add(it)
            }
        } catch (ignore: Throwable) {
        }
        actions.add("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE")
        actions.add("android.bluetooth.adapter.action.REQUEST_ENABLE")
        actions
    }
    /**
     * Only the HOME category is accepted by isWhitelistedCategory.
     */
    private val categories: HashSet<String> by lazy {
        val categories = hashSetOf<String>()
        categories.add("android.intent.category.HOME")
        categories
    }
    /**
     * Exact package names accepted by isPackageWhitelisted. The first entry is read from
     * AppContextHolder.packageName on first access, so that must be set before any whitelist
     * query. addWhitelistedPackage can grow the set at run time.
     */
    val packageWhitelist: HashSet<String> by lazy {
        val packageWhitelist = hashSetOf<String>()
        packageWhitelist.add(AppContextHolder.packageName)
        packageWhitelist.add("com.google.android.webview")
        packageWhitelist.add("org.chromium.chrome")
        packageWhitelist.add("com.m4399.gamecenter")
        packageWhitelist.add("com.le.android.webview")
        packageWhitelist.add("com.yulong.android.launcher3")
        packageWhitelist.add("com.miui.contentcatcher")
        packageWhitelist.add("com.miui.catcherpatch")
        packageWhitelist.add("com.miui.securitycenter")
        packageWhitelist.add("com.vivo.permissionmanager")
        packageWhitelist.add("com.iqoo.secure")
        packageWhitelist.add("com.oppo.launcher")
        packageWhitelist.add("com.color.safecenter")
        packageWhitelist.add("com.oppo.feature.screen.heteromorphism")
        packageWhitelist.add("com.oppo.feature.fullscreenmultitasking")
        packageWhitelist.add("com.meizu.safe")
        packageWhitelist.add("com.bbk.launcher2")
        packageWhitelist.add("com.huawei.systemmanager")
        packageWhitelist.add("com.huawei.webview")
        packageWhitelist.add("com.huawei.android.internal.app")
        packageWhitelist.add("com.xmcy.hykb")
        packageWhitelist.add("com.tencent.mm")
        packageWhitelist.add("com.tencent.mobileqq")
        packageWhitelist.add("com.sina.weibo")
        packageWhitelist.add("com.eg.android.AlipayGphone")
        packageWhitelist.add("android")
        packageWhitelist.add("com.meizu.safe")
        packageWhitelist.add("com.hykb.yuanshenmap")
        packageWhitelist.add("com.mediatek.webview")
        packageWhitelist.add("com.google.android.documentsui")
        packageWhitelist
    }
    /**
     * Prefixes matched with a plain startsWith, so any name beginning with "com.android" matches
     * unless isPackageWhitelisted excludes it.
     */
    val packagePrefixes: ArrayList<String> by lazy {
        val prefixes = ArrayList<String>()
        prefixes.add("com.android")
        prefixes
    }
    /**
     * Package names of hosts; isSelfWhitelisted checks the current AppContextHolder.packageName
     * against this list.
     */
    private val hostPackages: ArrayList<String> by lazy {
        val hostPackages = ArrayList<String>()
        hostPackages.add("com.m4399.gamecenter")
        hostPackages.add("com.m4399.gamecenter.shell")
        hostPackages.add("com.plugingame.demo")
        hostPackages.add("com.plugingame.demo.shell")
        hostPackages
    }
    /**
     * Public and mutable; isHostApp also treats a "*" entry as matching any package.
     */
    val cloudGameAppPackages: HashSet<String> by lazy {
        val packages = hashSetOf<String>()
        packages.add("com.m4399.youpai")
        packages.add("com.m4399.gamecenter.cloudgame")
        packages.add("com.m4399.gamecenter.cloudgamemg")
        packages
    }
    /**
     * Same names as cloudGameAppPackages but private, so only isCloudGameRunning reads it and "*"
     * has no special meaning here.
     */
    private val cloudGamePackages: HashSet<String> by lazy {
        val packages = hashSetOf<String>()
        packages.add("com.m4399.youpai") //包名
        packages.add("com.m4399.gamecenter.cloudgame")
        packages.add("com.m4399.gamecenter.cloudgamemg")
        packages
    }
    /**
     * Exact names checked by isMinigamePackage.
     */
    private val minigamePackages: HashSet<String> by lazy {
        val packages = hashSetOf<String>()
        packages.add("com.hykb.minigame")
        packages.add("com.m4399.minigame")
        packages
    }

    /**
     * Adding a name already in the set has no effect. The first call forces the lazy set to build,
     * which reads AppContextHolder.packageName.
     */
    fun addWhitelistedPackage(packageName: String) {
        packageWhitelist.add(packageName)
    }

    /**
     * A null action returns false because the set holds no null.
     */
    fun isWhitelistedAction(action: String?) = intentActions.contains(action)

    /**
     * A name passes by prefix or by exact match. For example, "com.android.settings" passes
     * through the "com.android" prefix, while "com.android.vending" is refused by the prefix
     * branch and, not being in packageWhitelist, returns false.
     */
    fun isPackageWhitelisted(packageName: String) =
        (packagePrefixes.any {
            packageName.startsWith(it) && packageName != "com.android.vending"
        }
                ||
                packageWhitelist.contains(packageName))

    fun isWhitelistedCategory(category: String?) = categories.contains(category)

    /**
     * Uses AppContextHolder.packageName, while isCloudGameRunning and isHostApp read
     * AppContext.context.packageName.
     */
    fun isSelfWhitelisted() = hostPackages.contains(AppContextHolder.packageName)

    fun isCloudGameRunning(): Boolean {
        return cloudGamePackages.contains(AppContext.context.packageName)
    }

    fun isMinigamePackage(pkg: String): Boolean {
        return minigamePackages.contains(pkg)
    }

    /**
     * True when the current package is listed, or when "*" has been added to cloudGameAppPackages,
     * which the initial set does not contain.
     */
    fun isHostApp(): Boolean {
        return cloudGameAppPackages.contains(AppContext.context.packageName)
                ||
                cloudGameAppPackages.contains("*")
    }

    /**
     * Requires the whitelist check to pass and the package not to be a plugin package according to
     * GameServiceHolder.packageManager. For example, "android" is whitelisted, so it passes unless
     * that manager reports it as a plugin package.
     */
    fun shouldHook(pkg: String): Boolean {
        return isPackageWhitelisted(pkg) &&
                !GameServiceHolder.packageManager.isPluginPackage(pkg)
    }

    /**
     * The action is checked first. A null category set is skipped, and any single whitelisted
     * category is enough to return true.
     */
    fun isWhitelistedIntent(intent: Intent): Boolean {
        if (isWhitelistedAction(intent.action)) {
            return true
        }
        intent.categories?.let { categories ->
            categories.forEach { category ->
                if (isWhitelistedCategory(category)) {
                    return true
                }
            }
        }
        return false
    }
}

/** The name that the app manager and the core services use for PackageFilter's Google-frame part. */
typealias GoogleAssetInstaller = PackageFilter
