/*
 * Matches only logs containing cn.m4399.operate, AntiModel and a null-reference message together.
 */
package app.hook

object M4399OperateFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("cn.m4399.operate") &&
            log.contains("AntiModel") &&
            log.contains("on a null object reference")
}
