/*
 * Sets up BinderServiceHook for the lock_settings service and the ILockSettings interface.
 */
package app.hook

import android.content.Context

class LockSettingsProxy(context: Context) : BinderServiceHook(
    interfaceName = "com.android.internal.widget.ILockSettings",
    serviceName = "lock_settings",
    hostContext = context
)
