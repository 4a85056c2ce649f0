package app.hook

import java.lang.reflect.Method

/**
 * Calls the real method; when it throws (the host lacks the permission, or the method is missing
 * on this version), the call answers defaultValue instead.
 */
class FallbackHook(private val name: String, private val defaultValue: Any? = null) : BaseHook() {
    override val hookName: String
        get() = name

    override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? =
        try {
            super.invokeHook(receiver, method, args)
        } catch (e: Throwable) {
            PluginLogger.log("$name failed, answer $defaultValue: $e")
            defaultValue
        }
}

/** Passes the named method on to the real object unchanged. */
class NamedMethodHook(private val name: String) : BaseHook() {
    override val hookName: String
        get() = name
}
