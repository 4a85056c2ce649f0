/*
 * Finds the first argument of a given type in an argument array, and null elements never match.
 * findIntentIndex reports absence as null, while indexOfInstance reports it as -1, including for a
 * null or empty array.
 */
package app.hook

import android.content.Intent

object ArgumentScanner {
    fun findIntentIndex(args: Array<Any?>?): Int? {
        args?.let {
            for (index in it.indices) {
                if (it[index] is Intent) {
                    return index
                }
            }
        }
        return null
    }

    fun indexOfInstance(args: Array<Any?>?, type: Class<*>): Int {
        if (args.isNullOrEmpty()) {
            return -1
        }
        for (index in args.indices) {
            if (type.isInstance(args[index])) {
                return index
            }
        }
        return -1
    }
}
