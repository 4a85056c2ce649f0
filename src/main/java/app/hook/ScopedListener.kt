/*
 * Declares start, shield type change and stop callbacks on top of SafeRunnable.
 */
package app.hook

interface ScopedListener: SafeRunnable {
    fun onStart()
    fun onShieldChanged(type: Int)
    fun onStop()
}
