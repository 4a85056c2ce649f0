/*
 * Hands out five runtime service interfaces (activity, app, package, plugin and process managers)
 * to the rest of the process, each created once through a Kotlin lazy. In the core process, each
 * interface is taken from the service cache of the registry held in serviceManager, which must
 * already contain it. In any other process, each interface is a java.lang.reflect.Proxy whose
 * RetryProxyHandler is given a supplier that turns the registry's binder into the interface
 * through the Stub's asInterface method. Each handler's backoff override clears the remote
 * instance of every cached proxy and the binder cache, may start ServerActivity or kill this
 * process, and then resets the shared retry controller. All five services share one retry cache,
 * so a backoff in any one of them makes all of them rebind.
 */
package app.hook

import android.content.Context
import android.os.IBinder
import android.os.Process
import com.m4399.module_runtime.server.ad.IPluginManager
import com.m4399.module_runtime.server.am.IActivityManager
import com.m4399.module_runtime.server.pm.IAppManager
import com.m4399.module_runtime.server.pm.IPackageManager
import com.m4399.module_runtime.server.process.IProcessManager
import com.m4399.module_runtime.server.retry.ServerActivity
import java.lang.reflect.Proxy

/**
 * Is the AbstractServiceManager that every holder, provider and retry handler below works against,
 * so there is one set of caches and one retry controller per process.
 */
object GameServiceHolder : AbstractServiceManager() {
    /**
     * Returns the object itself, for callers that expect an instance accessor.
     */
    val instance: GameServiceHolder
        get() = this

    /** This process's service registry; in the core process, the one that publishes the core services. */
    val serviceManager: BinderRegistry by lazy { object : BinderRegistry() {} }

    /**
     * This and the three overrides after it forward to serviceManager, so the maps that the
     * holders fill and that backoff clears are that registry's own maps.
     */
    override fun getService(serviceName: String): IBinder = serviceManager.getService(serviceName)

    override fun getServiceCache(): MutableMap<String, IBinder> = serviceManager.serviceCache

    override fun getRetryBinderCache(): MutableMap<String, Any> = serviceManager.retryBinderCache

    /**
     * The single RetryController is reset by the backoff of whichever service's handler runs it,
     * so its state is shared by all five proxies.
     */
    override fun getRetryController(): RetryController = serviceManager.retryController

    /**
     * Kotlin's default lazy is synchronized, so each holder's invoke runs at most once to a
     * result. If invoke throws, as the core-process error below does, nothing is stored and the
     * next property read runs it again.
     */
    private val activityManagerLazy = lazy(ActivityManagerHolder)
    private val appManagerLazy = lazy(AppManagerHolder)
    private val pluginManagerLazy = lazy(PluginManagerHolder)
    private val packageManagerLazy = lazy(PackageManagerHolder)
    private val processManagerLazy = lazy(ProcessManagerHolder)

    /**
     * Reading each property forces all five lazies. In the core process this throws if any service
     * is not yet published; elsewhere it builds and caches all five proxies before logging them.
     */
    fun logRemoteProxies() {
        PluginLogger.logInfo(
            ReflectUtils.newBuilder("pre init remote proxy instance: am:")
                .append(activityManager)
                .append(", appManager:")
                .append(appManager)
                .append(", pluginManager:")
                .append(pluginManager)
                .append(", packageManager:")
                .append(packageManager)
                .append(", processManager:")
                .append(processManager)
                .toString()
        )
    }

    /**
     * Each getter reads its lazy, so the first access builds the object and later accesses from
     * any thread return that same instance.
     */
    val activityManager: IActivityManager
        get() = activityManagerLazy.value

    val appManager: IAppManager
        get() = appManagerLazy.value

    val packageManager: IPackageManager
        get() = packageManagerLazy.value

    val pluginManager: IPluginManager
        get() = pluginManagerLazy.value

    val processManager: IProcessManager
        get() = processManagerLazy.value

    /**
     * Is the initializer passed to activityManagerLazy; the other four holders repeat this shape
     * with their own interface, cache key and handler class.
     */
    private object ActivityManagerHolder : () -> IActivityManager {
        override fun invoke(): IActivityManager {
            return GameServiceHolder.run {
                // Unlike the other four services, which are keyed by their interface's simple
                // name, this one is keyed by the platform's activity service name. The registry
                // must therefore use that key for it.
                val serviceName = Context.ACTIVITY_SERVICE
                (if (AppMonitor.isCoreManager) {
                    // In the core process the cached object is returned as is. It must implement
                    // IActivityManager as well as IBinder, or the outer cast throws
                    // ClassCastException. A missing entry ends in IllegalStateException from
                    // error.
                    serviceCache[serviceName] as IBinder?
                        ?: error("No service published for: $serviceName")
                } else {
                    // getOrPut returns a proxy already cached under this key. Only on first use is
                    // a new one built and stored, and backoff later walks every value of this same
                    // map.
                    retryBinderCache.getOrPut(serviceName) {
                        val serviceProvider =
                            ActivityBinderProvider(this, serviceName)
                        // The proxy takes its class loader and its single interface from
                        // IActivityManager. Every call on it goes to ActivityRetryProxy, which
                        // receives the binder provider as its supplier.
                        Proxy.newProxyInstance(
                            IActivityManager::class.java.classLoader,
                            arrayOf(IActivityManager::class.java),
                            ActivityRetryProxy(
                                this,
                                serviceProvider, IActivityManager::class.java, serviceProvider
                            )
                        ) as IActivityManager
                    }
                }) as IActivityManager
            }
        }

        /**
         * Builds a new remote IActivityManager on every get by asking the registry for the current
         * binder. Nothing is kept here, so after backoff clears the caches, the next get uses
         * whatever binder the registry then returns.
         */
        private class ActivityBinderProvider(
            private val registry: AbstractServiceManager,
            private val serviceName: String
        ) : ValueSupplier {
            override fun get(): Any {
                val interfaceClass = IActivityManager::class.java
                // Looks up the interface's nested Stub class through ReflectUtils with
                // AbstractServiceManager's class loader, so the Stub must be visible to that
                // loader.
                val stubClass = ReflectUtils.loadClassNamed(
                    interfaceClass, StringBuilder(), "\$Stub", AbstractServiceManager::class.java.classLoader
                )
                // asInterface is the static method generated on an AIDL Stub, which is why it is
                // invoked below with a null receiver.
                val asInterface = stubClass.getMethod(
                    "asInterface", IBinder::class.java
                )
                // registry.getService runs on every get, so a failure to obtain the binder
                // surfaces from get to its caller. Method.invoke wraps anything thrown inside
                // asInterface in InvocationTargetException.
                return asInterface.invoke(null, registry.getService(serviceName)) as IActivityManager
            }
        }

        /**
         * Is the invocation handler behind the IActivityManager proxy; it adds recovery steps
         * after the inherited backoff, where times is the count passed to backoff.
         */
        private class ActivityRetryProxy(
            private val registry: AbstractServiceManager,
            private val provider: ValueSupplier,
            interfaceClass: Class<IActivityManager>,
            supplier: ValueSupplier,
        ) : RetryProxyHandler<IActivityManager>(interfaceClass, supplier) {
            /**
             * Worked through by times: at 1, only the resets run; at 2, the resets run plus a 500
             * ms sleep; at 3 or 6, ServerActivity is launched as well. At 7, if the pid is
             * unchanged, the process is killed. At 9, both the launch and the kill branch apply.
             */
            override fun backoff(times: Int) {
                // The inherited backoff runs first, before any cache is touched.
                super.backoff(times)
                // The pid is read before the lock is taken; the kill branch below runs only if
                // ProcessInfo.pid still equals it once the lock is held.
                val initialPid = ProcessInfo.pid
                // The lock is the AbstractServiceManager class object, which all five handlers
                // share. Backoffs from different services therefore run one at a time, including
                // the sleep at the end.
                synchronized(AbstractServiceManager::class.java) {
                    // Drop the remote instance of every cached proxy so the next call rebinds.
                    for (value in registry.retryBinderCache.values) {
                        ((TypeConverter.decode(
                            ProxyWrapper::class.java, value
                        ) as ProxyWrapper).handler as RetryProxyHandler<*>).setRemoteInstance(
                            null
                        )
                    }

                    // Clears the cached binders of every service, not only this one.
                    registry.serviceCache.clear()
                    // times % 3 == 0 holds for 3, 6, 9 and so on, so ServerActivity is launched on
                    // every third backoff.
                    if (times % 3 == 0) {
                        PluginLogger.logWarning(
                            "失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground
                        )
                        ServerActivity.launch()
                    }

                    // Both conditions must hold: times must be 7 or more, and the pid must be the
                    // one read before the lock. The code then calls Process.killProcess on this
                    // process, logs, and calls ServerActivity.launch.
                    if (times > 6 && initialPid == ProcessInfo.pid) {
                        PluginLogger.logWarning("重试6次, 主动杀掉进程 pid: ${ProcessInfo.pid}")
                        Process.killProcess(ProcessInfo.pid)
                        PluginLogger.logWarning(
                            "通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground
                        )
                        ServerActivity.launch()
                    }

                    // The shared retry controller is reset on every backoff, whatever times is,
                    // and only after the proxies and binder cache are cleared.
                    registry.retryController.reset()
                    // There is no sleep on the first backoff. From the second backoff on, each one
                    // waits 500 ms while still holding the class lock.
                    if (times > 1) {
                        Thread.sleep(500L)
                    }
                }
            }
        }
    }

    /**
     * Follows ActivityManagerHolder's pattern for IAppManager, backing appManagerLazy.
     */
    private object AppManagerHolder : () -> IAppManager {
        override fun invoke(): IAppManager {
            return GameServiceHolder.run {
                // Because the key is the interface's simple name, a core process must cache the
                // service under that name, and the non-core proxy is stored under it as well.
                val serviceName = IAppManager::class.java.simpleName
                (if (AppMonitor.isCoreManager) {
                    serviceCache[serviceName] as IBinder?
                        ?: error("No service published for: $serviceName")
                } else {
                    retryBinderCache.getOrPut(serviceName) {
                        val serviceProvider = AppBinderProvider(this, serviceName)
                        Proxy.newProxyInstance(
                            IAppManager::class.java.classLoader,
                            arrayOf(IAppManager::class.java),
                            AppRetryProxy(this, serviceProvider, IAppManager::class.java, serviceProvider)
                        ) as IAppManager
                    }
                }) as IAppManager
            }
        }

        /**
         * Follows the same reflection path as ActivityBinderProvider and returns a new IAppManager
         * from the registry binder on each get.
         */
        private class AppBinderProvider(
            private val registry: AbstractServiceManager, private val serviceName: String
        ) : ValueSupplier {
            override fun get(): Any {
                val interfaceClass = IAppManager::class.java
                val stubClass = ReflectUtils.loadClassNamed(
                    interfaceClass, StringBuilder(), "\$Stub", AbstractServiceManager::class.java.classLoader
                )
                val asInterface = stubClass.getMethod(
                    "asInterface", IBinder::class.java
                )
                return asInterface.invoke(null, registry.getService(serviceName)) as IAppManager
            }
        }

        /**
         * Because it clears the same shared caches, a backoff through IAppManager also drops the
         * remote instance of the other four proxies.
         */
        private class AppRetryProxy(
            private val registry: AbstractServiceManager,
            private val provider: ValueSupplier,
            interfaceClass: Class<IAppManager>,
            supplier: ValueSupplier,
        ) : RetryProxyHandler<IAppManager>(interfaceClass, supplier) {
            /**
             * Steps in order: inherited backoff; clear every proxy's remote instance and the
             * binder cache; launch ServerActivity when times is a multiple of 3; kill the process
             * above 6 if the pid is unchanged; reset the controller; sleep 500 ms from times = 2.
             */
            override fun backoff(times: Int) {
                super.backoff(times)
                val initialPid = ProcessInfo.pid
                synchronized(AbstractServiceManager::class.java) {
                    // Drop the remote instance of every cached proxy so the next call rebinds.
                    for (value in registry.retryBinderCache.values) {
                        ((TypeConverter.decode(
                            ProxyWrapper::class.java, value
                        ) as ProxyWrapper).handler as RetryProxyHandler<*>).setRemoteInstance(
                            null
                        )
                    }

                    registry.serviceCache.clear()
                    if (times % 3 == 0) {
                        PluginLogger.logWarning(
                            "失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground
                        )
                        ServerActivity.launch()
                    }

                    if (times > 6 && initialPid == ProcessInfo.pid) {
                        PluginLogger.logWarning("重试6次, 主动杀掉进程 pid: ${ProcessInfo.pid}")
                        Process.killProcess(ProcessInfo.pid)
                        PluginLogger.logWarning(
                            "通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground
                        )
                        ServerActivity.launch()
                    }

                    registry.retryController.reset()
                    if (times > 1) {
                        Thread.sleep(500L)
                    }
                }
            }
        }
    }

    /**
     * Follows the shared holder pattern for IPackageManager, keyed by its simple name and backing
     * packageManagerLazy.
     */
    private object PackageManagerHolder : () -> IPackageManager {
        override fun invoke(): IPackageManager {
            return GameServiceHolder.run {
                val serviceName = IPackageManager::class.java.simpleName
                (if (AppMonitor.isCoreManager) {
                    serviceCache[serviceName] as IBinder?
                        ?: error("No service published for: $serviceName")
                } else {
                    retryBinderCache.getOrPut(serviceName) {
                        val serviceProvider = PackageBinderProvider(this, serviceName)
                        Proxy.newProxyInstance(
                            IPackageManager::class.java.classLoader,
                            arrayOf(IPackageManager::class.java),
                            PackageRetryProxy(this, serviceProvider, IPackageManager::class.java, serviceProvider)
                        ) as IPackageManager
                    }
                }) as IPackageManager
            }
        }

        /**
         * Returns a new IPackageManager on each get, built from the registry's current binder
         * through the Stub's static asInterface.
         */
        private class PackageBinderProvider(
            private val registry: AbstractServiceManager,
            private val serviceName: String
        ) : ValueSupplier {
            override fun get(): Any {
                val interfaceClass = IPackageManager::class.java
                val stubClass = ReflectUtils.loadClassNamed(
                    interfaceClass,
                    StringBuilder(),
                    "\$Stub",
                    AbstractServiceManager::class.java.classLoader
                )
                val asInterface = stubClass.getMethod(
                    "asInterface", IBinder::class.java
                )
                return asInterface.invoke(null, registry.getService(serviceName)) as IPackageManager
            }
        }

        /**
         * Is the handler behind the IPackageManager proxy; its backoff resets the caches of all
         * five services, not only the package manager's.
         */
        private class PackageRetryProxy(
            private val registry: AbstractServiceManager,
            private val provider: ValueSupplier,
            interfaceClass: Class<IPackageManager>,
            supplier: ValueSupplier,
        ) : RetryProxyHandler<IPackageManager>(interfaceClass, supplier) {
            /**
             * Uses the same thresholds as the other handlers: a launch at multiples of 3, a kill
             * at 7 and above, and a 500 ms sleep from 2.
             */
            override fun backoff(times: Int) {
                super.backoff(times)
                val initialPid = ProcessInfo.pid
                synchronized(AbstractServiceManager::class.java) {
                    // Drop the remote instance of every cached proxy so the next call rebinds.
                    for (value in registry.retryBinderCache.values) {
                        ((TypeConverter.decode(
                            ProxyWrapper::class.java, value
                        ) as ProxyWrapper).handler as RetryProxyHandler<*>).setRemoteInstance(
                            null
                        )
                    }

                    registry.serviceCache.clear()
                    if (times % 3 == 0) {
                        PluginLogger.logWarning(
                            "失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground
                        )
                        ServerActivity.launch()
                    }

                    if (times > 6 && initialPid == ProcessInfo.pid) {
                        PluginLogger.logWarning("重试6次, 主动杀掉进程 pid: ${ProcessInfo.pid}")
                        Process.killProcess(ProcessInfo.pid)
                        PluginLogger.logWarning(
                            "通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground
                        )
                        ServerActivity.launch()
                    }

                    registry.retryController.reset()
                    if (times > 1) {
                        Thread.sleep(500L)
                    }
                }
            }
        }
    }

    /**
     * Follows the shared holder pattern for IPluginManager, keyed by its simple name and backing
     * pluginManagerLazy.
     */
    private object PluginManagerHolder : () -> IPluginManager {
        override fun invoke(): IPluginManager {
            return GameServiceHolder.run {
                val serviceName = IPluginManager::class.java.simpleName
                (if (AppMonitor.isCoreManager) {
                    serviceCache[serviceName] as IBinder?
                        ?: error("No service published for: $serviceName")
                } else {
                    // On a non-core process the first read caches this proxy in retryBinderCache,
                    // where any handler's backoff can later clear its remote instance.
                    retryBinderCache.getOrPut(serviceName) {
                        val serviceProvider = PluginBinderProvider(this, serviceName)
                        Proxy.newProxyInstance(
                            IPluginManager::class.java.classLoader,
                            arrayOf(IPluginManager::class.java),
                            PluginRetryProxy(this, serviceProvider, IPluginManager::class.java, serviceProvider)
                        ) as IPluginManager
                    }
                }) as IPluginManager
            }
        }

        /**
         * Returns a new IPluginManager on each get, using IPluginManager's Stub and the binder the
         * registry returns at that moment.
         */
        private class PluginBinderProvider(
            private val registry: AbstractServiceManager,
            private val serviceName: String
        ) : ValueSupplier {
            override fun get(): Any {
                val interfaceClass = IPluginManager::class.java
                val stubClass = ReflectUtils.loadClassNamed(
                    interfaceClass,
                    StringBuilder(),
                    "\$Stub",
                    AbstractServiceManager::class.java.classLoader
                )
                val asInterface = stubClass.getMethod(
                    "asInterface", IBinder::class.java
                )
                return asInterface.invoke(null, registry.getService(serviceName)) as IPluginManager
            }
        }

        /**
         * Is the handler behind the IPluginManager proxy; it shares the class lock, caches and
         * retry controller with the other four handlers.
         */
        private class PluginRetryProxy(
            private val registry: AbstractServiceManager,
            private val provider: ValueSupplier,
            interfaceClass: Class<IPluginManager>,
            supplier: ValueSupplier,
        ) : RetryProxyHandler<IPluginManager>(interfaceClass, supplier) {
            override fun backoff(times: Int) {
                super.backoff(times)
                val initialPid = ProcessInfo.pid
                // Holding the class lock means a sleeping backoff here delays a concurrent backoff
                // from any other service by up to 500 ms.
                synchronized(AbstractServiceManager::class.java) {
                    // Drop the remote instance of every cached proxy so the next call rebinds.
                    for (value in registry.retryBinderCache.values) {
                        ((TypeConverter.decode(
                            ProxyWrapper::class.java, value
                        ) as ProxyWrapper).handler as RetryProxyHandler<*>).setRemoteInstance(
                            null
                        )
                    }

                    registry.serviceCache.clear()
                    if (times % 3 == 0) {
                        PluginLogger.logWarning(
                            "失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground
                        )
                        ServerActivity.launch()
                    }

                    if (times > 6 && initialPid == ProcessInfo.pid) {
                        PluginLogger.logWarning("重试6次, 主动杀掉进程 pid: ${ProcessInfo.pid}")
                        Process.killProcess(ProcessInfo.pid)
                        PluginLogger.logWarning(
                            "通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground
                        )
                        ServerActivity.launch()
                    }

                    registry.retryController.reset()
                    if (times > 1) {
                        Thread.sleep(500L)
                    }
                }
            }
        }
    }

    /**
     * Follows the shared holder pattern for IProcessManager, keyed by its simple name and backing
     * processManagerLazy.
     */
    private object ProcessManagerHolder : () -> IProcessManager {
        override fun invoke(): IProcessManager {
            return GameServiceHolder.run {
                val serviceName = IProcessManager::class.java.simpleName
                (if (AppMonitor.isCoreManager) {
                    serviceCache[serviceName] as IBinder?
                        ?: error("No service published for: $serviceName")
                } else {
                    // The proxy is built and cached only once per key; later reads return the
                    // cached one.
                    retryBinderCache.getOrPut(serviceName) {
                        val serviceProvider = ProcessBinderProvider(this, serviceName)
                        Proxy.newProxyInstance(
                            IProcessManager::class.java.classLoader,
                            arrayOf(IProcessManager::class.java),
                            ProcessRetryProxy(this, serviceProvider, IProcessManager::class.java, serviceProvider)
                        ) as IProcessManager
                    }
                }) as IProcessManager
            }
        }

        /**
         * Returns a new IProcessManager on each get by resolving the current binder through the
         * Stub's static asInterface.
         */
        private class ProcessBinderProvider(
            private val registry: AbstractServiceManager,
            private val serviceName: String
        ) : ValueSupplier {
            override fun get(): Any {
                val interfaceClass = IProcessManager::class.java
                val stubClass = ReflectUtils.loadClassNamed(
                    interfaceClass,
                    StringBuilder(),
                    "\$Stub",
                    AbstractServiceManager::class.java.classLoader
                )
                val asInterface = stubClass.getMethod(
                    "asInterface", IBinder::class.java
                )
                return asInterface.invoke(null, registry.getService(serviceName))
                        as IProcessManager
            }
        }

        /**
         * Is the handler behind the IProcessManager proxy; its backoff uses the same reset,
         * launch, kill and sleep steps as the other four.
         */
        private class ProcessRetryProxy(
            private val registry: AbstractServiceManager,
            private val provider: ValueSupplier,
            interfaceClass: Class<IProcessManager>,
            supplier: ValueSupplier,
        ) : RetryProxyHandler<IProcessManager>(interfaceClass, supplier) {
            override fun backoff(times: Int) {
                super.backoff(times)
                val initialPid = ProcessInfo.pid
                synchronized(AbstractServiceManager::class.java) {
                    // Drop the remote instance of every cached proxy so the next call rebinds.
                    for (value in registry.retryBinderCache.values) {
                        ((TypeConverter.decode(
                            ProxyWrapper::class.java, value
                        ) as ProxyWrapper).handler as RetryProxyHandler<*>).setRemoteInstance(
                            null
                        )
                    }

                    registry.serviceCache.clear()
                    if (times % 3 == 0) {
                        PluginLogger.logWarning(
                            "失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground
                        )
                        ServerActivity.launch()
                    }

                    // For example, with times = 7 and the same pid before and after locking, this
                    // branch kills the current process; with times = 6 only the launch above
                    // applies.
                    if (times > 6 && initialPid == ProcessInfo.pid) {
                        PluginLogger.logWarning("重试6次, 主动杀掉进程 pid: ${ProcessInfo.pid}")
                        Process.killProcess(ProcessInfo.pid)
                        PluginLogger.logWarning(
                            "通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground
                        )
                        ServerActivity.launch()
                    }

                    // The controller reset comes after the launch and kill branches, so it runs
                    // even when neither branch applies.
                    registry.retryController.reset()
                    if (times > 1) {
                        Thread.sleep(500L)
                    }
                }
            }
        }
    }
}
