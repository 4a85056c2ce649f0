/*
 * Matches a JS compile CppException only when java.lang.Thread.run also appears in the stack text.
 */
package app.hook

object CppJsCompileFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
        return p2.contains("com.facebook.jni.CppException: Compiling JS failed")
            && p2.contains("java.lang.Thread.run")
    }
}
