/*
 * Runs a command line and returns its standard output, and gives the parent directory of a path.
 */
package app.hook

import java.io.File

fun String.exec2(): String {
    return try {
        val p = java.lang.Runtime.getRuntime().exec(this)
        // Closes stdin and drains stderr on its own thread so the child cannot block on input or
        // on a full error pipe while stdout is read. On any failure the result is "can't run
        // <command>".
        try {
            p.outputStream.close()
            val drain = Thread {
                runCatching {
                    p.errorStream.use { s ->
                        val buf = ByteArray(8192)
                        while (s.read(buf) >= 0) {}
                    }
                }
            }
            drain.start()
            val reader = p.inputStream.bufferedReader()
            val out = reader.use { it.readText() }
            p.waitFor()
            drain.join()
            out
        } finally {
            p.destroy()
        }
    } catch (e: Throwable){
        Logger2.warn("TAG", "handle: $e")
        "can't run $this"
    }
}

/**
 * A path with no parent, such as "foo", comes back unchanged.
 */
fun String.parentPath(): String {
    return File(this).parent ?: this
}
