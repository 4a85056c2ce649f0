package app.hook

import android.content.Context
import java.lang.reflect.Method

/**
 * The hook of one method, found by its name in a ProxyHook's map. The proxy calls beforeHook,
 * then invokeHook only when beforeHook returned true, then afterHook with the result.
 */
open class BaseHook(private val hookContext: Context? = null) {

    @get:JvmName("hostContextValue")
    val hostContext: Context
        get() = hookContext!!

    val context: Context
        get() = hostContext

    fun getHostContext(): Context = hostContext

    /** The method name that this hook answers; a subclass gives it as this property or as hookName(). */
    open val hookName: String
        get() = hookName()

    open fun hookName(): String = ""

    var isEnabled = true

    open fun beforeHook(receiver: Any?, method: Method, args: Array<Any?>?): Boolean = true

    open fun beforeHandle(receiver: Any?, method: Method, args: Array<out Any?>?): Boolean = true

    open fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? = handle(receiver, method, args)

    /**
     * Calls the real method on the object that the proxy stands for; what the method throws comes
     * wrapped in an InvocationTargetException, which the proxy unwraps.
     */
    open fun handle(receiver: Any?, method: Method, args: Array<out Any?>?): Any? =
        if (args == null) method.invoke(receiver) else method.invoke(receiver, *args)

    open fun afterHook(receiver: Any?, method: Method, args: Array<Any?>?, result: Any?): Any? = result

    companion object {
        /** The log tag of the hooks. */
        const val tag = "BaseHook"
        const val TAG = tag
    }
}

typealias ProxyHandler = BaseHook

/** The hook that a proxy uses for every method that has no hook of its own name. */
open class DefaultInnerHook(hostContext: Context) : BaseHook(hostContext) {
    override val hookName: String
        get() = DEFAULT

    companion object {
        const val DEFAULT = "*"
    }
}
