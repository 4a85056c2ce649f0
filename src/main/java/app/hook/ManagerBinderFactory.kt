/*
 * Builds an IPackageManager each time get is called: it loads the interface's nested Stub class
 * reflectively and passes the binder currently published under serviceName to Stub.asInterface, so
 * a retry picks up a fresh binder.
 */
package app.hook

import android.os.IBinder
import com.m4399.module_runtime.server.pm.IPackageManager

class ManagerBinderFactory(
    private val serviceManager: AbstractServiceManager,
    private val serviceName: String
) : ValueSupplier {
    override fun get(): IPackageManager {
        val stubClass = ReflectUtils.loadClassNamed(
            IPackageManager::class.java, StringBuilder(), "\$Stub", AbstractServiceManager::class.java.classLoader
        )
        val asInterface = stubClass.getMethod("asInterface", IBinder::class.java)
        return asInterface.invoke(null, serviceManager.getService(serviceName)) as IPackageManager
    }
}
