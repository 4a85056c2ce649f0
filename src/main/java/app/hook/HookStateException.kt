/*
 * Defines an IllegalStateException for hook failures whose reported stack trace comes from its
 * cause when one is present, so the trace points at where the wrapped error arose.
 */
package app.hook

open class HookStateException : IllegalStateException {
    constructor(message: String? = "", cause: Throwable) : super(message, cause)

    constructor(s: String) : super(s)
    constructor(cause: Throwable) : super(cause)

    /**
     * Falls back to this exception's own trace when there is no cause or the cause's trace is
     * null.
     */
    override fun getStackTrace(): Array<StackTraceElement> {
        val cause = cause
        if (cause != null) {
            val result = cause.stackTrace
            if (result != null) {
                return result
            }
        }
        return super.getStackTrace()
    }
}
