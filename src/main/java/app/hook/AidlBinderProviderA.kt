/*
 * Builds a service interface object: loads a Stub class through ReflectUtils, then feeds the
 * manager's binder for serviceName to its asInterface.
 */
package app.hook

import android.os.IBinder

class AidlBinderProviderA(
    private val manager: AbstractServiceManager,
    private val serviceName: String
) : ValueSupplier {

    override fun get(): Any {
        val interfaceClass = ReflectUtils.loadClassNamed(
            Any::class.java,
            StringBuilder(),
            "\$Stub",
            AbstractServiceManager::class.java.classLoader
        )
        val method = interfaceClass.getMethod("asInterface", *arrayOf(IBinder::class.java))
        // Null receiver: asInterface must be static.
        return method.invoke(null, manager.getService(serviceName))
    }
}
