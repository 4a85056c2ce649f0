/*
 * Rebuilds the service manager hook on reset. It fetches the context binder, wraps it as the
 * service interface, and installs a ProxyServiceHook around it before marking the hook enabled.
 */
package app.hook

import android.content.Context

class ServiceManagerHook(hostContext: Context) : ServiceHook("android.os.IServiceManager", "IServiceManager", hostContext) {
         override fun reset() {
               val originalBinder = BinderInternalRef.getContextObject()
               // Either failed lookup logs and returns, leaving service, proxy and isEnabled as
               // they were.
               if (originalBinder == null) {
                   PluginLogger.logError("can not get service manager binder object")
                   return
               }
               val original = ServiceManagerNativeRef.asInterface(originalBinder)
               if (original == null) {
                   PluginLogger.logError("call asInterface error, service manager binder can not be as IServiceManager")
                   return
               }
               service = original
               proxy = ServiceHook.ProxyServiceHook(service!!, originalBinder, name)
               proxy!!.reset()
               isEnabled = true
            }
    }
