/*
 * Returns true only when the exception text contains both "GLThread" and the fixed null-reference
 * message; the Throwable argument is ignored.
 */
package app.hook

object GlThreadCrashFilter : (Throwable?, String) -> Boolean {
    private const val GL_THREAD_WHITE_ERROR = "android.os.CountDownTimer android.os.CountDownTimer.start()' on a null object reference"
    fun isGlThreadNpe(t:Throwable?,exception:String):Boolean  =  exception.contains("GLThread") && exception.contains(GL_THREAD_WHITE_ERROR)

    override fun invoke(t: Throwable?, exception: String): Boolean = isGlThreadNpe(t, exception)
}
