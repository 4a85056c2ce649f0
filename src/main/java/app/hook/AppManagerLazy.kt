/*
 * Supplies the IAppManager client on demand. In the core manager process it returns the binder
 * already published in the service cache. Elsewhere it builds one dynamic proxy per service name,
 * and that proxy's retry handler gets a fresh interface from the binder provider. When a call
 * fails, backoff drops all cached remote instances so the next attempt rebinds, and it escalates
 * to relaunching and then killing the server process.
 */
package app.hook

import android.os.IBinder
import android.os.Process
import com.m4399.module_runtime.server.pm.IAppManager
import com.m4399.module_runtime.server.retry.ServerActivity
import java.lang.reflect.Proxy

object AppManagerLazy : Function0<IAppManager> {
    override fun invoke(): IAppManager {
        val proxies = RemoteServiceProxies.instance
        val serviceName = IAppManager::class.java.simpleName
        // In the core manager the cache entry must already exist; a missing entry throws at once
        // instead of retrying.
        return if (AppMonitor.isCoreManager()) {
            (proxies.serviceCache[serviceName] as IBinder?
                ?: throw IllegalStateException("No service published for: $serviceName")) as IAppManager
        } else {
            // getOrPut keeps a single proxy per service name, so repeated calls share one retry
            // handler.
            proxies.retryBinderCache.getOrPut(serviceName) {
                val binderProvider =
                    AppManagerBinderProvider(proxies, serviceName)
                val proxy = Proxy.newProxyInstance(
                    IAppManager::class.java.classLoader,
                    arrayOf(IAppManager::class.java),
                    AppManagerRetryHandler(
                        proxies, binderProvider, IAppManager::class.java, binderProvider
                    )
                ) as IAppManager
                proxy
            } as IAppManager
        }
    }

    class AppManagerBinderProvider(
        private val serviceManager: AbstractServiceManager,
        private val serviceName: String
    ) : BinderFactory<IAppManager> {
        override fun get(): IAppManager {
            // Resolves the stub class from the interface and the "$Stub" suffix, then calls its
            // static asInterface on the binder from getService. A null class ends in a
            // NullPointerException.
            return (ReflectUtils.loadClassNamed(
                IAppManager::class.java,
                StringBuilder(),
                "\$Stub",
                AbstractServiceManager::class.java.classLoader
            )!!.getMethod("asInterface", IBinder::class.java).invoke(
                null, serviceManager.getService(serviceName)
            ) as IAppManager)
        }
    }

    class AppManagerRetryHandler constructor(
        private val serviceManager: AbstractServiceManager,
        private val binderProvider: BinderFactory<IAppManager>,
        clazz: Class<IAppManager>,
        fetcher: BinderFactory<IAppManager>
    ) : RetryProxyHandler<IAppManager>(clazz, fetcher) {
        override fun backoff(attempt: Int) {
            super.backoff(attempt)
            // The pid is read before taking the lock, so the kill step runs only if the server pid
            // is still the one seen on entry.
            val pid = GameRuntime.getServerPid()
            synchronized(AbstractServiceManager::class.java) {
                // Every cached value must be a ProxyWrapper around a RetryProxyHandler, or the
                // casts throw. Clearing them all makes every service refetch, not just this one.
                for (instance in serviceManager.retryBinderCache.values) {
                    ((ProxyWrapper.from(ProxyWrapper::class.java, instance) as ProxyWrapper)
                            .getHandler() as RetryProxyHandler<*>).setRemoteInstance(null)
                }
                serviceManager.serviceCache.clear()
                // Example: attempts 3, 6 and 9 relaunch through the activity. From attempt 7 the
                // process is also killed, so attempt 9 can start the launcher twice.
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
                    // The sleep runs while holding the class lock, so other handlers' backoff
                    // waits too.
                    Thread.sleep(500)
                }
            }
        }
    }
}
