/*
 * Matches any stack text naming the IIdentifierListener.OnSupport callback, whatever the error
 * message.
 */
package app.hook

object IdentifierListenerFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("com.bun.supplier.IIdentifierListener.OnSupport")
    }
}
