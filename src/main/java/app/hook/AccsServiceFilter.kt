/*
 * Matches logs naming CGAliyunAccsCallBackService together with a "Didn't find class" failure.
 */
package app.hook

object AccsServiceFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("CGAliyunAccsCallBackService") && log.contains("Didn't find class")
}
