/*
 * Matches missing-implementation logs for a String-returning com.android.support.Menu method.
 */
package app.hook

object MenuImplFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("No implementation found for java.lang.String com.android.support.Menu")
}
