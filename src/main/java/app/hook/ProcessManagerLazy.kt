/*
 * Lazily supplies the IProcessManager client. In the core manager process it returns the already
 * published binder from serviceCache. Otherwise it returns a dynamic proxy, cached under the
 * interface's simple name, whose retry handler gets the interface from the binder provider. The
 * handler's backoff invalidates all cached remote instances, starts the server through an activity
 * every third attempt, and kills an unchanged server process after the sixth.
 */
package app.hook

import android.os.IBinder
import android.os.Process
import com.m4399.module_runtime.server.process.IProcessManager
import com.m4399.module_runtime.server.retry.ServerActivity
import java.lang.reflect.Proxy

object ProcessManagerLazy : Function0<IProcessManager> {
    override fun invoke(): IProcessManager {
        val proxies = RemoteServiceProxies.instance
        val serviceName = IProcessManager::class.java.simpleName
        // Here the service must have been published beforehand; otherwise IllegalStateException is
        // thrown.
        return if (AppMonitor.isCoreManager()) {
            (proxies.serviceCache[serviceName] as IBinder?
                ?: throw IllegalStateException("No service published for: $serviceName")) as IProcessManager
        } else {
            // Only the first call for this name builds a proxy; later calls get the same instance.
            proxies.retryBinderCache.getOrPut(serviceName) {
                val binderProvider =
                    ProcessManagerBinderProvider(proxies, serviceName)
                val proxy = Proxy.newProxyInstance(
                    IProcessManager::class.java.classLoader,
                    arrayOf(IProcessManager::class.java),
                    ProcessManagerRetryHandler(
                        proxies, binderProvider, IProcessManager::class.java, binderProvider
                    )
                ) as IProcessManager
                proxy
            } as IProcessManager
        }
    }

    class ProcessManagerBinderProvider(
        private val serviceManager: AbstractServiceManager,
        private val serviceName: String
    ) : BinderFactory<IProcessManager> {
        override fun get(): IProcessManager {
            // Reflectively finds the stub class from IProcessManager and "$Stub" and calls its
            // static asInterface on the binder from getService. If the lookup returns null, the !!
            // throws.
            return (ReflectUtils.loadClassNamed(
                IProcessManager::class.java,
                StringBuilder(),
                "\$Stub",
                AbstractServiceManager::class.java.classLoader
            )!!.getMethod("asInterface", IBinder::class.java).invoke(
                null, serviceManager.getService(serviceName)
            ) as IProcessManager)
        }
    }

    class ProcessManagerRetryHandler constructor(
        private val serviceManager: AbstractServiceManager,
        private val binderProvider: BinderFactory<IProcessManager>,
        clazz: Class<IProcessManager>,
        fetcher: BinderFactory<IProcessManager>
    ) : RetryProxyHandler<IProcessManager>(clazz, fetcher) {
        override fun backoff(attempt: Int) {
            super.backoff(attempt)
            // Read before the lock so that, if another thread restarted the server meanwhile, the
            // kill step is skipped.
            val pid = GameRuntime.getServerPid()
            synchronized(AbstractServiceManager::class.java) {
                // Affects every cached retry proxy, not just this service. Each value must unwrap
                // to a RetryProxyHandler, or the casts throw.
                for (instance in serviceManager.retryBinderCache.values) {
                    ((ProxyWrapper.from(ProxyWrapper::class.java, instance) as ProxyWrapper)
                            .getHandler() as RetryProxyHandler<*>).setRemoteInstance(null)
                }
                serviceManager.serviceCache.clear()
                if (attempt % 3 == 0) {
                    PluginLogger.warn("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                // Only when the pid is unchanged since entry. With attempt 9, the relaunch above
                // and this kill-and-relaunch both run.
                if (attempt > 6 && pid == GameRuntime.getServerPid()) {
                    PluginLogger.warn("重试6次, 主动杀掉进程 pid: ${GameRuntime.getServerPid()}")
                    Process.killProcess(GameRuntime.getServerPid())
                    PluginLogger.warn("通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                serviceManager.retryController.reset()
                if (attempt > 1) {
                    // Attempt 1 skips the 500 ms pause. Later attempts sleep inside the
                    // synchronized block, blocking other backoffs.
                    Thread.sleep(500)
                }
            }
        }
    }
}
