/*
 * Hooks the telephony system service, bound to interface
 * com.android.internal.telephony.ITelephony.
 */
package app.hook

import android.content.Context

class TelephonyServiceProxy2(hostContext: Context) :
    ServiceHook(
        "com.android.internal.telephony.ITelephony",
        Context.TELEPHONY_SERVICE,
        hostContext
    )
