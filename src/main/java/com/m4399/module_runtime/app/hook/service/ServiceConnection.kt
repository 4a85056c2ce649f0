/*
 * Wraps an existing service connection so that its callbacks report the component named by the
 * given ServiceInfo instead of the name the system passes in. Each callback decodes the original
 * connection through TypeConverter and forwards the binder unchanged.
 */
package com.m4399.module_runtime.app.hook.service

import android.app.IServiceConnection
import android.content.ComponentName
import android.content.pm.ServiceInfo
import android.os.IBinder
import app.hook.ServiceConnectionRef
import app.hook.ServiceConnectionWrapper
import app.hook.TypeConverter

class ServiceConnection(
    private val info: ServiceInfo,
    private val oldConnection: IServiceConnection
) : IServiceConnection.Stub() {
    // Forwards to the original connection, reporting the component of the hooked service
    fun connected(name: ComponentName?, service: IBinder?) {
        (TypeConverter.decode(ServiceConnectionWrapper::class.java, oldConnection) as ServiceConnectionWrapper)
            .connected(ComponentName(info.packageName, info.name), service)
    }

    /**
     * The incoming name is ignored, and the dead flag is passed through as given.
     */
    override fun connected(name: ComponentName?, service: IBinder?, dead: Boolean) {
        (TypeConverter.decode(ServiceConnectionRef::class.java, oldConnection) as ServiceConnectionRef)
            .connected(ComponentName(info.packageName, info.name), service, dead)
    }
}
