/*
 * Reflection helpers on Class: one picks a zero-like placeholder value for a type, and the other
 * gathers every interface a type implements.
 */
package app.hook

import java.util.Collections

/**
 * Checks run top to bottom, so array and collection types are matched before boxed and primitive
 * ones. A primitive and its boxed form give the same zero, e.g. int and Integer both give 0, and
 * any other type gives null.
 */
fun Class<*>.defaultValue(): Any? {
    return when {
        isArray -> java.lang.reflect.Array.newInstance(componentType, 0)
        List::class.java.isAssignableFrom(this) -> Collections.emptyList<Any>()
        Map::class.java.isAssignableFrom(this) -> Collections.emptyMap<Any, Any>()
        Set::class.java.isAssignableFrom(this) -> Collections.emptySet<Any>()
        this == Boolean::class.java || this == Boolean::class.javaObjectType -> false
        this == Byte::class.java || this == Byte::class.javaObjectType -> (0).toByte()
        this == Char::class.java || this == Char::class.javaObjectType -> ' '
        this == Short::class.java || this == Short::class.javaObjectType -> (0).toShort()
        this == Int::class.java || this == Int::class.javaObjectType -> 0
        this == Long::class.java || this == Long::class.javaObjectType -> 0L
        this == Float::class.java || this == Float::class.javaObjectType -> 0f
        this == Double::class.java || this == Double::class.javaObjectType -> 0.0
        else -> null
    }
}

/**
 * Walks up the superclass chain and into each interface's superinterfaces. An interface adds
 * itself; a class never adds itself.
 */
fun Class<*>.allInterfaces(): HashSet<Class<*>> {
    val set = HashSet<Class<*>>()
    if (isInterface) {
        set.add(this)
    } else if (superclass != null) {
        set.addAll(superclass.allInterfaces())
    }
    // Paths through different parents can reach the same interface, and the HashSet keeps just one
    // copy.
    for (i in interfaces) set.addAll(i.allInterfaces())
    return set
}
