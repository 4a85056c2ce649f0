/*
 * Hooks the activity manager by writing this hook's proxy into the process-wide IActivityManager
 * singleton. reset() first stores ActivityManagerNativeReflector's current default in the
 * companion, where getSingleton() exposes it. It then lets ServiceHook reset before installing
 * getProxy().
 */
package app.hook

import android.content.Context
import android.os.Build
import android.os.IBinder

class ActivityManagerHook(hostContext: Context) : ServiceHook(
    "android.app.IActivityManager",
    Context.ACTIVITY_SERVICE, hostContext
) {
    override fun reset() {
        cachedSingleton = ActivityManagerNativeReflector.getDefault()
        super.reset()
        val versionCheck = VersionCheck
        // SDK above N_MR1, or N_MR1 with getPreviewSdk() above 0, keeps the singleton in
        // IActivityManagerSingleton. Every other release keeps it in gDefault, handled below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 || (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && versionCheck.getPreviewSdk() > 0)) {
            val iActivityManagerSingleton = ActivityManagerReflector.getIActivityManagerSingleton()
            (TypeConverter.decode(SingletonRef::class.java, iActivityManagerSingleton) as SingletonRef).setInstance(
                getProxy()
            )
            return
        }
        val singleton = ActivityManagerNativeReflector.getGDefault()
        (TypeConverter.decode(SingletonRef::class.java, singleton) as SingletonRef).setInstance(
            getProxy()
        )
    }

    override fun asInterface(serviceClassName: String, binder: IBinder): Any? {
        val versionCheck = VersionCheck
        // The condition is the exact negation of the one in reset(), so releases that use gDefault
        // get ActivityManagerNativeReflector's default instead of ServiceHook's interface.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1 || versionCheck.getPreviewSdk() <= 0)) ActivityManagerNativeReflector.getDefault() else super.asInterface(serviceClassName, binder)
    }

    companion object HookCompanion {
        private var cachedSingleton: Any? = null

        fun getSingleton(): Any? {
            return cachedSingleton
        }

        private fun storeSingleton(obj: Any?) {
            cachedSingleton = obj
        }
    }
}
