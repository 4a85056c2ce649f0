/*
 * Helpers for hook dispatch: one runs a hook's invokeHook and passes any exception through
 * unchanged, the other calls a reflected method.
 */
package app.hook

import java.lang.reflect.Method

inline fun BaseHook.hookWithStat(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
    return try {
        invokeHook(receiver, method, args)
    } catch (e: Throwable) {
        throw e
    }
}

/**
 * A null args array and an empty one both call invoke with no arguments.
 */
fun Method.invokeKt(obj: Any?, args: Array<Any?>?): Any? {
    return if (args == null || args.isEmpty()) {
        invoke(obj)
    } else {
        invoke(obj, *args)
    }
}
