/*
 * Matches a missing static isAtLeastS()Z method error by its message text alone.
 */
package app.hook

object IsAtLeastSFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("No static method isAtLeastS()Z")
    }
}
