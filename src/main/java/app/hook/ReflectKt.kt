/*
 * Reflection helpers that find fields and methods by name on a class or its superclasses, make
 * them accessible, and read, write or invoke them. Results are kept in two process-wide HashMaps
 * that have no locking. Each search tries the direct Class lookups first, then the same lookups
 * called through stored Method handles, and then moves up to the superclass. Method search has a
 * second pass that matches compatible parameter types. The invoke wrappers take parameter types
 * from the runtime classes of the arguments, log any failure and return null.
 */
package app.hook

import android.os.Build
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Arrays

/**
 * Keyed by name hash XOR class hash, so unrelated pairs can share a key; findField reuses an entry
 * only when its name matches.
 */
val fieldCache = HashMap<Int, Field>()
/**
 * Handles on Class.getField and Class.getDeclaredField, called reflectively as a last resort once
 * the direct calls have failed.
 */
val getFieldMethod: Method =
    Class::class.java.getDeclaredMethod("getField", String::class.java)
val getDeclaredFieldMethod: Method =
    Class::class.java.getDeclaredMethod("getDeclaredField", String::class.java)

val methodCache = HashMap<Int, Method>()
/**
 * The second argument type is Class<?>[], which matches the varargs parameter of Class.getMethod
 * and Class.getDeclaredMethod.
 */
val getMethodMethod: Method = Class::class.java.getDeclaredMethod(
    "getMethod", String::class.java, arrayOf<Class<*>>()::class.java
)
val getDeclaredMethodMethod: Method = Class::class.java.getDeclaredMethod(
    "getDeclaredMethod", String::class.java, arrayOf<Class<*>>()::class.java
)

// 基本类型到包装类型的映射
val primitiveToWrapper: Map<Class<*>, Class<*>> by lazy {
    // Each key is the primitive class (for example int) and each value is its boxed class
    // (Integer); void has no entry.
    mapOf(
        Boolean::class.java to Boolean::class.javaObjectType,
        Byte::class.java to Byte::class.javaObjectType,
        Char::class.java to Char::class.javaObjectType,
        Short::class.java to Short::class.javaObjectType,
        Int::class.java to Int::class.javaObjectType,
        Long::class.java to Long::class.javaObjectType,
        Double::class.java to Double::class.javaObjectType,
        Float::class.java to Float::class.javaObjectType
    )
}

/**
 * Never returns null: it returns the first match found from this class upward, or throws
 * NoSuchFieldException once the superclass chain ends, and it also throws when the receiver is
 * null.
 */
fun Class<*>?.findField(name: String): Field? {
    var clazz: Class<*>? = this
    while (clazz != null) {
        val fieldKey = name.hashCode() xor clazz.hashCode()
        val field = fieldCache.getOrElse(fieldKey) {
            null
        }

        if (field != null && name == field.name) return field

        var fieldFound: Field? = null
        try {
            fieldFound = clazz.getDeclaredField(name)
        } catch (ignored: NoSuchFieldException) {
        }
        // getField also finds public fields inherited from interfaces, which getDeclaredField
        // misses.
        if (fieldFound == null) {
            try {
                fieldFound = clazz.getField(name)
            } catch (ignored: NoSuchFieldException) {
            }
        }
        if (fieldFound == null) {
            try {
                fieldFound = getFieldMethod.invoke(clazz, name) as Field?
            } catch (ignored: Exception) {
            }
        }
        if (fieldFound == null) {
            try {
                fieldFound = getDeclaredFieldMethod.invoke(clazz, name) as Field?
            } catch (ignored: Exception) {
            }
        }

        // Accessibility is set once here, so the cached Field can read private members without
        // another setAccessible call.
        if (fieldFound != null) {
            if (!fieldFound.isAccessible) {
                fieldFound.isAccessible = true
            }
            fieldCache[fieldKey] = fieldFound
            return fieldFound
        }

        // Moving to the superclass finds inherited private fields, which neither getField nor
        // getDeclaredField on the subclass returns.
        clazz = clazz.superclass
    }
    throw NoSuchFieldException("Field $name not found in $this and super class")
}


/**
 * Pass 1 needs exact parameter types at some level of the hierarchy. Pass 2 accepts widening,
 * boxing, and null entries as wildcards, so findMethod("foo", arrayOf(Integer::class.java)) can
 * resolve foo(int). Both passes cache under the requested types, so a repeated call is served from
 * methodCache.
 */
fun Class<*>.findMethod(
    name: String, paramTypes: Array<Class<*>?> = emptyArray<Class<*>?>()
): Method {
    // 1. 向上递归父类查找
    var clazz: Class<*>? = this
    while (clazz != null) {
        // cacheKey ignores the order of parameter types, so the check just below confirms that the
        // cached method really accepts these types.
        val key = cacheKey(clazz, name, paramTypes)
        var method = methodCache[key]
        // A cached hit is reused when the name matches and its parameter types accept the requested
        // types.
        if (method != null && name == method.name && method.acceptsTypes(paramTypes)) return method

        try {
            method = clazz.getDeclaredMethod(name, *paramTypes)
        } catch (ignored: NoSuchMethodException) {
        }
        if (method == null) {
            try {
                method = clazz.getMethod(name, *paramTypes)
            } catch (ignored: NoSuchMethodException) {
            }
        }
        if (method == null) {
            try {
                method = getDeclaredMethodMethod.invoke(clazz, name, paramTypes) as Method?
            } catch (ignored: Exception) {
            }
        }
        if (method == null) {
            try {
                method = getMethodMethod.invoke(clazz, name, paramTypes) as Method?
            } catch (ignored: Exception) {
            }
        }

        if (method != null) {
            if (!method.isAccessible) method.isAccessible = true
            methodCache[key] = method
            return method
        }

        clazz = clazz.superclass
    }


    // 2. 按名称和兼容的参数类型逐个匹配
    clazz = this
    while (clazz != null) {
        val key = cacheKey(clazz, name, paramTypes)
        // Declared methods are listed first, so this class's own overloads, private ones included,
        // are tried before inherited public ones.
        val allMethods = clazz.declaredMethods + clazz.methods
        for (m in allMethods) {
            if (name != m.name) continue
            val mTypes = m.parameterTypes
            if (mTypes.size != paramTypes.size) continue

            var match = true
            for (i in mTypes.indices) {
                val provided = mTypes[i]
                val required = paramTypes[i]
                // A null requested type comes from a null argument in typesOf and matches any
                // parameter type.
                if (required == null) continue
                // Example: declared int and requested Integer match through toWrapperClass;
                // declared Object and requested String match through isAssignableFrom.
                if (!(provided.isAssignableFrom(required) || provided.toWrapperClass() == required || provided == required)) {
                    match = false
                    break
                }
            }
            if (match) {
                if (!m.isAccessible) m.isAccessible = true
                methodCache[key] = m
                return m
            }
        }
        clazz = clazz.superclass
    }

    // Reached only after both passes have walked the whole superclass chain without a match.
    throw NoSuchMethodException("Method $name not found in $this and super class")
}

/**
 * Same compatibility rule as pass 2 of findMethod, used to check a cache hit before reusing it.
 */
private fun Method.acceptsTypes(paramTypes: Array<Class<*>?>): Boolean {
    val mTypes = parameterTypes
    if (mTypes.size != paramTypes.size) return false
    for (i in mTypes.indices) {
        val required = paramTypes[i] ?: continue
        if (!(mTypes[i].isAssignableFrom(required) || mTypes[i].toWrapperClass() == required)) return false
    }
    return true
}

/**
 * The receiver is not used; on failure the exception is logged and null is returned.
 */
fun Any.classForName(className: String): Class<*>? {
    return try {
        Class.forName(className)
    } catch (e: Exception) {
        PluginLogger.errorWithCause("无法加载类名为${className}", e)
        null
    }
}

/**
 * For a static field Field.get ignores its receiver, so passing the Class itself works; a missing
 * field throws from findField.
 */
fun <T> Class<*>.getStaticFieldValue(fieldName: String): T? {
    @Suppress("UNCHECKED_CAST") return this.findField(
        fieldName
    )!![this] as T?
}

@JvmName("staticFieldValueOf")
fun getStaticFieldValue(clazz: Class<*>, fieldName: String): Any? = clazz.getStaticFieldValue<Any>(fieldName)

/**
 * Looks up the runtime class, so fields declared on superclasses of the object's class are found
 * too.
 */
fun Any.getFieldValue(fieldName: String): Any? {
    val field = this.javaClass.findField(fieldName)!!
    return field[this]
}

@JvmName("getFieldValueOf")
fun getFieldValue(target: Any, fieldName: String): Any? = target.getFieldValue(fieldName)
// 构造 cache key
fun cacheKey(clazz: Class<*>, name: String, paramTypes: Array<Class<*>?>?): Int {
    var h = clazz.hashCode() xor name.hashCode()
    if (paramTypes != null && paramTypes.isNotEmpty()) {
        h = h xor paramTypes.size
        for (p in paramTypes) {
            h = h xor (p?.hashCode() ?: 0x33c587)
        }
    }
    return h
}

/**
 * Keys each declared method by its exact signature; if two keys are equal, the method iterated
 * later replaces the earlier one.
 */
fun Class<*>.getMethodMap(): HashMap<Int, Method> {
    val map = hashMapOf<Int, Method>()
    for (method in this.declaredMethods) {
        val methodName = method.name
        val key = cacheKey(this, methodName, method.parameterTypes)
        map[key] = method
    }
    return map
}

/**
 * 去除 Field 的 final modifier（仅在 API 23+ 进行尝试）
 */
fun removeFinalModifier(field: Field) {
    if (Build.VERSION.SDK_INT >= 23) {
        // ART's Field has accessFlags; a JVM's has none, and the field is left as it is.
        val accessFlagsField = runCatching { field.javaClass.findField("accessFlags") }.getOrNull() ?: return
        accessFlagsField.isAccessible = true
        // Example: a private final field has flags 0x12; clearing Modifier.FINAL (0x10) leaves
        // 0x02.
        val flags = accessFlagsField.get(field) as Int
        val finalMask = Modifier.FINAL
        if ((flags and finalMask) != 0) {
            accessFlagsField.set(field, flags and finalMask.inv())
        }
    }
}

/**
 * A null result can mean either a failure or a method that returned null or void.
 */
fun Class<*>.invokeStatic(name: String, vararg params: Any?): Any? {
    return try {
        return findMethod(name, typesOf(*params)).invoke(null, *params)
    } catch (e: Exception) {
        PluginLogger.errorWithCause(
            "invoke error: " + this + "." + name + "(" + Arrays.toString(
                params
            ) + ")", e
        )
        null
    }
}

fun Any.invokeMethod(name: String, vararg params: Any?): Any? {
    return invokeWithTypes<Any?>(name, typesOf(*params), *params)
}

/**
 * Same lookup and logging as invokeStatic; the result is cast unchecked to T.
 */
fun <T> Class<*>.invokeStaticTyped(name: String, vararg params: Any?): T? {
    return try {
        @Suppress("UNCHECKED_CAST")
        findMethod(name, typesOf(*params)).invoke(null, *params) as T?
    } catch (e: Exception) {
        PluginLogger.errorWithCause(
            "invoke error: " + this + "." + name + "(" + Arrays.toString(
                params
            ) + ")", e
        )
        null
    }
}

@Suppress("UNCHECKED_CAST")
@JvmName("invokeStaticTypedOf")
fun <T> invokeStaticTyped(clazz: Class<*>, name: String, vararg params: Any?): T = clazz.invokeStaticTyped<T>(name, *params) as T

fun <T> Any.invokeTyped(name: String, vararg params: Any?): T? {
    return invokeWithTypes<T>(name, typesOf(*params), *params)
}

/**
 * Takes explicit parameter types, which helps when an argument's runtime class differs from the
 * declared parameter, such as a subclass argument or a null argument.
 */
fun <T> Any.invokeWithTypes(
    name: String,
    paramTypes: Array<Class<*>?>,
    vararg params: Any?
): T? {
    try {
        val method = this.javaClass.findMethod(name, paramTypes)
        @Suppress("UNCHECKED_CAST")
        return method.invoke(this, *params) as T?
    } catch (e: Exception) {
        PluginLogger.errorWithCause(
            "invoke error: " + this + "." + name + "(" + Arrays.toString(
                params
            ) + ")", e
        )
    }
    return null
}

fun Class<*>?.toWrapperClass(): Class<*>? {
    if (this == null) return null
    // Example: int maps to Integer, String stays String, and void maps to null because it is not
    // in the map.
    return if (!this.isPrimitive) this else primitiveToWrapper[this]
}

// The form that passes the class first, as GameRuntime calls it.
@JvmName("setStaticFieldValueOf")
fun setStaticFieldValue(clazz: Class<*>, fieldName: String, value: Any) = clazz.setStaticFieldValue(fieldName, value)

// 设置静态字段值
fun Class<*>.setStaticFieldValue(fieldName: String, value: Any) {
    // Final is stripped first so that Field.set can write fields declared final.
    val field = this.findField(fieldName)
    if (field != null) {
        removeFinalModifier(field)
        field[this] = value
    }
}

// 设置实例字段值
fun Any.setFieldValue(fieldName: String, value: Any?) {
    val field = this.javaClass.findField(fieldName)
    if (field != null) {
        removeFinalModifier(field)
        field[this] = value
    }
}

@JvmName("setFieldValueOf")
fun setFieldValue(target: Any, fieldName: String, value: Any?) = target.setFieldValue(fieldName, value)

/**
 * Example: typesOf(1, null, "a") gives [Integer, null, String]; primitives come out boxed, and
 * findMethod pass 2 maps them back.
 */
fun typesOf(vararg params: Any?): Array<Class<*>?> {
    val list = ArrayList<Class<*>?>(params.size)
    for (p in params) list.add(p?.javaClass)
    return list.toTypedArray<Class<*>?>()
}

/** What a call answers when it is dropped: null, or zero or false for a primitive return type. */
val Method.defaultReturnValue: Any?
    get() = when (returnType) {
        java.lang.Boolean.TYPE -> false
        java.lang.Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        java.lang.Float.TYPE -> 0f
        java.lang.Double.TYPE -> 0.0
        java.lang.Short.TYPE -> 0.toShort()
        java.lang.Byte.TYPE -> 0.toByte()
        java.lang.Character.TYPE -> 0.toChar()
        else -> null
    }
