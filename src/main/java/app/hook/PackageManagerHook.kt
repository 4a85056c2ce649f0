package app.hook

import android.content.Context
import java.lang.reflect.Method

/**
 * The package service's group: an installed game's package and application are answered by the
 * core's package manager, which installed it; any other package by the framework.
 */
class PackageManagerHook(hostContext: Context) : MethodHookBase(hostContext) {
    override fun registerHooks(hooks: MutableMap<String, BaseHook>) {
        addHook(hooks, GameInfoHook(hostContext, "getPackageInfo"))
        addHook(hooks, GameInfoHook(hostContext, "getApplicationInfo"))
    }

    class GameInfoHook(hostContext: Context, private val name: String) : BaseHook(hostContext) {
        override val hookName: String
            get() = name

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            val pkg = args?.getOrNull(0) as? String
            val packageManager = GameServiceHolder.instance.packageManager
            if (pkg == null || !packageManager.isPluginPackage(pkg)) {
                return super.invokeHook(receiver, method, args)
            }
            val flags = (args!![1] as Number).toLong()
            return if (name == "getPackageInfo") packageManager.getPackageInfo(pkg, flags, 0)
            else packageManager.getApplicationInfo(pkg, flags, 0)
        }
    }
}
