package app.hook

/**
 * Requires both the quoted package prefix and the resource-getter call in the message.
 */
object Mob4399ContextResourcesMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("com.mob4399.adunion") && message.contains("android.content.Context.getResources()")
    }
}
