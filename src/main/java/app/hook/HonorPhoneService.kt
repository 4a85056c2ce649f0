/*
 * Hooks a vendor telephony binder service only on SDK 31 and above or an SDK 30 preview, and only
 * when that service is registered.
 */
package app.hook

import android.content.Context
import android.os.Build

class HonorPhoneService(hostContext: Context) :
    BinderServiceHook("com.android.internal.telephony.IHwTelephony", "phone_honor", hostContext) {

    override fun reset() {
        val info = VersionCheck
        if (Build.VERSION.SDK_INT < 31 && (Build.VERSION.SDK_INT != 30 || info.previewSdk <= 0)) return
        if (ServiceManagerRef.getService("phone_honor") != null) {
            super.reset()
        }
    }
}
