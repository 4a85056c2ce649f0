/*
 * Runs an Interceptor around another hook. The interceptor's before step may answer the call
 * outright. Otherwise the wrapped hook produces the result, which the interceptor's after step may
 * replace.
 */
package app.hook

import android.content.Context
import com.pm.api.intercept.Interceptor
import java.lang.reflect.Method

// 自定义拦截处理器
class InterceptorProxyHandler(
    private val defaultArgs: Array<Any>,
    private val hook: BaseHook,
    context: Context,
    private val manager: AppManagerImpl,
    private val targetName: String,
    override val hookName: String,
    private val interceptor: Interceptor
) :
    BaseHook(context) {
    override fun beforeHook(proxy: Any?, method: Method, args: Array<Any?>?): Boolean {
        return false
    }

    override fun afterHook(proxy: Any?, method: Method, args: Array<Any?>?, result: Any?): Any? {
        // A non-null value from before short-circuits the hook. When args is null, the interceptor
        // gets defaultArgs, but the wrapped hook still gets the original null.
        var ret = interceptor.before(proxy!!, method, *(args ?: defaultArgs))
        if (ret != null) {
            return ret
        }
        ret = hook.hookWithStat(proxy, method, args)
        // A null from after keeps the hook's result.
        ret = interceptor.after(proxy, method, ret, *(args ?: defaultArgs)) ?: ret
        return ret
    }
}
