/*
 * Retries remote IPackageManager calls with a backoff step that tries to recover the server
 * process. Under a lock on the AbstractServiceManager class, each backoff clears the remote
 * instance in every cached retry proxy and empties the service cache. Every third attempt it
 * starts ServerActivity. After more than six attempts with no change in server pid, it kills that
 * pid and starts ServerActivity again. It then resets the retry controller and, from the second
 * attempt on, sleeps 500 ms.
 */
package app.hook

import android.os.Process
import com.m4399.module_runtime.server.pm.IPackageManager
import com.m4399.module_runtime.server.retry.ServerActivity

/**
 * 远程调用的PackageManager接口,复写了重试方法
 */
internal class PackageManagerRetry(
    private val caches: AbstractServiceManager,
    private val hookHelper: ValueSupplier,
    interfaceClass: Class<*>,
    fetcher: ValueSupplier
) : RetryProxyHandler<IPackageManager>(interfaceClass as Class<IPackageManager>, fetcher) {

    override fun backoff(times: Int) {
        super.backoff(times)

        // The pid is read before the lock and cleanup, so the check below can tell whether the
        // server restarted during this backoff.
        val currentServerPid = GameRuntime.getServerPid()

        synchronized(AbstractServiceManager::class.java) {
            // 清理所有重试代理持有的远程接口实例
            for (e in caches.getRetryBinderCache().values) {
                val cacheObj = TypeConverter.decode(
                    ProxyWrapper::class.java,
                    e
                ) as ProxyWrapper
                val retryHandler = cacheObj.handler as RetryProxyHandler<*>
                retryHandler.setRemoteInstance(null)
            }

            // 清理本地缓存
            caches.getServiceCache().clear()
            // For example, times 3 and 6 start the activity. Times 7 with an unchanged pid kills
            // the process and restarts it. Times 9 can do both.
            if (times % 3 == 0) {
                // 每失败3次启动一个Activity拉起子进程
                PluginLogger.logMessage(
                    "失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:${
                        AppMonitor.isBackground()
                    }"
                )
                ServerActivity.start()
            }
            // 失败超过6次后, 若子进程无变化, 主动销毁, 然后重新启动
            if (times > 6 && currentServerPid == GameRuntime.getServerPid()) {
                PluginLogger.logMessage("重试6次, 主动杀掉进程 pid: ${GameRuntime.getServerPid()}")
                Process.killProcess(GameRuntime.getServerPid())

                PluginLogger.logMessage(
                    "通过Activity尝试拉起Server进程, isBackground:${
                        AppMonitor.isBackground()
                    }"
                )
                ServerActivity.start()
            }
            caches.getRetryController().reset()
            if (times > 1) {
                Thread.sleep(500)
            }
        }
    }
}
