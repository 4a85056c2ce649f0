/*
 * Supplies the remote service interface. A Stub class is resolved by loadClassNamed through
 * AbstractServiceManager's class loader, and its static asInterface(IBinder) method wraps
 * manager.getService(serviceName).
 */
package app.hook

import android.os.IBinder

/**
 * 绑定真实的服务
 */
class ServiceStubFactory2(val manager: AbstractServiceManager, private val serviceName: String) : ValueSupplier {
    override fun get(): Any? {
        val contextClassloader = AbstractServiceManager::class.java.classLoader
        val stubClass = loadClassNamed(Any::class.java, StringBuilder(), "\$Stub", contextClassloader)
        return stubClass.getMethod("asInterface", IBinder::class.java).invoke(null, manager.getService(serviceName))
    }
}
