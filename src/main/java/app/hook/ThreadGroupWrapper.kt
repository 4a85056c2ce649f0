package app.hook

/**
 * The group that CrashHandler puts above all of the process's thread groups, so that an exception
 * that no thread handles reaches CrashHandler's handlers.
 */
class ThreadGroupWrapper(parent: ThreadGroup) : ThreadGroup(parent, "runtime") {
    override fun uncaughtException(t: Thread, e: Throwable) = CrashHandler.dispatchUncaught(t, e)
}
