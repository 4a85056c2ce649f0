/*
 * Matches stack text naming both AutoLoginFragmentPresenterImpl and onFinish; the throwable itself
 * is ignored.
 */
package app.hook

object AutoLoginFinishFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("AutoLoginFragmentPresenterImpl")
               &&p2.contains("onFinish")
    }
}
