package app.hook

import java.io.File

/** File-system answers that the native layer gives in a game process. */
object NativeUtils {
    /** The path with its links and relative parts resolved, as realpath(3) gives it. */
    fun realPath(path: String): String = File(path).canonicalPath
}
