/*
 * Sends binder call results to per-method caches keyed by interface and method name, so repeated
 * calls can be answered from a TimedResultCache while its lifetime lasts. Methods with no entry in
 * the map are never cached, and loads for them return null.
 */
package app.hook

object BinderCallCache : HookRegistry2 {
    private val cache = HashMap<MethodKey, HookRegistry2>()

    val instance: BinderCallCache
        get() = this

    init {
        // Lifetimes differ by method: getPackageUid gets the longest, 60000, and most display and
        // network queries get 500.
        cache[MethodKey("IPowerManager", "isInteractive")] = TimedResultCache(1000)
        cache[MethodKey("IDisplayManager", "getDisplayInfo")] = TimedResultCache(500)
        cache[MethodKey("IConnectivityManager", "getActiveNetworkInfo")] = TimedResultCache(500)
        cache[MethodKey("IConnectivityManager", "getActiveNetwork")] = TimedResultCache(500)
        cache[MethodKey("IConnectivityManager", "getNetworkInfo")] = TimedResultCache(500)
        cache[MethodKey("IConnectivityManager", "getNetworkInfoForUid")] = TimedResultCache(500)
        cache[MethodKey("IAudioService", "areNavigationRepeatSoundEffectsEnabled")] =
            TimedResultCache(500)
        cache[MethodKey("IActivityTaskManager", "getDeviceConfigurationInfo")] =
            TimedResultCache(500)
        cache[MethodKey("IStorageManager", "getVolumeList")] = TimedResultCache(5000)
        cache[MethodKey("IPackageManager", "getPackageUid")] = TimedResultCache(60000)
    }

    override fun storeResult(key: MethodKey, result: Any?) {
        // Null results are never stored, so a null load can mean no entry or nothing cached yet.
        if (result == null) return
        cache[key]?.storeResult(key, result)
    }

    override fun loadResult(key: MethodKey): Any? = cache[key]?.loadResult(key)

    /**
     * Replaces any provider already mapped to the same key.
     */
    fun register(className: String, methodName: String, provider: HookRegistry2) {
        cache[MethodKey(className, methodName)] = provider
    }
}
