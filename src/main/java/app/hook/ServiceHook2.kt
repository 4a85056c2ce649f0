package app.hook

import android.content.Context
import android.content.Intent
import java.lang.reflect.Method

/**
 * The service calls of the framework's activity manager: a service of an installed game runs in a
 * stub service of the host, which the core's ActivityManagerService picks and records. Calls for
 * any other service reach the framework unchanged.
 */
class ServiceHook2(hostContext: Context) : MethodHookBase(hostContext) {
    override fun registerHooks(hooks: MutableMap<String, BaseHook>) {
        addHook(hooks, StartServiceHook(hostContext))
        addHook(hooks, StopServiceHook(hostContext))
        for (name in arrayOf("bindService", "bindIsolatedService", "bindServiceInstance")) {
            addHook(hooks, BindServiceHook(hostContext, name))
        }
    }

    class StartServiceHook(hostContext: Context) : BaseHook(hostContext) {
        override val hookName: String
            get() = "startService"

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            val intent = args?.firstOrNull { it is Intent } as Intent? ?: return super.invokeHook(receiver, method, args)
            return GameServiceHolder.instance.activityManager.startService(intent)
                ?: super.invokeHook(receiver, method, args)
        }
    }

    class StopServiceHook(hostContext: Context) : BaseHook(hostContext) {
        override val hookName: String
            get() = "stopService"

        /** The core answers 1 for a stopped game service, -2 for a service that isn't a game's. */
        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            val intent = args?.firstOrNull { it is Intent } as Intent? ?: return super.invokeHook(receiver, method, args)
            val result = GameServiceHolder.instance.activityManager.stopService(intent)
            return if (result == -2) super.invokeHook(receiver, method, args) else result
        }
    }

    /** Binding goes to the stub service that the core picks; the game's intent travels inside it. */
    class BindServiceHook(hostContext: Context, private val name: String) : BaseHook(hostContext) {
        override val hookName: String
            get() = name

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            val index = args?.indexOfFirst { it is Intent } ?: -1
            if (index >= 0) {
                GameServiceHolder.instance.activityManager.bindService(args!![index] as Intent)?.let { args[index] = it }
            }
            return super.invokeHook(receiver, method, args)
        }
    }
}

/** The location service's group, bound to the stub that stands in ServiceManager for it. */
class LocationManagerHookSet(hostContext: Context, val stub: ServiceHook.ProxyServiceHook?) : HookRegistry(hostContext)
