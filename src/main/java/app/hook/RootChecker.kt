package app.hook

import android.os.Build
import java.io.File

/** Whether the device looks rooted: a test-keys build or an su binary in a usual place. */
object RootChecker {
    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
    )

    fun isRooted(): Boolean = Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
}
