/*
 * Content provider whose call entry point hands a service-manager binder to callers. Only the
 * method "getServiceManager" is answered, with the binder placed under the key "ServiceManager";
 * any other method throws UnsupportedMethodException. Subclasses may override
 * getServiceManagerBinder to supply a different binder.
 */
package com.m4399.module_runtime.server

import android.os.Bundle
import android.os.IBinder
import app.hook.BaseContentProvider
import app.hook.PluginLogger
import app.hook.RemoteServiceProxies

open class ServiceManagerProvider : BaseContentProvider() {

    class UnsupportedMethodException(message: String) : RuntimeException(message)

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val bundle = Bundle()
        when (method) {
            "getServiceManager" -> {
                val serviceManager = getServiceManagerBinder()
                bundle.putBinder("ServiceManager", serviceManager)
            }
            else -> throw UnsupportedMethodException(method)
        }
        /**
         * Logging happens only on success, because unknown methods have already thrown.
         */
        PluginLogger.info("线程 ${Thread.currentThread().name} 接收到启动服务ServiceManagerProvider的请求, method:$method, 正常返回:$bundle")
        return bundle
    }

    open fun getServiceManagerBinder(): IBinder {
        return RemoteServiceProxies.serviceManager.asBinder()
    }

    companion object {
        /**
         * Uses a substring test, so an authority such as "a.pluginGame.ServiceManagerProvider.b"
         * also matches.
         */
        fun isPluginAuthority(authority: String): Boolean {
            return authority.contains(".pluginGame.ServiceManagerProvider")
        }
    }
}
