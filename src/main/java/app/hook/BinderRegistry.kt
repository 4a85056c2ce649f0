/*
 * Serves as a service manager binder with two modes: the core manager process answers only from
 * its local serviceCache, while other processes fetch binders from retryController's service
 * manager and cache them by name. Typed lookups in other processes are wrapped in dynamic proxies
 * driven by RetryInvocationHandler and cached in retryBinderCache. All these proxies share one
 * backoff hook. It resets every cached proxy's remote instance, clears serviceCache, escalates by
 * launching ServerActivity or killing the server process, and clears retryController's service
 * manager.
 */
package app.hook

import android.os.IBinder
import android.os.Process
import com.m4399.module_runtime.os.IServiceManager
import com.m4399.module_runtime.server.retry.ServerActivity
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap

abstract class BinderRegistry : IServiceManager.Stub() {

    val retryController: ServiceManagerSource
        get() = ConfigSource

    val serviceCache = ConcurrentHashMap<String, IBinder>()

    val retryBinderCache = ConcurrentHashMap<String, Any>()

    inline fun <reified T : Any> createRetryingProxy(interfaceClass: Class<T>, fetcher: BinderFactory<T>): T {
        @Suppress("UNCHECKED_CAST")
        return Proxy.newProxyInstance(
            interfaceClass.classLoader,
            arrayOf(interfaceClass),
            object : RetryInvocationHandler<T>(T::class.java, fetcher) {
                // Called with the failure count. The body runs under a lock on the BinderRegistry
                // class object, so backoffs from different proxies and instances run one at a
                // time.
                override fun backoff(count: Int) {
                    super.backoff(count)
                    // Read before taking the lock, so the check below can tell whether the server
                    // pid changed while this backoff waited or ran.
                    val curRestartCount = GameRuntime.getServerPid()
                    synchronized(BinderRegistry::class.java) {
                        //重置所有重试代理的远程实例
                        retryBinderCache.values.forEach {
                            ((decode(ProxyWrapper::class.java, it) as ProxyWrapper).getInvocationHandler() as RetryInvocationHandler<*>)
                                .setRemoteInstance(null)
                        }
                        //重连前清除缓存
                        serviceCache.clear()
                        //失败3次之后通过Activity拉起进程
                        if (count % 3 == 0) {
                            // Counts 3, 6, 9 and so on reach this launch; counts 1, 2, 4 and 5
                            // skip it.
                            RuntimeLog.log("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                            ServerActivity.launch()
                        }
                        //重试6次之后, 进程未变化则杀掉后重新拉起
                        if (count > 6) {
                            // The kill happens only if the pid is unchanged since entry. For
                            // example, count 7 with the same pid kills the process and relaunches
                            // it, while a new pid means a restart already happened.
                            if (curRestartCount == GameRuntime.getServerPid()) {
                                RuntimeLog.log("重试6次, 主动杀掉进程 pid: ${GameRuntime.getServerPid()}")
                                Process.killProcess(GameRuntime.getServerPid())
                                RuntimeLog.log("通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                                ServerActivity.launch()
                            }
                        }
                        //重连清除
                        retryController.clearServiceManager()
                        // The first failure reconnects at once. From count 2 onward the thread
                        // sleeps 500 ms while holding the lock, which also delays other proxies'
                        // backoff.
                        if (count > 1) {
                            Thread.sleep(500)
                        }
                    }
                }
            }
        ) as T
    }

    /**
     * Names must be unique: a second registration of the same name throws instead of replacing the
     * first.
     */
    override fun addService(name: String, service: IBinder) {
        if (serviceCache.containsKey(name)) {
            throw IllegalArgumentException("Duplicate service: $name")
        }
        serviceCache[name] = service
    }

    // 以接口的简单类名作为服务名
    @Suppress("DEPRECATION")
    inline fun <reified T : Any> getServiceByType(): T = getTypedService(T::class.java.simpleName)

    @Deprecated("直接使用ServiceManager类里面定义的服务对象, 多次调用get方法在个别5.0设备会比较耗时")
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> getTypedService(name: String): T {
        // In the core manager process no proxy is made. A name that was never added fails
        // immediately.
        return if (AppMonitor.isCoreManager()) {

            (serviceCache[name] ?: error("No service published for: $name")) as T

        } else {
            // 没有缓存就先创建一个, 使用动态代理来实现重试

            (retryBinderCache[name] ?: createRetryingProxy(T::class.java, object :
                BinderFactory<T> {
                // Runs on each fetch. It gets a fresh binder through getService and converts it
                // with the static asInterface of T's nested Stub class, loaded by name, so for
                // x.IFoo it loads x.IFoo$Stub.
                override fun get(): T {
                    return BinderRegistry::class.java.classLoader.loadClass("${T::class.java.name}\$Stub")
                        .getMethod("asInterface", IBinder::class.java)
                        .invoke(null, this@BinderRegistry.getService(name)) as T
                }
            }).also { retryBinderCache[name] = it }) as T
        }
    }

    override fun getService(name: String): IBinder {
        return if (AppMonitor.isCoreManager()) {
            // 核心管理进程里只从本地注册表取, 没注册就抛异常
            serviceCache[name] ?: error("No service published for: $name")
        } else {

            // A cached binder is reused only while isBinderAlive. A dead one falls through, is
            // fetched again and overwrites the cache entry.
            serviceCache[name]?.let { service ->
                if (service.isBinderAlive) {
                    return service
                }
            }

            retryController.getServiceManager().getService(name).also { serviceCache[name] = it }
        }
    }

    companion object {
        const val MAX_RETRY_COUNT = 5
    }

    init {
        // Runs for every constructed instance, registering WhitelistFilter for
        // IPackageManager.isPluginPackage in BinderCallCache.
        BinderCallCache.instance.register(
            "IPackageManager",
            "isPluginPackage",
            WhitelistFilter()
        );
    }
}
