/*
 * Builds, at construction, the data directory path and the host package's data path beneath it,
 * such as /data/data/<package>; the HookController methods do nothing.
 */
package app.hook

import android.content.Context
import android.os.Environment
import java.io.File

class HookDataPaths(hostContext: Context) : HookController {

    private val dataDirPath: String
    private val packageDataPath: String
    init {
        dataDirPath = File(Environment.getDataDirectory(), "data/").path
        packageDataPath = File(dataDirPath, hostContext.packageName).path
    }

    override fun reset() {

    }

    override fun setEnabled(enable: Boolean) {

    }

    override fun switchHook(enable: Boolean, reinstallHook: Boolean) {

    }
}
