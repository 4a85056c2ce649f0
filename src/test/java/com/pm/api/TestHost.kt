package com.pm.api

import android.content.Context
import app.hook.ServerInitializer

/** Robolectric runs every process, in every test, in one JVM: the core's services are published once. */
object CoreProcess {
    private var published = false

    fun publish(app: Context) {
        if (!published) ServerInitializer.instance.onAttach(app)
        published = true
    }
}
