/*
 * Matches openActivityByJson failures; the flag literal carries a trailing space that the text
 * must contain too.
 */
package app.hook

object OpenActivityFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
        return p2.contains("openActivityByJson")
                && p2.contains("FLAG_ACTIVITY_NEW_TASK ")
    }
}
