/*
 * Bundles crash, device and game info into one report that serializes to a JSON object.
 */
package app.hook

import org.json.JSONObject

data class CrashReport2(
    val crashInfo: CrashInfo?,
    val deviceInfo: DeviceInfo,
    val gameInfo: GameInfo3?
){
    /**
     * 将崩溃报告转换为 JSON 对象
     * @return 崩溃报告的 JSON 对象
     */
    fun toJson() : JSONObject {
        val json = JSONObject()
        // Missing game or crash info becomes an empty object, so all three keys are always
        // present.
        json.put("gameInfo", gameInfo?.toJson() ?: JSONObject())
        json.put("deviceInfo", deviceInfo.toJson())
        json.put("crashInfo", crashInfo?.toJson() ?: JSONObject())
        return json
    }

    override fun toString(): String =
        "Info(crashInfo=$crashInfo, deviceInfo=$deviceInfo, gameInfo=$gameInfo)"
}
