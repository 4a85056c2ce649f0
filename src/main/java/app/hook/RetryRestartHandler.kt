/*
 * Resets all of the manager's cached remote connections after a failed call, and escalates to
 * restarting the server as failures build up. backoff first runs the parent's step. Then, while
 * holding a lock on the AbstractServiceManager class, it detaches every retry proxy's remote
 * instance and clears the service cache. It may start ServerActivity or kill the server, and
 * finally notifies the retry controller and pauses.
 */
package app.hook

import com.m4399.module_runtime.server.retry.ServerActivity

/**
 * 重试代理检测服务端挂了后, 会拉起重启逻辑
 */
class RetryRestartHandler<T>(
    manager: AbstractServiceManager,
    supplier: ValueSupplier,
    interfaceClass: Class<T>,
    fetcher: ValueSupplier,
) : RetryInvocationHandler<T>(interfaceClass, fetcher) {

    private val manager = manager
    private val mSupplier = supplier

    /**
     * 连接服务失败的回退策略
     *
     * @param times 重试的累积次数
     */
    override fun backoff(times: Int) {
        super.backoff(times)

        // The pid is read outside the lock, so if another thread restarts the server meanwhile,
        // the pid changes and the kill below is skipped.
        val serverPidBeforeRetry = GameRuntime.serverPid

        synchronized(AbstractServiceManager::class.java) {
            // 清空所有重试代理持有的远程实例
            val binderCacheIterator = manager.retryBinderCache.values.iterator()
            while (binderCacheIterator.hasNext()) {
                val next = binderCacheIterator.next()
                val proxyWrapper = TypeConverter.decode(ProxyWrapper::class.java, next) as ProxyWrapper
                val aidlCache = proxyWrapper.getInvocationHandler() as RetryInvocationHandler<*>
                aidlCache.setRemoteInstance(null)
            }
            manager.serviceCache.clear()
            // This runs at failures 3, 6, 9 and so on; at 9 the kill branch also runs, so
            // ServerActivity starts twice.
            if (times % 3 == 0) {
                logger.info("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                ServerActivity.start()
            }
            // 服务端进程仍未更换时, 主动杀掉并重新拉起
            if (times > 6 && serverPidBeforeRetry == GameRuntime.serverPid) {
                logger.info("重试6次, 主动杀掉进程 pid: ${GameRuntime.serverPid}")
                android.os.Process.killProcess(GameRuntime.serverPid)
                logger.info("通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                ServerActivity.start()
            }
            manager.retryController.onRetry()

            if (times > 1){
                Thread.sleep(500)
            }
        }
    }
}
