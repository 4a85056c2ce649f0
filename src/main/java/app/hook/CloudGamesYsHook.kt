package app.hook

import android.app.Activity
import android.app.Application
import android.os.Build
import javax.crypto.KeyGenerator

class CloudGamesYsHook : AppLifecycleHook {

    override fun onAppCreate(app: Application) {
        // Only API 23 exactly is hooked.
        if (Build.VERSION.SDK_INT != 23) {
            return
        }
        // Android 6.0上改用AndroidKeyStore提供的KeyGenerator
        val classLoader = app.classLoader
        HookManager2(classLoader).hookMethodLazy("javax.crypto.KeyGenerator", "getInstance", KeyGeneratorHook(),
            String::class.java)
    }
    class KeyGeneratorHook : HookCallback() {
        override fun beforeHookedMethod(param: HookCallback.HookParam?) {
            HookManager.log("dev云元神,游戏内部错误主动篡改")
            val name = param!!.args[0] as String
            // Setting the result skips the original getInstance; every algorithm is then requested
            // from AndroidKeyStore, which throws for unsupported names.
            param.result = KeyGenerator.getInstance(name, "AndroidKeyStore")
        }
    }

    override fun onActivityPause(activity: Activity) {
        // 仅在5.1及更早的系统上置空游戏服务的mGamePluginImpl
        val sdkInt = Build.VERSION.SDK_INT
        // API 22 with a preview SDK counts as newer and returns.
        if (sdkInt > 22 || (sdkInt == 22 && VersionCheck.previewSdkInt() > 0)) {
            return
        }
        try {
            val mClass = activity.classLoader.loadClass("com.welinkpass.gamesdk.WLCGGameService")
            val mObject = mClass.invokeStatic("getInstance")
            setFieldValue(mObject!!, "mGamePluginImpl", null)
        } catch (t: Throwable) {
            PluginLogger.errorWithoutTrace("CloudGamesYS", "com.miHoYo.cloudgames.ys reflect error: $t")
        }
    }

    override val name2 = "com.miHoYo.cloudgames.ys"
}
