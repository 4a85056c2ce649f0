/*
 * Supplies a remote interface by reflectively loading a Stub class and calling its static
 * asInterface on the manager's binder for serviceName.
 */
package app.hook

import android.os.IBinder

class ServiceBinderProvider1(
    private val manager: AbstractServiceManager,
    private val serviceName: String
) : ValueSupplier {

    /**
     * Looked up anew on every call.
     */
    override fun get(): Any {
        val classLoader = AbstractServiceManager::class.java.classLoader
        return ReflectUtils.loadClassNamed(
            Any::class.java, StringBuilder(), "\$Stub", classLoader
        ).getMethod("asInterface", IBinder::class.java).invoke(null, manager.getService(serviceName)) as Any
    }
}
