package com.pm.api

import android.app.Application
import android.os.Bundle
import app.hook.ServerInitializer
import org.robolectric.RuntimeEnvironment

/** The tests' host app: Robolectric's Application, attached to the SDK in HOST mode as a host app does. */
object TestHost {
    /** Robolectric runs every process, in every test, in one JVM: the core's services are published once. */
    private var corePublished = false

    /** Attaches; with [withCore], also publishes the core process's services and runs the host's onCreate. */
    fun attach(withCore: Boolean = false): Application {
        val app = RuntimeEnvironment.getApplication()
        DefaultAppManager.INSTANCE.attachBaseContext(app, "com.example.host.MainActivity", app.packageName, "com.example.shell", AppManager.Mode.HOST)
        if (withCore) {
            if (!corePublished) ServerInitializer.instance.onAttach(app)
            corePublished = true
            DefaultAppManager.INSTANCE.onCreate(app)
        }
        return app
    }

    /** Attaches with the core, as [attach] does, and installs the example game (game1.apk). */
    fun attachWithGame(): DefaultAppManager {
        attach(withCore = true)
        return DefaultAppManager.INSTANCE.apply { install("com.example.game", "target/games/game1.apk", Bundle()) }
    }
}
