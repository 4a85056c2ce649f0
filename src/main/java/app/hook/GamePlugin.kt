package app.hook

import android.app.Application
import android.content.Context
import android.util.Log

/** 游戏模块生命周期回调（Android） */
class GamePlugin : AppLifecycleCallbacks {
    override val gamePackageName: String get() = "com.bus.simulator.cityscape.bus"

    override fun onAppAttached(app: Application) {
        super.onAppAttached(app)
        // This matches only the constructor taking (Context, String).
        HookManager.getHooker().hookConstructor(
            "com.yandex.mobile.ads.unity.wrapper.interstitial.InterstitialWrapper",
            InterstitialListener(),
            Context::class.java, String::class.java
        )
    }

    private class InterstitialListener : InvocationHook() {
        override fun beforeHookedMethod(param: InvocationState?) {
            super.beforeHookedMethod(param!!)
            // Logs the first constructor argument with the current stack trace before the
            // constructor runs. A null param throws at the !! above.
            Log2.logUnlessIgnored("BusDriverCompat:InterstitialWrapper unit id: ${param.args[0]} -- ${Log.getStackTraceString(Throwable())} ", false)
        }
    }
}
