/*
 * Handles repeated remote-call failures: each backoff clears all cached proxies and services,
 * relaunches the server process every third failure, kills it after six, then resets the retry
 * controller.
 */
package app.hook

import android.os.Process
import com.m4399.module_runtime.server.retry.ServerActivity

class RetryRecovery7(
    private val manager: AbstractServiceManager,
    private val binderSupplier: ValueSupplier,
    interfaceClass: Class<Any>,
    fetcher: ValueSupplier
) : RetryHandler<Any>(interfaceClass, fetcher) {
    override fun backoff(times: Int) {
        super.backoff(times)
        // Read outside the lock; if another backoff changes the pid before the check below, no
        // kill happens.
        var pid = GameRuntime.getServerPid()
        synchronized(AbstractServiceManager::class.java) {
            // Drop every cached remote instance so the next call fetches a fresh binder
            for (binder in this@RetryRecovery7.manager.getRetryBinderCache().values) {
                val proxy = TypeConverter.decode(ProxyWrapper::class.java, binder) as ProxyWrapper
                val handler = proxy.handler as RetryHandler<*>
                handler.setRemoteInstance(null)
            }
            this@RetryRecovery7.manager.getServiceCache().clear()
            // True at times 3, 6, 9 and so on.
            if (times % 3 == 0) {
                PluginLogger.logMessage("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                ServerActivity.launch()
            }
            // Only from times 7; at times 9 the activity is launched by both branches.
            if (times > 6 && pid == GameRuntime.getServerPid()) {
                PluginLogger.logMessage("重试6次, 主动杀掉进程 pid: " + GameRuntime.getServerPid())
                Process.killProcess(GameRuntime.getServerPid())
                PluginLogger.logMessage("通过Activity尝试拉起Server进程, isBackground:" + AppMonitor.isBackground())
                ServerActivity.launch()
            }
            this@RetryRecovery7.manager.getRetryController().reset()
            // Sleeping while locked holds back other backoffs; times 1 skips the pause.
            if (times > 1) {
                Thread.sleep(500L)
            }
        }
    }
}
