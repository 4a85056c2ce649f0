/*
 * Matches a DecorView not-attached IllegalArgumentException only when the stack also holds one of
 * two further markers, the (EnqueueTask.kt frame or a fixed package prefix.
 */
package app.hook

object DecorViewDetachedFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("java.lang.IllegalArgumentException: View=DecorView")
           && p2.contains("not attached to window manager")
               && (p2.contains("(EnqueueTask.kt")
               || p2.contains("com.mihoyo.gamecloud"))
    }
}
