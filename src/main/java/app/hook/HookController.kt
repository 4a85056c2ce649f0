package app.hook

/**
 * One hook that HookInstaller2 installs: reset binds it to what it replaces, setEnabled turns its
 * interception on or off.
 */
interface HookController {
    fun reset()

    fun setEnabled(enable: Boolean)

    fun switchHook(enable: Boolean, reinstallHook: Boolean) {
        if (reinstallHook) reset()
        setEnabled(enable)
    }
}
