package app.hook

/** Reads a system property through the framework's hidden SystemProperties. */
object SystemPropertiesHelper {
    fun get(key: String): String =
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String
}
