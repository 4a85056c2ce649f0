/*
 * Hooks the display manager binder service and, on every reset, hands the rebuilt proxy to the
 * DisplayManagerBridge instance when one exists.
 */
package app.hook

import android.content.Context
import android.os.IInterface

class DisplayManagerHook(hostContext: Context) : BinderServiceHook(
    "android.hardware.display.IDisplayManager",
    Context.DISPLAY_SERVICE,
    hostContext,
) {

    override fun reset() {
        super.reset()
        val bridge = DisplayManagerBridge.getInstance()
        bridge?.setService(proxy!! as IInterface)
    }
}
