/*
 * Matches handleMessage logs where unboxing a boolean return value received null.
 */
package app.hook

object HandleMessageUnboxFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("handleMessage") &&
            log.contains("Expected to unbox a 'boolean' primitive type but was returned null")
}
