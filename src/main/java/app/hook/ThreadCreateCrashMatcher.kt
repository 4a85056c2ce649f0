/*
 * Recognizes crashes whose stack mentions both pthread_create and nativeCreate, answering with the
 * default ErrorResult plus a thread dump.
 */
package app.hook

class ThreadCreateCrashMatcher : ExceptionHandler {
    override fun matches(e: Throwable?, stack: String): Boolean {
        return stack.contains("pthread_create") && stack.contains("nativeCreate")
    }

    override fun handle(e: Throwable?, stack: String): ErrorResult {
        return ErrorResult.getDefault().apply {
            extraInfo = PluginLogger.getThreadDump()
        }
    }

}
