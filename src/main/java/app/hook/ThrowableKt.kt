package app.hook

import android.os.RemoteException

/**
 * Walks the cause chain and stops at a self-referencing cause. A causeless RemoteException
 * carrying a remote stack trace is not descended into, so its wrapper is returned instead.
 */
fun Throwable.rootCause(): Throwable {
    var candidate = this
    while (candidate.cause != null && candidate.cause != candidate) {
        val next = candidate.cause!!
        if (next is RemoteException && next.cause == null && next.message?.contains("Remote stack trace:") == true) {
            return candidate
        }
        candidate = next
    }
    return candidate
}

@JvmName("rootMessageOf")
fun rootMessage(t: Throwable): String = t.rootMessage()

fun Throwable.rootMessage(): String {
    return rootCause().message ?: message ?: "empty message"
}

/**
 * Matches on the root cause's class name and message text only.
 */
fun Throwable.isIPCError(): Boolean {
    val current = rootCause()
    if (current.javaClass.name.contains("DeadObjectException")) {
        return true
    }
    val message = current.message ?: ""
    return message.contains("transact remote server failed") ||
        message.contains("Unknown authority") ||
        message.contains("remote process probably died")
}
