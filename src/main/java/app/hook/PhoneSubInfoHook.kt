/*
 * Configures BinderServiceHook with the phone sub-info interface name and its service name.
 */
package app.hook

import android.content.Context

class PhoneSubInfoHook(hostContext: Context) :
    BinderServiceHook("com.android.internal.telephony.IPhoneSubInfo", "iphonesubinfo", hostContext)
