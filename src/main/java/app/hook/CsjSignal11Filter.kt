/*
 * Matches a signal 11 crash in core-libart.jar when the stack text also carries either the csj_ or
 * tt_ prefix.
 */
package app.hook

object CsjSignal11Filter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
        return (p2.contains("csj_")
                || p2.contains("tt_"))
                && p2.contains("signal 11")
                && p2.contains("core-libart.jar")
    }
}
