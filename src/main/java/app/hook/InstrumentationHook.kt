/*
 * Swaps the process-wide Instrumentation held by ActivityThread for this subclass so every
 * activity and application lifecycle call passes through it first. reset() installs the hook on
 * its first call and, on later calls, wraps any foreign replacement in a
 * DelegatingInstrumentation. Around each lifecycle call it adjusts package names, saved-state
 * bundles and task bookkeeping, then forwards to the framework. It swallows known "not registered"
 * failures and runs HookInstaller2's hook classes afterwards. Shared state lives in
 * AppContext.taskAffinityMap, AppContext.stringCache and the companion fields.
 */
package app.hook

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Instrumentation
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.BitmapDrawable
import android.os.BadParcelableException
import android.os.Bundle
import android.os.PersistableBundle
import java.util.zip.ZipFile

/**
 * Hook [android.app.Instrumentation].
 */
internal class InstrumentationHook(var hostContext: Context) : Instrumentation(), HookController {

    /**
     * Starts true so the first reset() performs the installation; after that it stays false and
     * every later reset() only runs the replacement check.
     */
    var hookInstalled = true


    /**
     * The first call logs the current instrumentation and installs this instance, then returns.
     * Later calls leave an instance from this class loader in place, including a different one. An
     * instrumentation from another class loader is wrapped in a new DelegatingInstrumentation
     * whose original is that instance.
     */
    override fun reset() {
        if (hookInstalled) {
            val activityThread = AppContextHolder.activityThread
            val original = activityThread.instrumentation
            PluginLogger.d(TAG, "install-" + TAG + ", original:" + original)
            activityThread.instrumentation = this
            hookInstalled = false
            return
        }

        // 检查是否被其他Hook替换了
        val activityThread = AppContextHolder.activityThread
        val current = activityThread.instrumentation
        // 如果current不是本Hook，且不是同一ClassLoader加载的，说明被其他Hook替换了
        if (current != this &&
            current.javaClass.classLoader != InstrumentationHook::class.java.classLoader
        ) {
            activityThread.instrumentation = DelegatingInstrumentation().also { it.original = current }
            PluginLogger.d(TAG, "check-" + TAG + ", current:" + current + ", replace to : " + activityThread.instrumentation)
        }
    }

    override fun callActivityOnCreate(activity: Activity, icicle: Bundle?) {

        AppForeground.logLifecycle(activity, "onCreate " + activity.intent)
        // The dispatcher callback is skipped only for the activity whose hashCode equals the
        // stored activityHash; with the default 0, every other activity is dispatched.
        if (activityHash != activity.hashCode()) {
            val dispatcher = AppCallbackDispatcher.instance
            dispatcher.callActivityOnCreate(activity)
        }

        PluginLogger.i("callActivityOnCreate: " + activity + " -- " + activity.packageName)

        // Runs before super.callActivityOnCreate, so orientation and task description are applied
        // before the activity's own onCreate. Its failures are logged inside and never stop
        // creation.
        registerActivityTask(activity)

        // 取出最内层的 base Context（最多展开10层）
        var ctx: Context = activity
        // Unwrapping stops once a non-wrapper is reached or after 10 layers. For example, an
        // activity whose base is the framework context exits after one step with ctx set to that
        // base.
        var depth = 0
        while (ctx is ContextWrapper) {
            ctx = ctx.baseContext
            if (++depth >= 10) {
                break
            }
        }
        val needsHostPackage = CompatManager.isCompatPackage(activity.packageName)
        // For compat packages, both the base and op package names of the innermost context are
        // rewritten to AppContextHolder's package name.
        if (needsHostPackage) {
            val contextImplRef = decode(ContextImplWrapper::class.java, ctx) as ContextImplWrapper
            contextImplRef.setBasePackageName(AppContextHolder.packageName)
            (decode(ContextImplWrapper::class.java, ctx) as ContextImplWrapper).setOpPackageName(AppContextHolder.packageName)
        }
        // DownloadManager 使用宿主的包名
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE)
        val downloadManagerRef = decode(DownloadManagerRef::class.java, dm) as DownloadManagerRef
        downloadManagerRef.setPackageName(hostContext.packageName)

        try {
            // Set classloader before any access via its methods.
            val extras = activity.intent.extras
            // The extras' class loader must be the activity's before any read, so parcelled values
            // are unmarshalled with the activity's classes.
            if (extras != null && extras.classLoader != activity.classLoader) {
                extras.classLoader = activity.classLoader
            }
            if (icicle != null && icicle.isValid()) {
                // Dropping saved fragment state means fragments are recreated fresh instead of
                // being restored from the bundle.
                icicle.remove("android:fragments")
                super.callActivityOnCreate(activity, icicle)
            } else {
                super.callActivityOnCreate(activity, null)
            }
        } catch (e: Throwable) {
            // 64位So不匹配时，重新复制游戏的So库
            PluginLogger.e("调用callActivityOnCreate错误" + activity, e)
            val exceptionMessage = e.message
            // On a native-library bitness mismatch, the libraries are copied again from the base
            // APK into the install lib dir. This does not retry creation; control still falls
            // through to the check below.
            if ((exceptionMessage != null) && exceptionMessage.contains(" is 64-bit instead of 32-bit")) {
                val packageName = activity.packageName
                // 获取APK文件路径
                val baseApkFileName = DataDirs.getBaseApkFile(packageName)
                // 打开ZIP文件并确保在代码块执行结束后关闭
                ZipFile(DataDirs.getBaseApkFile(packageName)).use { file ->
                    // 复制APK库文件
                    NativeLibCopier.instance.copyApkLib(baseApkFileName,file,DataDirs.getInstallLibDir(packageName),
                        AppContextHolder.isIs64Bit)
                }
                PluginLogger.d("Game Bit Error Fix", "请重新启动游戏")
            }

            // Creation is retried once with no saved state only for a BadParcelableException or an
            // invalid icicle. Any other error, including the bitness case above, is rethrown.
            if (e is BadParcelableException ||
                (icicle != null && !icicle.isValid())
            ) {
                super.callActivityOnCreate(activity, null)
            } else {
                throw e
            }
        }

        // Hook classes and the compat callback run only after a successful create or after the
        // null-state retry.
        HookInstaller2.instance.runHookClasses()
        CompatManager.onActivityCreate(activity)
    }


    /**
     * Applies the activity's orientation and task description, and records
     * the activity token under its task affinity.
     */
    private fun registerActivityTask(activity: Activity) {
        try {
            // 为游戏设置横竖屏
            val activityInfo = getFieldValue(
                activity,
                "mActivityInfo"
            ) as ActivityInfo?
            if (activityInfo != null) {
                val orientation = activityInfo.screenOrientation
                // The manifest orientation is applied only when the activity has not requested
                // one. FULL_SENSOR is applied even when the activity already requested an
                // orientation, which overrides that request.
                if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    && orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                ) {
                    // 游戏配置了横竖屏
                    activity.requestedOrientation = orientation
                } else {
                    // Activity配置了FULL_SENSOR
                    if (activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
                        activity.requestedOrientation = activityInfo.screenOrientation
                    }
                }
            }
            val info = activity.applicationInfo
            val startParam =
                RemoteServiceProxies.instance.appManager.getStartParam(AppContext.packageName)
            val notaskName = startParam.getBoolean("noTaskName")
            PluginLogger.d("dev_instrumentation", "this game is notaskName: "+notaskName)
            // The task label and icon are replaced only for activities of the current app's
            // package. This is skipped when that package is pluginPkgName2 or when the start
            // params set noTaskName.
            if (AppContext.packageName != PluginConfig.pluginPkgName2 &&
                activity.packageName == AppContext.packageName && !notaskName
            ) {
                PluginLogger.i("applicationInfo " + info + "   " + activity.applicationInfo)
                val pm = hostContext.packageManager
                val label = info.loadLabel(pm).toString()
                val icon = info.loadIcon(pm)
                // Only a BitmapDrawable icon supplies a bitmap; any other drawable type gives a
                // label-only task description.
                val drawable = icon as? BitmapDrawable
                val bitmap = drawable?.getBitmap()
                if (bitmap != null) {
                    activity.setTaskDescription(ActivityManager.TaskDescription(label, bitmap))
                } else {
                    activity.setTaskDescription(ActivityManager.TaskDescription(label))
                }
            }

            // 按 taskAffinity 记录 Activity 的 token
            if (AppContext.taskAffinityMap[activityInfo?.taskAffinity ?: ""] == null) {
                AppContext.taskAffinityMap[activityInfo?.taskAffinity ?: ""] = ArrayList<Any>()
            }
            val theList = AppContext.taskAffinityMap[activityInfo?.taskAffinity ?: ""]!!
            // A null token throws here and is caught below, so that activity is simply not
            // recorded.
            theList.add(getFieldValue(activity, "mToken")!!)
        } catch (e: Exception) {
            PluginLogger.logThrowable(e)
        }
    }

    override fun setEnabled(enable: Boolean) {
    }

    override fun switchHook(enable: Boolean, reinstallHook: Boolean) {
    }

    //******系统回调********
    override fun callActivityOnDestroy(activity: Activity) {
        AppForeground.logLifecycle(activity, "onDestroy")
        CompatManager.onActivityDestroy(activity)

        val intent = activity.intent
        if (intent != null) {
            // 通知服务端时使用 Intent 的副本
            val intentCopy = Intent(intent)
            (decode(IntentRef::class.java, intentCopy) as IntentRef).setExtras(null)
            RemoteServiceProxies.instance.activityManager.activityDestroyed(intentCopy)
            // stringCache entries are keyed by activity class name, so every instance of the same
            // class shares and loses one entry.
            AppContext.stringCache.remove(activity.javaClass.name)
        }
        val activityInfo = getFieldValue(
            activity,
            "mActivityInfo"
        ) as ActivityInfo
        val theList = AppContext.taskAffinityMap[activityInfo.taskAffinity ?: ""]
        if (theList != null) {
            theList.remove(getFieldValue(activity, "mToken"))
        }
        // When CompatManager consumes the back press, the framework onDestroy is skipped entirely.
        // Hook classes still run afterwards.
        if (!CompatManager.consumeBackPress(activity)) {
            try {

                super.callActivityOnDestroy(activity)
            } catch (e: java.lang.Exception) {
                // Unregister failures are tolerated by marking mCalled true, so the framework's
                // check that onDestroy reached super passes. This catch takes any Exception whose
                // trace mentions "not registered".
                if (FormatUtils.toStackTraceString(e).contains("not registered")) {
                    PluginLogger.w("Ignore 'Receiver not registered'/'Service not registered' when activity onDestroy")
                    setFieldValue(activity, "mCalled", true)
                } else {
                    throw e
                }
            }
            PluginLogger.i("callActivityOnDestroy:$activity")
        }

        HookInstaller2.instance.runHookClasses()
    }

    override fun callActivityOnNewIntent(activity: Activity, intent: Intent) {
        super.callActivityOnNewIntent(activity, intent)
        PluginLogger.i("callActivityOnNewIntent:$activity, intent:$intent")
    }

    override fun callActivityOnPause(activity: Activity) {
        AppForeground.logLifecycle(activity, "onPaused")
        CompatManager.onActivityPause(activity)
        try {

            super.callActivityOnPause(activity)
        } catch (e: Throwable) {
            // Unlike onDestroy, this catches any Throwable but ignores only the "Receiver not
            // registered" text.
            if (FormatUtils.toStackTraceString(e).contains("Receiver not registered")) {
                PluginLogger.w("Ignore 'Receiver not registered' when activity onPause")
                setFieldValue(activity, "mCalled", true)
            } else {
                throw e
            }
        }

        HookInstaller2.instance.runHookClasses()
    }

    override fun callActivityOnRestoreInstanceState(activity: Activity, savedInstanceState: Bundle) {
        // A bundle that fails isValid() is replaced by an empty Bundle, so restoration proceeds
        // without the corrupt state.
        if (!savedInstanceState.isValid()) {
            super.callActivityOnRestoreInstanceState(activity, Bundle())
        } else {
            super.callActivityOnRestoreInstanceState(activity, savedInstanceState)
        }
    }

    override fun callActivityOnResume(activity: Activity) {
        AppForeground.logLifecycle(activity, "onResume")

        // For skipped activities the framework onResume and time tracking are bypassed, but
        // CompatManager and the hook classes still run.
        if (!CompatManager.shouldSkipActivity(activity)) {

            super.callActivityOnResume(activity)

            GameTimeTracker.instance.resumeTracking(activity.packageName)

            PluginLogger.i("callActivityOnResume:$activity")
        }
        CompatManager.onActivityResume(activity)

        // Recorded once per process. For example, with launchStartTime 1000 and a first resume at
        // 1450, the log shows 450ms.
        if (firstResumeTime == 0L) {
            firstResumeTime = System.currentTimeMillis()
            PluginLogger.v("launch time:" + (firstResumeTime - launchStartTime) + "ms")
        }

        HookInstaller2.instance.runHookClasses()
    }

    override fun callActivityOnStop(activity: Activity) {
        AppForeground.logLifecycle(activity, "onStop")

        super.callActivityOnStop(activity)

        // Pairs with resumeTracking in onResume. Stop pauses tracking for the activity's package
        // after the framework's onStop.
        GameTimeTracker.instance.pauseTracking(activity.packageName)

        HookInstaller2.instance.runHookClasses()
    }

    override fun callApplicationOnCreate(app: Application) {
        super.callApplicationOnCreate(app)
        HookInstaller2.instance.runHookClasses()
    }

    override fun callActivityOnRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {

        // A null bundle is forwarded unchanged; only a non-null invalid bundle is swapped for an
        // empty one.
        if (savedInstanceState != null && !savedInstanceState.isValid()) {
            super.callActivityOnRestoreInstanceState(activity, Bundle(), persistentState)
        } else {
            super.callActivityOnRestoreInstanceState(activity, savedInstanceState, persistentState)
        }
    }

    companion object {
        /** The instance that HookInstaller2 installs. */
        lateinit var mInstrumentationHook: InstrumentationHook

        const val TAG = "InstrumentationHook"

        /**
         * Hash of the activity whose onCreate must not be reported to AppCallbackDispatcher.
         */
        var activityHash: Int = 0
        lateinit var instance: InstrumentationHook
        var launchStartTime: Long = 0
        /**
         * Zero means no activity has resumed yet; callActivityOnResume sets it on the first
         * resume.
         */
        var firstResumeTime: Long = 0
    }
}
