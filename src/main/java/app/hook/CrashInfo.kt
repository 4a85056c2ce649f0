/*
 * Holds one crash's details and serializes them into a JSONObject. The crashTag field comes from
 * summaryMessage. That property picks its source text by crashType, then strips paths, numbers,
 * hex words, DexPathList contents and build fingerprints with the shared sanitizePatterns, so that
 * similar crashes yield the same tag.
 */
package app.hook

import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * 该类用于描述应用崩溃的详细信息。
 * 提供 json 序列化方法。
 */
open class CrashInfo(
    private val crashProcess: String?,
    private val crashVersionName: String?,
    var crashType: Int,
    private val errorType: String,
    private val errorMessage: String,
    private val errorStack: String,
    private val lifecycle: String?,
    private var anotherLog: String = ""
) {

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // In the core manager process, both errorType and crashTag get a "CoreManager " prefix,
        // which keeps that process's reports apart from the others.
        val tag = if (AppMonitor.isCoreManager()) "CoreManager " else ""
        return JSONObject().apply {
            put("crashProcess", crashProcess ?: AppMonitor.processName)
            put("crashVersionName", crashVersionName ?: "")
            put("crashType", crashType)
            put("errorType", tag + errorType)
            // An empty message falls back to errorType, so the field is not blank when a type is
            // known.
            put("errorMessage", if (!TextUtils.isEmpty(errorMessage)) errorMessage else errorType)
            put("errorStack", errorStack)
            put("lifecycle", lifecycle ?: "")
            put("crashTag", tag + summaryMessage)
            put("anotherLog", anotherLog)
            put("systemLog", "unknownGameLog")
            put("serverLog", "unknownServerLog")
        }
    }

    /**
     * 获取简短摘要信息。
     */
    val summaryMessage: String
        get() {
            var msg = when (crashType) {
                0 -> {
                    when {
                        errorStack.contains("pthread_create") && errorStack.contains("nativeCreate") ->
                            "java.lang.OutOfMemoryError: pthread_create"
                        errorStack.contains("java.lang.OutOfMemoryError") -> "OutOfMemoryError"
                        errorStack.contains("Bind service error, can not get binder stub from remote service") ->
                            "Bind service error, can not get binder stub from remote service"
                        else -> errorStack
                    }
                }

                2 -> {
                    StringBuilder().apply {
                        append(errorType).append(" ").append(errorMessage)
                        if (errorStack.contains("#")) {
                            // Text before the first '#' is dropped, and kept parts are joined with
                            // no separator. For example, "head#f1#libart.so x#f2" appends "f1f2".
                            errorStack.split("#").let { parts ->
                                for (i in 1 until parts.size) {
                                    if (!parts[i].contains("libart.so")) append(parts[i])
                                }
                            }
                        } else {
                            append(errorStack)
                        }
                        append("\n").append(crashProcess)
                    }.toString()
                }

                4 -> errorStack
                else -> errorMessage
            }

            // Empty source text returns at once, skipping the regex passes.
            if (msg.isEmpty()) return ""

            // 清洗所有动态路径和哈希信息
            for (pattern in sanitizePatterns) {
                msg = msg.replace(pattern, "")
            }
            return msg
        }

    companion object {
        /**
         * The first pattern runs before number removal, so it strips the two directory levels
         * under /data/app while they are still intact.
         */
        val sanitizePatterns: List<Regex> = mutableListOf(
            Regex("/data/app/([^/]+/){2}"),
            Regex("\\b(0x)?[\\da-fA-F]{2,}\\b|\\d+"),
            Regex("(?<=DexPathList)\\[\\[(.*?)\\]\\]"),
            Regex("/data/(.*?)\\.apk"),
            Regex("Build fingerprint: '(.*?)'")
        )
    }
}
