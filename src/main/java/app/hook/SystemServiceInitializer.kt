package app.hook

import android.content.Context

/**
 * Brings up the host's own process (neither the core nor a game process): the host's
 * instrumentation hook, which hands the host's launches of games to the runtime.
 */
object SystemServiceInitializer {
    fun onAttach(context: Context) {
        HostInstrumentationHook(context).reset()
    }
}
