/*
 * Binds BinderServiceHook to the device_identifiers service and its
 * IDeviceIdentifiersPolicyService interface.
 */
package app.hook

import android.content.Context

class DeviceIdentifiersHook(context: Context) : 
    BinderServiceHook("android.os.IDeviceIdentifiersPolicyService", "device_identifiers", context)
