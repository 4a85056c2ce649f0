/*
 * Wraps several throwables under one message; each printStackTrace overload prints only the
 * wrapped traces, in list order, and never this exception's own trace.
 */
package app.hook

import java.io.PrintStream
import java.io.PrintWriter

class CompositeException(message: String, val exceptions: List<Throwable>) : RuntimeException(message) {

    override fun printStackTrace() {
        for (e in exceptions) {
            e.printStackTrace()
        }
    }

    override fun printStackTrace(s: PrintWriter) {
        for (e in exceptions) {
            e.printStackTrace(s)
        }
    }

    override fun printStackTrace(s: PrintStream) {
        for (e in exceptions) {
            e.printStackTrace(s)
        }
    }
}
