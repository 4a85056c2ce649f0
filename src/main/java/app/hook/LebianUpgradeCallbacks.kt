package app.hook

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo

internal class LebianUpgradeCallbacks : AppLifecycleCallbacks {
    override fun onAppCreate(app: Application) {
        val classLoader = app.classLoader
        // Apps without the Lebian SDK class on their class loader are left untouched.
        if (ClassLoaderUtil.findClass("com.excelliance.lbsdk.LebianSdk", classLoader) == null) return

        PluginLogger.debugTagLast("LBUpgrade handle queryUpdate", *emptyArray())
        val hookHelper = ClassHookHelper(app.classLoader)
        // A null result means queryUpdate was not found, and nothing is hooked. The found types
        // pin the hook to that overload.
        val types = hookHelper.getMethodParamTypes("com.excelliance.lbsdk.LebianSdk", "queryUpdate")
        types?.let {
            hookHelper.hookMethodLazy("com.excelliance.lbsdk.LebianSdk", "queryUpdate", object : InvocationHook() {
                override fun afterHookedMethod(param: InvocationState) {
                    DebugLog.log("lsh_LbHotfixSDK加载" + param.args.size)
                    try {
                        // The second argument is taken as the listener, and its runtime class is
                        // hooked. hookMethodLazy is called again on every queryUpdate call.
                        if (param.args.size > 1) {
                            val listenerObj = param.args[1]
                            DebugLog.log("lsh_LbHotfixSDK加载:" + listenerObj)
                            listenerObj?.let {
                                val listenerClass = it::class.java
                                hookHelper.hookMethodLazy(listenerClass.name, "onUpdateResult", object : InvocationHook() {
                                    override fun afterHookedMethod(param: InvocationState) {
                                        DebugLog.log("拦截乐变更新接口onUpdateResult()返回-1")
                                        param.args[0] = -1
                                    }
                                }, Int::class.javaPrimitiveType!!)
                            }
                        }
                    } catch (t: Exception) {
                        // Failures are logged and swallowed so the SDK's own call continues.
                        PluginLogger.logThrowable(t)
                    }
                }
            }, *it)
        }
    }

    /**
     * Empty name. The remaining overrides only forward to the interface defaults.
     */
    override val name2: String get() = ""
    override fun shouldSkipActivity(activity: Activity): Boolean = super.shouldSkipActivity(activity)
    override fun onActivityCreate(activity: Activity) = super.onActivityCreate(activity)
    override fun onAppInfoLoaded(appInfo: ApplicationInfo) = super.onAppInfoLoaded(appInfo)
    override fun onAttachContext(context: Context) = super.onAttachContext(context)
    override fun onAppAttached(app: Application) = super.onAppAttached(app)
    override fun onActivityResume(activity: Activity) = super.onActivityResume(activity)
    override fun onActivityPause(activity: Activity) = super.onActivityPause(activity)
    override fun onActivityDestroy(activity: Activity) = super.onActivityDestroy(activity)
    override fun consumeBackPress(activity: Activity): Boolean = super.consumeBackPress(activity)
}
