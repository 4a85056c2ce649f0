package app.hook

/** Removes the first element that matches and returns it, or null when none does. */
fun <T> MutableList<T>.removeFilter(predicate: (T) -> Boolean): T? {
    val iterator = iterator()
    while (iterator.hasNext()) {
        val item = iterator.next()
        if (predicate(item)) {
            iterator.remove()
            return item
        }
    }
    return null
}

/** Removes every element that matches and returns them in list order. */
fun <T> MutableList<T>.removeAllFilter(predicate: (T) -> Boolean): List<T> {
    val removed = filter(predicate)
    removeAll(predicate)
    return removed
}
