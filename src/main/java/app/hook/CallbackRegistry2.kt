package app.hook

import android.app.Activity
import android.app.Application
import android.content.Intent
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * 包装 application 的所有 ActivityLifecycleCallbacks，忽略回调中出现的 DeadObjectException 等异常
 */
class CallbackRegistry2 : AppLifecycleCallbacks {

    /**
     * wrapCallbacks does nothing unless the runtime package name equals one of these entries
     * exactly.
     */
    private val packageWhitelist = listOf("com.m4399.gamecenter", "com.plugingame.demo")

    /**
     * Taken once from the application's own registration list, whose place it takes, and edited
     * in place, so the framework dispatches through the proxies placed into it.
     */
    private lateinit var callbacks: ArrayList<Application.ActivityLifecycleCallbacks>

    /**
     * Only a change in list size starts a new pass; entries replaced without changing the count
     * are not revisited.
     */
    private var lastCallbackCount: Int = 0

    /**
     * 代理所有注册的 ActivityLifecycleCallbacks
     */
    private fun wrapCallbacks(app: Application) {
        if (!packageWhitelist.contains(AppRuntime.packageName)) {
            return
        }
        if (!::callbacks.isInitialized) {
            // The application's list is swapped for a copy whose remove also takes out the proxy
            // of the callback being unregistered, which the original does not equal.
            val registered = app.ref<RApplicationRef>().activityLifecycleCallbacks
            synchronized(registered) {
                callbacks = ProxyAwareCallbacks(registered)
                setFieldValue(app, "mActivityLifecycleCallbacks", callbacks)
            }
        }
        synchronized(callbacks) {
            if (callbacks.size == lastCallbackCount) {
                return
            }
            lastCallbackCount = callbacks.size
            callbacks.forEachIndexed { index, original ->
                if (!original.javaClass.name.contains("\$Proxy")) {
                    val callback = callbacks[index]
                    PluginLogger.debugTagLast("create proxy for $callback")
                    if (callbacks.size <= index) return@forEachIndexed
                    if (callbacks[index] != callback) return@forEachIndexed
                    callbacks[index] = createProxy(callback)
                }
            }
        }
    }

    private fun createProxy(original: Application.ActivityLifecycleCallbacks): Application.ActivityLifecycleCallbacks {
        val proxy = java.lang.reflect.Proxy.newProxyInstance(
            CallbackRegistry2::class.java.classLoader,
            arrayOf(Application.ActivityLifecycleCallbacks::class.java),
            CallbackInvocationHandler(original)
        )
        return proxy as Application.ActivityLifecycleCallbacks
    }

    override fun shouldSkipActivity(activity: Activity): Boolean {
        // Each hook point re-runs the wrap, so callbacks registered since the last activity event
        // are covered before further dispatch.
        wrapCallbacks(activity.application)
        return super.shouldSkipActivity(activity)
    }

    override fun beforeActivityCreate(activity: Activity) {
        wrapCallbacks(activity.application)
        super.beforeActivityCreate(activity)
    }

    override fun afterActivityCreate(activity: Activity) {
        wrapCallbacks(activity.application)
        super.afterActivityCreate(activity)
    }

    override fun interceptActivity(activity: Activity): Boolean {
        wrapCallbacks(activity.application)
        return super.interceptActivity(activity)
    }

    override fun targetPackage(): String = "*"

    private class ProxyAwareCallbacks(registered: List<Application.ActivityLifecycleCallbacks>) :
        ArrayList<Application.ActivityLifecycleCallbacks>(registered) {
        override fun remove(element: Application.ActivityLifecycleCallbacks): Boolean {
            val index = indexOfFirst {
                it == element || ((it as? Proxy)?.let(Proxy::getInvocationHandler) as? CallbackInvocationHandler)?.original == element
            }
            if (index >= 0) removeAt(index)
            return index >= 0
        }
    }

    private class CallbackInvocationHandler(val original: Application.ActivityLifecycleCallbacks) :
        java.lang.reflect.InvocationHandler {
        // A no-argument call, such as toString or hashCode, comes with a null array.
        override fun invoke(proxy: Any, method: Method, args: Array<Any>?): Any? {
            var temp: Intent? = null
            try {
                // 保存 Intent 副本，用于回调解包失败时恢复
                if (method.name == "onActivityCreated" &&
                    AppRuntime.packageName.startsWith("com.m4399.gamecenter")
                ) {
                    // The copy is taken before the callback runs, because the callback may read
                    // the extras and fail while unparcelling them.
                    temp = Intent((args!![0] as Activity).intent)
                }
                return method.invoke(original, *args.orEmpty())
            } catch (e: Throwable) {
                val stackTrace = e.toStackTraceString()
                // Matching on the full stack trace text also catches these errors when they are
                // wrapped as the cause of another exception.
                when {
                    stackTrace.contains("DeadObjectException") ||
                            stackTrace.contains("TransactionTooLargeException") ||
                            stackTrace.contains("StackOverflowError") -> {
                        if (stackTrace.contains("com.download.demo")) {
                            PluginLogger.info("Ignore DeadObjectException")
                        } else {
                            PluginLogger.warn("Ignore DeadObjectException", e)
                        }
                        return method.defaultReturnValue
                    }

                    // The activity gets back the intent copied before the call; temp is only set
                    // for onActivityCreated in com.m4399.gamecenter packages, and other callbacks
                    // leave the intent as it is.
                    stackTrace.contains("BaseBundle.unparcel") -> {
                        if (temp != null) (args!![0] as Activity).intent = temp
                        return method.defaultReturnValue
                    }

                    else -> throw e
                }
            }
        }
    }
}
