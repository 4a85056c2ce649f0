/*
 * Handles intercepted start requests. An ACTION_MAIN intent with the HOME category is replaced by
 * the host package's launch intent, started from the host context with NEW_TASK, and the call
 * reports 0. Every other intent returns Int.MIN_VALUE.
 */
package app.hook

import android.content.Intent
import java.lang.reflect.Method

/**
 * 拦截 Home 类型的 Intent，改为启动宿主包的启动 Activity。
 */
class HomeLauncherInterceptor : MethodInterceptor {
    override fun intercept(intent: Intent, receiver: Any, method: Method, args: Array<Any?>): Int {
        if (Intent.ACTION_MAIN == intent.getAction()) {
            if (intent.hasCategory(Intent.CATEGORY_HOME)) {
                val appRuntime = AppRuntime
                val launchIntent = appRuntime.hostContext.getPackageManager().getLaunchIntentForPackage(appRuntime.getHostPackageName())
                launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (launchIntent != null) {
                    appRuntime.hostContext.startActivity(launchIntent)
                }
                // Returns 0 even when the host has no launch intent and nothing was started.
                return 0
            }
        }
        return Int.MIN_VALUE
    }
}
