/*
 * Returns true when the exception text mentions both the named native library and "Unwind"; the
 * Throwable is unused.
 */
package app.hook

object UnwindCrashFilter : (Throwable?, String) -> Boolean {
    fun isUnwindCrash(t:Throwable?,exception:String):Boolean  = exception.contains("libapminsighta.so") && exception.contains("Unwind")

    override fun invoke(t: Throwable?, exception: String): Boolean = isUnwindCrash(t, exception)
}
