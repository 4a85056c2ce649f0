/*
 * Hooks the Huawei telephony service, but reset() installs nothing unless ServiceManager reports a
 * "phone_huawei" service.
 */
package app.hook

import android.content.Context

class HuaweiTelephonyHook(hostContext: Context) : ServiceHook("com.android.internal.telephony.IHwTelephony", "phone_huawei", hostContext) {
    override fun reset() {
        if (ServiceManagerRef.getService("phone_huawei") == null) {
            return
        }
        super.reset()
    }
}
