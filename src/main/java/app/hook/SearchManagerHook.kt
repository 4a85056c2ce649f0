/*
 * Intercepts getSearchableInfo. When the last argument is a ComponentName, it is swapped for the
 * searchable info from an ISearchManager before the inherited beforeHook runs. The core manager
 * process reads the binder directly from serviceCache. Other processes share a proxy kept in
 * retryBinderCache, whose ServiceRetryHandler re-fetches the binder through ServiceFetcher. On
 * repeated failures it restarts the server process.
 */
package app.hook

import android.content.ComponentName
import android.content.Context
import android.os.IBinder
import android.os.Process
import com.m4399.module_runtime.server.app.ISearchManager
import com.m4399.module_runtime.server.retry.ServerActivity
import java.lang.reflect.Method
import java.lang.reflect.Proxy

internal class SearchManagerHook(hostContext: Context) : HookBase(hostContext) {

    override fun registerHooks(map: MutableMap<String, BaseHook>) {
        addHook(map, SearchableInfoHandler(hostContext));
    }

    class SearchableInfoHandler(hostContext: Context) : BaseHook(hostContext) {
        override val hookName get() = "getSearchableInfo"

        override fun beforeHook(receiver: Any?, method: Method, args: Array<Any?>?): Boolean {
            // Calls without a trailing ComponentName reach super.beforeHook untouched.
            if (args != null && args.isNotEmpty() && args[args.size - 1] is ComponentName) {
                val serviceManager: AbstractServiceManager = RemoteServiceManager
                val manager: ISearchManager
                val serviceName = ISearchManager::class.java.simpleName
                // Here the binder must already be published; a missing entry throws instead of
                // falling back to the retrying proxy.
                if (AppMonitor.isCoreManager) {
                    val binder = serviceManager.serviceCache[serviceName] as IBinder?
                        ?: throw IllegalStateException("No service published for: $serviceName")
                    manager = binder as ISearchManager
                } else {
                    // One retrying proxy per service name is built on first use and reused after
                    // that.
                    manager = serviceManager
                        .retryBinderCache[serviceName] as ISearchManager? ?: let {
                        val fetcher = ServiceFetcher(serviceManager, serviceName)
                        // The same ServiceFetcher is passed both as fetcher and as the
                        // superFetcher handed to RetryHandler.
                        val retryHandler = ServiceRetryHandler(
                            serviceManager,
                            fetcher,
                            ISearchManager::class.java,
                            fetcher
                        )
                        (Proxy.newProxyInstance(
                            ISearchManager::class.java.classLoader,
                            arrayOf(ISearchManager::class.java),
                            retryHandler
                        ) as ISearchManager).also {
                            serviceManager.retryBinderCache[serviceName] = it
                        }
                    }
                }

                val component = args[args.size - 1] as ComponentName
                // The call continues with the fetched searchable info in the slot that held the
                // ComponentName.
                args[args.size - 1] = manager.getSearchableInfo(component)
            }
            return super.beforeHook(receiver, method, args)
        }

        private class ServiceRetryHandler(
            private val serviceManager: AbstractServiceManager,
            fetcher: BinderFactory<ISearchManager>,
            clazz: Class<ISearchManager>,
            superFetcher: BinderFactory<ISearchManager>
        ) : app.hook.RetryHandler<ISearchManager>(clazz, superFetcher) {
            private val fetcher: BinderFactory<ISearchManager> = fetcher
            /**
             * After the inherited backoff, and under a lock on AbstractServiceManager's class, it
             * drops every cached proxy's remote instance and clears serviceCache, so the next call
             * fetches fresh binders. Example: retry 3 and 6 launch ServerActivity; retry 7 kills
             * and relaunches the server; each of these also resets retryController and sleeps 500
             * ms.
             */
            public override fun backoff(retry: Int) {
                super.backoff(retry)
                // The pid is read before taking the lock. If another thread restarted the server
                // meanwhile, serverPid no longer matches and the kill below is skipped.
                val currentPid = GameRuntime.serverPid
                synchronized(AbstractServiceManager::class.java) {
                    for (handler in serviceManager.retryBinderCache.values) {
                        // Every cached proxy must decode to a ProxyWrapper whose handler is a
                        // RetryHandler, or a ClassCastException is thrown.
                        val retryHandler =
                            (TypeConverter.decode(ProxyWrapper::class.java, handler) as ProxyWrapper)
                                .getHandler() as RetryHandler<*>
                        retryHandler.setRemoteInstance(null)
                    }
                    serviceManager.serviceCache.clear()
                    // Runs on every third retry: 3, 6, 9 and so on.
                    if (retry % 3 == 0) {
                        PluginLogger.logDebug(
                            "失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:"
                                    + AppMonitor.isBackground
                        )
                        ServerActivity.launcher.start()
                    }
                    // Applies from the seventh retry on.
                    if (retry > 6) {
                        if (currentPid == GameRuntime.serverPid) {
                            PluginLogger.logDebug("重试6次, 主动杀掉进程 pid: ${GameRuntime.serverPid}")
                            Process.killProcess(GameRuntime.serverPid)
                            PluginLogger.logDebug(
                                "通过Activity尝试拉起Server进程, isBackground:"
                                        + AppMonitor.isBackground
                            )
                            ServerActivity.launcher.start()
                        }
                    }
                    serviceManager.retryController.reset()
                    // From the second retry on, the 500 ms pause happens while the lock is held,
                    // so other backoffs wait as well.
                    if (retry > 1) {
                        Thread.sleep(500)
                    }
                }
            }

        }

        private class ServiceFetcher(
            private val serviceManager: AbstractServiceManager,
            private val serviceName: String
        ) :
            BinderFactory<ISearchManager> {
            /**
             * Loads ISearchManager's nested $Stub class and calls its static asInterface on the
             * binder from getService. This is the AIDL way to turn an IBinder into the interface.
             */
            override fun get(): ISearchManager {
                return ReflectUtils.loadClassNamed(
                    ISearchManager::class.java, StringBuilder(),
                    "\$Stub",
                    AbstractServiceManager::class.java.classLoader
                )
                    .getMethod("asInterface", IBinder::class.java)
                    .invoke(null, serviceManager.getService(serviceName)) as ISearchManager
            }

        }
    }
}
