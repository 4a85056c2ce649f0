/*
 * Matches the null-child ViewGroup message only when the stack text also names GDTATBannerAdapter.
 */
package app.hook

object BannerAdapterFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("Cannot add a null child view to a ViewGroup")
           && p2.contains("GDTATBannerAdapter")
    }
}
