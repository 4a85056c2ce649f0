/*
 * Gives BinderServiceHook the IBluetoothManager interface name, the bluetooth_manager service name
 * and the host context, and reset only defers to the base.
 */
package app.hook

import android.content.Context

class BluetoothManagerHook(hostContext: Context) : BinderServiceHook(
    "android.bluetooth.IBluetoothManager",
    "bluetooth_manager",
    hostContext,
) {
    override fun reset() {
        super.reset()
    }
}
