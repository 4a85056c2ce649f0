/*
 * Proxies interface calls to a lazily fetched remote instance, returning BinderCallCache hits
 * first. IPC errors trigger backoff, refetch and retry up to maxRetryTimes, and calls over 50 µs
 * are logged.
 */
package app.hook

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

open class RetryProxyHandler<T : Any>(
    private val interfaceClass: Class<T>,
    private val fetcher: ValueSupplier,
    private val maxRetryTimes: Int = 10
) :
    InvocationHandler {
    /**
     * Passed in place of null args for methods without parameters.
     */
    private val emptyArray = arrayOfNulls<Any?>(0)

    /**
     * Does nothing by default; it is called with the attempt count, from 1 up to maxRetryTimes.
     */
    @Throws(InterruptedException::class)
    open fun backoff(times: Int) {}
    var remoteInstance: T? = null

    /**
     * The JvmName keeps this from clashing with the setter generated for remoteInstance; passing
     * null forces a fetch on the next call.
     */
    @JvmName("resetRemoteInstance")
    fun setRemoteInstance(instance: T?) {
        remoteInstance = instance
    }


    @Throws(Throwable::class)
    fun invokeWithRetry(fetcher: ValueSupplier, method: Method, args: Array<out Any?>?): Any? {
        val errors = mutableListOf<Throwable>()
        var retryTimes = 0
        while (retryTimes++ < maxRetryTimes) {
            try {
                if (remoteInstance == null) {
                    @Suppress("UNCHECKED_CAST")
                    remoteInstance = fetcher.get() as T
                    logInfo("get fetcher from remote:${remoteInstance}")
                }
                return method.invoke(remoteInstance, *(args ?: emptyArray))
            } catch (e: Throwable) {
                // An IPC error drops the instance so the next attempt fetches it again; other
                // reflective failures are unwrapped to the target's exception.
                if (e.isIpcError()) {
                    warn("调用远程接口$method 出错, base:${remoteInstance}, 重试次数:${retryTimes}", e)
                    backoff(retryTimes)
                    remoteInstance = null
                    errors.add(e)
                } else if (e is InvocationTargetException) {
                    throw e.targetException
                } else {
                    throw e
                }
            }
        }
        throw CompositeException(errors.toString(), errors)
    }


    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val description = "end call remote service ${interfaceClass.name}.${method.name}(${args?.contentToString()})"
        val stTime = System.nanoTime()
        var result: Any? = null
        var error: Throwable? = null
        try {
            val binderCallCache = BinderCallCache.instance
            val key = binderCallCache.createKey(interfaceClass.name, method.name, args)
            val cached = binderCallCache.loadResult(key)
            // Only non-null cached values short-circuit, so a method whose result is null calls
            // through on every call.
            if (cached != null) {
                return cached
            }
            val value = invokeWithRetry(fetcher, method, args)
            binderCallCache.storeResult(key, value)
            result = value
            return result
        } catch (e: Throwable) {
            error = e
            logThrowable(e)
            throw e
        } finally {
            val stopTime = System.nanoTime()
            val elapsed = stopTime - stTime
            // The threshold is 50,000 ns (0.05 ms); the time is printed in milliseconds, e.g.
            // 2,500,000 ns prints 2.5ms.
            if (elapsed > 50000) {
                val message = StringBuilder().append(description).append(' ')
                message.append(if (error != null) " with exception $error," else "")
                message.append(" result:").append(safeToString(result)).append(" ,consume time ")
                logTimed(message.append(elapsed / 1000000.0).append("ms").toString(), tag = "TimeConsumed")
            }
        }
    }


}
