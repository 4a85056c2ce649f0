/*
 * Fans out application lifecycle events to a list of registered AppCallback listeners, while
 * itself acting as a single AppCallback. Listeners are added and removed under the object's lock.
 * Each event method takes a snapshot of the list under that lock. It then calls every listener
 * outside the lock, in the order they were added. A listener that adds or removes callbacks during
 * dispatch therefore does not disturb the running loop, and the change only affects later events.
 */
package app.hook

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import com.pm.api.core.AppCallback

object AppCallbackDispatcher : AppCallback {

    private val callbacks = mutableListOf<AppCallback>()

    // The forms that the dispatcher's callers reach it by, as AppCallbackDispatcher and AppBridge.
    val instance: AppCallbackDispatcher
        get() = this
    val I: AppCallbackDispatcher
        get() = this

    fun get(): AppCallbackDispatcher = this

    /**
     * Same as addCallback, so calling it again appends another listener rather than replacing the
     * first.
     */
    fun init(callback: AppCallback) = addCallback(callback)

    fun getCallback(): AppCallback = this

    @Synchronized
    fun addCallback(callback: AppCallback) {
        callbacks.add(callback)
    }

    @Synchronized
    fun removeCallback(callback: AppCallback) {
        callbacks.remove(callback)
    }

    @Synchronized
    fun getCallbacks(): List<AppCallback> {
        // Returns a copy, so the dispatch loops iterate without holding the lock.
        return callbacks.toList()
    }

    override fun beforeInit(packageName: String, processName: String, info: ApplicationInfo) {
        getCallbacks().forEach { it.beforeInit(packageName, processName, info) }
    }

    override fun beforeStartApplication(packageName: String, processName: String, context: Context) {
        getCallbacks().forEach { it.beforeStartApplication(packageName, processName, context) }
    }

    override fun beforeApplicationCreate(packageName: String, processName: String, application: Application) {
        getCallbacks().forEach { it.beforeApplicationCreate(packageName, processName, application) }
    }

    override fun afterApplicationCreate(packageName: String, processName: String, application: Application) {
        getCallbacks().forEach { it.afterApplicationCreate(packageName, processName, application) }
    }

    override fun callActivityOnCreate(activity: Activity) {
        getCallbacks().forEach { it.callActivityOnCreate(activity) }
    }

    override fun appStartSuccess(packageName: String) {
        getCallbacks().forEach { it.appStartSuccess(packageName) }
    }

    override fun appStartFailed(timeStr: String, packageName: String, crashType: Int, errorType: String?, errorMessage: String?) {
        getCallbacks().forEach { it.appStartFailed(timeStr, packageName, crashType, errorType, errorMessage) }
    }
}
