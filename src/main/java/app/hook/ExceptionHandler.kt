package app.hook

/**
 * A rule of the crash handling chain: when matches() takes a crash (its throwable, and its type,
 * message and stack as one text), handle() tells what GameCrashReporter does with it.
 */
interface ExceptionHandler {
    fun matches(throwable: Throwable?, stack: String): Boolean

    fun handle(throwable: Throwable?, stack: String): UploadResult
}
