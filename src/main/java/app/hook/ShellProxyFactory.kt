package app.hook

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.DeadObjectException
import android.os.Handler
import com.pm.api.AppManager
import com.pm.api.DefaultAppManager
import com.pm.api.compat.login.OAuthCallback
import com.pm.api.core.AppCallback
import com.pm.api.intercept.Interceptor
import com.pm.api.transfer.TransferCallBack
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**宿主的对象通过此工厂快速获应用ShellProxy的对象*/
object ShellProxyFactory {
    val instance: ShellProxyFactory
        get() = this

    /**通过内容提供者方法获取ShellProxy的binder对象*/
    fun getShellProxy(context: Context, shellPackageName: String): AppManager {
        val shellProxyProviderUri = Uri.parse("content://$shellPackageName.provider.ProxyShellProvider")
        val bundle =
            context.contentResolver.safeCall(shellProxyProviderUri, "GetProxyShell")
        PluginLogger.debugTagLast("call ProxyShellProvider $shellProxyProviderUri, result:$bundle")
        // A null binder means the shell handed back no proxy, so control falls through to the
        // throw below.
        val queryBinder = bundle.getBinder("ProxyShell")
        queryBinder?.apply {
            val shellProxy: ShellProxy = ShellProxy.Stub.asInterface(this)
            // Callers only see AppManager; every call on it is routed through
            // ShellInvocationHandler to the shell binder.
            return Proxy.newProxyInstance(
                DefaultAppManager::class.java.classLoader,
                arrayOf(AppManager::class.java), ShellInvocationHandler(shellProxy)
            ) as AppManager
        }
        val message = "call GetProxyShell from $shellProxyProviderUri return null"
        // DeadObjectException(String) exists only from API 23, so older systems throw it without a
        // message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            throw DeadObjectException(message)
        } else {
            throw DeadObjectException()
        }
    }

    /**创建远程代理对象，当远程方法调用失败后，重新构建ShellProxy并重试*/
    fun createProxyWithRetry(
        context: Context,
        shellPackageName: String
    ): AppManager {
        val appManagerSupplier = AppManagerSupplier(context, shellPackageName)
        val appClass = AppManager::class.java
        // The same interface class and supplier go in twice: once as ProxyRetryStrategy fields and
        // once to the base handler.
        return Proxy.newProxyInstance(
            appClass.classLoader, arrayOf(
                appClass
            ), ProxyRetryStrategy(
                context,
                shellPackageName,
                appClass,
                appManagerSupplier,
                appClass,
                appManagerSupplier
            )
        ) as AppManager
    }

    /**
     * Each get() queries the provider again and returns a new proxy, or throws DeadObjectException
     * when no binder comes back.
     */
    class AppManagerSupplier(val context: Context, val shellPackageName: String) :
        BinderFactory<AppManager> {
        override fun get(): AppManager {
            return getShellProxy(context, shellPackageName)
        }

    }

    fun startShellActivity(context: Context, shellPackageName: String) {
        val intent = Intent()
        intent.setClassName(shellPackageName, "com.plugingame.shell.EmptyActivity")
        // NEW_TASK is required when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        // Blocks the calling thread for 200 ms after the start request.
        Thread.sleep(200)
        PluginLogger.debug("startShellApp $intent")
    }

    /**回调接口的Class*/
    private var proxyInterfaces: HashSet<Class<*>>? = null
        get() {
            if (field == null) {
                field = HashSet()
                field!!.add(OAuthCallback::class.java)
                field!!.add(TransferCallBack::class.java)
                field!!.add(AppCallback::class.java)
                field!!.add(Handler.Callback::class.java)
                field!!.add(Interceptor::class.java)
            }
            return field!!
        }

    /**判断参数参数是否是回调类型*/
    private fun implementsCallback(clazz: Class<*>): Boolean {
        // Only interfaces the class declares itself are checked; ones that come only from a
        // superclass do not match.
        for (cls in clazz.interfaces) {
            if (proxyInterfaces!!.contains(cls)) {
                return true
            }
        }
        return false
    }


    /**把AppManager的调用转发给ShellProxy*/
    class ShellInvocationHandler(private val shellProxy: ShellProxy) :
        InvocationHandler {
        override fun invoke(proxy: Any?, method: Method, originalArgs: Array<Any>?): Any? {
            // Answered locally so logging the proxy never makes a remote call.
            if (method.getName().equals("toString")) {
                return "Proxy\$AppManager@" + System.identityHashCode(proxy)
            }
            val args = originalArgs
            args?.apply {
                // Callback arguments are replaced in the caller's own array with binder wrappers
                // the shell can call back through.
                for (i in 0 until size) {
                    val arg = this[i]
                    if (arg != null) {
                        if (implementsCallback(arg.javaClass)) {
                            this[i] = ProxyCallbackWrapper(arg)
                        }
                    }
                }
            }
            val list = ArrayList<Any?>()
            if (args != null) {
                for (j in args.indices) {
                    list.add(args[j])
                }
            }
            val methodCall =
                MethodCallParcel(AppManager::class.java.getName(), method.getName(), list)
            return try {
                shellProxy.shellMethod(methodCall).result
            } catch (e: Exception) {
                val errorString = e.toString()
                val mark = "Wrong number of arguments; expected "
                val indexOf = errorString.lastIndexOf(mark)
                if (indexOf > -1) {
                    // 远端参数个数较少时，只传前面的参数重试
                    val numIndex = indexOf + mark.length
                    // Only the single character after the mark is read, e.g. "expected 2, got 3"
                    // gives 2.
                    val paramCount = errorString.get(numIndex).toString().toInt()
                    if (paramCount > list.size) {
                        throw buildRemoteError(shellProxy, e, errorString)
                    }
                    val list1 = ArrayList<Any?>()
                    // The retry sends just the first paramCount arguments; a second failure
                    // propagates uncaught.
                    for (j in 0 until paramCount) {
                        list1.add(list[j])
                    }
                    val methodCall = MethodCallParcel(
                        AppManager::class.java
                            .getName(), method.getName(), list1
                    )
                    shellProxy.shellMethod(methodCall).result

                } else {
                    // Other failures are wrapped with the shell's version name, which is itself
                    // another remote call.
                    throw buildRemoteError(shellProxy, e, errorString)
                }
            }
        }

        /**
         * Runs when the shell calls back; the method is matched by name only among the callback
         * class's own declared methods, so the first overload found is used.
         */
        class ProxyCallbackWrapper(private val callback: Any) :
            ShellProxyCallBack.Stub() {
            override fun callShell(parcel: MethodCallParcel): MethodCallParcel {
                val method = callback.javaClass.declaredMethods
                    .firstOrNull { it.name == parcel.methodName }
                    ?: throw NoSuchMethodException("callback无此方法")
                val abc = parcel.args
                if (abc != null) {
                    // The result is written into the incoming parcel, which is returned to the
                    // shell.
                    parcel.result = method.invoke(callback, *abc.toTypedArray())
                } else {
                    parcel.result = method.invoke(callback)
                }
                return parcel

            }
        }
    }

    /**
     * Failures are only logged so a missing launcher never aborts the retry backoff; with no
     * launch intent nothing happens.
     */
    private fun startByLaunchIntent(context: Context, shellPackageName: String) {
        try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(shellPackageName)
            launchIntent?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(this)
                PluginLogger.debug("start by shell launcher $launchIntent")
            }
        } catch (e: java.lang.Exception) {
            PluginLogger.logThrowable(e)
        }
    }

    private fun buildRemoteError(
        shellProxy: ShellProxy,
        e: java.lang.Exception,
        errorString: String
    ): Exception {
        // The "Remote QuHe" prefix marks an error already wrapped, so it is not wrapped twice.
        if (errorString.contains("Remote QuHe")) {
            // 已经处理过了，不应再处理
            return e
        }
        return RuntimeException(
            ("Remote QuHe ${
                shellProxy.shellMethod(
                    MethodCallParcel(
                        AppManager::class.java.name,
                        "getVersionName", ArrayList<Any?>()
                    )
                ).result
            }, $errorString"), e
        )
    }

    class ProxyRetryStrategy(
        private val context: Context, private val shellPackageName: String,
        private val appClass: Class<AppManager>, private val supplier:
        AppManagerSupplier,

        interfaceClass: Class<AppManager>,
        fetcher: BinderFactory<AppManager>
    ) : RetryProxyHandler<AppManager>(interfaceClass, fetcher) {
        /**
         * Escalates by attempt: 1 only logs, 2 and later start EmptyActivity each time, 3 adds a 2
         * s wait, 4 also starts the launcher and waits 2 s, about 2.2 s blocked in all.
         */
        @Throws(InterruptedException::class)
        override fun backoff(times: Int) {
            PluginLogger.debugTagLast("Remote proxy invalid times:$times")
            if (times == 1) {
                PluginLogger.debug("first time retry by provider, isBackground:" + AppForeground.isBackground())
            }
            if (times >= 2) {
                PluginLogger.debug("times > 1,  retry by start activity, isBackground:" + AppForeground.isBackground())
                startShellActivity(context, shellPackageName)
            }
            if (times == 3) {
                PluginLogger.debug("startShellApp times:$times, sleep 2 seconds, isBackground:" + AppForeground.isBackground())
                Thread.sleep(2000)
            } else if (times == 4) {
                PluginLogger.debug("startShellApp times:$times, start by shell launcher, isBackground:" + AppForeground.isBackground())
                startByLaunchIntent(context, shellPackageName)
                Thread.sleep(2000)
            }
        }
    }
}
