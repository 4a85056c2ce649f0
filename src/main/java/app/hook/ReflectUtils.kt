package app.hook

/**
 * Reflection and string helpers shared by the Java wrappers and the Kotlin hooks.
 */
object ReflectUtils {
    /**
     * A wrapper of this package (one with a public `target` field) gives the framework object it
     * holds; any other value is returned as it is.
     */
    @JvmStatic
    fun unwrap(value: Any?): Any? {
        if (value == null || !value.javaClass.name.startsWith("app.hook.")) return value
        val field = try {
            value.javaClass.getField("target")
        } catch (e: NoSuchFieldException) {
            return value
        }
        return field.get(value)
    }

    /**
     * Loads the class named by the owner's name and the suffix, such as an AIDL interface's Stub.
     */
    @JvmStatic
    fun loadClassNamed(owner: Class<*>, builder: StringBuilder, suffix: String, loader: ClassLoader?): Class<*> =
        Class.forName(builder.append(owner.name).append(suffix).toString(), true, loader)

    @JvmStatic
    fun newBuilder(start: Any?): StringBuilder = StringBuilder(start.toString())

    @JvmStatic
    fun appendAll(builder: StringBuilder, vararg parts: Any?): String {
        parts.forEach { builder.append(it) }
        return builder.toString()
    }

    @JvmStatic
    fun concat(vararg parts: Any?): String = appendAll(StringBuilder(), *parts)

    @JvmStatic
    fun getFieldValue(target: Any, fieldName: String): Any? = target.getFieldValue(fieldName)

    /** A Class as the target sets its static field (AppOpsHook's sService). */
    @JvmStatic
    fun setFieldValue(target: Any, fieldName: String, value: Any?) =
        if (target is Class<*> && value != null) target.setStaticFieldValue(fieldName, value) else target.setFieldValue(fieldName, value)
}
