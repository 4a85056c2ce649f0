package app.hook

import android.content.Intent
import java.lang.reflect.Method

/**
 * Answers or keeps the results of binder calls, keyed by interface and method; or, for the
 * activity starts of ActivityManagerHook2, decides about one start.
 */
interface MethodInterceptor {
    /**
     * Two keys are equal when the interface's simple name and the method name match; the
     * arguments travel with the key for the interceptor to read.
     */
    class MethodKey(className: String, val methodName: String, val args: Array<out Any?>? = null) {
        val className: String = className.substringAfterLast('.')

        override fun equals(other: Any?): Boolean =
            other is MethodKey && other.className == className && other.methodName == methodName

        override fun hashCode(): Int = className.hashCode() * 31 + methodName.hashCode()
    }

    fun createKey(className: String, methodName: String, args: Array<out Any?>?): MethodKey =
        MethodKey(className, methodName, args)

    fun loadResult(key: MethodKey): Any? = null

    fun storeResult(key: MethodKey, result: Any?) {}

    /**
     * Int.MIN_VALUE leaves the start to the next interceptor, Int.MAX_VALUE lets the call through
     * unchanged, and any other value is the start's result without calling through.
     */
    fun intercept(intent: Intent, receiver: Any, method: Method, args: Array<Any?>): Int = Int.MIN_VALUE
}

typealias HookRegistry2 = MethodInterceptor

typealias MethodKey = MethodInterceptor.MethodKey

/**
 * Keeps each result, per argument list, for ttlMillis after it was stored.
 */
class TimedResultCache(private val ttlMillis: Long) : MethodInterceptor {
    private val results = HashMap<List<Any?>, Pair<Long, Any?>>()

    private fun argsOf(key: MethodKey): List<Any?> = key.args?.toList() ?: emptyList()

    @Synchronized
    override fun loadResult(key: MethodKey): Any? {
        val (time, result) = results[argsOf(key)] ?: return null
        return if (System.currentTimeMillis() - time < ttlMillis) result else null
    }

    @Synchronized
    override fun storeResult(key: MethodKey, result: Any?) {
        results[argsOf(key)] = System.currentTimeMillis() to result
    }
}
