/*
 * Escalating backoff for a retrying binder proxy: after the base step, and under a lock on
 * AbstractServiceManager, it detaches every cached proxy's remote instance, clears the service
 * cache, starts the server via ServerActivity, kills it after repeated failures, and resets all
 * controllers.
 */
package app.hook

import android.os.Process
import com.m4399.module_runtime.server.retry.ServerActivity

class RetryRestartHandlerB(
    private val manager: AbstractServiceManager,
    private val supplier: ValueSupplier,
    interfaceClass: Class<Any>,
    fetcher: ValueSupplier
) : RetryProxyHandler<Any>(interfaceClass, fetcher) {

    override fun backoff(times: Int) {
        super.backoff(times)
        // Read before the lock, so the kill below only targets the server process seen on entry
        // and is skipped if the pid changed meanwhile.
        val pid: Int = GameRuntime.getServerPid()
        synchronized(AbstractServiceManager::class.java) {
            // 重置binder cache 重新get新的binder
            for (proxy in manager.retryBinderCache.values) {
                ((TypeConverter.decode(
                    ProxyWrapper::class.java,
                    proxy
                ) as ProxyWrapper)
                    .getInvocationHandler() as RetryProxyHandler<*>).setRemoteInstance(null)
            }
            manager.serviceCache.clear()
            // For example, times 9 matches both this branch and the kill branch, so ServerActivity
            // is started twice in one backoff.
            if (times % 3 == 0) {
                PluginLogger.debug("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                ServerActivity.Companion.start()
            }
            if (times > 6) {
                if (pid == GameRuntime.getServerPid()) {
                    PluginLogger.debug("重试6次, 主动杀掉进程 pid: " + GameRuntime.getServerPid())
                    Process.killProcess(GameRuntime.getServerPid())
                    PluginLogger.debug("通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                    ServerActivity.Companion.start()
                }
            }
            // 同步执行重置全部Controller
            manager.retryController.resetAll()
            // 第二次及以后的重试前稍作等待
            if (times > 1) {
                Thread.sleep(500)
            }
        }
    }
}
