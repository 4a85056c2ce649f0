/*
 * Matches any stack text containing ViewParent.requestTransparentRegion, with no further
 * condition.
 */
package app.hook

object TransparentRegionFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则
    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
        return  p2.contains("ViewParent.requestTransparentRegion")
    }
}
