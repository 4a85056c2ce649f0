/*
 * Installs a binder proxy for the activity task service and writes it into the platform singleton
 * that hands that service out.
 */
package app.hook

import android.annotation.TargetApi
import android.content.Context
import android.os.Build

@TargetApi(Build.VERSION_CODES.Q)
class ActivityTaskManagerHook(context: Context) :
    BinderServiceHook("android.app.IActivityTaskManager", "activity_task", context) {

    override fun reset() {
        val mSingleton = ActivityTaskManagerRef.getIActivityTaskManagerSingleton()
            .ref<SingletonRef>() as SingletonRef
        mSingleton.invokeGet()
        super.reset()
        // After this swap, lookups through the singleton get the proxy, and the companion field
        // keeps the same object for other code.
        mSingleton.setInstance(proxy)
        cachedObject = proxy
    }

    companion object {
        var cachedObject: Any? = null
    }
}
