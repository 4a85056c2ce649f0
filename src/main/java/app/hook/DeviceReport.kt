package app.hook

import android.content.Context
import org.json.JSONObject

/**
 * One crash report as it is written to the crash dirs and posted: where it goes (uploadType), the
 * host's package, the processes' state at the crash, and the crash, device and game information.
 */
class DeviceReport(
    private val uploadType: Int,
    private val context: Context,
    private val processInfo: String,
    private val info: CrashReport2,
) {
    fun getInfo(): CrashReport2 = info

    override fun toString(): String = JSONObject()
        .put("uploadType", uploadType)
        .put("hostPackageName", context.packageName)
        .put("processInfo", processInfo)
        .put("info", info.toJson())
        .toString()

    companion object {
        /** The upload type of a crash that its reporter gives none. */
        fun defaultType() = 1
    }
}

// The names that PluginLifecycleTracker gives the report and its parts.
typealias UploadInfo = DeviceReport
typealias ReportPayload = CrashReport2
typealias AppInfo = GameInfo3
