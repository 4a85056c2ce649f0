/*
 * Matches the unable-to-add-window error paired with its is-your-activity-running hint; the first
 * literal starts with a space.
 */
package app.hook

object UnableToAddWindowFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains(" Unable to add window")
               && p2.contains("is your activity running")
    }
}
