/*
 * Puts a ThreadGroupWrapper between the root thread group and all of the root's former child
 * groups, and sends uncaught exceptions to the right handlers. guardThreadGroups reads and writes
 * ThreadGroup internals through ThreadGroupAccessor. It treats the child groups as a list below
 * API 24, and from API 24 on as an array with a separate ngroups count. dispatchUncaught sends a
 * crash either to the host's reporter and default handler or to the registered handlers.
 */
package app.hook

import android.os.Build
import java.util.LinkedHashMap

object CrashHandler {
    /**
     * Keyed by tag, and a LinkedHashMap, so dispatchUncaught calls handlers in the order they were
     * added.
     */
    var handlers: MutableMap<String, Thread.UncaughtExceptionHandler> = LinkedHashMap()

    fun guardThreadGroups() {
        val _thread = Thread.currentThread()
        val gr = _thread.threadGroup
        gr?.let {
                // 1. get root ThreadGroup
            var group: ThreadGroup? = it
            // Climbs parents until one has none; group stays non-null because only non-null
            // parents are assigned.
            while (true) {
                if (group!!.parent == null) {
                    break
                } else {
                    group = group.parent
                }
            }
            val accessor = ThreadGroupAccessor::class.java.decode(group!!) as ThreadGroupAccessor
            // 2. create new ThreadGroup
            val newGroup = ThreadGroupWrapper(group)
            // 3. give the new group the root's child groups
            val newGroupAccessor =
                ThreadGroupAccessor::class.java.decode(newGroup) as ThreadGroupAccessor
            newGroupAccessor.groups = accessor.groups
            if (Build.VERSION.SDK_INT >= 24) {
                newGroupAccessor.ngroups = accessor.ngroups
            }
            // 4. replace parent
            newGroupAccessor.removeGroup(newGroup)
            val g = accessor.groups
            when {
                g.javaClass.isArray -> {
                    (g as Array<ThreadGroup?>).forEach { item ->
                        item?.takeIf { it != newGroup }?.let {
                            (ThreadGroupAccessor::class.java.decode(it) as ThreadGroupAccessor).parent = newGroup
                        }
                    }
                }
                g is Iterable<*> -> {
                    (g as Iterable<ThreadGroup?>).forEach { item ->
                        item?.takeIf { it != newGroup }?.let {
                            (ThreadGroupAccessor::class.java.decode(it) as ThreadGroupAccessor).parent = newGroup
                        }
                    }
                }
            }
            // 5. replace new group
            if (Build.VERSION.SDK_INT < 24) {
                // The root now has newGroup as its only child, giving root, then newGroup, then
                // the former children.
                accessor.groups = listOf(newGroup)
            } else {
                accessor.groups = arrayOf(newGroup)
                accessor.ngroups = 1
            }
        }
    }

    /**
     * Host-app crashes are reported and then passed to the default handler, if one is set.
     */
    fun dispatchUncaught(t: Thread, e: Throwable, exit: Boolean = true) {
        if (PackageFilter.isHostApp()) {
            GameCrashReporter.reportError(e)
            Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(t, e)
        } else {
            // The trace is built once and shared by the filter checks for every handler.
            val stackTrace = PluginLogger.stackTraceString(e)
            handlers.forEach { (tag, handler) ->
                when (tag) {
                    // the "user" handler is skipped for traces naming "ad" as a word, such as a
                    // package segment (not the letters inside Thread), or mentioning "dlg"
                    "user" -> if (Regex("\\bad\\b").containsMatchIn(stackTrace) || stackTrace.contains("dlg")) {
                        return@forEach
                    }
                    else -> {}
                }
                // Every tag other than "user" always runs; with tags "sys" then "user", both run
                // in that order unless the trace matches.
                handler.uncaughtException(t, e)
            }
        }
    }
}
