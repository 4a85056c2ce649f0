/*
 * Needs three substrings at once: a fixed package prefix, java.lang.Thread.run and the
 * on-the-main-thread message.
 */
package app.hook

object Outfit7ThreadFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("com.outfit7")
               && p2.contains("java.lang.Thread.run")
           && p2.contains("on the main thread")
    }
}
