/*
 * Supplies the IPackageManager client lazily. The core manager process must find the binder
 * already in serviceCache. Other processes get a cached dynamic proxy whose retry handler builds
 * the interface through the binder provider. On repeated failures, the backoff hook clears every
 * cached remote instance and the service cache, restarts the server through an activity, and at
 * last kills a server process that has not changed.
 */
package app.hook

import android.os.IBinder
import android.os.Process
import com.m4399.module_runtime.server.pm.IPackageManager
import com.m4399.module_runtime.server.retry.ServerActivity
import java.lang.reflect.Proxy

object PackageManagerLazy : Function0<IPackageManager> {
    override fun invoke(): IPackageManager {
        val proxies = RemoteServiceProxies.instance
        val serviceName = IPackageManager::class.java.simpleName
        // No fallback exists in the core manager: an absent cache entry raises
        // IllegalStateException.
        return if (AppMonitor.isCoreManager()) {
            (proxies.serviceCache[serviceName] as IBinder?
                ?: throw IllegalStateException("No service published for: $serviceName")) as IPackageManager
        } else {
            // The proxy is created once per service name and reused, so its retry state persists
            // across calls.
            proxies.retryBinderCache.getOrPut(serviceName) {
                val binderProvider =
                    PackageManagerBinderProvider(proxies, serviceName)
                val proxy = Proxy.newProxyInstance(
                    IPackageManager::class.java.classLoader,
                    arrayOf(IPackageManager::class.java),
                    PackageManagerRetryHandler(
                        proxies, binderProvider, IPackageManager::class.java, binderProvider
                    )
                ) as IPackageManager
                proxy
            } as IPackageManager
        }
    }

    class PackageManagerBinderProvider(
        private val serviceManager: AbstractServiceManager,
        private val serviceName: String
    ) : BinderFactory<IPackageManager> {
        override fun get(): IPackageManager {
            // Loads the stub class named from IPackageManager plus "$Stub", then invokes its
            // static asInterface with the binder returned by getService. The !! throws if the
            // class is not found.
            return (ReflectUtils.loadClassNamed(
                IPackageManager::class.java,
                StringBuilder(),
                "\$Stub",
                AbstractServiceManager::class.java.classLoader
            )!!.getMethod("asInterface", IBinder::class.java).invoke(
                null, serviceManager.getService(serviceName)
            ) as IPackageManager)
        }
    }

    class PackageManagerRetryHandler constructor(
        private val serviceManager: AbstractServiceManager,
        private val binderProvider: BinderFactory<IPackageManager>,
        clazz: Class<IPackageManager>,
        fetcher: BinderFactory<IPackageManager>
    ) : RetryProxyHandler<IPackageManager>(clazz, fetcher) {
        override fun backoff(attempt: Int) {
            super.backoff(attempt)
            // Captured outside the lock so that a server restarted during this wait is not killed
            // below.
            val pid = GameRuntime.getServerPid()
            synchronized(AbstractServiceManager::class.java) {
                // Resets the remote instance of every cached retry proxy, including other
                // services. Each value must unwrap to a RetryProxyHandler, or a ClassCastException
                // follows.
                for (instance in serviceManager.retryBinderCache.values) {
                    ((ProxyWrapper.from(ProxyWrapper::class.java, instance) as ProxyWrapper)
                            .getHandler() as RetryProxyHandler<*>).setRemoteInstance(null)
                }
                serviceManager.serviceCache.clear()
                // Worked example: attempt 3 or 6 only relaunches. Attempt 7 or 8 kills then
                // relaunches. Attempt 9 matches both branches.
                if (attempt % 3 == 0) {
                    PluginLogger.warn("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                if (attempt > 6 && pid == GameRuntime.getServerPid()) {
                    PluginLogger.warn("重试6次, 主动杀掉进程 pid: ${GameRuntime.getServerPid()}")
                    Process.killProcess(GameRuntime.getServerPid())
                    PluginLogger.warn("通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                serviceManager.retryController.reset()
                if (attempt > 1) {
                    // The first attempt retries without delay. Later ones pause 500 ms while still
                    // holding the lock.
                    Thread.sleep(500)
                }
            }
        }
    }
}
