/*
 * Matches any stack text containing talkWithDriver, with no other condition.
 */
package app.hook

object TalkWithDriverFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("talkWithDriver")
    }
}
