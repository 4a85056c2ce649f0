package app.hook

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * A per-game compat patch: CompatManager hands it the game's application and activity events.
 * Each event does nothing unless the compat overrides it.
 */
interface AppLifecycleCallbacks {
    /** The package that the compat patches, "*" for every one; CompatManager keys compats by it. */
    val name2: String
        get() = name

    // The compats give their package under one of these names.
    val name: String
        get() = targetPackage()

    fun targetPackage(): String = gamePackageName

    val gamePackageName: String
        get() = getPackageName()

    fun getPackageName(): String = ""

    fun onAttachContext(context: Context) {}

    fun onAppInfoLoaded(appInfo: ApplicationInfo) {}

    fun onAppAttached(app: Application) {}

    fun onAppCreate(app: Application) {}

    fun onActivityCreate(activity: Activity) {}

    fun onActivityResume(activity: Activity) {}

    fun onActivityPause(activity: Activity) {}

    fun onActivityDestroy(activity: Activity) {}

    fun beforeActivityCreate(activity: Activity) {}

    fun afterActivityCreate(activity: Activity) {}

    /** True keeps the activity from starting. */
    fun shouldSkipActivity(activity: Activity): Boolean = false

    fun interceptActivity(activity: Activity): Boolean = false

    /** True when the compat handled the back press itself. */
    fun consumeBackPress(activity: Activity): Boolean = false
}

/** CloudGamesYsHook and RewardVideoActivityHook name it AppLifecycleHook. */
typealias AppLifecycleHook = AppLifecycleCallbacks
