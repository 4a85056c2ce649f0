package com.m4399.module_runtime.server.retry

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.hook.AppRuntime

/**
 * A blank activity of the core process. Starting it brings the core process, and the services
 * that it publishes, back up after their binders died; it closes at once.
 */
class ServerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

    /** Starts ServerActivity from the host's context. */
    class Launcher {
        fun start() {
            val context = AppRuntime.hostContext
            context.startActivity(Intent(context, ServerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /** Closes an activity that a game left open, such as an ad's reward screen. */
        fun close(activity: Activity) = activity.finish()
    }

    companion object {
        val launcher = Launcher()

        fun start() = launcher.start()

        fun launch() = launcher.start()
    }
}
