package example

import android.app.ActivityThread
import android.app.Activity
import android.app.Application
import android.app.ActivityTaskManager
import android.app.ContentProviderHolder
import android.app.IActivityManager
import android.app.IActivityTaskManager
import android.app.INotificationManager
import android.app.Instrumentation
import android.app.Notification
import android.app.servertransaction.ClientTransaction
import android.app.servertransaction.LaunchActivityItem
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.content.pm.IPackageManager
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IDisplayManager
import android.os.IDeviceIdentifiersPolicyService
import android.os.IInterface
import android.os.Looper
import android.net.Uri
import android.os.Message
import android.provider.Settings
import app.hook.ActivityThreadRef.ActivityThreadHandlerRef
import app.hook.GameRuntime
import app.hook.MainLooperGuard
import org.robolectric.Shadows.shadowOf
import com.pm.api.AppManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import com.android.internal.telephony.IPhoneSubInfo
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.security.Permission
import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

/**
 * What a device has and Robolectric leaves out, for a game process to start in the one process
 * that Robolectric runs: the display and package services' binders (Robolectric's framework holds
 * only their local interfaces). A game process puts its own Instrumentation in place; Robolectric's is put back at
 * the end, since Robolectric finishes through it.
 */
object RobolectricDevice {
    fun <T> run(block: () -> T): T {
        val dm = ReflectionHelpers.getField<Any>(DisplayManagerGlobal.getInstance(), "mDm")
        ShadowServiceManager.addBinderService("display", IDisplayManager::class.java, dm as IInterface)
        ShadowServiceManager.addBinderService("package", IPackageManager::class.java, ActivityThread.getPackageManager())
        ShadowServiceManager.addBinderService("activity_task", IActivityTaskManager::class.java, ActivityTaskManager.getService())
        // The settings app's page of an app's details.
        val settings = ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).run {
            addActivityIfNotPresent(settings)
            addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addDataScheme("package") })
        }
        // As a device answers an app that lacks READ_PRIVILEGED_PHONE_STATE.
        for ((name, type) in listOf("device_identifiers" to IDeviceIdentifiersPolicyService::class.java, "iphonesubinfo" to IPhoneSubInfo::class.java)) {
            ShadowServiceManager.addBinderService(name, type, service(type) { _, _ -> throw SecurityException("$name: the caller does not have permission to access device identifiers.") })
        }
        ShadowServiceManager.addBinderService("notification", INotificationManager::class.java, service(INotificationManager::class.java) { method, args ->
            if (method.name == "enqueueNotificationWithTag") posted += args!![0] as String to args[4] as Notification
        })
        // The activity manager hands a holder of a provider that the device holds (the SDK's own, such as its stubs).
        ShadowServiceManager.addBinderService(Context.ACTIVITY_SERVICE, IActivityManager::class.java, IActivityManager::class.java.cast(
            Proxy.newProxyInstance(IActivityManager::class.java.classLoader, arrayOf(IActivityManager::class.java)) { _, method, args ->
                if (method.name == "getContentProvider") providerHolder(args!![2] as String) else defaultOf(method.returnType)
            }))
        val thread = ActivityThread.currentActivityThread()
        val instrumentation = thread.instrumentation
        try {
            return block()
        } finally {
            ReflectionHelpers.setField(thread, "mInstrumentation", instrumentation as Instrumentation)
        }
    }

    /** The notifications that the device's notification service was given, with the package each was posted under. */
    val posted = mutableListOf<Pair<String, Notification>>()

    /** A device service of [type] that answers [answer]'s calls (a default value for what it leaves out). */
    private fun <T : IInterface> service(type: Class<T>, answer: (Method, Array<Any?>?) -> Unit): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method, args)
            defaultOf(method.returnType)
        })

    private fun defaultOf(type: Class<*>): Any? = when (type) {
        Boolean::class.javaPrimitiveType -> false
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        else -> null
    }

    /** The provider at [authority] that the device holds, in a holder as its activity manager hands one. */
    private fun providerHolder(authority: String): ContentProviderHolder? {
        val info = RuntimeEnvironment.getApplication().packageManager.resolveContentProvider(authority, 0) ?: return null
        val provider = ShadowContentResolver.getProvider(Uri.parse("content://$authority")) ?: return null
        return ContentProviderHolder(info).apply {
            this.provider = provider.iContentProvider
            noReleaseNeeded = true
        }
    }

    /**
     * A provider's call comes in on a binder thread and may wait for the main thread; Robolectric
     * runs a provider in its caller's thread, so calls that reach one run here while the main
     * looper turns. A game process's MainLooperGuard would loop the main looper again inside a
     * message, which on Robolectric's main thread never returns: it is taken off the queue.
     */
    fun <T> onBinderThread(block: () -> T): T {
        val result = FutureTask(block)
        Thread(result).start()
        val looper = Looper.getMainLooper()
        while (!result.isDone) {
            dropLoopRestart()
            if (!shadowOf(looper).isIdle) shadowOf(looper).runOneTask() else Thread.sleep(5)
        }
        return try {
            result.get()
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
    }

    /**
     * Android's part of an activity start in a game process: the process's runtime is up (as
     * AppConfig2.onAttach brings it up there), and ActivityThread's handler is handed the launch
     * transaction of [stubIntent]; the hooks on that handler give it the game's intent, which is
     * returned. Robolectric then creates the activity from it.
     */
    fun launchInGameProcess(app: Application, stubIntent: Intent): Intent {
        if (GameRuntime.getHostContext() == null) GameRuntime.attach(app)
        val info = app.packageManager.getActivityInfo(stubIntent.component!!, PackageManager.GET_META_DATA)
        val obtain = LaunchActivityItem::class.java.methods.first { it.name == "obtain" }
        val item = obtain.invoke(null, *obtain.parameterTypes.map { type ->
            when {
                type == Intent::class.java -> stubIntent
                type == ActivityInfo::class.java -> info
                type == IBinder::class.java -> Binder()
                type == Int::class.javaPrimitiveType -> 0
                type == Boolean::class.javaPrimitiveType -> false
                else -> runCatching { type.getConstructor().newInstance() }.getOrNull()
            }
        }.toTypedArray()) as LaunchActivityItem
        val thread = ActivityThread.currentActivityThread()
        val transaction = ClientTransaction.obtain(thread.applicationThread)
        transaction.addTransactionItem(item)
        val handler = ReflectionHelpers.getField<Handler>(thread, "mH")
        val callback = ReflectionHelpers.getField<Handler.Callback?>(handler, "mCallback")
        callback?.handleMessage(Message.obtain(handler, ActivityThreadHandlerRef.getExecuteTransaction(), transaction))
        dropLoopRestart()
        return ReflectionHelpers.getField(item, "mIntent")
    }

    private fun dropLoopRestart() =
        ReflectionHelpers.getField<Handler>(MainLooperGuard, "mainHandler").removeCallbacks(MainLooperGuard.LooperRunnable)

    /** A game started by [startGame]: the host's preview page, the stub it started, the game's activity. */
    data class Started(val preview: Intent, val stub: Intent, val game: Activity) {
        override fun toString() =
            "preview=${preview.component!!.shortClassName} stub=${stub.component!!.shortClassName} game=${game.componentName.flattenToShortString()}"
    }

    /**
     * Starts a game from the host's screen as a host does (or as [start] does), then plays Android's part: the preview
     * page is created and gets the focus, it starts the stub activity, and the game process turns
     * that into the game's activity, which is created.
     */
    fun startGame(manager: AppManager, pkg: String, start: () -> Unit = { onBinderThread { manager.start(pkg, Bundle(), false, IntArray(0)) } }): Started {
        val app = RuntimeEnvironment.getApplication()
        create(Intent(app, MainActivity::class.java))
        start()
        val preview = shadowOf(app).nextStartedActivity
        create(preview).onWindowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        val stub = shadowOf(app).nextStartedActivity
        return Started(preview, stub, create(launchInGameProcess(app, stub)))
    }

    /** The activities that the device created and has not destroyed, the one in front last; those below it are stopped. */
    private val activities = mutableListOf<ActivityController<out Activity>>()

    /** Creates [intent]'s activity in front; the one it covers is paused and stopped, as the system does, and ends if it finished. */
    private fun create(intent: Intent): Activity {
        val covered = activities.lastOrNull()
        val created = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
        activities += created
        covered?.pause()?.stop()
        endFinished()
        return created.get()
    }

    /** As the system does with an activity that finished: it is paused and stopped if in front, then destroyed. Returns those so ended. */
    fun endFinished(): List<String> = activities.lastOrNull().let { front ->
        activities.filter { it.get().isFinishing }.onEach {
            if (it === front) it.pause().stop()
            activities -= it
            it.destroy()
        }
    }.map { it.get().componentName.flattenToShortString() }

    /**
     * Turns the main looper for [millis]: a process that exits in that time (System.exit, which
     * each process of a device has to itself) ends the turn and is told instead of ending the JVM.
     */
    fun exitWithin(millis: Long): String {
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException("System.exit($status)")
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
        })
        return try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            "no process exited"
        } catch (e: SecurityException) {
            "a process exited: ${e.message}"
        } finally {
            System.setSecurityManager(previous)
        }
    }
}
