/*
 * Returns true only if all three fragments appear anywhere in the message, in any order.
 */
package app.hook

object CountDownTimerDialogNpeMatcher {
    fun matches(throwable: Throwable?, message: String): Boolean {
        return message.contains("CountDownTimer") &&
                message.contains("Dialog") &&
                message.contains("on a null object reference")
    }
}
