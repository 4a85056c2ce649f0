/*
 * Collects device model, OS version, memory, storage, root state and network type into one
 * JSONObject.
 */
package app.hook

import android.content.Context
import android.os.Build
import org.json.JSONObject

data class DeviceInfo(val context: Context) {

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("deviceModel", "${Build.BRAND} ${Build.MODEL}")
            put(
                "deviceVersion",
                "Android ${Build.VERSION.RELEASE},Level ${Build.VERSION.SDK_INT}"
            )
            put("cpuAbi", DeviceUtils.getUdid())
            put("availableRam", DeviceUtils.getMemoryInfo(context))
            put("availableRom", DeviceUtils.getStorageInfo())
            put("isRoot", RootChecker.isRooted())
            put("netWorkApn", DeviceUtils.getNetworkType(context))
        }
    }
}
