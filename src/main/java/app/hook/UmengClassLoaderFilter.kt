/*
 * Matches multiple-class-loader errors only when a fixed SDK package prefix also appears in the
 * stack.
 */
package app.hook

object UmengClassLoaderFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("with multiple class loaders")
           && p2.contains("com.umeng.commsdk")
    }
}
