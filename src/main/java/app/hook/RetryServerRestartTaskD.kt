/*
 * Escalating recovery for a server reached through binder proxies. Each backoff call drops the
 * remote instance held by every cached retry proxy and clears the service cache. Depending on the
 * failure count, it then relaunches the server through an activity, or kills and relaunches it,
 * before resetting the retry controller.
 */
package app.hook

import android.os.Process
import com.m4399.module_runtime.server.retry.ServerActivity

class RetryServerRestartTaskD constructor(
    private val manager: AbstractServiceManager,
    private val defaultFetcher: ValueSupplier,
    interfaceClass: Class<Any>,
    fetcher: ValueSupplier

) : RetryProxyHandler<Any>(interfaceClass, fetcher) {

    override fun backoff(times: Int) {
        super.backoff(times)
        val pid = GameRuntime.INSTANCE.getServerPid()
        synchronized(AbstractServiceManager::class.java) {
            // Only the values are visited and the map itself stays populated; the proxies remain
            // cached but hold no remote instance.
            manager.retryBinderCache.values.forEach {
                val impl =
                    TypeConverter.decode(ProxyWrapper::class.java, it) as ProxyWrapper
                val handler = impl.getInvocationHandler() as RetryProxyHandler<*>
                handler.setRemoteInstance(null)
            }
            manager.serviceCache.clear()

            if (times % 3 == 0) {
                PluginLogger.log("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                ServerActivity.launcher.start()
            }

            if (times > 6) {
                // Only kill the server if it has not been restarted in the meantime
                if(pid == GameRuntime.INSTANCE.getServerPid()) {
                    PluginLogger.log("重试6次, 主动杀掉进程 pid: ${GameRuntime.INSTANCE.getServerPid()}")
                    Process.killProcess(GameRuntime.INSTANCE.getServerPid())
                    PluginLogger.log("通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }

            }

            manager.retryController.reset()
            // No pause for a count of 0 or 1; from the second failure on, each backoff sleeps 500
            // ms.
            if(times > 1) {
                Thread.sleep(500)
            }
        }
    }

}
