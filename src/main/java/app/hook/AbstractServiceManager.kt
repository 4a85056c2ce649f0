/*
 * Hands out Android service binders and keeps the shared state used to recover when the remote
 * server side fails: a name-to-binder cache, a cache of retry proxies and a retry controller, all
 * supplied by subclasses. The seven RestartServerRetry classes extend RetryProxyHandler and share
 * one backoff body. Under a lock on the AbstractServiceManager class, it detaches each cached
 * proxy from its remote instance, clears the binder cache, may start ServerActivity's launcher or
 * kill the server pid, then resets the controller. The three ServiceStubBinder classes are
 * ValueSuppliers that turn getService(name) into an interface object through the generated Stub.
 * The extension properties at the end expose the abstract getters as properties.
 */
package app.hook

import android.os.IBinder
import android.os.Process
import com.m4399.module_runtime.server.retry.ServerActivity

/**
 * Subclasses decide where binders come from and own the three stores, while the nested handlers
 * only read and clear them. The maps returned must therefore be the live shared ones, not copies,
 * for the clearing in backoff to take effect.
 */
abstract class AbstractServiceManager {
    /**
     * Called by every ServiceStubBinder get(), which passes the IBinder it returns straight to the
     * Stub's asInterface.
     */
    abstract fun getService(serviceName: String): IBinder
    /**
     * Emptied in each backoff, after the proxies are detached.
     */
    abstract fun getServiceCache(): MutableMap<String, IBinder>
    /**
     * Every value must decode to a ProxyWrapper whose invocation handler is a RetryProxyHandler.
     * Otherwise the casts in backoff throw inside the locked block, and the rest of that backoff
     * is skipped.
     */
    abstract fun getRetryBinderCache(): MutableMap<String, Any>
    /**
     * Its reset() is the last state change in each backoff, made after the caches are cleared and
     * any restart is started.
     */
    abstract fun getRetryController(): RetryController

    /**
     * Retrying proxy handler for interface T. interfaceClass and fetcher go to RetryProxyHandler,
     * while manager gives backoff the caches and controller it resets.
     */
    class RestartServerRetryFirst<T : Any>(
        private val manager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<T>,
        fetcher: ValueSupplier
    ) : RetryProxyHandler<T>(interfaceClass, fetcher) {

        /**
         * Runs the parent's backoff first, then the shared recovery steps, with times driving the
         * choice. For example, times 3 starts the launcher, times 7 with an unchanged pid kills
         * and relaunches, times 9 does both, and any times above 1 ends with a 500 ms sleep.
         */
        override fun backoff(times: Int) {
            super.backoff(times)
            // Read before taking the lock. If the server pid changes while this thread waits for
            // the lock, the kill check below sees the difference and does not kill the new
            // process.
            val pid = GameRuntime.getServerPid()
            // The monitor is the class object, shared by all seven handler classes and every
            // instance, so only one of these backoffs runs at a time. The 500 ms sleep is taken
            // while holding it, which also delays other waiting threads.
            synchronized(AbstractServiceManager::class.java) {
                // Drop every cached remote instance so the next call binds again
                manager.getRetryBinderCache().values.forEach {
                    val proxyWrapper = decode(ProxyWrapper::class.java, it) as ProxyWrapper
                    // The cast requires the wrapper's invocation handler to be a
                    // RetryProxyHandler, with any type argument accepted.
                    val proxyHandler = proxyWrapper.getInvocationHandler() as RetryProxyHandler<*>
                    proxyHandler.setRemoteInstance(null)
                }
                // Cleared after the proxies are detached, so neither the proxies nor the binder
                // cache keep an entry from before this backoff.
                manager.getServiceCache().clear()
                // True for times 3, 6, 9 and so on, and also for 0. For 1, 2, 4 and 5 no launch
                // happens here.
                if (times % 3 == 0) {
                    PluginLogger.log("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                // Holds from times 7 on, and only while getServerPid() still returns the pid read
                // before the lock. For times 4 to 6, only the modulo branch above can relaunch.
                if (times > 6 && pid == GameRuntime.getServerPid()) {
                    PluginLogger.log("重试6次, 主动杀掉进程 pid: ${GameRuntime.getServerPid()}")
                    // The pid is read again for the kill, so it matches the one checked unless it
                    // changes between the two calls.
                    Process.killProcess(GameRuntime.getServerPid())
                    PluginLogger.log("通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                // Reset runs on every path that reaches this line, whether or not a launch or kill
                // happened above.
                manager.getRetryController().reset()
                // The first backoff (times 1) returns at once, while later ones pause 500 ms
                // before releasing the lock.
                if (times > 1) {
                    Thread.sleep(500)
                }
            }
        }
    }


    /**
     * Same fields, constructor and backoff body as RestartServerRetryFirst. A change to the
     * recovery steps has to be repeated in all seven classes to keep them alike.
     */
    class RestartServerRetrySecond<T : Any>(
        private val manager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<T>,
        fetcher: ValueSupplier
    ) : RetryProxyHandler<T>(interfaceClass, fetcher) {

        /**
         * Follows the same order and thresholds as RestartServerRetryFirst.backoff, including the
         * pid check and the 500 ms pause under the shared lock.
         */
        override fun backoff(times: Int) {
            super.backoff(times)
            val pid = GameRuntime.getServerPid()
            synchronized(AbstractServiceManager::class.java) {
                // Drop every cached remote instance so the next call binds again
                manager.getRetryBinderCache().values.forEach {
                    val proxyWrapper = decode(ProxyWrapper::class.java, it) as ProxyWrapper
                    val proxyHandler = proxyWrapper.getInvocationHandler() as RetryProxyHandler<*>
                    proxyHandler.setRemoteInstance(null)
                }
                manager.getServiceCache().clear()
                if (times % 3 == 0) {
                    PluginLogger.log("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                if (times > 6 && pid == GameRuntime.getServerPid()) {
                    PluginLogger.log("重试6次, 主动杀掉进程 pid: ${GameRuntime.getServerPid()}")
                    Process.killProcess(GameRuntime.getServerPid())
                    PluginLogger.log("通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                manager.getRetryController().reset()
                if (times > 1) {
                    Thread.sleep(500)
                }
            }
        }
    }

    /**
     * Same backoff as RestartServerRetryFirst, sharing the class-object lock with the other six.
     */
    class RestartServerRetryThird<T : Any>(
        private val manager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<T>,
        fetcher: ValueSupplier
    ) : RetryProxyHandler<T>(interfaceClass, fetcher) {

        override fun backoff(times: Int) {
            super.backoff(times)
            val pid = GameRuntime.getServerPid()
            synchronized(AbstractServiceManager::class.java) {
                // Drop every cached remote instance so the next call binds again
                manager.getRetryBinderCache().values.forEach {
                    val proxyWrapper = decode(ProxyWrapper::class.java, it) as ProxyWrapper
                    val proxyHandler = proxyWrapper.getInvocationHandler() as RetryProxyHandler<*>
                    proxyHandler.setRemoteInstance(null)
                }
                manager.getServiceCache().clear()
                if (times % 3 == 0) {
                    PluginLogger.log("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                if (times > 6 && pid == GameRuntime.getServerPid()) {
                    PluginLogger.log("重试6次, 主动杀掉进程 pid: ${GameRuntime.getServerPid()}")
                    Process.killProcess(GameRuntime.getServerPid())
                    PluginLogger.log("通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                manager.getRetryController().reset()
                if (times > 1) {
                    Thread.sleep(500)
                }
            }
        }
    }

    /**
     * Another handler with the identical backoff, where the times thresholds 3 and 6 are written
     * inline as in each sibling.
     */
    class RestartServerRetryFourth<T : Any>(
        private val manager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<T>,
        fetcher: ValueSupplier
    ) : RetryProxyHandler<T>(interfaceClass, fetcher) {

        override fun backoff(times: Int) {
            super.backoff(times)
            val pid = GameRuntime.getServerPid()
            synchronized(AbstractServiceManager::class.java) {
                // Drop every cached remote instance so the next call binds again
                manager.getRetryBinderCache().values.forEach {
                    val proxyWrapper = decode(ProxyWrapper::class.java, it) as ProxyWrapper
                    val proxyHandler = proxyWrapper.getInvocationHandler() as RetryProxyHandler<*>
                    proxyHandler.setRemoteInstance(null)
                }
                manager.getServiceCache().clear()
                if (times % 3 == 0) {
                    PluginLogger.log("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                if (times > 6 && pid == GameRuntime.getServerPid()) {
                    PluginLogger.log("重试6次, 主动杀掉进程 pid: ${GameRuntime.getServerPid()}")
                    Process.killProcess(GameRuntime.getServerPid())
                    PluginLogger.log("通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                manager.getRetryController().reset()
                if (times > 1) {
                    Thread.sleep(500)
                }
            }
        }
    }

    /**
     * Same recovery behaviour as RestartServerRetryFirst.
     */
    class RestartServerRetryFifth<T : Any>(
        private val manager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<T>,
        fetcher: ValueSupplier
    ) : RetryProxyHandler<T>(interfaceClass, fetcher) {

        override fun backoff(times: Int) {
            super.backoff(times)
            val pid = GameRuntime.getServerPid()
            synchronized(AbstractServiceManager::class.java) {
                // Drop every cached remote instance so the next call binds again
                manager.getRetryBinderCache().values.forEach {
                    val proxyWrapper = decode(ProxyWrapper::class.java, it) as ProxyWrapper
                    val proxyHandler = proxyWrapper.getInvocationHandler() as RetryProxyHandler<*>
                    proxyHandler.setRemoteInstance(null)
                }
                manager.getServiceCache().clear()
                if (times % 3 == 0) {
                    PluginLogger.log("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                if (times > 6 && pid == GameRuntime.getServerPid()) {
                    PluginLogger.log("重试6次, 主动杀掉进程 pid: ${GameRuntime.getServerPid()}")
                    Process.killProcess(GameRuntime.getServerPid())
                    PluginLogger.log("通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                manager.getRetryController().reset()
                if (times > 1) {
                    Thread.sleep(500)
                }
            }
        }
    }

    /**
     * Same recovery behaviour and constructor parameters as RestartServerRetryFirst.
     */
    class RestartServerRetrySixth<T : Any>(
        private val manager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<T>,
        fetcher: ValueSupplier
    ) : RetryProxyHandler<T>(interfaceClass, fetcher) {

        override fun backoff(times: Int) {
            super.backoff(times)
            val pid = GameRuntime.getServerPid()
            synchronized(AbstractServiceManager::class.java) {
                // Drop every cached remote instance so the next call binds again
                manager.getRetryBinderCache().values.forEach {
                    val proxyWrapper = decode(ProxyWrapper::class.java, it) as ProxyWrapper
                    val proxyHandler = proxyWrapper.getInvocationHandler() as RetryProxyHandler<*>
                    proxyHandler.setRemoteInstance(null)
                }
                manager.getServiceCache().clear()
                if (times % 3 == 0) {
                    PluginLogger.log("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                if (times > 6 && pid == GameRuntime.getServerPid()) {
                    PluginLogger.log("重试6次, 主动杀掉进程 pid: ${GameRuntime.getServerPid()}")
                    Process.killProcess(GameRuntime.getServerPid())
                    PluginLogger.log("通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                manager.getRetryController().reset()
                if (times > 1) {
                    Thread.sleep(500)
                }
            }
        }
    }

    /**
     * Last of the seven identical retry handlers, whose backoff matches the others line for line.
     */
    class RestartServerRetrySeventh<T : Any>(
        private val manager: AbstractServiceManager,
        private val supplier: ValueSupplier,
        interfaceClass: Class<T>,
        fetcher: ValueSupplier
    ) : RetryProxyHandler<T>(interfaceClass, fetcher) {

        override fun backoff(times: Int) {
            super.backoff(times)
            val pid = GameRuntime.getServerPid()
            synchronized(AbstractServiceManager::class.java) {
                // Drop every cached remote instance so the next call binds again
                manager.getRetryBinderCache().values.forEach {
                    val proxyWrapper = decode(ProxyWrapper::class.java, it) as ProxyWrapper
                    val proxyHandler = proxyWrapper.getInvocationHandler() as RetryProxyHandler<*>
                    proxyHandler.setRemoteInstance(null)
                }
                manager.getServiceCache().clear()
                if (times % 3 == 0) {
                    PluginLogger.log("失败次数超过3次, 通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                if (times > 6 && pid == GameRuntime.getServerPid()) {
                    PluginLogger.log("重试6次, 主动杀掉进程 pid: ${GameRuntime.getServerPid()}")
                    Process.killProcess(GameRuntime.getServerPid())
                    PluginLogger.log("通过Activity尝试拉起Server进程, isBackground:${AppMonitor.isBackground()}")
                    ServerActivity.launcher.start()
                }
                manager.getRetryController().reset()
                if (times > 1) {
                    Thread.sleep(500)
                }
            }
        }
    }

    /**
     * Supplies a value for one service name by passing manager.getService(serviceName) to the
     * static asInterface(IBinder) of interfaceClass's generated Stub, found by reflection. Each get()
     * repeats the lookup and the getService call.
     */
    class ServiceStubBinderFirst(
        private val manager: AbstractServiceManager,
        private val serviceName: String,
        private val interfaceClass: Class<*>
    ) : ValueSupplier {

        // Wraps the remote binder through the generated Stub's asInterface
        override fun get(): Any {
            // The Stub class is resolved through this class's loader, so interfaceClass's Stub
            // must be visible to it. forName with initialize true runs the Stub's static
            // initializer on first load.
            val classLoader = AbstractServiceManager::class.java.classLoader
            // For an interface a.b.IFoo, this looks up the nested class a.b.IFoo$Stub. A missing
            // class or asInterface method throws instead of returning.
            val stub = Class
                .forName("${interfaceClass.name}\$Stub", true, classLoader)
                .getMethod("asInterface", IBinder::class.java)
            // invoke gets a null receiver because asInterface is static. Exceptions thrown inside
            // it arrive wrapped in InvocationTargetException.
            return stub.invoke(null, manager.getService(serviceName)) as Any
        }
    }


    /**
     * Same lookup as ServiceStubBinderFirst: each get() reflects again and calls getService again,
     * with nothing cached.
     */
    class ServiceStubBinderSecond(
        private val manager: AbstractServiceManager,
        private val serviceName: String,
        private val interfaceClass: Class<*>
    ) : ValueSupplier {

        // Wraps the remote binder through the generated Stub's asInterface
        override fun get(): Any {
            // Uses the same class loader as ServiceStubBinderFirst, so the same visibility rule
            // for the Stub applies.
            val classLoader = AbstractServiceManager::class.java.classLoader
            val stub = Class
                .forName("${interfaceClass.name}\$Stub", true, classLoader)
                .getMethod("asInterface", IBinder::class.java)
            // The result is whatever asInterface returns for the binder from
            // getService(serviceName).
            return stub.invoke(null, manager.getService(serviceName)) as Any
        }
    }

    /**
     * Third supplier whose get() matches ServiceStubBinderFirst.get().
     */
    class ServiceStubBinderThird(
        private val manager: AbstractServiceManager,
        private val serviceName: String,
        private val interfaceClass: Class<*>
    ) : ValueSupplier {

        // Wraps the remote binder through the generated Stub's asInterface
        override fun get(): Any {
            val classLoader = AbstractServiceManager::class.java.classLoader
            val stub = Class
                .forName("${interfaceClass.name}\$Stub", true, classLoader)
                .getMethod("asInterface", IBinder::class.java)
            // As in the other two suppliers, getService is called on every get(), after the
            // reflective lookup succeeds.
            return stub.invoke(null, manager.getService(serviceName)) as Any
        }
    }
}

// The property forms that the holders use for the members above.
val AbstractServiceManager.serviceCache: MutableMap<String, IBinder>
    get() = getServiceCache()
/**
 * Each read calls getRetryBinderCache() again, so the property shows whatever map the subclass
 * returns at that moment.
 */
val AbstractServiceManager.retryBinderCache: MutableMap<String, Any>
    get() = getRetryBinderCache()
/**
 * Likewise calls getRetryController() on every read, storing nothing in the extension.
 */
val AbstractServiceManager.retryController: RetryController
    get() = getRetryController()
