package com.m4399.module_runtime.util

import app.hook.PluginLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the listeners registered for an event that the host sends to a game process through
 * GameInitProvider's "pluginCallback".
 */
object EventNotifyUtil {
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<Runnable>>()

    fun register(event: String, listener: Runnable) {
        listeners.getOrPut(event) { CopyOnWriteArrayList() }.add(listener)
    }

    fun execEvent(event: String) {
        PluginLogger.info("execEvent: $event")
        listeners[event]?.forEach { it.run() }
    }
}
