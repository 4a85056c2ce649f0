package app.hook

import android.os.RemoteException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.UndeclaredThrowableException

// Short log calls of the retry proxies, handed on to PluginLogger.

fun logInfo(msg: String) = PluginLogger.logInfo(msg)

fun warn(msg: String, tr: Throwable? = null) = PluginLogger.warn(msg, tr)

fun logThrowable(tr: Throwable) = PluginLogger.logThrowable(tr)

fun logTimed(msg: String, tag: String) = PluginLogger.logTagged(tag, msg)

/**
 * True when the call failed in the binder transport (a dead or failing remote), whether thrown
 * directly or wrapped by reflection or a proxy.
 */
fun Throwable.isIpcError(): Boolean {
    val cause = when (this) {
        is InvocationTargetException -> targetException
        is UndeclaredThrowableException -> undeclaredThrowable
        else -> this
    }
    return cause is RemoteException
}
