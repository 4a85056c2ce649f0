/*
 * Holds identifying details of a running game and turns them into a JSONObject. Missing values
 * become empty strings, and the context's application label is used when no game name is given.
 */
package app.hook

import android.content.Context
import org.json.JSONObject

data class GameInfo3(
        val context: Context?,
        val gamePackageName: String?,
        val gameProcess: String?,
        val gameVersionName: String?,
        val gameName: String?,
        val appVersionName: String?

) {
    /**
     * Null without a context; a label lookup that throws is logged and gives an empty string.
     */
    private fun loadAppName(context: Context?): String? {
        if (context == null) return null
        return try {
            val label = context.packageManager.getApplicationLabel(context.applicationInfo)
            label.toString()
        } catch (th: Throwable) {
            PluginLogger.logThrowable(th)
            ""
        }
    }

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("gameProcess", if (gameProcess == null) "" else gameProcess)
        jsonObject.put("gamePackageName", if (gamePackageName == null) "" else gamePackageName)
        // Unlike its neighbours, a null version name goes straight to put, which in org.json
        // removes the key instead of writing an empty string.
        jsonObject.put("gameVersionName", gameVersionName)
        val safeGameName: String? = if (gameName == null || gameName.isEmpty()) loadAppName(context) else gameName
        jsonObject.put("gameName", if (safeGameName == null) "" else safeGameName)
        jsonObject.put("sdkVersionName", "1.6.347")
        jsonObject.put("appVersionName", if (appVersionName == null) "" else appVersionName)
        jsonObject.put("is64Bit", AppForeground.is64Bit())
        return jsonObject
    }
}
