/*
 * Adds a lifecycle callback that, when the application is created, hooks onStartCommand on a
 * service class looked up by name in the app's class loader. After the real method runs, the hook
 * overwrites its result with START_NOT_STICKY. Every other callback uses the interface default,
 * and name returns a fixed package string.
 */
package app.hook

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo

class BeeCenterHook : AppLifecycleCallbacks {
    override fun onActivityCreate(activity: Activity) = super.onActivityCreate(activity)
    override fun onActivityDestroy(activity: Activity) = super.onActivityDestroy(activity)
    override fun onActivityPause(activity: Activity) = super.onActivityPause(activity)
    override fun onActivityResume(activity: Activity) = super.onActivityResume(activity)
    override fun onAppAttached(app: Application) = super.onAppAttached(app)
    override fun onAppCreate(app: Application) {
        val lib = ClassHookHelper(app.classLoader)

        val method = "onStartCommand"
        // The parameter-type lookup serves only as an existence check: a null result means the
        // service class or method is absent in this app, and no hook is installed.
        val parameterTypes = lib.getMethodParamTypes("com.fengguo.jz.activities.BeeCenterService", method)
        if (parameterTypes != null) {
            // The explicit (Intent, int, int) signature selects the standard
            // Service.onStartCommand overload.
            lib.hookMethodLazy(
                "com.fengguo.jz.activities.BeeCenterService",
                method,
                StartCommandCallback(),
                Intent::class.java, Int::class.java, Int::class.java
            )
        }
    }

    override fun onAppInfoLoaded(appInfo: ApplicationInfo) = super.onAppInfoLoaded(appInfo)
    override fun onAttachContext(context: Context) = super.onAttachContext(context)
    override fun shouldSkipActivity(activity: Activity) = super.shouldSkipActivity(activity)
    override fun consumeBackPress(activity: Activity): Boolean = super.consumeBackPress(activity)
    override val name: String
        get() = "com.fengguo.shld.android.hykb"

    class StartCommandCallback : InvocationHook() {
        override fun afterHookedMethod(param: InvocationHook.InvocationState?) {
            val sb = ReflectUtils.newBuilder("lsh_水浒乱斗代码篡改:")
            DebugLog.log(sb.append(param!!.args.size).toString())
            // Because this runs after the real method, the service's own return value is
            // discarded, and the system will not recreate the service after its process is killed.
            param.result = Service.START_NOT_STICKY
        }
    }

}
