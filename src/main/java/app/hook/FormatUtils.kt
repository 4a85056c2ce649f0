package app.hook

import android.util.Log

/**
 * Text helpers for the loggers.
 */
object FormatUtils {
    /**
     * String.format with the args, or the format as it is when there are none or they don't fit.
     */
    fun format1(format: String, vararg args: Any?): String {
        if (args.isEmpty()) return format
        return try {
            String.format(format, *args)
        } catch (e: Exception) {
            format + " " + args.contentToString()
        }
    }

    fun toStackTraceString(e: Throwable?): String = Log.getStackTraceString(e)
}
