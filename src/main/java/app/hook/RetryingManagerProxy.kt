/*
 * Retry handler behind ActivityQuery's IPackageManager proxy. On each backoff it drops every
 * cached remote and published binder, so the next call binds again, and it escalates toward
 * restarting the server process.
 */
package app.hook

import android.os.Process
import com.m4399.module_runtime.server.pm.IPackageManager
import com.m4399.module_runtime.server.retry.ServerActivity

class RetryingManagerProxy(
    private val serviceManager: AbstractServiceManager,
    private val binderFactory: ValueSupplier,
    serviceClass: Class<IPackageManager>,
    retrySupplier: ValueSupplier
) : RetryProxyHandler<IPackageManager>(serviceClass, retrySupplier) {

    override fun backoff(times: Int) {
        super.backoff(times)
        // Read before taking the lock, so that the pid check below can tell whether the server has
        // already restarted meanwhile.
        val serverPid = GameRuntime.serverPid
        synchronized(AbstractServiceManager::class.java) {
            // Clears the remote of every cached proxy, not only this one, so that none of them
            // keeps using a dead binder.
            for (proxy in serviceManager.retryBinderCache.values) {
                val wrapper = decode(ProxyWrapper::class.java, proxy) as ProxyWrapper
                (wrapper.getHandler() as RetryProxyHandler<*>).remoteInstance = null
            }
            serviceManager.serviceCache.clear()
            // Runs on attempts 3, 6, 9 and so on.
            if (times % 3 == 0) {
                Logger2.warn("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                ServerActivity.launch()
            }
            // From attempt 7 on, and only while the server pid is unchanged since entry, the
            // server is killed before it is relaunched.
            if (times > 6 && serverPid == GameRuntime.serverPid) {
                Logger2.warn("重试6次, 主动杀掉进程 pid: " + GameRuntime.serverPid)
                Process.killProcess(GameRuntime.serverPid)
                Logger2.warn("通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                ServerActivity.launch()
            }
            serviceManager.retryController.reset()
            // The 500 ms pause is taken while holding the class lock, so other backoffs wait for
            // it.
            if (times > 1) {
                Thread.sleep(500L)
            }
        }
    }
}
