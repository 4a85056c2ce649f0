package app.hook

import android.app.Activity
import java.io.File

/** The name that the process-state callers of the game runtime use for AppProcessInfo. */
typealias ProcessUtils = AppProcessInfo

/** The activity that resumed last in this process, or the resumed one found in ActivityThread. */
fun AppProcessInfo.topActivity(): Activity? = activity

/** The folder that holds path. */
fun AppProcessInfo.parentPath(path: String): String? = File(path).parent

/** Runs command in a shell and returns what it printed, its errors included. */
fun AppProcessInfo.exec2(command: String): String {
    val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
    return process.inputStream.bufferedReader().use { it.readText() }.also { process.waitFor() }
}
