/*
 * Matches the already-added-to-window-manager error only when the stack text also mentions Toast,
 * case-sensitively.
 */
package app.hook

object ToastWindowFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("has already been added to the window manager")
                && (p2.contains("Toast"))
    }
}
