/*
 * Declares a context hook that adds nothing to what BluetoothReceiverHook already does.
 */
package app.hook

import android.content.Context

class ContextHook(hostContext: Context) : BluetoothReceiverHook(hostContext)
