/*
 * Lazily fetches and caches a remote IServiceManager from a provider under the host authority. On
 * first use, getServiceManager calls fetchServiceManagerBundle, which calls getServiceManager on
 * the provider URI. It takes the binder stored under "ServiceManager" and wraps it with
 * Stub.asInterface. Later calls return the cached proxy until clearServiceManager or reset drops
 * it, and then the next call fetches again.
 */
package app.hook

import android.net.Uri
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import com.m4399.module_runtime.os.IServiceManager

abstract class ServiceManagerProxy {
    companion object {

        const val SERVICE_MANAGER_KEY = "ServiceManager"

        const val SERVICE_MANAGER_METHOD = "getServiceManager"
    }

    /**
     * 宿主 Authority
     */
    abstract val hostAuthority: String?

    private val serviceManagerUri: Uri by lazy {
        val url = ReflectUtils.newBuilder("content://")
            .append(hostAuthority)
            .append(".pluginGame.ServiceManagerProvider")
            .toString()
        Uri.parse(url)
    }

    private var serviceManager: IServiceManager? = null

    /**
     * Synchronized on the same instance as getServiceManager, so clearing cannot interleave with a
     * fetch.
     */
    @Synchronized
    fun clearServiceManager() {
        serviceManager = null
    }

    fun reset() = clearServiceManager()

    @Synchronized
    fun getServiceManager(): IServiceManager {
        if (serviceManager == null) {
            PluginLogger.info("remoteServiceManager 为空, 请求远端获取服务管理对象")
            val result: Bundle = fetchServiceManagerBundle()
            // A missing binder throws DeadObjectException before caching, leaving the field null,
            // so the next call retries the fetch.
            val binder: IBinder = result.getBinder(SERVICE_MANAGER_KEY)
                ?: throw DeadObjectException()
            serviceManager = IServiceManager.Stub.asInterface(binder)
            PluginLogger.info("远程对象 $serviceManager 获取成功")
        }
        return serviceManager!!
    }

    open fun fetchServiceManagerBundle(): Bundle {
        PluginLogger.debug("ActivityManagerService", ReflectUtils.newBuilder("smpUri:").append(serviceManagerUri).toString())
        val resolver = AppRuntime.hostContext.contentResolver
        return resolver.safeCall(serviceManagerUri, SERVICE_MANAGER_METHOD, "", null)
    }
}
