package app.hook

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.File
import java.security.MessageDigest

/** What the reports and downloads ask about the device: digests, the udid cache, memory, storage, network. */
object DeviceUtils {
    val instance: DeviceUtils
        get() = this

    @JvmName("instanceOf") fun getInstance(): DeviceUtils = this

    private var udidCache = ""

    fun setUdidCache(value: String) {
        udidCache = value
    }

    fun getUdid(): String = udidCache

    /** Keeps the udid that the host hands in, in the host's preferences. */
    fun saveUdid(context: Context, udid: String) {
        context.getSharedPreferences("device", Context.MODE_PRIVATE).edit().putString("udid", udid).apply()
    }

    fun getFileMd5(file: File): String = file.getFileMd5ByteArray()?.let { toHex(it) } ?: ""

    fun getStringMd5(text: String): String = toHex(MessageDigest.getInstance("MD5").digest(text.toByteArray()))

    private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"

    /** Available memory in bytes. */
    fun getMemoryInfo(context: Context): Long {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return info.availMem
    }

    /** Available bytes on the data partition. */
    fun getStorageInfo(): Long = StatFs(Environment.getDataDirectory().path).availableBytes

    fun getNetworkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "NONE"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
            else -> "OTHER"
        }
    }
}
