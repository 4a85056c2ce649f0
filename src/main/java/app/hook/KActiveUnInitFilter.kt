/*
 * Matches stack text where KActiveManager.unInit() appears together with an onDestroy frame.
 */
package app.hook

object KActiveUnInitFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("KActiveManager.unInit()")
           && p2.contains("onDestroy")
    }
}
