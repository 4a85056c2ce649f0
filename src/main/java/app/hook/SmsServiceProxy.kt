/*
 * Sets up BinderServiceHook for the isms service and the ISms interface.
 */
package app.hook

import android.content.Context

class SmsServiceProxy(hostContext: Context) : BinderServiceHook(
    interfaceName = "com.android.internal.telephony.ISms",
    serviceName = "isms",
    hostContext = hostContext
)
