package app.hook

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Environment
import java.io.File

/**
 * The file-path redirection of a game process: the places where a game looks for its files on a
 * device (its /data/data and /data/user directories, its Android/data and Android/obb directories
 * on shared storage) are sent to its own copies under the host, through the native engine.
 */
object PathRedirect {
    private var enabled = false

    /** Before a game is bound nothing is redirected. */
    fun init(context: Context) {
        enabled = false
    }

    fun redirect(context: Context, info: ApplicationInfo, processName: String) {
        val pkg = info.packageName
        val external = Environment.getExternalStorageDirectory()
        // The data dir that the game's ApplicationInfo names is the host's with the game's package;
        // the game's files live in its user dir, which the host clears and measures.
        val user = DataDirs.getUserDataDir(pkg).path
        val rules = linkedMapOf(
            "/data/data/$pkg" to user,
            "/data/user/0/$pkg" to user,
            info.dataDir to user,
            File(external, "Android/data/$pkg").path to DataDirs.getPackageDataDir(pkg).path,
            File(external, "Android/obb/$pkg").path to DataDirs.getObbDir(pkg).path,
        )
        for ((from, to) in rules) {
            if (from != to) PluginHook.getInstance().test(from, to, true)
        }
        enabled = true
        PluginLogger.log("redirect paths of $pkg in $processName: $rules")
    }

    fun isEnabled(): Boolean = enabled
}

typealias StorageRedirector = PathRedirect
