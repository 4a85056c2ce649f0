package app.hook

/**
 * What a crash handler decided. resultCode holds flags: 1 writes and reports the crash, 2 ignores
 * it, 4 records a failed start, 8 records it and kills the game. type is where the report goes,
 * -1 leaving it to the reporter; errorType and extraInfo are added to the report.
 */
open class UploadResult(
    val hostVersionCode: Int = 1,
    var throwable: Throwable? = null,
    val type: Int = -1,
    val stackTrace: String = "",
    var errorType: String = "",
    val resultCode: Int = hostVersionCode,
) {
    val uploadType: Int
        get() = type

    var extraInfo: String = stackTrace

    /** The throwable reported; a handler may put a more telling one in its place. */
    var error: Throwable?
        get() = throwable
        set(value) { throwable = value }

    /** The name the report is filed under (errorType). */
    var reportName: String
        get() = errorType
        set(value) { errorType = value }

    companion object {
        /** A crash that no rule took: written and reported. */
        fun getDefault() = UploadResult()
    }
}

typealias ErrorResult = UploadResult
