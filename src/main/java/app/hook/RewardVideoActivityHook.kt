/*
 * Closes any KsRewardVideoActivity one second after it is created, through ServerActivity.launcher
 * on the main thread.
 */
package app.hook

import android.app.Activity
import com.m4399.module_runtime.server.retry.ServerActivity

class RewardVideoActivityHook : AppLifecycleHook {
    override val name2: String
        get() = "*"

    override fun onActivityCreate(activity: Activity) {
        if (activity.javaClass.name == "com.kwad.sdk.api.proxy.app.KsRewardVideoActivity") {
            postDelayedOnMain(1000L) {
                ServerActivity.launcher.close(activity)
            }
        }
    }
}
