/*
 * Matches window-manager detach errors raised from Dialog.dismissDialog, judged only by the stack
 * text.
 */
package app.hook

object DialogDismissFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("Dialog.dismissDialog")
               && p2.contains("not attached to window manager")
    }
}
