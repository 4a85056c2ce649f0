package app.hook

import android.os.RemoteException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.UndeclaredThrowableException

// Short log calls of the retry proxies and the hooks, handed on to PluginLogger. Each takes the tag here, so
// that it names the caller and not this file.

fun logInfo(msg: String) = PluginLogger.logTagged(PluginLogger.callerTag(), msg)

fun logInfo(format: String, vararg args: Any?) = PluginLogger.logTagged(PluginLogger.callerTag(), format.format1(*args))

fun logFormatted(format: String, vararg args: Any?) = PluginLogger.logTagged(PluginLogger.callerTag(), format.format1(*args))

fun logWarning(msg: String) = PluginLogger.warnTagLast(msg, tag = PluginLogger.callerTag())

fun logVerbose(msg: String) = PluginLogger.verboseTagLast(msg, tag = PluginLogger.callerTag())

fun warn(msg: String, tr: Throwable? = null) =
    PluginLogger.warnTagLast(msg, null, tr = tr, tag = PluginLogger.callerTag())

fun logThrowable(tr: Throwable) = PluginLogger.logThrowable(tr, tag = PluginLogger.callerTag())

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
