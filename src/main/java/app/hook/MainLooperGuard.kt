package app.hook

import android.os.Handler
import android.os.Looper

object MainLooperGuard {

    // Used only to post a startup runnable at the front of the main thread's message queue.
    private val mainHandler = Handler(Looper.getMainLooper())

    // Post a runnable that, when executed on the main thread, runs Looper.loop() again
    // whenever an exception ends it, unless the crash report says to stop.
    //
    // Note: calling this method does not start the looper; it schedules a runnable to do so.
    fun ensureLooperAlive() {
        // postAtFrontOfQueue puts LooperRunnable at the front so it runs before any other
        // pending message on the main thread.
        mainHandler.postAtFrontOfQueue(LooperRunnable)
    }

    // Runnable that repeatedly runs the main thread's message loop.
    object LooperRunnable : Runnable {
        override fun run() {
            // This runs inside a message dispatched by the main loop, so each Looper.loop() call
            // nests a new loop on the same thread. A throw unwinds only the nested loop.
            while (true) {
                try {
                    // Try to start/resume the main thread's message loop.
                    Looper.loop()
                    // If Looper.loop returns normally, we consider that unexpected.
                    // Throw an exception to trigger the catch block below.
                    throw RuntimeException("Main thread loop unexpectedly exited")
                } catch (e: Throwable) {
                    // Any exception thrown from inside Looper.loop is caught here. In the host app
                    // the error is reported, handed to the default handler and the loop restarts;
                    // otherwise the flags of the report decide whether to restart or return.
                    if (PackageFilter.isHostApp()) {
                        // In the host app, every throwable restarts the loop, even after the
                        // default handler has run.
                        GameCrashReporter.reportError(e)
                        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
                        defaultUncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), e)
                        continue
                    }
                    val flags = GameCrashReporter.reportError(e).resultCode
                    // The loop is left only when flag 2 is absent and flag 4 or 8 is set; every
                    // other combination loops again.
                    if (!flags.hasFlag(2) && (flags.hasFlag(4) || flags.hasFlag(8))) {
                        return
                    }
                }
            }
        }
    }
}
