package app.hook

val cache = HashMap<Any, Any>()

/**
 * Returns null for a class that cannot be loaded instead of throwing.
 */
fun classForName(name: String): Class<*>? {
    return try {
        Class.forName(name)
    } catch (e: Exception) {
        null
    }
}

// Looked up by the reified class, stored under the receiver
inline fun <reified T> Any.staticRef(): T {
    var obj: Any? = cache[T::class.java]
    if (obj == null) {
        obj = ProxyWrapper.from(T::class.java, null)
        cache[this] = obj!!
    }
    return obj as T
}

/**
 * Wraps the receiver as T; newRef below does the same.
 */
inline fun <reified T> Any.ref(): T {
    return ProxyWrapper.from(T::class.java, this) as T
}

/**
 * Wraps using the receiver's runtime class, not a declared type.
 */
fun <T> Any.wrapperT(): T {
    return ProxyWrapper.wrap(javaClass, this)
}

inline fun <reified T> Any.newRef(): T {
    return ProxyWrapper.from(T::class.java, this) as T
}

fun Any.wrapper(): Any {
    return ProxyWrapper.wrap(javaClass, this)
}

/**
 * The given object seen through the wrapper type; unknown types pass through (TypeConverter.decode).
 */
fun decode(type: Class<*>, value: Any?): Any? = TypeConverter.decode(type, value)

@JvmName("decodeAs")
fun Class<*>.decode(value: Any?): Any? = TypeConverter.decode(this, value)
