package app.hook

import android.app.Activity
import android.app.Instrumentation
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

internal class HostInstrumentationHook(hostContext: Context) : DelegatingInstrumentation(), HookController {
    var hostContext: Context = hostContext
    /**
     * Volatile because the main-thread tasks posted in reset poll it, while reset's finally block
     * sets it on the calling thread.
     */
    @Volatile var hookInstalled = false
    private var activityDepth = 0
    private var pendingRunnable: Runnable? = null
    /**
     * Hash codes of activities whose mini-game link was consumed. They are finished on stop and
     * cleared when a LoginActivity is destroyed.
     */
    private val redirectedActivityHashes = mutableSetOf<Int>()

    /** 注入 qqminigame/link 路由到自动打点链接列表中 */
    private fun injectAutoLogLink(instance: GameCenterRouterManagerWrapper) {
        val obj = TypeConverter.encode<Any>(instance::class.java, instance as Any)
        // Only the first ArrayList field is used. In each of its items, the link goes into the
        // first HashSet field. A null field fails the cast and throws.
        for (f in obj.javaClass.declaredFields) {
            if (f.type == ArrayList::class.java) {
                f.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                val list = f.get(obj) as ArrayList<Any>
                for (item in list) {
                    for (sf in item.javaClass.declaredFields) {
                        if (sf.type == HashSet::class.java) {
                            sf.isAccessible = true
                            @Suppress("UNCHECKED_CAST")
                            val set = sf.get(item) as HashSet<String>
                            set.add("qqminigame/link")
                            PluginLogger.debugTagLast("HostInstrumentationHook autoLog add link: qqminigame/link", *emptyArray())
                            break
                        }
                    }
                }
                break
            }
        }
    }

    /** 注册 qqminigame/link 到插件路由映射表 */
    private fun registerPluginRoute(instance: GameCenterRouterManagerWrapper) {
        val pluginRouter = instance.publicPluginRouter
        // Every declared method taking three Strings is invoked, so each match receives the same
        // mapping.
        pluginRouter.javaClass.declaredMethods.forEach { m ->
            if (m.parameterTypes.size == 3
                && m.parameterTypes[0] == String::class.java
                && m.parameterTypes[1] == String::class.java
                && m.parameterTypes[2] == String::class.java) {
                m.isAccessible = true
                m.invoke(pluginRouter, "qqminigame/link", "com.m4399.minigame", "activity.JumpActivity")
                PluginLogger.debugTagLast("HostInstrumentationHook publicPluginRouter add map: \"qqminigame/link\", \"com.m4399.minigame\", \"activity.JumpActivity\"", *emptyArray())
            }
        }
    }

    private fun interceptCallActivity(activity: Activity?, intent: Intent?): Boolean {
        if (activity == null || intent == null) return false
        PluginLogger.debugTagLast("HostInstrumentationHook intercept callActivity :$activity intent ${activity.intent}", *emptyArray())
        try {
            val extras = intent.extras
            if (extras != null) {
                var state = extras.getString("_wxapi_sendauth_resp_state", "")
                val statePrefix = "qqminigame"
                val miniGamePackage = "com.m4399.minigame"
                // A WeChat auth response whose state starts with "qqminigame" goes to the
                // mini-game's WXEntryActivity. Returning true skips this activity's own callback,
                // and it is finished 200 ms later.
                if (state?.startsWith(statePrefix) == true) {
                    intent.`package` = miniGamePackage
                    intent.component = ComponentName(miniGamePackage, "com.m4399.minigame.wxapi.WXEntryActivity")
                    PluginLogger.debugTagLast("HostInstrumentationHook intercept start WXEntryActivity in minigame", *emptyArray())
                    startMiniGameIntent(intent)
                    postDelayedOnMain(this, 200) {
                        activity.finish()
                    }
                    return true
                }
            }
            // A mini-game link is ignored until the agreement timestamp pref is nonzero. Any other
            // intent is only handled through the QQ AuthActivity redirect.
            if (isMiniGameIntent(intent)) {
                val prefs = activity.getSharedPreferences("com.m4399.gamecenter.app", 0)
                if (prefs.getLong("pref.agreement.update", 0L) == 0L) {
                    PluginLogger.warnTagLast("HostInstrumentationHook User Agreement false, ignore", *emptyArray())
                    return false
                }
            } else {
                return if (redirectQQShare(activity, intent)) {
                    postDelayedOnMain(this, 200) {
                        activity.finish()
                    }
                    true
                } else {
                    false
                }
            }
            // isMiniGameIntent already required non-null data.
            val data = intent.data!!
            PluginModelManagerReflector.initPlugin()
            PluginLauncherWrapper.getPluginPackage("com.m4399.gamecenter.plugin.main")
            val shareOpenMiniGame = JSONObject()
            shareOpenMiniGame.put("origin_uri", data.toString())
            for (key in data.queryParameterNames) {
                shareOpenMiniGame.put(key, data.getQueryParameter(key))
            }
            val tempObj = JSONObject()
            tempObj.put("router", "qqminigame/link")
            tempObj.put("private", true)
            val innerObj = JSONObject()
            innerObj.put("qq_minigame_share_params", shareOpenMiniGame)
            tempObj.put("params", innerObj)
            val router = GameCenterRouterManagerWrapper.getRouterInstance()
            registerPluginRoute(router)
            injectAutoLogLink(router)
            run {
                val runnable = object : Runnable {
                    override fun run() {
                        router.openActivityByJson(activity, tempObj)
                    }
                }
                // Kept so the route can be replayed after a LoginActivity closes.
                pendingRunnable = runnable
                runnable.run()
                // Clearing the data stops a later delivery of this intent from routing again.
                // Returning false lets the activity still run normally.
                intent.data = null
                redirectedActivityHashes.add(activity.hashCode())
                PluginLogger.debugTagLast("HostInstrumentationHook intercept start JumpActivity in minigame", *emptyArray())
                return false
            }
        } catch (t: Throwable) {
            PluginLogger.logThrowable(t)
        }
        return false
    }

    private fun isMiniGameIntent(intent: Intent): Boolean {
        val data = intent.data
        return data != null && data.host == "commonScheme" && data.path?.contains("qqminigame") == true
    }

    private fun redirectQQShare(activity: Activity, intent: Intent): Boolean {
        val className = activity.javaClass.name
        if (!className.contains("AuthActivity")) return false

        var prefs = activity.getSharedPreferences("qq_wx_redirect_mini_game", Context.MODE_MULTI_PROCESS)
        var type = prefs.getString("type", "")
        if ("qq" != type) return false

        PluginLogger.debugTagLast(ReflectUtils.concat("HostInstrumentationHook redirectQQShare:", type), *emptyArray())
        val date = prefs.getLong("dateline", 0L)
        val expire = prefs.getLong("expire", 300L)
        val pkg = prefs.getString("pkg", "")!!
        val acti = prefs.getString("activity", "")!!
        // The entry is removed as soon as it is read, so one written entry triggers at most one
        // redirect.
        prefs.edit().apply {
            remove("dateline")
            remove("expire")
            remove("pkg")
            remove("activity")
            remove("type")
            apply()
        }
        // dateline and expire are in seconds. Example: dateline 1000, now 1200 gives delta 200,
        // which is under the default 300, so it redirects.
        val delta = (System.currentTimeMillis() / 1000) - date
        PluginLogger.debugTagLast("HostInstrumentationHook expire:${expire}, date:${date}, delta:${delta}", *emptyArray())
        if (delta < expire) {
            val secIntent = Intent(intent)
            if (pkg.length > 0) {
                secIntent.setPackage(pkg)
            }
            if (acti.length > 0) {
                // With an empty pkg, the class name is still set against the empty package.
                secIntent.setClassName(pkg, acti)
            }
            PluginLogger.debugTagLast("HostInstrumentationHook intercept start minigame by $secIntent", *emptyArray())
            startMiniGameIntent(secIntent)
            intent.data = null
            return true
        }
        return false
    }

    private fun startMiniGameIntent(intent: Intent) {
        try {
            val mgr = AppManagerProvider.hostManager
            mgr.startByIntent(intent)
        } catch (e: NoSuchMethodError) {
            // Reached when the host manager's startByIntent is absent at runtime. The call is then
            // retried by reflection.
            PluginLogger.infoTagLast("HostInstrumentationHook $e, try reflect", *emptyArray())
            AppManagerProvider.hostManager.invokeMethod("startByIntent", intent)
        }
    }

    override fun reset() {
        try {
            Handler(Looper.getMainLooper()).run {
                // Up to 51 front-of-queue tasks each sleep 10 ms while hookInstalled is false.
                // That holds the main thread up to about 510 ms during installation. Tasks that
                // run after the finally block return at once.
                for (i in 0..50) postAtFrontOfQueue {
                    if (hookInstalled) return@postAtFrontOfQueue
                    Thread.sleep(10)
                }
            }

            val hostPackageManager = getContext().packageManager
            val versionCode = hostPackageManager.getPackageInfo("com.m4399.gamecenter", 0).versionCode
            // Host versions above 1947 return here without installing, but the finally block still
            // sets hookInstalled.
            if (versionCode > 1947) {
                return
            }
            HiddenApiExemption.unlockHiddenApi(getContext())
            val rawActivityThread = AppRuntime.RUNTIME.getActivityThread()
            original = rawActivityThread.instrumentation
            PluginLogger.debugTagLast("HostInstrumentationHook install, original:$original", *emptyArray())
            // When the current instrumentation is the plugin wrapper, its first Instrumentation
            // field is swapped for this object. The wrapper stays outermost, and its inner
            // instrumentation becomes original.
            if (original?.javaClass?.name == "com.m4399.plugin.PluginInstrumentation") {
                for (field in original!!.javaClass.declaredFields) {
                    field.isAccessible = true
                    val instrumentation = field.get(original) as? Instrumentation
                    if (instrumentation != null) {
                        field.set(original, this)
                        original = instrumentation
                        PluginLogger.debugTagLast("HostInstrumentationHook change PluginInstrumentation.instr from $original to $this", *emptyArray())
                        break
                    }
                }
            } else {
                rawActivityThread.setInstrumentation(this)
            }
        } catch (t: Throwable) {
            PluginLogger.logThrowable(t)
        } finally {
            hookInstalled = true
        }
    }

    override fun callActivityOnCreate(activity: Activity, icicle: Bundle?) {
        if (interceptCallActivity(activity, activity.intent)) {
            // Marks the super call as made because it is skipped. Android otherwise throws
            // SuperNotCalledException.
            setFieldValue(activity, "mCalled", true)
        } else {
            super.callActivityOnCreate(activity, icicle)
            // Counts only creations that were not intercepted.
            activityDepth++
        }
    }

    override fun callActivityOnDestroy(activity: Activity?) {
        // Decremented before the null check and for every destroy, so it can go below zero.
        activityDepth--
        super.callActivityOnDestroy(activity)
        if (activity!!.javaClass.name.contains("LoginActivity") && redirectedActivityHashes.isNotEmpty()) {
            redirectedActivityHashes.clear()
            // 500 ms after a LoginActivity closes, the pending route is replayed if the mini-game
            // process is not running.
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    val isMiniGameRunning = AppManagerProvider.hostManager.isAppRunning("com.m4399.minigame")
                    PluginLogger.debugTagLast("HostInstrumentationHook after LoginActivity delay 500ms isMiniGameRunning:" + isMiniGameRunning + ",shareOpenMiniGame:" + pendingRunnable, *emptyArray())
                    if (!isMiniGameRunning) {
                        pendingRunnable?.run()
                    }
                }
            }, 500)
        }
    }

    override fun callActivityOnNewIntent(activity: Activity?, intent: Intent?) {
        if (interceptCallActivity(activity, intent)) {
            setFieldValue(activity!!, "mCalled", true)
        } else {
            super.callActivityOnNewIntent(activity, intent)
        }
    }

    override fun callActivityOnStop(activity: Activity?) {
        super.callActivityOnStop(activity)
        if (redirectedActivityHashes.contains(activity!!.hashCode())) {
            // Uses finishAndRemoveTask when the mini-game plugin package is present, otherwise a
            // plain finish.
            postDelayedOnMain(this, 200) {
                if (PluginLauncherWrapper.getPluginPackage("com.m4399.minigame") != null) {
                    PluginLogger.debugTagLast("HostInstrumentationHook finishAndRemoveTask $activity", *emptyArray())
                    activity.finishAndRemoveTask()
                } else {
                    PluginLogger.debugTagLast(ReflectUtils.newBuilder("HostInstrumentationHook finish ").append(activity).toString(), *emptyArray())
                    activity.finish()
                }
            }
        }
    }

    /**
     * Both switches are no-ops. Install and uninstall go only through reset.
     */
    override fun setEnabled(enable: Boolean) {}
    override fun switchHook(enable: Boolean, reinstallHook: Boolean) {}
}
