/*
 * Array helpers for finding the first element that matches a predicate, removing one element into
 * a new array, and building a bracketed debug string that also prints Intent extras.
 */
package app.hook

import android.content.Intent

fun <T> Array<T>.indexOfMatch(predicate: (T) -> Boolean): Int {
    if (isEmpty()) return -1
    for (i in indices) {
        if (predicate(this[i])) return i
    }
    return -1
}

/**
 * Only the first match is removed; with no match the index is -1, and removeAt returns the same
 * array.
 */
fun <T> Array<T>.removeMatching(predicate: (T) -> Boolean): Array<T> {
    if (isEmpty()) return this
    val index = indexOfMatch(predicate)
    return removeAt(index)
}

/**
 * 移除数组中的指定索引元素
 *
 * @param index 要移除的元素索引
 * @param T 数组元素的类型
 * @return 新的数组，不包含指定索引的元素
 */
fun <T> Array<T>.removeAt(index: Int): Array<T> {
    if (isEmpty() || index > size - 1 || index < 0) return this
    // Allocating by the runtime component type keeps a typed array rather than Object[].
    val newArray = java.lang.reflect.Array.newInstance(this.javaClass.componentType, size - 1) as Array<T>
    // For size 3 and index 1, this copies element 0, and the copy below moves element 2 into slot
    // 1.
    System.arraycopy(this, 0, newArray, 0, index)
    // When the last element is removed, the first copy has already filled the new array.
    if (index + 1 > size - 1) return newArray
    System.arraycopy(this, index + 1, newArray, index, size - index - 1)
    return newArray
}

fun Array<*>?.arrayToString(): String {
    if (this == null)
        return "null"
    val iMax: Int = size - 1
    if (iMax == -1)
        return "[]"
    val b = StringBuilder()
    b.append('[')
    var i = 0
    while (true) {
        try {
            if (get(i) is Intent) {
                b.append(get(i).toString())
                b.append(" extra:")
                b.append((get(i) as Intent).extras)
            } else {
                b.append(get(i).toString())
            }
        } catch (e: Throwable) {
            // If an element throws, it is only logged, and the loop still writes the separator.
            PluginLogger.logError(e)
        }
        if (i == iMax) return b.append(']').toString()
        b.append(", ")
        i++
    }
}
