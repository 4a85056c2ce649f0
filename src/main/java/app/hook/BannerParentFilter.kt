/*
 * Matches stack text naming SisanjjBanner together with an already-has-a-parent view error.
 */
package app.hook

object BannerParentFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("SisanjjBanner")
           && p2.contains("already has a parent")
    }
}
