package app.hook

import android.app.Activity

/** The names that the process-state callers use for AppProcessInfo. */
typealias AppMonitor = AppProcessInfo
typealias ProcessUtils = AppProcessInfo
typealias AppForeground = AppProcessInfo

/** The activity that resumed last in this process, or the resumed one found in ActivityThread. */
fun AppProcessInfo.topActivity(): Activity? = activity
