/*
 * Adds Bundle helpers: a probe that reads a key and returns false if that read throws, and a
 * string form built from toString.
 */
package app.hook

import android.os.Bundle

fun Bundle.isValid(): Boolean {
        return try {
            get("test")
            true
        } catch (t: Throwable) {
            false
        }
    }
fun Bundle.string(): String {
        getString("toString")
        return this.toString()
    }
