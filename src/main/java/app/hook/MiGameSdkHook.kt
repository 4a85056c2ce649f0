/*
 * On every activity creation, loads a singleton SDK class by name from the activity's class loader
 * and fetches its getInstance() result. Any of the class's declared Activity-typed fields that are
 * still null on that instance are set to the new activity. Loading uses initialize=true, so the
 * class's static initializer runs. A missing class or method, or any reflection failure, is
 * swallowed, and activity creation goes on unchanged.
 */
package app.hook

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo

class MiGameSdkHook : AppLifecycleCallbacks {
    override val name: String
        get() = "*"

    override fun onActivityCreate(activity: Activity) {
        super.onActivityCreate(activity)
        try {
            val clazz = Class.forName("com.xiaomi.mgp.sdk.MiGameSdk", true, activity.classLoader)
            val instanceMethod = clazz.getMethod("getInstance")
            // For a static getInstance, the receiver passed to invoke is ignored, so passing the
            // Class object is harmless.
            val miGameSdkInstance = instanceMethod.invoke(clazz)

            // declaredFields covers only this class's own fields, static or instance, not
            // inherited ones.
            for (field in clazz.declaredFields) {
                if (field.type == Activity::class.java) {
                    field.isAccessible = true
                    // 如果还未被赋值，就塞入当前 Activity
                    if (field.get(miGameSdkInstance) == null) {
                        field.set(miGameSdkInstance, activity)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }


    override fun onActivityDestroy(activity: Activity) = super.onActivityDestroy(activity)
    override fun onActivityPause(activity: Activity) = super.onActivityPause(activity)
    override fun onActivityResume(activity: Activity) = super.onActivityResume(activity)
    override fun onAppAttached(app: Application) = super.onAppAttached(app)
    override fun onAppCreate(app: Application) = super.onAppCreate(app)
    override fun onAppInfoLoaded(appInfo: ApplicationInfo) = super.onAppInfoLoaded(appInfo)

    override fun onAttachContext(context: Context) = super.onAttachContext(context)

    override fun shouldSkipActivity(activity: Activity) = super.shouldSkipActivity(activity)
    override fun consumeBackPress(activity: Activity): Boolean {
        return super.consumeBackPress(activity)
    }
}
