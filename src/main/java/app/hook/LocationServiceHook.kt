/*
 * Hooks the location service; after the base reset it points the host's LocationManager at the
 * hooked service binder.
 */
package app.hook

import android.content.Context
import android.os.IInterface

class LocationServiceHook(hostContext: Context) :
    ServiceHook(
        "android.location.ILocationManager", Context.LOCATION_SERVICE,
        hostContext
    ) {

    override fun reset() {
        super.reset()
        val proxy = LocationManagerProxy::class.java
            .decode(hostContext.getSystemService(Context.LOCATION_SERVICE)) as LocationManagerProxy
        // Relies on super.reset() having left service non-null; otherwise !! throws.
        proxy.setService(service!! as IInterface)
    }
}
