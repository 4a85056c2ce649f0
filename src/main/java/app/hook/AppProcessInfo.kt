/*
 * Works out the name of the current process and the flags derived from it: CoreManager, AppPlugin
 * and 64-bit. It follows the foreground activity through lifecycle callbacks registered once per
 * Application, and keeps a growing text log of lifecycle events. processName is computed lazily on
 * first read, and the three flags are cached lazily on top of it, so the first read fixes all of
 * them for the process. Calling registerApp is what keeps currentActivity and isBackground up to
 * date. Without it, activity falls back to scanning ActivityThread's activity records on every
 * read.
 */
package app.hook

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppProcessInfo {
    var isBackground: Boolean = false
    private var currentActivity: Activity? = null

    /**
     * On API 28 and above this is Application.getProcessName. Below that it tries the
     * ActivityManager entry matching this pid, then ActivityThread.currentProcessName through
     * reflection, then "Unknown".
     */
    val processName: String by lazy {
        if (Build.VERSION.SDK_INT >= 28) {
            Application.getProcessName()
        } else {
            findRunningProcessName() ?: findCurrentProcessName() ?: "Unknown"
        }
    }

    /**
     * The check is a substring match, so any process name containing ":CoreManager" anywhere
     * counts.
     */
    private val coreManagerLazy = lazy {
        processName.contains(":CoreManager")
    }
    private val appPluginLazy = lazy {
        isAppPluginProcess(processName)
    }
    private val is64BitLazy = lazy {
        isX64Runtime()
    }

    fun isCoreManager(): Boolean = coreManagerLazy.value
    fun isAppPlugin(): Boolean = appPluginLazy.value
    fun is64Bit(): Boolean = is64BitLazy.value

    // The call forms that AppMonitor's callers use for the members above.
    @JvmName("isBackgroundNow") fun isBackground(): Boolean = isBackground
    @JvmName("markBackground") fun setBackground(background: Boolean) { isBackground = background }
    @JvmName("currentProcessName") fun getProcessName(): String = processName
    /**
     * Same answer as isCoreManager under another name.
     */
    fun isServerProcess(): Boolean = isCoreManager()
    @get:JvmName("coreManager") val isCoreManager: Boolean get() = isCoreManager()
    @JvmName("logBuilderOf") fun getLogBuilder(): StringBuilder = logBuilder
    @JvmName("currentActivity") fun getActivity(): Activity? = activity

    /**
     * Prefers the activity last resumed according to the registered callbacks. When there is none,
     * because registerApp was never called or that activity was destroyed, it scans the
     * ActivityThread records instead.
     */
    val activity:Activity?
    get() = currentActivity ?: findResumedActivity()

    private fun findCurrentProcessName(): String? {
        val activityThreadClazz = classForName("android.app.ActivityThread")
        return activityThreadClazz?.invokeStaticTyped("currentProcessName")
    }

    private fun isX64Runtime(): Boolean {
        if (Build.VERSION.SDK_INT >= 23) {
            return android.os.Process.is64Bit()
        }
        // Below API 23: VMRuntime.getRuntime().is64Bit() through reflection
        val vmRuntime: Class<*>? = classForName("dalvik.system.VMRuntime")
        val runtime = vmRuntime?.invokeStatic("getRuntime")
        // Yields false if the VMRuntime class, getRuntime or is64Bit resolves to null.
        return runtime?.invokeTyped<Boolean>("is64Bit") ?: false
    }

    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)

    /**
     * Adds one line to logBuilder in the form "time class:hexHash method". The hex hash tells
     * apart two instances of the same activity class, and entries accumulate across calls.
     */
    fun logLifecycle(activity: Activity, method: String) {
        logBuilder.append(timeFormat.format(Date()))
                .append(" ").append(activity.javaClass.name)
                .append(":").append(Integer.toHexString(activity.hashCode()))
                .append(" ").append(method).append(" ").append("\n")
        PluginLogger.debugTagLast(
            StringBuilder(
                "ActivityLifeCycle ").append(activity.javaClass.name)
                .append(' ').append(method).append(" isBackground:")
                .append(isBackground).toString()
        )
    }

    fun isAppPluginProcess(processName: String): Boolean {
        return processName.contains(":AppPlugin")
    }

    fun isCoreManagerProcess(processName: String): Boolean {
        return processName.contains(":CoreManager")
    }

    /**
     * registerApp checks this set, so repeated calls with the same Application attach only one
     * listener.
     */
    var applications = mutableSetOf<Application>()
    fun registerApp(app: Application) {
        if (applications.contains(app)) return
        applications.add(app)
        app.registerActivityLifecycleCallbacks(object : ActivityLifecycleListener {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                // The tracked activity is cleared only when that activity itself is destroyed, so
                // destroying an older activity leaves a newer resumed one in place.
                if (activity == currentActivity) {
                    currentActivity = null
                }
            }

            // Example of switching from A to B: A pauses while current (background becomes true),
            // then B resumes (current becomes B, background becomes false), then A's stop is
            // ignored because A is no longer current.
            override fun onActivityPaused(activity: Activity) {
                if (activity == currentActivity) {
                    isBackground = true
                }
            }

            // Any resumed activity becomes current and marks the app as foreground, whatever was
            // tracked before.
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
                isBackground = false
            }

            override fun onActivityStopped(activity: Activity) {
                if (activity == currentActivity) {
                    isBackground = true
                }
            }
        })
    }

    val logBuilder: StringBuilder = StringBuilder()

    /**
     * Returns the first running-process entry whose pid matches this process. It returns null if
     * currentApplication is null, the process list is null, or no entry matches.
     */
    private fun findRunningProcessName(): String? {
        val activityThreadClazz = classForName("android.app.ActivityThread")
        if (activityThreadClazz != null) {
            val context = activityThreadClazz.invokeStaticTyped<Application>("currentApplication")
            context?.run {
                val pid = android.os.Process.myPid()
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                am.runningAppProcesses?.forEach { proc ->
                    if (proc.pid == pid) return proc.processName
                }
            }
        }
        return null
    }

    // Walks the activity records of the ActivityThread and returns the first resumed activity
    fun findResumedActivity(): Activity?{
        // Each record and its activity are decoded through TypeConverter. When several records
        // report resumed, the map's iteration order decides which one is returned.
        AppRuntime.activityThread.activities?.values?.forEach {
           val record = TypeConverter.decode(ActivityThreadRef.ActivityClientRecordRef::class.java, it) as ActivityThreadRef.ActivityClientRecordRef
           val wrapper = TypeConverter.decode(ActivityWrapper::class.java, record.activity) as ActivityWrapper
           if (wrapper.isResumed()) {
                return record.activity
           }
        }
        return null
    }
}
