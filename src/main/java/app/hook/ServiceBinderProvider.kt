package app.hook

import android.os.IBinder

class ServiceBinderProvider(
    private val manager: AbstractServiceManager,
    private val serviceName: String
) : ValueSupplier {
    /**
     * Calls the static asInterface, hence the null receiver; generated AIDL stubs return null for
     * a null binder.
     */
    override fun get(): Any? {
        val loader = AbstractServiceManager::class.java.classLoader
        // Resolve the AIDL Stub class and wrap the remote binder with asInterface
        return ReflectUtils.loadClassNamed(
            Any::class.java,
            StringBuilder(),
            "\$Stub",
            loader
        ).getMethod("asInterface", IBinder::class.java)
            .invoke(null, manager.getService(serviceName))
    }
}
