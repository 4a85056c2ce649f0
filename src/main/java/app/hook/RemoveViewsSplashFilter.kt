/*
 * Matches a removeAllViews crash during onSplashLoadFailed only inside one fixed app package.
 */
package app.hook

object RemoveViewsSplashFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
        // The package check comes last, so GameRuntime.application is read only after both text
        // checks pass.
        return  p2.contains(".removeAllViews()")
                && p2.contains("onSplashLoadFailed")
                && GameRuntime.application.packageName=="com.gungunshousi.food.sdffe65.m4399"
    }
}
