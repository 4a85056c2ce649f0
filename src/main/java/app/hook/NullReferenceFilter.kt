/*
 * Matches null reference errors only when the stack passes through the Preconditions.checkNotNull
 * helper it names.
 */
package app.hook

object NullReferenceFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("null reference")
           && p2.contains("com.google.android.gms.common.internal.Preconditions.checkNotNull")
    }
}
